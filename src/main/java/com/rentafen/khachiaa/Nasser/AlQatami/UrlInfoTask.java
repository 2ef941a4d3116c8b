/*
 * Reads a remote file's metadata from its URL off the main thread, then passes the result, or null
 * on failure, to the listener on the main thread.
 */
package com.rentafen.khachiaa.Nasser.AlQatami;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the info of a remote file from its URL.
 */
public class UrlInfoTask extends TrackInfoTask<String, AudioItem> {

    private final TrackInfoTask.Listener listener;

    public UrlInfoTask(TrackInfoTask.Listener listener) {
        this.listener = listener;
    }

    @Override
    protected AudioItem doInBackground(String... params) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The header map is empty, so the URL is opened with no extra request headers.
            retriever.setDataSource(params[0], new HashMap<String, String>());
            return readInfo(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return null;
        } finally {
            // Runs on both the return and the failure path, so the retriever is freed either way.
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(AudioItem info) {
        listener.onTrackInfo(info);
    }
}
