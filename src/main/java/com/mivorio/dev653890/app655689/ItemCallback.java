package com.mivorio.dev653890.app655689;

/**
 * Told the result of a MetadataTask, on the main thread.
 */
public interface ItemCallback {

    /** item holds the tags read (title, artist, album, year), null for a stream; info the stream status or null. */
    void onInfoReady(AudioItem item, StreamInfo info);

    void onInfoFailed();
}
