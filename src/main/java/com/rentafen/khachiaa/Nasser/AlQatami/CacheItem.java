package com.rentafen.khachiaa.Nasser.AlQatami;

/**
 * One track's entry in the AudioCache: whether a downloaded copy exists and its file name, the
 * track's download or playback state and the stored playback position.
 */
public class CacheItem {
    public enum CacheItemState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public boolean downloaded;
    public String filename;
    public CacheItemState state = CacheItemState.NONE;
    /**
     * Playback position in milliseconds.
     */
    public int position;
}
