/*
 * Reads a cache index file into a fresh AudioCacheMap on the IntentService worker thread and
 * reports the outcome by a local broadcast. onDestroy trips the cancel signal, and load checks
 * that signal between items, so destroying the service cuts a load short.
 */
package com.ixlerel.dev484806.app739344;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads the cache map kept in the app-private file named by FILENAME on the worker thread. A loaded
 * map is put into AudioCacheService's registry before LOADED goes out, since the service takes it
 * from there. The reply (LOADED, FILE_NOT_FOUND, CANCELLED or ERROR) carries the request's extras,
 * FILENAME and MERGE_AND_DELETE among them.
 */
public class AudioCacheLoader extends IntentService {

  private final CancelSignal cancelSignal = new SimpleCancelSignal();

  public AudioCacheLoader() {
    super("AudioCacheLoader");
  }

  @Override
  public void onDestroy() {
    cancelSignal.cancel();
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    String filename = intent.getStringExtra(AudioCacheService.extras.FILENAME);
    String action = "com.ixlerel.dev484806.app739344.AudioCacheLoader.broadcast.LOADED";
    AudioCacheMap aMap = new AudioCacheMap();
    try {
      aMap.load(this, filename, cancelSignal);
      // A cancelled load leaves a partial map, so that map is not registered and the reply is
      // CANCELLED.
      if (cancelSignal.isCancelled()) {
        action = "com.ixlerel.dev484806.app739344.AudioCacheLoader.broadcast.CANCELLED";
      } else {
        AudioCacheService.registerMap(filename, aMap);
      }
    } catch (FileNotFoundException e) {
      action = "com.ixlerel.dev484806.app739344.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    } catch (IOException e) {
      e.printStackTrace();
      action = "com.ixlerel.dev484806.app739344.AudioCacheLoader.broadcast.ERROR";
    }
    Intent broadcastIntent = new Intent(action);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    // Copying every request extra lets the receiver match the reply to its request.
    broadcastIntent.putExtras(intent.getExtras());
    LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
  }
}
