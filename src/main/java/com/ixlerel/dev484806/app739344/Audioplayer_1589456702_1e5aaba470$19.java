package com.ixlerel.dev484806.app739344;

import android.widget.Toast;

final class Audioplayer_1589456702_1e5aaba470$19 implements Runnable {
  final Audioplayer_1589456702_1e5aaba470 player;

  Audioplayer_1589456702_1e5aaba470$19(Audioplayer_1589456702_1e5aaba470 player) {
    this.player = player;
  }

  @Override
  public final void run() {
    player.removeDialog(3);
    Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
