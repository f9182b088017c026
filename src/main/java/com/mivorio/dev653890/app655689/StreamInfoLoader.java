package com.mivorio.dev653890.app655689;

/**
 * Looks up a live stream's status page (through StreamInfoTask) for a screen's
 * AudioLoadListener.
 */
public final class StreamInfoLoader {

    /** Told on the main thread. */
    public interface AudioLoadListener {
        void onLoaded(StreamInfo info);

        /**
         * text is the address whose status page could not be read; code -1 says so. onLoaded
         * follows with StreamInfo.empty().
         */
        void onError(String text, int code);
    }

    private StreamInfoLoader() {
    }

    /** Starts the lookup of url's status page; the task returned can be cancelled. */
    static MetadataTask load(final String url, final AudioLoadListener listener) {
        StreamInfoTask task = new StreamInfoTask(new ItemCallback() {
            @Override
            public void onInfoReady(AudioItem item, StreamInfo info) {
                listener.onLoaded(info);
            }

            @Override
            public void onInfoFailed() {
                listener.onError(url, -1);
                listener.onLoaded(StreamInfo.empty());
            }
        });
        task.execute(url);
        return task;
    }
}
