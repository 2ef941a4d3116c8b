package com.rentafen.khachiaa.Nasser.AlQatami;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Helper service for Audio607624 that handles playlists.
 * <p>
 *     Only a single playlist is held in memory at a time.
 * </p>
 */
public class Audio607624_PlaylistManager extends IntentService {

    /**
     * An action sent to the service, to load a playlist.
     */
    private static final String ACTION_LOAD_PLAYLIST =
            "com.rentafen.khachiaa.Nasser.AlQatami.Audio607624.PlaylistManager.action.LOAD";

    /**
     * The intent extra containing the name of the file to load or save the
     * playlist to.
     */
    private static final String EXTRA_FILENAME =
            "com.rentafen.khachiaa.Nasser.AlQatami.PlaylistManager.extra.FILENAME";

    /**
     * The intent extra containing the maximum age of the file in milliseconds.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.rentafen.khachiaa.Nasser.AlQatami.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * An action sent to the service, to expand a playlist.
     */
    private static final String ACTION_EXPAND_PLAYLIST =
            "com.rentafen.khachiaa.Nasser.AlQatami.Audio607624.PlaylistManager.action.EXPAND";

    /**
     * The intent extra containing the resource id for the files array.
     */
    private static final String EXTRA_FILES_RES_ID =
            "com.rentafen.khachiaa.Nasser.AlQatami.PlaylistManager.extra.FILES_RES_ID";

    /**
     * The intent extra containing the resource id for the track title's array.
     */
    private static final String EXTRA_TITLES_RES_ID =
            "com.rentafen.khachiaa.Nasser.AlQatami.PlaylistManager.extra.TITLES_RES_ID";

    /**
     * The intent extra containing the resource id for the track description's array.
     */
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.rentafen.khachiaa.Nasser.AlQatami.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    /**
     * The intent extra containing the resource id for the track types array.
     */
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.rentafen.khachiaa.Nasser.AlQatami.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * The extra field whether to save the playlist after expanding it.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.rentafen.khachiaa.Nasser.AlQatami.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * An action sent to cancel any currently running operations.
     */
    private static final String ACTION_CANCEL_OPERATIONS =
            "com.rentafen.khachiaa.Nasser.AlQatami.Audio607624.PlaylistManager.action.CANCEL";

    /**
     * An action sent to the service, to save a playlist.
     */
    private static final String ACTION_SAVE_PLAYLIST =
            "com.rentafen.khachiaa.Nasser.AlQatami.Audio607624.PlaylistManager.action.SAVE";

    /**
     * The intent extra containing the playlist id.
     */
    private static final String EXTRA_PLAYLIST_ID =
            "com.rentafen.khachiaa.Nasser.AlQatami.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Broadcast action that indicates a playlist has been loaded.
     */
    private static final String BROADCAST_ACTION_PLAYLIST_LOADED =
            "com.rentafen.khachiaa.Nasser.AlQatami.Audio607624.PlaylistManager.broadcast.PLAYLIST_LOADED";

    /**
     * Broadcast action that indicates a playlist wasn't loaded.
     */
    private static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED =
            "com.rentafen.khachiaa.Nasser.AlQatami.Audio607624.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Broadcast action that indicates a playlist has been expanded.
     */
    private static final String BROADCAST_ACTION_PLAYLIST_EXPANDED =
            "com.rentafen.khachiaa.Nasser.AlQatami.Audio607624.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    /**
     * Broadcast action that indicates a playlist has been saved.
     */
    private static final String BROADCAST_ACTION_PLAYLIST_SAVED =
            "com.rentafen.khachiaa.Nasser.AlQatami.Audio607624.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /**
     * Broadcast action that indicates an error or cancellation.
     */
    private static final String BROADCAST_ACTION_ERROR =
            "com.rentafen.khachiaa.Nasser.AlQatami.Audio607624.PlaylistManager.broadcast.ERROR";

    /**
     * The extra field for the status message if any.
     */
    private static final String EXTRA_STATUS =
            "com.rentafen.khachiaa.Nasser.AlQatami.PlaylistManager.extra.STATUS";

