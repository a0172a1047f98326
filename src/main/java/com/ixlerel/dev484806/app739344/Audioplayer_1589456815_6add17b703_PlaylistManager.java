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

/**
 * IntentService that handles LOAD, EXPAND and SAVE one intent at a time on its worker thread. Each
 * step's status is also written to SharedPreferences, so the static isLoading, isSaving and
 * isExpanding calls can read it from other components.
 */
public class Audioplayer_1589456815_6add17b703_PlaylistManager extends IntentService
{
  static final String PREFS_NAME;
  /**
   * Static, so it outlives this service instance. LOAD and EXPAND replace it, and SAVE writes
   * whatever it holds.
   */
  private static Playlist currentPlaylist;
  private LocalBroadcastManager broadcastManager;
  /**
   * The volatile fields are written by onStartCommand on the main thread and read on the worker
   * thread.
   */
  private volatile boolean cancelled;
  private volatile Playlist.PlaylistExpander expander;
  private volatile Playlist.PlaylistLoader loader;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  
  static
  {
    PREFS_NAME = "com.ixlerel.dev484806.app739344.Audioplayer_1589456815_6add17b703.PlaylistManager";
  }
  
  public Audioplayer_1589456815_6add17b703_PlaylistManager()
  {
    super("Audioplayer_1589456815_6add17b703_PlaylistManager");
  }
  
