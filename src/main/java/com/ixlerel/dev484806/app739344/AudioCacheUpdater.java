/*
 * Marks one audio cache entry as downloaded in a background IntentService. It loads the cache map
 * from a named file, sets the path, flag and DOWNLOADED state for the given key, and saves the map
 * back. Each outcome goes out as a local broadcast (SAVED, CANCELLED or ERROR) that carries the
 * request's extras. onStartCommand runs on the main thread: on Android O and later it moves the
 * service to the foreground, and it handles CANCEL by firing the shared cancelSignal. The worker
 * thread creates a new signal for each load and each save.
 */
package com.ixlerel.dev484806.app739344;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class AudioCacheUpdater extends IntentService {
    /**
     * Notification id and channel id are shared between the channel setup in onCreate and the
     * notification built in onStartCommand.
     */
    private static int notificationId = R.id.audio_cache_save_notification;
    private static String channelId = "audio_cache";

    /**
     * Volatile because the worker thread writes it while onStartCommand and onDestroy read and
     * cancel it on the main thread.
     */
    private volatile CancelSignal cancelSignal;
    private LocalBroadcastManager broadcastManager;
    /**
     * Set when startForeground is called and cleared after each stopForeground, so later cleanup
     * paths skip a repeated stop.
     */
    private boolean isForeground;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    /**
     * Copying the request's extras lets receivers match the cancellation to the request that
     * caused it.
     */
    private void sendCancelledBroadcast(Intent sourceIntent) {
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev484806.app739344.AudioCacheUpdater.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (sourceIntent != null) {
            intent.putExtras(sourceIntent.getExtras());
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent on missing extras and on load or save IOExceptions, with the request's extras attached
     * the same way.
     */
    private void sendErrorBroadcast(Intent sourceIntent) {
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev484806.app739344.AudioCacheUpdater.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (sourceIntent != null) {
            intent.putExtras(sourceIntent.getExtras());
        }
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Local broadcasts reach only receivers registered inside this app's process.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        NotificationManager notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // Channels exist only from Android O on, which is the same condition that guards
        // startForeground, so the channel is always there when the notification is posted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelName = getString(R.string.audio_manager_notification_channel);
            NotificationChannel channel = new NotificationChannel(
                    channelId, channelName, NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        // Stops any load or save still running, for example after stopSelf from a CANCEL request.
        if (cancelSignal != null) {
            cancelSignal.cancel();
            cancelSignal = null;
        }

        if (isForeground) {
            stopForeground(true);
            isForeground = false;
        }

        super.onDestroy();
    }

    /**
     * In IntentService onHandleIntent is run on a separate worker thread.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        // A null intent skips straight to the foreground cleanup at the end.
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.ixlerel.dev484806.app739344.AudioCacheUpdater.action.SET_DOWNLOADED".equals(action)) {
                final String audioCacheFilename = intent.getStringExtra("com.ixlerel.dev484806.app739344.extra.AUDIO_CACHE_FILENAME");
                // Each of the three required extras is checked in turn, and a missing or empty one
                // ends the request with ERROR before any file is touched.
                if (audioCacheFilename == null || audioCacheFilename.length() <= 0) {
                    sendErrorBroadcast(intent);
                    if (isForeground) {
                        stopForeground(true);
                        isForeground = false;
                    }
                    return;
                }
                final String key = intent.getStringExtra("com.ixlerel.dev484806.app739344.extra.KEY");
                if (key == null || key.length() <= 0) {
                    sendErrorBroadcast(intent);
                    if (isForeground) {
                        stopForeground(true);
                        isForeground = false;
                    }
                    return;
                }
                final String path = intent.getStringExtra("com.ixlerel.dev484806.app739344.extra.PATH");
                if (path == null || path.length() <= 0) {
                    sendErrorBroadcast(intent);
                    if (isForeground) {
                        stopForeground(true);
                        isForeground = false;
                    }
                    return;
                }
                final AudioCacheMap audioCacheMap = new AudioCacheMap();

                // a missing cache file is not an error: the map just starts empty
                // onDestroy can clear the field from the main thread while the load runs, so the
                // worker keeps its own reference to read the cancel state.
                CancelSignal loadSignal = cancelSignal = new SimpleCancelSignal();
                try {
                    audioCacheMap.load(this, audioCacheFilename, loadSignal);
                    // A cancel that arrives during the load is only noticed once load returns, and
                    // then nothing is changed or saved.
                    if (loadSignal.isCancelled()) {
                        sendCancelledBroadcast(intent);
                        cancelSignal = null;
                        if (isForeground) {
                            stopForeground(true);
                            isForeground = false;
                        }
                        return;
                    }
                    // Clearing the field after a finished load means a later CANCEL has no
                    // finished signal to fire.
                    cancelSignal = null;
                } catch (FileNotFoundException ignore) {
                } catch (IOException ex) {
                    ex.printStackTrace();
                    sendErrorBroadcast(intent);
                    cancelSignal = null;
                    if (isForeground) {
                        stopForeground(true);
                        isForeground = false;
                    }
                    return;
                }
                // All three updates use the same key, and they are applied only to the in-memory
                // map until save runs.
                audioCacheMap.setFilePath(key, path);
                audioCacheMap.setItemFlag(key, true);
                audioCacheMap.setItemState(key, CacheItem.CacheState.DOWNLOADED);
                if (audioCacheFilename != null && audioCacheFilename.length() > 0) {
                    // A fresh signal for the save means a cancel aimed at the load does not carry
                    // over.
                    CancelSignal saveSignal = cancelSignal = new SimpleCancelSignal();
                    try {
                        audioCacheMap.save(this, audioCacheFilename, saveSignal);
                        if (saveSignal.isCancelled()) {
                            sendCancelledBroadcast(intent);
                            if (isForeground) {
                                stopForeground(true);
                                isForeground = false;
                            }
                            return;
                        }
                        cancelSignal = null;
                        // SAVED is sent only after save returns without being cancelled.
                        Intent saveCompleteIntent = new Intent();
                        saveCompleteIntent.setAction("com.ixlerel.dev484806.app739344.AudioCacheUpdater.broadcast.SAVED");
                        saveCompleteIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        if (intent != null) {
                            saveCompleteIntent.putExtras(intent.getExtras());
                        }
                        broadcastManager.sendBroadcast(saveCompleteIntent);

                    } catch (IOException ex) {
                        ex.printStackTrace();
                        sendErrorBroadcast(intent);
                    }
                } else {
                    sendErrorBroadcast(intent);
                }
            } else if ("com.ixlerel.dev484806.app739344.AudioCacheUpdater.action.CANCEL".equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }

        // Reached after a save (successful or failed), after a CANCEL action, or with a null
        // intent.
        if (isForeground) {
            stopForeground(true);
            isForeground = false;
        }
    }
    
    /**
     * Runs on the main thread for every start before the intent is queued for the worker, which is
     * why CANCEL can interrupt work in progress.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // On O and later, every non-null start posts the low-importance notification and
            // enters the foreground, CANCEL starts included.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Notification notification = new NotificationCompat.Builder(getApplicationContext(), channelId)
                        .setContentTitle(getString(R.string.audio_notification_saving))
                        .setContentText("")
                        .setCategory(Notification.CATEGORY_SERVICE)
                        .setSmallIcon(R.drawable.ic_save_white_24dp)
                        .setShowWhen(false)
                        .build();
                isForeground = true;
                startForeground(notificationId, notification);
            }

            final String action = intent.getAction();
            // The worker thread is busy with the current request, so cancellation fires the
            // running signal here and then stops the service. onDestroy cancels again.
            if (action != null && action.equals("com.ixlerel.dev484806.app739344.AudioCacheUpdater.action.CANCEL")) {
                if (cancelSignal != null) {
                    cancelSignal.cancel();
                }
                stopForeground(true);
                isForeground = false;
                stopSelf();
            }
        }
        // The superclass queues the intent for onHandleIntent, where a CANCEL intent does nothing
        // further.
        return super.onStartCommand(intent, flags, startId);
    }
}