    /**
     * The current playlist, shared between the app's components.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Reference to the PlaylistStore object so it can be cancelled during
     * {@link #loadPlaylist(String, long)}.
     * <p>
     *     Volatile to ensure thread visibility if cancelled by the managing app.
     * </p>
     */
    private volatile Playlist.PlaylistStore playlistStore;

    /**
     * Reference to the {@link Playlist.PlaylistExpander} object so it can be
     * cancelled while a playlist is being expanded.
     * <p>
     *     Volatile to ensure thread visibility if cancelled by the managing app.
     * </p>
     */
    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * Reference to the broadcast manager to send service-related events.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Last known status of the manager for an operation (i.e. for loading, or
     * expanding, or cancellation of these operations).
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Cancellation flag.
     */
    private volatile boolean cancelled = false;

    /**
     * The name of the special shared preferences group that stores status flags
     * for the service.
     */
    private static final String PREFS_NAME_STATUS = "com.rentafen.khachiaa.Nasser.AlQatami.Audio607624.PlaylistManager";

    /**
     * The shared preferences key which holds the current {@link PlaylistStatus}.
     */
    private static final String PREFSFIELD_STATUS = "STATUS";

    /**
     * For passing the playlist between contexts in the app more easily.
     *
     * @return The current playlist object if set, otherwise <code>null</code>.
     */
    static Playlist getCurrentPlaylist() {
        // Static, so the playlist outlives any single service instance and is shared across the
        // process. Reads and writes take no lock, and the worker thread replaces the value after a
        // load or an expansion.
        return Audio607624_PlaylistManager.currentPlaylist;
    }

    /**
     * Sets the current playlist for passing between components in this applications.
     *
     * @param playlist The current playlist object to set.
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        Audio607624_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Returns the name prefix of this service's shared preference values.
     *
     * @return The service's name prefix, ending with a dot.
     */
    public static String getPrefsNamePrefix() {
        // The trailing dot lets callers add a suffix to form names under this service's preference
        // name.
        return PREFS_NAME_STATUS + ".";
    }

