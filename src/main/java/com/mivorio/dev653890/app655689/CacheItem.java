package com.mivorio.dev653890.app655689;

/**
 * One entry of the audio cache: whether its file is cached, its state, the name of its file in the
 * cache folder, the saved playback position and a free-form extra.
 */
public class CacheItem {
  public enum CacheState {
    NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
  }

  public boolean cached;
  public CacheState state = CacheState.NONE;
  public String fileName = "";
  int progress;
  String extra = "";

  public static CacheItem empty() {
    return new CacheItem();
  }
}
