/*
 * Keeps an in-memory map of downloaded audio files keyed by URL, tied to one named cache file at a
 * time, and drives four helper services through local broadcasts: a downloader, a loader, a saver
 * and an updater. Requests arrive as start commands or through the bound AudioCacheApi methods.
 * Downloader replies update the current map's item states, the foreground progress notification,
 * the pending-URL set and the active-download count. Item status changes stamp lastChangeTime.
 * When the last counted download ends, or the service is destroyed, the map is saved if it changed
 * since the last confirmed save. Maps are also kept in a static registry by cache file name so
 * they outlive a single instance.
 */
package com.ixlerel.dev484806.app739344;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheApi {

  /**
   * Name of the cache file the saver is writing. startSaver refuses a second save of the same name
   * until a saver reply clears it, and saver replies for any other name are ignored.
   */
  private String savingFileName;
  /**
   * Name of the cache file the loader is reading. loadFile refuses a second load of the same name,
   * and loader CANCELLED, ERROR and FILE_NOT_FOUND replies count only when they match it.
   */
  private String loadingFileName;
  /**
   * Name of the cache file whose map is cacheMap. It is the fallback name for SAVE_CACHE and
   * LOAD_CACHE, and it is stamped on every download request so replies can tell whether they still
   * belong to the current file.
   */
  private String currentFileName = "";
  /**
   * File to load once the running save replies. Each saver reply loads it and clears it, and
   * loadFile clears it when that file is loaded directly.
   */
  private String queuedFileName = "";
  /**
   * Set only when a SAVED reply arrives, not when a save starts, so a save that fails or is
   * cancelled leaves the map counted as changed.
   */
  private long lastSaveTime;
  /**
   * Stamped by every item status change and by each completed load or merge. hasChanges compares
   * it with lastSaveTime: a change at 2000 after a save confirmed at 1500 means the map needs
   * saving.
   */
  private long lastChangeTime;
  /**
   * The four receivers are created and registered in onCreate, then unregistered and nulled in
   * onDestroy, so null means not registered.
   */
  private FileDownloaderReceiver downloaderReceiver;
  private AudioCacheSaverReceiver saverReceiver;
  private AudioCacheLoaderReceiver loaderReceiver;
  private AudioCacheUpdaterReceiver updaterReceiver;
  /**
   * Static registry from cache file name to map, created on first registerMap and shared by every
   * instance of the service. A ConcurrentHashMap is used because it may be reached from outside
   * the main thread.
   */
  private static Map<String, AudioCacheMap> caches;

  // default capacity of file map
  static int defaultCapacity() {
    // Every AudioCacheMap created by this service gets this capacity.
    return 1024;
  }

  // notifying user of active downloads
  private NotificationCompat.Builder notificationBuilder;
  private NotificationManager notificationManager;
  /**
   * Number of downloads holding the foreground notification. showForegroundNotification adds one,
   * and each counted DOWNLOADED, CANCELLED or ERROR reply takes one off. It is clamped at zero,
   * and reaching zero saves the map if it changed and removes the notification.
   */
  private int activeDownloads;

  // keeps track of pending downloads to prevent double downloading
  private Set<String> pendingDownloads;

  @Override
  public IBinder onBind(Intent intent) {
    // Bound clients receive a binder that wraps this instance, so they call the AudioCacheApi
    // methods below directly on the service.
    return new ServiceBinder<>(this);
  }

  /**
   * Every broadcast sent or received here stays inside the app through this manager. It must be
   * set before any receiver is registered.
   */
  LocalBroadcastManager broadcastManager;

  @Override
  public void onCreate() {
    super.onCreate();

    broadcastManager = LocalBroadcastManager.getInstance(this);
    notificationManager =
        (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

    // Notification channels exist only from API 26. The id "audio_cache" must match the one used
    // in getNotificationBuilder. The channel is low importance and makes no sound, light,
    // vibration, badge or lock-screen entry.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationChannel notificationChannel = new NotificationChannel("audio_cache",
          getString(R.string.audio_manager_notification_channel),
          NotificationManager.IMPORTANCE_LOW);
      notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
      notificationChannel.setShowBadge(false);
      notificationChannel.enableLights(false);
      notificationChannel.enableVibration(false);
      notificationManager.createNotificationChannel(notificationChannel);
    }

    // downloads go to a folder among the app's private files
    AudioCacheMap.directory = new File(getFilesDir(), "audio_cache").getPath();

    // make sure a map is already created
    if (cacheMap == null || cacheMap == AudioCacheMap.emptyMap) {
      // The field initializer has already made a map; it is replaced here only when it is missing
      // or is the shared empty map, so that item changes can be recorded.
      cacheMap = new AudioCacheMap(defaultCapacity(), deleteListener);
    }
    // Without this listener, status changes would neither stamp lastChangeTime nor broadcast
    // STATUS_CHANGE.
    cacheMap.itemListener = itemListener;

    // listen to the file downloader responses
    if (downloaderReceiver == null) {
      // All five downloader replies go to one receiver, which dispatches on the action string.
      IntentFilter filter =
          new IntentFilter("com.ixlerel.dev484806.app739344.FileDownloader.broadcast.DOWNLOADED");
      filter.addAction("com.ixlerel.dev484806.app739344.FileDownloader.broadcast.DOWNLOADING");
      filter.addAction("com.ixlerel.dev484806.app739344.FileDownloader.broadcast.PROGRESS");
      filter.addAction("com.ixlerel.dev484806.app739344.FileDownloader.broadcast.CANCELLED");
      filter.addAction("com.ixlerel.dev484806.app739344.FileDownloader.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      downloaderReceiver = new FileDownloaderReceiver();
      if (downloaderReceiver != null) {
        broadcastManager.registerReceiver(downloaderReceiver, filter);
      }
    }

    // listen to the cache saver responses
    if (saverReceiver == null) {
      IntentFilter filter =
          new IntentFilter("com.ixlerel.dev484806.app739344.AudioCacheSaver.broadcast.SAVED");
      filter.addAction("com.ixlerel.dev484806.app739344.AudioCacheSaver.broadcast.CANCELLED");
      filter.addAction("com.ixlerel.dev484806.app739344.AudioCacheSaver.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      saverReceiver = new AudioCacheSaverReceiver();
      if (saverReceiver != null) {
        broadcastManager.registerReceiver(saverReceiver, filter);
        // No save is running at start, so no saver reply is matched until startSaver sets a name.
        savingFileName = "";
      }
    }

    // listen to the cache loader responses
    if (loaderReceiver == null) {
      IntentFilter filter =
          new IntentFilter("com.ixlerel.dev484806.app739344.AudioCacheLoader.broadcast.LOADED");
      filter.addAction("com.ixlerel.dev484806.app739344.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
      filter.addAction("com.ixlerel.dev484806.app739344.AudioCacheLoader.broadcast.CANCELLED");
      filter.addAction("com.ixlerel.dev484806.app739344.AudioCacheLoader.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      loaderReceiver = new AudioCacheLoaderReceiver();
      if (loaderReceiver != null) {
        broadcastManager.registerReceiver(loaderReceiver, filter);
        // No load is running at start, so loader replies are ignored until loadFile sets a name.
        loadingFileName = "";
      }
    }

    // listen to the cache updater responses
    if (updaterReceiver == null) {
      IntentFilter filter =
          new IntentFilter("com.ixlerel.dev484806.app739344.AudioCacheUpdater.broadcast.SAVED");
      filter.addAction("com.ixlerel.dev484806.app739344.AudioCacheUpdater.broadcast.CANCELLED");
      filter.addAction("com.ixlerel.dev484806.app739344.AudioCacheUpdater.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      updaterReceiver = new AudioCacheUpdaterReceiver();
      if (updaterReceiver != null) {
        broadcastManager.registerReceiver(updaterReceiver, filter);
      }
    }
  }

  @Override
  public void onLowMemory() {
    super.onLowMemory();
  }

  @Override
  public void onTaskRemoved(Intent rootIntent) {
    super.onTaskRemoved(rootIntent);
  }

  @Override
  public void onDestroy() {
    // Receivers are removed first, so replies that arrive during or after teardown no longer reach
    // this instance's fields.
    if (downloaderReceiver != null) {
      broadcastManager.unregisterReceiver(downloaderReceiver);
      downloaderReceiver = null;
    }
    if (saverReceiver != null) {
      broadcastManager.unregisterReceiver(saverReceiver);
      saverReceiver = null;
      savingFileName = "";
    }
    if (loaderReceiver != null) {
      broadcastManager.unregisterReceiver(loaderReceiver);
      loaderReceiver = null;
      loadingFileName = "";
    }
    if (updaterReceiver != null) {
      broadcastManager.unregisterReceiver(updaterReceiver);
      updaterReceiver = null;
    }

    // Runs after the saver receiver is gone, so the SAVED reply for this last save is not seen
    // here. startSaver still registers the map under currentFileName before starting the saver.
    saveIfChanged();

    // The map may stay reachable through the static registry after the service ends, so its
    // listeners are detached to stop it calling back into this instance.
    if (cacheMap != null) {
      cacheMap.itemListener = null;
      cacheMap.deleteListener = null;
    }
    cacheMap = null;

    super.onDestroy();
  }

  /**
   * A null or empty name is ignored, and a null map removes the entry for that name. The registry
   * is created lazily on first use.
   */
  public static void registerMap(String filename, AudioCacheMap aMap) {
    // add a cache map to our map
    if (filename != null && filename.length() > 0) {
      if (caches == null) {
        caches = new ConcurrentHashMap<>();
      }
      if (caches != null) {
        if (aMap != null) {
          caches.put(filename, aMap);
        } else {
          caches.remove(filename);
        }
      }
    }
  }

  /**
   * Returns null for a null or empty name, for a name never registered, or when nothing was ever
   * registered.
   */
  public static AudioCacheMap findMap(String filename) {
    AudioCacheMap aMap = null;
    if (filename != null && filename.length() > 0 && caches != null) {
      aMap = caches.get(filename);
    }
    return aMap;
  }

  /**
   * Writes the boolean "notfound_" plus the file name into the private preferences
   * "AudioCacheService". mergeAndDelete reads the same key and skips any name marked here. apply
   * writes in the background.
   */
  private static void markNotFound(Context c, String filename) {
    if (filename != null && filename.length() > 0) {
      SharedPreferences preferences = c.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
      if (preferences != null) {
        SharedPreferences.Editor editor = preferences.edit();
        if (editor != null) {
          editor.putBoolean("notfound_" + filename, true);
          editor.apply();
        }
      }
    }
  }

  /**
   * Collapses repeated saves of the file already being saved. The map is registered under the file
   * name before the saver starts. From API 26 the saver is started as a foreground service.
   */
  private void startSaver(String filename, final AudioCacheMap aMap) {
    if (filename != null && filename.length() > 0 && aMap != null && !filename.equals(savingFileName)) {
      // save cache to a file
      Intent saverIntent = new Intent(this, AudioCacheSaver.class);
      registerMap(filename, aMap);
      saverIntent.putExtra(AudioCacheService.extras.FILENAME, filename);
      savingFileName = filename;
      // start saver
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        startForegroundService(saverIntent);
      } else {
        startService(saverIntent);
      }
    }
  }

  /**
   * Given to every map this service creates. Deletes done by a map become a DELETED broadcast on
   * success, or an ERROR broadcast with a message naming the path on failure.
   */
  private AudioCacheMap.FileDeleteListener deleteListener = new AudioCacheMap.FileDeleteListener() {
    @Override
    public final void onFileDeleted(String key, String path, boolean success) {
      if (success) {
        broadcastDeleted(key, path);
      } else {
        broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
      }
    }
  };

  /**
   * The map behind every AudioCacheApi call. It is replaced on file switches and merges and set to
   * null in onDestroy, which is why each accessor checks it for null.
   */
  private AudioCacheMap cacheMap = new AudioCacheMap(defaultCapacity(), deleteListener);

  /**
   * For a filename with no registered map, a new map is registered and a load is started. Its
   * LOADED reply calls back here and adopts whatever map is then registered. With mergeQueued set,
   * items in the outgoing map are merged into the target map so they survive the switch.
   */
  private void switchCurrentFile(String filename, boolean mergeQueued) {
    // switch cache map based on the given filename
    AudioCacheMap aMap = findMap(filename);
    // Until the load replies, the new map, holding only merged items when mergeQueued is set, is
    // the one API calls see.
    if (aMap == null) {
      aMap = new AudioCacheMap(defaultCapacity(), deleteListener);
      if (mergeQueued && cacheMap != null) {
        aMap.mergeFrom(cacheMap);
      }
      cacheMap = aMap;
      cacheMap.itemListener = itemListener;
      registerMap(filename, cacheMap);
      loadFile(filename);
    } else {
      aMap.deleteListener = deleteListener;
      aMap.itemListener = itemListener;
      // When the LOADED reply follows the first branch, the registered map already is cacheMap,
      // and this check keeps a map from merging into itself.
      if (mergeQueued && cacheMap != null && aMap != cacheMap) {
        aMap.mergeFrom(cacheMap);
      }
      cacheMap = aMap;
    }
    currentFileName = filename;
  }

  private void saveIfChanged() {
    // Saves under currentFileName. startSaver ignores an empty name, so nothing is saved before a
    // current file is set.
    if (hasChanges()) {
      startSaver(currentFileName, cacheMap);
    }
  }

  /**
   * Each broadcast helper builds a local broadcast with CATEGORY_DEFAULT, an action from the
   * broadcast interface and keys from extras; listeners must filter on these exact strings.
   */
  final void broadcastDownloaded(String url, String path) {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(AudioCacheService.broadcast.DOWNLOADED);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra(AudioCacheService.extras.FROM_URI, url);
    broadcastIntent.putExtra(AudioCacheService.extras.TO_PATH, path);
    broadcastManager.sendBroadcast(broadcastIntent);
  }

  /**
   * Sent by startDownload when a cached file is still on disk, instead of starting a download.
   */
  private void broadcastAlreadyInCache(String url, String path) {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(AudioCacheService.broadcast.ALREADY_IN_CACHE);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra(AudioCacheService.extras.FROM_URI, url);
    broadcastIntent.putExtra(AudioCacheService.extras.TO_PATH, path);
    broadcastManager.sendBroadcast(broadcastIntent);
  }

  final void broadcastCancelled(String filename) {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(AudioCacheService.broadcast.CANCELLED);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra(AudioCacheService.extras.FILENAME, filename);
    broadcastManager.sendBroadcast(broadcastIntent);
  }

  final void broadcastDeleted(String url, String path) {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(AudioCacheService.broadcast.DELETED);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra(AudioCacheService.extras.FROM_URI, url);
    broadcastIntent.putExtra(AudioCacheService.extras.TO_PATH, path);
    broadcastManager.sendBroadcast(broadcastIntent);
  }

  final void broadcastError() {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(AudioCacheService.broadcast.ERROR);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra(AudioCacheService.extras.FILE, "");
    broadcastManager.sendBroadcast(broadcastIntent);
  }

  final void broadcastErrorMessage(String url, String message) {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(AudioCacheService.broadcast.ERROR);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra(AudioCacheService.extras.ERROR_MESSAGE, message);
    broadcastIntent.putExtra(AudioCacheService.extras.FILE, url);
    broadcastManager.sendBroadcast(broadcastIntent);
  }

  final void broadcastLoaded(String filename) {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(AudioCacheService.broadcast.LOADED);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra(AudioCacheService.extras.FILENAME, filename);
    broadcastManager.sendBroadcast(broadcastIntent);
  }

  @Override
  public boolean onUnbind(Intent intent) {
    // Returning true asks Android to call onRebind, not onBind, when clients bind again after all
    // have unbound.
    return true;
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {

    // START and SET_ITEM only make sure the service is running; the other actions map onto the
    // methods below.
    String action = intent.getAction();

    if (action.equals(actions.START)) {
      // nothing to do here

    } else if (action.equals(actions.SAVE_CACHE)) {
      // save current cache map to a file
      String filename = intent.getStringExtra(extras.FILENAME);
      // An empty FILENAME falls back to the current file. If both are empty, startSaver ignores
      // the request.
      if (filename == null || filename.length() == 0) {
        if (currentFileName != null && currentFileName.length() > 0) {
          filename = currentFileName;
        }
      }
      // ONLY_IF_CHANGED defaults to false, so a plain SAVE_CACHE always starts a save.
      boolean onlyIfChanged = intent.getBooleanExtra(extras.ONLY_IF_CHANGED, false);
      if (!onlyIfChanged || hasChanges()) {
        saveCache(filename);
      }

    } else if (action.equals(actions.LOAD_CACHE)) {
      // load a file to cache map
      String filename = intent.getStringExtra(extras.FILENAME);
      if (filename == null || filename.length() == 0) {
        if (currentFileName != null && currentFileName.length() > 0) {
          filename = currentFileName;
        }
      }
      // loadFile ignores an empty name and a name already being loaded.
      loadFile(filename);

    } else if (action.equals(actions.SET_ITEM)) {
      // nothing to do here

    } else if (action.equals(actions.DOWNLOAD)) {
      // download a file
      String fromUri = intent.getStringExtra(extras.FROM_URI);
      // OVERWRITE becomes startDownload's force flag, which skips the already-cached check.
      boolean overwrite = intent.getBooleanExtra(extras.OVERWRITE, false);
      boolean autoPlay = intent.getBooleanExtra(extras.AUTOPLAY, false);
      PendingIntent autoPlayIntent = intent.getParcelableExtra(AudioCacheService.extras.AUTOPLAY_INTENT);
      startDownload(fromUri, overwrite, autoPlay, autoPlayIntent);

    } else if (action.equals(actions.DELETE)) {
      // delete a file
      deleteCachedFile(intent.getStringExtra(extras.FROM_URI));
    }

    // The service is not recreated by the system after it is killed; requests must be sent again.
    return Service.START_NOT_STICKY;
  }

  /**
   * Built once and reused. Callers set their own content text before building. Ongoing and
   * alert-only-once keep progress updates from alerting the user again.
   */
  private NotificationCompat.Builder getNotificationBuilder() {
    if (notificationBuilder == null) {
      notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
          .setContentTitle(getString(R.string.status_downloading))
          .setCategory(NotificationCompat.CATEGORY_SERVICE)
          .setSmallIcon(android.R.drawable.stat_sys_download)
          .setTicker("")
          .setOnlyAlertOnce(true)
          .setOngoing(true)
          .setShowWhen(false);
    }
    return notificationBuilder;
  }

  /**
   * Strips everything up to the last separator: "/data/files/audio_cache/a.mp3" gives "a.mp3". A
   * backslash is looked for only when there is no forward slash, and null gives "".
   */
  private static String fileNameOf(String path) {
    if (path == null) {
      return "";
    }

    // find last slash
    int pos = path.lastIndexOf('/');
    if (pos < 0) {
      pos = path.lastIndexOf('\\');
    }

    // strip the directory
    if (pos >= 0) {
      return path.substring(pos + 1);
    }

    return path;
  }

  /**
   * Every call adds one to the count even though startForeground reuses the same notification id,
   * so each started download must be matched by exactly one counted reply.
   */
  private void showForegroundNotification(Notification notification) {
    activeDownloads++;
    startForeground(R.id.audio_download_notification, notification);
  }

  /**
   * Each branch acts only when the reply carries the current cache file name or the URL is tracked
   * in the current map. Replies for other files are still passed on to the updater after a
   * DOWNLOADED.
   */
  public class FileDownloaderReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

      String action = intent.getAction();

      String fileName = intent.getStringExtra(AudioCacheService.extras.AUDIO_CACHE_FILENAME);
      // Download requests carry the cache file that was current when they were sent. After a
      // switch from "a" to "b", a reply tagged "a" is not active.
      boolean cacheMapActive = fileName != null && fileName.equals(currentFileName);

      if ("com.ixlerel.dev484806.app739344.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
        String fromUri = intent.getStringExtra(extras.FROM_URI);
        if (fromUri != null && fromUri.length() > 0) {
          if (cacheMapActive || cacheMap.isTracked(fromUri)) {
            String toPath = intent.getStringExtra(extras.TO_PATH);
            cacheMap.setItemState(fromUri, CacheItem.CacheState.DOWNLOADING);
            // Also marks downloads started by other instances or earlier sessions as pending, so
            // their end replies are counted here too. Adding a URL already in the set has no
            // effect.
            addPending(fromUri);
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(AudioCacheService.broadcast.DOWNLOADING);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(AudioCacheService.extras.FROM_URI, fromUri);
            broadcastIntent.putExtra(AudioCacheService.extras.TO_PATH, toPath);
            broadcastManager.sendBroadcast(broadcastIntent);
          }
        }
      }

      if ("com.ixlerel.dev484806.app739344.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
        String fromUri = intent.getStringExtra(extras.FROM_URI);
        if (fromUri != null && fromUri.length() > 0) {
          if (cacheMapActive || cacheMap.isTracked(fromUri)) {
            String toPath = intent.getStringExtra(extras.TO_PATH);
            cacheMap.setItemFlag(fromUri, true);
            cacheMap.setItemState(fromUri, CacheItem.CacheState.DOWNLOADED);
            boolean autoPlay = intent.getBooleanExtra(AudioCacheService.extras.AUTOPLAY, false);
            if (autoPlay) {
              PendingIntent autoPlayIntent = intent.getParcelableExtra(AudioCacheService.extras.AUTOPLAY_INTENT);
              if (autoPlayIntent != null) {
                try {
                  // A cancelled PendingIntent is ignored so the bookkeeping below still runs.
                  autoPlayIntent.send();
                } catch (PendingIntent.CanceledException e) {
                  // ignore
                }
              }
            }
            // Worked out before the URL leaves the pending set, since isPending would be false
            // afterwards.
            boolean doRemove = cacheMapActive || isPending(fromUri);
            if (pendingDownloads != null) {
              pendingDownloads.remove(fromUri);
              // An empty set is dropped to null. addPending recreates it, and isPending treats
              // null as empty.
              if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
              }
            }
            broadcastDownloaded(fromUri, toPath);
            if (doRemove) {
              // Example: two downloads started gives a count of 2; the first counted reply leaves
              // 1, the second reaches 0, saves the map if it changed and removes the notification.
              activeDownloads--;
              if (activeDownloads <= 0) {
                activeDownloads = 0;
                saveIfChanged();
                stopForeground(true);
              }
            }
          }
          // update the item in the cache file it was downloaded for
          if (!cacheMapActive) {
            String toPath = intent.getStringExtra(extras.TO_PATH);
            if (fileName != null && fileName.length() > 0 &&
                    fromUri != null && fromUri.length() > 0 &&
                    toPath != null && toPath.length() > 0) {
              Intent i = new Intent("com.ixlerel.dev484806.app739344.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                      getApplicationContext(), AudioCacheUpdater.class);
              if (intent != null) {
                i.putExtras(intent.getExtras());
              }
              i.putExtra(AudioCacheService.extras.AUDIO_CACHE_FILENAME, fileName);
              i.putExtra(AudioCacheService.extras.KEY, fromUri);
              i.putExtra(AudioCacheService.extras.PATH, toPath);

              if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(i);
              } else {
                startService(i);
              }
            }
          }
        }
      }

      if ("com.ixlerel.dev484806.app739344.FileDownloader.broadcast.PROGRESS".equals(action)) {
        String fromUri = intent.getStringExtra(extras.FROM_URI);
        if (fromUri != null && fromUri.length() > 0) {
          if (cacheMapActive || cacheMap.isTracked(fromUri)) {
            // The same notification id is updated in place, showing only the target file name and
            // the byte counts as bar values.
            long progress = intent.getLongExtra(extras.PROGRESS_BYTES, 0L);
            long total = intent.getLongExtra(extras.TOTAL_BYTES, 0L);
            String toPath = intent.getStringExtra(extras.TO_PATH);

            if (toPath == null) {
              toPath = "";
            } else {
              toPath = fileNameOf(toPath);
            }

            Notification notification = getNotificationBuilder()
                .setContentText(toPath)
                .setProgress((int) total, (int) progress, false)
                .build();

            notificationManager.notify(R.id.audio_download_notification, notification);
          }
        }
      }

      if ("com.ixlerel.dev484806.app739344.FileDownloader.broadcast.CANCELLED".equals(action)) {
        String fromUri = intent.getStringExtra(extras.FROM_URI);
        if (fromUri != null && fromUri.length() > 0) {
          if (cacheMapActive || cacheMap.isTracked(fromUri)) {
            cacheMap.setItemState(fromUri, CacheItem.CacheState.CANCELLED);
            // Only downloads counted by this instance lower the active count; others only change
            // item state.
            if (cacheMapActive || isPending(fromUri)) {
              if (pendingDownloads != null) {
                pendingDownloads.remove(fromUri);
                if (pendingDownloads.isEmpty()) {
                  pendingDownloads = null;
                }
              }
              activeDownloads--;
              if (activeDownloads <= 0) {
                activeDownloads = 0;
                saveIfChanged();
                stopForeground(true);
              }
            }
          }
        }
      }

      if ("com.ixlerel.dev484806.app739344.FileDownloader.broadcast.ERROR".equals(action)) {
        String fromUri = intent.getStringExtra(extras.FROM_URI);
        if (fromUri != null && fromUri.length() > 0) {
          if (cacheMapActive || cacheMap.isTracked(fromUri)) {
            // A reply's message is forwarded when present; otherwise a bare ERROR broadcast is
            // sent.
            cacheMap.setItemState(fromUri, CacheItem.CacheState.ERROR);
            String errorMessage = intent.getStringExtra(extras.ERROR_MESSAGE);
            if (errorMessage != null && errorMessage.length() > 0) {
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction(AudioCacheService.broadcast.ERROR);
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              broadcastIntent.putExtra(AudioCacheService.extras.ERROR_MESSAGE, errorMessage);
              broadcastManager.sendBroadcast(broadcastIntent);
            } else {
              broadcastError();
            }
            if (cacheMapActive || isPending(fromUri)) {
              if (pendingDownloads != null) {
                pendingDownloads.remove(fromUri);
                if (pendingDownloads.isEmpty()) {
                  pendingDownloads = null;
                }
              }
              activeDownloads--;
              if (activeDownloads <= 0) {
                activeDownloads = 0;
                saveIfChanged();
                stopForeground(true);
              }
            }
          }
        }
      }
    }
  }

  /**
   * Handles replies for downloads recorded into a cache file other than the current one. Autoplay
   * and the DOWNLOADED broadcast happen for every SAVED reply, but only pending URLs lower the
   * active-download count.
   */
  public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

      String action = intent.getAction();

      if ("com.ixlerel.dev484806.app739344.AudioCacheUpdater.broadcast.SAVED".equals(action)) {

        String key = intent.getStringExtra(extras.KEY);
        if (key != null && key.length() > 0) {

          String path = intent.getStringExtra(extras.PATH);

          // run autoplay
          boolean autoPlay = intent.getBooleanExtra(AudioCacheService.extras.AUTOPLAY, false);
          if (autoPlay) {
            PendingIntent autoPlayIntent = intent.getParcelableExtra(AudioCacheService.extras.AUTOPLAY_INTENT);
            if (autoPlayIntent != null) {
              try {
                autoPlayIntent.send();
              } catch (PendingIntent.CanceledException e) {
                // ignore
              }
            }
          }

          // check if this is our download or a one from another map
          if (isPending(key)) {
            if (pendingDownloads != null) {
              pendingDownloads.remove(key);
              if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
              }
            }
            broadcastDownloaded(key, path);
            activeDownloads--;
            if (activeDownloads <= 0) {
              activeDownloads = 0;
              saveIfChanged();
              stopForeground(true);
            }
          } else {
            broadcastDownloaded(key, path);
          }
        }

      } else if ("com.ixlerel.dev484806.app739344.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {

        String key = intent.getStringExtra(extras.KEY);
        if (key != null && key.length() > 0) {
          if (isPending(key)) {
            if (pendingDownloads != null) {
              pendingDownloads.remove(key);
              if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
              }
            }
            activeDownloads--;
            if (activeDownloads <= 0) {
              activeDownloads = 0;
              saveIfChanged();
              stopForeground(true);
            }
          }
        }

      } else if ("com.ixlerel.dev484806.app739344.AudioCacheUpdater.broadcast.ERROR".equals(action)) {

        String key = intent.getStringExtra(extras.KEY);
        if (key != null && key.length() > 0) {
          if (isPending(key)) {
            if (pendingDownloads != null) {
              pendingDownloads.remove(key);
              if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
              }
            }
            activeDownloads--;
            if (activeDownloads <= 0) {
              activeDownloads = 0;
              saveIfChanged();
              stopForeground(true);
            }
          }
        }
      }
    }
  }

  /**
   * Handles two kinds of load: a normal load of the current file, and a merge-and-delete load,
   * which folds another file's items into the current map and then removes that file.
   */
  public class AudioCacheLoaderReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

      String action = intent.getAction();

      if ("com.ixlerel.dev484806.app739344.AudioCacheLoader.broadcast.LOADED".equals(action)) {

        String fileName = intent.getStringExtra(AudioCacheService.extras.FILENAME);
        if (fileName != null && fileName.length() > 0) {

          // is it a temporary merge, or are we loading a new file?
          boolean mergeAndDelete = intent.getBooleanExtra(AudioCacheService.extras.MERGE_AND_DELETE, false);
          // The map registered under the loaded name absorbs the current map's items and becomes
          // the current map. The source file is then deleted from app storage, marked not found
          // and dropped from the registry. The delete result is not used.
          if (mergeAndDelete) { // is it a temporary merge, we only load from a file for just a moment...
            boolean merged = false;
            // Merging the current file into itself is skipped.
            if (fileName.length() > 0 && !fileName.equals(currentFileName)) {
              AudioCacheMap aMap = findMap(fileName);
              if (aMap != null) {
                aMap.deleteListener = deleteListener;
                aMap.itemListener = itemListener;
                if (aMap != cacheMap && cacheMap != null) {
                  aMap.mergeFrom(cacheMap);
                }
                cacheMap = aMap;
                // Registered under the current name so later saves write the merged items into the
                // current file.
                registerMap(currentFileName, cacheMap);
                // delete the file
                final File file = getFileStreamPath(fileName);
                final String filePath = file.getAbsolutePath();
                if (file.exists()) {
                  FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                    @Override
                    public void onDeleteResult(boolean success) {
                      // no op
                    }
                  });
                  deleteTask.execute(filePath);
                }
                // mark the filename as not found, so we wont run the merge again for this
                markNotFound(AudioCacheService.this, fileName);
                // remove registered map
                if (fileName.length() > 0 && caches != null) {
                  caches.remove(fileName);
                }
                merged = true;
              }
            }
            if (merged) {
              // Stamping the change time makes hasChanges true, so the next save writes the merged
              // result.
              lastChangeTime = System.currentTimeMillis();
              broadcastLoaded(fileName);
            }
            // newly loaded file
          } else if (fileName.equals(currentFileName)) {
            switchCurrentFile(fileName, true);
            if (fileName.equals(queuedFileName)) {
              queuedFileName = "";
            }
            lastChangeTime = System.currentTimeMillis();
            broadcastLoaded(fileName);
            loadingFileName = "";
          }
        }
      } else if ("com.ixlerel.dev484806.app739344.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
        String fileName = intent.getStringExtra(AudioCacheService.extras.FILENAME);
        // Only the load still being waited for is reported and cleared.
        if (fileName != null && fileName.equals(loadingFileName)) {
          broadcastCancelled(fileName);
          loadingFileName = "";
        }
      } else if ("com.ixlerel.dev484806.app739344.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
        String fileName = intent.getStringExtra(AudioCacheService.extras.FILENAME);
        // is it a temporary merge? we only load from a file for just a moment...
        boolean mergeAndDelete = intent.getBooleanExtra(AudioCacheService.extras.MERGE_AND_DELETE, false);
        // In merge mode a missing file is only marked, so mergeAndDelete never asks for it again;
        // in a normal load it is reported as an error.
        if (mergeAndDelete) { // is it a temporary merge, we only load from a file for just a moment...
          // mark the filename as not found, so we wont run the merge again for this
          markNotFound(AudioCacheService.this, fileName);
        } else {
          if (fileName != null && fileName.equals(loadingFileName)) {
            broadcastError();
            loadingFileName = "";
          }
        }
      } else if ("com.ixlerel.dev484806.app739344.AudioCacheLoader.broadcast.ERROR".equals(action)) {
        String fileName = intent.getStringExtra(AudioCacheService.extras.FILENAME);
        // is it a temporary merge? we only load from a file for just a moment...
        boolean mergeAndDelete = intent.getBooleanExtra(AudioCacheService.extras.MERGE_AND_DELETE, false);
        if (mergeAndDelete) { // is it a temporary merge, we only load from a file for just a moment...
          // ignore it
        } else {
          if (fileName != null && fileName.equals(loadingFileName)) {
            broadcastError();
            loadingFileName = "";
          }
        }
      }
    }
  }

  /**
   * Every reply matching the running save clears savingFileName and then loads any queued file.
   * Only SAVED moves lastSaveTime, so after CANCELLED or ERROR the map still counts as changed.
   */
  public class AudioCacheSaverReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

      String action = intent.getAction();

      if ("com.ixlerel.dev484806.app739344.AudioCacheSaver.broadcast.SAVED".equals(action)) {
        String fileName = intent.getStringExtra(AudioCacheService.extras.FILENAME);
        if (fileName != null && fileName.equals(savingFileName)) {
          lastSaveTime = System.currentTimeMillis();
          Intent broadcastIntent = new Intent();
          broadcastIntent.setAction(AudioCacheService.broadcast.SAVED);
          broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
          broadcastIntent.putExtra(AudioCacheService.extras.FILENAME, fileName);
          broadcastManager.sendBroadcast(broadcastIntent);
          savingFileName = "";
          if (queuedFileName != null && queuedFileName.length() > 0) {
            loadFile(queuedFileName);
            queuedFileName = "";
          }
        }
      } else if ("com.ixlerel.dev484806.app739344.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
        String fileName = intent.getStringExtra(AudioCacheService.extras.FILENAME);
        if (fileName != null && fileName.equals(savingFileName)) {
          broadcastCancelled(fileName);
          savingFileName = "";
          if (queuedFileName != null && queuedFileName.length() > 0) {
            loadFile(queuedFileName);
            queuedFileName = "";
          }
        }
      } else if ("com.ixlerel.dev484806.app739344.AudioCacheSaver.broadcast.ERROR".equals(action)) {
        String fileName = intent.getStringExtra(AudioCacheService.extras.FILENAME);
        if (fileName != null && fileName.equals(savingFileName)) {
          broadcastError();
          savingFileName = "";
          if (queuedFileName != null && queuedFileName.length() > 0) {
            loadFile(queuedFileName);
            queuedFileName = "";
          }
        }
      }
    }
  }

  /**
   * loadingFileName is set before the loader starts, so a second call for the same name is ignored
   * until a loader reply clears it. Unlike the saver, the loader is always started with
   * startService.
   */
  final void loadFile(String fileName) {

    if (fileName != null && fileName.length() > 0 && !fileName.equals(loadingFileName)) {
      // load cache from a file
      Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
      loaderIntent.putExtra(AudioCacheService.extras.FILENAME, fileName);
      loadingFileName = fileName;
      startService(loaderIntent);
      if (fileName.equals(queuedFileName)) {
        queuedFileName = "";
      }
    }
  }

  private void saveCache(String filename) {
    // save cache to a file
    startSaver(filename, cacheMap);
  }

  private void addPending(String aUrl) {
    if (pendingDownloads == null) {
      pendingDownloads = new ArraySet<>();
    }
    pendingDownloads.add(aUrl);
  }

  final boolean isPending(String url) {
    // False for a null URL and while no download is pending.
    return pendingDownloads != null && url != null && pendingDownloads.contains(url);
  }

  private boolean hasChanges() {
    // Strictly greater, so a change stamped in the same millisecond as the confirmed save counts
    // as saved.
    return lastChangeTime > lastSaveTime;
  }

  @Override
  public void setCurrentFile(String filename) {
    // Example, current "a" and new "b": the map is registered and saved under "a", then "b" is
    // adopted from the registry or loaded, without merging, so "a" keeps its own items. With no
    // current file yet, items gathered so far are merged into "b". Asking for the current file
    // again does nothing.
    if (filename.length() > 0) {
      if (cacheMap != null) {
        if (filename.equals(currentFileName)) {
          return;
        }
        // save current cache to file
        if (currentFileName == null || currentFileName.length() <= 0) {
          switchCurrentFile(filename, true);
          return;
        } else {
          registerMap(currentFileName, cacheMap);
          saveCache(currentFileName);
        }
      }
      switchCurrentFile(filename, false);
    }
  }

  @Override
  public void mergeAndDelete(String filename) {
    // Skips names marked not found and the current file. The loader reply with MERGE_AND_DELETE
    // set is handled in AudioCacheLoaderReceiver.
    if (filename.length() > 0) {

      boolean notFound = false;
      if (filename.length() > 0) {
        SharedPreferences preferences = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (preferences != null) {
          notFound = preferences.getBoolean("notfound_" + filename, false);
        }
      }
      if (notFound) {
        return;
      }

      if (!filename.equals(currentFileName)) {
        Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
        loaderIntent.putExtra(AudioCacheService.extras.FILENAME, filename);
        loaderIntent.putExtra(AudioCacheService.extras.MERGE_AND_DELETE, true);
        startService(loaderIntent);
      }
    }
  }

  @Override
  public CacheItem getItem(String url) {
    // Each accessor gives an empty result when there is no map, as after onDestroy.
    return cacheMap != null ? cacheMap.getItem(url) : CacheItem.empty();
  }

  @Override
  public boolean isTracked(String url) {
    return cacheMap != null && cacheMap.isTracked(url);
  }

  @Override
  public boolean isCached(String url) {
    return cacheMap != null && cacheMap.isCached(url);
  }

  @Override
  public String getFilePath(String url) {
    return cacheMap != null ? cacheMap.getFilePath(url) : "";
  }

  @Override
  public String getCacheKey(String url) {
    return cacheMap != null ? cacheMap.getCacheKey(url) : "";
  }

  @Override
  public boolean downloadFile(String aUrl) {
    // Plain request: no forced download and no autoplay.
    return startDownload(aUrl, false, false, null);
  }

  @Override
  public boolean deleteCachedFile(String aUrl) {
    // Returns false when there is no map, the URL is empty, auto-caching is off or the URL is not
    // cached. Otherwise it returns true before the delete finishes; the outcome arrives as a
    // DELETED or ERROR broadcast.
    if (cacheMap == null || aUrl == null || aUrl.length() == 0) {
      return false;
    }

    if (!AutoCachePrefs.isEnabled()) {
      return false;
    }

    // nothing to delete if it isn't cached
    if (!cacheMap.isCached(aUrl)) {
      return false;
    }

    // delete file
    final String key = aUrl;
    final String filePath = cacheMap.getFilePath(key);
    if (filePath != null && filePath.length() > 0) {
      File file = new File(filePath);
      if (file.exists()) {
        FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
          @Override
          public void onDeleteResult(boolean success) {
            if (success) {
              cacheMap.setItemFlag(key, false);
              cacheMap.setItemState(key, CacheItem.CacheState.READY);
              broadcastDeleted(key, filePath);
            } else {
              broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, filePath));
            }
          }
        });
        deleteTask.execute(filePath);
      } else {
        // update state
        cacheMap.setItemFlag(key, false);
        cacheMap.setItemState(key, CacheItem.CacheState.READY);
      }
    }

    return true;
  }

  /**
   * A URL that is already pending returns true at once without touching the notification.
   * Otherwise a foreground notification is shown once it is queued. Returns true when the file is
   * already cached and present on disk, or when a download was started. A cached entry whose file
   * is missing is downloaded again.
   */
  @Override
  public boolean startDownload(String aUrl, boolean force, boolean autoPlay, PendingIntent autoPlayIntent) {
    // we return early if already pending!
    if (isPending(aUrl)) {
      // Checked before the null and empty checks, so a pending URL always answers true.
      return true;
    }

    if (cacheMap == null || aUrl == null || aUrl.length() == 0) {
      return false;
    }

    // already downloaded?
    if (!force && cacheMap.isCached(aUrl)) {
      // force skips this check, so a cached file is fetched again.
      final String filePath = cacheMap.getFilePath(aUrl);
      File file = new File(filePath);
      if (file.exists()) {
        cacheMap.setItemState(aUrl, CacheItem.CacheState.READY);
        broadcastAlreadyInCache(aUrl, filePath);
        return true;
      }
    }

    // With auto-caching off, nothing new is downloaded, though a file still on disk is reported
    // above.
    if (!AutoCachePrefs.isEnabled()) {
      return false;
    }

    // notify user that we are downloading something...
    Notification downloadNotification = getNotificationBuilder()
        .setContentText("")
        .build();
    // The count goes up before the request is sent; exactly one counted reply brings it back down.
    showForegroundNotification(downloadNotification);

    // queue it
    cacheMap.setItemState(aUrl, CacheItem.CacheState.QUEUED);

    // make sure target folder exists
    File dir = new File(cacheMap.getDirectory());
    // mkdirs also returns false when the folder already exists, so its result is not used.
    dir.mkdirs();

    // create a filename for it
    String filePath = cacheMap.getNewFilePath(aUrl);
    // The new path is stored in the map first, and TO_PATH is read back from the map.
    cacheMap.setFilePath(aUrl, filePath);

    // kick off downloading
    Intent downloaderIntent = new Intent(this, FileDownloader.class);
    downloaderIntent.putExtra(extras.FROM_URI, aUrl);
    downloaderIntent.putExtra(extras.TO_PATH, cacheMap.getFilePath(aUrl));
    downloaderIntent.putExtra(extras.ACCEPT_HEADER, "audio/*");
    downloaderIntent.putExtra(extras.AUTOPLAY, autoPlay);
    // Replies use this name to tell whether the download still belongs to the current file or must
    // go to the updater.
    downloaderIntent.putExtra(extras.AUDIO_CACHE_FILENAME, currentFileName);
    downloaderIntent.putExtra(extras.TIMESTAMP, System.currentTimeMillis());
    if (autoPlayIntent != null) {
      downloaderIntent.putExtra(AudioCacheService.extras.AUTOPLAY_INTENT, autoPlayIntent);
    }
    // The downloader is never told to overwrite, even when force is set.
    downloaderIntent.putExtra(extras.OVERWRITE, false);

    ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
    unacceptableMimeTypes.add("text/html");
    downloaderIntent.putStringArrayListExtra("com.ixlerel.dev484806.app739344.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
    startService(downloaderIntent);

    // Repeated calls for this URL now return true at once until a reply removes it.
    addPending(aUrl);
    return true;
  }

  @Override
  public void cancelDownload(String aUrl) {
    // Only QUEUED or DOWNLOADING items are cancelled; the downloader's CANCELLED reply does the
    // bookkeeping.
    if (cacheMap == null || aUrl == null || aUrl.length() == 0) {
      return;
    }

    // only queued or running downloads can be cancelled
    CacheItem.CacheState state = cacheMap.getItemState(aUrl);
    if (state== CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
      Intent intent = new Intent("com.ixlerel.dev484806.app739344.FileDownloader.action.CANCEL", null,
              getApplicationContext(), FileDownloader.class);
      intent.putExtra(extras.FROM_URI, aUrl);
      intent.putExtra(extras.TIMESTAMP, System.currentTimeMillis());
      intent.putExtra(extras.AUDIO_CACHE_FILENAME, currentFileName);

      startService(intent);
    }
  }

  @Override
  public void setItemState(String url, CacheItem.CacheState newState) {
    // Item setters do nothing while there is no map.
    if (cacheMap == null) {
      return;
    }
    cacheMap.setItemState(url, newState);
  }

  @Override
  public void setItemFlag(String url, boolean newFlag) {
    if (cacheMap == null) {
      return;
    }
    cacheMap.setItemFlag(url, newFlag);
  }

  @Override
  public void setItemProgress(String url, int newProgress) {
    if (cacheMap == null) {
      return;
    }
    cacheMap.setItemProgress(url, newProgress);
  }

  @Override
  public void setItemProgressAndState(String url, int newProgress, CacheItem.CacheState newState) {
    if (cacheMap == null) {
      return;
    }
    cacheMap.setItemProgressAndState(url, newProgress, newState);
  }

  @Override
  public String getDirectory() {
    return cacheMap != null ? cacheMap.getDirectory() : "";
  }

  /**
   * Every status change in the current map stamps lastChangeTime, broadcasts STATUS_CHANGE with
   * the state name and key, and is passed to statusListener when one is set.
   */
  private AudioCacheApi.ItemStatusListener itemListener = new AudioCacheApi.ItemStatusListener() {
    @Override
    public final void onStatusChanged(String key, CacheItem.CacheState status) {
      lastChangeTime = System.currentTimeMillis();

      Intent broadcastIntent = new Intent();
      broadcastIntent.setAction(AudioCacheService.broadcast.STATUS_CHANGE);
      broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
      broadcastIntent.putExtra(AudioCacheService.extras.STATUS, status.name());
      broadcastIntent.putExtra(AudioCacheService.extras.FILE, key);
      broadcastManager.sendBroadcast(broadcastIntent);

      if (statusListener != null) {
        statusListener.onStatusChanged(key, status);
      }
    }
  };
  private ItemStatusListener statusListener;

  /**
   * Actions this service broadcasts to its listeners.
   */
  public interface broadcast {
    String STATUS_CHANGE = "com.ixlerel.dev484806.app739344.AudioCache.broadcast.STATUS_CHANGE";
    String DOWNLOADED = "com.ixlerel.dev484806.app739344.AudioCache.broadcast.DOWNLOADED";
    String DOWNLOADING = "com.ixlerel.dev484806.app739344.AudioCache.broadcast.DOWNLOADING";
    String DELETED = "com.ixlerel.dev484806.app739344.AudioCache.broadcast.DELETED";
    String ALREADY_IN_CACHE = "com.ixlerel.dev484806.app739344.AudioCache.broadcast.ALREADY_IN_CACHE";
    String ERROR = "com.ixlerel.dev484806.app739344.AudioCache.broadcast.ERROR";
    String LOADED = "com.ixlerel.dev484806.app739344.AudioCache.broadcast.LOADED";
    String CANCELLED = "com.ixlerel.dev484806.app739344.AudioCache.broadcast.CANCELLED";
    String SAVED = "com.ixlerel.dev484806.app739344.AudioCache.broadcast.SAVED";
  }

  /**
   * Extra keys shared by start commands, requests to the helper services and their replies.
   */
  public interface extras {
    String FILE = "com.ixlerel.dev484806.app739344.extra.FILE";
    String FROM_URI = "com.ixlerel.dev484806.app739344.extra.FROM_URI";
    String TO_PATH = "com.ixlerel.dev484806.app739344.extra.TO_PATH";
    String STATUS = "com.ixlerel.dev484806.app739344.extra.STATUS";
    String OVERWRITE = "com.ixlerel.dev484806.app739344.extra.OVERWRITE";
    String AUTOPLAY = "com.ixlerel.dev484806.app739344.extra.AUTOPLAY";
    String KEY = "com.ixlerel.dev484806.app739344.extra.KEY";
    String PATH = "com.ixlerel.dev484806.app739344.extra.PATH";
    String ONLY_IF_CHANGED = "com.ixlerel.dev484806.app739344.extra.ONLY_IF_CHANGED";
    String ACCEPT_HEADER = "com.ixlerel.dev484806.app739344.extra.ACCEPT_HEADER";
    String PROGRESS_BYTES = "com.ixlerel.dev484806.app739344.extra.PROGRESS_BYTES";
    String TOTAL_BYTES = "com.ixlerel.dev484806.app739344.extra.TOTAL_BYTES";
    String ERROR_MESSAGE = "com.ixlerel.dev484806.app739344.extra.ERROR_MESSAGE";
    String AUDIO_CACHE_FILENAME = "com.ixlerel.dev484806.app739344.extra.AUDIO_CACHE_FILENAME";
    String TIMESTAMP = "com.ixlerel.dev484806.app739344.extra.TIMESTAMP";
    String FILENAME = "com.ixlerel.dev484806.app739344.extra.FILENAME";
    String MERGE_AND_DELETE = "com.ixlerel.dev484806.app739344.extra.MERGE_AND_DELETE";
    String AUTOPLAY_INTENT = "com.ixlerel.dev484806.app739344.extra.AUTOPLAY_INTENT";
  }

  /**
   * Actions accepted by onStartCommand.
   */
  public interface actions {
    String START = "com.ixlerel.dev484806.app739344.AudioCache.action.START";
    String LOAD_CACHE = "com.ixlerel.dev484806.app739344.AudioCache.action.LOAD_CACHE";
    String SAVE_CACHE = "com.ixlerel.dev484806.app739344.AudioCache.action.SAVE_CACHE";
    String DOWNLOAD = "com.ixlerel.dev484806.app739344.AudioCache.action.DOWNLOAD";
    String DELETE = "com.ixlerel.dev484806.app739344.AudioCache.action.DELETE";
    String SET_ITEM = "com.ixlerel.dev484806.app739344.AudioCache.action.SET_ITEM";
  }
}
