package com.ixlerel.dev484806.app739344;

import android.widget.Toast;

final class AudioplayerActivity$19 implements Runnable {

	final AudioplayerActivity outer;

	AudioplayerActivity$19(AudioplayerActivity tdp) {
		outer = tdp;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(
				outer,
				R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG
		)
		.show();
	}
}
