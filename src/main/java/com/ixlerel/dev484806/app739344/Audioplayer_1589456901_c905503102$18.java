package com.ixlerel.dev484806.app739344;

/**
 * Shows dialog 2 with only the item's title and description; artist, album, year and shoutcast are
 * empty. The view is refreshed right after the reset, before the new values are applied.
 */
final class Audioplayer_1589456901_c905503102$18
  implements Runnable
{
  final Audioplayer_1589456901_c905503102 this$0;
  final AudioItem item;
  
  Audioplayer_1589456901_c905503102$18(Audioplayer_1589456901_c905503102 paramAudioplayer_1589456901_c905503102, AudioItem paramAudioItem)
  {
    this.this$0 = paramAudioplayer_1589456901_c905503102;
    this.item = paramAudioItem;
  }
  
  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    Audioplayer_1589456901_c905503102.resetTrackInfo(this.this$0);
    Audioplayer_1589456901_c905503102.refreshTrackInfoView(this.this$0);
    this.this$0.trackInfoTitle = this.item.title;
    this.this$0.trackInfoArtist = "";
    this.this$0.trackInfoAlbum = "";
    this.this$0.trackInfoYear = "";
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.item.description;
    Audioplayer_1589456901_c905503102.applyTrackInfo(this.this$0);
    this.this$0.showingTrackInfo = true;
    this.this$0.showDialog(2);
  }
}
