package com.ixlerel.dev484806.app739344;

/**
 * Resolves one item: success shows its track info. Only error codes -3 and -1 keep the message in
 * lastBadHtml; any other error is dropped.
 */
final class Audioplayer_1589455666_53661d28af$16 implements LoadCallbacks.Listener {
    final Audioplayer_1589455666_53661d28af player;
    final AudioItem item;

    Audioplayer_1589455666_53661d28af$16(Audioplayer_1589455666_53661d28af player, AudioItem audioItem) {
        this.player = player;
        this.item = audioItem;
    }

    @Override
    public final void onResolved(ResolvedItem resolvedItem) {
        this.player.showTrackInfo(this.item, resolvedItem);
    }

    @Override
    public final void onError(String str, int i) {
        if (i == -3 || i == -1) {
            this.player.lastBadHtml = str;
        }
    }
}
