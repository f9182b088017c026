/*
 * Tracks download records per track address in an access-ordered LinkedHashMap that evicts the
 * least recently touched record once the count passes maxSize, deleting its file and telling
 * deleteListener. Setters create records on demand through itemFor. State changes pass through
 * changeState, so statusListener hears only of new records and real changes. Records keep a bare
 * file name resolved against getCacheDirectory, and writeTo and readFrom store them oldest first,
 * so a load restores recency order.
 */
package com.mivorio.dev653890.app655689;

import android.content.Context;
import android.webkit.URLUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Thread-safe map of track address to cache entry, least recently used first. Past its size the
 * oldest entry is dropped, its file deleted and the delete listener told. Files live in the cache
 * folder, and an entry keeps only its file's name.
 */
public class AudioCacheMap {
  /**
   * With maxSize 0, any put gives size 1 > 0 and the new record is itself the eldest, so it is
   * evicted at once and this map stays empty.
   */
  static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

  interface DeleteListener {
    void onDeleteComplete(String uri, String path, boolean deleted);
  }

  DeleteListener deleteListener;
  CacheStatusListener.CacheStatusCallback statusListener;
  private final int maxSize;

  /**
   * Access order true makes get and put move a key to the end, while containsKey and iteration do
   * not, so hasItem leaves recency unchanged but getItem refreshes it.
   */
  private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
    @Override
    protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
      // Called only after a new key is inserted: with maxSize 3, a fourth key gives size 4 and the
      // oldest record is dropped. The listener is told only when a non-empty name points at an
      // existing file.
      if (size() <= maxSize) return false;
      File file = new File(getCacheDirectory(), eldest.getValue().fileName);
      if (eldest.getValue().fileName.length() > 0 && file.exists()) {
        boolean deleted = file.delete();
        if (deleteListener != null) {
          deleteListener.onDeleteComplete(eldest.getKey(), file.getAbsolutePath(), deleted);
        }
      }
      return true;
    }
  };

  AudioCacheMap(int maxSize, DeleteListener deleteListener) {
    this.maxSize = maxSize;
    this.deleteListener = deleteListener;
  }

  /** The app's cache folder for audio, on external storage when there is one. */
  String getCacheDirectory() {
    Context context = MivorioApplication.getAppContext();
    File base = context.getExternalCacheDir();
    if (base == null) base = context.getCacheDir();
    return new File(base, "audio").getAbsolutePath();
  }

  /** A path in the cache folder for the address: its hash, then the file name it suggests. */
  String createLocalName(String uri) {
    // The hex hash keeps apart addresses that suggest the same file name; a hash of -1 gives the
    // prefix ffffffff.
    String name = Integer.toHexString(uri.hashCode()) + "_" + URLUtil.guessFileName(uri, null, null);
    return new File(getCacheDirectory(), name).getAbsolutePath();
  }

  private CacheItem itemFor(String uri) {
    CacheItem item = items.get(uri);
    // Inserting here can evict the eldest record and delete its file.
    if (item == null) {
      item = new CacheItem();
      items.put(uri, item);
    }
    return item;
  }

  private void changeState(String uri, CacheItem item, CacheItem.CacheState state, boolean isNew) {
    // A new record reports its state even if the record already held that state; an existing
    // record reports only a change.
    if (isNew || item.state != state) {
      item.state = state;
      if (statusListener != null) statusListener.onStatusChanged(uri, state);
    }
  }

  synchronized boolean hasItem(String uri) {
    return items.containsKey(uri);
  }

  synchronized boolean isInCache(String uri) {
    CacheItem item = items.get(uri);
    return item != null && item.cached;
  }

  synchronized CacheItem getItem(String uri) {
    CacheItem item = items.get(uri);
    return item != null ? item : CacheItem.empty();
  }

  synchronized CacheItem.CacheState getItemStatus(String uri) {
    CacheItem item = items.get(uri);
    return item != null ? item.state : null;
  }

  synchronized String getItemFilePath(String uri) {
    CacheItem item = items.get(uri);
    if (item == null || item.fileName.length() == 0) return "";
    return new File(getCacheDirectory(), item.fileName).getAbsolutePath();
  }

  synchronized String getItemExtra(String uri) {
    CacheItem item = items.get(uri);
    return item != null ? item.extra : "";
  }

  synchronized void setItemFilePath(String uri, String path) {
    itemFor(uri).fileName = new File(path).getName();
  }

  synchronized void setItemFlag(String uri, boolean cached) {
    itemFor(uri).cached = cached;
  }

  synchronized void setItemProgress(String uri, int progress) {
    itemFor(uri).progress = progress;
  }

  synchronized void setItemStatus(String uri, CacheItem.CacheState state) {
    // isNew must be read before itemFor, which inserts the key.
    boolean isNew = !items.containsKey(uri);
    changeState(uri, itemFor(uri), state, isNew);
  }

  synchronized void setItemProgressStatus(String uri, int progress, CacheItem.CacheState state) {
    boolean isNew = !items.containsKey(uri);
    CacheItem item = itemFor(uri);
    item.progress = progress;
    changeState(uri, item, state, isNew);
  }

  /** Copies the cached items of the other map into this one. */
  void updateFrom(AudioCacheMap other) {
    Map<String, CacheItem> copy;
    // Copying under other's lock and then writing under this one means the two locks are never
    // held together; the CacheItem objects themselves end up shared by both maps.
    synchronized (other) {
      copy = new LinkedHashMap<>(other.items);
    }
    synchronized (this) {
      for (Map.Entry<String, CacheItem> entry : copy.entrySet()) {
        if (entry.getValue().cached) {
          items.put(entry.getKey(), entry.getValue());
        }
      }
    }
  }

  synchronized void writeTo(File file) throws IOException {
    try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)))) {
      // Layout is the count, then for each record the key, file name, cached flag, state name,
      // progress and extra; readFrom reads them in this same order.
      out.writeInt(items.size());
      for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
        CacheItem item = entry.getValue();
        out.writeUTF(entry.getKey());
        out.writeUTF(item.fileName);
        out.writeBoolean(item.cached);
        out.writeUTF(item.state.name());
        out.writeInt(item.progress);
        out.writeUTF(item.extra);
      }
    }
  }

  synchronized void readFrom(File file) throws IOException {
    try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)))) {
      // A count of zero or less reads nothing. Records merge into this map, and past maxSize the
      // oldest are evicted with their files. An unknown state name makes valueOf throw
      // IllegalArgumentException, and records read before it stay.
      for (int count = in.readInt(); count > 0; count--) {
        String uri = in.readUTF();
        CacheItem item = new CacheItem();
        item.fileName = in.readUTF();
        item.cached = in.readBoolean();
        item.state = CacheItem.CacheState.valueOf(in.readUTF());
        item.progress = in.readInt();
        item.extra = in.readUTF();
        items.put(uri, item);
      }
    }
  }
}
