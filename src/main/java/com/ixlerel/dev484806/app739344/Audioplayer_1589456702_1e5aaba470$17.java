package com.ixlerel.dev484806.app739344;

final class Audioplayer_1589456702_1e5aaba470$17 implements TrackInfoListener {
  final Audioplayer_1589456702_1e5aaba470 player;
  final AudioItem item;

  Audioplayer_1589456702_1e5aaba470$17(Audioplayer_1589456702_1e5aaba470 player, AudioItem item) {
    this.player = player;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    // Dialog 3 is removed first, then the fields are filled before showDialog(2) so that dialog
    // reads the new values.
    player.removeDialog(3);
    Audioplayer_1589456702_1e5aaba470.access$5300(player);

    player.trackInfoTitle = item.title;
    // A null trackInfo blanks artist, album and year. Title and location always come from the
    // item.
    if (trackInfo != null) {
      player.trackInfoArtist = trackInfo.artist;
      player.trackInfoAlbum = trackInfo.album;
      player.trackInfoYear = trackInfo.year;
    } else {
      player.trackInfoArtist = "";
      player.trackInfoAlbum = "";
      player.trackInfoYear = "";
    }
    player.trackInfoComment = "";

    player.trackInfoLocation = item.path;

    Audioplayer_1589456702_1e5aaba470.access$5100(player);
    player.trackInfoLoaded = true;
    Audioplayer_1589456702_1e5aaba470.access$5500(player);

    player.showDialog(2);
  }
}
