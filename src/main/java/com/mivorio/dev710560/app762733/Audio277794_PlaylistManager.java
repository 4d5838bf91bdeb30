/*
 * Runs playlist jobs on an IntentService worker thread. LOAD reads a playlist file into the static
 * currentPlaylist. EXPAND rebuilds that playlist from string-array resources named by the intent,
 * and SAVE writes currentPlaylist to a file. Each step records a PlaylistStatus in the volatile
 * status field and in private SharedPreferences, so the static helpers such as readStatus can
 * report progress to other components. Results go out as LOADED, NOT_LOADED, EXPANDED, SAVED or
 * ERROR broadcasts. EXPAND and SAVE act on whatever an earlier LOAD, EXPAND or setCurrentPlaylist
 * left in currentPlaylist.
 */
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
 * IntentService handles queued intents one at a time on a single worker thread, while
 * onStartCommand and onDestroy run on the main thread; fields touched from both sides are
 * therefore volatile.
 */
public class Audio277794_PlaylistManager extends IntentService {

    public Audio277794_PlaylistManager() {
        super("Audio277794_PlaylistManager");
    }

    /**
     * Static, so a loaded playlist stays available after the service stops and to other classes in
     * the package; it changes only on a successful load or expand, or through setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Holds the latest loader, whether it was made for loading or saving, so cancellation and
     * onDestroy can reach the one in progress.
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * Mirrors the value last written to preferences; broadcastError and the expand branch read it
     * back to decide what to report.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set by a CANCEL intent in onStartCommand and checked by the load and expand branches.
     */
    private volatile boolean cancelled;

