package com.ixlerel.dev484806.app739344;

/**
 * Passes the resolved metadata, together with the item it was created for, back to the outer
 * player.
 */
final class Audioplayer_1589456382_91e9424e87$16
    implements StreamResolver.PlaylistLoadListener
{

    Audioplayer_1589456382_91e9424e87$16(Audioplayer_1589456382_91e9424e87 audioplayer, AudioItem audioitem)
    {
        this.outer = audioplayer;
        this.item = audioitem;
    }

    @Override
    public final void onResolved(StreamMetadata streammetadata)
    {
        Audioplayer_1589456382_91e9424e87.access$3300(outer, item, streammetadata);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only codes -3 and -1 keep the message; every other error is dropped.
        if(i == -3 || i == -1)
            outer.lastBadHtml = s;
    }

    final Audioplayer_1589456382_91e9424e87 outer;
    final AudioItem item;
}
