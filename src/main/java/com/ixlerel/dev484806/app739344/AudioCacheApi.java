/*
 * Declares what a bound screen can ask of the audio cache: an item's tracking, cache state, path
 * and key; starting, cancelling or deleting downloads; setting state, flag and progress; and
 * switching or merging the backing index file. ItemStatusListener reports state changes per key.
 */
package com.ixlerel.dev484806.app739344;

import android.app.PendingIntent;

/**
 * The calls a bound screen makes on AudioCacheService. Items are keyed by their URL.
 */
public interface AudioCacheApi {

  interface ItemStatusListener {
    void onStatusChanged(String key, CacheItem.CacheState state);
  }

  void setCurrentFile(String filename);

  void mergeAndDelete(String filename);

  CacheItem getItem(String url);

  boolean isTracked(String url);

  boolean isCached(String url);

  String getFilePath(String url);

  String getCacheKey(String url);

  boolean downloadFile(String url);

  boolean deleteCachedFile(String url);

  boolean startDownload(String url, boolean force, boolean autoPlay, PendingIntent autoPlayIntent);

  void cancelDownload(String url);

  void setItemState(String url, CacheItem.CacheState state);

  void setItemFlag(String url, boolean flag);

  void setItemProgress(String url, int progress);

  void setItemProgressAndState(String url, int progress, CacheItem.CacheState state);

  String getDirectory();
}
