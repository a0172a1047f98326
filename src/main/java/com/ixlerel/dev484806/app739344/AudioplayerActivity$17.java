package com.ixlerel.dev484806.app739344;

final class AudioplayerActivity$17 implements TrackInfoCallback {

	final AudioplayerActivity outer;
	final AudioItem val$a;

	AudioplayerActivity$17(
			AudioplayerActivity tdp,
			AudioItem audioitem
	) {
		outer = tdp;
		val$a = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		// Null track info leaves artist, album and genre empty rather than null, and the comment
		// is always cleared. trackInfoUpdated is set before dialog 2 is shown.
		outer.removeDialog(3);
		AudioplayerActivity.access$5300(outer);
		outer.trackInfoTitle = val$a.title;
		if(trackinfo != null) {
			outer.trackInfoArtist = trackinfo.artist;
			outer.trackInfoAlbum = trackinfo.album;
			outer.trackInfoGenre = trackinfo.genre;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoGenre = "";
		}
		outer.trackInfoComment = "";
		outer.trackInfoLocation = val$a.location;
		AudioplayerActivity.access$5100(outer);
		outer.trackInfoUpdated = true;
		AudioplayerActivity.access$5500(outer);
		outer.showDialog(2);
	}
}
