/*
 * Runs downloads one at a time on the IntentService worker thread and reports each stage as a
 * local broadcast that carries the request's extras. onHandleIntent reads the request, and
 * downloadFile resolves the target file, holds a WiFi lock and passes the URL to FileFetcher with
 * a ProgressCallback. The send methods then announce downloading, progress, done, error or
 * cancelled. Cancel intents are handled on the main thread in onStartCommand. There they either
 * flag the running job through the shared volatile fields, or record the URI so that the queued
 * job is skipped when its turn comes.
 */
package com.ixlerel.dev484806.app739344;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiManager.WifiLock;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Downloads from URLs and writes them to files. Cancellable with the CANCEL action.
 */
public class FileDownloader extends IntentService {

	public static final String FILE_DOWNLOADER_ACTION_PREFIX = 
			"com.ixlerel.dev484806.app739344.FileDownloader";
	public static final String FILE_DOWNLOADER_BROADCAST_PREFIX = 
			FILE_DOWNLOADER_ACTION_PREFIX + ".broadcast";
	
	/**
	 * Its FROM_URI and TIMESTAMP extras choose which download the cancel targets; a null FROM_URI
	 * targets whatever is running.
	 */
	public static final String FDACTION_CANCEL = FILE_DOWNLOADER_ACTION_PREFIX + 
			".action.CANCEL";
	
	public static final String FDEXTRA_FROM_URI = "com.ixlerel.dev484806.app739344.extra.FROM_URI";
	public static final String FDEXTRA_TO_PATH = "com.ixlerel.dev484806.app739344.extra.TO_PATH";
	public static final String FDEXTRA_TIMESTAMP = "com.ixlerel.dev484806.app739344.extra.TIMESTAMP";
	public static final String FDEXTRA_ACCEPT_HEADER = "com.ixlerel.dev484806.app739344.extra.ACCEPT_HEADER";
	public static final String FDEXTRA_UNACCEPTABLE_MIME_TYPES = "com.ixlerel.dev484806.app739344.extra.UNACCEPTABLE_MIME_TYPES";
	public static final String FDEXTRA_OVERWRITE = "com.ixlerel.dev484806.app739344.extra.OVERWRITE";
	public static final String FDEXTRA_ERROR_MESSAGE = "com.ixlerel.dev484806.app739344.extra.ERROR_MESSAGE";
	public static final String FDEXTRA_PROGRESS_BYTES = "com.ixlerel.dev484806.app739344.extra.PROGRESS_BYTES";
	public static final String FDEXTRA_TOTAL_BYTES = "com.ixlerel.dev484806.app739344.extra.TOTAL_BYTES";
	
	public static final String FDBROADCAST_DOWNLOADED = FILE_DOWNLOADER_BROADCAST_PREFIX + 
			".DOWNLOADED";
	public static final String FDBROADCAST_DOWNLOADING = FILE_DOWNLOADER_BROADCAST_PREFIX + 
			".DOWNLOADING";
	public static final String FDBROADCAST_ERROR = FILE_DOWNLOADER_BROADCAST_PREFIX + 
			".ERROR";
	public static final String FDBROADCAST_CANCELLED = FILE_DOWNLOADER_BROADCAST_PREFIX +
			".CANCELLED";
	public static final String FDBROADCAST_PROGRESS = FILE_DOWNLOADER_BROADCAST_PREFIX +
			".PROGRESS";
	
	public FileDownloader() {
		super("FileDownloader");
	}

	LocalBroadcastManager broadcastManager;
	/**
	 * Callback of the current fetch. The worker thread sets it and the main thread reads it, so a
	 * cancel can reach a fetch already under way.
	 */
	volatile ProgressCallback progressCallback;
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * Sets both flags, so a fetch still running when the service is destroyed gets true back from
	 * onProgress.
	 */
	@Override
	public void onDestroy() {
		cancelled = true;
		if (progressCallback != null)
			progressCallback.cancelled = true;
		super.onDestroy();
	}

	/*
	 * Shared between the worker thread and the main thread
	 * (onStartCommand(), onDestroy()).
	 */
	private volatile String fromUri;
	/**
	 * Timestamp of the current job; 0 means none was given, which turns off the outdated check in
	 * onStartCommand.
	 */
	private volatile long timestamp;
	private volatile boolean cancelled;
	// URIs cancelled while they waited in the queue
	private final Set<String> cancelledUris = Collections.synchronizedSet(new HashSet<String>());
	
