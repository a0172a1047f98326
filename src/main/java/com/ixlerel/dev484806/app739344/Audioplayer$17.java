package com.ixlerel.dev484806.app739344;

final class Audioplayer$17 implements TrackInfoListener {
    final Audioplayer audioplayer;
    final AudioItem val$item;

    Audioplayer$17(Audioplayer paramAudioplayer, AudioItem paramAudioItem) {
        audioplayer = paramAudioplayer;
        val$item = paramAudioItem;
    }

    /**
     * Replaces dialog 3 with dialog 2. Title and description come from the item, and artist, album
     * and year from the track info. Null track info leaves those three empty, and the Shoutcast
     * field is always empty.
     */
    @Override
    public final void onTrackInfo(TrackInfo paramTrackInfo) {
        audioplayer.removeDialog(3);
        audioplayer.resetTrackInfo();
        audioplayer.trackInfoTitle = val$item.title;
        if (paramTrackInfo != null) {
            audioplayer.trackInfoArtist = paramTrackInfo.artist;
            audioplayer.trackInfoAlbum = paramTrackInfo.album;
            audioplayer.trackInfoYear = paramTrackInfo.year;
        } else {
            audioplayer.trackInfoArtist = "";
            audioplayer.trackInfoAlbum = "";
            audioplayer.trackInfoYear = "";
        }
        audioplayer.trackInfoShoutcast = "";
        audioplayer.trackInfoDescription = val$item.description;
        audioplayer.updateTrackInfoText();
        audioplayer.showingTrackInfo = true;
        // Here the clear runs after the text update and before the dialog is shown.
        audioplayer.clearTrackInfo();
        audioplayer.showDialog(2);
    }
}
