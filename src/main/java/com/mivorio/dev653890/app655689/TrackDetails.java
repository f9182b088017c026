package com.mivorio.dev653890.app655689;

/**
 * The tags of a track, as an AssetTask or HttpMetadataTask read them.
 */
public class TrackDetails {
    public final String title;
    public final String artist;
    public final String album;
    public final String year;

    private TrackDetails(AudioItem tags) {
        title = tags.title;
        artist = tags.artist;
        album = tags.album;
        year = tags.year;
    }

    /** The tag lookup's ItemCallback: hands the tags to callback, or runs onFailure. */
    static ItemCallback reportTo(final TrackInfoCallback callback, final Runnable onFailure) {
        return new ItemCallback() {
            @Override
            public void onInfoReady(AudioItem item, StreamInfo info) {
                callback.onTrackInfo(new TrackDetails(item));
            }

            @Override
            public void onInfoFailed() {
                onFailure.run();
            }
        };
    }
}
