/*
 * Drives the playback screen under Robolectric and checks that the screen and the AudioService it
 * binds to agree. Each test opens the screen together with the service, then acts through rows,
 * buttons, menu items or the seek bar, and asserts on both service state and views. Every helper
 * that acts ends by pumping StartApp, so work queued in reaction has run before an assertion reads
 * state. share() reads back the intent the screen starts, and idle() moves the main looper's clock
 * so that timed updates and track ends fire.
 */
package com.rentafen.khachiaa.Nasser.AlQatami;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;

/**
 * Playing the playlist from the screen, through AudioService as the app joins them.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    /**
     * The screen and service under test. open() sets both fresh in each test, except the auto-play
     * test, which assigns them itself from a launch intent.
     */
    private Audio607624 activity;
    private AudioService service;

    private void open() {
        activity = StartApp.open();
        service = StartApp.service(AudioService.class);
    }

    /**
     * Clicks the row view at this child position of the recycler, so the row must already be laid
     * out. The pump lets the service's reaction reach the screen before the caller asserts.
     */
    private void tapRow(int position) {
        ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(position).performClick();
        StartApp.pump();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        StartApp.pump();
    }

    /**
     * Advances the main looper's clock by ms, so posted position updates, blinks or track ends
     * come due and fire. The pump then runs any work those callbacks queue.
     */
    private void idle(int ms) {
        ShadowLooper.idleMainLooper(ms, java.util.concurrent.TimeUnit.MILLISECONDS);
        StartApp.pump();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private boolean shows(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * Fires a context menu item and returns the text of the ACTION_SEND intent it starts. The
     * action check fails the test if anything else was started. getNextStartedActivity takes that
     * intent off the queue, so a second call only sees a newly started one.
     */
    private String share(RoboMenuItem item) {
        activity.onContextItemSelected(item);
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        return sent.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void tappingARowPlaysItAndTheScreenFollows() {
        open();
        // Row 1 is the second track. The assertions expect the service and the title label to both
        // name Tone B, with a total length of 0:30.
        tapRow(1);
        assertTrue(service.isPlaying());
        assertEquals("Tone B", service.getCurrentItem().title);
        assertEquals("Tone B", text(R.id.track_title));
        assertEquals("0:30", text(R.id.time_total));
        assertTrue(shows(R.id.pause));
        assertFalse(shows(R.id.play));
        RecyclerView list = activity.findViewById(R.id.recycler);
        // Only the tapped row shows the current marker. The other rows hide it with INVISIBLE, not
        // GONE, and the assertion depends on that.
        assertEquals(View.VISIBLE, list.getChildAt(1).findViewById(R.id.row_current).getVisibility());
        assertEquals(View.INVISIBLE, list.getChildAt(0).findViewById(R.id.row_current).getVisibility());

        // 2.5 seconds of playback reads 0:02, so the label truncates to whole seconds rather than
        // rounding up to 0:03.
        idle(2500);
        assertEquals("0:02", text(R.id.time_current));
        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        // Calling the listener with fromUser true imitates a drag to 20000 ms. The service seeks
        // there, and after the pump the current-time label reads 0:20.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 20000, true);
        StartApp.pump();
        assertEquals(20000, service.getCurrentPosition());
        assertEquals("0:20", text(R.id.time_current));
    }

    @Test
    public void buttonsAndMenuDriveTheService() {
        open();
        tapRow(0);
        click(R.id.pause);
        assertTrue(service.isPaused());
        assertTrue(shows(R.id.play));
        // While paused, the current-time label blinks: it is hidden after the first 500 ms and
        // shown again after the next 500.
        idle(500);
        assertFalse(shows(R.id.time_current));
        idle(500);
        assertTrue(shows(R.id.time_current));
        click(R.id.play);
        assertTrue(service.isPlaying());
        // Next and Prev step between row 0 and row 1, titled Tone A and Tone B.
        click(R.id.next);
        assertEquals("Tone B", service.getCurrentItem().title);
        click(R.id.prev);
        assertEquals("Tone A", service.getCurrentItem().title);
        // Stop is reached through the options menu rather than a button, and afterwards the play
        // button is shown again.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
        StartApp.pump();
        assertTrue(service.isStopped());
        assertTrue(shows(R.id.play));

        // While the service plays another playlist, Next only moves this list's mark.
        Playlist other = new Playlist.PlaylistExpander("other", "Other").build();
        service.setPlaylist(other);
        click(R.id.next);
        // assertSame, not assertEquals: the service must still hold the very object that was set,
        // so Next did not load this screen's list into it.
        assertSame(other, service.getPlaylist());
        RecyclerView list = activity.findViewById(R.id.recycler);
        assertEquals(View.VISIBLE, list.getChildAt(1).findViewById(R.id.row_current).getVisibility());
    }

    @Test
    public void shuffleAndRepeatAreSavedShownAndAnnounced() {
        open();
        // Turning shuffle on builds a shuffle order with one entry per track, and the list has
        // four tracks.
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        assertEquals(4, service.getPlaylist().shuffleOrder.size());
        String[] toasts = {"Repeating the current song", "Repeating all songs", "Repeat is off"};
        Playlist.RepeatMode[] modes = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS,
                Playlist.RepeatMode.OFF};
        // Each tap on the repeat indicator steps through ONE_TRACK, ALL_TRACKS and OFF in turn.
        // Each step shows its own toast and saves the mode's name under REPEAT_MODE in the
        // preferences file named after AudioActivity.
        for (int i = 0; i < 3; i++) {
            click(R.id.indicator_repeat);
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertEquals(modes[i], service.getRepeatMode());
            assertEquals(modes[i].name(), activity.getSharedPreferences(
                    "com.rentafen.khachiaa.Nasser.AlQatami.AudioActivity", 0).getString("REPEAT_MODE", null));
            // Only the first step checks the icon, which must be created from the repeat-one
            // drawable.
            if (i == 0) {
                ImageButton repeat = activity.findViewById(R.id.indicator_repeat);
                assertEquals(R.drawable.ic_repeat_one_black_24dp,
                        shadowOf(repeat.getDrawable()).getCreatedFromResId());
            }
        }

        // The options menu sets the same modes. onPrepareOptionsMenu must then check the matching
        // items, and shuffle off shows in the service as SEQUENTIAL.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_all));
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.shuffle_mode_off));
        Menu menu = shadowOf(activity).getOptionsMenu();
        activity.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());
    }

    @Test
    public void aTrackThatEndsMovesOnByTheRepeatMode() {
        open();
        // With repeat off, when Tone A plays to its end the next track, Tone B, starts.
        tapRow(0);
        idle(StartApp.TRACK_MS);
        assertEquals("Tone B", service.getCurrentItem().title);
        // One tap sets repeat one, so at its end Tone B starts again instead of moving on.
        click(R.id.indicator_repeat);
        idle(StartApp.TRACK_MS);
        assertEquals("Tone B", service.getCurrentItem().title);
        // A second tap sets repeat all. The end of the last row, 3, wraps to row 0 (Tone A), and
        // playback goes on.
        click(R.id.indicator_repeat);
        tapRow(3);
        idle(StartApp.TRACK_MS);
        assertEquals("Tone A", service.getCurrentItem().title);
        assertTrue(service.isPlaying());
        // A third tap turns repeat off, so the end of the last track stops the service.
        click(R.id.indicator_repeat);
        tapRow(3);
        idle(StartApp.TRACK_MS);
        assertTrue(service.isStopped());
    }

    @Test
    public void autoPlayTrackPlaysOnceConnected() {
        // AutoPlayTrack 2 in the launch intent makes the screen play row 2 once the service is
        // bound, without a tap. That row is the remote track, so the service reports it as
        // streaming.
        activity = StartApp.open(new Intent().putExtra("AutoPlayTrack", 2));
        service = StartApp.service(AudioService.class);
        assertTrue(service.isPlaying());
        assertEquals("Remote tone", service.getCurrentItem().title);
        assertTrue(service.isStreaming());
    }

    @Test
    public void aTrackThatCannotBePlayedIsRetriedThenReported() {
        // ShadowMediaPlayer throws this IOException whenever the remote track's source is set as
        // data source, so every attempt fails. The service retries until retryCount reaches
        // MAX_RETRIES, then stops, and the title label reports the failure.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://localhost:8765/remote.wav"),
                new IOException("unreachable"));
        open();
        tapRow(2);
        assertEquals(AudioService.MAX_RETRIES, service.retryCount);
        assertTrue(service.isStopped());
        assertEquals("Could not play Remote tone", text(R.id.track_title));
    }

    @Test
    public void shareTextComesFromTheTrackOrTheServiceOrTheDefaultTitle() {
        open();
        // With nothing played yet, the options-menu share falls back to the default title.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        assertEquals("Listening to Audio Player",
                shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        // A context item in group 4 whose id is 2 shares row 2. The text holds the title and the
        // track's uri, and once artist and year are set they appear in parentheses after the
        // title.
        RoboMenuItem rowShare = new RoboMenuItem(2);
        rowShare.setGroupId(4);
        assertEquals("Listening to Remote tone http://localhost:8765/remote.wav", share(rowShare));
        AudioItem item = service.getPlaylist().getItem(2);
        item.artist = "A";
        item.year = "1999";
        assertEquals("Listening to Remote tone (A, 1999) http://localhost:8765/remote.wav", share(rowShare));

        // After row 2 is tapped, the options-menu share uses the current track instead of the
        // default title.
        tapRow(2);
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        assertEquals("Listening to Remote tone http://localhost:8765/remote.wav",
                shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.goto_current_track));
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
    }
}
