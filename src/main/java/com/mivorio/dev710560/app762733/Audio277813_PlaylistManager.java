/*
 * An IntentService that loads, expands and saves one playlist on its worker thread, one intent at
 * a time, and reports each outcome by broadcast. onHandleIntent dispatches on the action. LOAD
 * reads a file through a PlaylistLoader and keeps the result in a static field. EXPAND builds a
 * new playlist from that static playlist plus four string array resources through a
 * PlaylistExpander, and SAVE writes the static playlist to a file. Every status change is also
 * written to shared preferences, so the static helpers can read the last status from any context.
 * A CANCEL intent is handled in onStartCommand, which marks the service, its loader and its
 * expander cancelled and stops the service.
 */
package com.mivorio.dev710560.app762733;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import com.mivorio.dev710560.app762733.Playlist.PlaylistExpander;
import com.mivorio.dev710560.app762733.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio277813_PlaylistManager extends IntentService {
    /**
     * A built-in PlaylistLoader for reading or saving Playlists to or from
     * files in storage.
     */
    private volatile PlaylistLoader storage;

    /**
     * A built-in PlaylistExpander used when expanding the loaded playlist with
     * tracks taken from the app's string array resources.
     */
    private volatile PlaylistExpander expander;

    /**
     * The full current Playlist data structure loaded from storage or by
     * expanding a playlist
     */
    private static Playlist loadedPlaylist;

    /**
     * The status of the current PlaylistManager service
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set to true once a cancel request has arrived. A load or expand task
     * that runs afterwards reports itself as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * The name given to the superclass names the worker thread that IntentService creates to run
     * onHandleIntent.
     */
    public Audio277813_PlaylistManager() {
        super("Audio277813_PlaylistManager");
    }

    /**
     * @return The current PlaylistManager.loadedPlaylist
     */
    static Playlist getLoadedPlaylist() {
        // The field is static, so the playlist outlives a single service instance and is shared
        // across the process; LOAD and EXPAND replace it, SAVE reads it.
        return loadedPlaylist;
    }

    /**
     * Loads an application playlist from a file in storage.
     * 
     * @see Playlist
     * @param filePath The name of the playlist file.
     * @param maxAgeMillisecs The maximum age in milliseconds for the playlist
     * file to still be considered fresh and acceptable to load; zero or less
     * accepts any age.
     * @return The loaded Playlist, or null if it was missing, stale or could
     * not be loaded.
     */
    private Playlist loadPlaylist(String filePath, long maxAgeMillisecs) {
        Playlist playlist = null;
        // A new loader replaces the field on each call so that onDestroy and onStartCommand cancel
        // the loader that is currently working, not an older one.
        storage = new PlaylistLoader();
        if (storage != null) {
            try {
                long now = System.currentTimeMillis();
                // Only the header is read first, so the file's timestamp can be checked before the
                // full playlist is read.
                storage.readHeader(this, filePath);
                // A cancelled or failed open that throws nothing returns null. A cancelled one
                // leaves the status unchanged; a failed one sets ERROR_LOADING.
                if (!storage.isCancelled() && !storage.isFailed()) {
                    long age = now - storage.timestampMillis;
                    // With the default one-day limit of 86,400,000 ms, a file stamped 90,000,000
                    // ms ago gives STALE and a null result. A timestamp in the future gives a
                    // negative age and is also stale, while a limit of zero skips the check.
                    if ((maxAgeMillisecs > 0) && ((age < 0) || (age > maxAgeMillisecs))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = storage.readPlaylist(this);
                        // FRESH is set once readPlaylist returns without throwing.
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if (storage.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException ffex) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // or a missing file would be reported as ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the last status stored in the shared preferences of this service.
     * 
     * @param owner A ContextWrapper such as an Activity or Service
     */
    static PlaylistStatus readStatus(ContextWrapper owner) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // The same preference file and key are written by setStatus; mode 0 is MODE_PRIVATE.
        SharedPreferences sp =
            owner.getSharedPreferences("com.mivorio.dev710560.app762733.Audio277813.PlaylistManager", 0);
        if ((sp != null) && sp.contains("STATUS")) {
            String statusS = sp.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            // The status is stored as the enum constant's name and turned back into the constant
            // here.
            status = PlaylistStatus.valueOf(statusS);
        }
        return status;
    }

    /**
     * Replaces the currently loaded playlist.
     */
    static void setLoadedPlaylist(Playlist playlist) {
        // Lets code outside the service supply the playlist that a later EXPAND or SAVE intent
        // works on.
        loadedPlaylist = playlist;
    }

    /**
     * Saves an application playlist to a file in storage.
     * 
     * @see Playlist
     * @param playlist The playlist to save.
     * @param filePath The name of the playlist file.
     */
    private void savePlaylist(Playlist playlist, String filePath) {
        // A null playlist or a null or empty file name falls through to ERROR_SAVING and an error
        // broadcast.
        if ((playlist != null) && (filePath != null) && !"".equals(filePath)) {
            setStatus(PlaylistStatus.SAVING);
            // Keeping the saving loader in the field, with status SAVING, is what lets onDestroy
            // leave this save running.
            storage = new PlaylistLoader(playlist);
            if (storage != null) {
                try {
                    storage.saveFile(this, filePath);
                    setStatus(PlaylistStatus.SAVED);

                    Intent msg = new Intent();
                    msg.setAction("com.mivorio.dev710560.app762733.Audio277813.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    msg.addCategory(Intent.CATEGORY_DEFAULT);
                    msg.putExtra("com.mivorio.dev710560.app762733.PlaylistManager.extra.FILENAME", filePath);
                    sendBroadcast(msg);
                    // Returning here skips the error path below, which is reached only on invalid
                    // input or an IOException from saveFile.
                    return;
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filePath, null);
    }

    /**
     * Sets the status internal to this service, and also stores the status in
     * shared preferences so that clients can read it later.
     * 
     * @param status The new status
     */
    private void setStatus(PlaylistStatus status) {
        // The field is set first so that broadcastError and onDestroy see the new status. commit()
        // writes synchronously, so a client reading the preferences after a broadcast sees this
        // value.
        this.status = status;
        SharedPreferences sp =
            this.getSharedPreferences("com.mivorio.dev710560.app762733.Audio277813.PlaylistManager", 0);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Broadcasts the current status as an error.
     * 
     * @param filePath The playlist file name, or null
     * @param playlistId The playlist id, or null
     */
    private void broadcastError(String filePath, String playlistId) {
        // The broadcast carries the current status field, so every caller sets the status before
        // calling this.
        Intent msg = new Intent();
        msg.setAction("com.mivorio.dev710560.app762733.Audio277813.PlaylistManager.broadcast.ERROR");
        msg.addCategory(Intent.CATEGORY_DEFAULT);
        msg.putExtra("com.mivorio.dev710560.app762733.PlaylistManager.extra.STATUS", status.name());
        if (null != filePath) {
            msg.putExtra("com.mivorio.dev710560.app762733.PlaylistManager.extra.FILENAME", filePath);
        }
        if (null != playlistId) {
            msg.putExtra("com.mivorio.dev710560.app762733.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(msg);
    }

    static boolean isExpanding(ContextWrapper owner) {
        // Each of these checks reads the persisted status, so it works from an Activity or another
        // Service without a reference to this service.
        PlaylistStatus oldStatus = readStatus(owner);
        return (oldStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper owner) {
        PlaylistStatus oldStatus = readStatus(owner);
        return (oldStatus == PlaylistStatus.LOADING)
               || (oldStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper owner) {
        PlaylistStatus oldStatus = readStatus(owner);
        return (oldStatus == PlaylistStatus.SAVING)
               || (oldStatus == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // a running save is left alone
        if ((status != PlaylistStatus.SAVING) && (storage != null)
            && (storage.isPending() || storage.isRunning())) {
            storage.loadState = PlaylistLoader.LoadState.CANCELLED;
        }
        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev710560.app762733.Audio277813.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filePath =
                    intent.getStringExtra("com.mivorio.dev710560.app762733.PlaylistManager.extra.FILENAME");
                // If the intent has no max-age extra, files older than one day are treated as
                // stale.
                final long maxAgeMillisecs =
                    intent.getLongExtra("com.mivorio.dev710560.app762733.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        DateUtils.DAY_IN_MILLIS);

                if ((filePath != null) && !"".equals(filePath)) {
                    Playlist playlist = loadPlaylist(filePath, maxAgeMillisecs);
                    // Cancellation is checked before the result, so a cancelled run reports
                    // CANCELLED_LOADING even if a playlist came back.
                    if (cancelled || ((storage != null) && storage.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filePath, null);
                    } else if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filePath, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent msg = new Intent();
                            msg.setAction("com.mivorio.dev710560.app762733.Audio277813.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            msg.addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist is published only on success, and before the broadcast,
                            // which carries just the file name; receivers fetch the playlist with
                            // getLoadedPlaylist.
                            loadedPlaylist = playlist;
                            msg.putExtra("com.mivorio.dev710560.app762733.PlaylistManager.extra.FILENAME", filePath);
                            sendBroadcast(msg);
                        }
                    } else {
                        // Here loadPlaylist has already set STALE, NOT_FOUND or ERROR_LOADING, and
                        // the status extra lets receivers tell these apart.
                        Intent msg = new Intent();
                        msg.setAction("com.mivorio.dev710560.app762733.Audio277813.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        msg.addCategory(Intent.CATEGORY_DEFAULT);
                        msg.putExtra("com.mivorio.dev710560.app762733.PlaylistManager.extra.STATUS", status.name());
                        msg.putExtra("com.mivorio.dev710560.app762733.PlaylistManager.extra.FILENAME", filePath);
                        sendBroadcast(msg);
                    }
                } else {
                    // A missing or empty file name is reported as ERROR_LOADING without touching
                    // storage.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filePath, null);
                }
            } else if ("com.mivorio.dev710560.app762733.Audio277813.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // A local copy is taken so the whole expansion works on the same input even if the
                // static field is replaced meanwhile.
                final Playlist inputPlaylist = loadedPlaylist;
                Playlist outputPlaylist = null;
                String groupsId = null;
                if (inputPlaylist != null) {
                    groupsId = inputPlaylist.id;

                    // Each resource id falls back to 0 when its extra is absent.
                    int pathsArrayId =
                        intent.getIntExtra("com.mivorio.dev710560.app762733.PlaylistManager.extra.FILES_RES_ID",
                            0);
                    int titlesArrayId =
                        intent.getIntExtra("com.mivorio.dev710560.app762733.PlaylistManager.extra.TITLES_RES_ID",
                            0);
                    int descriptionsArrayId =
                        intent.getIntExtra("com.mivorio.dev710560.app762733.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                            0);
                    int tracktypesArrayId =
                        intent.getIntExtra("com.mivorio.dev710560.app762733.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                            0);

                    String filePath =
                        intent.getStringExtra("com.mivorio.dev710560.app762733.PlaylistManager.extra.FILENAME");
                    // Saving after expansion needs the flag extra set to true, and an empty file
                    // name turns it off.
                    boolean saveAfterExpanding =
                        !"".equals(filePath)
                        && intent.getBooleanExtra("com.mivorio.dev710560.app762733.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                            false);

                    // A cancel that arrived earlier is reported before any resources are read or
                    // expansion work is done.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, inputPlaylist.id);
                    } else if (inputPlaylist != null) {
                        Resources resources = this.getResources();
                        if (resources != null) {

                            expander =
                                new PlaylistExpander(inputPlaylist.id, inputPlaylist.title);
                            if (expander != null) {
                                String[] paths = resources.getStringArray(pathsArrayId);
                                String[] titles = resources.getStringArray(titlesArrayId);
                                String[] descriptions =
                                    resources.getStringArray(descriptionsArrayId);
                                String[] tracktypes =
                                    resources.getStringArray(tracktypesArrayId);
                                // The header fields of the input are copied so the expanded
                                // playlist keeps its info, author, description and image.
                                expander.info = inputPlaylist.info;
                                expander.author = inputPlaylist.author;
                                expander.description = inputPlaylist.description;
                                expander.image = inputPlaylist.image;
                                // expand consumes the four resource arrays, and build() produces
                                // the new playlist.
                                outputPlaylist =
                                    expander.expand(paths, titles, descriptions, tracktypes).build();
                            }
                        }
                    }
                    // The status check stops a second cancel broadcast when the cancel was already
                    // reported before expanding.
                    if ((status != PlaylistStatus.CANCELLED_EXPANDING) && (expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, groupsId);
                    } else if (outputPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (outputPlaylist != null) {
                            Intent msg = new Intent();
                            msg.setAction("com.mivorio.dev710560.app762733.Audio277813.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            msg.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the static one before the broadcast,
                            // so receivers reading getLoadedPlaylist see it.
                            loadedPlaylist = outputPlaylist;
                            msg.putExtra("com.mivorio.dev710560.app762733.PlaylistManager.extra.PLAYLIST_ID",
                                outputPlaylist.id);
                            sendBroadcast(msg);
                        }
                        // The save runs after the EXPANDED broadcast, so receivers get
                        // PLAYLIST_EXPANDED first, then PLAYLIST_SAVED or an error.
                        if (saveAfterExpanding) {
                            savePlaylist(outputPlaylist, filePath);
                        }
                    } else if (status != PlaylistStatus.CANCELLED_EXPANDING) {
                        // Reached when nothing was built and the run was not cancelled, for
                        // example when there are no resources.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, groupsId);
                    }
                } else {
                    // With no loaded playlist there is nothing to expand, so the error carries
                    // neither a file name nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.mivorio.dev710560.app762733.Audio277813.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filePath =
                    intent.getStringExtra("com.mivorio.dev710560.app762733.PlaylistManager.extra.FILENAME");
                // Saves the static playlist, which came from the last LOAD, EXPAND or
                // setLoadedPlaylist.
                savePlaylist(loadedPlaylist, filePath);
            } else if ("com.mivorio.dev710560.app762733.Audio277813.PlaylistManager.action.CANCEL".equals(action)) {
                // handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        // onStartCommand runs on the main thread as each intent arrives, so a cancel reaches the
        // task that is running instead of waiting behind it in the queue.
        if ((intent != null)
            && "com.mivorio.dev710560.app762733.Audio277813.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            // The flag stays set for the life of this service instance, so any LOAD or EXPAND
            // still queued also reports itself as cancelled.
            this.cancelled = true;
            if (storage != null) {
                storage.loadState = PlaylistLoader.LoadState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // Stopping the service leads to onDestroy, which repeats the cancellation for any
            // loader or expander still pending or running.
            stopSelf();
        }
        // The superclass still queues the CANCEL intent, and onHandleIntent then ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
