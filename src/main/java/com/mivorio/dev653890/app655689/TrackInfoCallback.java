package com.mivorio.dev653890.app655689;

/**
 * Told the tags a track's info lookup found, on the main thread; null when it found none.
 */
public interface TrackInfoCallback {
    void onTrackInfo(TrackDetails details);
}
