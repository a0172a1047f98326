package com.ixlerel.dev484806.app739344;

/**
 * Fills the track info fields for one item, removing dialog 3 before showing dialog 2.
 */
final class Audioplayer_1589455666_53661d28af$17 implements TrackInfoCallback {
    final Audioplayer_1589455666_53661d28af player;
    final AudioItem item;

    Audioplayer_1589455666_53661d28af$17(Audioplayer_1589455666_53661d28af player, AudioItem audioItem) {
        this.player = player;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.player.removeDialog(3);
        this.player.clearTrackInfo();
        this.player.trackInfoTitle = this.item.title;
        // A null trackInfo empties artist, album and year so values from an earlier track do not
        // linger; the Shoutcast field is always emptied.
        if (trackInfo != null) {
            this.player.trackInfoArtist = trackInfo.artist;
            this.player.trackInfoAlbum = trackInfo.album;
            this.player.trackInfoYear = trackInfo.year;
        } else {
            this.player.trackInfoArtist = "";
            this.player.trackInfoAlbum = "";
            this.player.trackInfoYear = "";
        }
        this.player.trackInfoShoutcast = "";
        this.player.trackInfoDescription = this.item.description;
        // All fields must be set before applyTrackInfo and showDialog(2) read them.
        this.player.applyTrackInfo();
        this.player.showingTrackInfo = true;
        this.player.refreshTrackInfo();
        this.player.showDialog(2);
    }
}
