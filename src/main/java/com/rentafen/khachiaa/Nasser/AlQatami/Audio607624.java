/*
 * Shows a playlist of audio tracks and drives playback through a bound AudioService, while an
 * AudioCacheService keeps track of downloaded copies. The playlist is either built here from four
 * parallel string-array resources or loaded from a saved JSON file by Audio607624_PlaylistManager,
 * and the result comes back as a local broadcast. onStart binds both services and registers the
 * receivers, and onStop saves the playlist, unbinds and unregisters, so every bind or registration
 * is paired within one start/stop cycle. Buttons and context menu items send action intents to the
 * services, and the service's broadcasts update the seek bar, title and list. Shuffle and repeat
 * modes persist in shared preferences and are applied to both the local and the service playlist.
 */
package com.rentafen.khachiaa.Nasser.AlQatami;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.text.format.DateUtils;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The activity implements the click, item-click and context-menu listener interfaces so it can
 * pass itself three times to the PlaylistAdapter that refreshPlaylistView creates.
 */
public class Audio607624 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean defaultFlag = true;
    /**
     * Static, so one checker is shared by every instance; isParentReachable asks it about the
     * parent activity under the "material" key.
     */
    private static AndromoActivity.ParentChecker activityHelper = new AndromoActivity.ParentChecker();

    /**
     * These codes name the sound type on every path: requestSetSound uses them as runtime
     * permission request codes, and onRequestPermissionsResult maps each back to a RingtoneManager
     * type.
     */
    private static final int REQUEST_SET_RINGTONE = 1;
    private static final int REQUEST_SET_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_SET_ALARM_SOUND = 3;
    /**
     * The write-settings request code differs from the three sound codes, so onActivityResult can
     * tell the settings screen's return from the other requests.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    private static final String EVENT_CATEGORY = "Audio";
    /**
     * This file holds the shuffle and repeat modes. It is separate from the getPreferences() file
     * that restoreListScroll and saveListScroll use for list position and player state.
     */
    private static final String SHARED_PREFS_NAME = "com.rentafen.khachiaa.Nasser.AlQatami.AudioActivity";
    private static final String PREFS_KEY_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String BUNDLE_STATUS_TEXT = "StatusText";

    /**
     * Keys for onSaveInstanceState; onCreate reads each one back under the same key, so a key
     * renamed on only one side loses that value when the activity is recreated.
     */
    private static final String BUNDLE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String BUNDLE_LAST_BAD_7_HTML = "LastBad7Html";
    private static final String BUNDLE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String BUNDLE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String BUNDLE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String BUNDLE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String BUNDLE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String BUNDLE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String BUNDLE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String BUNDLE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    /**
     * These keys live in the activity's own getPreferences() file and are written together by
     * saveListScroll; restoreListScroll reads listIndex back.
     */
    private static final String PREFS_KEY_SAVED_LIST_INDEX = "listIndex";
    private static final String PREFS_KEY_SAVED_PLAYER_STATE = "playerState";
    private static final String PREFS_KEY_SAVED_CURRENT_TRACK = "currentTrack";
    /**
     * Stored next to PLAYLIST_MODE in the SHARED_PREFS_NAME file as the enum constant's name.
     */
    private static final String PREFS_KEY_REPEAT_MODE = "REPEAT_MODE";
    /**
     * Saves progressActive and refreshNeeded, so a refresh progress request made before the
     * options menu existed is replayed once onCreateOptionsMenu finds the item.
     */
    private static final String BUNDLE_REFRESH_ACTION_PENDING = "StartProgressWhenActionReady";
    private static final String BUNDLE_REFRESH_ACTION_VISIBLE = "NeedRefreshAction";
    private static final String BUNDLE_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    /**
     * Managed dialog ids for showDialog/removeDialog: the track info dialog and the spinner shown
     * while the info is fetched.
     */
    static final int TRACK_INFO_DIALOG = 2;
    static final int WAIT_DIALOG = 3;

    /**
     * Last text passed to setTrackTitle. It is stored even when the title view is missing, and it
     * is saved in the bundle so the title survives recreation.
     */
    private String statusText;
    /**
     * Swatch colour found for the toolbar, also used as the music-control bar background when it
     * is not white.
     */
    private int swatchColor;
    /**
     * Taken from the binder in onServiceConnected and set to null in onDestroy, so every use first
     * checks it for null.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    private CacheStatusListener trackLoader;
    /**
     * Inflated by onCreateDialog for TRACK_INFO_DIALOG. onPrepareDialog fills it, and
     * onSaveInstanceState reads the description scroll position from it.
     */
    private View trackInfoView;
    /**
     * Text shown in the track info dialog. showTrackInfo or the TrackInfoTask listener fills these
     * fields before calling showDialog, and they are saved in the bundle so a restored dialog
     * shows the same content.
     */
    String trackTitleInfo;
    String trackAlbumInfo;
    String trackArtistInfo;
    String trackYearInfo;
    String trackShoutcastInfo;
    String trackDescriptionInfo;
    /**
     * Vertical scroll of the info dialog's scroll view. onSaveInstanceState captures it,
     * onPrepareDialog applies it through a posted scrollTo, and each new fetch resets it to 0.
     */
    int trackInfoScrollY;
    /**
     * Track whose info is being fetched. It is non-null while the wait dialog works and is saved
     * as a parcelable, so after recreation onCreate treats the fetch as pending.
     */
    AudioItem trackInfoItem;

    /**
     * The running info fetch, kept so the wait dialog's cancel listener and onDestroy can cancel
     * it. It holds a ShoutcastInfoTask, AssetInfoTask or UrlInfoTask, depending on the track.
     */
    TrackInfoTask trackInfoTask;

    /**
     * Last stream URL whose metadata request failed; it is not requested again.
     */
    volatile String lastFailedUrl;
    /**
     * True while the track info dialog is up; its OK and cancel listeners clear it.
     * onPrepareDialog fills the views only while it is set, and onCreate passes a zero max age to
     * the playlist load when it is set.
     */
    boolean showingTrackInfo;

    /**
     * Whether the options menu keeps its refresh item; onCreate sets it for expandable playlists.
     */
    private boolean refreshNeeded;
    /**
     * Set when showRefreshAction runs before refreshMenuItem exists, so onCreateOptionsMenu can
     * expand the item once it has been found.
     */
    private boolean progressActive;
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private Playlist playlist;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private TextView totalTimeView;
    private MenuItem refreshMenuItem;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A new task is created on each cache-service connection and cancelled in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * audioServiceBound means a live connection. audioServiceStarted is set as soon as bindService
     * is called, so onStart does not bind a second time while the connection is pending, and
     * onStop unbinds whenever it is set.
     */
    private boolean audioServiceBound = false;
    private boolean audioServiceStarted = false;
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // Unwraps the service from the LocalBinder reference; the checks below still allow
            // audioService to be null.
            audioService = (AudioService) ((LocalBinder) service).serviceReference.get();
            audioServiceBound = true;
            // The UI refresh runs before the playlist handover below, so it reflects whichever
            // playlist the service already held when it connected.
            updatePlayerUi();
            // A service that is paused on this playlist starts the current-time blink right away,
            // as the Paused broadcast does in AudioServiceReceiver.
            if (audioService != null && isPlayingThisPlaylist() &&
                    audioService.getState() == AudioService.State.Paused) {
                startTitleBlink();
            }
            // If no playlist is loaded in the service, load it
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no tracks gets this playlist without starting playback;
                // retryCount is reset and shouldResume is cleared so nothing resumes on its own.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setShouldResume(false);
                } else {
                    // Use the service's playlist when it matches this one, so track indices agree
                    if (playlist.isSameAs(servicePlaylist)) {
                        // After this assignment the activity, the adapter and the service share
                        // one Playlist object, so a cursor moved on either side is seen by both.
                        playlist = servicePlaylist;
                        audioService.retryCount = 0;
                        audioService.setShouldResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                // An AutoPlayTrack index from the launching intent wins over autoPlayPending. For
                // example, index 3 plays track 3 and then resets to -1, so the next bind does not
                // start it again.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            // Sync the shuffle and repeat indicators to the saved settings
            updateShuffleIcon(getShuffleMode());
            // Both indicators follow the saved preferences through getShuffleMode and
            // getRepeatMode, not the service's own state.
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared. audioService keeps its last reference and
            // audioServiceStarted stays true, so onStop still unbinds.
            audioServiceBound = false;
        }
    };
    private boolean autoPlayPending;
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // audioCacheBound was already set from bindService's return value in onStart; it is
            // set again here once the connection is live.
            audioCacheService = (AudioCacheService) ((LocalBinder) service).serviceReference.get();
            audioCacheBound = true;
            AudioCacheService cacheService = audioCacheService;
            // Opens the shared cache file in the service. If no cache is loaded, the file is
            // opened plainly. If another file is loaded, that cache is saved and closed first. If
            // the loaded cache has no file name, openCache is called with true. If the same file
            // is already open, nothing happens.
            String cacheFile = "audio_cache.dat";
            if (cacheFile.length() > 0) {
                if (cacheService.cache != null) {
                    if (!cacheFile.equals(cacheService.cacheFilename)) {
                        if (cacheService.cacheFilename == null || cacheService.cacheFilename.length() <= 0) {
                            cacheService.openCache(cacheFile, true);
                        } else {
                            AudioCacheService.saveCache(cacheService.cacheFilename, cacheService.cache);
                            cacheService.closeCache(cacheService.cacheFilename);
                            cacheService.openCache(cacheFile, false);
                        }
                    }
                } else {
                    cacheService.openCache(cacheFile, false);
                }
            }
            // A per-activity cache file is merged into the shared cache by AudioCacheLoader,
            // unless isCacheMerged reports it done or it is the very file already open.
            String mergeFile = "Audio607624_cache.dat";
            if (mergeFile.length() > 0 && !AudioCacheService.isCacheMerged(cacheService, mergeFile)
                    && !mergeFile.equals(cacheService.cacheFilename)) {
                // Merge this activity's cache file into the shared cache and delete it
                Intent intent = new Intent(cacheService, AudioCacheLoader.class);
                intent.putExtra("com.rentafen.khachiaa.Nasser.AlQatami.extra.FILENAME", mergeFile);
                intent.putExtra("com.rentafen.khachiaa.Nasser.AlQatami.extra.MERGE_AND_DELETE", true);
                cacheService.startService(intent);
            }
            // Each connection starts a fresh CacheSyncTask to reconcile cache records with files
            // and playback state. Its activity field must be set before execute, because
            // doInBackground reads everything through it.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio607624.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Clearing the flag means onStop will not unbind a connection that is already gone.
            audioCacheBound = false;
            trackLoader = null;
        }
    };
    private AudioCacheService audioCacheService;
    /**
     * Holds a sound request while a permission dialog or the write-settings screen is open; -1
     * means none. Every ending, whether granted, denied or cancelled, resets both fields to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private boolean titleBlinkVisible = false;
    /**
     * Each run flips the current-time view's visibility. startTitleBlink posts it through the
     * BlinkTask's handler, and stopTitleBlink stops it and forces the view back to visible.
     */
    private BlinkTask titleBlinker = new BlinkTask(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });
    /**
     * Created when the activity is constructed, so it posts to the main thread; fetch callbacks
     * use it to touch dialogs and fields from the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * True only for a non-null URL that differs from lastFailedUrl. A stream whose previous
     * metadata request failed is then shown with empty info instead of being asked again.
     */
    private boolean isNewFailedUrl(String url) {
        return url != null && !url.equals(lastFailedUrl);
    }
    /**
     * Polls the service position once a second while it plays. It stops reposting itself once
     * isPlaying turns false, and updatePlayerUi posts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            int position;
            if (audioService != null && seekBar != null) {
                position = audioService.getCurrentPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(this, 1000);
                }
            }
        }
    };

    /**
     * Builds the analytics event name from the lowercased category, giving "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Only fully writable storage (MEDIA_MOUNTED) counts. Read-only storage fails this check,
     * unlike the media check in CacheSyncTask.
     */
    private static boolean isStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(
                R.string.Audio607624_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return EVENT_CATEGORY;
    }

    /**
     * Parent class names come from the shared activity_000_classes resource array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        Resources resources = getResources();
        return resources.getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with the "material" key.
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
    int defaultTitleId = -1;
    private Toast toast = null;
    private int normalColor = 0xdfffffff;
    private int accentColor = 0xdfffffff;

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    private boolean audioCacheBound;
    private boolean playlistExpandable;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean retainedConfig;
    private int displayRotation = -1;
    private int autoPlayTrack  = -1;

    /**
     * Only the write-settings return is handled. resultCode is not consulted; the grant is read
     * back from canWriteSettings, and super runs for every request code.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    // Resumes the held sound request, which then goes on to the storage-permission
                    // step in requestSetSound.
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                        requestSetSound(pendingRequestCode, pendingTrackIndex);
                    }
                } else {
                    // A refused grant drops the held request, so a later grant elsewhere cannot
                    // replay it.
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play always hands this activity's playlist to the service first, replacing
                    // whatever it held, then asks it to play this playlist's current index, or 0
                    // when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    intent.putExtra("com.rentafen.khachiaa.Nasser.AlQatami.extra.TRACK_INDEX",
                            (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.rentafen.khachiaa.Nasser.AlQatami.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // Prev and next control the service only while it plays this playlist. Otherwise
                // they move this playlist's cursor and repaint the list, leaving other playback
                // untouched.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }

            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                .show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between two modes, and each change shows a toast confirming the
                // new mode.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its
                // own toast.
                Playlist.RepeatMode currentMode = getRepeatMode();
                switch (currentMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    @Override
    public void onItemClick(int position) {
        // A negative adapter position, such as RecyclerView.NO_POSITION (-1), is ignored.
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's item id is the track position and its group id is the action: 6 info, 1
     * ringtone, 2 notification, 3 alarm, 4 share. onContextItemSelected decodes both, so the two
     * methods must keep these numbers in step.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu contextMenu, int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    contextMenu.setHeaderTitle(item.title);
                    contextMenu.add(6, position, Menu.NONE,
                            R.string.audio_context_menu_track_info);
                } else {
                    contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                // The ringtone entry is offered only when the device reports a phone type, as
                // checked by hasCellularRadio.
                if (ringtoneEnabled && hasCellularRadio()) {
                    contextMenu.add(1, position, Menu.NONE,
                            R.string.audio_context_menu_ringtone);
                }
                if (notificationEnabled) {
                    contextMenu.add(2, position, Menu.NONE,
                            R.string.audio_context_menu_notification_sound);
                }
                if (alarmEnabled) {
                    contextMenu.add(3, position, Menu.NONE,
                            R.string.audio_context_menu_alarm_sound);
                }
                if (shareEnabled) {
                    contextMenu.add(4, position, Menu.NONE,
                            R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        AudioItem item;
        Intent loadIntent;
        // The item id carries the track index; an id of -1 is not treated as a track and goes to
        // the superclass.
        int trackIndex = menuItem.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(menuItem);
        }
        int groupId = menuItem.getGroupId();
        // The info entry only records the item and shows the wait dialog; the fetch itself starts
        // in onPrepareDialog for WAIT_DIALOG.
        if (groupId == 6) {
            if (playlist != null) {
                item = playlist.getItem(trackIndex);
                if (item != null) {
                    trackInfoItem = item;
                    showDialog(WAIT_DIALOG);
                }
            }
            return true;
        }
        switch (groupId) {
            case 1:
                // Each sound group needs WRITE_SETTINGS first. Without it the request is held and
                // the settings screen is offered, and onActivityResult resumes the request after
                // the user returns.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestSetSound(REQUEST_SET_RINGTONE, trackIndex);
                    } else {
                        requestWriteSettingsPermission(REQUEST_SET_RINGTONE, trackIndex);
                    }
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestSetSound(REQUEST_SET_NOTIFICATION_SOUND, trackIndex);
                    } else {
                        requestWriteSettingsPermission(REQUEST_SET_NOTIFICATION_SOUND, trackIndex);
                    }
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestSetSound(REQUEST_SET_ALARM_SOUND, trackIndex);
                    } else {
                        requestWriteSettingsPermission(REQUEST_SET_ALARM_SOUND, trackIndex);
                    }
                }
                break;
            case 4:
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        item = playlist.getItem(trackIndex);
                        if (item != null) {
                            // Share text for the chosen track comes from buildNowPlayingText, with
                            // the default title as fallback when the text is empty.
                            String nowPlaying = buildNowPlayingText(item);
                            if (nowPlaying.length() == 0) {
                                nowPlaying = getString(R.string.listening_to,
                                        DefaultTitles.getTitle(this, defaultTitleId));
                            }
                            shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                .show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            default:
                switch (groupId) {
                    // Group 11 downloads a non-live track and plays it when the download is done.
                    // A PLAY intent for AudioService carries the track index, playlist id, manager
                    // prefix, title and a PendingIntent that reloads the saved playlist; it is
                    // then wrapped in a PendingIntent that goes to the cache service.
                    case 11:
                        if (playlist != null) {
                            item = playlist.getItem(trackIndex);
                            if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                                // With flags 0, PendingIntent.getService returns the existing
                                // object when the request code and intent match, keeping its old
                                // extras, so each PendingIntent takes a fresh id from the
                                // generator.
                                int requestCode = Audio607624_IdGenerator.nextId();
                                Playlist currentPlaylist = playlist;
                                String title = item.title;
                                Intent serviceReceiverIntent = new Intent(
                                        "com.rentafen.khachiaa.Nasser.AlQatami.audio.action.PLAY", null,
                                        this, AudioService.class);
                                serviceReceiverIntent.putExtra(
                                        "com.rentafen.khachiaa.Nasser.AlQatami.extra.TRACK_INDEX", trackIndex);
                                serviceReceiverIntent.putExtra(
                                        "com.rentafen.khachiaa.Nasser.AlQatami.extra.PLAYER_TYPE", 0);
                                if (currentPlaylist != null) {
                                    serviceReceiverIntent.putExtra(
                                            "com.rentafen.khachiaa.Nasser.AlQatami.extra.PLAYLIST_ID",
                                            currentPlaylist.id);
                                }
                                serviceReceiverIntent.putExtra(
                                        "com.rentafen.khachiaa.Nasser.AlQatami.extra.PLAYLIST_MANAGER_PREFIX",
                                        Audio607624_PlaylistManager.getPrefsNamePrefix());
                                if (title != null && !title.isEmpty()) {
                                    serviceReceiverIntent.putExtra(
                                            "com.rentafen.khachiaa.Nasser.AlQatami.extra.TITLE", title);
                                }
                                loadIntent = Audio607624_PlaylistManager.createLoadIntent(this,
                                        "Audio607624_playlist.json");
                                serviceReceiverIntent.putExtra(
                                        "com.rentafen.khachiaa.Nasser.AlQatami.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this,
                                                Audio607624_IdGenerator.nextId(),
                                                loadIntent, 0));
                                PendingIntent pendingIntent = PendingIntent.getService(this,
                                        requestCode, serviceReceiverIntent, 0);
                                if (pendingIntent == null) {
                                    Toast.makeText(this,
                                            R.string.error_unable_to_start_audio_service,
                                            Toast.LENGTH_LONG).show();
                                } else {
                                    // Uses the bound cache service directly when present.
                                    // Otherwise it sends a DOWNLOAD intent with AUTOPLAY set,
                                    // which starts the cache service if needed.
                                    if (audioCacheService != null) {
                                        audioCacheService.download(item.uri, false, true,
                                                pendingIntent);
                                    } else {
                                        Intent downloadIntent = new Intent(
                                                "com.rentafen.khachiaa.Nasser.AlQatami.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra(
                                                "com.rentafen.khachiaa.Nasser.AlQatami.extra.FROM_URI", item.uri);
                                        downloadIntent.putExtra(
                                                "com.rentafen.khachiaa.Nasser.AlQatami.extra.AUTOPLAY", true);
                                        downloadIntent.putExtra(
                                                "com.rentafen.khachiaa.Nasser.AlQatami.extra.AUTOPLAY_INTENT",
                                                pendingIntent);
                                        startService(downloadIntent);
                                    }
                                    getEventName();
                                    getActivityTitleForAnalytics();
                                }
                            }
                        }
                        break;
                    // Group 12 queues the same kind of download without autoplay, through either
                    // the bound service or a DOWNLOAD intent.
                    case 12:
                        if (playlist != null) {
                            item = playlist.getItem(trackIndex);
                            if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                                if (audioCacheService == null) {
                                    loadIntent = new Intent(
                                            "com.rentafen.khachiaa.Nasser.AlQatami.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    loadIntent.putExtra("com.rentafen.khachiaa.Nasser.AlQatami.extra.FROM_URI",
                                            item.uri);
                                    loadIntent.putExtra("com.rentafen.khachiaa.Nasser.AlQatami.extra.AUTOPLAY",
                                            false);
                                    startService(loadIntent);
                                } else {
                                    audioCacheService.startDownload(item.uri);
                                }
                            }
                        }
                        break;
                    // Group 13 cancels only a QUEUED or DOWNLOADING entry. The FileDownloader
                    // CANCEL intent carries the uri, the request time and the open cache file's
                    // name.
                    case 13:
                        if (playlist != null) {
                            if (audioCacheService != null) {
                                item = playlist.getItem(trackIndex);
                                if (item != null) {
                                    AudioCacheService cacheService = audioCacheService;
                                    String uri = item.uri;
                                    if (cacheService.cache != null && uri != null && uri.length() > 0) {
                                        CacheItem.CacheItemState state = cacheService.cache.getState(uri);
                                        if (state == CacheItem.CacheItemState.QUEUED
                                                || state == CacheItem.CacheItemState.DOWNLOADING) {
                                            Intent cancelIntent = new Intent(
                                                    "com.rentafen.khachiaa.Nasser.AlQatami.FileDownloader.action.CANCEL",
                                                    null, cacheService.getApplicationContext(),
                                                    FileDownloader.class);
                                            cancelIntent.putExtra(
                                                    "com.rentafen.khachiaa.Nasser.AlQatami.extra.FROM_URI", uri);
                                            cancelIntent.putExtra(
                                                    "com.rentafen.khachiaa.Nasser.AlQatami.extra.TIMESTAMP",
                                                    System.currentTimeMillis());
                                            cancelIntent.putExtra(
                                                    "com.rentafen.khachiaa.Nasser.AlQatami.extra.AUDIO_CACHE_FILENAME",
                                                    cacheService.cacheFilename);
                                            cacheService.startService(cancelIntent);
                                        }
                                    }
                                }
                            }
                        }
                        break;
                    // Groups 14 and 15 both play the chosen track through playTrackAt.
                    case 14:
                    case 15:
                        playTrackAt(trackIndex);
                        getEventName();
                        getActivityTitleForAnalytics();
                        break;
                    // Group 16 pauses only when this track is the current one in the service's
                    // matching playlist; any other track is left alone.
                    case 16:
                        if (audioService != null && playlist != null) {
                            boolean isPlayingThisTrack = playlist.isSameAs(audioService.getPlaylist())
                                    && playlist.isCurrentIndex(trackIndex);
                            if (isPlayingThisTrack) {
                                audioService.retryCount = 0;
                                audioService.setShouldResume(false);
                                Intent newIntent = new Intent(audioService.getPauseAction(), null, this,
                                        audioService.getClass());
                                startService(newIntent);
                            }
                        }
                        break;
                    // Group 17 stops under the same rule as pause: same playlist and current
                    // index.
                    case 17:
                        if (audioService != null && playlist != null) {
                            boolean isPlayingThisTrack = playlist.isSameAs(audioService.getPlaylist())
                                    && playlist.isCurrentIndex(trackIndex);
                            if (isPlayingThisTrack) {
                                audioService.retryCount = 0;
                                audioService.setShouldResume(false);
                                Intent newIntent = new Intent(audioService.getStopAction(), null, this,
                                        audioService.getClass());
                                startService(newIntent);
                            }
                        }
                        break;
                    // Group 18 rewinds the track's saved position to 0. It seeks the player as
                    // well when this track is the one playing, otherwise it updates only the cache
                    // record, and it repaints the list when either happened.
                    case 18:
                        if (audioService != null && playlist != null) {
                            boolean repaint = false;
                            boolean isPlayingThisTrack = playlist.isSameAs(audioService.getPlaylist())
                                    && playlist.isCurrentIndex(trackIndex);
                            if (isPlayingThisTrack) {
                                audioService.retryCount = 0;
                                audioService.setShouldResume(false);
                                audioService.seekTo(0);
                                if (audioCacheService != null) {
                                    audioCacheService.setPlaybackPosition(playlist.getUri(trackIndex), 0);
                                }
                                repaint = true;
                            } else if (audioCacheService != null) {
                                audioCacheService.setPlaybackPosition(playlist.getUri(trackIndex), 0);
                                repaint = true;
                            }
                            if (repaint) {
                                RecyclerView.Adapter adapter = playlistView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                        break;
                    // Group 19 deletes the cached download through the bound service, or through a
                    // DELETE intent when the service is not bound.
                    case 19:
                        if (playlist != null) {
                            item = playlist.getItem(trackIndex);
                            if (item != null) {
                                if (audioCacheService == null) {
                                    loadIntent = new Intent(
                                            "com.rentafen.khachiaa.Nasser.AlQatami.AudioCache.action.DELETE", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    loadIntent.putExtra("com.rentafen.khachiaa.Nasser.AlQatami.extra.FROM_URI",
                                            item.uri);
                                    startService(loadIntent);
                                } else {
                                    audioCacheService.deleteDownload(item.uri);
                                }
                            }
                        }
                        break;
                    default:
                        // Groups not listed here go to the superclass, so its own context items
                        // still work.
                        return super.onContextItemSelected(menuItem);
                }
                break;
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The local broadcast manager must exist before onStart registers the receivers with it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio607624_activity_title);
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated root keeps the id from its own layout instead of taking
            // the stub's.
            stub.setInflatedId(View.NO_ID);
            // The controls are inflated into the stub before any of the button lookups below run.
            View music_controls = stub.inflate();
            if (music_controls == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Every control is optional; a missing id just leaves that control without a listener.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The recycler is used without a null check here and in later methods, so the layout must
        // contain R.id.recycler.
        playlistView = findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        // Looked up once per instance; -1 marks the value as not yet known.
        if (defaultTitleId == -1) {
            defaultTitleId = DefaultTitles.getDefaultTitleId(this);
        }

        boolean trackInfoPending;
        // A saved trackInfoItem means a fetch was running, so trackInfoPending is set and the
        // fetch can be started again from that item when the wait dialog is prepared.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean(BUNDLE_SHOWING_TRACK_INFO);
            showingTrackInfo = trackInfoPending;
            lastFailedUrl = savedInstanceState.getString(BUNDLE_LAST_BAD_7_HTML);
            trackInfoItem = savedInstanceState.getParcelable(BUNDLE_GETTING_TRACK_INFO);
            if (trackInfoItem != null) {
                trackInfoPending = true;
            }
            trackTitleInfo = savedInstanceState.getString(BUNDLE_TRACK_INFO_TITLE);
            trackAlbumInfo = savedInstanceState.getString(BUNDLE_TRACK_INFO_ALBUM);
            trackArtistInfo = savedInstanceState.getString(BUNDLE_TRACK_INFO_ARTIST);
            trackYearInfo = savedInstanceState.getString(BUNDLE_TRACK_INFO_YEAR);
            trackShoutcastInfo = savedInstanceState.getString(BUNDLE_TRACK_INFO_SHOUTCAST);
            trackDescriptionInfo = savedInstanceState.getString(BUNDLE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(BUNDLE_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(BUNDLE_STATUS_TEXT);
            // Restores the last title text, which may be a track name or an error message.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressActive = savedInstanceState.getBoolean(BUNDLE_REFRESH_ACTION_PENDING);
            refreshNeeded = savedInstanceState.getBoolean(BUNDLE_REFRESH_ACTION_VISIBLE);
            playlistExpandable =  savedInstanceState.getBoolean(BUNDLE_PLAYLIST_EXPANDABLE);
        } else {
            trackInfoPending = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the launching intent has no AutoPlayTrack extra.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // When no load is already running, the playlist is either loaded from its JSON file by the
        // manager service (expandable case) or built right here from the four string arrays.
        if (!Audio607624_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable) {
                /* Load the saved playlist in a background service */
                refreshNeeded = true;
                // Passed as MAX_AGE_MILLISECS. It is 0 while a track info dialog is shown or
                // pending, and one day otherwise.
                long fileAge = 0L;
                if (!showingTrackInfo && !trackInfoPending) {
                    fileAge = DateUtils.DAY_IN_MILLIS;
                }
                requestPlaylistLoad(fileAge);
            } else {

                // Inline build: the four arrays must all exist and have equal lengths, otherwise
                // the expander gets no items but still finishes. For example, three entries in
                // each array give three AudioItems in array order.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio607624/playlist_0";
                expander.state = Playlist.PlaylistExpander.ExpanderState.STARTED;
                Resources resources = getResources();
                String[] files = resources.getStringArray(
                        R.array.Audio607624_track_files);
                String[] titles = resources.getStringArray(
                        R.array.Audio607624_track_titles);
                String[] descriptions = resources.getStringArray(
                        R.array.Audio607624_track_descriptions);
                String[] typeStrings = resources.getStringArray(
                        R.array.Audio607624_track_types);
                expander.items = null;
                expander.state = Playlist.PlaylistExpander.ExpanderState.STARTED;
                expand:
                {
                    if (files != null && titles != null && descriptions != null &&
                            typeStrings != null && (files.length == titles.length) &&
                            (files.length == descriptions.length) &&
                            (files.length == typeStrings.length)) {
                        expander.items = new ArrayList<>(files.length);
                        int numFiles = files.length;
                        for (int i = 0; i < numFiles; i++) {
                            if (expander.state == Playlist.PlaylistExpander.ExpanderState.CANCELLED) {
                                break expand;
                            }
                            String filename = files[i];
                            // Enum valueOf throws IllegalArgumentException when a type string is
                            // not exactly a Type constant name.
                            AudioItem.Type type = AudioItem.Type
                                    .valueOf(typeStrings[i]);
                            AudioItem.Builder builder
                                    = new AudioItem.Builder();
                            builder.uri = filename;
                            builder.title = titles[i];
                            builder.description = descriptions[i];
                            builder.type = type;
                            AudioItem item = builder.build();
                            expander.items.add(item);
                        }
                    }
                    expander.timestamp = System.currentTimeMillis();
                    expander.state = Playlist.PlaylistExpander.ExpanderState.FINISHED;
                }
                // The modes come from the saved preferences, so a freshly built playlist keeps the
                // user's shuffle and repeat choice.
                expander.creationType = Playlist.CreationType.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshPlaylistView();
            }
        } else {
            // A load is already running. Only the flags are set here, and the result arrives
            // through PlaylistManagerReceiver.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this);
                refreshNeeded = playlistExpandable;
            }
            // Shows the refresh progress, or holds it in progressActive until the menu exists.
            if (Audio607624_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        /* Volume rocker controls media volume */
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        /* Load ads */
        AdManager.loadAd(this, findViewById(R.id.contentAdLayout));

        // Records the rotation at creation.
        WindowManager window = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = window.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Color.WHITE asks applyColorTheme to take its colours from the toolbar theme;
        // onToolbarSwatchReady later repeats this with the found accent.
        applyColorTheme(Color.WHITE);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case TRACK_INFO_DIALOG:
                // The view is inflated once per dialog creation and kept so that onPrepareDialog
                // can refill it on every show.
                trackInfoView = LayoutInflater.from(this)
                        .inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                dialog = builder
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // Both closing paths clear the flag, so a recreated activity does
                                // not reopen the dialog.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case WAIT_DIALOG:
                // The spinner is indeterminate because the fetch reports no progress.
                dialog = new ProgressDialog(this);
                String message = getString(R.string.getting_track_info);
                ((ProgressDialog) dialog).setMessage(message);
                ((ProgressDialog) dialog).setIndeterminate(true);
                ((ProgressDialog) dialog)
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                // Acts only while a task exists. After the fetch finishes, the
                                // result path removes the dialog instead.
                                if (trackInfoTask != null) {
                                    trackInfoTask.cancel(true);
                                    trackInfoTask = null;
                                    trackInfoItem = null;
                                    removeDialog(WAIT_DIALOG);
                                }
                            }
                        });
                break;

            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);


        // The share action is pinned to the toolbar with its own icon, or removed entirely when
        // disabled.
        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if ( item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only for expandable playlists, and a pending progressActive is
        // replayed now that the item exists.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressActive) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running info fetch so its callback does not post dialog work to a destroyed
     * activity.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled = false;
        int playlistLocation;

        switch (menuItem.getItemId()) {
            // Shows the no_current_track toast and does not scroll the list.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // The scroll position is saved first, so the rebuilt list can return to it through
            // restoreListScroll.
            case R.id.refresh:
                saveListScroll();
                expandPlaylistFromResources();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_off:
                // The repeat options require a playlist, unlike the shuffle options, which also
                // work without one.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            // Prefers what the service is actually playing: its now-playing text unless that
            // equals the no_track string, plus the item's uri when it is shareable. With title T
            // and shareable uri U, the text is the listening_to string for T, a space, then U.
            // Without a prepared player the activity's current item is used, and empty text falls
            // back to the default title.
            case R.id.share:
                String nowPlaying = "";
                String trackUrl;
                if (audioService != null && audioService.isPrepared()) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0 &&
                            ! nowPlayingText.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, nowPlayingText);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (audioItem.hasShareableUri()) {
                            if (nowPlaying.length() > 0) {
                                nowPlaying += " ";
                            }
                            trackUrl = audioItem.uri;
                            nowPlaying += trackUrl;
                        }
                    }
                } else if (playlist != null) {
                    playlistLocation = playlist.getCurrentIndex();
                    if (playlistLocation != -1) {
                        nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
                    }
                }
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to,
                            DefaultTitles.getTitle(this, defaultTitleId));
                }
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(shareIntent);
                handled = true;
                break;
            case R.id.stop:
                // Stop is reported as handled even when no service is connected.
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(menuItem);
        }
        return handled;
    }

    @Override
    public void onPause() {
        super.onPause();
        saveListScroll();
        retainedConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        View artistHeading, albumHeading, yearHeading, shoutcastHeading, descriptionHeading;
        View artistLine, albumLine, yearLine, shoutcastLine, descriptionLine;
        TextView titleTextView, artistTextView, albumTextView;
        TextView yearTextView, shoutcastTextView, descriptionTextView;

        switch (id) {
            case TRACK_INFO_DIALOG:
                // Runs on every showDialog. It fills each field and hides the heading, divider
                // line and text of any field that is null or empty, so rows from a previous track
                // never show.
                if (showingTrackInfo && trackInfoView != null) {
                    titleTextView = trackInfoView.findViewById(R.id.title_text);
                    if (titleTextView != null) {
                        if (trackTitleInfo != null && trackTitleInfo.length() > 0) {
                            titleTextView.setText(trackTitleInfo);
                        } else {
                            titleTextView.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    artistLine = trackInfoView.findViewById(R.id.artist_line);
                    artistTextView = trackInfoView.findViewById(R.id.artist_text);
                    if ((trackArtistInfo != null) && (trackArtistInfo.length() > 0)) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setText(trackArtistInfo);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setVisibility(View.GONE);
                        }
                    }
                    albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    albumLine = trackInfoView.findViewById(R.id.album_line);
                    albumTextView = trackInfoView.findViewById(R.id.album_text);
                    if ((trackAlbumInfo != null) && (trackAlbumInfo.length() > 0)) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setText(trackAlbumInfo);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setVisibility(View.GONE);
                        }
                    }
                    yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    yearLine = trackInfoView.findViewById(R.id.year_line);
                    yearTextView = trackInfoView.findViewById(R.id.year_text);
                    if ((trackYearInfo != null) && (trackYearInfo.length() > 0)) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setText(trackYearInfo);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setVisibility(View.GONE);
                        }
                    }
                    shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    shoutcastTextView = trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackShoutcastInfo != null) && (trackShoutcastInfo.length() > 0)) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(trackShoutcastInfo);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setVisibility(View.GONE);
                        }
                    }
                    descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    descriptionTextView = trackInfoView.findViewById(R.id.description_text);
                    if ((trackDescriptionInfo != null) && (trackDescriptionInfo.length() > 0)) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setText(trackDescriptionInfo);
                            descriptionTextView.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after layout, when the scroll view
                            // can reach the saved offset.
                            final ScrollView scrollView =
                                    trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            // The fetch starts here, each time the wait dialog is prepared, for the item in
            // trackInfoItem. Live streams use ShoutcastInfoTask, packaged assets use
            // AssetInfoTask, and anything else uses UrlInfoTask.
            case WAIT_DIALOG:
                final AudioItem currentInfoItem = trackInfoItem;
                if (currentInfoItem != null) {
                    if (currentInfoItem.type.isLiveStream()) {
                        // A stream whose last request failed skips the network and shows the
                        // dialog with empty info.
                        if (isNewFailedUrl(currentInfoItem.uri)) {
                            trackInfoItem = currentInfoItem;
                            ShoutcastInfoTask.Listener shoutcastInfoListener =
                                    new ShoutcastInfoTask.Listener() {
                                        @Override
                                        public void onShoutcastInfo(ShoutcastInfo info) {
                                            // A null or empty result records the URL as failed, so
                                            // the next request for it is answered without a fetch;
                                            // the dialog still opens with the title and
                                            // description.
                                            if (info == null || info == ShoutcastInfo.empty()) {
                                                lastFailedUrl = currentInfoItem.uri;
                                            }
                                            showTrackInfo(currentInfoItem, info);
                                        }
                                    };
                            ShoutcastInfoTask shoutcastInfoTask
                                    = new ShoutcastInfoTask(shoutcastInfoListener);
                            trackInfoTask = shoutcastInfoTask;
                            String[] trackUrls = { currentInfoItem.uri };
                            shoutcastInfoTask.execute(trackUrls);
                        } else {
                            showTrackInfo(currentInfoItem, ShoutcastInfo.empty());
                        }
                    } else {
                        trackInfoItem = currentInfoItem;
                        TrackInfoTask.Listener trackInfoListener = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(final AudioItem info) {
                                // Clears the fetch state in the task callback, then posts the
                                // dialog work to the main thread. Title, artist, album and year
                                // come from the fetched item, or from the playlist item when
                                // nothing was fetched, while the description always comes from the
                                // playlist item.
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(WAIT_DIALOG);
                                            AudioItem source = info != null ? info : currentInfoItem;
                                            trackTitleInfo = source.title;
                                            trackArtistInfo = source.artist;
                                            trackAlbumInfo = source.album;
                                            trackYearInfo = source.year;
                                            trackShoutcastInfo = "";
                                            trackDescriptionInfo = currentInfoItem.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(TRACK_INFO_DIALOG);
                                        }
                                    });
                                }
                            }
                        };
                        // Asset paths are relative to the playlist folder when one is set. For
                        // example, folder music and uri a.mp3 open music/a.mp3.
                        if (currentInfoItem.isAsset()) {
                            AssetInfoTask getLocalInfoTask = new AssetInfoTask(trackInfoListener);
                            trackInfoTask = getLocalInfoTask;
                            try {
                                String uriString = currentInfoItem.uri;
                                String folder = playlist.folder;
                                if (folder != null && !"".equals(folder)) {
                                    uriString = folder + "/" + uriString;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(uriString);
                                getLocalInfoTask.execute(afd);
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(currentInfoItem, ShoutcastInfo.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            UrlInfoTask getUrlInfoTask = new UrlInfoTask(trackInfoListener);
                            trackInfoTask = getUrlInfoTask;
                            String[] trackUrls = { currentInfoItem.uri };
                            getUrlInfoTask.execute(trackUrls);
                        }
                    }
                } else {
                    // Without an item there is nothing to fetch. The removal is posted so that it
                    // runs after the dialog being prepared has been shown.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(WAIT_DIALOG);
                            }
                        });
                    }
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item;
        SubMenu subMenu;
        // Checks the radio item that matches the current mode in each submenu, so the menu always
        // mirrors the saved preferences.
        item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode currentShuffleMode = getShuffleMode();
                int currentItemId = currentShuffleMode == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on;
                item = subMenu.findItem(currentItemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                int currentItemId = R.id.repeat_mode_off;
                switch (currentRepeatMode) {
                    case OFF:
                        currentItemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        currentItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        currentItemId = R.id.repeat_mode_all;
                        break;
                }
                item = subMenu.findItem(currentItemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case REQUEST_SET_RINGTONE:
                // The request code is the sound request that asked, which gives the sound type to
                // set.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_SET_NOTIFICATION_SOUND:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_SET_ALARM_SOUND:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The held request is cleared for every request code, whether granted, denied or
        // unrelated.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * On return from a stop, an expandable playlist is refreshed: EXPANDED status rebuilds it from
     * resources, SAVED reloads the file with a one-day max age, and other statuses leave it as it
     * is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Audio607624_PlaylistManager.loadStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylistFromResources();
            } else if (status == PlaylistStatus.SAVED) {
                requestPlaylistLoad(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // The flag marks a configuration change in progress; onPause clears it again.
        retainedConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        View scrollView;

        /* Save the track whose info is being obtained */
        if (trackInfoItem != null) {
            savedInstanceState.putParcelable(BUNDLE_GETTING_TRACK_INFO, trackInfoItem);
        }
        // Saved even when null, so a recreated activity forgets or keeps the failed URL exactly as
        // it was.
        savedInstanceState.putString(BUNDLE_LAST_BAD_7_HTML, lastFailedUrl);

        savedInstanceState.putBoolean(BUNDLE_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll is read only while the dialog shows. Otherwise no value is written, and
        // onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt(BUNDLE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        savedInstanceState.putString(BUNDLE_TRACK_INFO_TITLE, trackTitleInfo);
        savedInstanceState.putString(BUNDLE_TRACK_INFO_ALBUM, trackAlbumInfo);
        savedInstanceState.putString(BUNDLE_TRACK_INFO_ARTIST, trackArtistInfo);
        savedInstanceState.putString(BUNDLE_TRACK_INFO_YEAR, trackYearInfo);
        savedInstanceState.putString(BUNDLE_TRACK_INFO_SHOUTCAST, trackShoutcastInfo);
        savedInstanceState.putString(BUNDLE_TRACK_INFO_DESCRIPTION, trackDescriptionInfo);
        savedInstanceState.putBoolean(BUNDLE_REFRESH_ACTION_PENDING, progressActive);
        savedInstanceState.putBoolean(BUNDLE_REFRESH_ACTION_VISIBLE, refreshNeeded);
        savedInstanceState.putBoolean(BUNDLE_PLAYLIST_EXPANDABLE, playlistExpandable);
        savedInstanceState.putString(BUNDLE_STATUS_TEXT, statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        /* Read the preferred player type */
        playerType = PodcastPreferences.getPlayerType(this);

        /* If audio service is not bound, bind to it. This makes it possible to query the player */
        if (!audioServiceBound && !audioServiceStarted) {
            // Set before binding, so a second onStart before the connection arrives does not bind
            // again.
            audioServiceStarted = true;

            Intent intent = new Intent("com.rentafen.khachiaa.Nasser.AlQatami.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.rentafen.khachiaa.Nasser.AlQatami.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            // audioCacheBound takes bindService's return value, true when the bind was accepted,
            // so onStop unbinds even if the connection never arrives.
            audioCacheBound = bindService(new Intent(this, AudioCacheService.class),
                    cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        /* Register message receivers for local broadcasts */
        if (audioServiceReceiver == null) {
            // Each receiver is registered only while its field is null; onStop unregisters it and
            // sets the field back to null, giving exactly one registration per start/stop cycle.
            IntentFilter audioServiceFilter =
                    new IntentFilter("com.rentafen.khachiaa.Nasser.AlQatami.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.rentafen.khachiaa.Nasser.AlQatami.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.rentafen.khachiaa.Nasser.AlQatami.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.rentafen.khachiaa.Nasser.AlQatami.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.rentafen.khachiaa.Nasser.AlQatami.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter setRingtoneFilter =
                    new IntentFilter("com.rentafen.khachiaa.Nasser.AlQatami.SetRingtoneService.RINGTONE_SET");
            setRingtoneFilter.addAction("com.rentafen.khachiaa.Nasser.AlQatami.SetRingtoneService.ERROR");
            setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter playlistManagerFilter =
                    new IntentFilter("com.rentafen.khachiaa.Nasser.AlQatami.Audio607624.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction(
                    "com.rentafen.khachiaa.Nasser.AlQatami.Audio607624.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction("com.rentafen.khachiaa.Nasser.AlQatami.Audio607624.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction("com.rentafen.khachiaa.Nasser.AlQatami.Audio607624.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction("com.rentafen.khachiaa.Nasser.AlQatami.Audio607624.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerFilter);
            }
        }

        /* Update the player controls */
        updatePlayerUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        /* Save the playlist file */
        if (playlistExpandable && !Audio607624_PlaylistManager.isBusySaving(this)) {
            // Saves only when the playlist is expandable and the manager is not already saving, so
            // two saves do not overlap.
            savePlaylistToFile();
        }
        if (cacheSyncTask != null) {
            // Cancelling stops the background scan between items through its isCancelled checks.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        /* Disconnect from the audio service, also when its connection has not arrived yet or was
           lost: each bind sets audioServiceStarted */
        if (audioServiceStarted) {
            // Unbinds whenever a bind was issued, even if the connection never arrived or was
            // lost.
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceStarted = false; // This allows re-binding to the audio service
        }
        if (audioCacheBound) {
            unbindService(cacheServiceConnection);
            audioCacheBound = false;
        }

        /* Unregister the local broadcast receivers */
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        /* Release the views that are looked up again when needed */
        trackTitleView = null;
        // Both views are looked up again on demand by updatePlayerUi and setTrackTitle.
        seekBar = null;

        // Also clears progressActive, so a refresh progress left pending is not replayed on the
        // next start.
        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int foundColor, int accent) {
        // A white swatch leaves the control bar background unchanged; the icons are re-tinted from
        // the accent either way.
        if (foundColor != Color.WHITE) {
            swatchColor = foundColor;
            LinearLayout controls = findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(swatchColor);
            }
        }
        applyColorTheme(accent);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Composes "title (artist, album, year)", dropping absent parts and appending the uri when
     * shareable, then wraps the result in listening_to. A track with no title uses its uri alone,
     * or an empty string if it has none. For example, title T, artist A and year Y with no album
     * give "T (A, Y)".
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlaying = "";
        if (item != null) {
            nowPlaying = item.title;
            if (nowPlaying == null || nowPlaying.length() == 0) {
                nowPlaying = item.uri;
                if (nowPlaying != null && nowPlaying.length() > 0) {
                    nowPlaying = item.uri;
                } else {
                    nowPlaying = "";
                }
            } else {
                boolean hasArtist = item.artist != null &&
                        item.artist.length() > 0;
                boolean hasAlbum = item.album != null &&
                        item.album.length() > 0;
                boolean hasYear = item.year != null &&
                        item.year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    nowPlaying += " (";
                    if (hasArtist) {
                        nowPlaying += item.artist;
                        if (hasAlbum) {
                            nowPlaying += ", " + item.album;
                        }
                        if (hasYear) {
                            nowPlaying += ", " + item.year;
                        }
                    } else if (hasAlbum) {
                        nowPlaying += item.album;
                        if (hasYear) {
                            nowPlaying += ", " + item.year;
                        }
                    } else if (hasYear) {
                        nowPlaying += item.year;
                    }
                    nowPlaying += ")";
                }
                if (item.hasShareableUri()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += item.uri;
                }
            }
        }

        nowPlaying = getString(R.string.listening_to, nowPlaying);
        return nowPlaying;
    }


    /**
     * Second step after WRITE_SETTINGS: storage write permission. With it, the sound is set at
     * once. Without it, the system request uses requestCode as its own code, so
     * onRequestPermissionsResult knows the sound type. A rationale dialog comes first when Android
     * says one should be shown.
     */
    private void requestSetSound(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        int permissionStatus =
                ContextCompat.checkSelfPermission(this,
                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionStatus != android.content.pm.PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                showPermissionDialog(message,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The click arrives later, so the code comes from
                                        // pendingRequestCode, which the cancel paths may already
                                        // have reset.
                                        ActivityCompat.requestPermissions(Audio607624.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{ android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        requestCode);
            }
        } else {
            switch (requestCode) {
                case REQUEST_SET_RINGTONE:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_SET_NOTIFICATION_SOUND:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_SET_ALARM_SOUND:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // An immediate success clears the held request, as the other exits do.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * The manager service reads the JSON file and reports PLAYLIST_LOADED or PLAYLIST_NOT_LOADED,
     * both handled in PlaylistManagerReceiver.
     */
    private void requestPlaylistLoad(long fileAge) {
        Intent intent = new Intent("com.rentafen.khachiaa.Nasser.AlQatami.Audio607624.PlaylistManager.action.LOAD", null,
                this, Audio607624_PlaylistManager.class);
        intent.putExtra("com.rentafen.khachiaa.Nasser.AlQatami.PlaylistManager.extra.FILENAME",
                "Audio607624_playlist.json");
        intent.putExtra("com.rentafen.khachiaa.Nasser.AlQatami.PlaylistManager.extra.MAX_AGE_MILLISECS", fileAge);
        startService(intent);
    }

    /**
     * Holds the request, then offers the system write-settings page for this package; the return
     * reaches onActivityResult with REQUEST_WRITE_SETTINGS.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.rentafen.khachiaa.Nasser.AlQatami"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * One click listener serves both OK and Cancel and tells them apart by which; closing without
     * a button goes to onCancelListener.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener onClickListener,
                                      DialogInterface.OnCancelListener onCancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create().show();
    }

    /**
     * A single Toast is reused, so fast mode changes replace its text instead of queueing toasts;
     * empty or null messages are skipped.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Color.WHITE asks for the toolbar theme's text colour, and any other colour is used as it is;
     * with no toolbar theme, white leaves normalColor unchanged. accentColor is the theme's
     * secondary text colour derived from normalColor, or normalColor itself. Transport icons and
     * time texts take normalColor, and the shuffle and repeat indicators take accentColor.
     */
    private void applyColorTheme(int paletteColor) {
        if (paletteColor == Color.WHITE) {
            int res = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (res != 0) {
                paletteColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, res));
                normalColor = paletteColor;
            }
        } else {
            normalColor = paletteColor;
        }
        accentColor = normalColor;
        int res = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (res != 0) {
            accentColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, res),
                    normalColor);
        }
        ImageView icon = findViewById(R.id.play);
        if (icon != null) {
            icon.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        icon = findViewById(R.id.pause);
        if (icon != null) {
            icon.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(normalColor);
        }
        textView = findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(normalColor);
        }
        icon = findViewById(R.id.prev);
        if (icon != null) {
            icon.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        icon = findViewById(R.id.next);
        if (icon != null) {
            icon.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        icon = findViewById(R.id.indicator_shuffle);
        if (icon != null) {
            icon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        icon = findViewById(R.id.indicator_repeat);
        if (icon != null) {
            icon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        textView = findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(normalColor);
        }
    }

    /**
     * Checks in order: writable storage, a playlist, a valid index, not a live stream, and a phone
     * radio for ringtones. Only then does SetRingtoneService receive the item, the playlist folder
     * and the RingtoneManager type; each failed check shows a toast.
     */
    private void setTrackAsSound(int trackIndex, int type) {
        if (isStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast
                                .makeText(
                                        this,
                                        getString(R.string.unable_to_set_live_stream,
                                                getSoundTypeName(type)),
                                        Toast.LENGTH_LONG).show();
                    } else if (!hasCellularRadio() && (type == RingtoneManager.TYPE_RINGTONE)) {
                        // Without a phone radio only the ringtone type is refused; notification
                        // and alarm sounds still go through.
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.rentafen.khachiaa.Nasser.AlQatami.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.rentafen.khachiaa.Nasser.AlQatami.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("com.rentafen.khachiaa.Nasser.AlQatami.SetRingtoneService.RINGTONE_TYPE",
                                type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.
                            error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Accepts only the three RingtoneManager types used in this class and throws for any other.
     */
    private String getSoundTypeName(int type) {
        int resId = 0;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(resId);
    }

    /**
     * Only PHONE_TYPE_NONE counts as having no radio; a missing TelephonyManager leaves the result
     * true.
     */
    private boolean hasCellularRadio() {
        boolean result = true;
        // Some tablets have no cellular radio
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            int phoneType = telephonyManager.getPhoneType();
            switch (phoneType) {
                case TelephonyManager.PHONE_TYPE_NONE:
                    result = false;
                    break;
            }
        }
        return result;
    }

    /**
     * Before Android M, writing system settings needs no runtime grant, so the result is true.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

    /**
     * The view is looked up lazily and kept; a missing view is skipped.
     */
    private void setTotalTime(String formattedTotalTime) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(formattedTotalTime);
        }
    }

    /**
     * Moves the playlist cursor first, then reads the item from the adapter. Nothing is sent to
     * the service when the adapter has no item at that position or the service is not connected,
     * although the cursor has still moved.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(position);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setShouldResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            intent.putExtra("com.rentafen.khachiaa.Nasser.AlQatami.extra.TRACK_INDEX", position);
            startService(intent);
            // Clearing the title view makes updatePlayerUi rewrite the title from the service's
            // now-playing text.
            trackTitleView = null;

            // When not bound, the same PLAY intent is used to bind, and onServiceConnected then
            // refreshes the UI; otherwise the refresh happens right away.
            if (!audioServiceBound) {
                audioServiceStarted = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlayerUi();
            }
        }
    }

    private void setCurrentTime(String formattedCurrentTime) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(formattedCurrentTime);
        }
    }

    /**
     * The text is stored in statusText even when the view is missing, so it is saved and restored
     * with the activity.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when playing is true and the
     * service plays this playlist.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    private void startTitleBlink() {
        if (titleBlinker != null) {
            BlinkTask blinker = titleBlinker;
            // The running flag keeps a second call from posting the runnable again while it is
            // already blinking.
            if (!blinker.running) {
                blinker.handler.postDelayed(blinker.runnable, blinker.delay);
                blinker.running = true;
            }
        }
    }

    /**
     * Does nothing until the current-time view has been looked up, since there is nothing to make
     * visible.
     */
    private void stopTitleBlink() {
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * There are two outcomes. If the service plays this playlist, the seek bar is enabled with the
     * duration as its maximum, the times and position are set, polling restarts, and the seek
     * listener is attached. Otherwise everything resets to 0:00 and the no_track title. The seek
     * bar is looked up on every call because onStop clears it.
     */
    void updatePlayerUi() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when the view was reset, no text exists, or it
                    // shows no_track, so an error message set by a broadcast stays visible.
                    if (trackTitleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    String formattedPosition;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        formattedPosition = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        formattedPosition = "0:00";
                    }
                    setCurrentTime(formattedPosition);
                    int duration = audioService.getDuration();
                    setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // The listener is attached again on each refresh, replacing the previous one.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // fromUser skips progress changes made by code. Seeking happens only for
                        // this playlist, but the time label follows the thumb either way.
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {}

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {}
                });
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            // No service, or another playlist, resets every control to its idle state.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopTitleBlink();
            RecyclerView.Adapter adapter = playlistView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    private void savePlaylistToFile() {
        Intent intent = new Intent("com.rentafen.khachiaa.Nasser.AlQatami.Audio607624.PlaylistManager.action.SAVE", null,
                this, Audio607624_PlaylistManager.class);
        intent.putExtra("com.rentafen.khachiaa.Nasser.AlQatami.PlaylistManager.extra.FILENAME",
                "Audio607624_playlist.json");
        // The playlist is handed over through a static setter, not as an extra; only the file name
        // travels in the intent.
        Audio607624_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Without a menu item the request is remembered in progressActive, and onCreateOptionsMenu
     * replays it.
     */
    void showRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressActive = false;
        } else {
            progressActive = true;
        }
    }

    void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressActive = false;
    }

    private void expandPlaylistFromResources() {
        /*
        Start a background service that builds the playlist from the track resources
        and saves it when done.
         */
        Intent intent = new Intent("com.rentafen.khachiaa.Nasser.AlQatami.Audio607624.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio607624_PlaylistManager.class);
        // An empty expander with this playlist's id and current modes becomes the manager's
        // current playlist before the service starts. The service gets the resource ids of the
        // four arrays and the file name, with save-after-expanding set.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio607624/playlist_0";
        expander.creationType = Playlist.CreationType.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio607624_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.rentafen.khachiaa.Nasser.AlQatami.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio607624_track_files);
        intent.putExtra("com.rentafen.khachiaa.Nasser.AlQatami.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio607624_track_titles);
        intent.putExtra("com.rentafen.khachiaa.Nasser.AlQatami.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio607624_track_descriptions);
        intent.putExtra("com.rentafen.khachiaa.Nasser.AlQatami.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio607624_track_types);
        intent.putExtra("com.rentafen.khachiaa.Nasser.AlQatami.PlaylistManager.extra.FILENAME",
                "Audio607624_playlist.json");
        intent.putExtra("com.rentafen.khachiaa.Nasser.AlQatami.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The result arrives as PLAYLIST_EXPANDED or ERROR in PlaylistManagerReceiver, and both
        // hide this progress.
        showRefreshAction();
    }

    /**
     * Creates the adapter on first use or gives the existing one the new playlist, then restores
     * the scroll and handles any pending auto-play.
     */
    private void refreshPlaylistView() {
        if (playlistView == null) {
            return;
        }
        boolean equalPlaylists = false;
        // Update the playlist view to show any updated data
        if (playlistView.getAdapter() == null) {
            playlistView.setAdapter(new PlaylistAdapter(this,
                    this, this, playlist));
        } else {
            PlaylistAdapter adapter =
                    (PlaylistAdapter) playlistView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListScroll();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                equalPlaylists = playlist.isSameAs(audioService.getPlaylist());
                // Auto-play starts only when the service is stopped, or paused on a different
                // playlist, so a session on this playlist is never restarted. autoPlayTrack is
                // cleared whether or not it played.
                if (audioService.isStopped() || (audioService.isPaused() && !equalPlaylists)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                equalPlaylists = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !equalPlaylists)) {
                    playTrackAt(0);
                }
            } else {
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * Hands newPlaylist to the service while keeping the service's current track. If the
     * activity's playlist differs from the service's in any field, the service's current item is
     * looked up in newPlaylist and becomes its current index. If the service's playlist is not the
     * same playlist as newPlaylist at all, the service is left untouched.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.getComparator();
                Playlist current = playlist;
                boolean objectsEqual = true;
                // Identical objects skip the field-by-field comparison and keep their indices as
                // they are.
                if (current != servicePlaylist) {
                    if (current instanceof Playlist) {
                        if (!EqualityUtils.equal(servicePlaylist.name, current.name)
                                || !EqualityUtils.equal(servicePlaylist.id, current.id)
                                || !EqualityUtils.equal(servicePlaylist.creationType, current.creationType)
                                || !EqualityUtils.equal(servicePlaylist.folder, current.folder)
                                || !EqualityUtils.equal(servicePlaylist.shuffleMode, current.shuffleMode)
                                || !EqualityUtils.equal(servicePlaylist.ownerClassName, current.ownerClassName)
                                || !EqualityUtils.equal(servicePlaylist.repeatMode, current.repeatMode)
                                || !EqualityUtils.equal(servicePlaylist.timestamp, current.timestamp)
                                || !EqualityUtils.equal(servicePlaylist.items, current.items)
                                || !EqualityUtils.equal(servicePlaylist.shuffleOrder, current.shuffleOrder)) {
                            objectsEqual = false;
                        }
                    } else {
                        objectsEqual = false;
                    }
                }
                if (!objectsEqual) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Find the service's current track in the new playlist
                    int pos = servicePlaylist.getCurrentIndex();
                    found:
                    {
                        // The service's own index is trusted only when the item there is the same
                        // track as the one playing. Otherwise the item is searched for, first by
                        // equals and then by case-insensitive uri. For example, a track at index 2
                        // in the service that sits at index 5 in newPlaylist makes 5 the current
                        // index.
                        if (pos == -1 || !AudioItem.sameTrack(servicePlaylist.getItem(pos),
                                audioService.getCurrentItem())) {
                            AudioItem currentItem = audioService.getCurrentItem();
                            if (currentItem != null) {
                                search:
                                {
                                    if (newPlaylist.items != null && currentItem != null) {
                                        int countItems = newPlaylist.items.size();
                                        for (pos = 0; pos < countItems; pos++) {
                                            if (currentItem.equals(newPlaylist.items.get(pos))) {
                                                break search;
                                            }
                                        }
                                    }
                                    pos = -1;
                                }
                                if (pos == -1) {
                                    String uri = currentItem.uri;
                                    if (newPlaylist.items != null && uri != null) {
                                        int countItems = newPlaylist.items.size();
                                        for (pos = 0; pos < countItems; pos++) {
                                            if (uri.equalsIgnoreCase(newPlaylist.items.get(pos).uri)) {
                                                break found;
                                            }
                                        }
                                        pos = -1;
                                    } else {
                                        pos = -1;
                                    }
                                }
                            } else {
                                pos = -1;
                            }
                        }
                    }
                    // A track not found leaves pos at -1, and the new playlist's current index
                    // stays as loaded.
                    if (newPlaylist.isValidIndex(pos)) {
                        newPlaylist.setCurrentIndex(pos);
                    }
                }
                // Carries the player state over so the new playlist reports the same state.
                newPlaylist.playerState = audioService.getState();
            }
            // A service without a playlist gets newPlaylist directly, with no matching done.
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * loadSavedShuffleMode defaults to SEQUENTIAL when nothing is saved, so the playlist and
     * service are consulted only when no preferences object is available.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadSavedShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadSavedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private SharedPreferences getPrefs() {
        SharedPreferences prefs =
                getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
        return prefs;
    }

    /**
     * The stored name goes through Enum.valueOf, which throws if it no longer matches a RepeatMode
     * constant.
     */
    private Playlist.RepeatMode loadSavedRepeatMode() {
        Playlist.RepeatMode repeatMode;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeString = prefs.getString(PREFS_KEY_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(modeString);
        } else {
            repeatMode = null;
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode loadSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeString =
                    prefs.getString(PREFS_KEY_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(modeString);
        } else {
            shuffleMode = null;
        }
        return shuffleMode;
    }

    /**
     * Applies the mode to the local playlist, reshuffling when turning it on, then to the
     * service's playlist. The service copies the local shuffle order when sizes agree, so both
     * follow one order; otherwise it shuffles on its own. For example, a 5-entry order and a
     * 5-item service list are copied, but a 6-item service list is reshuffled.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean succeeded = false;
                if (playlist != null) {
                    List<Integer> currentList = null;
                    if (playlist != null) {
                        currentList = playlist.shuffleOrder;
                        if (currentList != null) {
                            // An empty or null service item list also takes the copy, since there
                            // is no size to conflict with.
                            if ((servicePlaylist.items == null) ||
                                        (servicePlaylist.items.size() == 0) ||
                                        (playlist.shuffleOrder.size() ==
                                                servicePlaylist.items.size())) {
                                servicePlaylist.shuffleOrder =
                                        new ArrayList<>(playlist.shuffleOrder);
                                succeeded = true;
                            }
                        }
                    }
                }
                if (!succeeded) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREFS_KEY_PLAYLIST_MODE, shuffleMode.name());
                // commit writes synchronously, so the mode is on disk before the toast appears.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Updates the service, the local playlist, the icon and the saved preference; the toast shows
     * only for a non-empty message.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREFS_KEY_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * With nothing saved, the list scrolls to position 0.
     */
    private void restoreListScroll() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null ) {
            int listIndex = prefs.getInt(PREFS_KEY_SAVED_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListScroll() {
        if (layoutManager != null) {
            int listIndex =  layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, which is saved as 0.
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(PREFS_KEY_SAVED_LIST_INDEX, listIndex);
                    if (playlist != null) {
                        // Player state and current track are saved next to the scroll position;
                        // playerState must be non-null, since name() is called on it.
                        editor.putString(PREFS_KEY_SAVED_PLAYER_STATE, playlist.playerState.name());
                        editor.putInt(PREFS_KEY_SAVED_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Compares playlists, not playback state, so it is also true while the service is paused or
     * stopped with this playlist loaded.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Shuffle off shows the muted accent tint and shuffle on shows the full normal tint; any other
     * value falls back to the muted look.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode currentMode) {
        ImageButton indicatorButton = findViewById(R.id.indicator_shuffle);
        if (indicatorButton != null) {
            int iconColor;
            switch (currentMode) {
                case SEQUENTIAL:
                    indicatorButton.setImageDrawable(getResources().getDrawable(R.drawable.
                            ic_shuffle_black_24dp));
                    iconColor = accentColor;
                    break;
                case SHUFFLE:
                    iconColor = normalColor;
                    break;
                default:
                    indicatorButton.setImageDrawable(getResources().getDrawable(R.drawable.
                            ic_shuffle_black_24dp));
                    indicatorButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicatorButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF shows the plain repeat icon in the accent tint, ONE_TRACK shows the repeat-one icon, and
     * ALL_TRACKS shows the plain icon; both of the last two end in normalColor.
     */
    private void updateRepeatIcon(Playlist.RepeatMode currentMode) {
        ImageView repeatIndicator = findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            int iconColor;
            switch (currentMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.
                            ic_repeat_black_24dp));
                    iconColor = accentColor;
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.
                            ic_repeat_one_black_24dp));
                    iconColor = normalColor;
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.
                            ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this,
                            R.attr.colorPrimary));
                    iconColor = normalColor;
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.
                            ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Clears the fetch state at once, then posts the dialog work to the main thread. Artist, album
     * and year are always blank here; only the title, the stream block and the playlist
     * description are filled.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(WAIT_DIALOG);
                    // Usable stream info appends the current song to the title after a blank line
                    // and builds five lines: online or offline (from a non-zero status), current
                    // and unique listeners, peak, maximum and bitrate.
                    if (info != null && info != ShoutcastInfo.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        StringBuilder builder = new StringBuilder();
                        if (info.getSongTitle().length() > 0) {
                            trackTitleInfo = item.title + lineSeparator + lineSeparator
                                    + info.getSongTitle();
                        } else {
                            trackTitleInfo = item.title;
                        }
                        String extraInfo = builder
                                .append(Audio607624.this
                                        .getString(info.status != 0 ?
                                                R.string.metadata_status_online :
                                                R.string.metadata_status_offline))
                                .append(lineSeparator)
                                .append(Audio607624.this
                                        .getString(R.string.metadata_current_listeners,
                                                info.currentListeners, info.uniqueListeners))
                                .append(lineSeparator)
                                .append(Audio607624.this
                                        .getString(R.string.metadata_peak_listeners, info.peakListeners))
                                .append(lineSeparator)
                                .append(
                                        Audio607624.this.getString(R.string.metadata_max_listeners,
                                                info.maxListeners))
                                .append(lineSeparator)
                                .append(Audio607624.this
                                        .getString(R.string.metadata_bitrate, info.bitrate))
                                .toString();
                        trackShoutcastInfo = extraInfo;
                    } else {
                        trackTitleInfo = item.title;
                        trackShoutcastInfo = "";
                    }
                    trackArtistInfo = "";
                    trackAlbumInfo = "";
                    trackYearInfo = "";
                    trackDescriptionInfo = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    isNewFailedUrl(item.uri);
                }
            });
        }
    }

    /**
     * Ignores every broadcast while the service's playlist is not this one, so playback started
     * from another screen does not change these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.rentafen.khachiaa.Nasser.AlQatami.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.rentafen.khachiaa.Nasser.AlQatami.extra.STATE");
                intent.getIntExtra("com.rentafen.khachiaa.Nasser.AlQatami.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws for a missing or unknown state string.
                switch (AudioService.State.valueOf(state)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // Stopping resets the position and blinking, and blanks the title unless it
                    // already shows no_track.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        if (statusText != null &&
                                ! statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;
                    // Pausing shows the play button and starts the current-time blink, which
                    // Preparing, Stopped and Playing all stop.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startTitleBlink();
                        break;
                }
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // Position updates only move an existing seek bar; one cleared by onStop is not looked
            // up again here.
            if ("com.rentafen.khachiaa.Nasser.AlQatami.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPos = intent.getIntExtra("com.rentafen.khachiaa.Nasser.AlQatami.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setCurrentTime(TimeFormatter.format(seekPos));
                }
                return;
            }
            if ("com.rentafen.khachiaa.Nasser.AlQatami.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText =
                        intent
                                .getStringExtra("com.rentafen.khachiaa.Nasser.AlQatami.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. A real title arriving while the service is stopped
                // is blanked, unless the view already shows no_track.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getState() == AudioService.State.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
                return;
            }
            if ("com.rentafen.khachiaa.Nasser.AlQatami.broadcast.TRACK_CHANGED".equals(action)) {
                return;
            }
            // Errors replace the title text, and updatePlayerUi keeps them until no_track or a
            // reset makes it rewrite the title.
            if ("com.rentafen.khachiaa.Nasser.AlQatami.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.rentafen.khachiaa.Nasser.AlQatami.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
                return;
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.rentafen.khachiaa.Nasser.AlQatami.SetRingtoneService.RINGTONE_SET".equals(action)) {
                return;
            }
            if ("com.rentafen.khachiaa.Nasser.AlQatami.SetRingtoneService.ERROR".equals(action)) {
                return;
            }
        }
    }

    /**
     * Receives the manager's results and installs each new playlist into the activity, the list
     * view and, when appropriate, the service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.rentafen.khachiaa.Nasser.AlQatami.Audio607624.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // alreadyPlaying is computed before the playlist is replaced: it is true when the
                // service has no playlist or holds the old one.
                final boolean alreadyPlaying = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));
                // The modes are read before the playlist is replaced, so the saved preferences
                // override whatever the loaded file held.
                Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                Playlist.ShuffleMode currentShuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio607624_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // The loaded playlist is written back at once, with the merged modes.
                    savePlaylistToFile();
                    // A service that was on the old playlist, or on none, is moved onto the new
                    // object, even when syncServicePlaylist did not do it.
                    if (alreadyPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    updatePlayerUi();
                    if (audioService != null && isPlayingThisPlaylist() &&
                            audioService.getState() == AudioService.State.Paused) {
                        startTitleBlink();
                    }
                }
                return;
            }

            // No usable saved file means the playlist is rebuilt from the resource arrays.
            if ("com.rentafen.khachiaa.Nasser.AlQatami.Audio607624.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylistFromResources();
                return;
            }
            if ("com.rentafen.khachiaa.Nasser.AlQatami.Audio607624.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                final boolean alreadyPlaying = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                Playlist.ShuffleMode currentShuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio607624_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (alreadyPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                // Progress is hidden even when the manager had no playlist to hand over.
                hideRefreshAction();
                return;
            }
            if ("com.rentafen.khachiaa.Nasser.AlQatami.Audio607624.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                return;
            }
            if ("com.rentafen.khachiaa.Nasser.AlQatami.Audio607624.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.rentafen.khachiaa.Nasser.AlQatami.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // Enum.valueOf throws on an unknown status name; only ERROR_EXPANDING hides
                    // the progress.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                    }
                }
                return;
            }
        }
    }
    /**
     * Reconciles cache records with the playlist on a background thread. A downloaded flag is
     * cleared when its file is missing, a DOWNLOADED state is confirmed or reset to NONE, QUEUED
     * downloads start when allowed, stale PLAYING or STREAMING entries become STOPPED, and the
     * playing track's entry is set to STREAMING, PLAYING or PAUSED. The boolean result tells
     * onPostExecute whether to repaint.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio607624 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // Without a playlist or cache service there is nothing to check, and false means no
            // repaint.
            if (activity.playlist == null || activity.audioCacheService == null) {
                return false;
            }
            String cacheState = Environment.getExternalStorageState();
            // Read-only storage counts as available here, because only the existence of files is
            // tested.
            boolean mediaAvailable = Environment.MEDIA_MOUNTED.equals(cacheState) ||
                    Environment.MEDIA_MOUNTED_READ_ONLY.equals(cacheState);
            boolean canDownload = ConnectivityChecker.isDownloadAllowed();
            boolean changed = false;
            if (activity.audioService != null) {
                // When another playlist is playing, alreadyPlaying is false, and every playing
                // check below fails whatever currentItem holds.
                boolean alreadyPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                AudioItem currentItem;
                if (alreadyPlaying) {
                    currentItem = activity.audioService.getCurrentItem();
                } else {
                    currentItem = AudioItem.empty();
                }
                int len = activity.playlist.size();
                // isCancelled is checked on every item, so onStop's cancel ends the scan between
                // items.
                for (int i = 0; i < len && !isCancelled(); i++) {
                    AudioItem item = activity.playlist.getItem(i);
                    if (item != null) {
                        String uriString = item.uri;
                        boolean playingThisItem = false;
                        if (currentItem != null && item.uri != null && currentItem.uri != null) {
                            playingThisItem =
                                    (AudioItem.normalizeUri(item.uri)
                                            .equalsIgnoreCase(
                                                    AudioItem.normalizeUri(currentItem.uri)));
                        }
                        if (activity.audioCacheService.hasItem(uriString)) {
                            CacheItem cacheItem =
                                    activity.audioCacheService.getItem(uriString);
                            if (cacheItem.downloaded) {
                                boolean fileExists = mediaAvailable && activity.audioCacheService != null &&
                                        cacheItem.filename != null && cacheItem.filename.length() > 0 &&
                                        (new File(activity.audioCacheService
                                                .getFilePath(cacheItem.filename))).exists();
                                if (!fileExists) {
                                    activity.audioCacheService.setDownloaded(uriString, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheItemState.DOWNLOADED) {
                                // A DOWNLOADED entry without the downloaded flag is settled either
                                // way: the flag is set when the file exists, otherwise the state
                                // becomes NONE.
                                boolean fileExists = mediaAvailable && activity.audioCacheService != null &&
                                        cacheItem.filename != null && cacheItem.filename.length() > 0 &&
                                        (new File(activity.audioCacheService
                                                .getFilePath(cacheItem.filename))).exists();
                                if (fileExists) {
                                    activity.audioCacheService.setDownloaded(uriString, true);
                                } else {
                                    activity.audioCacheService.setState(uriString, CacheItem.CacheItemState.NONE);
                                }
                                changed = true;
                            }
                            CacheItem.CacheItemState state = cacheItem.state;
                            if (canDownload && state == CacheItem.CacheItemState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.startDownload(item.uri);
                                }
                            } else if (state == CacheItem.CacheItemState.PLAYING ||
                                    state == CacheItem.CacheItemState.STREAMING) {
                                // A PLAYING or STREAMING record that is not the service's current
                                // track here is stale and becomes STOPPED.
                                if (!alreadyPlaying || !playingThisItem) {
                                    activity.audioCacheService.setState(uriString,
                                            CacheItem.CacheItemState.STOPPED);
                                    changed = true;
                                }
                            }
                        }
                        // The current track's state is set from the live player: STREAMING or
                        // PLAYING while it plays, PAUSED while paused.
                        if (alreadyPlaying && playingThisItem) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setState(uriString,
                                            CacheItem.CacheItemState.STREAMING);
                                    changed = true;
                                } else {
                                    activity.audioCacheService.setState(uriString,
                                            CacheItem.CacheItemState.PLAYING);
                                    changed = true;
                                }
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setState(uriString,
                                        CacheItem.CacheItemState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                // Without a connected player only the file checks run; no download is started and
                // no play state changes.
                int len = activity.playlist.size();
                boolean updated = false;
                for (int i = 0; i < len && !isCancelled(); i++) {
                    AudioItem item = activity.playlist.getItem(i);
                    if (item != null) {
                        String uriString = item.uri;
                        if (activity.audioCacheService.hasItem(uriString)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(uriString);
                            boolean fileExists;
                            if (cacheItem.downloaded) {
                                fileExists = mediaAvailable && activity.audioCacheService != null &&
                                        cacheItem.filename != null && cacheItem.filename.length() > 0 &&
                                        (new File(activity.audioCacheService
                                                .getFilePath(cacheItem.filename))).exists();
                                if (!fileExists) {
                                    activity.audioCacheService.setDownloaded(uriString, false);
                                    updated = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheItemState.DOWNLOADED) {
                                fileExists = mediaAvailable && activity.audioCacheService != null &&
                                        cacheItem.filename != null && cacheItem.filename.length() > 0 &&
                                        (new File(activity.audioCacheService
                                                .getFilePath(cacheItem.filename))).exists();

                                if (fileExists) {
                                    activity.audioCacheService.setDownloaded(uriString, true);
                                } else {
                                    activity.audioCacheService.setState(uriString,
                                            CacheItem.CacheItemState.NONE);
                                }
                                updated = true;
                            }
                        }
                    }
                }
                changed = updated;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {

        }

        @Override
        protected final void onPostExecute(Object o) {
            Boolean changed = (Boolean) o;
            if (!isCancelled() && changed && activity.playlistView != null) {
                RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

}
