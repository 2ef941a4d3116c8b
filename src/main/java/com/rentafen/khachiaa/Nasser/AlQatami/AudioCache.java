package com.rentafen.khachiaa.Nasser.AlQatami;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache of downloaded copies: one CacheItem per track uri, kept in a file of the app's files
 * folder. AudioCacheService, FileDownloader and AudioCacheLoader share one instance from several
 * threads, so every access holds its lock.
 */
public class AudioCache {
    private static final String TAG = "AudioCache";

    private final Map<String, CacheItem> items = new LinkedHashMap<>();

    public synchronized CacheItem.CacheItemState getState(String uri) {
        CacheItem item = items.get(uri);
        return item == null ? CacheItem.CacheItemState.NONE : item.state;
    }

    /**
     * The item of uri, or null when the cache has none.
     */
    synchronized CacheItem get(String uri) {
        return items.get(uri);
    }

    /**
     * The item of uri, added when the cache has none.
     */
    synchronized CacheItem item(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    synchronized void setState(String uri, CacheItem.CacheItemState state) {
        item(uri).state = state;
    }

    /**
     * Moves the item of uri from one state to another; false when it is not in from.
     */
    synchronized boolean changeState(String uri, CacheItem.CacheItemState from,
                                     CacheItem.CacheItemState to) {
        if (getState(uri) != from) {
            return false;
        }
        item(uri).state = to;
        return true;
    }

    /**
     * Adds the items of other whose uri this cache does not hold.
     */
    synchronized void merge(AudioCache other) {
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            if (!items.containsKey(entry.getKey())) {
                items.put(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * Reads a cache written by save. A missing or unreadable file gives an empty cache.
     */
    static AudioCache load(File file) {
        AudioCache cache = new AudioCache();
        if (file.exists()) {
            try (DataInputStream in = new DataInputStream(
                    new BufferedInputStream(new FileInputStream(file)))) {
                for (int count = in.readInt(); count > 0; count--) {
                    String uri = in.readUTF();
                    CacheItem item = new CacheItem();
                    item.downloaded = in.readBoolean();
                    item.filename = in.readBoolean() ? in.readUTF() : null;
                    item.state = CacheItem.CacheItemState.valueOf(in.readUTF());
                    item.position = in.readInt();
                    cache.items.put(uri, item);
                }
            } catch (IOException e) {
                Log.w(TAG, "Could not read " + file, e);
            }
        }
        return cache;
    }

    synchronized void save(File file) throws IOException {
        try (DataOutputStream out = new DataOutputStream(
                new BufferedOutputStream(new FileOutputStream(file)))) {
            out.writeInt(items.size());
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                out.writeBoolean(item.downloaded);
                out.writeBoolean(item.filename != null);
                if (item.filename != null) {
                    out.writeUTF(item.filename);
                }
                out.writeUTF(item.state.name());
                out.writeInt(item.position);
            }
        }
    }
}
