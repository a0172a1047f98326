package com.ixlerel.dev484806.app739344;

final class AudioplayerActivity$18 implements Runnable {

	final AudioplayerActivity outer;
	final AudioItem val$a;

	AudioplayerActivity$18(
			AudioplayerActivity tdp,
			AudioItem audioitem
	) {
		outer = tdp;
		val$a = audioitem;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
	    AudioplayerActivity.access$5300(outer);
		AudioplayerActivity.access$5500(outer);
		outer.trackInfoTitle = val$a.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoGenre = "";
		outer.trackInfoComment = "";
		outer.trackInfoLocation = val$a.location;
		AudioplayerActivity.access$5100(outer);
		outer.trackInfoUpdated = true;
		outer.showDialog(2);
	}
}
