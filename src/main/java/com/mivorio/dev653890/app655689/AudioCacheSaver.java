package com.mivorio.dev653890.app655689;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map registered under FILENAME to the app file of that name, and answers SAVED or
 * ERROR with the name.
 */
public class AudioCacheSaver extends IntentService {
  public AudioCacheSaver() {
    super("AudioCacheSaver");
  }

  @Override
  public void onCreate() {
    super.onCreate();
    startAsForeground(this);
  }

  /** A service started as a foreground service must show itself at once. */
  static void startAsForeground(Service service) {
    service.startForeground(R.id.audio_cache_notification, new NotificationCompat.Builder(service, "audio_cache")
        .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
        .setSmallIcon(android.R.drawable.stat_sys_download)
        .build());
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    String name = intent.getStringExtra("com.mivorio.dev653890.app655689.extra.FILENAME");
    AudioCacheMap map = AudioCacheService.getCacheMap(name);
    String result = "ERROR";
    if (map != null) {
      try {
        map.writeTo(getFileStreamPath(name));
        result = "SAVED";
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    Intent reply = new Intent("com.mivorio.dev653890.app655689.AudioCacheSaver.broadcast." + result);
    reply.addCategory(Intent.CATEGORY_DEFAULT);
    reply.putExtra("com.mivorio.dev653890.app655689.extra.FILENAME", name);
    LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
  }

  @Override
  public void onDestroy() {
    stopForeground(true);
    super.onDestroy();
  }
}
