package com.ixlerel.dev484806.app739344;

final class Audioplayer_1589456702_1e5aaba470$16 implements HttpInfoTask.PlaylistLoadListener {
  final Audioplayer_1589456702_1e5aaba470 player;
  final AudioItem item;

  Audioplayer_1589456702_1e5aaba470$16(Audioplayer_1589456702_1e5aaba470 player, AudioItem item) {
    this.player = player;
    this.item = item;
  }

  @Override
  public final void onInfoReceived(StreamMetadata metadata) {
    Audioplayer_1589456702_1e5aaba470.access$3300(player, item, metadata);
  }

  @Override
  public final void onError(String message, int error) {
    // Only error codes -3 and -1 record the message. Every other code is ignored.
    if (error == -3 || error == -1)
      player.lastErrorMessage = message;
  }
}
