package com.mivorio.dev653890.app655689;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Reads a track's info off the main thread and tells the callback the result, or that it
 * failed. A cancelled task tells it nothing.
 */
public abstract class MetadataTask<P> extends AsyncTask<P, Void, Boolean> {

    private final ItemCallback callback;
    AudioItem item;
    StreamInfo info;

    MetadataTask(ItemCallback callback) {
        this.callback = callback;
    }

    /** Sets item (a file's tags) or info (a stream's status) from the source, or throws. */
    abstract void read(P source) throws Exception;

    @Override
    protected Boolean doInBackground(P... sources) {
        try {
            read(sources[0]);
            return Boolean.TRUE;
        } catch (Exception e) {
            return Boolean.FALSE;
        }
    }

    @Override
    protected void onPostExecute(Boolean ok) {
        if (ok) {
            callback.onInfoReady(item, info);
        } else {
            callback.onInfoFailed();
        }
    }

    /** The tags of the retriever's source as an item of the given uri and type. */
    static AudioItem readTags(MediaMetadataRetriever retriever, String uri, AudioItem.Type type) {
        AudioItem tags = new AudioItem(uri, retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE), null, type);
        tags.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        tags.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        tags.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        return tags;
    }
}