	@Override
	protected void onHandleIntent(Intent intent) {
		// CANCEL intents are acted on in onStartCommand
		if (FDACTION_CANCEL.equals(intent.getAction()))
			return;
		fromUri = intent.getStringExtra(FDEXTRA_FROM_URI);
		// Reset for each job, which clears a cancel left from the previous one; it is true only if
		// this URI was cancelled while it waited in the queue.
		cancelled = cancelledUris.remove(fromUri);
		timestamp = intent.getLongExtra(FDEXTRA_TIMESTAMP, 0);
		String toPath = intent.getStringExtra(FDEXTRA_TO_PATH);
		String acceptHeader = intent.getStringExtra(FDEXTRA_ACCEPT_HEADER);
		ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(FDEXTRA_UNACCEPTABLE_MIME_TYPES);
		// Defaults to true, so an existing file is replaced unless the caller passes false.
		boolean overwrite = intent.getBooleanExtra(FDEXTRA_OVERWRITE, true);
		
		if (fromUri != null && toPath != null) {
			// A job cancelled while queued skips the fetch and goes straight to the cancelled
			// broadcast.
			File destFile = cancelled ? null : downloadFile(fromUri, toPath, acceptHeader, 
					unacceptableMimeTypes, overwrite, intent);
			
			// Checked before destFile because the cancel may arrive during the fetch; a null
			// destFile without a cancel means downloadFile already sent an error.
			if (cancelled)
			    sendCancelled(fromUri, intent);
			else if (destFile != null)
				sendDownloaded(fromUri, destFile.getAbsolutePath(), intent);
		} else
			sendError(fromUri, getString(R.string.error_invalid_parameters), intent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// This runs on the main thread before the intent is queued, so a cancel takes effect
			// at once rather than waiting behind the download it targets.
			if (action != null && action.equals(FDACTION_CANCEL)) {
				String fromUri = intent.getStringExtra(FDEXTRA_FROM_URI);
				long timestamp = intent.getLongExtra(FDEXTRA_TIMESTAMP, 0);
				// For example, a cancel stamped 100 against a running job stamped 200 is outdated
				// and ignored; if either stamp is 0, the cancel is never outdated.
				boolean outdated = timestamp != 0 && this.timestamp != 0 && timestamp < this.timestamp;

				// A null URI, or a URI that matches the running job and is not outdated, stops
				// that job. Any other non-empty URI is saved for when its queued job starts. An
				// empty URI, or a matching URI that is outdated, does nothing.
				if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(this.fromUri) && !outdated)) {
                    cancelled = true;
                    if (progressCallback != null)
                    	progressCallback.cancelled = true;
                    sendCancelled(this.fromUri, intent);
                } else if (fromUri.length() > 0 && !fromUri.equals(this.fromUri))
                	cancelledUris.add(fromUri);
			}
		}
		
		// Cancels are still queued like any intent; onHandleIntent returns early for them.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Turns each progress report from FileFetcher into a PROGRESS broadcast, using the total
	 * passed in through setTotal, and hands the cancel flag back to FileFetcher on every report.
	 */
	final class ProgressCallback implements FileFetcher.Listener {
		ProgressCallback(String fromUri, Intent originalIntent) {
			this.fromUri = fromUri;
			this.originalIntent = originalIntent;
		}
		
		private long total;
		@Override
		public final void setTotal(long total) {
			this.total = total;
		}
		
		private String fromUri;
		private Intent originalIntent;
		
		volatile boolean cancelled;
		
		@Override
		public final boolean onProgress(long progressBytes) {
			if (!cancelled)
				sendProgress(fromUri, progressBytes, total, originalIntent);
			// Returns the flag itself, so true tells FileFetcher the job was cancelled.
			return cancelled;
		}

		@Override
		public final int getChunkSize() {
			// The chunk is 5% of the total, but never below 2 MiB: 100 MiB gives 5 MiB, while 10
			// MiB or an unknown total of 0 gives 2097152 bytes.
			return Math.max((int)(0.05 * total), 2 * 1024 * 1024);
		}
	}
	
	private File downloadFile(String fromUri, String toPath, String acceptHeader, 
			Collection<String> unacceptableMimeTypes, boolean overwrite, Intent originalIntent) {
		File file = null;
		
		if (fromUri != null && toPath != null) {
			File destFile = new File(toPath);
			// A directory target gets a file name guessed from the URL; a name that can't be
			// guessed throws, and this method does not catch it.
			if (destFile.isDirectory()) {
				String fileName = URLUtil.guessFileName(fromUri, null, null);
				if (fileName == null)
					throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
				destFile = new File(destFile, fileName);
			}
			
			// Returns the existing file without fetching, so onHandleIntent reports it as
			// downloaded.
			if (!overwrite && destFile.exists())
				return destFile;
			
			WifiLock wifiLock = ((WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE))
					.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
			
			try {
				if (wifiLock != null) {
					// Not reference counted, so the single release in finally frees the lock.
					wifiLock.setReferenceCounted(false);		
					try {
						// If the lock is not supported, this is logged and the download goes on
						// without it.
						wifiLock.acquire();
					} catch (UnsupportedOperationException e) {
						e.printStackTrace();
					}
				}
				
				String destPath = destFile.getAbsolutePath();
				
				sendDownloading(fromUri, destPath, originalIntent);
				
				// The copied intent lets progress broadcasts carry the request's extras.
				progressCallback = new ProgressCallback(fromUri, new Intent(originalIntent));
				// a cancel that came in before the callback was set still stops this fetch
				progressCallback.cancelled = cancelled;
				// Blocks until the fetch ends; an IOException skips the next line and leaves file
				// null.
				FileFetcher.fetch(fromUri, destFile, acceptHeader, unacceptableMimeTypes, progressCallback);
				file = destFile;
			} catch (IOException e) {
				e.printStackTrace();
				sendError(fromUri, e.getMessage(), originalIntent);
			} finally {
				// isHeld guards the case where acquire failed or was never reached.
				if (wifiLock != null && wifiLock.isHeld())
					wifiLock.release();
			}
		}
		
		return file;
	}

	/**
	 * Each send method copies the request's extras first and then puts its own values, so FROM_URI
	 * and the result extras override any the caller sent; here TO_PATH becomes the resolved
	 * absolute path.
	 */
	private void sendDownloaded(String fromUri, String toPath, Intent originalIntent) {
		Intent intent = new Intent();
		intent.setAction(FDBROADCAST_DOWNLOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (originalIntent != null) {
			intent.putExtras(originalIntent.getExtras());
		}
		intent.putExtra(FDEXTRA_FROM_URI, fromUri);
		intent.putExtra(FDEXTRA_TO_PATH, toPath);
		broadcastManager.sendBroadcast(intent);
	}
	
	private void sendDownloading(String fromUri, String toPath, Intent originalIntent) {
		Intent intent = new Intent();
		intent.setAction(FDBROADCAST_DOWNLOADING);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (originalIntent != null) {
			intent.putExtras(originalIntent.getExtras());
		}
		intent.putExtra(FDEXTRA_FROM_URI, fromUri);
		intent.putExtra(FDEXTRA_TO_PATH, toPath);
		broadcastManager.sendBroadcast(intent);		
	}
	
	private void sendProgress(String fromUri, long progressBytes,
			long totalBytes, Intent originalIntent) {
		Intent intent = new Intent();
		intent.setAction(FDBROADCAST_PROGRESS);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (originalIntent != null) {
			intent.putExtras(originalIntent.getExtras());
		}
		intent.putExtra(FDEXTRA_FROM_URI, fromUri);
		intent.putExtra(FDEXTRA_PROGRESS_BYTES, progressBytes);
		intent.putExtra(FDEXTRA_TOTAL_BYTES, totalBytes);
		broadcastManager.sendBroadcast(intent);		
	}
	
	private void sendError(String fromUri, String message, Intent originalIntent) {
		Intent intent = new Intent();
		intent.setAction(FDBROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (originalIntent != null) {
			intent.putExtras(originalIntent.getExtras());
		}
		intent.putExtra(FDEXTRA_FROM_URI, fromUri);
		intent.putExtra(FDEXTRA_ERROR_MESSAGE, message);
		broadcastManager.sendBroadcast(intent);
	}
	
	private void sendCancelled(String fromUri, Intent originalIntent) {
		// Here FROM_URI is the URI passed in. For a cancel handled in onStartCommand, that is the
		// running job's URI, while the other extras come from the cancel intent.
		Intent intent = new Intent(FDBROADCAST_CANCELLED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (originalIntent != null) {
			intent.putExtras(originalIntent.getExtras());
		}
		intent.putExtra(FDEXTRA_FROM_URI, fromUri);
		broadcastManager.sendBroadcast(intent);
	}
}
