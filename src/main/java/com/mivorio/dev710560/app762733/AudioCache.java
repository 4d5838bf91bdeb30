/*
 * Declares a key-value store for audio items: plain values and CacheItemState-tagged items go in
 * by key, lookups report presence, download status, file path and state, and a Listener receives a
 * key with its state.
 */
package com.mivorio.dev710560.app762733;

import com.mivorio.dev710560.app762733.CacheItem.CacheItemState;

public interface AudioCache {
    interface Listener {
        void onItemChanged(String key, CacheItemState s);
    }
    void putString(String key, String value);
    void putBoolean(String key, boolean value);
    void putInt(String key, int value);
    void putIntWithType(String key, int value, CacheItemState type);
    void putItem(String key, CacheItemState type);
    boolean hasItem(String key);
    boolean isDownloaded(String key);
    CacheItemState getItemType(String key);
    CacheItem getItem(String key);
    String getStringValue(String key);
    String getFilePath(String key);
    String getCurrentKey();
    String getKeyAlias(String alias);
    void setListener(Listener l);
}
