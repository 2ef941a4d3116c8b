package com.rentafen.khachiaa.Nasser.AlQatami;

import android.app.IntentService;
import android.content.Intent;

/**
 * Merges another cache file (FILENAME, in the files folder) into the open cache, adding the
 * tracks it lacks, and records that the file is merged (AudioCacheService.isCacheMerged). With
 * MERGE_AND_DELETE the merged file is deleted.
 */
public class AudioCacheLoader extends IntentService {
    private static final String EXTRA_FILENAME = "com.rentafen.khachiaa.Nasser.AlQatami.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE =
            "com.rentafen.khachiaa.Nasser.AlQatami.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        if (AudioCacheService.mergeCache(filename)) {
            if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                deleteFile(filename);
            }
            getSharedPreferences(AudioCacheService.PREFS_MERGED, MODE_PRIVATE).edit()
                    .putBoolean(filename, true).apply();
        }
    }
}
