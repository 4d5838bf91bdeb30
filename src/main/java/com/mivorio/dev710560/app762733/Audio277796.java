/*
 * Runs a screen that lists the tracks of one audio playlist and drives playback through a bound
 * AudioService, with downloads and cache state handled by a bound AudioCacheService. The playlist
 * is either built at once from resource arrays or loaded, saved and expanded by
 * Audio277796_PlaylistManager. The manager reports back through broadcasts and passes the playlist
 * itself through its static cached-playlist slot. Broadcasts from AudioService about state,
 * position and now-playing text update the seek bar, time labels, title and play/pause buttons.
 * Each state change also starts a CacheSyncTask, which brings every cache entry in line with the
 * files on disk and the track now playing. onStart binds both services and registers the
 * receivers, and onStop undoes all of it, so the service references can be null at almost any
 * point and most methods check them first.
 */
package com.mivorio.dev710560.app762733;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * An activity that acts as click listener for its own transport buttons and as item-click and
 * context-menu listener for the PlaylistAdapter rows. Shuffle and repeat modes are kept in shared
 * preferences. Playlist and service state are kept in fields that the receivers, service
 * connections and menu handlers all read and write on the main thread.
 */
public class Audio277796 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener {
    private static boolean sEnabled = true;
    /**
     * One checker shared by every instance of this activity. Only isParentReachable uses it.
     */
    private static ParentChecker sParentChecker = new ParentChecker();
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
    /**
     * Receiver for the service's state Intents.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Called on the main thread for each action registered in onStart. The extras are read by
         * their full string names, so any sender has to use exactly these keys.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every action is ignored unless the service holds a playlist equal to this screen's,
            // so broadcasts about some other playlist leave this screen's controls alone.
            if (isPlayingPlaylist()) {
                if ("com.mivorio.dev710560.app762733.broadcast.STATE_CHANGED".equals(action)) {
                    String state_name = intent.getStringExtra("com.mivorio.dev710560.app762733.extra.STATE");
                    int playerType = intent.getIntExtra("com.mivorio.dev710560.app762733.extra.PLAYER_TYPE", 0);
                    // state_name must be the name of a PlaybackState constant; Enum.valueOf throws
                    // for any other value and for null.
                    switch (AudioService.PlaybackState.valueOf(state_name)) {
                        // A new track is loading. The title comes from the service, the seek bar
                        // goes back to 0 and the clock to "0:00", ready for the Playing broadcast
                        // that follows.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getCurrentTrackTitle());
                            }
                            // make sure the play and pause buttons are in the proper state
                            updatePlayPauseVisibility(true);
                            // The blinker toggles the time label between visible and invisible, so
                            // stopping it could leave the label hidden. That is why the label is
                            // made visible again right after each stop.
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                        // Paused shows the play button and starts the blinker, which flashes the
                        // current time until a later state stops it.
                        case Paused:
                            updatePlayPauseVisibility(false);
                            if (blinker != null) {
                                blinker.start();
                            }
                            break;
                        // updateSeekBar reads the duration and position again and schedules
                        // progressUpdater, which keeps the bar moving once a second while the
                        // service plays.
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseVisibility(true);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        // onStop sets seekBar to null, so a Stopped broadcast that arrives before
                        // updateSeekBar has run again has to look the view up here.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar)findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            updatePlayPauseVisibility(false);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            // The title is cleared only when it is not already the no_track text.
                            // For example, "Song" becomes "", while the no_track string stays.
                            if (statusText != null &&! statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                    }
                    // Rows show per-track playback and cache state, so the whole list is redrawn
                    // after any state change. recyclerView is set in onCreate and is not
                    // null-checked here.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    // Only one sync task is referenced at a time. The old one is asked to cancel:
                    // its loop checks isCancelled and its onPostExecute skips the redraw, so a
                    // stale pass does not overwrite the redraw from the newer one.
                    if (cacheSyncTask != null) {
                        cacheSyncTask.cancel(true);
                    }
                    cacheSyncTask = new CacheSyncTask();
                    // doInBackground reads the playlist and services through this field, so it has
                    // to be set before execute.
                    cacheSyncTask.activity = Audio277796.this;
                    cacheSyncTask.execute();
                } else if ("com.mivorio.dev710560.app762733.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.mivorio.dev710560.app762733.broadcast.POSITION_CHANGED".equals(action)) {
                    // The service sends the position in the SEEK_POSITION extra, defaulting to 0.
                    // The same value drives both the bar and the label formatted by TimeFormatter.
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.mivorio.dev710560.app762733.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                } else if ("com.mivorio.dev710560.app762733.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // A missing or empty text shows no_track. A non-empty text while the service
                    // is stopped becomes "" when the title is not already no_track, so a stopped
                    // player does not keep showing an old track name.
                    String text = intent.getStringExtra("com.mivorio.dev710560.app762733.extra.NOW_PLAYING_TEXT");
                    if (text == null || text.length() == 0) {
                        text = getString(R.string.no_track);
                    } else {
                        if (audioService != null) {
                            if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                                if (statusText != null &&! statusText.equals(getString(R.string.no_track))) {
                                    text = "";
                                }
                            }
                        }
                    }
                    setTrackTitle(text);
                } else if ("com.mivorio.dev710560.app762733.broadcast.ERROR".equals(action)) {
                    // Only a present ERROR_MESSAGE replaces the title. Without one, the title
                    // stays as it was.
                    String text = intent.getStringExtra("com.mivorio.dev710560.app762733.extra.ERROR_MESSAGE");
                    if (text != null) {
                        setTrackTitle(text);
                    }
                }
            }
        }
    }
    /**
     * Receiver for the service's "ringtone set" Intents.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev710560.app762733.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev710560.app762733.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }
    /**
     * Receiver for the Playlist manager's service's "I did something" Intents.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Handles the playlist manager's replies. The manager keeps the playlist in its static
         * cached slot, and the broadcast only tells this screen which step has finished.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev710560.app762733.Audio277796.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before playlist is replaced, so it compares the service's list with
                // the list this screen had before the load. A service that holds no playlist also
                // counts as a match.
                boolean serviceHasMatchingPlaylist = (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
                // The modes come from preferences before the loaded list is adopted, so the loaded
                // list takes on the user's current shuffle and repeat settings rather than
                // whatever values it carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // A null cached playlist means there is nothing to adopt, and the broadcast is
                // then ignored.
                Playlist noSqlPlaylist = Audio277796_PlaylistManager.getCachedPlaylist();
                if (noSqlPlaylist != null) {
                    playlist = noSqlPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist hands the new list to the service and may move its
                    // current index to the service's current track. refreshList then rebinds the
                    // adapter and restores the scroll position.
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Writes the adopted list back through the manager. savePlaylist also puts it
                    // in the manager's cached slot again.
                    savePlaylist();
                    // When the service held no playlist or an equal one before the load, it is
                    // given the new object again and its startIndex is reset to 0.
                    if (serviceHasMatchingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    if (audioService != null) {
                        // A paused playback of this list needs the flashing clock, which a fresh
                        // list load would otherwise not start.
                        if (isPlayingPlaylist()
                                && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            // our playlist is paused, so start the blinker
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev710560.app762733.Audio277796.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be used, so it is rebuilt from the resource arrays. The
                // manager will then answer with PLAYLIST_EXPANDED or ERROR.
                expandPlaylist();
            } else if ("com.mivorio.dev710560.app762733.Audio277796.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption steps as PLAYLIST_LOADED, except that nothing is saved here:
                // expandPlaylist already asks the manager to save after expanding.
                boolean serviceHasMatchingPlaylist = (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist noNosqPlaylist = Audio277796_PlaylistManager.getCachedPlaylist();
                if (noNosqPlaylist != null) {
                    playlist = noNosqPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (serviceHasMatchingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // Stops the refresh spinner whether or not a playlist was adopted, so an empty
                // result still ends the animation.
                stopRefreshAnimation();
            } else if ("com.mivorio.dev710560.app762733.Audio277796.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev710560.app762733.Audio277796.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status name is converted with PlaylistStatus.valueOf, which throws for a
                // name that is not a constant. Only ERROR_EXPANDING is acted on, by stopping the
                // spinner. Every other status is ignored.
                String status_name = intent.getStringExtra("com.mivorio.dev710560.app762733.PlaylistManager.extra.STATUS");
                if (status_name != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(status_name);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                    }
                }
            }
        }
    }
    /**
     * The last text passed to setTrackTitle. It is saved in the instance state, restored in
     * onCreate, and compared with the no_track string by the receiver.
     */
    private String statusText;
    /**
     * A raw AsyncTask that brings the cache entries of every playlist item in line with the files
     * on disk and with what the service is playing. It returns a Boolean telling onPostExecute
     * whether any entry changed.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Has to be set before execute. doInBackground reads the playlist and both services
         * through it without a null check.
         */
        Audio277796 activity;
        protected final void onCancelled() {
        }

