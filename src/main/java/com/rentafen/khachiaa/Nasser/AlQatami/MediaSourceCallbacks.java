package com.rentafen.khachiaa.Nasser.AlQatami;

/**
 * Callbacks of the sources that deliver track metadata.
 */
public final class MediaSourceCallbacks {

    private MediaSourceCallbacks() {
    }

    /**
     * Receives a stream's status data, or the failure to get it.
     */
    public interface TrackListener {
        void onTrackData(ShoutcastInfo trackData);

        void onTrackError(String url, int statusCode);
    }
}
