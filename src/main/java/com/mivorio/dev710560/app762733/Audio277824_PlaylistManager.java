/*
 * Runs playlist jobs on a background worker thread: it loads a playlist file, expands the current
 * playlist from string-array resources, and saves a playlist to a file. Each outcome is sent as a
 * broadcast, and the status is kept both in a field and in shared preferences. onHandleIntent
 * picks the job by intent action: LOAD calls loadPlaylist, EXPAND builds a new playlist with
 * Playlist.PlaylistExpander and may save it, and SAVE calls savePlaylist. The static
 * currentPlaylist is set by a successful load or expand and read by EXPAND and SAVE, so one of
 * these must run first. CANCEL is handled on the main thread in onStartCommand, which sets a flag
 * and cancels the running loader or expander.
 */
package com.mivorio.dev710560.app762733;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio277824_PlaylistManager extends IntentService {
    /**
     * Name of the private preferences file; setStatus writes the status name under the key
     * "STATUS", and getStatus reads it back.
     */
    private static final String PLAYLIST_MANAGER_PREFS = "com.mivorio.dev710560.app762733.Audio277824.PlaylistManager";

    private static final String ACTION_LOAD = "com.mivorio.dev710560.app762733.Audio277824.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev710560.app762733.Audio277824.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev710560.app762733.Audio277824.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev710560.app762733.Audio277824.PlaylistManager.action.CANCEL";

    /**
     * Each broadcast carries CATEGORY_DEFAULT. LOADED carries the filename, NOT_LOADED the status
     * and filename, EXPANDED the playlist id, SAVED the filename, and ERROR the status plus
     * whichever of filename and id is known.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev710560.app762733.Audio277824.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev710560.app762733.Audio277824.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev710560.app762733.Audio277824.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev710560.app762733.Audio277824.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev710560.app762733.Audio277824.PlaylistManager.broadcast.ERROR";

    /**
     * Receivers and senders must use these exact keys; their prefix differs from the action and
     * broadcast strings above.
     */
    private static final String EXTRA_FILENAME = "com.mivorio.dev710560.app762733.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_STATUS = "com.mivorio.dev710560.app762733.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev710560.app762733.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev710560.app762733.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev710560.app762733.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev710560.app762733.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev710560.app762733.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev710560.app762733.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev710560.app762733.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Default maximum file age for LOAD when the intent has no extra: 24 * 60 * 60 * 1000 =
     * 86,400,000 ms.
     */
    private static final long MILLISECS_PER_DAY = 86400000L;

    /**
     * These fields are volatile because the worker thread writes them in onHandleIntent while
     * onStartCommand and onDestroy read them on the main thread.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Replaced by a new loader on each load and each save, so onStartCommand and onDestroy act on
     * whichever job ran last.
     */
    private volatile Playlist.PlaylistLoader fileStore;
    /**
     * In-memory copy of the last status passed to setStatus; the broadcasts read their
     * EXTRA_STATUS from here.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it outlives one service instance and is shared with callers of getCurrentPlaylist
     * and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * Set only by onStartCommand and never cleared, so it stays true for the rest of this
     * instance's life.
     */
    private volatile boolean cancelled;

    /**
     * The string passed to super names the worker thread that runs onHandleIntent.
     */
    public Audio277824_PlaylistManager() {
        super("Audio277824_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     Sets the current playlist.

     @param playlist the playlist to make current
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Reads the persisted status, so callers need no running service instance. It returns UNKNOWN
     * when nothing has been stored. valueOf works because setStatus stores only enum names.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(PLAYLIST_MANAGER_PREFS, MODE_PRIVATE);
        if (preferences != null && preferences.contains("STATUS")) {
            status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * True while a LOAD or EXPAND job has not yet written its outcome.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        boolean rc =  status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
        return rc;
    }

    /**
     * EXPANDING is included because an expand may be followed by a save of the result.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        boolean rc =  status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
        return rc;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A save in progress is left alone; only a load that is still running or pending is marked
        // cancelled.
        if (status != PlaylistStatus.SAVING && fileStore != null) {
            if (fileStore.isRunning() || fileStore.isPending()) {
                fileStore.loadState = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Called from startService with an {@link Intent intent} whose action must be one of the following:
     * <ul>
     * <li>{@link #ACTION_LOAD}</li>
     * <li>{@link #ACTION_EXPAND}</li>
     * <li>{@link #ACTION_SAVE}</li>
     * <li>{@link #ACTION_CANCEL}  (Not used here. Handled in onStartCommand instead.)</li>
     * </ul>
     *
     * @param intent an Intent describing the action to perform
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // The intent may be null, and then nothing is done.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MILLISECS_PER_DAY);
                // A null or empty filename fails at once with ERROR_LOADING; the error broadcast
                // leaves out a null filename.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                // If the load attempt was cancelled through ACTION_CANCEL, exit, broadcasting error.
                if (cancelled || (fileStore != null && fileStore.isCancelled()) ||
                        (playlistExpander != null && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // If playlist load succeeds, broadcast message with filename.
                if (playlist != null) {
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is set before the broadcast goes out, so receivers
                        // calling getCurrentPlaylist get the new playlist; the status stays FRESH
                        // from loadPlaylist.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(broadcastIntent);
                    }
                }
                // If playlist load fails, broadcast message with status and filename.
                else {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status is whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
                    // It is ERROR_LOADING also when the file store reported a failure without throwing.
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(broadcastIntent);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                // EXPANDING is persisted first, so isExpanding reports true for the whole job.
                setStatus(PlaylistStatus.EXPANDING);
                String playlistId = null;
                int filesResId = 0, titlesResId = 0, descriptionsResId = 0, trackTypesResId = 0;
                String filename = null;
                Playlist playlist = null;
                Playlist unexpanded = currentPlaylist;
                if (unexpanded != null) {
                    playlistId = unexpanded.id;
                    // The four ids must name string-array resources. getStringArray throws
                    // Resources.NotFoundException otherwise, and nothing here catches it.
                    filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Example: a null filename passes the empty-string test, so with the flag set
                    // this is true. savePlaylist then rejects the null and broadcasts ERROR_SAVING
                    // after the EXPANDED broadcast.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // Checked before any resources are read, so a cancel that came during an
                    // earlier job stops this one early.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, unexpanded.id);
                        return;
                    }
                    else if (unexpanded != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The expander gets only the id and title; the other header fields are
                            // copied in just below.
                            playlistExpander = new Playlist.PlaylistExpander(unexpanded.id, unexpanded.title);
                            if (playlistExpander != null) {
                                String[] filenames = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                // The header fields are copied from the unexpanded playlist, so
                                // the expanded playlist keeps the same author, info, image
                                // and description.
                                playlistExpander.author = unexpanded.author;
                                playlistExpander.info = unexpanded.info;
                                playlistExpander.image = unexpanded.image;
                                playlistExpander.description = unexpanded.description;
                                // The four arrays are passed in the same order their resource ids
                                // were read.
                                playlist = playlistExpander.expand(filenames, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // If the expand attempt was cancelled through ACTION_CANCEL, exit, broadcasting error.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }

                    // If playlist expansion succeeds, broadcast message with the playlist id.
                    if (playlist != null) {
                        // If a save follows, the status then moves on to SAVING and then SAVED or
                        // ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // This replaces the unexpanded playlist, so a later ACTION_SAVE writes
                            // the expanded one.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            sendBroadcast(broadcastIntent);
                        }
                        if (saveAfterExpanding) {
                            // Runs on the same worker thread and sends its own SAVED or ERROR
                            // broadcast.
                            savePlaylist(playlist, filename);
                        }
                    }
                    // If playlist expansion fails, return error.
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    // With no current playlist there is neither an id nor a filename to report.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current; if it is null, savePlaylist reports
                // ERROR_SAVING.
                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread when the intent arrives, so a cancel takes effect while the
        // worker is still busy with an earlier intent. The CANCEL intent is still passed to super
        // and queued, and onHandleIntent ignores it. stopSelf asks the service to stop, which
        // leads to onDestroy.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (fileStore != null) {
                fileStore.loadState = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (playlistExpander != null) playlistExpander.cancel();
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }


    /**
     * Loads a playlist from the named file. If the file is older than the maximum age,
     * the status is set to STALE and no playlist is returned.
     *
     * @param filename name of playlist file
     * @param maxAgeMillis maximum file age in milliseconds; zero or less means no limit
     * @return Playlist reference, if the load succeeded, else null
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        fileStore = new Playlist.PlaylistLoader();
        if (fileStore == null) return playlist;
        try {
            // The time is taken before the header is read, so the age is measured from the start
            // of the load.
            long now = System.currentTimeMillis();
            fileStore.readHeader(this, filename);
            // A cancelled read returns null without a new status, so LOADING stays until
            // onHandleIntent sees the cancel and sets CANCELLED_LOADING.
            if (fileStore.isCancelled() || fileStore.isFailed()) {
                if (fileStore.isFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
                return playlist;
            }
            // Example: with a maximum of 86,400,000 and a timestamp 90,000,000 ms ago, the age
            // exceeds the maximum, so the result is STALE and null. A timestamp in the future
            // gives a negative age and is also stale. A maximum of 0 always reads the file.
            long age = now - fileStore.timestampMillis;
            // When max file age is set, and current file age exceeds maximum, treat file as stale.
            if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                setStatus(PlaylistStatus.STALE);
            }
            else {
                playlist = fileStore.readPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
            }
        }
        catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Saves a playlist to the file with the specified name and broadcasts the result.
     *
     * @param playlist Playlist to save.
     * @param filename Name of the file to save as.
     */
    private void savePlaylist(Playlist playlist, final String filename) {
        // A null playlist, or a null or empty filename, goes straight to the ERROR_SAVING path
        // below.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Because the status is already SAVING, onDestroy will not cancel this loader.
            fileStore = new Playlist.PlaylistLoader(playlist);
            if (fileStore == null) return;
            try {
                fileStore.saveFile(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                sendBroadcast(broadcastIntent);
                // The return skips the error path below, which is reached only after invalid input
                // or an IOException.
                return;
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The field is updated before the preferences write, so broadcasts built right after see the
     * new value. commit writes at once, so getStatus in another component sees the change as soon
     * as this returns.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        this.status = playlistStatus;
        SharedPreferences preferences = getSharedPreferences(Audio277824_PlaylistManager.PLAYLIST_MANAGER_PREFS, MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("STATUS", playlistStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * EXTRA_STATUS comes from the status field, so each caller runs setStatus before calling this
     * method.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(broadcastIntent);
    }

}