        /**
         * Works on a worker thread. Each change goes straight to the cache service as it is found,
         * and the method returns true if at least one put was made.
         */
        protected final Object doInBackground(Object[] args) {
            boolean updated = false;
            // The activity's fields are read once into locals, so the whole pass uses the same
            // playlist and services even if the activity replaces them meanwhile.
            final Playlist playlist = activity.playlist;
            final AudioService audioService = activity.audioService;
            final AudioCacheService cacheService = activity.cacheService;
            // Without a playlist or a bound cache service nothing is checked, and the result is
            // false.
            if (playlist != null && cacheService != null) {
                // When the cache preference is off, exists stays false below, so every downloaded
                // entry gets putBoolean(key, false).
                boolean deleteMissingFiles = CachePreferences.isCacheEnabled();
                boolean downloadQueued = CachePreferences.isAutoDownloadEnabled();
                if (audioService != null) {
                    // The service's current item only counts when the service plays an equal
                    // playlist. Otherwise AudioItem.empty() stands in, and isSameTrack then
                    // matches none of the items.
                    boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    AudioItem serviceCurrentItem = isSamePlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int itemCount = playlist.size();
                    // The loop also ends early once cancel has been requested.
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        // The item url is the cache key for every lookup and put below.
                        String key = item.url;
                        boolean isSameTrack = item.isSameTrack(serviceCurrentItem);
                        if (cacheService.hasItem(key)) {
                            CacheItem cacheItem = cacheService.getItem(key);
                            if (cacheItem.downloaded) {
                                boolean exists = false;
                                // The file path is the string stored under the key. It is only
                                // checked when the key is non-empty.
                                if (deleteMissingFiles && cacheService != null && key != null && key.length() > 0) {
                                    File file = new File(cacheService.getStringValue(key));
                                    exists = file.exists();
                                }
                                // A downloaded entry whose file is missing gets false under its
                                // key, and the list is flagged for a redraw.
                                if (!exists) {
                                    cacheService.putBoolean(key, false);
                                    updated = true;
                                }
                            }
                            CacheItem.CacheItemState queueState = cacheItem.state;
                            // With auto-download on, a QUEUED entry starts downloading if the item
                            // can be downloaded and is not a live stream. It uses the same
                            // download arguments as the preload menu action.
                            if (downloadQueued && queueState == CacheItem.CacheItemState.QUEUED) {
                                if (item.isDownloadable() && !item.streamType.isLiveStream()) {
                                    cacheService.download(item.url, false, false);
                                }
                            } else if (queueState == CacheItem.CacheItemState.PLAYING || queueState == CacheItem.CacheItemState.STREAMING) {
                                if (!isSamePlaylist || !isSameTrack) {
                                    cacheService.putItem(key, CacheItem.CacheItemState.STOPPED);
                                    updated = true;
                                }
                            }
                        }
                        // The service's current track gets STREAMING, PLAYING or PAUSED to match
                        // the service. A stopped service leaves the entry as the checks above set
                        // it.
                        if (isSamePlaylist && isSameTrack) {
                            if (audioService.isPlaying()) {
                                if (audioService.isStreaming()) {
                                    cacheService.putItem(key, CacheItem.CacheItemState.STREAMING);
                                    updated = true;
                                } else {
                                    cacheService.putItem(key, CacheItem.CacheItemState.PLAYING);
                                    updated = true;
                                }
                            } else if (audioService.isPaused()) {
                                cacheService.putItem(key, CacheItem.CacheItemState.PAUSED);
                                updated = true;
                            }
                        }
                    }
                } else {
                    int itemCount = playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String key = item.url;
                        if (cacheService.hasItem(key)) {
                            CacheItem cacheItem = cacheService.getItem(key);
                            if (cacheItem.downloaded) {
                                boolean exists = false;
                                if (deleteMissingFiles && cacheService != null && key != null && key.length() > 0) {
                                    File file = new File(cacheService.getStringValue(key));
                                    exists = file.exists();
                                }
                                if (!exists) {
                                    cacheService.putBoolean(key, false);
                                    updated = true;
                                }
                            }
                        }
                    }
                }
            }
            return new Boolean(updated);
        }

        /**
         * Runs on the main thread. It redraws only when the pass changed something and was not
         * cancelled, and it skips the redraw when the list has no adapter yet.
         */
        protected final void onPostExecute(Object result) {
            Boolean updated = (Boolean)result;
            if (!isCancelled() && updated) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
    /**
     * Passed to NowPlayingHelper.getText when building fallback share text. It stays -1 unless set
     * elsewhere.
     */
    int shareIconRes;
    /**
     * Each code is used three ways: as pendingRequestCode, as the permission request code, and as
     * the selector in setSoundWithPermission and onRequestPermissionsResult. The three values have
     * to stay distinct.
     */
    private static final int REQUEST_RINGTONE_PERMISSIONS = 1;
    private static final int REQUEST_NOTIFICATION_PERMISSIONS = 2;
    private static final int REQUEST_ALARM_PERMISSIONS = 3;
    /**
     * The request code for the system write-settings screen, checked in onActivityResult. It is
     * kept apart from the permission codes.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * Context-menu group ids. Every item's id is the playlist position, and the group picks the
     * action in onContextItemSelected. onCreateItemContextMenu adds items in five of these groups.
     */
    private static final int GROUP_RINGTONE = 1;
    private static final int GROUP_NOTIFICATION = 2;
    private static final int GROUP_ALARM = 3;
    private static final int GROUP_SHARE = 4;
    private static final int GROUP_TRACK_INFO = 6;
    private static final int GROUP_DOWNLOAD = 11;
    private static final int GROUP_PRELOAD = 12;
    private static final int GROUP_CANCEL = 13;
    private static final int GROUP_MAKE_CURRENT = 14;
    private static final int GROUP_PLAY_NOW = 15;
    private static final int GROUP_PAUSE_NOW = 16;
    private static final int GROUP_STOP_NOW = 17;
    private static final int GROUP_RESTART_NOW = 18;
    private static final int GROUP_DELETE = 19;
    /**
     * -1 means no request is pending. Both are set before asking for a permission or a settings
     * change, read when the answer arrives, and reset to -1 afterwards.
     */
    private int pendingRequestCode;
    private int pendingTrackPosition;
    private int toolbarColor;
    /**
     * Read again from PodcastPreferences in each onStart.
     */
    private PlayerType playerType;
    /**
     * One Toast is reused by showToast, so a new message replaces the one on screen instead of
     * queueing behind it.
     */
    private Toast toast;
    /**
     * Both colours are replaced by applyToolbarColors, which onCreate calls. accentColor is used
     * for active controls and tintColor for inactive indicators.
     */
    private int accentColor;
    private int tintColor;
    private AudioService audioService;
    /**
     * serviceBound becomes true only when the connection callback runs. bindRequested covers the
     * time between bindService and that callback, so onStart does not bind twice.
     */
    private boolean serviceBound;
    private boolean bindRequested;
    private boolean cacheBound;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * The list shown in the RecyclerView. After the service connects it may be the very same
     * object the service plays from.
     */
    private Playlist playlist;
    private AudioCache helper;
    /**
     * At most one sync task is referenced. It is replaced on each state broadcast and on cache
     * connect, and cancelled in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    private AudioCacheService cacheService;
    private boolean ringtoneAllowed;
    private boolean notificationAllowed;
    private boolean alarmAllowed;
    private boolean shareAllowed;
    private boolean shareMenuEnabled;
    private boolean instanceRetained;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    /**
     * Flipped on every blinker run. It decides whether the next run shows or hides the time label.
     */
    private boolean blinkVisible;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Created in the constructor, so it posts to the thread that built the activity. It is used to
     * run dialog work from the track-info callbacks.
     */
    private final Handler handler;
    private ServiceConnection audioConnection;
    private ServiceConnection cacheConnection;
    private BlinkRunnable blinker;
    /**
     * Re-posts itself on the seek bar every 1000 ms while the service is playing, and stops once
     * it is not.
     */
    private Runnable progressUpdater;
    /**
     * -1 until onCreate reads the display rotation.
     */
    private int lastRotation;
    /**
     * True when the playlist comes through Audio277796_PlaylistManager. It decides whether onStop
     * saves the list and whether onRestart reloads it.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next service connection or list refresh plays track 0 once, then clears the
     * flag. onCreate sets it to false.
     */
    private boolean pendingStart;
    /**
     * Null until onCreateOptionsMenu finds the refresh item, and also when needRefreshAction
     * removed it.
     */
    private MenuItem refreshMenuItem;
    /**
     * True if a request has been made to start the animation
     * but the menu item is not available.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh action. It is saved and restored with the
     * instance state.
     */
    private boolean needRefreshAction;
    /**
     * Flag to remember whether track info was showing when the state was saved.
     */
    boolean showingTrackInfo;
    /**
     * View used when displaying track info.
     */
    private View trackInfoView;
    /**
     * The scroll offset of the track-info dialog. onSaveInstanceState reads it from the view, and
     * onPrepareDialog puts it back after layout.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched or shown. It is saved as a Parcelable so a fetch in
     * progress can be redone after the activity is recreated.
     */
    AudioItem trackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * A live-stream url for which isNewHtml returns false. For that url, onPrepareDialog shows
     * empty info instead of starting a TrackLoader.
     */
    volatile String lastBadHtml;

    /**
     * Sets up the default field values, service connections and timers.
     */
    public Audio277796() {
        // -1 in the pending fields means that no permission request is waiting.
        this.shareIconRes = -1;
        this.pendingRequestCode = -1;
        this.pendingTrackPosition = -1;
        this.playerType = PlayerType.STREAM;
        this.toast = null;
        this.accentColor = -536870913;
        this.tintColor = -536870913;
        this.serviceBound = false;
        this.bindRequested = false;
        this.cacheBound = false;
        this.ringtoneAllowed = false;
        this.notificationAllowed = false;
        this.alarmAllowed = false;
        this.shareAllowed = true;
        this.shareMenuEnabled = true;
        this.blinkVisible = false;
        // The framework builds activities on the main thread, so this Handler posts to the main
        // looper.
        this.handler = new Handler();
        this.lastRotation = -1;
        // Called when AudioService binds. It takes the service object from the ServiceBinder's
        // serviceReference and brings the seek bar, blinker, playlist and indicators in line with
        // it.
        this.audioConnection = new ServiceConnection() {
            public final void onServiceConnected(ComponentName name, IBinder service) {
                Audio277796.this.audioService = (AudioService) ((ServiceBinder)service).serviceReference.get();
                Audio277796.this.serviceBound = true;
                // Runs before the playlist is reconciled, so the seek bar and buttons match the
                // service at once even when the lists differ.
                updateSeekBar();
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    // make sure blinker is running
                    if (blinker != null) {
                        blinker.start();
                    }
                }
                // When the service has a non-empty playlist equal to this one, that object is
                // adopted, so both sides share one current index. When the service has no playlist
                // or an empty one, it is handed this one. A different non-empty list is left
                // alone.
                if (playlist != null && audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null && servicePlaylist.size() != 0) {
                        if (playlist.isSamePlaylist(servicePlaylist)) {
                            playlist = servicePlaylist;
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    } else {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                    }
                    // A start that was asked for before the service bound plays track 0 here, then
                    // clears the flag so it happens once.
                    if (pendingStart) {
                        playTrackAt(0);
                        pendingStart = false;
                    }
                }
                updateShuffleIndicator(getShuffleMode());
                updateRepeatIndicator(getRepeatMode());
            }

            // Only clears the flag. audioService keeps its reference until onDestroy.
            public final void onServiceDisconnected(ComponentName name) {
                serviceBound = false;
            }
        };
        // Called when AudioCacheService binds. It selects this activity's cache file and then
        // starts a sync pass.
        this.cacheConnection = new ServiceConnection() {
            public final void onServiceConnected(ComponentName name, IBinder service) {
                Audio277796.this.cacheService = (AudioCacheService) ((ServiceBinder)service).serviceReference.get();
                Audio277796.this.cacheBound = true;
                // The cache file is switched before the sync starts, so the pass reads and writes
                // this activity's entries rather than those of another cache.
                cacheService.switchCache("Audio277796_cache.dat");
                if (cacheSyncTask != null) {
                    cacheSyncTask.cancel(true);
                }
                cacheSyncTask = new CacheSyncTask();
                cacheSyncTask.activity = Audio277796.this;
                cacheSyncTask.execute();
            }

            // Clearing cacheService makes the menu actions fall back to starting AudioCacheService
            // with intents, and makes new sync passes return false at once.
            public final void onServiceDisconnected(ComponentName name) {
                cacheBound = false;
                cacheService = null;
                helper = null;
            }
        };
        // Each run flips the time label. Starting with blinkVisible false, the first run hides it
        // and sets the flag to true, and the next run shows it again. The run rate is set by
        // BlinkRunnable.
        this.blinker = new BlinkRunnable(new Runnable() {
            public final void run() {
                if (currentTimeView != null) {
                    if (blinkVisible) {
                        currentTimeView.setVisibility(View.VISIBLE);
                    } else {
                        currentTimeView.setVisibility(View.INVISIBLE);
                    }
                    blinkVisible = !blinkVisible;
                }
            }
        });
        // A position of -1 means the service has no position. The bar then gets -1 and the label
        // "0:00". updateSeekBar starts it again whenever playback resumes.
        this.progressUpdater = new Runnable() {
            public final void run() {
                if (audioService != null) {
                    if (seekBar != null) {
                        int position = audioService.getCurrentPosition();
                        if (position != -1) {
                            seekBar.setProgress(position);
                            setCurrentTime(TimeFormatter.format(position));
                        } else {
                            seekBar.setProgress(position);
                            setCurrentTime("0:00");
                        }
                        if (audioService.isPlaying()) {
                            seekBar.postDelayed(progressUpdater, 1000);
                        }
                    }
                }
            }
        };
    }

    /**
     * Builds the "listening to" text that describes the given item.
     */
    private String describeItem(AudioItem item) {
        // For example, title "Song", artist "A" and year "1999" with no album give "Song (A,
        // 1999)". showUrl appends a space and the url. Without a title, the url alone is used. A
        // non-empty result is formatted into the listening_to string.
        String description = "";
        if (item != null && item.title != null && item.title.length() > 0) {
            description = item.title;
            String artist = item.artist;
            String album = item.album;
            String year = item.year;
            boolean hasArtist = (artist != null && artist.length() > 0);
            boolean hasAlbum = (album != null && album.length() > 0);
            boolean hasYear = (year != null && year.length() > 0);
            if (hasArtist || hasAlbum || hasYear) {
                description += " (";
                if (hasArtist) {
                    description += artist;
                    if (hasAlbum) {
                        description += ", " + album;
                    }
                    if (hasYear) {
                        description += ", " + year;
                    }
                } else if (hasAlbum) {
                    description += album;
                    if (hasYear) {
                        description += ", " + year;
                    }
                } else if (hasYear) {
                    description += year;
                }
                description += ")";
            }
            // The url is added only for items that say they are shareable links, after a
            // separating space.
            if (item.isShareableLink()) {
                if (description.length() > 0) {
                    description += " ";
                }
                description += item.url;
            }
        } else {
            // With no title, the url alone is the description. With no url either, the result
            // stays "".
            String filename = (item != null) ? item.url : null;
            if (filename != null && filename.length() > 0) {
                description = item.url;
            }
        }
        // An empty description is returned as "" instead of being formatted, so callers can test
        // for length 0 and use their own fallback text.
        String summary = description.length() > 0 ? getString(R.string.listening_to, description) : description;
        return summary;
    }

    private static String getEventName() {
        // Builds "audio_event" by lower-casing "Audio" and adding "_event".
        String result = "Audio".toLowerCase() + "_event";
        return result;
    }

    /**
     * Maps the three RingtoneManager types to their display names. Any other type throws
     * IllegalArgumentException. In this activity it is called only from setRingtoneFromItem, whose
     * callers pass one of the three.
     */
    private String getSoundTypeName(int type) {
        String typeName;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return typeName;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio277796_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // The result depends on the shared static checker and the fixed key "material".
        return sParentChecker.isReachable(this, "material");
    }

    /**
     * True when there is no TelephonyManager. Otherwise true unless the phone type is
     * PHONE_TYPE_NONE.
     */
    private boolean isPhoneCapable() {
        boolean capable = true;
        TelephonyManager manager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        // if there's no phone, there's no manager, and we'll allow them
        if (manager != null) {
            // Devices without a phone radio report a PhoneType of "none".
            capable = (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }
        return capable;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackPosition != -1) {
                    setSoundWithPermission(pendingRequestCode, pendingTrackPosition);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackPosition = -1;
            }
        }
        // Every request code, handled or not, still reaches the superclass.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * One handler for all the transport and indicator buttons wired in onCreate, chosen by view
     * id. Clicks with no service bound do nothing, except prev and next, which still move the
     * local index.
     */
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            // Hands this playlist to the service and asks it to play the playlist's current index.
            // The index is 0 when there is no playlist.
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = 0;
                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    }
                    i.putExtra("com.mivorio.dev710560.app762733.extra.TRACK_INDEX", trackIndex);
                    i.putExtra("com.mivorio.dev710560.app762733.extra.PLAYER_TYPE", 0);
                    startService(i);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (viewId == R.id.prev) {
                // When the service plays this playlist, the service changes track. Otherwise only
                // the local current index moves, and the list is redrawn to show it.
                if (isPlayingPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                } else {
                    if (playlist != null) {
                        playlist.moveToPrevious();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.indicator_shuffle) {
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Stores the first fully visible row in the activity's own preferences, using 0 when no row is
     * fully visible, along with the player state and current track. refreshList scrolls back to
     * listIndex. commit writes synchronously.
     */
    private void savePosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The item id is the playlist position given by onCreateItemContextMenu, and the group id
     * picks the action. An id of -1 is the menu header, which goes to the superclass.
     */
    public boolean onContextItemSelected(MenuItem item) {
        boolean result = true;
        int index = item.getItemId();
        if (index == -1) {
            // context menu "header" was selected
            result = super.onContextItemSelected(item);
        } else {
            switch (item.getGroupId()) {
                // Setting a sound needs two steps: write-settings access first, through
                // requestWriteSettings if it is missing, then the storage permission in
                // setSoundWithPermission.
                case GROUP_RINGTONE:
                    // The user wants to set a ringtone
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(REQUEST_RINGTONE_PERMISSIONS, index);
                        } else {
                            requestWriteSettings(REQUEST_RINGTONE_PERMISSIONS, index);
                        }
                    }
                    break;
                case GROUP_NOTIFICATION:
                    // The user wants to set a notification
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(REQUEST_NOTIFICATION_PERMISSIONS, index);
                        } else {
                            requestWriteSettings(REQUEST_NOTIFICATION_PERMISSIONS, index);
                        }
                    }
                    break;
                case GROUP_ALARM:
                    // The user wants to set an alarm
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(REQUEST_ALARM_PERMISSIONS, index);
                        } else {
                            requestWriteSettings(REQUEST_ALARM_PERMISSIONS, index);
                        }
                    }
                    break;
                // Shares the item's description as plain text. When describeItem gives "", the
                // NowPlayingHelper text is used, so the shared text is never empty.
                case GROUP_SHARE: {
                    if (shareAllowed) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem sharedItem = playlist.getItem(index);
                            if (sharedItem != null) {
                                String shareText = describeItem(sharedItem);
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to, NowPlayingHelper.getText(this, shareIconRes));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                }
                // Only remembers the item and shows the progress dialog. onPrepareDialog starts
                // the actual fetch.
                case GROUP_TRACK_INFO: {
                    if (playlist != null) {
                        AudioItem targetItem = playlist.getItem(index);
                        if (targetItem != null) {
                            targetItem.streamType.isLiveStream();
                            trackInfoItem = targetItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                }
                // Download and preload differ only in the autoplay flag: true here and false for
                // preload, both for the direct service call and for the AUTOPLAY extra of the
                // fallback intent. Live streams and non-downloadable items are skipped.
                case GROUP_DOWNLOAD: {
                    if (playlist != null) {
                        AudioItem queueItem = playlist.getItem(index);
                        if (queueItem != null) {
                            if (queueItem.isDownloadable() && !queueItem.streamType.isLiveStream()) {
                                if (cacheService != null) {
                                    cacheService.download(queueItem.url, false, true);
                                } else {
                                    Intent downloadIntent = new Intent("com.mivorio.dev710560.app762733.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev710560.app762733.extra.FROM_URI", queueItem.url);
                                    downloadIntent.putExtra("com.mivorio.dev710560.app762733.extra.AUTOPLAY", true);
                                    startService(downloadIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                        }
                    }
                    break;
                }
                case GROUP_PRELOAD: {
                    if (playlist != null) {
                        AudioItem queueItem = playlist.getItem(index);
                        if (queueItem != null) {
                            if (queueItem.isDownloadable() && !queueItem.streamType.isLiveStream()) {
                                if (cacheService != null) {
                                    cacheService.download(queueItem.url, false, false);
                                } else {
                                    Intent downloadIntent = new Intent("com.mivorio.dev710560.app762733.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev710560.app762733.extra.FROM_URI", queueItem.url);
                                    downloadIntent.putExtra("com.mivorio.dev710560.app762733.extra.AUTOPLAY", false);
                                    startService(downloadIntent);
                                }
                            }
                        }
                    }
                    break;
                }
                // Cancelling needs a bound cache service. There is no intent fallback.
                case GROUP_CANCEL: {
                    if (playlist != null && cacheService != null) {
                        AudioItem queueItem = playlist.getItem(index);
                        if (queueItem != null) {
                            cacheService.cancelDownload(queueItem.url);
                        }
                    }
                    break;
                }
                // Both make-current and play-now start the track at this position through
                // playTrackAt.
                case GROUP_MAKE_CURRENT: {
                    playTrackAt(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                case GROUP_PLAY_NOW: {
                    playTrackAt(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                // Pause and stop apply only when the row is the service's current track in an
                // equal playlist. A request for any other row is ignored.
                case GROUP_PAUSE_NOW: {
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;
                }
                case GROUP_STOP_NOW: {
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                    break;
                }
                // For the loaded track the service seeks to 0. In both cases a bound cache service
                // gets 0 under the track's media uri. For example, an unloaded track with no cache
                // service changes nothing and skips the redraw.
                case GROUP_RESTART_NOW: {
                    boolean needUpdate = false;
                    if (audioService != null && playlist != null) {
                        boolean trackIsLoaded = playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(index);
                        if (trackIsLoaded) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.putInt(playlist.getMediaUri(index), 0);
                            }
                            needUpdate = true;
                        } else {
                            if (cacheService != null) {
                                cacheService.putInt(playlist.getMediaUri(index), 0);
                                needUpdate = true;
                            }
                        }
                        if (needUpdate) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                // A bound cache service deletes the file directly. Otherwise a DELETE intent
                // carries the url to AudioCacheService.
                case GROUP_DELETE: {
                    if (playlist != null) {
                        AudioItem queueItem = playlist.getItem(index);
                        if (queueItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(queueItem.url);
                            } else {
                                Intent deleteIntent = new Intent("com.mivorio.dev710560.app762733.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.mivorio.dev710560.app762733.extra.FROM_URI", queueItem.url);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;
                }
                default:
                    result = super.onContextItemSelected(item);
                    break;
            }
        }
        return result;
    }

    /**
     * The order matters: inflate the controls, wire the buttons, set up the list, restore the
     * saved state, then pick where the playlist comes from. The list has to exist before
     * refreshList binds an adapter to it.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio277796_activity_title);
        // The ViewStub is replaced by the music_controls layout. With NO_ID as the inflated id,
        // the inflated root keeps the id from its layout.
        ViewStub placeholder = (ViewStub)findViewById(R.id.music_controls);
        if (placeholder != null) {
            placeholder.setLayoutResource(R.layout.music_controls);
            placeholder.setInflatedId(View.NO_ID);
            if (placeholder.inflate() == null) {
                placeholder.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton button = (ImageButton)findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }
        // The layout has to contain R.id.recycler. This and later code call recyclerView methods
        // without a null check.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        boolean requestDescription = false;
        // Restores the track-info, refresh and status state saved by onSaveInstanceState. A
        // track-info fetch in progress sets requestDescription as well.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
            // When track info was showing or being fetched, loadPlaylist is asked for a maximum
            // age of 0 instead of 86400000 milliseconds, which is one day.
            requestDescription = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString(KEY_LAST_BAD_HTML);
            trackInfoItem = (AudioItem)savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
            if (trackInfoItem != null) {
                requestDescription = true;
            }
            trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLLY, 0);
            statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(KEY_START_PROGRESS_WHEN_READY);
            needRefreshAction = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
        }
        pendingStart = false;
        // When the manager is idle, an expandable playlist is loaded through it and a fixed one is
        // built here from resources. When it is busy, only the flags and the spinner are set, and
        // its broadcast brings the result later.
        if (!Audio277796_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio277796_track_types, R.array.Audio277796_track_files);
            if (playlistExpandable) {
                // If there's no playlist, and we can expand it, do so!
                 needRefreshAction = true;
                 loadPlaylist(requestDescription ? 0 : 86400000L);
            } else {
                // Builds the playlist synchronously from the file, title, description and type
                // arrays, with the stored modes and this class as owner, then binds it to the list
                // at once.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.storageKey = "Audio277796/playlist_762733_710560_277796";
                builder = builder.withResources(this, R.array.Audio277796_track_files, R.array.Audio277796_track_titles, R.array.Audio277796_track_descriptions, R.array.Audio277796_track_types);
                builder.createMode = Playlist.PlaylistCreateMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                refreshList();
            }
        } else {
            // On a fresh start the flags are worked out here. After recreation the saved values
            // restored above are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio277796_track_types, R.array.Audio277796_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio277796_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdsHelper.attachBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        WindowManager manager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = manager.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 means no toolbar swatch yet, so the accent colour comes from the theme.
        applyToolbarColors(-1);
    }
    /* end Activity.onCreate(Bundle) */

    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        LayoutInflater inflator;
        switch (id) {
            case DIALOG_TRACK_INFO:
                inflator = LayoutInflater.from(this);
                trackInfoView = inflator.inflate(R.layout.audio_track_info, null);
                dialog = (new android.support.v7.app.AlertDialog.Builder(this))
                    .setCancelable(true)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public final void onClick(DialogInterface dialog, int which) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public final void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    }).create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the fetch and removes the dialog, so the
                // next showDialog builds it again. Nothing happens if no task was started.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            default:
                return super.onCreateDialog(id);
        }
        return dialog;
    }
    /*
     * end Activity.onCreateDialog(int).
     */

    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem item;
            item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        boolean success = super.onCreateOptionsMenu(menuInflater, menu, false);
        return success;
    }

    /**
     * Cancels any track-info fetch and drops the item and service references. Unbinding itself
     * happens in onStop.
     */
    protected void onDestroy() {
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
    }

    /**
     * The repeat items need a playlist and report handled. The shuffle items leave handled false,
     * so after setShuffleMode they also go to the superclass.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        int menuId = item.getItemId();
        boolean handled = false;
        switch (menuId) {
            case R.id.goto_current_track:
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            // The text comes first from the service's current title, plus the url when shareable,
            // skipping the no_track title. Next comes the playlist's current item through
            // describeItem, and last the NowPlayingHelper text.
            case R.id.share:
                Intent shareIntent = null;
                String shareText = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    // Use the basic track title, since that will include any details we
                    // got from the stream.
                    String basicTitle = audioService.getCurrentTrackTitle();
                    if (basicTitle != null && basicTitle.length() > 0
                            && !basicTitle.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, basicTitle);
                    }
                    AudioItem playingItem = audioService.getCurrentItem();
                    // Append the URL if the item wants it shown
                    if (playingItem != null && playingItem.isShareableLink()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += playingItem.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    shareText = describeItem(currentItem);
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, NowPlayingHelper.getText(this, shareIconRes));
                }
                shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                handled = true;
                break;
            // The scroll position is saved first, so refreshList can return to it after the
            // expanded list arrives.
            case R.id.refresh:
                savePosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
        }
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * Checks the submenu entries that match the stored modes each time the menu is shown. An
     * unknown repeat mode falls back to the off entry.
     */
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                int menuId;
                final Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    menuId = R.id.shuffle_mode_off;
                } else {
                    menuId = R.id.shuffle_mode_on;
                }
                MenuItem shuffleItem = subMenu.findItem(menuId);
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                int menuId;
                final Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        menuId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        menuId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuId = R.id.repeat_mode_all;
                        break;
                    default:
                        menuId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem repeatItem = subMenu.findItem(menuId);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_RINGTONE_PERMISSIONS: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingTrackPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case REQUEST_NOTIFICATION_PERMISSIONS: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingTrackPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case REQUEST_ALARM_PERMISSIONS: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingTrackPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingRequestCode = -1;
        pendingTrackPosition = -1;
    }

    /**
     * Saves the scroll position and current track each time the screen goes to the background.
     */
    protected void onPause() {
        super.onPause();
        savePosition();
        instanceRetained = false;
    }

    protected void onResume() {
        super.onResume();
    }

    /**
     * Fills the track-info dialog each time it is shown. Every optional field with no text hides
     * its heading, divider and value, so empty sections take no space.
     */
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleText.setText(trackInfoTitle);
                        } else {
                            titleText.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    View view = (View)trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = (View)trackInfoView.findViewById(R.id.artist_line);
                    TextView valueText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (valueText != null) {
                            valueText.setText(trackInfoArtist);
                            valueText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (valueText != null) {
                            valueText.setVisibility(View.GONE);
                        }
                    }
                    view = (View)trackInfoView.findViewById(R.id.album_heading);
                    lineView = (View)trackInfoView.findViewById(R.id.album_line);
                    valueText = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (valueText != null) {
                            valueText.setText(trackInfoAlbum);
                            valueText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (valueText != null) {
                            valueText.setVisibility(View.GONE);
                        }
                    }
                    view = (View)trackInfoView.findViewById(R.id.year_heading);
                    lineView = (View)trackInfoView.findViewById(R.id.year_line);
                    valueText = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (valueText != null) {
                            valueText.setText(trackInfoYear);
                            valueText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (valueText != null) {
                            valueText.setVisibility(View.GONE);
                        }
                    }
                    view = (View)trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = (View)trackInfoView.findViewById(R.id.shoutcast_line);
                    valueText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (valueText != null) {
                            valueText.setText(trackInfoShoutcast);
                            valueText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (valueText != null) {
                            valueText.setVisibility(View.GONE);
                        }
                    }
                    view = (View)trackInfoView.findViewById(R.id.description_heading);
                    lineView = (View)trackInfoView.findViewById(R.id.description_line);
                    valueText = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (valueText != null) {
                            valueText.setText(trackInfoDescription);
                            valueText.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the description text has
                                // been laid out. Before that the view could not scroll to the
                                // saved offset.
                                scrollView.post(new Runnable() {
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (valueText != null) {
                            valueText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            // The fetch depends on the item. Live streams use TrackLoader unless the url equals
            // lastBadHtml, in which case empty info is shown. Assets use AssetDescriptorTask, and
            // other files use RemoteTrackInfoLoader. With no item, the progress dialog is removed and
            // the failure reported from a posted runnable rather than while it is being prepared.
            case DIALOG_GETTING_TRACK_INFO:
                final AudioItem item = trackInfoItem;
                if (item != null) {
                    if (item.streamType.isLiveStream()) {
                        if (isNewHtml(item.url)) {
                            trackInfoItem = item;
                            TrackLoader.ResultListener listener = new Audio277796_TrackLoaderListener(this, item);
                            trackInfoTask = new TrackLoader(listener);
                            trackInfoTask.execute(new String[] { item.url });
                        } else {
                            showTrackInfo(item, TrackInfoResult.empty());
                        }
                    } else {
                        trackInfoItem = item;
                        TrackInfoListener listener = new Audio277796_TrackInfoDisplayListener(this, item);
                        if (item.isAsset()) {
                            trackInfoTask = new AssetDescriptorTask(listener);
                            try {
                                String fullName = item.url;
                                String folder = playlist != null ? playlist.audioFolder : null;
                                // Assets inside the playlist's audio folder are opened by the
                                // joined path. For example, folder "audio" and url "a.mp3" open
                                // "audio/a.mp3".
                                if (folder != null && !"".equals(folder)) {
                                    fullName = folder + "/" + fullName;
                                }
                                AssetFileDescriptor descriptor = getAssets().openFd(fullName);
                                trackInfoTask.execute(new AssetFileDescriptor[] { descriptor });
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Audio277796_TrackInfoRefresher(this, item));
                                }
                            }
                        } else {
                            trackInfoTask = new RemoteTrackInfoLoader(listener);
                            trackInfoTask.execute(new String[] { item.url });
                        }
                    }
                } else {
                    if (handler != null) {
                        handler.post(new Audio277796_TrackInfoErrorToast(this));
                    }
                }
                break;
        }
    }
    /*
     * end Activity.onPrepareDialog(int, Dialog)
     */

    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdsHelper.refreshBanner();
            PlaylistStatus readStatus = Audio277796_PlaylistManager.readStatus(this);
            if (readStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (readStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set while the activity is being kept across a configuration change. onPause sets it back
        // to false.
        instanceRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The scroll offset is read from the dialog only while it is showing. The other strings are
     * saved even when null, so a restore gives null for them.
     */
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) {
            outState.putParcelable(KEY_GETTING_TRACK_INFO, trackInfoItem);
        }
        outState.putString(KEY_LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(KEY_TRACK_INFO_SCROLLY, trackInfoScrollY);
            }
        }
        outState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(KEY_START_PROGRESS_WHEN_READY, startProgressWhenReady);
        outState.putBoolean(KEY_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(KEY_STATUS_TEXT, statusText);
    }

    /**
     * Binds both services at most once per start and registers the three receivers if they are not
     * already registered. onStop undoes each of these.
     */
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound &&! bindRequested) {
            bindRequested = true;
            // The bind uses the service's START action with player type 0, the same type onClick
            // sends when playing.
            Intent startIntent = new Intent("com.mivorio.dev710560.app762733.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev710560.app762733.extra.PLAYER_TYPE", 0);
            bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Register for state changes from the audio service
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app762733.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev710560.app762733.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev710560.app762733.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev710560.app762733.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev710560.app762733.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, filter);
            }
        }
        // Register for results from the ringtone service
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app762733.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev710560.app762733.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }
        // Register for results from the playlist manager
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app762733.Audio277796.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev710560.app762733.Audio277796.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev710560.app762733.Audio277796.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev710560.app762733.Audio277796.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev710560.app762733.Audio277796.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }
        updateSeekBar();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding it, stops the
     * sync task, then releases bindings and receivers. The view fields are set to null so the next
     * start looks them up again.
     */
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio277796_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        boolean bindingHeld = serviceBound || bindRequested;
        if (bindingHeld) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        // The cache service was bound together with the audio service in onStart, so a held audio
        // binding means the cache binding has to be released as well.
        if (cacheBound || bindingHeld) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int contentColor) {
        if (color != -1) {
            toolbarColor = color;
            LinearLayout view = (LinearLayout)findViewById(R.id.music_controls);
            if (view != null) {
                view.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(contentColor);
    }

    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                String title = item.title;
                menu.setHeaderTitle(title);
                menu.add(GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && isPhoneCapable()) {
                menu.add(GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onItemClick(int position) {
        if (position >= 0) {
            // start playing this item
            playTrackAt(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * False for a null url and for the url stored in lastBadHtml. True for any other url.
     */
    private boolean isNewHtml(String html) {
        boolean result = false;
        if (html != null &&! html.equals(lastBadHtml)) {
            result = true;
        }
        return result;
    }

    /**
     * True only when the service is bound, this screen has a playlist, and that playlist equals
     * the one the service holds.
     */
    private boolean isPlayingPlaylist() {
        boolean isPlaying = false;
        isPlaying = (audioService != null)
              &&  (playlist != null)
              &&  (playlist.isSamePlaylist(audioService.getPlaylist()));
        return isPlaying;
    }

    /**
     * Asks the manager to read the playlist file if it is no older than maxAgeMilliSecs. The
     * answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMilliSecs) {
        Intent intent = new Intent("com.mivorio.dev710560.app762733.Audio277796.PlaylistManager.action.LOAD", null, this, Audio277796_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev710560.app762733.PlaylistManager.extra.FILENAME", "Audio277796_playlist.json");
        intent.putExtra("com.mivorio.dev710560.app762733.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
        startService(intent);
    }

    /**
     * Before Android M, writing system settings needs no runtime grant, so this is true.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * The playlist index is set even when no service is bound. Playback starts only when the
     * adapter has an item at the position and a service is present.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(position) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            startIntent.putExtra("com.mivorio.dev710560.app762733.extra.TRACK_INDEX", position);
            startService(startIntent);
            // Cleared so that updateSeekBar, which sets the title only while this field is null,
            // shows the new track's title.
            trackTitleView = null;
            // Binding with the play intent makes sure the connection callback still runs if the
            // service was not yet bound.
            if (!serviceBound) {
                // make sure we hook up to the service when it binds
                bindRequested = true;
                bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Saves the pending request, then offers to open this package's write-settings screen. OK
     * leads to onActivityResult. Cancel, dismissal or any other button clears the pending values.
     */
    private void requestWriteSettings(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingTrackPosition = position;
        DialogInterface.OnClickListener requestListener = new DialogInterface.OnClickListener() {
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent writeSettingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        writeSettingsIntent.setData(Uri.parse("package:com.mivorio.dev710560.app762733"));
                        startActivityForResult(writeSettingsIntent, REQUEST_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackPosition = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackPosition = -1;
            }
        };
        showPermissionDialog(getString(R.string.write_settings_permission_request), requestListener, cancelListener);
    }

    /**
     * The playlist is put in the manager's static cached slot before the SAVE intent starts. The
     * intent itself carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev710560.app762733.Audio277796.PlaylistManager.action.SAVE", null, this, Audio277796_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev710560.app762733.PlaylistManager.extra.FILENAME", "Audio277796_playlist.json");
        Audio277796_PlaylistManager.setCachedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Builds an empty automatic playlist with the stored modes, caches it, and passes the resource
     * array ids so the manager fills it. SAVE_AFTER_EXPANDING asks the manager to write the result
     * to the file.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev710560.app762733.Audio277796.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio277796_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.storageKey = "Audio277796/playlist_762733_710560_277796";
        builder.createMode = Playlist.PlaylistCreateMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Playlist customPlaylist = builder.build();
        Audio277796_PlaylistManager.setCachedPlaylist(customPlaylist);
        intent.putExtra("com.mivorio.dev710560.app762733.PlaylistManager.extra.FILES_RES_ID", R.array.Audio277796_track_files);
        intent.putExtra("com.mivorio.dev710560.app762733.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio277796_track_titles);
        intent.putExtra("com.mivorio.dev710560.app762733.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio277796_track_descriptions);
        intent.putExtra("com.mivorio.dev710560.app762733.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio277796_track_types);
        intent.putExtra("com.mivorio.dev710560.app762733.PlaylistManager.extra.FILENAME", "Audio277796_playlist.json");
        intent.putExtra("com.mivorio.dev710560.app762733.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Hands a newly loaded playlist to the service, keeping the service's current
     * track selected when the service is playing an equivalent list.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.isLoggingEnabled();
                if (!serviceList.isSameInstance(playlist)) {
                    if (!serviceList.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int serviceItemIndex = serviceList.getCurrentIndex();
                    if (serviceItemIndex == -1 || !AudioItem.isSameTrack(serviceList.getItem(serviceItemIndex), audioService.getCurrentItem())) {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            serviceItemIndex = newPlaylist.indexOf(serviceItem);
                            if (serviceItemIndex == -1) {
                                serviceItemIndex = newPlaylist.indexOfUri(serviceItem.url);
                            }
                        } else {
                            serviceItemIndex = -1;
                        }
                    }
                    // An index not found leaves the new list's own current index unchanged.
                    if (newPlaylist.isValidIndex(serviceItemIndex)) {
                        newPlaylist.setCurrentIndex(serviceItemIndex);
                    }
                }
                // The new list takes on the service's playback state whenever the service had a
                // playlist, whether or not the index was moved.
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Creates the adapter once and afterwards only swaps its playlist, then scrolls to the saved
     * listIndex, or 0 if none was saved. A pending start plays track 0 when the service is
     * stopped, or paused on another list.
     */
    private void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio277796);
                recyclerView.setAdapter(adapter);
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                // default to the top of the list
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            if (pendingStart && playlist != null && audioService != null) {
                boolean sameAsService = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() &&! sameAsService)) {
                    playTrackAt(0);
                }
                pendingStart = false;
            }
        }
    }

    /**
     * Reads the mode saved in preferences, defaulting to OFF. valueOf throws for a stored name
     * that is not a constant. The playlist, service and OFF fallbacks are used only when no
     * preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getSharedPreferences(PREF_FILE_MAIN, Context.MODE_PRIVATE);
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString(PREF_KEY_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Applies the mode to the service and playlist, updates the indicator, saves it to
     * preferences, and shows the message when one is given. A null message, as from the options
     * menu, shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getSharedPreferences(PREF_FILE_MAIN, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_KEY_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getSharedPreferences(PREF_FILE_MAIN, Context.MODE_PRIVATE);
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString(PREF_KEY_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * The local list is shuffled when SHUFFLE is chosen. The service's list is shuffled only when
     * it is a different object, so a shared list is not shuffled twice.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // Careful not to re-shuffle the list if it's already shuffled!
                if (playlist == null || !servicePlaylist.isSameInstance(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        // remember the setting
        SharedPreferences prefs = getSharedPreferences(PREF_FILE_MAIN, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_KEY_PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Looks the seek bar up on every call. It is enabled only while the service plays this
     * playlist, with its maximum set to the track's duration. The change listener is replaced on
     * every call, and a drag seeks the service only while this playlist is playing.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            // if there is a current track playing, update the value of the
            // progress bar
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasCurrentTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getCurrentTrackTitle());
                    }
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }
                    // Starts the once-a-second progressUpdater. It keeps running itself only while
                    // the service reports playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // let the user seek within the current track
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                // Make sure the button state matches the service state...
                updatePlayPauseVisibility(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    // Sets the current track playing time
    private void setCurrentTime(String timeString) {
        // The view is looked up only on first use and kept afterwards.
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeString);
        }
    }

    // Sets the total track time
    private void setTotalTime(String timeString) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeString);
        }
    }

    private void setTrackTitle(String trackTitle) {
        // statusText is set even when the title view cannot be found, so the text still reaches
        // the saved instance state.
        statusText = trackTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    private void updatePlayPauseVisibility(boolean isPlaying) {
        // Pause is shown only when the service is playing this playlist. In every other case play
        // is shown, and exactly one of the two is visible.
        isPlaying = isPlaying && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The accent colour comes from the argument or, for -1, from the toolbar theme's primary
     * colour. The tint comes from the same theme based on the accent. The transport buttons and
     * time labels get the accent, and the shuffle and repeat indicators get the tint.
     */
    private void applyToolbarColors(int iconColor) {
        if (iconColor != -1) {
            accentColor = iconColor;
        } else {
            int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                accentColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeResId));
            }
        }
        tintColor = accentColor;
        int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            tintColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, themeResId), accentColor);
        }
        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
    }

    /**
     * SHUFFLE keeps the current drawable and applies the accent. SEQUENTIAL and any other mode
     * reset the drawable and apply the tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (mode) {
                case SHUFFLE:
                    imageButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one icon. ALL_TRACKS and OFF use the plain repeat icon.
     * Only OFF gets the tint, while the two active modes get the accent.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (mode) {
                case ONE_TRACK:{
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS:{
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case OFF:
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index holds an
     * item, the item is not a live stream, and, for ringtones only, that the device has a phone
     * radio. Only then does SetRingtoneService get the item, the audio folder and the type.
     */
    private void setRingtoneFromItem(int index, int type) {
        String storageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(storageState)) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (item.streamType.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    } else {
                        // Ringtones can't be set on devices without phone support
                        if (!isPhoneCapable() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev710560.app762733.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev710560.app762733.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
                            intent.putExtra("com.mivorio.dev710560.app762733.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Records the request before checking, so a later permission result can find the track. When
     * the storage permission is already granted, the sound is set at once and the pending values
     * are cleared.
     */
    private void setSoundWithPermission(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingTrackPosition = position;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener requestListener = new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio277796.this,
                                        new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackPosition = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackPosition = -1;
                    }
                };
                showPermissionDialog(getString(R.string.file_save_permission_request), requestListener, cancelListener);
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        requestCode);
                // pendingTrackPosition will be used in onRequestPermissionsResult
            }
        } else {
            // Permission has already been granted
            switch (requestCode) {
                case REQUEST_RINGTONE_PERMISSIONS:{
                    setRingtoneFromItem(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case REQUEST_NOTIFICATION_PERMISSIONS:{
                    setRingtoneFromItem(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case REQUEST_ALARM_PERMISSIONS:{
                    setRingtoneFromItem(position, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            pendingRequestCode = -1;
            pendingTrackPosition = -1;
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the button index it receives.
     * Dismissing the dialog goes to the separate cancel listener.
     */
    private void showPermissionDialog(
            String message,
            DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        (new android.support.v7.app.AlertDialog.Builder(this))
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * When the refresh item is not available yet, the request is kept in startProgressWhenReady.
     * onCreateOptionsMenu starts the animation once the item exists.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Also clears a deferred request, so a menu created later will not start a spinner for work
     * that has already finished.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Empty or null text is ignored.
     */
    private void showToast(String toastText) {
        if (toastText != null && toastText.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastText);
                toast.show();
            }
        }
    }

    /**
     * Keys for the track-info and refresh state kept in the instance-state bundle across
     * recreation.
     */
    private static final String KEY_LAST_BAD_HTML = "LastBad7Html";
    private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String KEY_TRACK_INFO_SCROLLY = "TrackInfoScrollY";
    private static final String KEY_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String KEY_STATUS_TEXT = "StatusText";

    /**
     * Dialog titled "Getting Track Info"
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Dialog to show TrackInfoResult
     */
    private static final int DIALOG_TRACK_INFO = 2;

    /**
     * Shuffle and repeat modes live in this named preferences file. The list position and current
     * track use the activity's own getPreferences file instead.
     */
    private static final String PREF_FILE_MAIN = "com.mivorio.dev710560.app762733.AudioActivity";
    private static final String PREF_KEY_REPEAT_MODE = "REPEAT_MODE";
    private static final String PREF_KEY_PLAYLIST_MODE = "PLAYLIST_MODE";

    /**
     * Clears the fetch state at once, then posts the dialog work to the handler. Without info the
     * title is the item's title alone. Otherwise the song title is added after two line
     * separators, for example "Station", a blank line and "Tune". Artist, album and year are
     * cleared.
     */
    void showTrackInfo(final AudioItem item, final TrackInfoResult info) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public final void  run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String crlf = System.getProperty("line.separator");
                    if (info == null || info == TrackInfoResult.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + crlf + crlf + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Builds the stream block from the online or offline status followed by
                        // the listener counts and bitrate, one line each, using the formatted
                        // string resources.
                        trackInfoShoutcast = ((info.streamStatus != 0)
                            ? getString(R.string.metadata_status_online)
                            : getString(R.string.metadata_status_offline))
                            + crlf + getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)) + crlf
                            + getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)) + crlf
                            + getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)) + crlf
                            + getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.url);
                }
            });
        }
    }
}
