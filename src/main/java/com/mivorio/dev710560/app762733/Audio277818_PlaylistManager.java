package com.mivorio.dev710560.app762733;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Handles load, expand, save and cancel actions on one worker thread, one intent at a time. Each
 * result goes out as a broadcast with CATEGORY_DEFAULT. The status is also stored in shared
 * preferences, so the static getters can read it without a bound instance.
 */
public class Audio277818_PlaylistManager extends IntentService {

    /*
     * Filename of the playlist file.
     */
    public static final String EXTRA_FILENAME = "com.mivorio.dev710560.app762733.PlaylistManager.extra.FILENAME";

    /**
     * A long value. When the extra is absent, 86400000 ms (24 hours) is used. Zero or a negative
     * value accepts a playlist file of any age.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev710560.app762733.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /*
     * Action indicating the current playlist is to be expanded from the string array resources passed as extras. When the
     * action has completed it sends either a
     * com.mivorio.dev710560.app762733.Audio277818.PlaylistManager.broadcast.PLAYLIST_EXPANDED
     * or a
     * com.mivorio.dev710560.app762733.Audio277818.PlaylistManager.broadcast.ERROR broadcast.
     */
    public static final String ACTION_EXPAND = "com.mivorio.dev710560.app762733.Audio277818.PlaylistManager.action.EXPAND";

    /*
     * Action indicating save the current playlist to the named file.
     */
    public static final String ACTION_SAVE = "com.mivorio.dev710560.app762733.Audio277818.PlaylistManager.action.SAVE";

    /*
     * Action indicating load the named playlist.
     */
    public static final String ACTION_LOAD = "com.mivorio.dev710560.app762733.Audio277818.PlaylistManager.action.LOAD";

    /**
     * Acted on in onStartCommand, which runs before the intent is queued. This lets it reach work
     * already running on the worker thread.
     */
    public static final String ACTION_CANCEL = "com.mivorio.dev710560.app762733.Audio277818.PlaylistManager.action.CANCEL";

    /**
     * Carries EXTRA_FILENAME. The loaded playlist is already set as current when this is sent.
     */
    public static final String PLAYLIST_LOADED_BROADCAST =
            "com.mivorio.dev710560.app762733.Audio277818.PlaylistManager.broadcast.PLAYLIST_LOADED";

    /**
     * Carries EXTRA_FILENAME and EXTRA_STATUS. The status is STALE, NOT_FOUND or ERROR_LOADING, or
     * LOADING when the read failed without throwing.
     */
    public static final String PLAYLIST_NOT_LOADED_BROADCAST =
            "com.mivorio.dev710560.app762733.Audio277818.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    public static final String PLAYLIST_EXPANDED_BROADCAST =
            "com.mivorio.dev710560.app762733.Audio277818.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    /**
     * Carries EXTRA_FILENAME.
     */
    public static final String PLAYLIST_SAVED_BROADCAST = "com.mivorio.dev710560.app762733.Audio277818.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /**
     * Always carries EXTRA_STATUS. It also carries EXTRA_FILENAME or EXTRA_PLAYLIST_ID when the
     * caller had one.
     */
    public static final String ERROR_BROADCAST = "com.mivorio.dev710560.app762733.Audio277818.PlaylistManager.broadcast.ERROR";

    /*
     * The id of the playlist to which the action applies.
     */
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev710560.app762733.PlaylistManager.extra.PLAYLIST_ID";

    /*
     * The resource id of the string array of playlist files.
     */
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev710560.app762733.PlaylistManager.extra.FILES_RES_ID";

    /*
     * The resource id of the string array of playlist titles.
     */
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev710560.app762733.PlaylistManager.extra.TITLES_RES_ID";

    /*
     * The resource id of a list of descriptions for the playlist items.
     */
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev710560.app762733.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    /*
     * The resource id of a list of the types of tracks in the playlist.
     */
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev710560.app762733.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /*
     * Whether the playlist should be saved to the playlist file after expanding.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev710560.app762733.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // Keys to access SharedPreferences
    public static final String KEY_PLAYLISTMGR_STATUS = "STATUS";

    /**
     * The status is stored here under KEY_PLAYLISTMGR_STATUS as a PlaylistStatus constant name.
     */
    public static final String PLAYLISTMGR_SHARED_PREFS_NAME = "com.mivorio.dev710560.app762733.Audio277818.PlaylistManager";

    /**
     * The value is a PlaylistStatus constant name.
     */
    public static final String EXTRA_STATUS = "com.mivorio.dev710560.app762733.PlaylistManager.extra.STATUS";

    /*
     * The current playlist.
     */
    private static Playlist currentPlaylist;

    /*
     * Needs to be volatile, i.e. non-cached, so that other threads can cancel the operation.
     */
    private volatile Playlist.PlaylistLoader playlistStore;

    /*
     * Needs to be volatile, i.e. non-cached, so that other threads can cancel the operation.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;

    /*
     * Needs to be volatile, i.e. non-cached, so that other threads can cancel the operation.
     */
    private volatile boolean cancelled;

