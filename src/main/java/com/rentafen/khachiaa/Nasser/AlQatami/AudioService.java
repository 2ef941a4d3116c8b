/*
 * Plays one playlist's tracks with a MediaPlayer and reports state, track, text, position and
 * error changes as local broadcasts. Start intents drive it: a PLAY for a playlist it does not
 * hold stores the wanted id and index and sends the load intent, and the playlist manager's static
 * callbacks post the loaded playlist to the main thread, where takePlaylist plays it. startTrack
 * prepares asynchronously, onPrepared takes audio focus and starts, onCompletion asks the playlist
 * what follows, and errors retry the track before giving up. setState keeps state and the
 * playlist's playerState equal.
 */
package com.rentafen.khachiaa.Nasser.AlQatami;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * Plays the tracks of one playlist with a MediaPlayer. Screens bind to it through
 * {@link LocalBinder}, drive it with start intents and follow it through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
        AudioManager.OnAudioFocusChangeListener {

    /**
     * Preparing lasts from prepareAsync to onPrepared; Stopped also follows the end of the list
     * and a final error.
     */
    public enum State {
        Stopped, Preparing, Playing, Paused
    }

    /**
     * Each action, extra and broadcast name is this prefix plus a suffix, so receivers must build
     * the same full strings, such as PREFIX + "extra.STATE".
     */
    private static final String PREFIX = "com.rentafen.khachiaa.Nasser.AlQatami.";
    static final String ACTION_START = PREFIX + "audio.action.START";
    static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    /**
     * Extras sent: STATE_CHANGED has extra.STATE (a State name) and extra.PLAYER_TYPE;
     * NOW_PLAYING_TEXT_CHANGED has extra.NOW_PLAYING_TEXT; POSITION_CHANGED has
     * extra.SEEK_POSITION; ERROR has extra.ERROR_MESSAGE.
     */
    static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    /**
     * A track that fails is tried this many times more before the ERROR broadcast.
     */
    static final int MAX_RETRIES = 2;

    /**
     * The running service, for the playlist manager's static calls.
     */
    private static WeakReference<AudioService> running = new WeakReference<>(null);

    /**
     * Retries of the current track so far; screens reset it when they start a track.
     */
    public int retryCount;
    private final LocalBinder<AudioService> binder = new LocalBinder<>(this);
    private LocalBroadcastManager broadcastManager;
    /**
     * A new player is made for each track and is null after stop.
     */
    private MediaPlayer player;
    private Playlist playlist;
    private State state = State.Stopped;
    /**
     * True only from onPrepared until the next releasePlayer; seekTo, getCurrentPosition and
     * getDuration check it because the MediaPlayer rejects those calls before preparation.
     */
    private boolean prepared;
    private boolean streaming;
    /**
     * Set by a transient focus loss or setShouldResume, and cleared on each focus gain.
     */
    private boolean shouldResume;
    private AudioItem currentItem;
    /**
     * Set by a PLAY for a playlist not held yet; takePlaylist plays pendingTrackIndex once a
     * playlist with this id is handed over.
     */
    private String pendingPlaylistId;
    private int pendingTrackIndex = -1;

    /**
     * Called by the playlist manager on its worker thread once it has read a playlist.
     */
    static void onPlaylistLoaded(final Playlist loaded) {
        handOver(loaded);
    }

    /**
     * Called by the playlist manager on its worker thread once it has expanded a playlist.
     */
    static void onPlaylistExpanded(final Playlist expanded) {
        handOver(expanded);
    }

    /**
     * Posting to the main looper runs takePlaylist on the thread of the start commands and player
     * callbacks, never on the manager's worker thread. If no service is running when the post
     * runs, the playlist is dropped.
     */
    private static void handOver(final Playlist newPlaylist) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = running.get();
                if (service != null && newPlaylist != null) {
                    service.takePlaylist(newPlaylist);
                }
            }
        });
    }

    /**
     * A playlist that a PLAY waits for is played; a new copy of the playlist being played
     * replaces it, keeping the current track.
     */
    private void takePlaylist(Playlist newPlaylist) {
        // A waiting PLAY wins: the arrived playlist replaces the current one and play falls back
        // to the current or first track if the stored index is -1 or out of range.
        if (pendingPlaylistId != null && pendingPlaylistId.equals(newPlaylist.id)) {
            pendingPlaylistId = null;
            playlist = newPlaylist;
            play(pendingTrackIndex);
        } else if (playlist != null && playlist != newPlaylist && playlist.isSameAs(newPlaylist)) {
            // The current track is found in the copy by address, for example at index 5 when it
            // was at 3 before; if it is absent, the copy keeps its own current index.
            for (int i = 0; i < newPlaylist.size(); i++) {
                if (AudioItem.sameTrack(newPlaylist.getItem(i), currentItem)) {
                    newPlaylist.setCurrentIndex(i);
                    break;
                }
            }
            // setState only writes into the playlist it holds, so the state is carried over by
            // hand.
            newPlaylist.playerState = state;
            playlist = newPlaylist;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        running = new WeakReference<>(this);
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        // Only clears the reference if it still points here, so an older instance being destroyed
        // cannot wipe a newer one.
        if (running.get() == this) {
            running.clear();
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent gives a null action, which matches no branch.
        String action = intent == null ? null : intent.getAction();
        if (ACTION_PLAY.equals(action)) {
            // A missing index gives -1, which play turns into the current or first track.
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            // With no id, or the id of the held playlist, the held list plays at once.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                // Another playlist: have it loaded, and play once it is handed over.
                pendingPlaylistId = playlistId;
                pendingTrackIndex = index;
                PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
                if (loadIntent != null) {
                    try {
                        // The playlist is expected later through takePlaylist; without a load
                        // intent the id just waits for a handover.
                        loadIntent.send();
                    } catch (PendingIntent.CanceledException e) {
                        // A cancelled intent will never bring the playlist, so the wait is
                        // dropped.
                        pendingPlaylistId = null;
                    }
                }
            } else {
                play(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action)) {
            // When previous or advance returns false, the current track goes on untouched.
            if (playlist != null && playlist.previous()) {
                startTrack(playlist.getCurrentItem());
            }
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
                startTrack(playlist.getCurrentItem());
            }
        }
        // The system does not recreate a killed service from this return value unless intents are
        // still pending.
        return START_NOT_STICKY;
    }

    /**
     * Plays the track at index; the paused current track resumes. An index outside the list
     * plays the current track, or the first.
     */
    private void play(int index) {
        // An empty or missing playlist plays nothing and changes no state.
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        if (!playlist.isValidIndex(index)) {
            // Example: index -1 with current index 2 plays track 2; with no valid current index it
            // plays track 0.
            index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
        }
        AudioItem item = playlist.getItem(index);
        playlist.setCurrentIndex(index);
        // Resumes in place only when paused, prepared and on an equal item (equals compares every
        // field); in any other case the track is prepared from the start.
        if (state == State.Paused && prepared && item.equals(currentItem)) {
            player.start();
            setState(State.Playing);
        } else {
            startTrack(item);
        }
    }

    /**
     * Prepares item: a bundled asset (under the playlist's folder), the downloaded copy of a
     * remote file, or the remote address itself.
     */
    private void startTrack(AudioItem item) {
        // Releasing first keeps a single MediaPlayer alive and clears prepared.
        releasePlayer();
        currentItem = item;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        // Sent before opening the source, so screens show the new track even if preparing then
        // fails.
        broadcast(new Intent(BROADCAST_TRACK_CHANGED));
        Intent textIntent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        textIntent.putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", getNowPlayingText());
        broadcast(textIntent);
        try {
            if (item.isAsset()) {
                String path = item.uri;
                // An asset is looked up under the playlist's folder when one is set: folder
                // "music" and uri "a.mp3" open "music/a.mp3".
                if (playlist != null && playlist.folder != null && !"".equals(playlist.folder)) {
                    path = playlist.folder + "/" + path;
                }
                AssetFileDescriptor afd = getAssets().openFd(path);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                // The player holds its own reference to the descriptor, so it can be closed once
                // setDataSource returns.
                afd.close();
                streaming = false;
            } else {
                // Only remote files are looked up among complete downloads; a live stream, or a
                // file not downloaded yet, plays from its address.
                String downloaded = item.isDownloadable()
                        ? AudioCacheService.getDownloadedPath(this, item.uri) : null;
                streaming = downloaded == null;
                player.setDataSource(streaming ? item.uri : downloaded);
            }
            setState(State.Preparing);
            // Returns at once; onPrepared or onError follows later.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // A source that cannot be opened goes through the same retries as a player error.
            onPlaybackError();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Focus is requested each time a track is ready, before it starts.
        audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        mp.start();
        setState(State.Playing);
    }

    /**
     * The playlist decides what follows by its repeat and shuffle modes; with nothing left the
     * player stops.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // Each finished track resets the count, so the next one gets its own retries.
        retryCount = 0;
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.TRACK_ENDED)) {
            startTrack(playlist.getCurrentItem());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        onPlaybackError();
        // Returning true marks the error handled, so the MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    private void onPlaybackError() {
        // With MAX_RETRIES 2 a failing track is opened three times: the first try, then retries
        // with count 1 and 2; the third failure sends ERROR.
        if (retryCount < MAX_RETRIES && currentItem != null) {
            retryCount++;
            startTrack(currentItem);
            return;
        }
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(PREFIX + "extra.ERROR_MESSAGE", getString(R.string.error_playing_track,
                currentItem == null ? "" : currentItem.title));
        // stop broadcasts the Stopped state before the error message goes out.
        stop();
        broadcast(intent);
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            // Resumes only when the flag was set and the player is still paused; any gain clears
            // the flag.
            if (shouldResume && state == State.Paused) {
                player.start();
                setState(State.Playing);
            }
            shouldResume = false;
        } else if (state == State.Playing) {
            pause();
            shouldResume = focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT;
        }
    }

    /**
     * Whether playback paused by a short loss of audio focus starts again when focus returns.
     */
    public void setShouldResume(boolean shouldResume) {
        this.shouldResume = shouldResume;
    }

    private void pause() {
        // Only a playing track pauses; a PAUSE while preparing or stopped does nothing.
        if (state == State.Playing) {
            player.pause();
            setState(State.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        ((AudioManager) getSystemService(Context.AUDIO_SERVICE)).abandonAudioFocus(this);
        setState(State.Stopped);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        // Cleared even with no player, so a failed start never leaves prepared set.
        prepared = false;
    }

    private void setState(State newState) {
        state = newState;
        if (playlist != null) {
            // Keeps the held playlist's playerState equal to the service state.
            playlist.playerState = newState;
        }
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(PREFIX + "extra.STATE", newState.name());
        // This service always reports player type 0.
        intent.putExtra(PREFIX + "extra.PLAYER_TYPE", 0);
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        // An intent matches only filters holding all its categories, so receivers' filters must
        // list CATEGORY_DEFAULT.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    public void seekTo(int position) {
        // Ignored before preparation; the position is in ms and is broadcast after the seek is
        // requested.
        if (prepared) {
            player.seekTo(position);
            Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
            intent.putExtra(PREFIX + "extra.SEEK_POSITION", position);
            broadcast(intent);
        }
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        // Replaces the list without touching the player; its playerState is written at the next
        // setState.
        this.playlist = playlist;
    }

    public State getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    public boolean isPrepared() {
        return prepared;
    }

    /**
     * Whether the current track comes over the network rather than from the app or a download.
     */
    public boolean isStreaming() {
        return streaming;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /**
     * Position in ms, or -1 before the track is prepared.
     */
    public int getCurrentPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        // Follows the same -1 rule as getCurrentPosition.
        return prepared ? player.getDuration() : -1;
    }

    /**
     * The current track's title (its address when untitled), or the no-track text.
     */
    public String getNowPlayingText() {
        if (currentItem == null) {
            return getString(R.string.no_track);
        }
        // An empty title counts as none, so the address is shown.
        return currentItem.title != null && currentItem.title.length() > 0
                ? currentItem.title : currentItem.uri;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        // With no playlist, SEQUENTIAL and OFF are reported.
        return playlist == null ? Playlist.ShuffleMode.SEQUENTIAL : playlist.shuffleMode;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist == null ? Playlist.RepeatMode.OFF : playlist.repeatMode;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        // Without a playlist the mode is dropped and getRepeatMode keeps reporting OFF.
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }
}
