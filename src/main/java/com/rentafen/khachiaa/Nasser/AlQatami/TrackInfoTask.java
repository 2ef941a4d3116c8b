package com.rentafen.khachiaa.Nasser.AlQatami;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Fetches a track's info in the background for the track info dialog. The running task is kept
 * by the activity so that cancelling the wait dialog can cancel it.
 */
public abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {

    /**
     * Receives the fetched info on the main thread; null when it could not be read.
     */
    public interface Listener {
        void onTrackInfo(AudioItem info);
    }

    /**
     * Reads title, artist, album and year from a retriever whose data source is set; null when
     * the file gives none of them.
     */
    static AudioItem readInfo(MediaMetadataRetriever retriever) {
        AudioItem info = new AudioItem();
        info.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        if (info.title == null && info.artist == null && info.album == null && info.year == null) {
            return null;
        }
        return info;
    }

    /**
     * Frees the retriever's native resources.
     */
    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
