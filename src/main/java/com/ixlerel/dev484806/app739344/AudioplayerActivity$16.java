package com.ixlerel.dev484806.app739344;

/**
 * Listener bound to one AudioItem. It forwards the resolved item to access$3300.
 */
final class AudioplayerActivity$16 implements LoadCallbacks.Listener {

	final AudioplayerActivity outer;
	final AudioItem val$a;

	AudioplayerActivity$16(
			AudioplayerActivity tdp,
			AudioItem audioitem
	) {
		outer = tdp;
		val$a = audioitem;
	}

	@Override
	public final void onResolved(ResolvedItem ritem) {
		AudioplayerActivity.access$3300(outer, val$a, ritem);
	}

	@Override
	public final void onStatus(String s, int i) {
		// Only codes -3 and -1 store the message. Other codes are ignored.
		if(i == -3 || i == -1)
			outer.statusMessage = s;
	}
}
