/*
 * Checks the audio cache of Audio607624 through its context menu and its start-up sync. It covers
 * downloads, cancels, deletes and playback actions chosen by menu group, the cache service's start
 * intents, and the merging, closing and reconciling of cache files on start. A local StreamServer
 * serves the files in REMOTE's folder, and open() points the remote track at it. Tests then pump
 * the main looper through StartApp and read the service's item for the track's URI, the downloaded
 * file and the saved cache files.
 */
package com.rentafen.khachiaa.Nasser.AlQatami;

import static com.rentafen.khachiaa.Nasser.AlQatami.CacheItem.CacheItemState.DOWNLOADED;
import static com.rentafen.khachiaa.Nasser.AlQatami.CacheItem.CacheItemState.DOWNLOADING;
import static com.rentafen.khachiaa.Nasser.AlQatami.CacheItem.CacheItemState.NONE;
import static com.rentafen.khachiaa.Nasser.AlQatami.CacheItem.CacheItemState.PLAYING;
import static com.rentafen.khachiaa.Nasser.AlQatami.CacheItem.CacheItemState.QUEUED;
import static com.rentafen.khachiaa.Nasser.AlQatami.CacheItem.CacheItemState.STOPPED;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;

import streamserver.StreamServer;

/**
 * The cache jobs through the screen's context menu groups 11 to 19 and its start, with downloads
 * from the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    /**
     * Served from its folder by the server; downloads of remote.wav are compared byte for byte
     * with it.
     */
    private static final File REMOTE = new File("stubs/media/remote.wav");
    /**
     * The playlist index whose URI each test points at the server.
     */
    private static final int REMOTE_TRACK = 2;

    private StreamServer server;
    private String base;
    private Audio607624 activity;
    private AudioCacheService cacheService;

    @Before
    public void setUp() throws Exception {
        server = StreamServer.start(0, REMOTE.getParentFile(), 2);
        base = "http://localhost:" + server.getPort() + "/";
        // The sync counts a downloaded copy only while storage is mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * The sync is waited out before the service is fetched, and only then is track 2 given the
     * server URI, so every test starts from the state the sync left.
     */
    private void open() {
        activity = StartApp.open();
        waitForSync();
        cacheService = StartApp.service(AudioCacheService.class);
        track(REMOTE_TRACK).uri = base + "remote.wav";
    }

    private void waitForSync() {
        // cacheSyncTask is private, so it is read by reflection; the looper is pumped until that
        // task reports FINISHED.
        StartApp.pumpUntil(() -> ((AsyncTask<?, ?, ?>) ReflectionHelpers.getField(activity, "cacheSyncTask"))
                .getStatus() == AsyncTask.Status.FINISHED);
    }

    private AudioItem track(int index) {
        return ((Playlist) ReflectionHelpers.getField(activity, "playlist")).getItem(index);
    }

    /**
     * The menu item's id is the track index and its group id picks the action;
     * onContextItemSelected reads both.
     */
    private void select(int group, int index) {
        RoboMenuItem item = new RoboMenuItem(index);
        item.setGroupId(group);
        activity.onContextItemSelected(item);
    }

    private CacheItem remoteItem() {
        return cacheService.getItem(track(REMOTE_TRACK).uri);
    }

    private String downloadedPath() {
        return AudioCacheService.getDownloadedPath(activity, track(REMOTE_TRACK).uri);
    }

    private File filesDir(String name) {
        return new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
    }

    @Test
    public void downloadFetchesTrackIntoCache() throws Exception {
        open();
        // Group 12 only queues the download; pumping runs it to DOWNLOADED.
        select(12, REMOTE_TRACK);
        assertEquals(QUEUED, remoteItem().state);
        StartApp.pump();
        assertEquals(DOWNLOADED, remoteItem().state);
        assertTrue(remoteItem().downloaded);
        assertEquals(downloadedPath(), cacheService.getFilePath(remoteItem().filename));
        assertArrayEquals(Files.readAllBytes(REMOTE.toPath()), Files.readAllBytes(new File(downloadedPath()).toPath()));
        // The state is also written to audio_cache.dat, not just held in memory.
        AudioCache saved = AudioCache.load(filesDir("audio_cache.dat"));
        assertEquals(DOWNLOADED, saved.getState(track(REMOTE_TRACK).uri));
    }

    @Test
    public void downloadThenPlayPlaysDownloadedCopy() {
        open();
        // Group 11 downloads and then plays; isStreaming false shows that playback comes from the
        // downloaded file, not the URL.
        select(11, REMOTE_TRACK);
        StartApp.pump();
        assertTrue(remoteItem().downloaded);
        AudioService audioService = StartApp.service(AudioService.class);
        assertTrue(audioService.isPlaying());
        assertEquals(track(REMOTE_TRACK).uri, audioService.getCurrentItem().uri);
        assertFalse(audioService.isStreaming());
    }

    @Test
    public void cancelStopsRunningDownload() {
        open();
        // An endless stream keeps the download running long enough to cancel it.
        track(REMOTE_TRACK).uri = base + "stream";
        select(12, REMOTE_TRACK);
        // The download of the endless stream runs on the downloader's own thread until cancelled.
        Application app = RuntimeEnvironment.getApplication();
        // FileDownloader's start command is delivered by hand with the intent the queued download
        // started, so the download begins on its own thread.
        StartApp.service(FileDownloader.class).onStartCommand(shadowOf(app).getNextStartedService(), 0, 0);
        File part = new File(app.getExternalCacheDir(),
                AudioCacheService.getDownloadFilename(track(REMOTE_TRACK).uri) + ".part");
        // The .part file in the external cache dir shows that the download has begun writing.
        StartApp.pumpUntil(part::exists);
        assertEquals(DOWNLOADING, remoteItem().state);
        select(13, REMOTE_TRACK);
        FileDownloader downloader = StartApp.service(FileDownloader.class);
        // Group 13's cancel intent is delivered to FileDownloader the same way.
        downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 0);
        // Handled at once on the main thread, then the running download stops.
        assertEquals(NONE, remoteItem().state);
        assertFalse(part.exists());
        // Idling the service's own looper lets the cancelled job finish; the state must stay NONE
        // and no copy may be recorded.
        shadowOf((Looper) ReflectionHelpers.getField(downloader, "mServiceLooper")).idle();
        assertEquals(NONE, remoteItem().state);
        assertNull(downloadedPath());
    }

    @Test
    public void failedDownloadReturnsItemToNone() {
        open();
        // The server has no such file, so the download fails.
        track(REMOTE_TRACK).uri = base + "missing.wav";
        select(12, REMOTE_TRACK);
        StartApp.pump();
        assertEquals(NONE, remoteItem().state);
        assertFalse(remoteItem().downloaded);
        assertNull(downloadedPath());
    }

    @Test
    public void deleteRemovesDownload() {
        open();
        select(12, REMOTE_TRACK);
        StartApp.pump();
        // Group 19 deletes the finished download and resets the item.
        select(19, REMOTE_TRACK);
        assertNull(downloadedPath());
        assertFalse(remoteItem().downloaded);
        assertEquals(NONE, remoteItem().state);
    }

    private void startCacheService(String action) {
        Application app = RuntimeEnvironment.getApplication();
        // The action is the cache service's action prefix plus DOWNLOAD or DELETE; FROM_URI names
        // the track.
        Intent intent = new Intent("com.rentafen.khachiaa.Nasser.AlQatami.AudioCache.action." + action, null, app,
                AudioCacheService.class);
        intent.putExtra("com.rentafen.khachiaa.Nasser.AlQatami.extra.FROM_URI", track(REMOTE_TRACK).uri);
        app.startService(intent);
        StartApp.pump();
    }

    @Test
    public void startIntentsDownloadAndDelete() {
        open();
        startCacheService("DOWNLOAD");
        assertTrue(remoteItem().downloaded);
        startCacheService("DELETE");
        assertNull(downloadedPath());
        assertFalse(remoteItem().downloaded);
    }

    @Test
    public void playPauseStopAndRewind() {
        open();
        // On track 0, group 14 plays, 18 rewinds, 16 pauses and 17 stops.
        select(14, 0);
        StartApp.pump();
        AudioService audioService = StartApp.service(AudioService.class);
        assertTrue(audioService.isPlaying());
        audioService.seekTo(5000);
        // The stored position is set by hand so that the rewind's reset of it can be checked.
        cacheService.setPlaybackPosition(track(0).uri, 5000);
        select(18, 0);
        StartApp.pump();
        assertEquals(0, audioService.getCurrentPosition());
        assertEquals(0, cacheService.getItem(track(0).uri).position);
        select(16, 0);
        StartApp.pump();
        assertTrue(audioService.isPaused());
        select(17, 0);
        StartApp.pump();
        assertTrue(audioService.isStopped());
    }

    @Test
    public void startMergesScreenCacheOnce() throws Exception {
        AudioCache screenCache = new AudioCache();
        screenCache.setState("http://localhost/first", STOPPED);
        // A cache file saved under the screen's name is merged into the service's cache and
        // deleted on the first start.
        screenCache.save(filesDir("Audio607624_cache.dat"));
        open();
        assertEquals(STOPPED, cacheService.cache.getState("http://localhost/first"));
        assertFalse(filesDir("Audio607624_cache.dat").exists());
        // A later start finds the merge recorded and leaves a new file alone.
        screenCache.setState("http://localhost/second", STOPPED);
        screenCache.save(filesDir("Audio607624_cache.dat"));
        // The second start must neither merge the new file nor delete it.
        restart();
        assertFalse(cacheService.hasItem("http://localhost/second"));
        assertTrue(filesDir("Audio607624_cache.dat").exists());
    }

    private void restart() {
        activity.onStop();
        activity.onStart();
        waitForSync();
    }

    @Test
    public void startSavesAndClosesAnotherOpenCache() {
        open();
        // With another cache file open, a start saves it to other.dat and switches back to
        // audio_cache.dat.
        cacheService.openCache("other.dat", false);
        cacheService.setState("http://localhost/other", STOPPED);
        restart();
        assertEquals("audio_cache.dat", cacheService.cacheFilename);
        assertFalse(cacheService.hasItem("http://localhost/other"));
        assertEquals(STOPPED, AudioCache.load(filesDir("other.dat")).getState("http://localhost/other"));
    }

    @Test
    public void syncReconcilesFilesDownloadsAndPlayer() {
        open();
        // Track 0 claims a downloaded copy whose file name does not exist, which the sync must
        // clear.
        cacheService.setDownloaded(track(0).uri, true);
        cacheService.getItem(track(0).uri).filename = "gone";
        cacheService.download(track(REMOTE_TRACK).uri, true, false, null);
        select(14, 1);
        StartApp.pump();
        ConnectivityManager connectivity = activity.getSystemService(ConnectivityManager.class);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // With no active network, the queued download stays QUEUED; the saved NetworkInfo is put
        // back so the next sync runs it.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        restart();
        assertFalse(cacheService.getItem(track(0).uri).downloaded);
        assertEquals(QUEUED, remoteItem().state);
        shadowOf(connectivity).setActiveNetworkInfo(network);
        restart();
        assertTrue(remoteItem().downloaded);
        // Track 1, started with group 14, is recorded as PLAYING by the sync.
        assertEquals(PLAYING, cacheService.getItem(track(1).uri).state);
    }
}
