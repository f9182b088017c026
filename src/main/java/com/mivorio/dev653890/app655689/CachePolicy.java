package com.mivorio.dev653890.app655689;

/**
 * When the audio cache may be used. Called off the main thread, so it takes no Context.
 */
public final class CachePolicy {

    private CachePolicy() {
    }

    /** True while external storage, where cached files live, is mounted for writing. */
    public static boolean isStorageReady() {
        return StorageUtils.isStorageAvailable();
    }

    /** Downloads need somewhere to be saved. */
    public static boolean canDownload() {
        return isStorageReady();
    }
}
