package com.mivorio.dev653890.app655689;

/**
 * Told the tags a track's info lookup read, on the main thread (TrackDetails.reportTo).
 */
public interface TrackInfoCallback {
    void onTrackInfo(TrackDetails details);
}
