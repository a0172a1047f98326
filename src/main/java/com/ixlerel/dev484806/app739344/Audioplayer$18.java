package com.ixlerel.dev484806.app739344;

final class Audioplayer$18 implements Runnable {
    final Audioplayer audioplayer;
    final AudioItem val$item;

    Audioplayer$18(Audioplayer paramAudioplayer, AudioItem paramAudioItem) {
        audioplayer = paramAudioplayer;
        val$item = paramAudioItem;
    }

    @Override
    public final void run() {
        audioplayer.removeDialog(3);
        audioplayer.resetTrackInfo();
        audioplayer.clearTrackInfo();
        audioplayer.trackInfoTitle = val$item.title;
        audioplayer.trackInfoArtist = "";
        audioplayer.trackInfoAlbum = "";
        audioplayer.trackInfoYear = "";
        audioplayer.trackInfoShoutcast = "";
        audioplayer.trackInfoDescription = val$item.description;
        audioplayer.updateTrackInfoText();
        audioplayer.showingTrackInfo = true;
        audioplayer.showDialog(2);
    }
}
