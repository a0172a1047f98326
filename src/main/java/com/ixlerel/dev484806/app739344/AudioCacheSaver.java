/*
 * Persists a map that lives in AudioCacheService's registry. The saver builds no map of its own,
 * so a map must be registered under the file name before the save is requested. Each request is
 * handled on the IntentService worker thread and answered with a local broadcast that carries only
 * FILENAME. Destroying the service trips the cancel signal, which save checks once before it
 * writes.
 */
package com.ixlerel.dev484806.app739344;

import android.app.IntentService;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Saves the map that AudioCacheService registered under FILENAME to the app-private file of that
 * name on the worker thread, and replies SAVED, CANCELLED or ERROR with FILENAME.
 */
public class AudioCacheSaver extends IntentService {

  private final CancelSignal cancelSignal = new SimpleCancelSignal();

  public AudioCacheSaver() {
    super("AudioCacheSaver");
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // AudioCacheService starts the saver with startForegroundService from API 26 on, which asks
    // for startForeground at once. The "audio_cache" channel is the service's.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      // Every request reuses one notification id, so repeated saves update a single notification.
      startForeground(R.id.audio_cache_save_notification, new NotificationCompat.Builder(this, "audio_cache")
          .setContentTitle(getString(R.string.audio_notification_saving))
          .setSmallIcon(R.drawable.ic_save_white_24dp)
          .build());
    }
    // The superclass call queues the intent for onHandleIntent.
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  public void onDestroy() {
    cancelSignal.cancel();
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    String filename = intent.getStringExtra(AudioCacheService.extras.FILENAME);
    String action = "com.ixlerel.dev484806.app739344.AudioCacheSaver.broadcast.SAVED";
    AudioCacheMap aMap = AudioCacheService.findMap(filename);
    try {
      // With no registered map there is nothing to write, and the reply is ERROR.
      if (aMap == null) {
        action = "com.ixlerel.dev484806.app739344.AudioCacheSaver.broadcast.ERROR";
      } else {
        aMap.save(this, filename, cancelSignal);
        // save checks for a cancel only before it opens the file, so a CANCELLED reply here can
        // follow a write that finished.
        if (cancelSignal.isCancelled()) {
          action = "com.ixlerel.dev484806.app739344.AudioCacheSaver.broadcast.CANCELLED";
        }
      }
    } catch (IOException e) {
      e.printStackTrace();
      action = "com.ixlerel.dev484806.app739344.AudioCacheSaver.broadcast.ERROR";
    }
    Intent broadcastIntent = new Intent(action);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra(AudioCacheService.extras.FILENAME, filename);
    LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
  }
}
