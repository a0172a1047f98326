package com.ixlerel.dev484806.app739344;

/**
 * Receives the stream metadata lookup for one item and shows it as that item's track info.
 */
final class Audioplayer$16 implements HttpInfoTask.PlaylistLoadListener {
    final Audioplayer audioplayer;
    final AudioItem val$item;

    Audioplayer$16(Audioplayer paramAudioplayer, AudioItem paramAudioItem) {
        audioplayer = paramAudioplayer;
        val$item = paramAudioItem;
    }

    @Override
    public final void onResolved(StreamMetadata paramStreamMetadata) {
        audioplayer.showTrackInfo(val$item, paramStreamMetadata);
    }

    @Override
    public final void onError(String paramString, int paramInt) {
        // Only error codes -3 and -1 keep the returned string in lastBadHtml. Other errors leave
        // it unchanged.
        if ((paramInt == -3) || (paramInt == -1)) {
            audioplayer.lastBadHtml = paramString;
        }
    }
}
