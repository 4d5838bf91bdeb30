package com.mivorio.dev710560.app762733;

/**
 * Cache settings. Nothing in the app sets them, so both are fixed.
 */
public final class CachePreferences {
    private CachePreferences() {
    }

    /**
     * Caching is on: downloads and deletes of cached files are allowed, and a downloaded flag stays
     * set while its file exists.
     */
    public static boolean isCacheEnabled() {
        return true;
    }

    /**
     * Items left QUEUED are requested for download again.
     */
    public static boolean isAutoDownloadEnabled() {
        return true;
    }
}
