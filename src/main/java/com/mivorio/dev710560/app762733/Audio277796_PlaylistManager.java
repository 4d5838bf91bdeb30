/*
 * Runs playlist work on an IntentService worker thread, handling LOAD, EXPAND and SAVE intents one
 * at a time in arrival order. Each step records a PlaylistStatus both in a field and in
 * SharedPreferences, so other components can poll it through the static readStatus helpers, and
 * ends by sending a broadcast. A loaded or expanded playlist goes into a static cache that
 * survives the service instance, and EXPAND and SAVE read from that cache, so a LOAD or a
 * setCachedPlaylist call must come first. CANCEL is acted on in onStartCommand on the main thread,
 * which marks the current loader or expander cancelled while onHandleIntent is still running.
 */
package com.mivorio.dev710560.app762733;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio277796_PlaylistManager extends IntentService {
    /**
     * SharedPreferences file whose "STATUS" key holds the name of the current PlaylistStatus
     * constant.
     */
    private static final String PREFS_NAME = "com.mivorio.dev710560.app762733.Audio277796.PlaylistManager";
    /**
     * Set on the main thread by onStartCommand and read on the worker thread, so it is volatile;
     * nothing in this class sets it back to false.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last stored status, read when building the error and not-loaded
     * broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static so the playlist outlives this service instance and can be read by other classes
     * through getCachedPlaylist.
     */
    private static Playlist cachedPlaylist;
    /**
     * The loader or expander currently in use, volatile so onStartCommand and onDestroy on the
     * main thread can cancel work running on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    static Playlist getCachedPlaylist() {
        return cachedPlaylist;
    }

    /**
     * Reads only the header first and reads the full playlist only when the header is recent
     * enough, so it returns null for STALE, NOT_FOUND, ERROR_LOADING and cancelled loads. Example:
     * with maxAgeMillis 86400000 and a header timestamp two hours before start, the age is
     * 7200000, which is within range, so the body is read and the status becomes FRESH.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist p = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Age is measured from the moment the load began, not from after the header read.
                long start = System.currentTimeMillis();
                loader.readHeader(this, filename);
                // If the loader has failed or was cancelled after open, p stays null. A failure sets
                // ERROR_LOADING; a cancel leaves the status as the caller set it.
                if (!loader.isFailed() && !loader.isCancelled()) {
                    long lastModifiedMillis = start - loader.timestampMillis;
                    // A maxAgeMillis of zero or less turns the age check off; a header timestamp
                    // later than start gives a negative age and is treated as STALE.
                    if (maxAgeMillis <= 0 || (lastModifiedMillis >= 0 && lastModifiedMillis <= maxAgeMillis)) {
                        p = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return p;
    }

    /**
     * Static so activities can query the state without binding to the service. It returns UNKNOWN
     * when nothing is stored, and Enum.valueOf throws IllegalArgumentException if the stored
     * string is not a constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences statePrefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (statePrefs != null && statePrefs.contains("STATUS")) {
            String s = statePrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            result = PlaylistStatus.valueOf(s);
        }
        return result;
    }

    static void setCachedPlaylist(Playlist p) {
        cachedPlaylist = p;
    }

    /**
     * Needs a non-null playlist and a non-empty filename. On success it stores SAVED and
     * broadcasts PLAYLIST_SAVED with the filename. Bad arguments or an IOException fall through to
     * ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist p, String filename) {
        if (p != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(p);
            if (loader != null) {
                try {
                    loader.saveFile(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.mivorio.dev710560.app762733.Audio277796.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.mivorio.dev710560.app762733.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(broadcastIntent);
                    // Returning here skips the error reporting at the end of the method.
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                return;
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit() writes synchronously, so a readStatus call made right after this returns sees the
     * new value.
     */
    private void setStatus(PlaylistStatus s) {
        this.status = s;
        SharedPreferences statePrefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (statePrefs != null) {
            SharedPreferences.Editor editor = statePrefs.edit();
            if (editor != null) {
                editor.putString("STATUS", s.name());
                editor.commit();
            }
        }
    }

    /**
     * Reports whatever status is in the field, so callers run setStatus before calling it. The
     * filename and playlist ID extras are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistID) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev710560.app762733.Audio277796.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.dev710560.app762733.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            broadcastIntent.putExtra("com.mivorio.dev710560.app762733.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistID != null) {
            broadcastIntent.putExtra("com.mivorio.dev710560.app762733.PlaylistManager.extra.PLAYLIST_ID", playlistID);
        }
        sendBroadcast(broadcastIntent);
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * True while a LOAD or EXPAND intent is being handled.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus s = readStatus(context);
        return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus s = readStatus(context);
        return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
    }

    public Audio277796_PlaylistManager() {
        super("Audio277796_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // While SAVING, the loader is writing the file, so its state is left unchanged; an active
        // load is marked cancelled.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
            loader.loadState = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev710560.app762733.Audio277796.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.mivorio.dev710560.app762733.PlaylistManager.extra.FILENAME");
                // default maximum age: one day
                final long maxAgeMillis = intent.getLongExtra("com.mivorio.dev710560.app762733.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                // A missing or empty filename goes straight to ERROR_LOADING; with a null filename
                // the error broadcast carries no FILENAME extra.
                if (filename != null && !"".equals(filename)) {
                    final Playlist p = loadPlaylist(filename, maxAgeMillis);
                    // A cancelled loader is reported as CANCELLED_LOADING,
                    // replacing whatever status loadPlaylist stored.
                    if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (p != null) {
                        if (p != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.mivorio.dev710560.app762733.Audio277796.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The cache is filled before the broadcast is sent, so receivers
                            // calling getCachedPlaylist see the new playlist.
                            cachedPlaylist = p;
                            broadcastIntent.putExtra("com.mivorio.dev710560.app762733.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // Reached for NOT_FOUND, STALE or ERROR_LOADING. The STATUS extra tells
                        // receivers which one.
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.mivorio.dev710560.app762733.Audio277796.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("com.mivorio.dev710560.app762733.PlaylistManager.extra.STATUS", status.name());
                        broadcastIntent.putExtra("com.mivorio.dev710560.app762733.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(broadcastIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.mivorio.dev710560.app762733.Audio277796.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // EXPAND works on the cached playlist; with nothing cached it ends in
                // ERROR_EXPANDING with no filename or ID extras.
                final Playlist p0 = cachedPlaylist;
                if (p0 != null) {
                    final String playlistID = p0.id;
                    final int filesResID = intent.getIntExtra("com.mivorio.dev710560.app762733.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResID = intent.getIntExtra("com.mivorio.dev710560.app762733.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResID = intent.getIntExtra("com.mivorio.dev710560.app762733.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResID = intent.getIntExtra("com.mivorio.dev710560.app762733.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.mivorio.dev710560.app762733.PlaylistManager.extra.FILENAME");
                    final boolean save;
                    // An empty filename turns saving off. A null filename still reads the flag,
                    // and savePlaylist then rejects it with ERROR_SAVING.
                    if ("".equals(filename)) {
                        save = false;
                    } else {
                        save = intent.getBooleanExtra("com.mivorio.dev710560.app762733.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    }
                    final Playlist p;
                    // Taken as a snapshot before expanding; a cancel that arrives during expansion
                    // is caught later through expander.isCancelled().
                    final boolean cancelledBeforeExpanding = cancelled;
                    if (cancelledBeforeExpanding) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, p0.id);
                        p = null;
                    } else if (p0 != null) {
                        final Resources res = getResources();
                        if (res != null) {
                            expander = new Playlist.PlaylistExpander(p0.id, p0.title);
                            if (expander != null) {
                                // The four string arrays come from app resources, using the IDs
                                // passed in the intent.
                                String[] files = res.getStringArray(filesResID);
                                String[] titles = res.getStringArray(titlesResID);
                                String[] descriptions = res.getStringArray(descriptionsResID);
                                String[] trackTypes = res.getStringArray(trackTypesResID);
                                // The expanded playlist keeps the loaded playlist's author,
                                // description, image and info.
                                expander.author = p0.author;
                                expander.description = p0.description;
                                expander.image = p0.image;
                                expander.info = p0.info;
                                p = expander.expand(files, titles, descriptions, trackTypes).build();
                            } else {
                                p = null;
                            }
                        } else {
                            p = null;
                        }
                    } else {
                        p = null;
                    }
                    // The outcome is chosen in this order: cancelled before expanding, cancelled
                    // during expanding, a built playlist, otherwise ERROR_EXPANDING.
                    if (cancelledBeforeExpanding) {
                        // CANCELLED_EXPANDING was already stored and broadcast above.
                    } else if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistID);
                    } else if (p != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (p != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.mivorio.dev710560.app762733.Audio277796.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            cachedPlaylist = p;
                            broadcastIntent.putExtra("com.mivorio.dev710560.app762733.PlaylistManager.extra.PLAYLIST_ID", p.id);
                            sendBroadcast(broadcastIntent);
                        }
                        // Saving runs after the EXPANDED broadcast, so the stored status moves
                        // from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        if (save) {
                            savePlaylist(p, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistID);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.mivorio.dev710560.app762733.Audio277796.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra("com.mivorio.dev710560.app762733.PlaylistManager.extra.FILENAME");
                // When nothing is cached, savePlaylist gets null and reports ERROR_SAVING.
                savePlaylist(cachedPlaylist, filename);
            } else if ("com.mivorio.dev710560.app762733.Audio277796.PlaylistManager.action.CANCEL".equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "com.mivorio.dev710560.app762733.Audio277796.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.loadState = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
