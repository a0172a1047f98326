package com.ixlerel.dev484806.app739344;

import android.widget.Toast;

final class Audioplayer_1589456815_6add17b703$19 implements Runnable {
    final Audioplayer_1589456815_6add17b703 owner;

    Audioplayer_1589456815_6add17b703$19(Audioplayer_1589456815_6add17b703 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG. The toast stands in for the track info dialog when
        // info cannot be fetched.
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
    }
}
