package com.rentafen.khachiaa.Nasser.AlQatami;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import java.io.File;
import java.io.IOException;

/**
 * Keeps the cache of downloaded copies for the screen, which binds it. The cache is an AudioCache
 * saved in a file of the app's files folder; the copies are in the external cache folder, where
 * FileDownloader fetches them. Start requests: DOWNLOAD (FROM_URI, AUTOPLAY, AUTOPLAY_INTENT)
 * queues a download, DELETE (FROM_URI) removes a copy.
 */
public class AudioCacheService extends Service {
    private static final String TAG = "AudioCacheService";

    private static final String ACTION_DOWNLOAD =
            "com.rentafen.khachiaa.Nasser.AlQatami.AudioCache.action.DOWNLOAD";
    private static final String ACTION_DELETE =
            "com.rentafen.khachiaa.Nasser.AlQatami.AudioCache.action.DELETE";
    static final String EXTRA_FROM_URI = "com.rentafen.khachiaa.Nasser.AlQatami.extra.FROM_URI";
    static final String EXTRA_AUTOPLAY = "com.rentafen.khachiaa.Nasser.AlQatami.extra.AUTOPLAY";
    static final String EXTRA_AUTOPLAY_INTENT =
            "com.rentafen.khachiaa.Nasser.AlQatami.extra.AUTOPLAY_INTENT";
    /**
     * Preferences that record, by file name, the cache files already merged.
     */
    static final String PREFS_MERGED = "com.rentafen.khachiaa.Nasser.AlQatami.AudioCache.merged";

    /**
     * The application context, for the static saveCache and for ConnectivityChecker.
     */
    static Context appContext;
    /**
     * The open cache and its file name, shared with FileDownloader and AudioCacheLoader.
     */
    private static AudioCache openedCache;
    private static String openedFilename;

    public AudioCache cache;
    public String cacheFilename;

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // Without an open file the requests go to a cache in memory. The screen's
            // openCache(file, true) then keeps its entries.
            if (cache == null) {
                setCache(new AudioCache(), null);
            }
            String uri = intent.getStringExtra(EXTRA_FROM_URI);
            if (ACTION_DOWNLOAD.equals(intent.getAction())) {
                download(uri, false, intent.getBooleanExtra(EXTRA_AUTOPLAY, false),
                        intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT));
            } else if (ACTION_DELETE.equals(intent.getAction())) {
                deleteDownload(uri);
            }
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        saveCache(cacheFilename, cache);
        super.onDestroy();
    }

    /**
     * Absolute path of the complete downloaded copy of uri, or null when there is none
     * (AudioService). A download in progress has another name until it is complete.
     */
    public static String getDownloadedPath(Context context, String uri) {
        File file = new File(context.getExternalCacheDir(), getDownloadFilename(uri));
        return file.exists() ? file.getAbsolutePath() : null;
    }

    /**
     * The name of uri's downloaded copy in the cache folder.
     */
    static String getDownloadFilename(String uri) {
        return "download_" + Integer.toHexString(uri.hashCode());
    }

    /**
     * The cache of filename: the open one, or else the one read from its file. A null name is
     * the cache held in memory (FileDownloader).
     */
    static synchronized AudioCache getCache(String filename) {
        if (filename == null || filename.equals(openedFilename)) {
            return openedCache;
        }
        return AudioCache.load(new File(appContext.getFilesDir(), filename));
    }

    /**
     * Merges the cache in filename into the open cache and saves it; false when no cache is
     * open (AudioCacheLoader).
     */
    static synchronized boolean mergeCache(String filename) {
        if (openedCache == null) {
            return false;
        }
        openedCache.merge(AudioCache.load(new File(appContext.getFilesDir(), filename)));
        saveCache(openedFilename, openedCache);
        return true;
    }

    private void setCache(AudioCache newCache, String filename) {
        cache = newCache;
        cacheFilename = filename;
        synchronized (AudioCacheService.class) {
            openedCache = newCache;
            openedFilename = filename;
        }
    }

    /**
     * Opens filename (in the files folder) as the cache. With create, the cache held in memory
     * stays and takes the file's entries it lacks, and the file is written at once.
     */
    public void openCache(String filename, boolean create) {
        AudioCache opened = AudioCache.load(new File(getFilesDir(), filename));
        if (create && cache != null) {
            cache.merge(opened);
            opened = cache;
        }
        setCache(opened, filename);
        if (create) {
            saveCache(filename, opened);
        }
    }

    /**
     * Closes the cache when filename is the open one. It is not saved here.
     */
    public void closeCache(String filename) {
        if (filename != null && filename.equals(cacheFilename)) {
            setCache(null, null);
        }
    }

    /**
     * Writes cache to filename in the files folder. A cache without a file stays in memory.
     */
    public static void saveCache(String filename, AudioCache cache) {
        if (filename == null || cache == null) {
            return;
        }
        try {
            cache.save(new File(appContext.getFilesDir(), filename));
        } catch (IOException e) {
            Log.w(TAG, "Could not save " + filename, e);
        }
    }

    public static boolean isCacheMerged(Context context, String filename) {
        return context.getSharedPreferences(PREFS_MERGED, Context.MODE_PRIVATE)
                .getBoolean(filename, false);
    }

    /**
     * Marks uri QUEUED and, unless queueOnly, hands it to FileDownloader. With autoplay,
     * autoplayIntent is sent once the file is complete. Queued items are started later by
     * startDownload.
     */
    public void download(String uri, boolean queueOnly, boolean autoplay, PendingIntent autoplayIntent) {
        cache.setState(uri, CacheItem.CacheItemState.QUEUED);
        saveCache(cacheFilename, cache);
        if (!queueOnly) {
            Intent intent = new Intent(FileDownloader.ACTION_DOWNLOAD, null, this, FileDownloader.class);
            intent.putExtra(EXTRA_FROM_URI, uri);
            intent.putExtra(FileDownloader.EXTRA_AUDIO_CACHE_FILENAME, cacheFilename);
            intent.putExtra(EXTRA_AUTOPLAY, autoplay);
            intent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
            startService(intent);
        }
    }

    public void startDownload(String uri) {
        download(uri, false, false, null);
    }

    /**
     * Deletes uri's downloaded copy and resets its item. A running download of it stops.
     */
    public void deleteDownload(String uri) {
        new File(getFilePath(getDownloadFilename(uri))).delete();
        synchronized (cache) {
            CacheItem item = cache.item(uri);
            item.downloaded = false;
            item.filename = null;
            item.state = CacheItem.CacheItemState.NONE;
        }
        saveCache(cacheFilename, cache);
    }

    public void setPlaybackPosition(String uri, int position) {
        cache.item(uri).position = position;
        saveCache(cacheFilename, cache);
    }

    public boolean hasItem(String uri) {
        return cache.get(uri) != null;
    }

    public CacheItem getItem(String uri) {
        return cache.get(uri);
    }

    public void setDownloaded(String uri, boolean downloaded) {
        cache.item(uri).downloaded = downloaded;
        saveCache(cacheFilename, cache);
    }

    public void setState(String uri, CacheItem.CacheItemState state) {
        cache.setState(uri, state);
        saveCache(cacheFilename, cache);
    }

    /**
     * The absolute path of a downloaded copy's file name in the cache folder.
     */
    public String getFilePath(String filename) {
        return new File(getExternalCacheDir(), filename).getAbsolutePath();
    }
}
