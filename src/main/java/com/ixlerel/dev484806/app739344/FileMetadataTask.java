/*
 * Tests on a worker thread whether MediaMetadataRetriever can open a URL; whether setDataSource
 * throws a RuntimeException decides between the two results.
 */
package com.ixlerel.dev484806.app739344;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Opens a remote file's tags. The screens show no file tags, so a readable file gives
 * StreamMetadata.empty(); one that cannot be read gives null.
 */
public class FileMetadataTask extends MetadataTask<String> {

    public FileMetadataTask(Callback callback) {
        super(callback);
    }

    @Override
    protected StreamMetadata doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // An empty header map is passed, so no extra request headers are sent.
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return StreamMetadata.empty();
        } catch (RuntimeException e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                // release() is declared to throw IOException here; a failure is only logged and
                // does not change the result.
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
