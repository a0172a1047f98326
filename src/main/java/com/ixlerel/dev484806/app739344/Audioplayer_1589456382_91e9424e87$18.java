package com.ixlerel.dev484806.app739344;

/**
 * Shows dialog 2 with only the item's own title and description. Artist, album, year and shoutcast
 * are emptied, the same as a null result in the listener.
 */
final class Audioplayer_1589456382_91e9424e87$18
    implements Runnable
{

    Audioplayer_1589456382_91e9424e87$18(Audioplayer_1589456382_91e9424e87 audioplayer, AudioItem audioitem)
    {
        this.outer = audioplayer;
        this.item = audioitem;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Audioplayer_1589456382_91e9424e87.access$5300(outer);
        Audioplayer_1589456382_91e9424e87.access$5500(outer);
        outer.trackTitle = item.title;
        outer.trackArtist = "";
        outer.trackAlbum = "";
        outer.trackYear = "";
        outer.trackShoutcast = "";
        outer.trackDescription = item.description;
        Audioplayer_1589456382_91e9424e87.access$5100(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

    final Audioplayer_1589456382_91e9424e87 outer;
    final AudioItem item;
}
