/*
 * Runs playlist load, expand and save jobs on the IntentService worker thread and reports each
 * outcome by a broadcast with category DEFAULT. The progress status lives in a volatile field and
 * is also written to private SharedPreferences under "STATUS", so the static query methods can
 * read it from any ContextWrapper without a service instance. onHandleIntent picks a branch by
 * intent action: LOAD goes through loadFromFile, EXPAND builds a new playlist from four
 * string-array resources, and SAVE writes currentPlaylist through savePlaylist. A CANCEL intent is
 * acted on in onStartCommand, which sets the cancelled flag and cancels the live loader and
 * expander; onDestroy does the same unless a save is in progress.
 */
package com.mivorio.dev710560.app762733;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio277801_PlaylistManager extends IntentService {
    /**
     * Process-wide playlist that EXPAND and SAVE read. It is replaced after a successful LOAD or
     * EXPAND, or through setCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null;
    
    /**
     * Written on the worker thread and read in onDestroy on the main thread, hence volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set to true only by a CANCEL in onStartCommand and never reset in this class. LOAD checks it
     * after loading and EXPAND checks it before expanding.
     */
    private volatile boolean cancelled = false;
    
    /**
     * Shared by loading and saving: loadFromFile and savePlaylist each put a new loader here, so
     * cancel paths reach whichever operation ran last.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    
    /**
     * Returns UNKNOWN when the key is absent. setStatus stores enum names, so those values parse
     * back through valueOf.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences("com.mivorio.dev710560.app762733.Audio277801.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        
        return status;
    }
    
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (getStatus(contextWrapper) ==  PlaylistStatus.EXPANDING);
    }
    
    /**
     * Reads the preference once, so both comparisons see the same value.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }
    
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }
    
    /**
     * The name is passed to IntentService, which uses it to name its worker thread.
     */
    public Audio277801_PlaylistManager() {
        super("Audio277801_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A loader used for saving is left alone so that the write can finish. Otherwise a load is
        // stopped by setting its loadState directly, and a pending or running expansion is
        // cancelled whatever the status.
        if (status != PlaylistStatus.SAVING) {
            if ((loader != null) && (loader.isRunning() || loader.isPending())) {
                loader.loadState = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        
        if ((expander != null) && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (Audio277801_PlaylistManager.ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                
                String filename = intent.getStringExtra(Audio277801_PlaylistManager.EXTRA_FILENAME);
                // A missing extra defaults to 86400000 ms, which is one day. A value of 0 or less
                // turns off the staleness check in loadFromFile.
                long maxAge = intent.getLongExtra(Audio277801_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0x5265c00L/*86400000*/);
                
                // A null filename gives an error broadcast without a filename extra, because
                // broadcastError leaves out null values.
                if ((filename == null) || ("".equals(filename))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadFromFile(filename, maxAge);
                    
                    // Any of the three cancel signals overrides the load result, even when a
                    // playlist was read. The status becomes CANCELLED_LOADING and currentPlaylist
                    // is kept.
                    if ((!cancelled) && ((loader == null) || !loader.isCancelled()) && ((expander == null) || !expander.isCancelled())) {
                        if (playlist == null) {
                            // Carries the status that loadFromFile left, such as STALE or
                            // NOT_FOUND, so receivers can tell why nothing was loaded.
                            Intent outgoingAction = new Intent();
                            outgoingAction.setAction(Audio277801_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
                            outgoingAction.addCategory(Intent.CATEGORY_DEFAULT);
                            outgoingAction.putExtra(Audio277801_PlaylistManager.EXTRA_STATUS, status.name());
                            outgoingAction.putExtra(Audio277801_PlaylistManager.EXTRA_FILENAME, filename);
                            sendBroadcast(outgoingAction);
                        } else {
                            if (playlist != null) {
                                Intent outgoingAction = new Intent();
                                outgoingAction.setAction(Audio277801_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
                                outgoingAction.addCategory(Intent.CATEGORY_DEFAULT);
                                // Assigned before sending, so receivers that call
                                // getCurrentPlaylist see the new playlist. The status stays as
                                // loadFromFile set it.
                                currentPlaylist = playlist;
                                outgoingAction.putExtra(Audio277801_PlaylistManager.EXTRA_FILENAME, filename);
                                sendBroadcast(outgoingAction);
                            }
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
            } else if (Audio277801_PlaylistManager.ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                
                Playlist playlist = null;
                
                Playlist playlistToBeExpanded = currentPlaylist;
                if (playlistToBeExpanded != null) {
                    String playlistId = playlistToBeExpanded.id;
                    // All four IDs must be supplied. A missing one defaults to 0, and
                    // getStringArray rejects 0 with Resources.NotFoundException.
                    int filesResId = intent.getIntExtra(Audio277801_PlaylistManager.EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(Audio277801_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(Audio277801_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(Audio277801_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(Audio277801_PlaylistManager.EXTRA_FILENAME);
                    // Saving happens only when the extra is true and the filename is not empty. If
                    // the filename is null and the flag is true, savePlaylist later reports
                    // ERROR_SAVING.
                    boolean saveExpandedPlaylistToFileAfterSuccess = "".equals(filename) ? false : intent.getBooleanExtra(Audio277801_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);
                    
                    // When cancelled beforehand, no expander is built. Setting CANCELLED_EXPANDING
                    // here keeps the block below from reporting a second time.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToBeExpanded.id);
                    } else {
                        if (playlistToBeExpanded != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                // Stored in the field so that onStartCommand and onDestroy can
                                // cancel it while expand or build is running. It takes the id and
                                // title of the source playlist.
                                expander = new Playlist.PlaylistExpander(playlistToBeExpanded.id, playlistToBeExpanded.title);
                                if (expander != null) {
                                    String[] files = resources.getStringArray(filesResId);
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] descriptions = resources.getStringArray(descriptionsResId);
                                    String[] trackTypes = resources.getStringArray(trackTypesResId);
                                    
                                    // The header fields are copied from the playlist
                                    // being expanded before the new one is built.
                                    Playlist.PlaylistExpander pe = expander;
                                    pe.author = playlistToBeExpanded.author;
                                    pe.description = playlistToBeExpanded.description;
                                    pe.image = playlistToBeExpanded.image;
                                    pe.info = playlistToBeExpanded.info;
                                    playlist = pe.expand(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }
                    
                    // Cancellation during expand or build takes precedence over any result and
                    // is reported as CANCELLED_EXPANDING.
                    if ((status != PlaylistStatus.CANCELLED_EXPANDING) && (expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (status != PlaylistStatus.CANCELLED_EXPANDING) {
                        // A null result without cancellation, including the case where
                        // getResources returned null, is reported as ERROR_EXPANDING with the
                        // source id.
                        if (playlist == null) {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        } else {
                            setStatus(PlaylistStatus.EXPANDED);
                            
                            if (playlist != null) {
                                Intent outgoingAction = new Intent();
                                outgoingAction.setAction(Audio277801_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
                                outgoingAction.addCategory(Intent.CATEGORY_DEFAULT);
                                // Replaced before the broadcast, which carries the new playlist's
                                // id. If saving follows, the status moves on from EXPANDED to
                                // SAVING and then SAVED or ERROR_SAVING.
                                currentPlaylist = playlist;
                                outgoingAction.putExtra(Audio277801_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
                                sendBroadcast(outgoingAction);
                            }
                            
                            if (saveExpandedPlaylistToFileAfterSuccess) {
                                savePlaylist(playlist, filename);
                            }
                        }
                    }
                } else {
                    // With no current playlist there is nothing to expand, so the error broadcast
                    // has neither a filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (Audio277801_PlaylistManager.ACTION_SAVE.equals(action)) {
                // SAVING is set before savePlaylist runs, so onDestroy will not cancel the save's
                // loader. savePlaylist itself rejects a null playlist or filename.
                setStatus(PlaylistStatus.SAVING);
                
                Playlist playlistToBeSaved = currentPlaylist;
                String filename = intent.getStringExtra(Audio277801_PlaylistManager.EXTRA_FILENAME);
                savePlaylist(playlistToBeSaved, filename);
            } else if (Audio277801_PlaylistManager.ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread when the intent arrives, not when it is dequeued, so CANCEL
        // reaches a LOAD or EXPAND that is still running on the worker. Unlike onDestroy, it sets
        // the loader's loadState whatever the status. The intent is still passed to super and
        // queued, and onHandleIntent ignores it there.
        if (intent != null) {
            if (Audio277801_PlaylistManager.ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                if (loader != null) {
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
    
    /**
     * commit() writes synchronously, so getStatus from another context sees the value once this
     * returns. The in-memory field is updated first.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        status = playlistStatus;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev710560.app762733.Audio277801.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", playlistStatus.name());
                editor.commit();
            }
        }
    }
    
    /**
     * Returns a playlist only when the file loads without cancel or failure and is fresh.
     * Otherwise it returns null, with status set to STALE, NOT_FOUND or ERROR_LOADING. A cancelled
     * load leaves the status unchanged.
     */
    private Playlist loadFromFile(String filename, long maxAge) {
        Playlist playlist = null;
        
        // Kept in the field so a cancel can mark it during readHeader or readPlaylist.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before the header is read, so age is measured from the start
                // of the load.
                long now = System.currentTimeMillis();
                loader.readHeader(this, filename);
                // A cancelled loader that did not fail returns null and leaves the status at
                // LOADING.
                if ((loader.isCancelled()) || loader.isFailed()) {
                    if (loader.isFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    long age = now - loader.timestampMillis;
                    // a file older than maxAge (or dated in the future) is stale
                    if (maxAge > 0) {
                        // For example, with maxAge 86400000, a header stamped 90000000 ms ago
                        // gives an age above maxAge and so STALE. A stamp 1000 ms ahead gives age
                        // -1000, which is also STALE.
                        if ((age < 0) || (age > maxAge)) {
                            setStatus(PlaylistStatus.STALE);
                            return playlist;
                        }
                    }
                
                    playlist = loader.readPlaylist(this);
                    // FRESH is set once readPlaylist returns, whatever it returned.
                    setStatus(PlaylistStatus.FRESH);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
            
        return playlist;
    }
    
    private void savePlaylist(Playlist playlist, String filename) {
        boolean error = false;
        
        // Invalid input never sets SAVING. It goes straight to ERROR_SAVING and an error
        // broadcast, and a null filename is left out of that broadcast.
        if ((playlist == null) || (filename == null)  || ("".equals(filename))) {
            error = true;
        } else {
            setStatus(PlaylistStatus.SAVING);
            
            // This loader is built around the playlist to write and replaces any earlier load
            // loader in the shared field.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.saveFile(this, filename);
                    // SAVED is stored before the broadcast, so receivers that query getStatus see
                    // it.
                    setStatus(PlaylistStatus.SAVED);
                    
                    Intent outgoingAction = new Intent();
                    outgoingAction.setAction(Audio277801_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
                    outgoingAction.addCategory(Intent.CATEGORY_DEFAULT);
                    outgoingAction.putExtra(Audio277801_PlaylistManager.EXTRA_FILENAME, filename);
                    sendBroadcast(outgoingAction);
                } catch (IOException e) {
                    e.printStackTrace();
                    error = true;
                }
            }
        }
        
        if (error) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }
    
    /**
     * Always attaches the current status name, so every caller sets the status before calling.
     * Null filename or id extras are left out.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent outgoingAction = new Intent();
        outgoingAction.setAction(Audio277801_PlaylistManager.BROADCAST_ERROR);
        outgoingAction.addCategory(Intent.CATEGORY_DEFAULT);
        outgoingAction.putExtra(Audio277801_PlaylistManager.EXTRA_STATUS, status.name());
        if (filename != null) {
            outgoingAction.putExtra(Audio277801_PlaylistManager.EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            outgoingAction.putExtra(Audio277801_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(outgoingAction);
    }
    
    /**
     * ACTION_ values are the incoming actions that onHandleIntent and onStartCommand test.
     * BROADCAST_ values are the outgoing actions, and EXTRA_ values are the keys shared by both
     * directions.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev710560.app762733.Audio277801.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev710560.app762733.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.mivorio.dev710560.app762733.PlaylistManager.extra.STATUS";
    private static final String ACTION_EXPAND = "com.mivorio.dev710560.app762733.Audio277801.PlaylistManager.action.EXPAND";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev710560.app762733.PlaylistManager.extra.TITLES_RES_ID";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev710560.app762733.Audio277801.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev710560.app762733.PlaylistManager.extra.PLAYLIST_ID";
    private static final String ACTION_LOAD = "com.mivorio.dev710560.app762733.Audio277801.PlaylistManager.action.LOAD";
    private static final String EXTRA_FILENAME = "com.mivorio.dev710560.app762733.PlaylistManager.extra.FILENAME";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev710560.app762733.Audio277801.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_CANCEL = "com.mivorio.dev710560.app762733.Audio277801.PlaylistManager.action.CANCEL";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev710560.app762733.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev710560.app762733.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev710560.app762733.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev710560.app762733.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String BROADCAST_ERROR = "com.mivorio.dev710560.app762733.Audio277801.PlaylistManager.broadcast.ERROR";
    private static final String ACTION_SAVE = "com.mivorio.dev710560.app762733.Audio277801.PlaylistManager.action.SAVE";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev710560.app762733.Audio277801.PlaylistManager.broadcast.PLAYLIST_SAVED";
}
