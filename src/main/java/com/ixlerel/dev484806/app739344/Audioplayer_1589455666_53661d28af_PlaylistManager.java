/*
 * Runs playlist load, expand and save requests from a queue of intents on a background worker,
 * records each stage as a status name in private shared preferences and reports outcomes through
 * local broadcasts. A load reads a playlist file, optionally rejecting it when it is older than a
 * maximum age, and places it in a static current-playlist slot. An expand builds a larger playlist
 * from that current one plus string-array resources. A save writes the current playlist to a file.
 * Static readers let other components poll the last stored status, and a cancel intent takes
 * effect as soon as it arrives by flagging the running loader and expander.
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

public class Audioplayer_1589455666_53661d28af_PlaylistManager extends IntentService {

	private static final String PREFS_NAME = "com.ixlerel.dev484806.app739344.Audioplayer_1589455666_53661d28af.PlaylistManager";
    /**
     * Returns the intent prefix followed by a dot; the action constants below add ".action" after
     * that same prefix.
     */
    public static String getActionPrefix() { return INTENT_PREFIX + "."; }
	private static final String STATUS_KEY = "STATUS";
	private static final String INTENT_PREFIX = "com.ixlerel.dev484806.app739344.Audioplayer_1589455666_53661d28af.PlaylistManager";
	private static final String ACTION_PREFIX = INTENT_PREFIX + ".action";
	private static final String BROADCAST_PREFIX = INTENT_PREFIX + ".broadcast";
	/**
	 * Extra keys use a shorter prefix than actions and broadcasts, so receivers must use these
	 * constants rather than derive keys from the action prefix.
	 */
	private static final String EXTRA_PREFIX = "com.ixlerel.dev484806.app739344.PlaylistManager";
	
	public static final String ACTION_LOAD = ACTION_PREFIX + ".LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + ".EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX + ".SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX + ".CANCEL";
	
	public static final String PLAYLIST_LOADED = BROADCAST_PREFIX + ".PLAYLIST_LOADED";
	public static final String PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + ".PLAYLIST_NOT_LOADED";
	public static final String PLAYLIST_EXPANDED = BROADCAST_PREFIX + ".PLAYLIST_EXPANDED";
	public static final String PLAYLIST_SAVED = BROADCAST_PREFIX + ".PLAYLIST_SAVED";
	
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + ".ERROR";
		
	public static final String FILENAME = EXTRA_PREFIX + ".extra.FILENAME";
	public static final String PLAYLIST_ID = EXTRA_PREFIX + ".extra.PLAYLIST_ID";
	public static final String MAX_AGE_MILLISECS = EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";

	public static final String FILES_RES_ID = EXTRA_PREFIX + ".extra.FILES_RES_ID";
	public static final String TITLES_RES_ID = EXTRA_PREFIX + ".extra.TITLES_RES_ID";
	public static final String DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";
	public static final String TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";
	public static final String SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";
	
	public static final String EXTRA_STATUS = EXTRA_PREFIX + ".extra.STATUS";
		
	/**
	 * Builds a load request whose zero max age accepts a saved playlist whatever its timestamp.
	 */
	static Intent buildLoadIntent(Context context, String filename) {
        Intent msgIntent = new Intent(ACTION_LOAD, null, context, Audioplayer_1589455666_53661d28af_PlaylistManager.class);
		msgIntent.putExtra(FILENAME, filename);
        /* a zero age disables the expiry check */
		msgIntent.putExtra(MAX_AGE_MILLISECS, 0L);
		return msgIntent;
	}
	
	/* load the playlist from existing file
	 * returns null if the file doesn't exist,
	 * can't be read or has expired
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		// Replaces the shared loader field so onStartCommand and onDestroy can reach and cancel
		// this read.
		loader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if (loader != null) {
			try {
	        	// The age is measured from the moment before the file is opened.
	        	long currTime = System.currentTimeMillis();
	        	loader.open(this, filename);
	        	// Age is now minus the file's timestamp; with a positive maxAge the playlist is
	        	// stale if that age is negative or beyond the limit. Example: maxAge 86400000 and
	        	// a timestamp 90000000 ms old gives STALE and a null return, while maxAge 0 skips
	        	// the check.
	        	if (!loader.isCancelled() && !loader.isFailed()) {
	        		// playlist has not been cancelled or failed
	       			long playlistAgeMillis = currTime - loader.timestamp;
	    		    // check if playlist expired
	   		    	if (maxAgeMillis > 0 && (playlistAgeMillis < 0 || playlistAgeMillis > maxAgeMillis)) {
	   		    		// playlist has expired
	   		    		setStatus(PlaylistStatus.STALE);
	   		    	}
	   		    	else {
	   		    		// playlist has been successfully loaded
	           			playlist = loader.read(this);
	           			setStatus(PlaylistStatus.FRESH);
	           			
	           			// The player service learns of the new playlist here, before
	           			// onHandleIntent stores it as current and broadcasts.
	           			AudioService.onPlaylistLoaded(playlist);
	   		    	}
	    		}
	        	else if (loader.isFailed()) {
	        		// A loader that was cancelled but did not fail sets no status here, so the
	        		// status stays LOADING until onHandleIntent sees the cancel and records
	        		// CANCELLED_LOADING.
	        		setStatus(PlaylistStatus.ERROR_LOADING);
	        	}
	        } catch (FileNotFoundException e) {
	        	setStatus(PlaylistStatus.NOT_FOUND);
	        } catch (IOException e) {
	        	e.printStackTrace();
	        	setStatus(PlaylistStatus.ERROR_LOADING);
	        }
		}
        return playlist; 			
	}

	/**
	 * Static so the playlist outlives each service instance; a later request handled by a new
	 * instance still finds it here.
	 */
	static private Playlist currentPlaylist;
	
	/**
	 * Volatile because these fields are written on the worker thread in onHandleIntent and read or
	 * flagged from the main thread in onStartCommand and onDestroy.
	 */
	private volatile Playlist.PlaylistExpander expander;
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * In-memory copy of the last status; broadcasts read it to fill EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcaster;
	/**
	 * Set on the main thread by a cancel intent and never reset in this instance, so requests
	 * queued after it on the same instance also see it.
	 */
	private volatile boolean cancelled;
	
	/**
	 * The name passed to super names the worker thread.
	 */
	public Audioplayer_1589455666_53661d28af_PlaylistManager() {
		super("Audioplayer_1589455666_53661d28af_PlaylistManager");
	}
	
	/**
	 * Updates the field and the persisted copy together, so broadcasts from this instance and
	 * components polling readStatus agree.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus(STATUS_KEY, status);
	}
	
	/**
	 * Stores the enum constant's name; commit writes synchronously, so a readStatus right
	 * afterwards sees the new value.
	 */
	private void putStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}
	
    /**
     * A null playlist or a null or empty filename falls through to ERROR_SAVING and an error
     * broadcast, as does an IOException; only a successful write returns early after SAVED and the
     * saved broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Assigning the wrapping loader to the field lets the cancel logic reach it, though
			// onDestroy leaves it alone while the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.write(this, filename);
				setStatus(PlaylistStatus.SAVED);
	    		broadcastSaved(filename);
	    		return;
	    	} catch (IOException e) {
	    		e.printStackTrace();
	    	}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
    }
    
	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * Error broadcasts always carry the current status name, so a receiver can tell, for example,
	 * CANCELLED_LOADING from ERROR_LOADING; filename and playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(FILENAME, filename);			
		}
		if (playlistId != null) {
			intent.putExtra(PLAYLIST_ID, playlistId);	
		}
		broadcaster.sendBroadcast(intent);
	}
		
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Falls back to UNKNOWN when no status was ever stored; a stored string matching no constant
	 * makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS_KEY)) {
			status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Each of these predicates reads the persisted status afresh rather than any instance field.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING; 
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING; 
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING; 
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Set once per instance before any intent is handled; every broadcast helper depends on
		// it.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader still reading or writing is marked cancelled unless the status is SAVING, so a
		// save in progress is left to finish; a pending or running expander is cancelled.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isReading() || loader.isWriting())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before super queues the intent, so a cancel reaches a long load
		// or expand already running on the worker instead of waiting its turn.
		if (intent != null &&
			ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		// Every intent, cancel included, is still passed on to be queued; the cancel then arrives
		// at onHandleIntent as a no-op.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// The status becomes LOADING before validation, so pollers see activity even for a
				// request that will fail.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(FILENAME);
				// defaults to one day
				long maxAgeMillis =
					intent.getLongExtra(MAX_AGE_MILLISECS, 86400000L);
				// A missing max-age extra falls back to 86400000 ms, which is 24 × 60 × 60 × 1000,
				// one day; buildLoadIntent passes 0 instead.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation outranks a result: even if a playlist was read, a set flag
					// reports CANCELLED_LOADING and the playlist is not made current.
					if (cancelled ||
						(loader != null && loader.isCancelled()) ||
						(expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
	        		else if (playlist != null) {
	    					Intent i = new Intent();
	    					i.setAction(PLAYLIST_LOADED);
	    					i.addCategory(Intent.CATEGORY_DEFAULT);
	    					// The current playlist is set before the broadcast, so receivers
	    					// calling getCurrentPlaylist in response get the new one.
	    					currentPlaylist = playlist;
	    					i.putExtra(FILENAME, filename);
        					i.putExtra(PLAYLIST_ID, playlist.id);
	    					broadcaster.sendBroadcast(i);
	        		}
	        		else {
		    			// This broadcast carries the status loadPlaylist left behind: STALE,
		    			// NOT_FOUND or ERROR_LOADING.
		    			Intent i = new Intent();
		    			i.setAction(PLAYLIST_NOT_LOADED);
		    			i.addCategory(Intent.CATEGORY_DEFAULT);
		    			i.putExtra(EXTRA_STATUS, status.name());
		    			i.putExtra(FILENAME, filename);
		    			broadcaster.sendBroadcast(i);
	        		}
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// expand the current playlist
				Playlist expandedPlaylist = null;
				// Expanding needs a playlist from an earlier load or setCurrentPlaylist; without
				// one the request ends in ERROR_EXPANDING with no id.
				Playlist playlist = currentPlaylist;
				String playlistId = null, filename = null;
				if (playlist != null) {
					playlistId = playlist.id;
					// Each resource id defaults to 0 when its extra is absent.
					int filesResId = intent.getIntExtra(FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(TITLES_RES_ID, 0);
					int descResId = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(FILENAME);
					// Saving afterwards requires the extra to be true and the filename not to be
					// the empty string; a null filename passes this test, and savePlaylist then
					// reports ERROR_SAVING.
					boolean saveAfterExpanding =
						!"".equals(filename) &&
						intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else {
						if (playlist != null) {
				            Resources resources = getResources();
				            if (resources != null) {
				            	// The new expander keeps the playlist's id and name and copies its
				            	// source, author, cover art and description, then adds four
				            	// parallel arrays in the order files, titles, descriptions, track
				            	// types.
				            	expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
				            	if (expander != null) {					            
					            	String[] files = resources.getStringArray(filesResId);
					            	String[] titles = resources.getStringArray(titlesResId);
					            	String[] descriptions = resources.getStringArray(descResId);
					            	String[] trackTypes = resources.getStringArray(trackTypesResId);
					            	Playlist.PlaylistExpander builder = expander;
					            	builder.source = playlist.source;
					            	builder.author = playlist.author;
					            	builder.coverArt = playlist.coverArt;
					            	builder.description = playlist.description;
						            expandedPlaylist =
						            	builder
						            	    .addTracks(files, titles, descriptions, trackTypes)
						            	    .build();
				            	}
				            }
						}
					}
					// A cancel during the build leaves any result unused and reports
					// CANCELLED_EXPANDING with the original id.
					if (expander != null && expander.isCancelled()) {
			    		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			    		broadcastError(null, playlistId);
					}
	    			else {
			        	if (expandedPlaylist != null) {
			            	setStatus(PlaylistStatus.EXPANDED);
			        		// The player service is notified, the current playlist replaced and
			        		// the broadcast sent before any requested save, so receivers get
			        		// PLAYLIST_EXPANDED before PLAYLIST_SAVED.
			        		AudioService.onPlaylistExpanded(expandedPlaylist);
		    					Intent i = new Intent();
		    					i.setAction(PLAYLIST_EXPANDED);
		    					i.addCategory(Intent.CATEGORY_DEFAULT);
		    					currentPlaylist = expandedPlaylist;
		    					i.putExtra(PLAYLIST_ID, expandedPlaylist.id);
		    					broadcaster.sendBroadcast(i);
		        			if (saveAfterExpanding) {
		        				savePlaylist(expandedPlaylist, filename);
		        			}
			        	}
			        	else {
			        		setStatus(PlaylistStatus.ERROR_EXPANDING);
			        		broadcastError(null, playlistId);
			        	}
	    			}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again itself; a null current playlist ends in
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(FILENAME);
				savePlaylist(currentPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// handled via onStartCommand
			}
		}
	} 
}
