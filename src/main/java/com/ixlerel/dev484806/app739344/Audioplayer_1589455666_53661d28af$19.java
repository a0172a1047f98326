package com.ixlerel.dev484806.app739344;

import android.widget.Toast;

/**
 * Removes dialog 3 and tells the user that no track info could be fetched.
 */
final class Audioplayer_1589455666_53661d28af$19 implements Runnable {
    final Audioplayer_1589455666_53661d28af player;

    Audioplayer_1589455666_53661d28af$19(Audioplayer_1589455666_53661d28af player) {
        this.player = player;
    }

    @Override
    public final void run() {
        this.player.removeDialog(3);
        // 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.player, R.string.unable_to_get_track_info, 1).show();
    }
}
