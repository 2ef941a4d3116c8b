/*
 * Tests the manager service that loads, expands from resources, saves and cancels the saved
 * playlist file. It drives the manager directly through onHandleIntent and onStartCommand, and
 * indirectly by opening and stopping the screen. setUp clears the hooks and the static current
 * playlist, registers a receiver that logs each manager broadcast together with the saved status
 * read at that moment, and builds a fresh manager. run() handles one intent and then idles the
 * main looper, so that its broadcasts have arrived before heard is checked. Hooks shadows
 * Resources so that a test can force the expandable flag or act in the middle of an array read.
 */
package com.rentafen.khachiaa.Nasser.AlQatami;

import static com.rentafen.khachiaa.Nasser.AlQatami.Audio607624_PlaylistManager.getCurrentPlaylist;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The saved playlist through the screen and the manager. Each manager broadcast is noted as
 * "ACTION STATUS" (action less "PLAYLIST_"), with the manager's saved status when it arrives.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlaylistManagerTest.Hooks.class)
public class PlaylistManagerTest {

    private static final String APP = "com.rentafen.khachiaa.Nasser.AlQatami.";
    /**
     * Prefix of the manager's names: requests are PM + "action.X" and broadcasts PM +
     * "broadcast.X".
     */
    private static final String PM = APP + "Audio607624.PlaylistManager.";
    /**
     * Prefix of the request extras' keys, such as EXTRA + "FILENAME".
     */
    private static final String EXTRA = APP + "PlaylistManager.extra.";
    /**
     * The saved playlist file, looked up under the app's files directory by file().
     */
    private static final String FILE = "Audio607624_playlist.json";
    private static final long HOUR = 3600000L;
    /**
     * Broadcasts after an expansion that also saves. The status is read when each broadcast
     * arrives, after the save has finished, so even EXPANDED comes with SAVED.
     */
    private static final List<String> EXPANDED_AND_SAVED = asList("EXPANDED SAVED", "SAVED SAVED");

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> heard = new ArrayList<>();
    private Audio607624_PlaylistManager manager;