    /**
     * In-memory copy of the last status set. onDestroy reads it, and broadcastError sends it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio277818_PlaylistManager() {
        super("Audio277818_PlaylistManager");
    }

    /**
     * Returns the current playlist.
     *
     * @return the current playlist.
     */
    static Playlist getCurrentPlaylist() {
        // Static, so it is shared by every service instance and caller. It is null until a load or
        // expand succeeds.
        return currentPlaylist;
    }

    /**
     * Returns the current playlist status.
     *
     * @param context the context to use when getting status
     *
     * @return the playlist status.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        // UNKNOWN when nothing is stored. The stored string must still match a constant, because
        // valueOf throws for a renamed or removed name.
        PlaylistStatus pmStatus = PlaylistStatus.UNKNOWN;

        SharedPreferences pmPrefs = context.getSharedPreferences(PLAYLISTMGR_SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if ((pmPrefs != null) && pmPrefs.contains(KEY_PLAYLISTMGR_STATUS))
            pmStatus = PlaylistStatus.valueOf(pmPrefs.getString(KEY_PLAYLISTMGR_STATUS, PlaylistStatus.UNKNOWN.name()));

        return pmStatus;
    }

    /**
     * Returns whether a playlist is expanding.
     *
     * @param context the context to use when getting status
     *
     * @return whether a playlist is expanding.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns whether a playlist is loading or expanding.
     *
     * @param context the context to use when getting status
     *
     * @return whether a playlist is loading or expanding.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus pmStatus = getStatus(context);

        return (pmStatus == PlaylistStatus.LOADING || pmStatus == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns whether a playlist is saving or expanding.
     *
     * @param context the context to use when getting status
     *
     * @return whether a playlist is saving or expanding.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus pmStatus = getStatus(context);

        return (pmStatus == PlaylistStatus.SAVING || pmStatus == PlaylistStatus.EXPANDING);
    }

    /**
     * Loads the playlist from the named file unless it is older than the maximum age.
     *
     * @param filename        the name of the playlist file to load
     * @param maxAgeMilliSecs the maximum age of the persistent playlist in milli-seconds
     *
     * @return the loaded playlist.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        // Returns null when the file is missing, stale, unreadable or cancelled. After a cancelled
        // read the status is left unchanged; an error reported without an exception sets
        // ERROR_LOADING.
        Playlist newPlaylist = null;

        playlistStore = new Playlist.PlaylistLoader();
        if (playlistStore != null) {
            try {
                // Taken before the read, so time spent reading does not add to the playlist's age.
                long now = System.currentTimeMillis();
                playlistStore.readHeader(this, filename);

                if (!playlistStore.isCancelled() && !playlistStore.isFailed()) {
                    // Example: the file was stamped 90000000 ms before now and the maximum is
                    // 86400000. The age is too large, so the result is STALE and null is returned.
                    long playlistAge = now - playlistStore.timestampMillis;

                    // A negative age means the file's timestamp is later than now. It counts as
                    // stale unless the maximum age is zero or less.
                    if ((maxAgeMilliSecs <= 0) || ((playlistAge >= 0) && (playlistAge <= maxAgeMilliSecs))) {
                        newPlaylist = playlistStore.readPlaylist(this);

                        setStatus(PlaylistStatus.FRESH);
                    }
                    else
                        setStatus(PlaylistStatus.STALE);
                }
                else if (playlistStore.isFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
            } catch (FileNotFoundException noFile) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();

                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return newPlaylist;
    }

    /**
     * Saves the playlist to the named file.
     *
     * @param playlist the playlist to save
     * @param filename the filename to save the playlist
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, or a null or empty filename, skips the write and goes straight to
        // ERROR_SAVING and an error broadcast.
        if (playlist != null && filename != null && !"".equals(filename)) {
            // While the status is SAVING, onDestroy leaves the store's write running.
            setStatus(PlaylistStatus.SAVING);

            playlistStore = new Playlist.PlaylistLoader(playlist);

            if (playlistStore == null)
                return;

            try {
                playlistStore.saveFile(this, filename);

                // Set before the broadcast, so a receiver that calls getStatus already sees SAVED.
                setStatus(PlaylistStatus.SAVED);

                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(PLAYLIST_SAVED_BROADCAST);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);

                sendBroadcast(broadcastIntent);

                return;
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);

        broadcastError(filename, null);
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Set the status of the playlist manager.
     *
     * @param pmStatus the status of the playlist manager
     */
    private void setStatus(PlaylistStatus pmStatus) {
        // commit() writes synchronously, so the stored status is in place before the caller's next
        // broadcast.
        status = pmStatus;

        SharedPreferences pmPrefs = getSharedPreferences(PLAYLISTMGR_SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (pmPrefs != null) {
            SharedPreferences.Editor pmPrefsEd = pmPrefs.edit();
            if (pmPrefsEd != null) {
                pmPrefsEd.putString(KEY_PLAYLISTMGR_STATUS, pmStatus.name());
                pmPrefsEd.commit();
            }
        }
    }

    /**
     * Broadcast playlist manager status.
     *
     * @param filename   the name of the file of that was being loaded or saved
     * @param playlistId the id of the playlist that was being expanded
     */
    private void broadcastError(String filename, String playlistId) {
        // Sends the current status field, so callers must call setStatus before this.
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ERROR_BROADCAST);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null)
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);

        if (playlistId != null)
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        sendBroadcast(broadcastIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish. Any other read or write in progress gets
        // loadState set to CANCELLED instead.
        if (status != PlaylistStatus.SAVING) {
            if (playlistStore != null && (playlistStore.isRunning() || playlistStore.isPending()))
                playlistStore.loadState = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }

        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending()))
            playlistExpander.cancel();

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // When no maximum age is given, a playlist older than one day is treated as stale.
                final long playlistMaxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // A missing or empty filename is reported as ERROR_LOADING, with no filename
                // extra.
                if (filename != null && !"".equals(filename)) {
                    Playlist newPlaylist = loadPlaylist(filename, playlistMaxAge);

                    // If something is cancelling the playlist then let it do any tidy up and quit
                    if (!cancelled && ((playlistStore == null) || !playlistStore.isCancelled()) && ((playlistExpander == null) || !playlistExpander.isCancelled())) {
                        if (newPlaylist != null) {
                            if (newPlaylist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(PLAYLIST_LOADED_BROADCAST);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The playlist is made current before the broadcast, so receivers
                                // can fetch it with getCurrentPlaylist.
                                setCurrentPlaylist(newPlaylist);
                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);

                                sendBroadcast(broadcastIntent);
                            }
                        }
                        else {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);

                            sendBroadcast(broadcastIntent);
                        }
                    }
                    else {
                        {
                            setStatus(PlaylistStatus.CANCELLED_LOADING);

                            broadcastError(filename, null);
                        }
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);

                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                // Expanding needs a current playlist. Its id, name, description, author, artwork
                // and category carry over to the expanded one.
                setStatus(PlaylistStatus.EXPANDING);

                String playlistId;
                Playlist oldPlaylist = getCurrentPlaylist();
                if (oldPlaylist != null)
                    playlistId = oldPlaylist.id;
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);

                    broadcastError(null, null);
                    return;
                }

                // The default is 0, which is not a valid resource id, so getStringArray would
                // throw on it. All four ids must be supplied.
                final int playlistFilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int playlistTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int playlistDescriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int playlistTrackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving happens only when the extra is true and the filename is not empty. A null
                // filename still passes this test, and savePlaylist then reports ERROR_SAVING.
                final boolean save = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                Playlist newPlaylist = null;
                // A cancel that arrived before this point skips the expansion entirely.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                    broadcastError(null, oldPlaylist.id);
                    return;
                }
                else if (oldPlaylist != null) {
                    Resources res = getResources();
                    if (res != null) {
                        playlistExpander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.title);
                        if (playlistExpander != null) {
                            String[] playlistFiles = res.getStringArray(playlistFilesResId);
                            String[] playlistTitles = res.getStringArray(playlistTitlesResId);
                            String[] playlistDescriptions = res.getStringArray(playlistDescriptionsResId);
                            String[] playlistTrackTypes = res.getStringArray(playlistTrackTypesResId);

                            playlistExpander.description = oldPlaylist.description;
                            playlistExpander.author = oldPlaylist.author;
                            playlistExpander.image = oldPlaylist.image;
                            playlistExpander.info = oldPlaylist.info;

                            newPlaylist = playlistExpander.expand(playlistFiles, playlistTitles, playlistDescriptions, playlistTrackTypes).build();
                        }
                    }
                }

                // If something is cancelling the playlist then let it do any tidy up and quit
                if (cancelled || ((playlistExpander != null) && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                    broadcastError(null, playlistId);
                }
                else if (newPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    if (newPlaylist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(PLAYLIST_EXPANDED_BROADCAST);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The playlist is made current before the broadcast, so receivers see the
                        // expanded playlist.
                        setCurrentPlaylist(newPlaylist);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);

                        sendBroadcast(broadcastIntent);
                    }

                    // Runs after the EXPANDED broadcast. savePlaylist then moves the status on and
                    // sends its own saved or error broadcast.
                    if (save)
                        savePlaylist(newPlaylist, filename);
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);

                    broadcastError(null, playlistId);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null current playlist is handled in savePlaylist as ERROR_SAVING.
                savePlaylist(getCurrentPlaylist(), filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                /*
                 * Cancelling is handled in onStartCommand.
                 */
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread while a queued action may be running. It sets the flag,
        // cancels the store and the expander, and stops the service.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;

            if (playlistStore != null)
                playlistStore.loadState = Playlist.PlaylistLoader.LoadState.CANCELLED;

            if (playlistExpander != null)
                playlistExpander.cancel();

            stopSelf();
        }

        // The cancel intent is still queued here, but onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }
}
