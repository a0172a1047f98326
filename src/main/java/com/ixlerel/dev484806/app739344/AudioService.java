package com.ixlerel.dev484806.app739344;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The playback service. So far it holds only what the playlist managers need of it: the hooks
 * they call with a loaded or expanded playlist.
 */
public class AudioService extends Service {
    public enum PlaybackState { Preparing, Stopped, Playing, Paused }

    /** The running service, or null; guarded by the class lock. */
    private static AudioService runningService;
    /**
     * A loaded or expanded playlist for the running service to adopt on its own thread; guarded
     * by the class lock.
     */
    static Playlist pendingPlaylist;

    /** The playlist the service plays. */
    volatile Playlist playlist;

    @Override
    public void onCreate() {
        super.onCreate();
        synchronized (AudioService.class) {
            runningService = this;
        }
    }

    @Override
    public void onDestroy() {
        synchronized (AudioService.class) {
            runningService = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /** Called by the playlist managers on their worker threads. */
    static void onPlaylistLoaded(Playlist playlist) {
        handOver(playlist);
    }

    /** Called by the playlist managers on their worker threads. */
    static void onPlaylistExpanded(Playlist playlist) {
        handOver(playlist);
    }

    /** Keeps the playlist for the running service if it has none or one that it matches. */
    private static synchronized void handOver(Playlist playlist) {
        if (runningService != null && (runningService.playlist == null || playlist.matches(runningService.playlist))) {
            pendingPlaylist = playlist;
        }
    }
}
