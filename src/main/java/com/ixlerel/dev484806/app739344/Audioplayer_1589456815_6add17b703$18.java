package com.ixlerel.dev484806.app739344;

final class Audioplayer_1589456815_6add17b703$18 implements Runnable {
    final Audioplayer_1589456815_6add17b703 owner;
    final AudioItem item;

    Audioplayer_1589456815_6add17b703$18(Audioplayer_1589456815_6add17b703 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Audioplayer_1589456815_6add17b703.hideLoadingIndicator(this.owner);
        Audioplayer_1589456815_6add17b703.prepareTrackInfoDialog(this.owner);
        this.owner.infoTitle = this.item.title;
        this.owner.infoArtist = "";
        this.owner.infoAlbum = "";
        this.owner.infoYear = "";
        this.owner.infoShoutcast = "";
        this.owner.infoDescription = this.item.description;
        Audioplayer_1589456815_6add17b703.refreshTrackInfoViews(this.owner);
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
