/*
 * Runs playlist loading, expanding and saving as queued background work, one intent at a time, and
 * reports each outcome to the rest of the app through local broadcasts. onHandleIntent dispatches
 * LOAD, EXPAND and SAVE intents. LOAD reads a file through Playlist.PlaylistLoader, EXPAND
 * rebuilds the current playlist from four string-array resources through
 * Playlist.PlaylistExpander, and SAVE writes the current playlist. Each status change is kept in a
 * field and also committed to shared preferences, so the static isLoading, isExpanding and
 * isSaving checks can read it without a service instance. A CANCEL intent is caught in
 * onStartCommand on the calling thread so it can flag work already running.
 */
package com.ixlerel.dev484806.app739344;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1589456815_6add17b703_PlaylistManager extends IntentService
{
  /**
   * Name of the shared preferences file that holds the persisted status under the key STATUS. It
   * is also the start of each action string, so getActionPrefix returns it followed by a dot.
   */
  static final String PREFS_NAME = "com.ixlerel.dev484806.app739344.Audioplayer_1589456815_6add17b703.PlaylistManager";
  /**
   * Last playlist that was loaded or expanded. It is static, so it outlives service instances, and
   * EXPAND and SAVE take it as their input.
   */
  private static Playlist currentPlaylist;
  private LocalBroadcastManager broadcastManager;
  /**
   * Set only by a CANCEL intent in onStartCommand and read by the worker thread in onHandleIntent,
   * hence volatile. Nothing in this class clears it, so it holds for the rest of this service
   * instance.
   */
  private volatile boolean cancelled;
  /**
   * The loader and expander are volatile because the main thread cancels them in onStartCommand
   * and onDestroy while the worker thread is using them.
   */
  private volatile Playlist.PlaylistExpander expander;
  private volatile Playlist.PlaylistLoader loader;
  /**
   * In-memory copy of the last status passed to setStatus. broadcastError and the
   * PLAYLIST_NOT_LOADED broadcast read it, so a status must be set before either is sent.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  
  public Audioplayer_1589456815_6add17b703_PlaylistManager()
  {
    super("Audioplayer_1589456815_6add17b703_PlaylistManager");
  }
  
  /**
   * Builds a LOAD intent with a maximum age of 0, which turns off the staleness check in
   * loadPlaylist. The one-day default in onHandleIntent therefore applies only to LOAD intents
   * that carry no age extra.
   */
  static Intent createLoadIntent(Context context, String filename)
  {
    Intent intent = new Intent("com.ixlerel.dev484806.app739344.Audioplayer_1589456815_6add17b703.PlaylistManager.action.LOAD", null, context, Audioplayer_1589456815_6add17b703_PlaylistManager.class);
    intent.putExtra("com.ixlerel.dev484806.app739344.PlaylistManager.extra.FILENAME", filename);
    intent.putExtra("com.ixlerel.dev484806.app739344.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }
  
  /**
   * Returns null on cancel, failure, stale data or a missing file. STALE, NOT_FOUND and
   * ERROR_LOADING (also for a failed open) are set here; a cancelled open leaves the status
   * unchanged.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis)
  {
    this.loader = new Playlist.PlaylistLoader();
    if (this.loader != null) {
      try
      {
        // Time taken before opening; subtracting the file's timestamp turns it into the playlist's
        // age. For example, now 90,000,000 and timestamp 1,000,000 give 89,000,000 ms, which
        // exceeds the one-day limit of 86,400,000 and yields STALE.
        long age = System.currentTimeMillis();
        this.loader.open(this, filename);
        if (this.loader.isFailed()) {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
        if ((this.loader.isCancelled()) || (this.loader.isFailed())) {
          return null;
        }
        age -= this.loader.timestamp;
        // A positive maximum age rejects playlists that are too old or dated in the future
        if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis)))
        {
          setStatus(PlaylistStatus.STALE);
          return null;
        }
        // Only a fresh, fully read playlist reaches here. AudioService is told about it before
        // onHandleIntent checks for cancellation and publishes it.
        Playlist playlist = this.loader.read(this);
        setStatus(PlaylistStatus.FRESH);
        AudioService.onPlaylistLoaded(playlist);
        return playlist;
      }
      catch (FileNotFoundException e)
      {
        setStatus(PlaylistStatus.NOT_FOUND);
        return null;
      }
      catch (IOException e)
      {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return null;
  }
  
  /**
   * Returns UNKNOWN when no status is stored. saveStatus writes the constant's name(), which
   * valueOf maps back to the same constant.
   */
  static PlaylistStatus loadStatus(ContextWrapper contextWrapper)
  {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    if ((prefs != null) && (prefs.contains("STATUS"))) {
      return PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }
  
  public static String getActionPrefix()
  {
    // Returns PREFS_NAME plus a dot, which is the common start of the LOAD, EXPAND, SAVE and
    // CANCEL actions and of the broadcast actions.
    return PREFS_NAME + '.';
  }
  
  /**
   * Lets other code replace the playlist that EXPAND expands and SAVE writes.
   */
  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }
  
  /**
   * Writes only when there is a playlist and a non-empty filename. A null playlist, a null or
   * empty filename, or an IOException from the write all fall through to ERROR_SAVING and an error
   * broadcast.
   */
  private void savePlaylist(Playlist playlist, String filename)
  {
    if ((playlist != null) && (filename != null) && (!"".equals(filename)))
    {
      setStatus(PlaylistStatus.SAVING);
      this.loader = new Playlist.PlaylistLoader(playlist);
      if (this.loader == null) {
        return;
      }
      try
      {
        this.loader.write(this, filename);
        // The status is persisted before PLAYLIST_SAVED is broadcast, so a receiver that calls
        // isSaving sees SAVED, not SAVING.
        setStatus(PlaylistStatus.SAVED);
        broadcastPlaylistSaved(filename);
        return;
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }
  
  /**
   * Each status change goes through here, so the field and the persisted copy stay in step.
   */
  private void setStatus(PlaylistStatus status)
  {
    this.status = status;
    saveStatus("STATUS", status);
  }
  
  private void broadcastPlaylistSaved(String filename)
  {
    Intent intent = new Intent();
    intent.setAction("com.ixlerel.dev484806.app739344.Audioplayer_1589456815_6add17b703.PlaylistManager.broadcast.PLAYLIST_SAVED");
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra("com.ixlerel.dev484806.app739344.PlaylistManager.extra.FILENAME", filename);
    this.broadcastManager.sendBroadcast(intent);
  }
  
  private void saveStatus(String key, PlaylistStatus status)
  {
    SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString(key, status.name());
        // commit writes synchronously on the worker thread, so the new status is stored before any
        // broadcast that follows it.
        editor.commit();
      }
    }
  }
  
  /**
   * Reports a failure or a cancellation. The STATUS extra is whatever the caller just set, and
   * FILENAME and PLAYLIST_ID are added only when they are not null.
   */
  private void broadcastError(String filename, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction("com.ixlerel.dev484806.app739344.Audioplayer_1589456815_6add17b703.PlaylistManager.broadcast.ERROR");
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra("com.ixlerel.dev484806.app739344.PlaylistManager.extra.STATUS", this.status.name());
    if (filename != null) {
      intent.putExtra("com.ixlerel.dev484806.app739344.PlaylistManager.extra.FILENAME", filename);
    }
    if (playlistId != null) {
      intent.putExtra("com.ixlerel.dev484806.app739344.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    this.broadcastManager.sendBroadcast(intent);
  }
  
  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }
  
  static boolean isExpanding(ContextWrapper contextWrapper)
  {
    return loadStatus(contextWrapper) == PlaylistStatus.EXPANDING;
  }
  
  static boolean isLoading(ContextWrapper contextWrapper)
  {
    PlaylistStatus status = loadStatus(contextWrapper);
    // Counts EXPANDING as loading, as well as LOADING.
    return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
  }
  
  static boolean isSaving(ContextWrapper contextWrapper)
  {
    PlaylistStatus status = loadStatus(contextWrapper);
    // Counts EXPANDING as saving, as well as SAVING.
    return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
  }
  
  @Override
  public void onCreate()
  {
    super.onCreate();
    // Obtained here so that each handler running on the worker thread can broadcast.
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public void onDestroy()
  {
    // A running read or write is marked cancelled unless the status is SAVING, so a save in
    // progress is left to finish. The expander is cancelled if it is running or pending.
    if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && ((this.loader.isReading()) || (this.loader.isWriting()))) {
      this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    if ((this.expander != null) && ((this.expander.isRunning()) || (this.expander.isPending()))) {
      this.expander.cancel();
    }
    super.onDestroy();
  }
  
  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null)
    {
      String action = intent.getAction();
      if ("com.ixlerel.dev484806.app739344.Audioplayer_1589456815_6add17b703.PlaylistManager.action.LOAD".equals(action))
      {
        // LOADING is stored before any check, so a LOAD with no filename moves from LOADING to
        // ERROR_LOADING.
        setStatus(PlaylistStatus.LOADING);
        String filename = intent.getStringExtra("com.ixlerel.dev484806.app739344.PlaylistManager.extra.FILENAME");
        // Default maximum age of a stored playlist: one day
        long maxAgeMillis = intent.getLongExtra("com.ixlerel.dev484806.app739344.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        if ((filename != null) && (!"".equals(filename)))
        {
          Playlist playlist = loadPlaylist(filename, maxAgeMillis);
          // Cancellation overrides any result. A CANCEL flag, a cancelled loader, or a cancelled
          // expander left over from an earlier EXPAND each report CANCELLED_LOADING, even when a
          // playlist was read.
          if ((this.cancelled) || ((this.loader != null) && (this.loader.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled())))
          {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
            return;
          }
          if (playlist != null)
          {
            Intent broadcast = new Intent();
            broadcast.setAction("com.ixlerel.dev484806.app739344.Audioplayer_1589456815_6add17b703.PlaylistManager.broadcast.PLAYLIST_LOADED");
            broadcast.addCategory("android.intent.category.DEFAULT");
            // The loaded playlist becomes the current one only after the cancellation check has
            // passed.
            currentPlaylist = playlist;
            broadcast.putExtra("com.ixlerel.dev484806.app739344.PlaylistManager.extra.FILENAME", filename);
            broadcast.putExtra("com.ixlerel.dev484806.app739344.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            this.broadcastManager.sendBroadcast(broadcast);
            return;
          }
          // loadPlaylist returned null here, so the STATUS extra carries the reason it set, such
          // as STALE, NOT_FOUND or ERROR_LOADING.
          Intent broadcast = new Intent();
          broadcast.setAction("com.ixlerel.dev484806.app739344.Audioplayer_1589456815_6add17b703.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
          broadcast.addCategory("android.intent.category.DEFAULT");
          broadcast.putExtra("com.ixlerel.dev484806.app739344.PlaylistManager.extra.STATUS", this.status.name());
          broadcast.putExtra("com.ixlerel.dev484806.app739344.PlaylistManager.extra.FILENAME", filename);
          this.broadcastManager.sendBroadcast(broadcast);
          return;
        }
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(filename, null);
        return;
      }
      if ("com.ixlerel.dev484806.app739344.Audioplayer_1589456815_6add17b703.PlaylistManager.action.EXPAND".equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);
        // Works on a snapshot of the current playlist, so a replacement made during expansion does
        // not change what is expanded.
        Playlist sourcePlaylist = currentPlaylist;
        if (sourcePlaylist != null)
        {
          String playlistId = sourcePlaylist.id;
          boolean saveAfterExpanding = false;
          // Each of the four resource ids defaults to 0 when absent. getStringArray throws
          // Resources.NotFoundException for an id it cannot find, so an EXPAND intent needs all
          // four.
          int filesResId = intent.getIntExtra("com.ixlerel.dev484806.app739344.PlaylistManager.extra.FILES_RES_ID", 0);
          int titlesResId = intent.getIntExtra("com.ixlerel.dev484806.app739344.PlaylistManager.extra.TITLES_RES_ID", 0);
          int descriptionsResId = intent.getIntExtra("com.ixlerel.dev484806.app739344.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int trackTypesResId = intent.getIntExtra("com.ixlerel.dev484806.app739344.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String filename = intent.getStringExtra("com.ixlerel.dev484806.app739344.PlaylistManager.extra.FILENAME");
          // Saving needs both the SAVE_AFTER_EXPANDING flag and a filename that is not empty. A
          // null filename passes this test, and savePlaylist then rejects it with ERROR_SAVING.
          if ((!"".equals(filename)) && (intent.getBooleanExtra("com.ixlerel.dev484806.app739344.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))) {
            saveAfterExpanding = true;
          }
          Playlist expandedPlaylist;
          // A CANCEL that arrived before expansion started stops here, before anything is built.
          if (this.cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, sourcePlaylist.id);
            return;
          }
          else if (sourcePlaylist != null)
          {
            Resources resources = getResources();
            if (resources != null)
            {
              this.expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
              if (this.expander != null)
              {
                String[] files = resources.getStringArray(filesResId);
                String[] titles = resources.getStringArray(titlesResId);
                String[] descriptions = resources.getStringArray(descriptionsResId);
                String[] trackTypes = resources.getStringArray(trackTypesResId);
                Playlist.PlaylistExpander expander = this.expander;
                // The expanded playlist keeps the source playlist's id, name, source,
                // description, author and cover art.
                expander.source = sourcePlaylist.source;
                expander.description = sourcePlaylist.description;
                expander.author = sourcePlaylist.author;
                expander.coverArt = sourcePlaylist.coverArt;
                expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
              }
              else
              {
                expandedPlaylist = null;
              }
            }
            else
            {
              expandedPlaylist = null;
            }
          }
          else
          {
            expandedPlaylist = null;
          }
          // A cancel during addTracks or build overrides the result: the built playlist is
          // discarded and CANCELLED_EXPANDING is reported.
          if ((this.expander != null) && (this.expander.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
            return;
          }
          if (expandedPlaylist != null)
          {
            // On success, AudioService is told first, then the expanded playlist replaces the
            // current one and PLAYLIST_EXPANDED is broadcast. The optional save comes last and
            // sends its own PLAYLIST_SAVED or error broadcast.
            setStatus(PlaylistStatus.EXPANDED);
            AudioService.onPlaylistExpanded(expandedPlaylist);
            Intent broadcast = new Intent();
            broadcast.setAction("com.ixlerel.dev484806.app739344.Audioplayer_1589456815_6add17b703.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            broadcast.addCategory("android.intent.category.DEFAULT");
            currentPlaylist = expandedPlaylist;
            broadcast.putExtra("com.ixlerel.dev484806.app739344.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
            this.broadcastManager.sendBroadcast(broadcast);
            if (saveAfterExpanding)
            {
              savePlaylist(expandedPlaylist, filename);
              return;
            }
          }
          else
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
          return;
        }
        // There is no current playlist to expand, so the error carries neither a filename nor an
        // id.
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      if ("com.ixlerel.dev484806.app739344.Audioplayer_1589456815_6add17b703.PlaylistManager.action.SAVE".equals(action))
      {
        setStatus(PlaylistStatus.SAVING);
        // Saves the static current playlist. If none has been loaded or expanded, savePlaylist
        // reports ERROR_SAVING.
        savePlaylist(currentPlaylist, intent.getStringExtra("com.ixlerel.dev484806.app739344.PlaylistManager.extra.FILENAME"));
        return;
      }
      // Cancelling is handled in onStartCommand
    }
  }
  
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // Runs on the main thread as each intent arrives, before it is queued, so a CANCEL can reach
    // work that onHandleIntent is still running on the worker thread.
    if ((intent != null) && ("com.ixlerel.dev484806.app739344.Audioplayer_1589456815_6add17b703.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      this.cancelled = true;
      if (this.loader != null) {
        this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      if (this.expander != null) {
        this.expander.cancel();
      }
      // stopSelf asks the service to stop, which leads to onDestroy. The CANCEL intent is still
      // handed to super, and onHandleIntent has no branch for it.
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
