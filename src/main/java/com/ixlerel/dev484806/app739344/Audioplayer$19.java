package com.ixlerel.dev484806.app739344;

import android.widget.Toast;

final class Audioplayer$19 implements Runnable {
    final Audioplayer audioplayer;

    Audioplayer$19(Audioplayer paramAudioplayer) {
        audioplayer = paramAudioplayer;
    }

    @Override
    public final void run() {
        audioplayer.removeDialog(3);
        Toast.makeText(audioplayer, R.string.unable_to_get_track_info, 1).show();
    }
}
