package com.ixlerel.dev484806.app739344;

final class Audioplayer_1589456815_6add17b703$17 implements TrackInfoListener {
    final Audioplayer_1589456815_6add17b703 owner;
    final AudioItem item;

    Audioplayer_1589456815_6add17b703$17(Audioplayer_1589456815_6add17b703 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo info) {
        this.owner.removeDialog(3);
        Audioplayer_1589456815_6add17b703.hideLoadingIndicator(this.owner);
        this.owner.infoTitle = this.item.title;
        if (info != null) {
            this.owner.infoArtist = info.artist;
            this.owner.infoAlbum = info.album;
            this.owner.infoYear = info.year;
        } else {
            this.owner.infoArtist = "";
            this.owner.infoAlbum = "";
            this.owner.infoYear = "";
        }
        // The Shoutcast field is always cleared on this path.
        this.owner.infoShoutcast = "";
        this.owner.infoDescription = this.item.description;
        // Fields and views are filled before showDialog(2), so the dialog opens with this track's
        // data.
        Audioplayer_1589456815_6add17b703.refreshTrackInfoViews(this.owner);
        this.owner.showingTrackInfo = true;
        Audioplayer_1589456815_6add17b703.prepareTrackInfoDialog(this.owner);
        this.owner.showDialog(2);
    }
}
