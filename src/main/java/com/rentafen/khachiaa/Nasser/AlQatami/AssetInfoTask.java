/*
 * Runs in the background task's doInBackground: it points a MediaMetadataRetriever at the asset's
 * slice of its descriptor, reads the track info through the inherited readInfo, and onPostExecute
 * gives the result to the listener.
 */
package com.rentafen.khachiaa.Nasser.AlQatami;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the info of a bundled track from its asset file descriptor, which it closes when done.
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, AudioItem> {

    private final TrackInfoTask.Listener listener;

    public AssetInfoTask(TrackInfoTask.Listener listener) {
        this.listener = listener;
    }

    @Override
    protected AudioItem doInBackground(AssetFileDescriptor... params) {
        AssetFileDescriptor afd = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length pick the asset's bytes out of the larger file the descriptor
            // belongs to.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return readInfo(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
            // A failed read still reaches the listener, as a null info.
            return null;
        } finally {
            // The retriever and the descriptor are released on success and on failure alike.
            release(retriever);
            try {
                afd.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(AudioItem info) {
        listener.onTrackInfo(info);
    }
}
