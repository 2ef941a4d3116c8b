package com.rentafen.khachiaa.Nasser.AlQatami;

import android.content.Context;

/**
 * The user's playback preferences.
 */
public final class PodcastPreferences {

    private PodcastPreferences() {
    }

    /**
     * The preferred player type. Streaming is the only one the app has.
     */
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
