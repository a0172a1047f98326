package com.ixlerel.dev484806.app739344;

final class Audioplayer_1589456702_1e5aaba470$18 implements Runnable {
  final Audioplayer_1589456702_1e5aaba470 player;
  final AudioItem item;

  Audioplayer_1589456702_1e5aaba470$18(Audioplayer_1589456702_1e5aaba470 player, AudioItem item) {
    this.player = player;
    this.item = item;
  }

  @Override
  public final void run() {
    player.removeDialog(3);
    Audioplayer_1589456702_1e5aaba470.access$5300(player);

    Audioplayer_1589456702_1e5aaba470.access$5500(player);
    player.trackInfoTitle = item.title;
    player.trackInfoArtist = "";
    player.trackInfoAlbum = "";
    player.trackInfoYear = "";
    player.trackInfoComment = "";

    player.trackInfoLocation = item.path;

    Audioplayer_1589456702_1e5aaba470.access$5100(player);
    player.trackInfoLoaded = true;
    player.showDialog(2);
  }
}
