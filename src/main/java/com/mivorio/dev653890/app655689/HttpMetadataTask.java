/*
 * Reads a remote file's title, artist, album and year on MetadataTask's background thread.
 */
package com.mivorio.dev653890.app655689;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a remote file over HTTP.
 */
public class HttpMetadataTask extends MetadataTask<String> {

    public HttpMetadataTask(ItemCallback callback) {
        super(callback);
    }

    @Override
    void read(String url) throws Exception {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // An empty header map adds no request headers; any failure throws into MetadataTask,
            // which then calls onInfoFailed.
            retriever.setDataSource(url, new HashMap<String, String>());
            item = readTags(retriever, url, AudioItem.Type.REMOTE);
        } finally {
            retriever.release();
        }
    }
}
