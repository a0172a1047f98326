package com.ixlerel.dev484806.app739344;

/**
 * Forwards stream metadata to showTrackInfo for the item. On load status -3 or -1 it keeps the
 * text as lastBadHtml and ignores other codes.
 */
final class Audioplayer_1589456901_c905503102$16
  implements HttpInfoTask.PlaylistLoadListener
{
  final Audioplayer_1589456901_c905503102 this$0;
  final AudioItem item;
  
  Audioplayer_1589456901_c905503102$16(Audioplayer_1589456901_c905503102 paramAudioplayer_1589456901_c905503102, AudioItem paramAudioItem)
  {
    this.this$0 = paramAudioplayer_1589456901_c905503102;
    this.item = paramAudioItem;
  }
  
  @Override
  public final void onMetadataLoaded(StreamMetadata paramStreamMetadata)
  {
    this.this$0.showTrackInfo(this.item, paramStreamMetadata);
  }
  
  @Override
  public final void onLoadStatus(String paramString, int paramInt)
  {
    if ((paramInt == -3) || (paramInt == -1)) {
      this.this$0.lastBadHtml = paramString;
    }
  }
}
