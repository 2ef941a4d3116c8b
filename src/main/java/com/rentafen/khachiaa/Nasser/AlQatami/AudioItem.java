package com.rentafen.khachiaa.Nasser.AlQatami;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: a bundled asset, a remote file or a live stream. Artist, album and
 * year are filled by the track info tasks.
 */
public class AudioItem implements Parcelable {

    /**
     * Where a track comes from. The names are the values of the Audio607624_track_types array.
     */
    public enum Type {
        ASSET, REMOTE_FILE, LIVE_STREAM;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    private static final AudioItem EMPTY = new AudioItem();

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public Type type;

    public AudioItem() {
    }

    /**
     * The shared item with no fields set.
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    /**
     * Only remote files can be downloaded; assets are already here and streams never end.
     */
    public boolean isDownloadable() {
        return type == Type.REMOTE_FILE;
    }

    public boolean hasShareableUri() {
        return !isAsset() && uri != null
                && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    /**
     * Trims the uri and drops a trailing slash, so that two spellings of one address compare
     * equal. A null uri gives "".
     */
    public static String normalizeUri(String uri) {
        String result = uri == null ? "" : uri.trim();
        while (result.endsWith("/")) {
            result = result.substring(0, result.length() - 1);
        }
        return result;
    }

    /**
     * True when both items exist and point at the same address, ignoring case.
     */
    public static boolean sameTrack(AudioItem a, AudioItem b) {
        return a != null && b != null && a.uri != null && b.uri != null
                && normalizeUri(a.uri).equalsIgnoreCase(normalizeUri(b.uri));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        return EqualityUtils.equal(uri, other.uri) && EqualityUtils.equal(title, other.title)
                && EqualityUtils.equal(description, other.description)
                && EqualityUtils.equal(artist, other.artist)
                && EqualityUtils.equal(album, other.album)
                && EqualityUtils.equal(year, other.year) && type == other.type;
    }

    @Override
    public int hashCode() {
        return uri == null ? 0 : uri.hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeString(type == null ? null : type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem();
            item.uri = in.readString();
            item.title = in.readString();
            item.description = in.readString();
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            String typeName = in.readString();
            item.type = typeName == null ? null : Type.valueOf(typeName);
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };

    /**
     * Collects the fields that the resource arrays give and makes the item.
     */
    public static class Builder {
        public String uri;
        public String title;
        public String description;
        public Type type;

        public AudioItem build() {
            AudioItem item = new AudioItem();
            item.uri = uri;
            item.title = title;
            item.description = description;
            item.type = type;
            return item;
        }
    }
}
