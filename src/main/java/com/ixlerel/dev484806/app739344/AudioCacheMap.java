/*
 * Tracks per-URL download state in memory and persists it as a flat binary record list. Setters
 * create an item on first use through item(), so writing to an unknown key starts tracking it,
 * while getters never add one. Only setItemState notifies itemListener. The file holds an int
 * count followed, per item, by key, pinned flag, file name, progress and state name, and load and
 * save must keep that same order.
 */
package com.ixlerel.dev484806.app739344;

import android.content.Context;
import android.webkit.URLUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache index: one CacheItem per URL. It is kept in an app-private file (load/save), and the
 * files it names are downloaded into one cache directory. AudioCacheSaver saves a map on its
 * worker thread while the service goes on changing it, hence the concurrent map.
 */
public class AudioCacheMap {

  public interface FileDeleteListener {
    void onFileDeleted(String key, String path, boolean success);
  }

  // stands for "no map yet"; compared by identity
  public static final AudioCacheMap emptyMap = new AudioCacheMap();

  // the cache directory, set by AudioCacheService when it is created
  static String directory = "";

  public AudioCacheApi.ItemStatusListener itemListener;
  public FileDeleteListener deleteListener;
  private final Map<String, CacheItem> items;

  public AudioCacheMap() {
    this(AudioCacheService.defaultCapacity(), null);
  }

  public AudioCacheMap(int capacity, FileDeleteListener deleteListener) {
    // ConcurrentHashMap accepts no null keys, so every key passed in must be non-null.
    items = new ConcurrentHashMap<>(capacity);
    this.deleteListener = deleteListener;
  }

  public boolean isTracked(String key) {
    return items.containsKey(key);
  }

  public boolean isCached(String key) {
    // Reads the pinned flag only; it does not look for the file on disk.
    return getItem(key).pinned;
  }

  /**
   * Never null: an untracked key gives an empty item.
   */
  public CacheItem getItem(String key) {
    CacheItem item = items.get(key);
    return item != null ? item : CacheItem.empty();
  }

  public CacheItem.CacheState getItemState(String key) {
    return getItem(key).state;
  }

  /**
   * The path stored for a tracked key. Any other string is taken as a path already, so the path
   * in CacheItem.fileName gives itself back.
   */
  public String getFilePath(String key) {
    CacheItem item = items.get(key);
    return item != null ? item.fileName : key;
  }

  public String getCacheKey(String url) {
    // Keys are the URLs themselves, so one URL always maps to one item.
    return url;
  }

  public String getDirectory() {
    return directory;
  }

  /**
   * A path in the cache directory that no earlier download used: the time, then the file name
   * the URL suggests.
   */
  public String getNewFilePath(String url) {
    // For example, at time 123456789 a URL ending in song.mp3 gives directory/123456789_song.mp3;
    // the millisecond prefix keeps repeat downloads of one URL apart.
    return new File(directory, System.currentTimeMillis() + "_" + URLUtil.guessFileName(url, null, null)).getPath();
  }

  public void setFilePath(String key, String path) {
    item(key).fileName = path;
  }

  public void setItemFlag(String key, boolean flag) {
    item(key).pinned = flag;
  }

  public void setItemProgress(String key, int progress) {
    item(key).progress = progress;
  }

  public void setItemState(String key, CacheItem.CacheState state) {
    item(key).state = state;
    if (itemListener != null) {
      itemListener.onStatusChanged(key, state);
    }
  }

  public void setItemProgressAndState(String key, int progress, CacheItem.CacheState state) {
    // Progress is set first, so a listener told of the new state already sees the new progress.
    setItemProgress(key, progress);
    setItemState(key, state);
  }

  /**
   * Items of the other map replace the ones of the same URL here.
   */
  public void mergeFrom(AudioCacheMap other) {
    // Items found only in this map stay. The other map's CacheItem objects are shared rather than
    // copied, so later changes made through either map reach the same item.
    items.putAll(other.items);
  }

  /**
   * Adds the items kept in the app-private file. Throws FileNotFoundException when there is no
   * such file. Stops early once cancelled.
   */
  public void load(Context context, String fileName, CancelSignal cancelSignal) throws IOException {
    DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(fileName)));
    try {
      // Stops when the count runs out or a cancel is seen, and items already read stay in the map.
      // For example, a count of 3 cancelled after the first item adds just that one.
      for (int count = in.readInt(); count > 0 && !cancelSignal.isCancelled(); count--) {
        String key = in.readUTF();
        CacheItem item = new CacheItem();
        item.pinned = in.readBoolean();
        item.fileName = in.readUTF();
        item.progress = in.readInt();
        // States are stored by enum name, so renaming a CacheState constant makes valueOf throw on
        // files written before the rename.
        item.state = CacheItem.CacheState.valueOf(in.readUTF());
        items.put(key, item);
      }
    } finally {
      in.close();
    }
  }

  /**
   * Writes all items to the app-private file, unless already cancelled.
   */
  public void save(Context context, String fileName, CancelSignal cancelSignal) throws IOException {
    if (cancelSignal.isCancelled()) {
      return;
    }
    // Copying first gives a fixed set to write, so the count written matches the records that
    // follow even while the service keeps adding items.
    Map<String, CacheItem> snapshot = new HashMap<>(items);
    DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
        context.openFileOutput(fileName, Context.MODE_PRIVATE)));
    try {
      out.writeInt(snapshot.size());
      for (Map.Entry<String, CacheItem> entry : snapshot.entrySet()) {
        CacheItem item = entry.getValue();
        out.writeUTF(entry.getKey());
        out.writeBoolean(item.pinned);
        out.writeUTF(item.fileName);
        out.writeInt(item.progress);
        out.writeUTF(item.state.name());
      }
    } finally {
      out.close();
    }
  }

  /**
   * Returns the tracked item, or creates and stores a blank one, so setters never see null.
   */
  private CacheItem item(String key) {
    CacheItem item = items.get(key);
    if (item == null) {
      item = new CacheItem();
      items.put(key, item);
    }
    return item;
  }
}