  /**
   * A maximum age of 0 turns off the age check in loadPlaylist, so any stored playlist loads.
   * Without the extra, the default of one day applies.
   */
  static Intent createLoadIntent(Context paramContext, String paramString)
  {
    Intent localIntent = new Intent("com.ixlerel.dev484806.app739344.Audioplayer_1589456815_6add17b703.PlaylistManager.action.LOAD", null, paramContext, Audioplayer_1589456815_6add17b703_PlaylistManager.class);
    localIntent.putExtra("com.ixlerel.dev484806.app739344.PlaylistManager.extra.FILENAME", paramString);
    localIntent.putExtra("com.ixlerel.dev484806.app739344.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return localIntent;
  }
  
  /**
   * Returns null on cancel, failure, stale data or a missing file. STALE, NOT_FOUND and
   * ERROR_LOADING (also for a failed open) are set here; a cancelled open leaves the status
   * unchanged.
   */
  private Playlist loadPlaylist(String paramString, long paramLong)
  {
    this.loader = new Playlist.PlaylistLoader();
    if (this.loader != null) {
      try
      {
        // Taken before open, so the time spent opening counts toward the age.
        long l = System.currentTimeMillis();
        this.loader.open(this, paramString);
        if (this.loader.isFailed()) {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
        if ((this.loader.isCancelled()) || (this.loader.isFailed())) {
          return null;
        }
        // The age in milliseconds, e.g. now 10000 and timestamp 4000 give 6000. With a maximum age
        // of 5000 that is STALE.
        l -= this.loader.timestamp;
        // A positive maximum age rejects playlists that are too old or dated in the future
        if ((paramLong > 0L) && ((l < 0L) || (l > paramLong)))
        {
          setStatus(PlaylistStatus.STALE);
          return null;
        }
        Playlist localPlaylist = this.loader.read(this);
        setStatus(PlaylistStatus.FRESH);
        AudioService.onPlaylistLoaded(localPlaylist);
        return localPlaylist;
      }
      catch (FileNotFoundException localFileNotFoundException)
      {
        setStatus(PlaylistStatus.NOT_FOUND);
        return null;
      }
      catch (IOException localIOException)
      {
        localIOException.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return null;
  }
  
  /**
   * Reads the status stored by setStatus, or UNKNOWN if none is stored. The stored name must match
   * a PlaylistStatus constant, otherwise valueOf throws.
   */
  static PlaylistStatus loadStatus(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences localSharedPreferences = paramContextWrapper.getSharedPreferences(PREFS_NAME, 0);
    if ((localSharedPreferences != null) && (localSharedPreferences.contains("STATUS"))) {
      return PlaylistStatus.valueOf(localSharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return localPlaylistStatus;
  }
  
  /**
   * PREFS_NAME followed by a dot.
   */
  public static String getPreferenceKeyPrefix()
  {
    return PREFS_NAME + '.';
  }
  
  static void setCurrentPlaylist(Playlist paramPlaylist)
  {
    currentPlaylist = paramPlaylist;
  }
  
  /**
   * A null playlist, or a null or empty filename, goes straight to ERROR_SAVING with an error
   * broadcast. An IOException ends the same way.
   */
  private void savePlaylist(Playlist paramPlaylist, String paramString)
  {
    if ((paramPlaylist != null) && (paramString != null) && (!"".equals(paramString)))
    {
      setStatus(PlaylistStatus.SAVING);
      this.loader = new Playlist.PlaylistLoader(paramPlaylist);
      if (this.loader == null) {
        return;
      }
      try
      {
        this.loader.write(this, paramString);
        setStatus(PlaylistStatus.SAVED);
        broadcastPlaylistSaved(paramString);
        return;
      }
      catch (IOException localIOException)
      {
        localIOException.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(paramString, null);
  }
  
  /**
   * Keeps the field and the stored value in step. commit writes synchronously, so a later
   * loadStatus sees the new value.
   */
  private void setStatus(PlaylistStatus paramPlaylistStatus)
  {
    this.status = paramPlaylistStatus;
    saveStatus("STATUS", paramPlaylistStatus);
  }
  
  private void broadcastPlaylistSaved(String paramString)
  {
    Intent localIntent = new Intent();
    localIntent.setAction("com.ixlerel.dev484806.app739344.Audioplayer_1589456815_6add17b703.PlaylistManager.broadcast.PLAYLIST_SAVED");
    localIntent.addCategory("android.intent.category.DEFAULT");
    localIntent.putExtra("com.ixlerel.dev484806.app739344.PlaylistManager.extra.FILENAME", paramString);
    this.broadcastManager.sendBroadcast(localIntent);
  }
  
  private void saveStatus(String paramString, PlaylistStatus paramPlaylistStatus)
  {
    SharedPreferences localSharedPreferences = getSharedPreferences(PREFS_NAME, 0);
    if (localSharedPreferences != null)
    {
      SharedPreferences.Editor localEditor = localSharedPreferences.edit();
      if (localEditor != null)
      {
        localEditor.putString(paramString, paramPlaylistStatus.name());
        localEditor.commit();
      }
    }
  }
  
  /**
   * Sends the current status, so setStatus must run first. Filename and id are added only when
   * non-null.
   */
  private void broadcastError(String paramString1, String paramString2)
  {
    Intent localIntent = new Intent();
    localIntent.setAction("com.ixlerel.dev484806.app739344.Audioplayer_1589456815_6add17b703.PlaylistManager.broadcast.ERROR");
    localIntent.addCategory("android.intent.category.DEFAULT");
    localIntent.putExtra("com.ixlerel.dev484806.app739344.PlaylistManager.extra.STATUS", this.status.name());
    if (paramString1 != null) {
      localIntent.putExtra("com.ixlerel.dev484806.app739344.PlaylistManager.extra.FILENAME", paramString1);
    }
    if (paramString2 != null) {
      localIntent.putExtra("com.ixlerel.dev484806.app739344.PlaylistManager.extra.PLAYLIST_ID", paramString2);
    }
    this.broadcastManager.sendBroadcast(localIntent);
  }
  
  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }
  
  static boolean isExpanding(ContextWrapper paramContextWrapper)
  {
    return loadStatus(paramContextWrapper) == PlaylistStatus.EXPANDING;
  }
  
  static boolean isLoading(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = loadStatus(paramContextWrapper);
    // EXPANDING counts as loading here.
    return (localPlaylistStatus == PlaylistStatus.LOADING) || (localPlaylistStatus == PlaylistStatus.EXPANDING);
  }
  
  static boolean isSaving(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = loadStatus(paramContextWrapper);
    // EXPANDING also counts as saving.
    return (localPlaylistStatus == PlaylistStatus.SAVING) || (localPlaylistStatus == PlaylistStatus.EXPANDING);
  }
  
  @Override
  public void onCreate()
  {
    super.onCreate();
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public void onDestroy()
  {
    // A loader is left running while the status is SAVING, so a save in progress is not cut off.
    if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && ((this.loader.isReading()) || (this.loader.isWriting()))) {
      this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    if ((this.expander != null) && ((this.expander.isRunning()) || (this.expander.isPending()))) {
      this.expander.cancel();
    }
    super.onDestroy();
  }
  
  @Override
  protected void onHandleIntent(Intent paramIntent)
  {
    if (paramIntent != null)
    {
      String str = paramIntent.getAction();
      if ("com.ixlerel.dev484806.app739344.Audioplayer_1589456815_6add17b703.PlaylistManager.action.LOAD".equals(str))
      {
        // Set before the filename is checked, so a missing or empty filename ends as
        // ERROR_LOADING.
        setStatus(PlaylistStatus.LOADING);
        str = paramIntent.getStringExtra("com.ixlerel.dev484806.app739344.PlaylistManager.extra.FILENAME");
        // Default maximum age of a stored playlist: one day
        long l = paramIntent.getLongExtra("com.ixlerel.dev484806.app739344.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        if ((str != null) && (!"".equals(str)))
        {
          Playlist localPlaylist = loadPlaylist(str, l);
          // A cancel can arrive through onStartCommand while loadPlaylist runs. This check comes
          // before the null test, so a cancelled load never reports as loaded.
          if ((this.cancelled) || ((this.loader != null) && (this.loader.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled())))
          {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(str, null);
            return;
          }
          if (localPlaylist != null)
          {
            if (localPlaylist != null)
            {
              Intent localIntent = new Intent();
              localIntent.setAction("com.ixlerel.dev484806.app739344.Audioplayer_1589456815_6add17b703.PlaylistManager.broadcast.PLAYLIST_LOADED");
              localIntent.addCategory("android.intent.category.DEFAULT");
              // Set before the broadcast so receivers calling getCurrentPlaylist see the new
              // playlist.
              currentPlaylist = localPlaylist;
              localIntent.putExtra("com.ixlerel.dev484806.app739344.PlaylistManager.extra.FILENAME", str);
              localIntent.putExtra("com.ixlerel.dev484806.app739344.PlaylistManager.extra.PLAYLIST_ID", localPlaylist.id);
              this.broadcastManager.sendBroadcast(localIntent);
            }
            return;
          }
          Intent localIntent = new Intent();
          localIntent.setAction("com.ixlerel.dev484806.app739344.Audioplayer_1589456815_6add17b703.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
          localIntent.addCategory("android.intent.category.DEFAULT");
          // Carries the status that explains the failure, such as NOT_FOUND, STALE or
          // ERROR_LOADING.
          localIntent.putExtra("com.ixlerel.dev484806.app739344.PlaylistManager.extra.STATUS", this.status.name());
          localIntent.putExtra("com.ixlerel.dev484806.app739344.PlaylistManager.extra.FILENAME", str);
          this.broadcastManager.sendBroadcast(localIntent);
          return;
        }
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(str, null);
        return;
      }
      if ("com.ixlerel.dev484806.app739344.Audioplayer_1589456815_6add17b703.PlaylistManager.action.EXPAND".equals(str))
      {
        // EXPAND works on currentPlaylist. Without one it ends as ERROR_EXPANDING with no filename
        // or id.
        setStatus(PlaylistStatus.EXPANDING);
        Playlist localPlaylist1 = currentPlaylist;
        if (localPlaylist1 != null)
        {
          String str1 = localPlaylist1.id;
          int j = 0;
          // All four array ids must be supplied. The default 0 is passed unchanged to
          // getStringArray.
          int i = paramIntent.getIntExtra("com.ixlerel.dev484806.app739344.PlaylistManager.extra.FILES_RES_ID", 0);
          int k = paramIntent.getIntExtra("com.ixlerel.dev484806.app739344.PlaylistManager.extra.TITLES_RES_ID", 0);
          int m = paramIntent.getIntExtra("com.ixlerel.dev484806.app739344.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int n = paramIntent.getIntExtra("com.ixlerel.dev484806.app739344.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String str2 = paramIntent.getStringExtra("com.ixlerel.dev484806.app739344.PlaylistManager.extra.FILENAME");
          // Saving happens only when the flag is set and the filename is not empty. A null
          // filename passes this test and is then rejected by savePlaylist.
          if ((!"".equals(str2)) && (paramIntent.getBooleanExtra("com.ixlerel.dev484806.app739344.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))) {
            j = 1;
          }
          Playlist localPlaylist2;
          if (this.cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, localPlaylist1.id);
            localPlaylist2 = null;
            return;
          }
          else if (localPlaylist1 != null)
          {
            Resources localResources = getResources();
            if (localResources != null)
            {
              this.expander = new Playlist.PlaylistExpander(localPlaylist1.id, localPlaylist1.name);
              if (this.expander != null)
              {
                String[] arrayOfString1 = localResources.getStringArray(i);
                String[] arrayOfString2 = localResources.getStringArray(k);
                String[] arrayOfString3 = localResources.getStringArray(m);
                String[] arrayOfString4 = localResources.getStringArray(n);
                Playlist.PlaylistExpander localPlaylistBuilder = this.expander;
                // The expanded playlist keeps the source playlist's id, name, source,
                // description, author and cover art.
                localPlaylistBuilder.source = localPlaylist1.source;
                localPlaylistBuilder.description = localPlaylist1.description;
                localPlaylistBuilder.author = localPlaylist1.author;
                localPlaylistBuilder.coverArt = localPlaylist1.coverArt;
                // The arrays go in this order: files, titles, descriptions, track types.
                localPlaylist2 = localPlaylistBuilder.addTracks(arrayOfString1, arrayOfString2, arrayOfString3, arrayOfString4).build();
              }
              else
              {
                localPlaylist2 = null;
              }
            }
            else
            {
              localPlaylist2 = null;
            }
          }
          else
          {
            localPlaylist2 = null;
          }
          if ((this.expander != null) && (this.expander.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, str1);
            return;
          }
          if (localPlaylist2 != null)
          {
            setStatus(PlaylistStatus.EXPANDED);
            AudioService.onPlaylistExpanded(localPlaylist2);
            if (localPlaylist2 != null)
            {
              Intent localIntent = new Intent();
              localIntent.setAction("com.ixlerel.dev484806.app739344.Audioplayer_1589456815_6add17b703.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              localIntent.addCategory("android.intent.category.DEFAULT");
              currentPlaylist = localPlaylist2;
              localIntent.putExtra("com.ixlerel.dev484806.app739344.PlaylistManager.extra.PLAYLIST_ID", localPlaylist2.id);
              this.broadcastManager.sendBroadcast(localIntent);
            }
            if (j != 0)
            {
              // Saving replaces the EXPANDED status with SAVED or ERROR_SAVING.
              savePlaylist(localPlaylist2, str2);
              return;
            }
          }
          else
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, str1);
          }
          return;
        }
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      if ("com.ixlerel.dev484806.app739344.Audioplayer_1589456815_6add17b703.PlaylistManager.action.SAVE".equals(str))
      {
        // If currentPlaylist is null, savePlaylist ends with ERROR_SAVING.
        setStatus(PlaylistStatus.SAVING);
        savePlaylist(currentPlaylist, paramIntent.getStringExtra("com.ixlerel.dev484806.app739344.PlaylistManager.extra.FILENAME"));
        return;
      }
      // Cancelling is handled in onStartCommand
      "com.ixlerel.dev484806.app739344.Audioplayer_1589456815_6add17b703.PlaylistManager.action.CANCEL".equals(str);
    }
  }
  
  /**
   * Runs on the main thread as soon as the intent arrives, so CANCEL takes effect while a queued
   * intent is still being handled. The intent still goes on to super, where onHandleIntent ignores
   * it.
   */
  @Override
  public int onStartCommand(Intent paramIntent, int paramInt1, int paramInt2)
  {
    if ((paramIntent != null) && ("com.ixlerel.dev484806.app739344.Audioplayer_1589456815_6add17b703.PlaylistManager.action.CANCEL".equals(paramIntent.getAction())))
    {
      this.cancelled = true;
      if (this.loader != null) {
        this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      if (this.expander != null) {
        this.expander.cancel();
      }
      stopSelf();
    }
    return super.onStartCommand(paramIntent, paramInt1, paramInt2);
  }
}
