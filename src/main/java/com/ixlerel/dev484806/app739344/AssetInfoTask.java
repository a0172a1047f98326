/*
 * Runs as a MetadataTask over an AssetFileDescriptor. The retriever is pointed at the asset's byte
 * range, and whatever the outcome, both the retriever and the descriptor are released before the
 * result goes back.
 */
package com.ixlerel.dev484806.app739344;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Opens a bundled asset's tags and closes its descriptor. The screens show no file tags, so a
 * readable asset gives StreamMetadata.empty(); one that cannot be read gives null.
 */
public class AssetInfoTask extends MetadataTask<AssetFileDescriptor> {

    public AssetInfoTask(Callback callback) {
        super(callback);
    }

    @Override
    protected StreamMetadata doInBackground(AssetFileDescriptor... descriptors) {
        // Only the first descriptor is used, and this task closes it.
        AssetFileDescriptor descriptor = descriptors[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length pick the asset's slice out of the descriptor's file.
            retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
            return StreamMetadata.empty();
        } catch (RuntimeException e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                retriever.release();
                descriptor.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
