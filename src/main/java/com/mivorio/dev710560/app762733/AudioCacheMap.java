/*
 * Keeps one CacheItem per URI key, holding a path, playback position, downloaded flag and state,
 * and flattens itself to a Parcel. Every put creates an entry on demand, while reads of an unknown
 * key return defaults without adding one. Only the two puts that set a state notify the listener.
 */
package com.mivorio.dev710560.app762733;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.URLUtil;

import com.mivorio.dev710560.app762733.CacheItem.CacheItemState;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * The audio cache held by AudioCacheService, keyed by URI. Map access is synchronized because the
 * screens' sync tasks call in from worker threads; the listener is called outside the lock. The
 * listener is not parcelled.
 */
public final class AudioCacheMap implements AudioCache, Parcelable {
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    private final HashMap<String, CacheItem> items = new HashMap<String, CacheItem>();
    /**
     * Volatile so a listener set on one thread is seen by threads that fire changes; setListener
     * takes no lock.
     */
    private volatile Listener listener;

    public AudioCacheMap() {
    }

    /**
     * Callers hold the lock; a missing key gets a fresh CacheItem.empty() stored under it, so
     * after any put hasItem(key) is true.
     */
    private CacheItem entry(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = CacheItem.empty();
            items.put(key, item);
        }
        return item;
    }

    private void fireItemChanged(String key, CacheItemState type) {
        // Read once into a local so a concurrent setListener(null) after the null check cannot
        // lead to a call on null.
        Listener l = listener;
        if (l != null) {
            l.onItemChanged(key, type);
        }
    }

    @Override
    public synchronized void putString(String key, String value) {
        entry(key).path = value;
    }

    @Override
    public synchronized void putBoolean(String key, boolean value) {
        entry(key).downloaded = value;
    }

    @Override
    public synchronized void putInt(String key, int value) {
        entry(key).position = value;
    }

    @Override
    public void putIntWithType(String key, int value, CacheItemState type) {
        synchronized (this) {
            CacheItem item = entry(key);
            item.position = value;
            item.state = type;
        }
        // Fired after the lock is released, so a listener that calls back into this map, or
        // blocks, does not do so while holding it.
        fireItemChanged(key, type);
    }

    @Override
    public void putItem(String key, CacheItemState type) {
        synchronized (this) {
            entry(key).state = type;
        }
        fireItemChanged(key, type);
    }

    @Override
    public synchronized boolean hasItem(String key) {
        return items.containsKey(key);
    }

    /**
     * Whether the entry exists and its file is downloaded.
     */
    @Override
    public synchronized boolean isDownloaded(String key) {
        CacheItem item = items.get(key);
        return item != null && item.downloaded;
    }

    @Override
    public synchronized CacheItemState getItemType(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.state : CacheItemState.NONE;
    }

    /**
     * Returns a copy, so callers on other threads read a consistent entry.
     */
    @Override
    public synchronized CacheItem getItem(String key) {
        CacheItem copy = CacheItem.empty();
        CacheItem item = items.get(key);
        if (item != null) {
            copy.state = item.state;
            copy.downloaded = item.downloaded;
            copy.path = item.path;
            copy.position = item.position;
        }
        return copy;
    }

    @Override
    public synchronized String getStringValue(String key) {
        CacheItem item = items.get(key);
        // A missing entry and a null path both give the empty string, so callers never get null.
        return item != null && item.path != null ? item.path : "";
    }

    @Override
    public String getFilePath(String key) {
        return getStringValue(key);
    }

    /**
     * The download directory, inside the app's external files directory.
     */
    @Override
    public String getCurrentKey() {
        return new File(Environment.getExternalStorageDirectory(), "Android/data/com.mivorio.dev710560.app762733/files/audio").getPath();
    }

    /**
     * The file path for a URI inside the download directory, unique per URI.
     */
    @Override
    public String getKeyAlias(String key) {
        // Prefixing the hex hash of the whole URI separates URIs whose guessed file names match,
        // such as two different paths that both end in song.mp3.
        String name = Integer.toHexString(key.hashCode()) + "_" + URLUtil.guessFileName(key, null, null);
        // Any character other than ASCII letters, digits, dot, underscore or hyphen becomes an
        // underscore, so a guessed name with spaces or query characters is still a plain file
        // name.
        return new File(getCurrentKey(), name.replaceAll("[^A-Za-z0-9._-]", "_")).getPath();
    }

    @Override
    public void setListener(Listener l) {
        listener = l;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public synchronized void writeToParcel(Parcel dest, int flags) {
        // Count first, then per entry the key, path, position, downloaded as 1 or 0, and the
        // state's enum name; CREATOR reads in exactly this order.
        dest.writeInt(items.size());
        for (Map.Entry<String, CacheItem> e : items.entrySet()) {
            CacheItem item = e.getValue();
            dest.writeString(e.getKey());
            dest.writeString(item.path);
            dest.writeInt(item.position);
            dest.writeInt(item.downloaded ? 1 : 0);
            dest.writeString(item.state.name());
        }
    }

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel source) {
            AudioCacheMap map = new AudioCacheMap();
            int count = source.readInt();
            for (int i = 0; i < count; i++) {
                CacheItem item = CacheItem.empty();
                String key = source.readString();
                item.path = source.readString();
                item.position = source.readInt();
                item.downloaded = source.readInt() != 0;
                // valueOf throws on a name that is not a CacheItemState constant; AudioCacheLoader
                // catches that RuntimeException and falls back to an empty map.
                item.state = CacheItemState.valueOf(source.readString());
                map.items.put(key, item);
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
