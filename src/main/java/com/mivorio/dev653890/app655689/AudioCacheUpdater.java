/*
 * Marks KEY as downloaded at PATH in a cache map and writes that map to the app file named by
 * AUDIO_CACHE_FILENAME, then broadcasts the outcome locally. The registered map is edited when
 * there is one; otherwise a fresh map is read from the file, or starts empty, and is not
 * registered.
 */
package com.mivorio.dev653890.app655689;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * SET_DOWNLOADED: marks KEY as downloaded to PATH in the cache AUDIO_CACHE_FILENAME (the map
 * registered under that name, else its app file) and saves that cache. Answers SAVED with KEY, PATH
 * and the autoplay extras, or ERROR with KEY.
 */
public class AudioCacheUpdater extends IntentService {
  public AudioCacheUpdater() {
    super("AudioCacheUpdater");
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Shows the saver's foreground notification under the same id.
    AudioCacheSaver.startAsForeground(this);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    String name = intent.getStringExtra("com.mivorio.dev653890.app655689.extra.AUDIO_CACHE_FILENAME");
    String key = intent.getStringExtra("com.mivorio.dev653890.app655689.extra.KEY");
    String path = intent.getStringExtra("com.mivorio.dev653890.app655689.extra.PATH");
    // The reply starts as SAVED; on failure its action becomes ERROR and the path and autoplay
    // extras are never added.
    Intent reply = new Intent("com.mivorio.dev653890.app655689.AudioCacheUpdater.broadcast.SAVED");
    try {
      File file = getFileStreamPath(name);
      AudioCacheMap map = AudioCacheService.getCacheMap(name);
      if (map == null) {
        map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        if (file.exists()) {
          map.readFrom(file);
        }
      }
      // setItemFilePath creates any missing record, so setItemStatus sees an existing key and
      // tells the listener only if the state changes.
      map.setItemFilePath(key, path);
      map.setItemFlag(key, true);
      map.setItemStatus(key, CacheItem.CacheState.DOWNLOADED);
      map.writeTo(file);
      reply.putExtra("com.mivorio.dev653890.app655689.extra.PATH", path);
      reply.putExtra("com.mivorio.dev653890.app655689.extra.AUTOPLAY",
          intent.getBooleanExtra("com.mivorio.dev653890.app655689.extra.AUTOPLAY", false));
      reply.putExtra("com.mivorio.dev653890.app655689.extra.AUTOPLAY_INTENT",
          (PendingIntent) intent.getParcelableExtra("com.mivorio.dev653890.app655689.extra.AUTOPLAY_INTENT"));
    } catch (IOException | IllegalArgumentException e) {
      e.printStackTrace();
      reply.setAction("com.mivorio.dev653890.app655689.AudioCacheUpdater.broadcast.ERROR");
    }
    reply.addCategory(Intent.CATEGORY_DEFAULT);
    reply.putExtra("com.mivorio.dev653890.app655689.extra.KEY", key);
    LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
  }

  @Override
  public void onDestroy() {
    // Removes the notification shown in onCreate.
    stopForeground(true);
    super.onDestroy();
  }
}
