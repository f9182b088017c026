package com.mivorio.dev653890.app655689;

/**
 * What a live stream server's status page says: whether the source is on air, its listener
 * counts, bitrate (kbit/s) and the song playing now.
 */
public class StreamInfo {

    private static final StreamInfo EMPTY = new StreamInfo();

    /** Nonzero when the stream's source is connected (online). */
    public int status;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    String songTitle = "";

    /** The one placeholder for "no info"; callers compare it by identity. */
    public static StreamInfo empty() {
        return EMPTY;
    }

    /** Never null; empty when the server names no song. */
    public String getSongTitle() {
        return songTitle;
    }
}
