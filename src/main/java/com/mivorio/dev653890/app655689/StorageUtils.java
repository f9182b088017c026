package com.mivorio.dev653890.app655689;

import android.os.Environment;

final class StorageUtils {
  private StorageUtils() {
  }

  /** True when external storage is mounted for reading and writing. */
  static boolean isStorageAvailable() {
    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
  }
}