    @Before
    public void setUp() {
        // These are static, so they are reset here to keep one test's settings and playlist out of
        // the next.
        Hooks.expandable = null;
        Hooks.onArrayRead = null;
        Audio607624_PlaylistManager.setCurrentPlaylist(null);
        IntentFilter filter = new IntentFilter(PM + "broadcast.ERROR");
        for (String name : new String[] {"LOADED", "NOT_LOADED", "EXPANDED", "SAVED"}) {
            filter.addAction(PM + "broadcast.PLAYLIST_" + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Logs each broadcast as its last name segment, without "PLAYLIST_", followed by the
        // status at arrival. For example, broadcast.PLAYLIST_NOT_LOADED arriving with status
        // NOT_FOUND is logged as "NOT_LOADED NOT_FOUND", and broadcast.ERROR stays "ERROR".
        StartApp.broadcasts().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                heard.add(action.substring(action.lastIndexOf('.') + 1).replace("PLAYLIST_", "") + " "
                        + Audio607624_PlaylistManager.loadStatus(app));
            }
        }, filter);
        // Created but never started. Tests call its handlers directly, so each request runs
        // synchronously on the test thread.
        manager = Robolectric.buildService(Audio607624_PlaylistManager.class).create().get();
    }

    @Test
    public void firstStartExpandsTheArraysAndSavesThem() {
        // With no file yet, the first open reports NOT_FOUND, expands from the resource arrays and
        // saves. The rows equal the titles array in order.
        Audio607624 screen = StartApp.open();
        assertEquals(asList("NOT_LOADED NOT_FOUND", "EXPANDED SAVED", "SAVED SAVED"), heard);
        assertTrue(file().isFile());
        assertEquals(asList(titles()), rows(screen));
    }

    @Test
    public void laterStartLoadsAFreshFileAndExpandsAStaleOne() {
        // The first screen marks row 1 and sets repeat all and shuffle on, then stops, which
        // saves. The next open loads the still-fresh file, restores the mark and both modes, and
        // saves again.
        Audio607624 first = StartApp.open();
        first.onItemClick(1);
        shadowOf(first).clickMenuItem(R.id.repeat_mode_all);
        shadowOf(first).clickMenuItem(R.id.shuffle_mode_on);
        stop(controller(first));
        heard.clear();
        Audio607624 later = StartApp.open();
        assertEquals(asList("LOADED FRESH", "SAVED SAVED"), heard);
        assertEquals(asList(titles()[0], ">" + titles()[1], titles()[2], titles()[3]), rows(later));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, getCurrentPlaylist().repeatMode);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, getCurrentPlaylist().shuffleMode);

        stop(controller(later));
        // Backdating the file by 25 hours makes it stale. The screen then expands again from
        // resources, so no track is current (index -1).
        file().setLastModified(System.currentTimeMillis() - 25 * HOUR);
        heard.clear();
        StartApp.open();
        assertEquals(asList("NOT_LOADED STALE", "EXPANDED SAVED", "SAVED SAVED"), heard);
        assertEquals(-1, getCurrentPlaylist().getCurrentIndex());
    }

    @Test
    public void stopSavesAndRestartReloadsOrExpandsBySavedStatus() {
        ActivityController<?> screen = controller(StartApp.open());
        heard.clear();
        // Stopping alone saves once. Restarting the same screen loads the fresh file and saves it
        // back.
        stop(screen);
        assertEquals(asList("SAVED SAVED"), heard);
        heard.clear();
        restart(screen);
        assertEquals(asList("LOADED FRESH", "SAVED SAVED"), heard);

        stop(screen);
        // expand() replaces the current playlist, and this run does not save. After that, a
        // restart expands again instead of loading.
        run(expand(false));
        heard.clear();
        restart(screen);
        assertEquals(EXPANDED_AND_SAVED, heard);
    }

    @Test
    public void refreshExpandsAgainShowingProgressUntilExpanded() {
        Audio607624 screen = StartApp.open();
        MenuItem refresh = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        heard.clear();
        // While the expansion runs, the refresh item's action view is expanded. Once the pump has
        // delivered the result it collapses, and the expansion and save broadcasts have been
        // heard.
        screen.onOptionsItemSelected(refresh);
        assertTrue(refresh.isActionViewExpanded());
        StartApp.pump();
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(EXPANDED_AND_SAVED, heard);
    }

    @Test
    public void cancelEndsLoadOrExpansionWithNothingUsedOrSaved() {
        // A completed expansion first sets a current playlist. After CANCEL, a LOAD ends with
        // CANCELLED_LOADING and leaves that very playlist object in place.
        run(expand(true));
        Playlist current = getCurrentPlaylist();
        heard.clear();
        manager.onStartCommand(ask("CANCEL", null), 0, 1);
        run(ask("LOAD", FILE));
        assertEquals(asList("ERROR CANCELLED_LOADING"), heard);
        assertSame(current, getCurrentPlaylist());
        // An expansion asked of the cancelled manager ends at its first check, with one broadcast.
        heard.clear();
        run(expand(true));
        assertEquals(asList("ERROR CANCELLED_EXPANDING"), heard);

        // A new manager gets a cancel as the expansion reads its arrays.
        assertTrue(file().delete());
        manager = Robolectric.buildService(Audio607624_PlaylistManager.class).create().get();
        Intent expand = expand(true);
        Hooks.onArrayRead = () -> manager.onStartCommand(ask("CANCEL", null), 0, 2);
        heard.clear();
        run(expand);
        assertEquals(asList("ERROR CANCELLED_EXPANDING"), heard);
        assertFalse(file().exists());
        assertEquals(0, getCurrentPlaylist().size());
    }

    @Test
    public void errorsSetTheirStatusAndBroadcastIt() throws Exception {
        // Six requests that fail differently. A LOAD has a null filename and a SAVE has an empty
        // one. A SAVE to FILE runs with no current playlist, as setUp left it, and an EXPAND
        // carries no resource ids. Then two LOADs find truncated JSON and a directory in place of
        // the file. The first four broadcast ERROR; the two unreadable files broadcast NOT_LOADED
        // with ERROR_LOADING.
        run(ask("LOAD", null));
        run(ask("SAVE", ""));
        run(ask("SAVE", FILE));
        run(ask("EXPAND", FILE));
        Files.write(file().toPath(), "{\"id\":".getBytes());
        run(ask("LOAD", FILE));
        assertTrue(file().delete() && file().mkdir());
        run(ask("LOAD", FILE));
        assertEquals(asList("ERROR ERROR_LOADING", "ERROR ERROR_SAVING", "ERROR ERROR_SAVING",
                "ERROR ERROR_EXPANDING", "NOT_LOADED ERROR_LOADING",
                "NOT_LOADED ERROR_LOADING"), heard);
    }

    @Test
    public void notExpandableBuildsTheListInlineWithNoManager() {
        // With the expandable flag forced false, the screen builds the list itself. The rows still
        // match the titles, but there is no refresh item, no broadcast and no file.
        Hooks.expandable = false;
        Audio607624 screen = StartApp.open();
        assertEquals(asList(titles()), rows(screen));
        assertNull(((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh));
        assertEquals(asList(), heard);
        assertFalse(file().exists());
    }

    @Test
    public void fileAgeDecidesFreshOrStaleAndTheFileKeepsTheTracks() {
        // Expanding with save writes the file. A LOAD with a one-hour limit then finds it fresh
        // and restores items that equal the expanded ones.
        run(expand(true));
        List<AudioItem> saved = getCurrentPlaylist().items;
        heard.clear();
        Intent load = ask("LOAD", FILE).putExtra(EXTRA + "MAX_AGE_MILLISECS", HOUR);
        run(load);
        assertEquals(saved, getCurrentPlaylist().items);
        // Aged two hours, the file is stale under the one-hour limit. createLoadIntent, which sets
        // no limit, still loads it fresh. A file dated an hour into the future counts as stale
        // under the limit.
        file().setLastModified(System.currentTimeMillis() - 2 * HOUR);
        run(load);
        run(Audio607624_PlaylistManager.createLoadIntent(app, FILE));
        file().setLastModified(System.currentTimeMillis() + HOUR);
        run(load);
        assertEquals(asList("LOADED FRESH", "NOT_LOADED STALE", "LOADED FRESH",
                "NOT_LOADED STALE"), heard);
    }

    private void run(Intent intent) {
        // Runs the request synchronously, then idles so the broadcasts it sent are delivered to
        // the receiver.
        manager.onHandleIntent(intent);
        ShadowLooper.idleMainLooper();
    }

    private static Intent ask(String action, String filename) {
        // A null filename is still put as an extra, which the LOAD error case relies on.
        return new Intent(PM + "action." + action).putExtra(EXTRA + "FILENAME", filename);
    }

    /** An EXPAND request for the screen's (still empty) playlist, as the screen makes it. */
    private static Intent expand(boolean save) {
        // Replaces the current playlist with a new empty one with this id before building the
        // request, so each call starts from an empty list.
        Audio607624_PlaylistManager.setCurrentPlaylist(
                new Playlist.PlaylistExpander("Audio607624/playlist_0", null).build());
        return ask("EXPAND", FILE)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio607624_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio607624_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio607624_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio607624_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", save);
    }

    private File file() {
        return new File(app.getFilesDir(), FILE);
    }

    private String[] titles() {
        return app.getResources().getStringArray(R.array.Audio607624_track_titles);
    }

    /** The list's rows, the current track's title marked with ">". */
    private static List<String> rows(Audio607624 screen) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            rows.add((row.findViewById(R.id.row_current).getVisibility() == View.VISIBLE ? ">" : "")
                    + ((TextView) row.findViewById(R.id.row_title)).getText());
        }
        return rows;
    }

    private static ActivityController<?> controller(Audio607624 screen) {
        // Robolectric's activity shadow keeps its ActivityController in a private field named
        // controller. The tests use it to take the same screen through stop and restart.
        return ReflectionHelpers.getField(shadowOf(screen), "controller");
    }

    private static void stop(ActivityController<?> screen) {
        // Pause comes before stop, following the activity lifecycle. The pump lets the save that
        // stopping triggers run to its broadcast.
        screen.pause().stop();
        StartApp.pump();
    }

    private static void restart(ActivityController<?> screen) {
        screen.restart().resume();
        StartApp.pump();
    }

    /** Resources with the expandable flag and array reads under the test's control (null: as shipped). */
    @Implements(Resources.class)
    public static class Hooks extends ShadowResources {
        /**
         * null means the real value is used. true or false overrides only the expandable flag.
         */
        static Boolean expandable;
        static Runnable onArrayRead;
        @RealObject
        Resources real;

        @Implementation
        protected boolean getBoolean(int id) {
            // Ids other than the expandable flag, and the flag itself while expandable is null, go
            // to the real Resources. The @Direct reflector skips this shadow, which would
            // otherwise call itself.
            return id == R.bool.Audio607624_playlist_expandable && expandable != null
                    ? expandable : reflector(Real.class, real).getBoolean(id);
        }

        @Implementation
        protected String[] getStringArray(int id) {
            // Runs before the real read, so an action it takes, such as a cancel, lands while the
            // expansion is reading its arrays.
            if (onArrayRead != null) {
                onArrayRead.run();
            }
            return reflector(Real.class, real).getStringArray(id);
        }

        @ForType(Resources.class)
        interface Real {
            @Direct
            boolean getBoolean(int id);

            @Direct
            String[] getStringArray(int id);
        }
    }
}
