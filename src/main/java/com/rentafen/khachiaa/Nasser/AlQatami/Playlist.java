package com.rentafen.khachiaa.Nasser.AlQatami;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * An ordered list of tracks with a current track and the shuffle and repeat modes that decide
 * which track comes next. In shuffle mode the tracks are played in {@link #shuffleOrder}.
 */
public class Playlist {

    public enum ShuffleMode {
        SEQUENTIAL, SHUFFLE
    }

    public enum RepeatMode {
        OFF, ONE_TRACK, ALL_TRACKS
    }

    /**
     * Why the playlist moves on: the user asked for the next track, or the current one ended.
     */
    public enum AdvanceReason {
        MANUAL, TRACK_ENDED
    }

    public enum CreationType {
        AUTOMATIC, MANUAL
    }

    public String id;
    public String name;
    public String description;
    public String author;
    public String genre;
    public String website;
    /**
     * Asset folder of the bundled tracks; null or empty for the assets' root.
     */
    public String folder;
    public CreationType creationType = CreationType.AUTOMATIC;
    public String ownerClassName;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public long timestamp;
    public List<AudioItem> items = new ArrayList<>();
    public List<Integer> shuffleOrder;
    public AudioService.State playerState = AudioService.State.Stopped;
    private int currentIndex = -1;

    Playlist() {
    }

    /**
     * Makes the playlist that a store has read from its file.
     */
    public Playlist(PlaylistStore store, Context context) {
        copyFrom(store.playlist);
    }

    private void copyFrom(Playlist from) {
        id = from.id;
        name = from.name;
        description = from.description;
        author = from.author;
        genre = from.genre;
        website = from.website;
        folder = from.folder;
        creationType = from.creationType;
        ownerClassName = from.ownerClassName;
        shuffleMode = from.shuffleMode;
        repeatMode = from.repeatMode;
        timestamp = from.timestamp;
        items = from.items;
        shuffleOrder = from.shuffleOrder;
        playerState = from.playerState;
        currentIndex = from.currentIndex;
    }

    /**
     * Whether the screen's playlist is kept in a file by the playlist manager and expanded from
     * the track arrays, rather than built in place.
     */
    public static boolean isExpandable(Context context) {
        return context.getResources().getBoolean(R.bool.Audio607624_playlist_expandable);
    }

    /**
     * Orders playlists by name, ignoring case.
     */
    public static Comparator<Playlist> getComparator() {
        return new Comparator<Playlist>() {
            @Override
            public int compare(Playlist a, Playlist b) {
                return String.CASE_INSENSITIVE_ORDER.compare(a.name == null ? "" : a.name,
                        b.name == null ? "" : b.name);
            }
        };
    }

    public int size() {
        return items == null ? 0 : items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item == null ? null : item.uri;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * An index outside the list leaves no current track (-1).
     */
    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    /**
     * The same playlist, possibly another copy of it: the ids match.
     */
    public boolean isSameAs(Playlist other) {
        return other != null && id != null && id.equals(other.id);
    }

    /**
     * Makes a new random play order. The current track comes first, so the rest follow it.
     */
    public void shuffle() {
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < size(); i++) {
            order.add(i);
        }
        Collections.shuffle(order);
        if (isValidIndex(currentIndex)) {
            order.remove(Integer.valueOf(currentIndex));
            order.add(0, currentIndex);
        }
        shuffleOrder = order;
    }

    /**
     * Moves to the next track in play order. A track that ended plays again in ONE_TRACK mode;
     * past the last track only ALL_TRACKS wraps to the first.
     *
     * @return false when there is no next track; the current track is then unchanged.
     */
    public boolean advance(AdvanceReason reason) {
        if (size() == 0) {
            return false;
        }
        if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK
                && isValidIndex(currentIndex)) {
            return true;
        }
        int next = playPosition() + 1;
        if (next >= size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            next = 0;
        }
        currentIndex = trackAt(next);
        return true;
    }

    /**
     * Moves to the previous track in play order; before the first only ALL_TRACKS wraps to the
     * last.
     *
     * @return false when there is no previous track.
     */
    public boolean previous() {
        if (size() == 0 || !isValidIndex(currentIndex)) {
            return false;
        }
        int previous = playPosition() - 1;
        if (previous < 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            previous = size() - 1;
        }
        currentIndex = trackAt(previous);
        return true;
    }

    /**
     * Position of the current track in play order, -1 for none.
     */
    private int playPosition() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            if (shuffleOrder == null || shuffleOrder.size() != size()) {
                shuffle();
            }
            return shuffleOrder.indexOf(currentIndex);
        }
        return isValidIndex(currentIndex) ? currentIndex : -1;
    }

    private int trackAt(int position) {
        return shuffleMode == ShuffleMode.SHUFFLE ? shuffleOrder.get(position) : position;
    }

    /**
     * A playlist being built from the track resource arrays. The owner sets its fields, adds the
     * tracks and builds the playlist; {@link #cancel()} may stop the adding from another thread.
     */
    public static class PlaylistExpander extends Playlist {

        public enum ExpanderState {
            STARTED, RUNNING, CANCELLED, FINISHED
        }

        public volatile ExpanderState state = ExpanderState.STARTED;

        /**
         * An expander owned by the given screen.
         */
        public PlaylistExpander(Context owner) {
            ownerClassName = owner.getClass().getName();
        }

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * Adds one item a track. The four arrays must have the same length, or nothing is added;
         * a type must be an {@link AudioItem.Type} name.
         */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions,
                                          String[] types) {
            synchronized (this) {
                if (state == ExpanderState.CANCELLED) {
                    return this;
                }
                state = ExpanderState.RUNNING;
            }
            if (files != null && titles != null && descriptions != null && types != null
                    && files.length == titles.length && files.length == descriptions.length
                    && files.length == types.length) {
                if (items == null) {
                    items = new ArrayList<>(files.length);
                }
                for (int i = 0; i < files.length; i++) {
                    if (isCancelled()) {
                        return this;
                    }
                    AudioItem.Builder builder = new AudioItem.Builder();
                    builder.uri = files[i];
                    builder.title = titles[i];
                    builder.description = descriptions[i];
                    builder.type = AudioItem.Type.valueOf(types[i]);
                    items.add(builder.build());
                }
            }
            synchronized (this) {
                if (state != ExpanderState.CANCELLED) {
                    timestamp = System.currentTimeMillis();
                    state = ExpanderState.FINISHED;
                }
            }
            return this;
        }

        public Playlist build() {
            Playlist playlist = new Playlist();
            playlist.copyFrom(this);
            if (items == null) {
                playlist.items = new ArrayList<>();
            }
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }

        public synchronized void cancel() {
            state = ExpanderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == ExpanderState.CANCELLED;
        }
    }

    /**
     * Reads and writes a playlist as JSON in the app's files folder. Setting {@link #state} to
     * CANCELLED from another thread stops a running load.
     */
    public static class PlaylistStore {

        public enum PlaylistStoreState {
            STARTED, RUNNING, FINISHED, CANCELLED, FAILED
        }

        public volatile PlaylistStoreState state = PlaylistStoreState.STARTED;
        /**
         * Time the file was last written, in milliseconds since the epoch; set by load.
         */
        public long lastModified;
        /**
         * The playlist that load reads, or a copy of the one to save.
         */
        final Playlist playlist = new Playlist();

        public PlaylistStore() {
        }

        public PlaylistStore(Playlist source) {
            playlist.copyFrom(source);
            playlist.items = new ArrayList<>(source.items);
            if (source.shuffleOrder != null) {
                playlist.shuffleOrder = new ArrayList<>(source.shuffleOrder);
            }
        }

        public boolean isCancelled() {
            return state == PlaylistStoreState.CANCELLED;
        }

        /**
         * @throws FileNotFoundException when there is no such file
         * @throws IOException when the file can't be read or isn't a playlist
         */
        public void load(Context context, String filename) throws IOException {
            File file = new File(context.getFilesDir(), filename);
            if (!file.exists()) {
                throw new FileNotFoundException(file.getPath());
            }
            if (isCancelled()) {
                return;
            }
            state = PlaylistStoreState.RUNNING;
            lastModified = file.lastModified();
            try (InputStream in = new FileInputStream(file)) {
                byte[] bytes = new byte[(int) file.length()];
                int read = 0;
                while (read < bytes.length) {
                    int n = in.read(bytes, read, bytes.length - read);
                    if (n < 0) {
                        break;
                    }
                    read += n;
                }
                JSONObject json = new JSONObject(new String(bytes, 0, read, StandardCharsets.UTF_8));
                playlist.id = json.optString("id", null);
                playlist.name = json.optString("name", null);
                playlist.description = json.optString("description", null);
                playlist.author = json.optString("author", null);
                playlist.genre = json.optString("genre", null);
                playlist.website = json.optString("website", null);
                playlist.folder = json.optString("folder", null);
                playlist.creationType = CreationType.valueOf(json.getString("creationType"));
                playlist.ownerClassName = json.optString("ownerClassName", null);
                playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                playlist.timestamp = json.getLong("timestamp");
                playlist.playerState = AudioService.State.valueOf(json.getString("playerState"));
                JSONArray itemsJson = json.getJSONArray("items");
                playlist.items = new ArrayList<>(itemsJson.length());
                for (int i = 0; i < itemsJson.length(); i++) {
                    if (isCancelled()) {
                        return;
                    }
                    JSONObject itemJson = itemsJson.getJSONObject(i);
                    AudioItem item = new AudioItem();
                    item.uri = itemJson.optString("uri", null);
                    item.title = itemJson.optString("title", null);
                    item.description = itemJson.optString("description", null);
                    item.artist = itemJson.optString("artist", null);
                    item.album = itemJson.optString("album", null);
                    item.year = itemJson.optString("year", null);
                    item.type = AudioItem.Type.valueOf(itemJson.getString("type"));
                    playlist.items.add(item);
                }
                JSONArray orderJson = json.optJSONArray("shuffleOrder");
                if (orderJson != null) {
                    playlist.shuffleOrder = new ArrayList<>(orderJson.length());
                    for (int i = 0; i < orderJson.length(); i++) {
                        playlist.shuffleOrder.add(orderJson.getInt(i));
                    }
                }
                playlist.setCurrentIndex(json.getInt("currentIndex"));
            } catch (FileNotFoundException e) {
                // The file is there but can't be opened (a folder, no read permission): not missing.
                state = PlaylistStoreState.FAILED;
                throw new IOException("Cannot read " + filename, e);
            } catch (JSONException | IllegalArgumentException e) {
                state = PlaylistStoreState.FAILED;
                throw new IOException("Not a playlist file: " + filename, e);
            }
            if (!isCancelled()) {
                state = PlaylistStoreState.FINISHED;
            }
        }

        public void save(Context context, String filename) throws IOException {
            state = PlaylistStoreState.RUNNING;
            try {
                JSONObject json = new JSONObject();
                json.put("id", playlist.id);
                json.put("name", playlist.name);
                json.put("description", playlist.description);
                json.put("author", playlist.author);
                json.put("genre", playlist.genre);
                json.put("website", playlist.website);
                json.put("folder", playlist.folder);
                json.put("creationType", playlist.creationType.name());
                json.put("ownerClassName", playlist.ownerClassName);
                json.put("shuffleMode", playlist.shuffleMode.name());
                json.put("repeatMode", playlist.repeatMode.name());
                json.put("timestamp", playlist.timestamp);
                json.put("currentIndex", playlist.currentIndex);
                json.put("playerState", playlist.playerState.name());
                JSONArray itemsJson = new JSONArray();
                for (AudioItem item : playlist.items) {
                    JSONObject itemJson = new JSONObject();
                    itemJson.put("uri", item.uri);
                    itemJson.put("title", item.title);
                    itemJson.put("description", item.description);
                    itemJson.put("artist", item.artist);
                    itemJson.put("album", item.album);
                    itemJson.put("year", item.year);
                    itemJson.put("type", item.type.name());
                    itemsJson.put(itemJson);
                }
                json.put("items", itemsJson);
                if (playlist.shuffleOrder != null) {
                    json.put("shuffleOrder", new JSONArray(playlist.shuffleOrder));
                }
                try (OutputStream out = new FileOutputStream(new File(context.getFilesDir(), filename))) {
                    out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                }
            } catch (JSONException e) {
                state = PlaylistStoreState.FAILED;
                throw new IOException("Could not write " + filename, e);
            } catch (IOException e) {
                state = PlaylistStoreState.FAILED;
                throw e;
            }
            state = PlaylistStoreState.FINISHED;
        }
    }
}
