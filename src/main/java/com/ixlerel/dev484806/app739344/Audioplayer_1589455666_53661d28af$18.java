package com.ixlerel.dev484806.app739344;

/**
 * Shows only the item's title and description, with artist, album, year and Shoutcast fields left
 * empty.
 */
final class Audioplayer_1589455666_53661d28af$18 implements Runnable {
    final Audioplayer_1589455666_53661d28af player;
    final AudioItem item;

    Audioplayer_1589455666_53661d28af$18(Audioplayer_1589455666_53661d28af player, AudioItem audioItem) {
        this.player = player;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.player.removeDialog(3);
        this.player.clearTrackInfo();
        this.player.refreshTrackInfo();
        this.player.trackInfoTitle = this.item.title;
        this.player.trackInfoArtist = "";
        this.player.trackInfoAlbum = "";
        this.player.trackInfoYear = "";
        this.player.trackInfoShoutcast = "";
        this.player.trackInfoDescription = this.item.description;
        this.player.applyTrackInfo();
        this.player.showingTrackInfo = true;
        this.player.showDialog(2);
    }
}
