/*
 * Drives track info through a row's context menu on a screen opened by StartApp, then reads the
 * info dialog's views, where a hidden view reads as null. Tags come from Robolectric's metadata
 * retriever shadow, registered either under a data source built for the bundled asset or under the
 * remote URL. A live stream comes from a StreamServer on a free port, which the test listens to so
 * that the status counts one listener. infoDialog pumps until the dialog shows, and tests that
 * hold the AsyncTask executor run queued work by hand or not at all. The last test calls
 * ShoutcastInfo.parse directly.
 */
package com.rentafen.khachiaa.Nasser.AlQatami;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import streamserver.StreamServer;

/**
 * Track info from a row's context menu: bundled tracks, remote files, live streams, cancelling
 * and rotation, and the stream status rules.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    /**
     * Tags are registered under this exact string, so it has to match the address the Remote tone
     * row fetches; no server in this class listens on its port.
     */
    private static final String REMOTE = "http://localhost:8765/remote.wav";

    /**
     * Replaced in rotate, since recreate builds a new activity instance.
     */
    private Audio607624 activity;
    /**
     * Set only by listenToLiveStream; while it is null, tearDown has nothing to stop.
     */
    private StreamServer server;

    @Before
    public void setUp() {
        // Each test gets a fresh screen, and StartApp.open also drops the broadcast manager when
        // it belongs to an earlier test's application.
        activity = StartApp.open();
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
    }

    /** Chooses Track info in the context menu of the row at position; the wait dialog shows. */
    private void chooseTrackInfo(int position) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        // Robolectric shows the context menu as an AlertDialog, so the latest dialog is the menu,
        // and its item 0 is clicked as Track info.
        activity.openContextMenu(list.getChildAt(position));
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(0);
    }

    /** Waits for the info dialog and gives it. */
    private Dialog infoDialog() {
        // pumpUntil keeps pumping the main looper and started services for up to ten seconds, then
        // fails with timed out.
        StartApp.pumpUntil(() -> isShowing(activity, Audio607624.TRACK_INFO_DIALOG));
        return shadowOf(activity).getDialogById(Audio607624.TRACK_INFO_DIALOG);
    }

    private static boolean isShowing(Audio607624 activity, int id) {
        // getDialogById gives null until the dialog is first created, so a dialog never made
        // counts as not showing.
        Dialog dialog = shadowOf(activity).getDialogById(id);
        return dialog != null && dialog.isShowing();
    }

    private static String text(Dialog dialog, int id) {
        View view = dialog.findViewById(id);
        // A hidden field reads as null, which is how the asserts check that a tag is absent, for
        // example year_text when no year was registered.
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : null;
    }

    /** Points the row at position to uri, as a playlist holding that address would. */
    private void pointRow(int position, String uri) {
        // The item is changed in place and the adapter is not notified, so the row keeps showing
        // its old title.
        RecyclerView list = activity.findViewById(R.id.recycler);
        ((PlaylistAdapter) list.getAdapter()).getItem(position).uri = uri;
    }

    /** Gives the bundled Tone B a title, an artist and an album. */
    private void tagToneB() throws Exception {
        // Each file descriptor is keyed as asset@ plus its offset, so the data source built here
        // equals the one made when the same asset is opened again to read its tags.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        AssetFileDescriptor afd = activity.getAssets().openFd("tone_b.wav");
        DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(),
                afd.getLength());
        // Only the key derived from the descriptor is kept, so this descriptor can be closed
        // before the tags are read.
        afd.close();
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "B tone");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Synth");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
    }

    /** Starts the stand-in stream server, points the live stream's row at it and listens to it. */
    private InputStream listenToLiveStream() throws Exception {
        // Port 0 picks a free port, and 5 is the maximum that the status line must report.
        server = StreamServer.start(0, new File("stubs/media"), 5);
        String uri = "http://localhost:" + server.getPort() + "/stream";
        pointRow(3, uri);
        InputStream in = new URL(uri).openStream();
        // The server adds the listener before it sends the 44-byte header, so once the header has
        // been read, the status counts this listener.
        in.read(new byte[44]);
        return in;
    }

    /** Asserts that of all the dialogs shown so far, only the given one is showing. */
    private static void assertOnlyShowing(Dialog dialog) {
        // getShownDialogs keeps dismissed and cancelled dialogs too, so this also checks that the
        // wait dialog and earlier info dialogs are closed.
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            assertEquals(shown == dialog, shown.isShowing());
        }
    }

    @Test
    public void bundledTrackShowsItsTagsAndDescription() throws Exception {
        tagToneB();

        chooseTrackInfo(1);
        Dialog dialog = infoDialog();

        // The wait dialog shown by chooseTrackInfo must be gone once the info dialog is up.
        assertFalse(isShowing(activity, Audio607624.WAIT_DIALOG));
        assertEquals("B tone", text(dialog, R.id.title_text));
        assertEquals("Synth", text(dialog, R.id.artist_text));
        assertEquals("Tones", text(dialog, R.id.album_text));
        assertNull(text(dialog, R.id.year_text));
        assertNull(text(dialog, R.id.shoutcast_text));
        // The description is taken from the string array by row position, index 1 for Tone B.
        assertEquals(activity.getResources().getStringArray(R.array.Audio607624_track_descriptions)[1],
                text(dialog, R.id.description_text));
    }

    @Test
    public void remoteFileShowsTagsReadThroughItsUrl() {
        // Only title and year are registered, so artist must read as hidden.
        ShadowMediaMetadataRetriever.addMetadata(REMOTE, MediaMetadataRetriever.METADATA_KEY_TITLE, "Remote");
        ShadowMediaMetadataRetriever.addMetadata(REMOTE, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");

        chooseTrackInfo(2);
        Dialog dialog = infoDialog();

        assertEquals("Remote", text(dialog, R.id.title_text));
        assertEquals("2024", text(dialog, R.id.year_text));
        assertNull(text(dialog, R.id.artist_text));
    }

    @Test
    public void liveStreamShowsSongAndStatusOfTheServer() throws Exception {
        InputStream in = listenToLiveStream();

        chooseTrackInfo(3);
        Dialog dialog = infoDialog();
        // The stream is closed only after the info dialog is up, so the server counted this
        // listener while the status was fetched.
        in.close();

        // The title joins the row title and the server's current song, such as Live stream then
        // Sine 440 Hz, 8 kHz; the pitch depends on how long the server has run, so a pattern is
        // matched.
        assertTrue(text(dialog, R.id.title_text).matches("Live stream\\s+Sine \\d+ Hz, 8 kHz"));
        String status = text(dialog, R.id.shoutcast_text);
        assertTrue(status.startsWith(activity.getString(R.string.metadata_status_online)));
        assertTrue(status.contains(activity.getString(R.string.metadata_current_listeners, 1, 1)));
        assertTrue(status.contains(activity.getString(R.string.metadata_peak_listeners, 1)));
        assertTrue(status.contains(activity.getString(R.string.metadata_max_listeners, 5)));
        // 64 is the server's 8000 samples per second times 8 bits, divided by 1000.
        assertTrue(status.contains(activity.getString(R.string.metadata_bitrate, 64)));
    }

    @Test
    public void eachTrackInfoShowsItsOwnTrackAndNoWaitDialog() throws Exception {
        // Tone A's file has no tags: the dialog is titled with the row's title.
        chooseTrackInfo(0);
        Dialog dialog = infoDialog();
        assertEquals("Tone A", text(dialog, R.id.title_text));
        assertOnlyShowing(dialog);
        // Cancelling before the next pick keeps assertOnlyShowing true for the next dialog.
        dialog.cancel();

        tagToneB();
        chooseTrackInfo(1);
        dialog = infoDialog();
        assertEquals("B tone", text(dialog, R.id.title_text));
        assertEquals("Synth", text(dialog, R.id.artist_text));
        assertOnlyShowing(dialog);
        dialog.cancel();

        InputStream in = listenToLiveStream();
        chooseTrackInfo(3);
        dialog = infoDialog();
        in.close();
        assertNull(text(dialog, R.id.artist_text));
        assertTrue(text(dialog, R.id.shoutcast_text)
                .contains(activity.getString(R.string.metadata_current_listeners, 1, 1)));
        assertOnlyShowing(dialog);
    }

    @Test
    public void failedStreamIsRememberedAndNotAskedAgain() throws Exception {
        // A port that was just bound and closed is most likely free, so connecting to it fails.
        ServerSocket closed = new ServerSocket(0);
        int port = closed.getLocalPort();
        closed.close();
        String uri = "http://localhost:" + port + "/stream";
        pointRow(3, uri);

        chooseTrackInfo(3);
        Dialog dialog = infoDialog();
        // The failed address is kept on the activity; the second pick below shows that it is not
        // fetched again.
        assertEquals(uri, activity.lastFailedUrl);
        assertEquals("Live stream", text(dialog, R.id.title_text));
        // With no status from the server, the status field stays hidden.
        assertNull(text(dialog, R.id.shoutcast_text));

        // Asked again, the stream is not fetched: the dialog opens at once.
        dialog.dismiss();
        List<Runnable> started = new ArrayList<>();
        // From here AsyncTasks are queued in started and never run, so an empty list proves that
        // no fetch began.
        ShadowPausedAsyncTask.overrideExecutor(started::add);
        chooseTrackInfo(3);
        StartApp.pump();
        assertTrue(started.isEmpty());
        assertTrue(isShowing(activity, Audio607624.TRACK_INFO_DIALOG));
    }

    @Test
    public void cancellingTheWaitDialogCancelsTheFetch() {
        List<Runnable> started = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(started::add);
        ShadowMediaMetadataRetriever.addMetadata(REMOTE, MediaMetadataRetriever.METADATA_KEY_TITLE, "Remote");
        chooseTrackInfo(2);
        // Taken before the cancel, because the cancel leaves activity.trackInfoTask null, as
        // asserted below.
        TrackInfoTask task = activity.trackInfoTask;

        shadowOf(activity).getDialogById(Audio607624.WAIT_DIALOG).cancel();
        StartApp.pump();
        // The queued fetch runs only after the cancel, so its result must be dropped: no info
        // dialog is ever created.
        started.get(0).run();
        StartApp.pump();

        assertTrue(task.isCancelled());
        assertNull(activity.trackInfoTask);
        assertFalse(isShowing(activity, Audio607624.WAIT_DIALOG));
        assertNull(shadowOf(activity).getDialogById(Audio607624.TRACK_INFO_DIALOG));
    }

    /**
     * Rotates the screen and shows again the dialog it had up, as the framework's managed dialogs
     * do; Robolectric keeps showDialog's dialogs outside the activity, so it does not.
     */
    private void rotate() {
        // On the first rotation this is the wait dialog, on the second the info dialog.
        int shown = shadowOf(activity).getLastShownDialogId();
        // The shadow's controller is read before recreate, and its get gives the instance that
        // recreate builds.
        ActivityController<?> controller = ReflectionHelpers.getField(shadowOf(activity), "controller");
        activity.recreate();
        StartApp.pump();
        activity = (Audio607624) controller.get();
        // The new instance builds the dialog anew through its own onCreateDialog and
        // onPrepareDialog.
        activity.showDialog(shown);
    }

    @Test
    public void fetchInProgressAndInfoDialogSurviveRotation() {
        List<Runnable> started = new ArrayList<>();
        // The first fetch is held in started and never run, so whatever fills the info dialog
        // after rotation comes from the rotated screens.
        ShadowPausedAsyncTask.overrideExecutor(started::add);
        ShadowMediaMetadataRetriever.addMetadata(REMOTE, MediaMetadataRetriever.METADATA_KEY_TITLE, "Remote");
        ShadowMediaMetadataRetriever.addMetadata(REMOTE, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        chooseTrackInfo(2);
        // null ends the override, so later tasks are no longer held in started.
        ShadowPausedAsyncTask.overrideExecutor(null);

        rotate();
        assertEquals("Remote", text(infoDialog(), R.id.title_text));
        rotate();
        assertEquals("Remote", text(infoDialog(), R.id.title_text));
        assertEquals("2024", text(infoDialog(), R.id.year_text));
    }

    @Test
    public void statusLineIsParsedWithCommasInTheSongTitle() {
        // The first six comma-separated fields are numbers and everything after the sixth comma is
        // the song title, commas included: 3 current, status 1, 7 peak, 50 maximum, 2 unique, 128
        // bitrate.
        ShoutcastInfo info = ShoutcastInfo.parse(
                "<html><body>3,1,7,50,2,128,Artist - Song, live, 2024</body></html>\n");
        assertEquals(3, info.currentListeners);
        assertEquals(1, info.status);
        assertEquals(7, info.peakListeners);
        assertEquals(50, info.maxListeners);
        assertEquals(2, info.uniqueListeners);
        assertEquals(128, info.bitrate);
        assertEquals("Artist - Song, live, 2024", info.getSongTitle());

        // Four fields, or a line with x among its numbers and no html wrapper, each give the very
        // same empty instance, whose song title is empty.
        assertSame(ShoutcastInfo.empty(), ShoutcastInfo.parse("<html><body>3,1,7,50</body></html>"));
        assertSame(ShoutcastInfo.empty(), ShoutcastInfo.parse("3,1,x,50,2,128,Song"));
        assertEquals("", ShoutcastInfo.empty().getSongTitle());
    }
}
