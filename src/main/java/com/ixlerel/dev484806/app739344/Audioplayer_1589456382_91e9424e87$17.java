package com.ixlerel.dev484806.app739344;

/**
 * Fills the track fields when the info arrives, then shows dialog 2 after removing dialog 3.
 */
final class Audioplayer_1589456382_91e9424e87$17
    implements TrackInfoListener
{

    Audioplayer_1589456382_91e9424e87$17(Audioplayer_1589456382_91e9424e87 audioplayer, AudioItem audioitem)
    {
        this.outer = audioplayer;
        this.item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        outer.removeDialog(3);
        Audioplayer_1589456382_91e9424e87.access$5300(outer);
        outer.trackTitle = item.title;
        // A null result clears artist, album and year, so values from an earlier track are not
        // shown.
        if(trackinfo != null)
        {
            outer.trackArtist = trackinfo.artist;
            outer.trackAlbum = trackinfo.album;
            outer.trackYear = trackinfo.year;
        } else
        {
            outer.trackArtist = "";
            outer.trackAlbum = "";
            outer.trackYear = "";
        }
        // Always cleared, because the info comes from the item rather than a stream.
        outer.trackShoutcast = "";
        outer.trackDescription = item.description;
        Audioplayer_1589456382_91e9424e87.access$5100(outer);
        // Set before showDialog(2) runs.
        outer.showingTrackInfo = true;
        Audioplayer_1589456382_91e9424e87.access$5500(outer);
        outer.showDialog(2);
    }

    final Audioplayer_1589456382_91e9424e87 outer;
    final AudioItem item;
}
