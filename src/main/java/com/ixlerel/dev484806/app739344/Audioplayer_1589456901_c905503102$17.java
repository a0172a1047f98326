package com.ixlerel.dev484806.app739344;

/**
 * Replaces dialog 3 with dialog 2, showing the item's title and description. A null TrackInfo
 * leaves artist, album and year empty, and the shoutcast field is always cleared.
 */
final class Audioplayer_1589456901_c905503102$17
  implements TrackInfoListener
{
  final Audioplayer_1589456901_c905503102 this$0;
  final AudioItem item;
  
  Audioplayer_1589456901_c905503102$17(Audioplayer_1589456901_c905503102 paramAudioplayer_1589456901_c905503102, AudioItem paramAudioItem)
  {
    this.this$0 = paramAudioplayer_1589456901_c905503102;
    this.item = paramAudioItem;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    this.this$0.removeDialog(3);
    Audioplayer_1589456901_c905503102.resetTrackInfo(this.this$0);
    this.this$0.trackInfoTitle = this.item.title;
    if (paramTrackInfo != null)
    {
      this.this$0.trackInfoArtist = paramTrackInfo.artist;
      this.this$0.trackInfoAlbum = paramTrackInfo.album;
      this.this$0.trackInfoYear = paramTrackInfo.year;
    }
    else
    {
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
    }
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.item.description;
    Audioplayer_1589456901_c905503102.applyTrackInfo(this.this$0);
    this.this$0.showingTrackInfo = true;
    Audioplayer_1589456901_c905503102.refreshTrackInfoView(this.this$0);
    this.this$0.showDialog(2);
  }
}
