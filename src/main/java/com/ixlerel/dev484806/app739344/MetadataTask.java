/*
 * Base for background track-info lookups: subclasses supply doInBackground, and this class
 * delivers the result to the Callback on the main thread.
 */
package com.ixlerel.dev484806.app739344;

import android.os.AsyncTask;

/**
 * Fetches the track info of one track off the main thread. A cancelled task calls back nothing.
 */
public abstract class MetadataTask<Params> extends AsyncTask<Params, Void, StreamMetadata> {

    public interface Callback {
        /**
         * Called on the main thread: StreamMetadata.empty() when there is no stream info, null
         * when fetching failed.
         */
        void onMetadataReady(StreamMetadata metadata);
    }

    private final Callback callback;

    protected MetadataTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected void onPostExecute(StreamMetadata metadata) {
        // AsyncTask skips onPostExecute for a cancelled task, so the callback only sees finished
        // lookups.
        callback.onMetadataReady(metadata);
    }
}
