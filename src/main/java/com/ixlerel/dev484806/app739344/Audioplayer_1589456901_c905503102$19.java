package com.ixlerel.dev484806.app739344;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast saying track info could not be loaded.
 */
final class Audioplayer_1589456901_c905503102$19
  implements Runnable
{
  final Audioplayer_1589456901_c905503102 this$0;
  
  Audioplayer_1589456901_c905503102$19(Audioplayer_1589456901_c905503102 paramAudioplayer_1589456901_c905503102)
  {
    this.this$0 = paramAudioplayer_1589456901_c905503102;
  }
  
  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