    /**
     * Returns a playlist only when the header reads cleanly and the file is young enough; every
     * other path returns null and leaves a status saying why. A non-positive maxAgeMilliseconds
     * turns the age check off. Example: with the one-day default of 86,400,000 ms, a header
     * stamped 90,000,000 ms ago yields STALE and null, and the body is never read.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
        Playlist playlist = null;

        playlistStore = new Playlist.PlaylistLoader();
        if (playlistStore != null) {
            try {
                // Check the age of the file
                long now = System.currentTimeMillis();
                // Only the header is read at first, so a stale, failed or cancelled file is
                // rejected before the full playlist is parsed.
                playlistStore.readHeader(this, filename);
                // On this path null is returned, and a loader failure sets ERROR_LOADING.
                if ((playlistStore.isCancelled()) || (playlistStore.isFailed())) {
                    // do not proceed
                    if (playlistStore.isFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
                } else {
                    long ageMilliseconds = now - playlistStore.timestampMillis;
                    // A negative age means the stored timestamp is later than now, which is also
                    // treated as stale.
                    if ((maxAgeMilliseconds > 0) && ((ageMilliseconds < 0) || (ageMilliseconds > maxAgeMilliseconds))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistStore.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException e) {
                // A missing file gets NOT_FOUND rather than ERROR_LOADING, so receivers of the
                // NOT_LOADED broadcast can tell the two apart.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * The saved flag funnels every failure into one ERROR_SAVING status and error broadcast: a
     * null playlist, a null or empty filename, or an IOException from saveFile.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        boolean saved = false;

        if (playlist != null) {
            if ((filename != null) && (!"".equals(filename))) {
                setStatus(PlaylistStatus.SAVING);
                // Replacing playlistStore lets a later cancel or onDestroy see this save job
                // rather than an earlier load.
                playlistStore = new Playlist.PlaylistLoader(playlist);
                if (playlistStore != null) {
                    try {
                        playlistStore.saveFile(this, filename);
                        saved = true;
                        setStatus(PlaylistStatus.SAVED);
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(broadcastIntent);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }

    }

    /**
     * commit blocks until the value is stored, so a readStatus call made just after a transition
     * sees the new state.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences preferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(KEY_STATUS, status.name());
                editor.commit();
            }
        }

    }

    /**
     * The broadcast carries the current status name, so callers set the failure status first;
     * filename and id are added only when non-null.
     */
    private void broadcastError(String filename, String id)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        if (id != null) broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, id);
        sendBroadcast(broadcastIntent);
    }

    /**
     * Reads the same private preferences file that setStatus writes, through any ContextWrapper.
     * When no status has been stored yet, it answers UNKNOWN.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if ((preferences != null) && (preferences.contains(KEY_STATUS))) {
            status = PlaylistStatus.valueOf(preferences.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * These predicates read the persisted status, so they reflect the last transition recorded
     * even after the service has stopped.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) { return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING); }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus runningStatus = readStatus(contextWrapper);
        return (runningStatus == PlaylistStatus.LOADING) || (runningStatus == PlaylistStatus.EXPANDING);
    }



    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus runningStatus = readStatus(contextWrapper);
        return (runningStatus == PlaylistStatus.SAVING) || (runningStatus == PlaylistStatus.EXPANDING);
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {

        // Cancel the playlistStore, if it's busy
        if (status != PlaylistStatus.SAVING) {
            // While the status is SAVING, the loader is left alone. Otherwise, a running or
            // pending loader is marked CANCELLED by setting its loadState directly.
            if ((playlistStore != null) && ((playlistStore.isRunning()) || (playlistStore.isPending()))) {
                playlistStore.loadState = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }

        // Cancel the playlistExpander, if it's busy
        if ((playlistExpander != null) && ((playlistExpander.isRunning() || playlistExpander.isPending()))) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * ACTION_CANCEL reaches this method only after earlier queued jobs have finished, so it does
     * no work here.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is recorded before the filename check, so readers see work in progress;
                // a null or empty filename then fails at once with ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                Playlist playlist = null;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra falls back to one day; passing 0 or less disables the age check
                // in loadPlaylist.
                final long millisecsMax = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                if ((filename == null) || ("".equals(filename))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    playlist = loadPlaylist(filename, millisecsMax);
                    // Cancellation outranks the load result: if the flag is set or the loader or
                    // expander is cancelled, any returned playlist is dropped and
                    // CANCELLED_LOADING is reported.
                    if ((cancelled)
                            || ((playlistStore != null) && (playlistStore.isCancelled()))
                            || ((playlistExpander != null) && (playlistExpander.isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {

                        // The extra carries the status left by loadPlaylist: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        if (playlist == null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(broadcastIntent);
                        } else if (playlist != null) {

                            if (playlist != null) {
                                final Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // currentPlaylist is replaced before the broadcast, so receivers
                                // calling getCurrentPlaylist see the new playlist; the status
                                // stays FRESH from loadPlaylist.
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                sendBroadcast(broadcastIntent);
                            }
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist expandedPlaylist = null;
                // Read once into a local, so the whole job works on one playlist; if none is
                // loaded, ERROR_EXPANDING is reported with neither filename nor id.
                final Playlist playlist = currentPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    String id = playlist.id;
                    // Each of the four ids must name a string-array resource; each defaults to 0
                    // when its extra is absent.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean saveWhenExpanded = false;
                    // Only an empty filename blocks saving. A null filename still reads the flag,
                    // and savePlaylist then ends in ERROR_SAVING.
                    if (!"".equals(filename)) {
                        saveWhenExpanded = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander starts from the playlist's id and title and copies its
                            // author, image, description and info, while the tracks come from the
                            // resource arrays.
                            playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (playlistExpander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                playlistExpander.author = playlist.author;
                                playlistExpander.image = playlist.image;
                                playlistExpander.description = playlist.description;
                                playlistExpander.info = playlist.info;

                                // expand and build run synchronously on this worker thread, so a
                                // cancel arriving meanwhile can only mark the expander, which is
                                // checked just below.
                                expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Checking the status prevents a second CANCELLED_EXPANDING broadcast after
                    // the early cancelled branch has sent one. Otherwise, a cancelled expander
                    // outranks any playlist it built.
                    if ((status != PlaylistStatus.CANCELLED_EXPANDING) && (playlistExpander != null) && (playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    } else if (status != PlaylistStatus.CANCELLED_EXPANDING) {
                        if (expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            if (expandedPlaylist != null) {
                                final Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = expandedPlaylist;
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                                sendBroadcast(broadcastIntent);
                            }

                            // Save it, if required...
                            if (saveWhenExpanded) {
                                savePlaylist(expandedPlaylist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, id);
                        }
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Setting SAVING here also covers a null playlist or filename, which savePlaylist
                // sends straight to ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued, so a CANCEL can reach a
     * job that onHandleIntent is still running. It sets the flag, marks the current loader and
     * expander, and calls stopSelf, then passes the intent to super, which queues it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistStore != null) playlistStore.loadState = Playlist.PlaylistLoader.LoadState.CANCELLED;
                if (playlistExpander != null) playlistExpander.cancel();
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * setStatus and readStatus must use this same file name for the status to be shared.
     */
    private static final String PREFS_NAME = "com.mivorio.dev710560.app762733.Audio277794.PlaylistManager";
    private static final String KEY_STATUS = "STATUS";

    private static final String PACKAGE_NAME = "com.mivorio.dev710560.app762733.Audio277794.PlaylistManager";
    /**
     * Extras use this prefix, while actions and broadcasts use PACKAGE_NAME, so senders and
     * receivers must use these constants rather than rebuild the names.
     */
    private static final String EXTRA_PACKAGE_NAME = "com.mivorio.dev710560.app762733.PlaylistManager";

    private static final String BROADCAST_PLAYLIST_LOADED = PACKAGE_NAME + ".broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = PACKAGE_NAME + ".broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = PACKAGE_NAME + ".broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = PACKAGE_NAME + ".broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_ERROR = PACKAGE_NAME + ".broadcast.ERROR";
    private static final String ACTION_LOAD = PACKAGE_NAME + ".action.LOAD";
    private static final String ACTION_EXPAND = PACKAGE_NAME + ".action.EXPAND";
    private static final String ACTION_SAVE = PACKAGE_NAME + ".action.SAVE";
    private static final String ACTION_CANCEL = PACKAGE_NAME + ".action.CANCEL";

    private static final String EXTRA_FILENAME = EXTRA_PACKAGE_NAME + ".extra.FILENAME";
    static final String EXTRA_PLAYLIST_ID = EXTRA_PACKAGE_NAME + ".extra.PLAYLIST_ID";
    static final String EXTRA_STATUS = EXTRA_PACKAGE_NAME + ".extra.STATUS";

    static final String EXTRA_FILES_RES_ID = EXTRA_PACKAGE_NAME + ".extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = EXTRA_PACKAGE_NAME + ".extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PACKAGE_NAME + ".extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PACKAGE_NAME + ".extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PACKAGE_NAME + ".extra.SAVE_AFTER_EXPANDING";

    static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PACKAGE_NAME + ".extra.MAX_AGE_MILLISECS";
    /**
     * 1000 × 60 × 60 × 24 = 86,400,000 ms; the long literal on the first factor keeps the whole
     * product in long arithmetic.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 1000L * 60 * 60 * 24; // 1 day
}
