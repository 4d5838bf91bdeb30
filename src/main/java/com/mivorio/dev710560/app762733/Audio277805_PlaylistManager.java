/*
 * An IntentService that loads, expands and saves one playlist on its worker thread and reports
 * each outcome by broadcast. Every status change is also written to shared preferences, so the
 * static helpers can report progress without a service instance. onHandleIntent picks a branch by
 * action. A load goes through loadPlaylist, an expand builds a new playlist from four string-array
 * resources and can chain into savePlaylist, and a save writes the static current playlist. A
 * cancel is acted on in onStartCommand on the main thread, which sets the volatile flag and
 * cancels whichever loader or expander the worker thread is using.
 */
package com.mivorio.dev710560.app762733;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio277805_PlaylistManager extends IntentService {
    /**
     * Static, so the playlist outlives each service instance; a successful load or expand replaces
     * it.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because the worker thread assigns these and the main thread reads and cancels them
     * in onStartCommand and onDestroy.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * In-memory mirror of the persisted status; setStatus keeps both in step, and broadcastError
     * sends this value.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Nothing in this class sets it back to false, so once a cancel arrives it stays true for
     * every later intent this instance handles.
     */
    private volatile boolean cancelled;

    public Audio277805_PlaylistManager() {
        super("Audio277805_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Reads the header first to get the file's timestamp and reads the body only when the file is
     * fresh. A maxAgeMillis of zero or less turns the age check off. A timestamp in the future
     * counts as stale. For example, with maxAge 86400000 and a file written 25 hours ago, fileAge
     * is 90000000, so the status becomes STALE and null is returned. Every path except FRESH
     * returns null.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist result = null;
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
				long now      = System.currentTimeMillis();

                loader.readHeader (this, filename);

                // If open was cancelled or failed, result stays null. A failed open sets
                // ERROR_LOADING; a cancelled one leaves the status for the caller to set.
                if (!(loader.isCancelled() || loader.isFailed())) {
	                long fileAge = now - loader.timestampMillis;
	                if (maxAgeMillis > 0 && (fileAge < 0 || fileAge > maxAgeMillis)) {
		                setStatus(PlaylistStatus.STALE);
	                } else {
		                result = loader.readPlaylist (this);
		                setStatus(PlaylistStatus.FRESH);
	                }
                } else if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException ioe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }
    /**
     * Static, so any component can read the last status the service persisted. If the key is
     * absent, the result is UNKNOWN. A stored string that is not a constant name makes valueOf
     * throw.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
	    PlaylistStatus result = PlaylistStatus.UNKNOWN;

	    SharedPreferences prefs = contextWrapper.getSharedPreferences(SHARED_PREFERENCES_NAME, MODE_PRIVATE);
	    if (prefs != null) {
		    if (prefs.contains(SHARED_PREFERENCES_STATUS)) {
			    result = PlaylistStatus.valueOf(prefs.getString(SHARED_PREFERENCES_STATUS, PlaylistStatus.UNKNOWN.name()));
		    }
	    }

	    return result;
    }
    static void setCurrentPlaylist(Playlist pl) {
        currentPlaylist = pl;
    }

    /**
     * A null or empty filename goes straight to ERROR_SAVING without creating a loader. On
     * success, BROADCAST_PLAYLIST_SAVED carries the filename. Every path that ends in ERROR_SAVING
     * also sends an error broadcast.
     */
    private void savePlaylist(Playlist pl, String filename) {
        if (pl != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // Replacing the loader field makes this saving loader the one that a cancel in
            // onStartCommand marks cancelled.
            loader = new Playlist.PlaylistLoader (pl);
            if (loader != null) {
                try {
                    loader.saveFile (this, filename);
                    setStatus(PlaylistStatus.SAVED);

                    Intent intent = new Intent();
                    intent.setAction(BROADCAST_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(intent);
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                }
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
        }

        if (status == PlaylistStatus.ERROR_SAVING) {
            broadcastError(filename, null);
        }
    }

    /**
     * commit() writes synchronously, so a readStatus call made right after this returns sees the
     * new value. Blocking is acceptable here because callers run on the worker thread.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences prefs = getSharedPreferences(SHARED_PREFERENCES_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor e = prefs.edit();
            if (e != null) {
                e.putString(SHARED_PREFERENCES_STATUS, status.name());
                e.commit();
            }
        }
    }

    /**
     * Sends the current status field, so callers must call setStatus before this.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(intent);
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }
    /**
     * Counts EXPANDING as loading as well as LOADING.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
	    PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }
    /**
     * Returns true for SAVING and also for EXPANDING.
     */
    static boolean isSaving(ContextWrapper contextWrapper) {
	    PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    //region lifecycle methods
    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // While a save is in progress, the loader is not marked cancelled on destroy; the expander
        // is cancelled regardless.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isPending() || loader.isRunning()) {
                    loader.loadState = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
            }
        }

        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    /**
     * IntentService delivers intents here one at a time on its worker thread.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
	            // Without the extra, a file older than one day is treated as stale.
	            long   maxAge   = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_LIFE_FOR_FILE_MILLISECONDS);

                if (filename != null && !"".equals(filename)) {
                    Playlist pl = loadPlaylist(filename, maxAge);

                    Intent broadcastIntent = null;
                    // Three cancel sources are checked: the flag, the loader's state, and an
                    // expander left from an earlier expand on this instance. If any one is set,
                    // the result is CANCELLED_LOADING and currentPlaylist is not replaced, even
                    // when a playlist was read.
                    if (!cancelled && !(loader != null && loader.isCancelled()) && !(expander != null && expander.isCancelled())) {
                        if (pl != null) {
                            if (pl != null) {
                                broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                // The playlist is stored before the broadcast, so a receiver that
                                // calls getCurrentPlaylist gets the new one.
                                currentPlaylist = pl;
                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                sendBroadcast(broadcastIntent);
                            }
                        } else {
                            broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status here is NOT_FOUND, STALE or ERROR_LOADING.
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(broadcastIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    // Reached when the filename extra is absent or empty.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist pl       = currentPlaylist;
                Playlist expanded = null;

                if (pl != null) {
                    // Absent ids default to 0, which names no resource, so getStringArray throws
                    // unless all four ids are passed.
                    int    filesResId        = intent.getIntExtra(EXTRA_FILES_RES_ID,         0);
                    int    titlesResId       = intent.getIntExtra(EXTRA_TITLES_RES_ID,        0);
                    int    descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,  0);
                    int    trackTypesResId   = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,  0);
                    String savePlaylistAs    = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes the empty-string test, so saveAfterExpanding can be
                    // true with no name; savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(savePlaylistAs)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel that arrived before this intent started stops the work before any
                    // resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, (pl != null ? pl.id : null));
                    } else {
                        if (pl != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                expander = new Playlist.PlaylistExpander(pl.id, pl.title);
                                if (expander != null) {
                                    String[] files        = resources.getStringArray(filesResId);
                                    String[] titles       = resources.getStringArray(titlesResId);
                                    String[] descriptions = resources.getStringArray(descriptionsResId);
                                    String[] trackTypes   = resources.getStringArray(trackTypesResId);

                                    // The playlist's metadata is copied onto the expander so the
                                    // built playlist keeps it.
                                    expander.author = pl.author;
	                                expander.info  = pl.info;
	                                expander.description = pl.description;
	                                expander.image = pl.image;

                                    // This can run long on the worker thread; a cancel() from
                                    // onStartCommand during it is detected by the check that
                                    // follows.
                                    expanded = expander.expand(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }

                    // The status comparison keeps a cancel already reported above from being
                    // broadcast a second time.
                    if (status != PlaylistStatus.CANCELLED_EXPANDING && expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, (pl != null ? pl.id : null));
                    } else if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        if (expanded != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // The expanded playlist is stored before the broadcast, so receivers
                            // read it through getCurrentPlaylist.
                            currentPlaylist = expanded;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                            sendBroadcast(broadcastIntent);
                        }

                        // The save follows the expanded broadcast, so the status moves EXPANDED,
                        // then SAVING, then SAVED or ERROR_SAVING, and receivers hear of the
                        // expand first.
                        if (saveAfterExpanding) {
                            savePlaylist(expanded, savePlaylistAs);
                        }

                    } else if (status != PlaylistStatus.CANCELLED_EXPANDING) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, (pl != null ? pl.id : null));
                    }
                } else {
                    // With no current playlist, the error broadcast carries neither a filename nor
                    // an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                // If currentPlaylist is null, savePlaylist records ERROR_SAVING and broadcasts the
                // error.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread for every start, before super queues the intent. A cancel therefore
     * takes effect at once instead of waiting behind the intent being worked on. The cancel intent
     * is still queued, and onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                this.cancelled = true;

                if (loader != null) {
                    // Sets the state field directly, the same way onDestroy does, so the loader
                    // reports isCancelled.
                    loader.loadState = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
    //endregion

    // one day
    private static final long DEFAULT_MAX_LIFE_FOR_FILE_MILLISECONDS = 86400000L;

    /**
     * setStatus and readStatus share this file and key, which lets the static helpers see the
     * service's progress.
     */
    private static final String SHARED_PREFERENCES_NAME = "com.mivorio.dev710560.app762733.Audio277805.PlaylistManager";
    private static final String SHARED_PREFERENCES_STATUS = "STATUS";

    private static final String ACTION_LOAD     = "com.mivorio.dev710560.app762733.Audio277805.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND   = "com.mivorio.dev710560.app762733.Audio277805.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE     = "com.mivorio.dev710560.app762733.Audio277805.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL   = "com.mivorio.dev710560.app762733.Audio277805.PlaylistManager.action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED        = "com.mivorio.dev710560.app762733.Audio277805.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED    = "com.mivorio.dev710560.app762733.Audio277805.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED      = "com.mivorio.dev710560.app762733.Audio277805.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED         = "com.mivorio.dev710560.app762733.Audio277805.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR                  = "com.mivorio.dev710560.app762733.Audio277805.PlaylistManager.broadcast.ERROR";

    /**
     * The same filename extra is used in the request intents and in the broadcasts sent back.
     */
    private static final String EXTRA_FILENAME                   = "com.mivorio.dev710560.app762733.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS          = "com.mivorio.dev710560.app762733.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID               = "com.mivorio.dev710560.app762733.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID              = "com.mivorio.dev710560.app762733.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID        = "com.mivorio.dev710560.app762733.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID         = "com.mivorio.dev710560.app762733.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_STATUS                     = "com.mivorio.dev710560.app762733.PlaylistManager.extra.STATUS";
    public  static final String EXTRA_PLAYLIST_ID                = "com.mivorio.dev710560.app762733.PlaylistManager.extra.PLAYLIST_ID";
    public  static final String EXTRA_SAVE_AFTER_EXPANDING       = "com.mivorio.dev710560.app762733.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

}
