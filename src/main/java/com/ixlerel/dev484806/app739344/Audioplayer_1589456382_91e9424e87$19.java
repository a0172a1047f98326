package com.ixlerel.dev484806.app739344;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows the error as a toast; 1 is Toast.LENGTH_LONG.
 */
final class Audioplayer_1589456382_91e9424e87$19
    implements Runnable
{

    Audioplayer_1589456382_91e9424e87$19(Audioplayer_1589456382_91e9424e87 audioplayer)
    {
        this.outer = audioplayer;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }

    final Audioplayer_1589456382_91e9424e87 outer;
}
