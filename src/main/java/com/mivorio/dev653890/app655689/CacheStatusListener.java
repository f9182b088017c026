package com.mivorio.dev653890.app655689;

/**
 * Marks a holder of cache status; status changes are reported through CacheStatusCallback.
 */
public interface CacheStatusListener {
  interface CacheStatusCallback {
    void onStatusChanged(String uri, CacheItem.CacheState newStatus);
  }
}
