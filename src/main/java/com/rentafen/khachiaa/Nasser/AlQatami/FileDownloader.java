/*
 * Downloads run on the IntentService's worker thread one intent at a time, while cancel requests
 * are acted on in onStartCommand on the main thread as soon as they arrive. Both sides share the
 * AudioCache that AudioCacheService.getCache returns for the file name in the intent, and they
 * coordinate only through the item's state. Every state change is followed by saveCache. A
 * finished download can trigger playback by sending the PendingIntent supplied with the request.
 */
package com.rentafen.khachiaa.Nasser.AlQatami;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a track over HTTP into the cache folder, one request at a time. The cache item goes
 * QUEUED, DOWNLOADING, then DOWNLOADED with its file name; a failed or cancelled download returns
 * it to NONE. The file is written under a ".part" name and renamed when complete.
 */
public class FileDownloader extends IntentService {
    private static final String TAG = "FileDownloader";

    static final String ACTION_DOWNLOAD = "com.rentafen.khachiaa.Nasser.AlQatami.FileDownloader.action.DOWNLOAD";
    private static final String ACTION_CANCEL = "com.rentafen.khachiaa.Nasser.AlQatami.FileDownloader.action.CANCEL";
    static final String EXTRA_AUDIO_CACHE_FILENAME =
            "com.rentafen.khachiaa.Nasser.AlQatami.extra.AUDIO_CACHE_FILENAME";

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * The name comes from the same getDownloadFilename as the final file, so a cancel and the
     * running download compute the same path for a uri.
     */
    private File getPartFile(String uri) {
        return new File(getExternalCacheDir(), AudioCacheService.getDownloadFilename(uri) + ".part");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A cancel is handled here, on the main thread: the queue would reach it only after the
        // running download. That download sees its item leave DOWNLOADING and stops; a queued one
        // finds it no longer QUEUED and is skipped.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String uri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
            String cacheFilename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
            AudioCache cache = AudioCacheService.getCache(cacheFilename);
            // The part file is deleted and the cache saved only when one of the two state changes
            // reports success.
            if (cache.changeState(uri, CacheItem.CacheItemState.QUEUED, CacheItem.CacheItemState.NONE)
                    || cache.changeState(uri, CacheItem.CacheItemState.DOWNLOADING,
                    CacheItem.CacheItemState.NONE)) {
                getPartFile(uri).delete();
                AudioCacheService.saveCache(cacheFilename, cache);
            }
        }
        // The super call still queues the intent, so a cancel also reaches onHandleIntent, where
        // the action check drops it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // CANCEL was handled in onStartCommand.
        if (intent == null || !ACTION_DOWNLOAD.equals(intent.getAction())) {
            return;
        }
        String uri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
        String cacheFilename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        AudioCache cache = AudioCacheService.getCache(cacheFilename);
        // An item that was cancelled while waiting in the queue is no longer QUEUED, so it ends
        // here before any network access.
        if (!cache.changeState(uri, CacheItem.CacheItemState.QUEUED, CacheItem.CacheItemState.DOWNLOADING)) {
            return;
        }
        // The DOWNLOADING state is saved before the transfer starts.
        AudioCacheService.saveCache(cacheFilename, cache);
        String filename = AudioCacheService.getDownloadFilename(uri);
        File part = getPartFile(uri);
        boolean complete = false;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[8192];
                int count;
                // The state is checked after each read, so a cancel stops the copy within one
                // 8192-byte buffer, and that last chunk is not written.
                while ((count = in.read(buffer)) != -1
                        && cache.getState(uri) == CacheItem.CacheItemState.DOWNLOADING) {
                    out.write(buffer, 0, count);
                }
            } finally {
                // The streams are already closed by try-with-resources when this finally block
                // runs.
                connection.disconnect();
            }
            // The state check, the rename and the item update run under the cache's monitor.
            synchronized (cache) {
                // Short-circuit: a cancelled item is never renamed, and a failed rename leaves
                // complete false.
                complete = cache.getState(uri) == CacheItem.CacheItemState.DOWNLOADING
                        && part.renameTo(new File(getExternalCacheDir(), filename));
                if (complete) {
                    CacheItem item = cache.item(uri);
                    item.downloaded = true;
                    item.filename = filename;
                    item.state = CacheItem.CacheItemState.DOWNLOADED;
                }
            }
        } catch (IOException e) {
            Log.w(TAG, "Download failed: " + uri, e);
        }
        // This path covers an IOException, a cancel and a failed rename, and it removes the
        // partial file in each case.
        if (!complete) {
            part.delete();
            cache.changeState(uri, CacheItem.CacheItemState.DOWNLOADING, CacheItem.CacheItemState.NONE);
        }
        // The cache is saved whatever the outcome.
        AudioCacheService.saveCache(cacheFilename, cache);
        PendingIntent autoplayIntent = intent.getParcelableExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT);
        // Autoplay needs all three: a completed download, the autoplay flag set to true and a
        // non-null PendingIntent.
        if (complete && intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false)
                && autoplayIntent != null) {
            try {
                autoplayIntent.send();
            } catch (PendingIntent.CanceledException e) {
                Log.w(TAG, "Autoplay request cancelled", e);
            }
        }
    }
}
