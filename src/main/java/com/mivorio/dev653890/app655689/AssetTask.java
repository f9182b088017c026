/*
 * Reads a packaged audio asset's tags for MetadataTask. read points a MediaMetadataRetriever at
 * the descriptor's byte range, stores readTags' result in item as an ASSET, and releases the
 * retriever and closes the descriptor in finally, even when reading throws.
 */
package com.mivorio.dev653890.app655689;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads the tags of an asset file.
 */
public class AssetTask extends MetadataTask<AssetFileDescriptor> {

    public AssetTask(ItemCallback callback) {
        super(callback);
    }

    @Override
    void read(AssetFileDescriptor fd) throws Exception {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The start offset and length are needed because an asset descriptor can cover only
            // part of a larger file.
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            item = readTags(retriever, null, AudioItem.Type.ASSET);
        } finally {
            retriever.release();
            fd.close();
        }
    }
}
