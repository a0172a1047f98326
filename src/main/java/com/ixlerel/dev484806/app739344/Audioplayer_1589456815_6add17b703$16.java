package com.ixlerel.dev484806.app739344;

/**
 * Shows the track info dialog once stream metadata resolves.
 */
final class Audioplayer_1589456815_6add17b703$16 implements StreamResolver.PlaylistLoadListener {
    final Audioplayer_1589456815_6add17b703 owner;
    final AudioItem item;

    Audioplayer_1589456815_6add17b703$16(Audioplayer_1589456815_6add17b703 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResolved(StreamMetadata metadata) {
        this.owner.showTrackInfoDialog(this.item, metadata);
    }

    @Override
    public final void onLoadFailed(String html, int status) {
        // Only status -3 or -1 keeps the returned html. Other failure codes discard it.
        if (status == -3 || status == -1) {
            this.owner.lastBadHtml = html;
        }
    }
}
