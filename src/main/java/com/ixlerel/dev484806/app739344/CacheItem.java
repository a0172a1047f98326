/*
 * A plain mutable record of one URL's cache entry, with public fields and no checks on their
 * values.
 */
package com.ixlerel.dev484806.app739344;

/**
 * What an AudioCacheMap knows of one URL: whether its downloaded file is kept, the path of that
 * file, the playback progress and the cache state.
 */
public class CacheItem {

  public enum CacheState {
    NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR
  }

  public boolean pinned;
  public String fileName = "";
  public int progress;
  public CacheState state = CacheState.NONE;

  /**
   * A fresh item on each call: state NONE, not pinned, progress 0.
   */
  public static CacheItem empty() {
    return new CacheItem();
  }
}
