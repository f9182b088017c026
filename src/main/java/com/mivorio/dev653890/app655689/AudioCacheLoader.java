package com.mivorio.dev653890.app655689;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads the app file FILENAME into a cache map, registers it under that name and answers LOADED,
 * FILE_NOT_FOUND or ERROR with the name and the MERGE_AND_DELETE flag it was given.
 */
public class AudioCacheLoader extends IntentService {
  public AudioCacheLoader() {
    super("AudioCacheLoader");
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    String name = intent.getStringExtra("com.mivorio.dev653890.app655689.extra.FILENAME");
    File file = getFileStreamPath(name);
    String result = "FILE_NOT_FOUND";
    if (file.exists()) {
      AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
      try {
        map.readFrom(file);
        AudioCacheService.registerCacheMap(name, map);
        result = "LOADED";
      } catch (IOException | IllegalArgumentException e) {
        e.printStackTrace();
        result = "ERROR";
      }
    }
    Intent reply = new Intent("com.mivorio.dev653890.app655689.AudioCacheLoader.broadcast." + result);
    reply.addCategory(Intent.CATEGORY_DEFAULT);
    reply.putExtra("com.mivorio.dev653890.app655689.extra.FILENAME", name);
    reply.putExtra("com.mivorio.dev653890.app655689.extra.MERGE_AND_DELETE",
        intent.getBooleanExtra("com.mivorio.dev653890.app655689.extra.MERGE_AND_DELETE", false));
    LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
  }
}