    /**
     * Finds out the last known status of the manager for an operation (i.e. for
     * loading, or expanding, or cancellation of these operations).
     * It loads the last known value saved in shared preferences.
     *
     * @param sourceContext Context to load preferences from.
     * @return The last known status of the manager for an operation, or a value
     *         to indicate the status is unknown.
     */
    static PlaylistStatus loadStatus(final ContextWrapper sourceContext) {
        // The status is kept in shared preferences rather than in the instance field, so it
        // outlasts the service. UNKNOWN is returned when nothing was ever saved.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = sourceContext.getSharedPreferences(PREFS_NAME_STATUS,
                MODE_PRIVATE);
        // valueOf throws IllegalArgumentException for a string that is not a PlaylistStatus
        // constant name. Renaming a constant therefore breaks reading a status saved under the old
        // name.
        if (prefs != null && prefs.contains(PREFSFIELD_STATUS))
            status = PlaylistStatus.valueOf(prefs.getString(PREFSFIELD_STATUS,
                PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    /**
     * Indicates whether we are busy expanding a playlist.
     *
     * @param callingContext Wrapper to allow service to access shared preferences.
     * @return Whether the service is currently expanding a playlist or not.
     */
    static boolean isExpanding(final ContextWrapper callingContext) {
        // A status written before the service stopped stays in preferences until the next
        // setStatus.
        return loadStatus(callingContext) == PlaylistStatus.EXPANDING;
    }

    /**
     * Indicates whether we are busy expanding or saving a playlist.
     *
     * @param callingContext Wrapper to allow service to access shared preferences.
     * @return Whether the service is currently saving a playlist or not.
     */
    static boolean isBusySaving(final ContextWrapper callingContext) {
        final PlaylistStatus status = loadStatus(callingContext);
        // EXPANDING counts as busy saving because an expansion can end in a save.
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Indicates whether we are busy expanding or loading a playlist.
     *
     * @param callingContext Wrapper to allow service to access shared preferences.
     * @return Whether the service is currently loading a playlist or not.
     */
    static boolean isLoading(final ContextWrapper callingContext) {
        final PlaylistStatus status = loadStatus(callingContext);
        // EXPANDING counts as loading too, since the expanded playlist is not ready yet.
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Creates an empty service, for later instantiation by the Android framework.
     */
    public Audio607624_PlaylistManager() {
        // The name labels the IntentService worker thread. Requests run on it one at a time, in
        // arrival order.
        super("Audio607624_PlaylistManager");
    }

    /**
     * Creates an intent for a {@link #ACTION_LOAD_PLAYLIST} request of this
     * service.
     *
     * @param context The application context.
     * @param filename The filename to load the playlist from.
     * @return An intent that can be used to pass arguments to this service.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        Intent intent = new Intent(Audio607624_PlaylistManager.ACTION_LOAD_PLAYLIST, null,
                context, Audio607624_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the age check in loadPlaylist, so intents built here accept a
        // file of any age. Without this extra, onHandleIntent defaults to one day.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Defines what to do if this service is destroyed. Just in case any objects
     * weren't shut down properly, cancellation is called here.
     */
    @Override
    public void onDestroy() {
        // Cancel any running storing/expanding operations, unless saving.
        if (this.status != PlaylistStatus.SAVING && this.playlistStore != null &&
                (this.playlistStore.state == Playlist.PlaylistStore.PlaylistStoreState.STARTED ||
                        this.playlistStore.state == Playlist.PlaylistStore.PlaylistStoreState.RUNNING)) {
            // A running save is never interrupted here. Cancellation is signalled to the store by
            // setting its state, and only a STARTED or RUNNING store is touched, so a finished one
            // keeps its final state.
            this.playlistStore.state = Playlist.PlaylistStore.PlaylistStoreState.CANCELLED;
        }
        if (this.playlistExpander != null &&
                (this.playlistExpander.state == Playlist.PlaylistExpander.ExpanderState.STARTED ||
                        this.playlistExpander.state == Playlist.PlaylistExpander.ExpanderState.RUNNING)) {
            // The expander is cancelled through cancel(), and this happens even while a save is in
            // progress.
            this.playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Handles each queued request on the service's worker thread.
     *
     * @param intent The value passed to {@link android.content.Context#startService(android.content.Intent)}.
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        // Nothing to do if we're passed a null intent.
        if (intent == null) return;

        // Then determine the action for the intent.
        final String action = intent.getAction();
        // Start loading from a playlist?
        if (Audio607624_PlaylistManager.ACTION_LOAD_PLAYLIST.equals(action)) {
            // Update the status.
            this.setStatus(PlaylistStatus.LOADING);

            // Get the maximum age and filename parameters.
            long maximumAgeMs;
            // If the max-age extra is absent, it defaults to one day (86400000 ms).
            final String filename = intent.getStringExtra(EXTRA_FILENAME);

            // A max age of 1 day by default.
            maximumAgeMs = intent.getLongExtra(Audio607624_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
                    DateUtils.DAY_IN_MILLIS);

            // If the filename is null or empty, we can't do anything.
            if (filename == null || "".equals(filename)) {
                // An empty or null filename gets an error broadcast, not a not-loaded broadcast.
                this.setStatus(PlaylistStatus.ERROR_LOADING);
                this.broadcastError(filename, null);
                return;
            }

            // Load the playlist.
            final Playlist playlist = this.loadPlaylist(filename, maximumAgeMs);

            // Allow a single cancellation mechanism to intervene at this point:
            if (this.cancelled ||
                    (this.playlistStore != null && this.playlistStore.isCancelled()) ||
                    (this.playlistExpander != null && this.playlistExpander.isCancelled())) {
                // Cancellation is checked only after loadPlaylist returns. Any of these signals
                // discards the result, even when a playlist was read.
                this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                this.broadcastError(filename, null);
                return;
            }

            // Otherwise, broadcast relevant message.
            if (playlist != null) this.broadcastPlaylistLoaded(playlist, filename);
            else this.broadcastPlaylistNotLoaded(filename);
        }
        // Expand a playlist?
        else if (Audio607624_PlaylistManager.ACTION_EXPAND_PLAYLIST.equals(action)) {
            // The status is set before the current playlist is checked, so a missing playlist
            // still reports EXPANDING for a moment.
            this.setStatus(PlaylistStatus.EXPANDING);
            final Playlist playlist = getCurrentPlaylist();
            String playlistId = null;
            if (playlist != null) {
                playlistId = playlist.id;
                // Each id defaults to 0, and getStringArray throws Resources.NotFoundException for
                // an id that does not exist, so all four extras are needed.
                int filesResId = intent.getIntExtra(Audio607624_PlaylistManager.EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(Audio607624_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(Audio607624_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(Audio607624_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(Audio607624_PlaylistManager.EXTRA_FILENAME);
                // Saving afterwards needs the flag and a filename other than "". A null filename
                // passes this test and then ends in ERROR_SAVING inside savePlaylist.
                boolean saveToFileAfter = !"".equals(filename) && intent.getBooleanExtra(
                        EXTRA_SAVE_AFTER_EXPANDING, false);

                Playlist expandedPlaylist = null;
                // First check for cancellation.
                if (this.cancelled) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, playlist.id);
                    return;
                }
                // Load our expanded playlist.
                else if (playlist != null) {
                    Resources res = this.getResources();
                    if (res != null) {
                        // The expander goes into the field before use, so onStartCommand and
                        // onDestroy can cancel it from the main thread.
                        this.playlistExpander = new Playlist.PlaylistExpander(
                                playlist.id, playlist.name);
                        if (this.playlistExpander != null) {
                            // Load string resources.
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);

                            // Build the expanded playlist.
                            Playlist.PlaylistExpander expander = this.playlistExpander;
                            // Copy the playlist's fields.
                            expander.description = playlist.description;
                            expander.author = playlist.author;
                            expander.genre = playlist.genre;
                            expander.website = playlist.website;

                            // Expansion runs synchronously on the worker thread. Cancellation is
                            // only looked at once it returns.
                            expandedPlaylist = expander.addTracks(
                                    files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // Check whether the expansion was cancelled.
                if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                    // A cancelled expander overrides a non-null result: no expanded broadcast is
                    // sent and no save follows.
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, playlist.id);
                    return;
                }

                // Now update the current playlist and send message.
                if (expandedPlaylist != null) {
                    // Order: status first, then the audio service is told with the expanded
                    // playlist, then the broadcast makes the expanded one current.
                    this.setStatus(PlaylistStatus.EXPANDED);
                    // Let the audio service know the playlist was expanded.
                    if (playlist != null) AudioService.onPlaylistExpanded(expandedPlaylist);
                    // Update the current playlist.
                    if (expandedPlaylist != null)
                        this.broadcastPlaylistExpanded(expandedPlaylist);
                }
                // Otherwise report an error.
                else {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // Expansion errors carry the playlist id, not a filename.
                    this.broadcastError(null, playlist.id);
                }

                // Whether the flag is set, to immediately save the expanded playlist.
                if (expandedPlaylist != null && saveToFileAfter)
                    this.savePlaylist(expandedPlaylist, filename);
            }
            // Error expanding (no current playlist)
            else {
                // playlistId is still null here, so the error broadcast has no id extra.
                this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                this.broadcastError(null, playlistId);
            }
        }
        // Save the playlist?
        else if (Audio607624_PlaylistManager.ACTION_SAVE_PLAYLIST.equals(action)) {
            // Get the filename from the intent.
            final String filename = intent
                    .getStringExtra(Audio607624_PlaylistManager.EXTRA_FILENAME);

            // Save playlist in the currently set data structure.
            this.setStatus(PlaylistStatus.SAVING);
            // savePlaylist sets SAVING again itself. A null current playlist or an empty filename
            // ends in ERROR_SAVING.
            this.savePlaylist(getCurrentPlaylist(), filename);
        }
        // Cancel current operations?
        else if (Audio607624_PlaylistManager.ACTION_CANCEL_OPERATIONS.equals(action)) {
            // Nothing to do here, cancellation is handled in onStartCommand().
        }
    }

    /**
     * Defines what to do if onStartCommand is issued by the Android OS (for example, by
     * startService).
     *
     * @param intent The value passed to {@link android.content.Context#startService(android.content.Intent)}.
     * @param flags Additional data about this start request. Currently either
     *              0, {@link #START_FLAG_REDELIVERY}, or {@link #START_FLAG_RETRY}.
     * @param startId A unique integer representing this specific request to
     *                start. Use with {@link #stopSelfResult(int)}.
     * @return The return value indicates what semantics the system should use for the service's
     *         current started state. It may be one of the constants associated with the
     *         <code>START_CONTINUATION_MASK</code> bits.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Check for cancellation intent first.
        if (intent != null) {
            final String action = intent.getAction();
            // Cancellation must be handled here, on the main thread. onHandleIntent only sees this
            // intent after earlier queued requests finish, which is too late to stop a running
            // one.
            if (Audio607624_PlaylistManager.ACTION_CANCEL_OPERATIONS.equals(action)) {
                // Trigger cancellation to ensure no expansion operations
                // continue (via volatile field).
                this.cancelled = true;
                // Cancel any storing and expanding operations.
                if (this.playlistStore != null)
                    this.playlistStore.state = Playlist.PlaylistStore.PlaylistStoreState.CANCELLED;
                if (this.playlistExpander != null) this.playlistExpander.cancel();
                // super.onStartCommand still queues the cancel intent, which is why onHandleIntent
                // has an empty branch for it.
                this.stopSelf();
            }
        }
        // This will trigger onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Sets up the broadcast manager.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // These broadcasts stay inside this process, and receivers must register with the same
        // LocalBroadcastManager instance.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Updates the application's state regarding the status of the current
     * operation.
     *
     * @param status Updated status value of the current operation.
     */
    private void setStatus(final PlaylistStatus status) {
        // Set the local field.
        this.status = status;

        // And flag as an update in the shared preferences group.
        this.saveStatusPref(PREFSFIELD_STATUS, status);
    }

    /**
     * Stores a status message for {@link #loadStatus(ContextWrapper)} to read
     * back later if necessary.
     *
     * @param keyName Shared preferences key name to set the value for.
     * @param status The status being saved as the value in the preferences group.
     */
    private void saveStatusPref(final String keyName, final PlaylistStatus status) {
        // commit() writes to disk before it returns. Its callers run on the worker thread, so the
        // wait does not block the UI.
        SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME_STATUS, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(keyName, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends a local broadcast informing that an error or cancellation occured.
     *
     * @param filename Filename loading playlist from, if set, or <code>null</code> otherwise.
     * @param playlistId Playlist id to pass as extra field if set otherwise <code>null</code>.
     */
    private void broadcastError(final String filename, final String playlistId) {
        // Setup intent.
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status field is read when the broadcast is built, so setStatus must come before
        // broadcastError for receivers to see the matching status.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        // Broadcast intent.
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends a local broadcast informing that the playlist has been saved.
     */
    private void broadcastPlaylistSaved(final String filename) {
        // Setup intent.
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);

        // Broadcast intent.
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends a local broadcast informing that the playlist has been loaded from
     * the given file. The specified filename can be accessed with the
     * {@link #EXTRA_FILENAME} key.
     *
     * @param playlist Playlist to store for passing between contexts.
     * @param filename Filename loading playlist from, if set, or <code>null</code> otherwise.
     */
    private void broadcastPlaylistLoaded(final Playlist playlist, final String filename) {
        // Set the current playlist to what was loaded.
        if (playlist != null) {
            final Intent intent = new Intent();
            intent.setAction(Audio607624_PlaylistManager.BROADCAST_ACTION_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // currentPlaylist is replaced before the broadcast goes out, so receivers calling
            // getCurrentPlaylist() get the new one.
            Audio607624_PlaylistManager.currentPlaylist = playlist;
            intent.putExtra(Audio607624_PlaylistManager.EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Sends a local broadcast informing that the playlist wasn't loaded from
     * the given file. The specified filename can be accessed with the
     * {@link #EXTRA_FILENAME} key.
     *
     * @param filename Filename loading playlist from, if set, or <code>null</code> otherwise.
     */
    private void broadcastPlaylistNotLoaded(final String filename) {
        // Setup intent.
        final Intent intent = new Intent();
        intent.setAction(Audio607624_PlaylistManager.BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the status left by loadPlaylist, such as NOT_FOUND, STALE or ERROR_LOADING.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);

        // Broadcast intent.
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends a local broadcast informing that the playlist has been expanded.
     * The expanded playlist can be accessed with {@link #getCurrentPlaylist()}
     * and the key {@link #EXTRA_PLAYLIST_ID} holds its {@link Playlist#id}.
     *
     * @param playlist Playlist to store for passing between contexts.
     */
    private void broadcastPlaylistExpanded(final Playlist playlist) {
        // Set the current playlist to what was expanded.
        if (playlist != null) {
            final Intent intent = new Intent();
            intent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // currentPlaylist is replaced before sending, so receivers reading it by the broadcast
            // id get the expanded playlist.
            Audio607624_PlaylistManager.currentPlaylist = playlist;
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Loads a playlist file.
     *
     * @param filename The file to load the playlist from.
     * @param maximumAgeMs The maximum age of the file in milliseconds. Pass 0 to
     *                     load the file whatever its age.
     * @return A Playlist object, or <code>null</code> if it could not be loaded.
     */
    private Playlist loadPlaylist(final String filename, final long maximumAgeMs) {
        // The new store goes into the field before load(), so a cancel from the main thread can
        // reach it while loading.
        this.playlistStore = new Playlist.PlaylistStore();
        final Playlist.PlaylistStore store = this.playlistStore;
        Playlist playlist = null;
        if (store == null) return playlist;
        try {
            // Take the time before loading, to work out the file's age.
            final long now = System.currentTimeMillis();
            // The time is taken before loading, so the load's own duration does not add to the
            // file's age.
            this.playlistStore.load(this, filename);
            // If we can't use the file, just return null.
            if (!this.playlistStore.isCancelled() &&
                    this.playlistStore.state != Playlist.PlaylistStore.PlaylistStoreState.FAILED) {
                // If max age property has been set (not zero), check if the file is
                // older than what we're allowed to use.
                final long fileAge = now - this.playlistStore.lastModified;
                // A negative age means the file is dated in the future, and it counts as stale
                // too. Example: a 86400000 max and a file from 25 hours ago give age 90000000, so
                // STALE and no playlist.
                if (maximumAgeMs > 0 && (fileAge < 0 || fileAge > maximumAgeMs)) {
                    this.setStatus(PlaylistStatus.STALE);
                }
                else {
                    // Only a file that was read, not cancelled or failed, and young enough becomes
                    // a playlist.
                    playlist = new Playlist(this.playlistStore, this);
                    this.setStatus(PlaylistStatus.FRESH);

                    // Let the audio service know the playlist was loaded.
                    AudioService.onPlaylistLoaded(playlist);
                }
            }
        }
        // If we can't find the file, just return null.
        catch (final FileNotFoundException fNF) {
            // A missing file returns null with NOT_FOUND, and the caller then sends a not-loaded
            // broadcast, not an error.
            this.setStatus(PlaylistStatus.NOT_FOUND);
        }
        // IOExceptions.
        catch (final IOException iOE) {
            iOE.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_LOADING);
        }

        // Null unless the file was read and judged fresh.
        return playlist;
    }

    /**
     * Saves an expanded playlist.
     *
     * @param playlist The expanded playlist object to save.
     * @param filename The filename to save the playlist to.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        // Try to handle errors related to filename or playlist object.
        if (playlist == null || filename == null || "".equals(filename)) {
            // Bad input is reported through an error broadcast that carries the filename when
            // there is one.
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
            return;
        }

        // Set local field so that a running save isn't cancelled in onDestroy().
        this.setStatus(PlaylistStatus.SAVING);

        // Store the playlist fields.
        this.playlistStore = new Playlist.PlaylistStore(playlist);

        if (this.playlistStore == null) return;
        try {
            // SAVED is set whenever save() returns without an IOException. The store's state is
            // not checked afterwards.
            this.playlistStore.save(this, filename);
            // Ensure the status gets set.
            this.setStatus(PlaylistStatus.SAVED);
            // Broadcast message.
            this.broadcastPlaylistSaved(filename);
        }
        // IOExceptions.
        catch (final IOException iOE) {
            iOE.printStackTrace();
            // A failed save keeps the store in the field and reports the filename with
            // ERROR_SAVING.
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
        }
    }

}
