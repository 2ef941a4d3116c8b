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
        id = store.id;
        name = store.name;
        description = store.description;
        author = store.author;
        genre = store.genre;
        website = store.website;
        folder = store.folder;
        creationType = store.creationType;
        ownerClassName = store.ownerClassName;
        shuffleMode = store.shuffleMode;
        repeatMode = store.repeatMode;
        timestamp = store.timestamp;
        items = store.items;
        shuffleOrder = store.shuffleOrder;
        playerState = store.playerState;
        setCurrentIndex(store.currentIndex);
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
     * Builds a playlist from the track resource arrays. The owner sets the playlist's fields,
     * adds the tracks and builds it; {@link #cancel()} may stop the adding from another thread.
     */
    public static class PlaylistExpander {

        public enum ExpanderState {
            STARTED, RUNNING, CANCELLED, FINISHED
        }

        public String id;
        public String name;
        public String description;
        public String author;
        public String genre;
        public String website;
        public String folder;
        public CreationType creationType = CreationType.AUTOMATIC;
        public String ownerClassName;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public long timestamp;
        public List<AudioItem> items;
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
            playlist.id = id;
            playlist.name = name;
            playlist.description = description;
            playlist.author = author;
            playlist.genre = genre;
            playlist.website = website;
            playlist.folder = folder;
            playlist.creationType = creationType;
            playlist.ownerClassName = ownerClassName;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.timestamp = timestamp;
            if (items != null) {
                playlist.items = items;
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
        String id;
        String name;
        String description;
        String author;
        String genre;
        String website;
        String folder;
        CreationType creationType = CreationType.AUTOMATIC;
        String ownerClassName;
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;
        long timestamp;
        int currentIndex = -1;
        AudioService.State playerState = AudioService.State.Stopped;
        List<AudioItem> items = new ArrayList<>();
        List<Integer> shuffleOrder;

        public PlaylistStore() {
        }

        public PlaylistStore(Playlist playlist) {
            id = playlist.id;
            name = playlist.name;
            description = playlist.description;
            author = playlist.author;
            genre = playlist.genre;
            website = playlist.website;
            folder = playlist.folder;
            creationType = playlist.creationType;
            ownerClassName = playlist.ownerClassName;
            shuffleMode = playlist.shuffleMode;
            repeatMode = playlist.repeatMode;
            timestamp = playlist.timestamp;
            currentIndex = playlist.getCurrentIndex();
            playerState = playlist.playerState;
            items = new ArrayList<>(playlist.items);
            shuffleOrder = playlist.shuffleOrder == null ? null : new ArrayList<>(playlist.shuffleOrder);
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
                id = json.optString("id", null);
                name = json.optString("name", null);
                description = json.optString("description", null);
                author = json.optString("author", null);
                genre = json.optString("genre", null);
                website = json.optString("website", null);
                folder = json.optString("folder", null);
                creationType = CreationType.valueOf(json.getString("creationType"));
                ownerClassName = json.optString("ownerClassName", null);
                shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                timestamp = json.getLong("timestamp");
                currentIndex = json.getInt("currentIndex");
                playerState = AudioService.State.valueOf(json.getString("playerState"));
                JSONArray itemsJson = json.getJSONArray("items");
                items = new ArrayList<>(itemsJson.length());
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
                    items.add(item);
                }
                JSONArray orderJson = json.optJSONArray("shuffleOrder");
                if (orderJson != null) {
                    shuffleOrder = new ArrayList<>(orderJson.length());
                    for (int i = 0; i < orderJson.length(); i++) {
                        shuffleOrder.add(orderJson.getInt(i));
                    }
                }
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
                json.put("id", id);
                json.put("name", name);
                json.put("description", description);
                json.put("author", author);
                json.put("genre", genre);
                json.put("website", website);
                json.put("folder", folder);
                json.put("creationType", creationType.name());
                json.put("ownerClassName", ownerClassName);
                json.put("shuffleMode", shuffleMode.name());
                json.put("repeatMode", repeatMode.name());
                json.put("timestamp", timestamp);
                json.put("currentIndex", currentIndex);
                json.put("playerState", playerState.name());
                JSONArray itemsJson = new JSONArray();
                for (AudioItem item : items) {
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
                if (shuffleOrder != null) {
                    json.put("shuffleOrder", new JSONArray(shuffleOrder));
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
