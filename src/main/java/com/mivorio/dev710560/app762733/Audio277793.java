/*
 * Shows an audio playlist in a RecyclerView and drives playback through a bound AudioService, with
 * transport, seek, shuffle and repeat controls plus per-track context commands for sharing, track
 * info, caching and ringtones. onStart binds AudioService and AudioCacheService and registers
 * three receivers, and onStop releases them all. An expandable playlist travels through
 * Audio277793_PlaylistManager: LOAD, EXPAND and SAVE intents drive it, broadcasts answer, and the
 * playlist itself passes through its static setPlaylist and getPlaylist. Service broadcasts update
 * the title, seek bar and buttons and restart CacheSyncTask, which reconciles cache entries off
 * the UI thread. Modes and list position persist in preferences.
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
import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
 * Serves as the click listener for the player buttons and as both item listeners for
 * PlaylistAdapter, which refreshPlaylistView constructs with this activity in all three listener
 * slots.
 */
public class Audio277793 extends MivorioActivity
        implements View.OnClickListener,
        PlaylistAdapter.OnItemClickListener,
        PlaylistAdapter.OnItemContextMenuListener
{
    private static boolean defaultFlag = true;
    /**
     * The field is static, so one checker serves every instance; isParentReachable passes it this
     * activity and the "material" argument.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Each code has three roles: the pendingType value, the request code given to
     * ActivityCompat.requestPermissions, and the switch key that picks TYPE_RINGTONE,
     * TYPE_NOTIFICATION or TYPE_ALARM in requestRingtonePermission and onRequestPermissionsResult.
     * Keep the three distinct from each other and from ACTION_SAVE.
     */
    private static final int MY_PERMISSIONS_REQUEST_RINGTONE = 1;
    private static final int MY_PERMISSIONS_REQUEST_NOTIFICATION_SOUND = 2;
    private static final int MY_PERMISSIONS_REQUEST_ALARM_SOUND = 3;

    // Context menu group ids.
    private static final int GROUP_PLAY_RINGTONE = 1;
    /**
     * Each context menu entry stores one of these in its group id and the adapter row index in its
     * item id. onContextItemSelected therefore reads the command from the group and the row from
     * the id, so the values must stay distinct.
     */
    private static final int GROUP_PLAY_NOTIFICATION_SOUND = 2;
    private static final int GROUP_PLAY_ALARM_SOUND = 3;
    private static final int GROUP_PLAY_SHARE = 4;
    private static final int GROUP_PLAY_TRACK_INFO = 6;
    private static final int GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int GROUP_DOWNLOAD = 12;
    private static final int GROUP_CANCEL_DOWNLOAD = 13;
    private static final int GROUP_PLAY_SELECTED_TRACK = 14;
    private static final int GROUP_PLAY_TRACK = 15;
    private static final int GROUP_PAUSE_AT_BEGINNING_OF_TRACK = 16;
    private static final int GROUP_STOP_AT_BEGINNING_OF_TRACK = 17;
    private static final int GROUP_MARK_AS_PLAYED = 18;
    private static final int GROUP_DELETE_FROM_CACHE = 19;

    /**
     * Request code for startActivityForResult on the system write-settings screen;
     * onActivityResult matches on it to resume the pending ringtone step when the user returns.
     */
    private static final int ACTION_SAVE = 50;

    /**
     * Name of the shared preferences file that holds the shuffle and repeat modes as enum names
     * under the two keys below. It is separate from getPreferences(MODE_PRIVATE), which
     * savePosition and refreshPlaylistView use for the list index.
     */
    private static final String LAYOUT_PREFERENCES = "com.mivorio.dev710560.app762733.AudioActivity";
    private static final String PLAYLIST_MODE_OPTION = "PLAYLIST_MODE";
    private static final String REPEAT_MODE_OPTION = "REPEAT_MODE";

    /**
     * Ids for the managed dialogs built in onCreateDialog. Showing DIALOG_PROGRESS makes
     * onPrepareDialog start the metadata fetch, and DIALOG_META displays the fetched text.
     */
    private static final int DIALOG_PROGRESS = 3;
    private static final int DIALOG_META = 2;

    /**
     * Passed to NowPlayingHelper.getText to build the general listening_to share text when no
     * track text can be built; -1 is its starting value.
     */
    int sourceTypeId = -1;

    // Needed to specify permission callback actions.
    private int pendingType = -1;
    /**
     * Together with pendingType, remembers which ringtone command and which row wait on a
     * permission. -1 in either means nothing is pending. onActivityResult resumes only when both
     * differ from -1, and the deny, cancel and completed paths reset both.
     */
    private int pendingIndex = -1;

    private int toolbarColor;
    /**
     * Holds the last text given to setTrackTitle. It goes into the instance state bundle and is
     * shown again in onCreate. The Stopped and NOW_PLAYING_TEXT_CHANGED handlers compare it with
     * the no_track string to decide whether a stale title should be cleared.
     */
    private String statusText;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Each place that starts a new CacheSyncTask first cancels the one held here, and onStop
     * cancels and clears it; a cancelled task stops at its next isCancelled check.
     */
    private CacheSyncTask cacheTask;
    private TextView titleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    private PlayerType playerType = PlayerType.STREAM;

    /**
     * showToast creates this lazily and reuses it, so each new shuffle or repeat message replaces
     * the text of the same Toast.
     */
    private Toast toast = null;

    // Text colors.
    private int themeColor = 0xDFFFFFFF;
    /**
     * Color for inactive shuffle and repeat indicators. applyThemeColor derives it from the
     * toolbar swatch and themeColor, and it equals themeColor when no swatch resolves.
     */
    private int tintColor = 0xDFFFFFFF;

    /**
     * serviceBound becomes true only in onServiceConnected, while bindRequested is set as soon as
     * bindService is called. onStart binds only when both are false, and onStop unbinds when
     * either is true, which covers a bind still waiting for its connection.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    /**
     * Feature switches for the context menu. onCreateItemContextMenu adds an entry only for a
     * switch that is true, and onContextItemSelected checks the same switch again before acting.
     * With these starting values only the share entry, plus track info, appears.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    /**
     * Controls the toolbar share action. When true, onCreateOptionsMenu pins it as an
     * always-visible action with an icon; otherwise the item is removed from the menu.
     */
    private boolean shareMenuEnabled = true;

    /**
     * Toggled by each run of blinkTimer, as described on that field.
     */
    private boolean blinkOn = false;

    /**
     * The activity is constructed on the main thread, so runnables posted here run on the UI
     * thread after the current callback returns. Track info code uses this to remove and show
     * dialogs outside onPrepareDialog.
     */
    private final Handler handler = new Handler();

    private int displayRotation = -1;

    /**
     * Receives playback broadcasts from AudioService. Every broadcast is dropped while the service
     * is unbound or holds another playlist, so playback from another screen does not change this
     * view.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, final Intent intent)
        {
            final String action = intent.getAction();
            if (! isServicePlayingPlaylist()) {
                // If service isn't playing this playlist, ignore the broadcast.
                return;
            }

            // The STATE extra must hold the exact name of a PlaybackState constant, because
            // valueOf throws IllegalArgumentException for any other string and
            // NullPointerException for null.
            if ("com.mivorio.dev710560.app762733.broadcast.STATE_CHANGED".equals(action)) {
                final String state = intent.getStringExtra("com.mivorio.dev710560.app762733.extra.STATE");
                // The player type is read but not used.
                intent.getIntExtra("com.mivorio.dev710560.app762733.extra.PLAYER_TYPE", 0);

                final AudioService.PlaybackState playerState = AudioService.PlaybackState.valueOf(state);
                switch (playerState) {
                    // A new track is being prepared. The title comes from the service and the
                    // pause button is shown. Blinking stops and the time view is forced visible,
                    // because a blink may have left it hidden. Seek bar and time restart at zero.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getCurrentTrackTitle());
                        }

                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");

                        break;
                    }
                    // seekBar is null after onStop, so it is looked up again before the progress
                    // is reset.
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");

                        updatePlayPauseButtons(false);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // A stop blanks the title, except when it already shows the no_track text,
                        // which stays in place.
                        if (statusText != null
                                && ! statusText.equals(getString(R.string.no_track))) {
                            // Clear old title.
                            setTrackTitle("");
                        }

                        break;
                    }
                    case Playing: {
                        // updateSeekBar sets the maximum to the duration and starts the one-second
                        // progressRunnable chain.
                        updateSeekBar();

                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        break;
                    }
                    // The time view starts blinking while paused; the Preparing, Stopped and
                    // Playing cases stop it and make the view visible again.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }

                        break;
                    }
                    default: {
                        break;
                    }
                }
                // Rows are redrawn after every state change so each row can reflect the new state
                // of the current track. recyclerView must be set, since it is used here without a
                // null check.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

                // Every state change restarts cache reconciliation. The activity must be assigned
                // before execute, because execute runs onPreExecute on this thread and it reads
                // the activity's fields straight away.
                if (cacheTask != null) {
                    cacheTask.cancel(true);
                }
                cacheTask = new CacheSyncTask();
                cacheTask.activity = Audio277793.this;
                cacheTask.execute();
            } else if ("com.mivorio.dev710560.app762733.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    final int position = intent.getIntExtra("com.mivorio.dev710560.app762733.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev710560.app762733.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // A missing or empty text shows the no_track string. A real text is replaced by an
                // empty title when the service is stopped and a real title is already shown,
                // matching the Stopped state handler.
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev710560.app762733.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                        && statusText != null
                        && ! statusText.equals(getString(R.string.no_track))) {
                    // Clear old title.
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.dev710560.app762733.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev710560.app762733.broadcast.ERROR".equals(action)) {
                // The error message takes the title slot and, through setTrackTitle, also becomes
                // statusText, so it survives recreation. A null message leaves the title as it is.
                final String message = intent.getStringExtra("com.mivorio.dev710560.app762733.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, final Intent intent)
        {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, final Intent intent)
        {
            final String action = intent.getAction();
            if ("com.mivorio.dev710560.app762733.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev710560.app762733.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles broadcasts from Audio277793_PlaylistManager. The intent does not carry the playlist;
     * it is read back through the static Audio277793_PlaylistManager.getPlaylist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, final Intent intent)
        {
            final String action = intent.getAction();
            if ("com.mivorio.dev710560.app762733.Audio277793.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the field is replaced, so it compares the service's playlist
                // with the old one. It is true when the service is bound and holds no playlist or
                // the same one, and only then is the new playlist pushed to the service below.
                final boolean havePlaylist = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));

                // Modes are read from preferences before the swap so they override whatever modes
                // the loaded playlist carried.
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();

                final Playlist playable = Audio277793_PlaylistManager.getPlaylist();
                if (playable != null) {
                    playlist = playable;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Carries the service's current index and playback state into the new playlist
                    // and hands it to the service before the list view is rebuilt from it.
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // The loaded playlist, now carrying the current modes and state, is handed
                    // back to the manager to be written to the JSON file again.
                    savePlaylist();

                    if (havePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateSeekBar();
                    if (audioService != null && isServicePlayingPlaylist()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev710560.app762733.Audio277793.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No stored playlist could be used, so the playlist is expanded from the resource
                // arrays instead.
                expandPlaylist();
            } else if ("com.mivorio.dev710560.app762733.Audio277793.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as PLAYLIST_LOADED, except that no save is requested, since
                // expandPlaylist already asked the manager to save after expanding, and the
                // refresh spinner is hidden.
                final boolean havePlaylist = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));

                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();

                final Playlist playable = Audio277793_PlaylistManager.getPlaylist();
                if (playable != null) {
                    playlist = playable;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (havePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The spinner is hidden even when the manager returned no playlist, so a failed
                // expansion does not leave it spinning.
                hideRefreshAction();
            } else if ("com.mivorio.dev710560.app762733.Audio277793.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev710560.app762733.Audio277793.PlaylistManager.broadcast.ERROR".equals(action)) {
                // A missing STATUS extra is ignored.
                final String statusValue = intent.getStringExtra("com.mivorio.dev710560.app762733.PlaylistManager.extra.STATUS");
                if (statusValue != null) {
                    // The STATUS extra must name a PlaylistStatus constant or valueOf throws. Only
                    // ERROR_EXPANDING changes the screen, by stopping the refresh spinner.
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusValue);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            hideRefreshAction();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Runs as a raw-typed AsyncTask. onPreExecute copies state on the UI thread. doInBackground
     * updates the cache entry of each playlist item and returns a Boolean that says whether any
     * entry was written. onPostExecute redraws the list only in that case.
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Must be assigned before execute, because doInBackground dereferences it without a null
         * check.
         */
        Audio277793 activity;

        /**
         * Taken on the UI thread in onPreExecute, so the worker never reads the activity's fields.
         */
        private Playlist snapshot;
        /**
         * Copy of the playlist items taken in onPreExecute. It stays null when the activity has no
         * playlist, and then doInBackground writes nothing and returns false.
         */
        private AudioItem[] items;
        /**
         * Service references are captured when the task starts, so a later bind or unbind on the
         * activity does not reach a running task. A null audioService selects the simpler loop
         * that only checks downloaded flags.
         */
        private AudioService audioService;
        private AudioCacheService audioCacheService;

        @Override
        protected void onPreExecute()
        {
            snapshot = activity.playlist;
            audioService = activity.audioService;
            audioCacheService = activity.audioCacheService;
            if (snapshot != null) {
                items = new AudioItem[snapshot.size()];
                for (int i = 0; i < items.length; i++) {
                    items[i] = snapshot.getItem(i);
                }
            }
        }

        @Override
        protected Object doInBackground(Object[] params)
        {
            boolean changed = false;
            if (items != null && audioCacheService != null) {
                // Both preferences are read once per run, so a change made during the loop applies
                // from the next run.
                final boolean deleteUnplayed = CachePreferences.isCacheEnabled();
                final boolean prefetchEnabled = CachePreferences.isAutoDownloadEnabled();

                if (audioService != null) {
                    // To see whether the tracks in the service are the same or not.
                    final boolean sameTracks = snapshot.isSamePlaylist(audioService.getPlaylist());
                    // When sameTracks is false no row can receive a live state below, and any row
                    // still marked PLAYING or STREAMING is reset to STOPPED.
                    final AudioItem serviceAudioItem = sameTracks ? audioService.getCurrentItem() : AudioItem.empty();

                    final int size = items.length;
                    for (int i = 0; i < size; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        final AudioItem audioItem = items[i];
                        if (audioItem != null) {
                            final String url = audioItem.url;

                            final boolean sameTrack = audioItem.isSameTrack(serviceAudioItem);

                            if (audioCacheService.hasItem(url)) {
                                final CacheItem item = audioCacheService.getItem(url);

                                // Check for expiration.
                                if (item.downloaded) {
                                    // The downloaded flag survives only when the cache is enabled
                                    // and the file is still on disk; otherwise putBoolean clears
                                    // it. For example, with the cache enabled but the file
                                    // deleted, or with the cache disabled and the file present,
                                    // the flag is cleared and changed becomes true.
                                    final boolean mustDelete = deleteUnplayed && activity.isCachedFilePresent(url);
                                    if (! mustDelete) {
                                        audioCacheService.putBoolean(url, false);

                                        changed = true;
                                    }
                                }

                                final CacheItem.CacheItemState state = item.state;

                                // With auto-download on, an entry still QUEUED starts downloading
                                // through the same call the Download command uses, except for
                                // items that are not downloadable or are live streams.
                                if (prefetchEnabled && state == CacheItem.CacheItemState.QUEUED) {
                                    if (audioItem.isDownloadable() && ! audioItem.streamType.isLiveStream()) {
                                        audioCacheService.download(audioItem.url, false, false);
                                    }
                                } else if (state == CacheItem.CacheItemState.PLAYING || state == CacheItem.CacheItemState.STREAMING) {
                                    // A row still marked PLAYING or STREAMING that is no longer
                                    // the service's current track, or belongs to another playlist,
                                    // is reset to STOPPED.
                                    if (! sameTracks || ! sameTrack) {
                                        // mark as stopped.
                                        audioCacheService.putItem(url, CacheItem.CacheItemState.STOPPED);

                                        changed = true;
                                    }
                                }
                            }

                            // The service's current track gets a live state whether or not the
                            // cache had an entry: STREAMING while playing a stream, PLAYING while
                            // playing otherwise, PAUSED while paused. In any other service state
                            // the entry is left alone.
                            if (sameTracks && sameTrack) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        audioCacheService.putItem(url, CacheItem.CacheItemState.STREAMING);

                                        changed = true;
                                    } else {
                                        audioCacheService.putItem(url, CacheItem.CacheItemState.PLAYING);

                                        changed = true;
                                    }
                                } else if (audioService.isPaused()) {
                                    audioCacheService.putItem(url, CacheItem.CacheItemState.PAUSED);

                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound audio service no row can be identified as the current track,
                    // so only the downloaded-flag check runs.
                    final int size = items.length;
                    for (int i = 0; i < size; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        final AudioItem audioItem = items[i];
                        if (audioItem != null) {
                            final String url = audioItem.url;

                            if (audioCacheService.hasItem(url)) {
                                final CacheItem item = audioCacheService.getItem(url);

                                // Check for expiration.
                                if (item.downloaded) {
                                    final boolean mustDelete = deleteUnplayed && activity.isCachedFilePresent(url);

                                    if (! mustDelete) {
                                        audioCacheService.putBoolean(url, false);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // onPostExecute unboxes this; true means at least one cache entry was written.
            return new Boolean(changed);
        }

        @Override
        protected void onCancelled()
        {
        }

        @Override
        protected void onPostExecute(Object result)
        {
            if (isCancelled()) {
                return;
            }

            final boolean changed = ((Boolean) result).booleanValue();
            // The list is redrawn only when an entry changed, and only if the activity still has
            // its RecyclerView.
            if (changed && activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder)
        {
            // The binder carries the service in serviceReference. The cast assumes the bound service
            // returns a ServiceBinder.
            final ServiceBinder binder = (ServiceBinder) iBinder;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;

            // The connection can arrive while playback is running or paused, so seek bar, buttons
            // and blinking are brought up to date at once.
            updateSeekBar();
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            // Playlist handover on connect. If the service holds a non-empty playlist equal to
            // ours, this activity adopts the service's instance, so both share one object and one
            // current index. If the service holds none or an empty one, ours is given to it. A
            // different non-empty service playlist is left alone and ours stays separate.
            if (playlist != null && audioService != null) {
                final Playlist playable = audioService.getPlaylist();
                if (playable != null && playable.size() != 0) {
                    if (playlist.isSamePlaylist(playable)) {
                        playlist = playable;
                        audioService.startIndex = 0;

                        audioService.setAutoPlay(false);

                        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playable);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    audioService.setAutoPlay(false);
                }

                if (refreshPending) {
                    playTrack(0);

                    refreshPending = false;
                }
            }

            // Indicators are redrawn from the saved preferences now that the service exists.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        // Only the flag is cleared; audioService keeps pointing at the old object until onDestroy
        // clears it.
        @Override
        public void onServiceDisconnected(ComponentName componentName)
        {
            serviceBound = false;
        }
    };

    /**
     * On connect the cache service is switched to this screen's file, Audio277793_cache.dat,
     * before a fresh CacheSyncTask starts, so reconciliation runs against that cache.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder)
        {
            final ServiceBinder binder = (ServiceBinder) iBinder;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;

            audioCacheService.switchCache("Audio277793_cache.dat");

            // A task started by an earlier connection or broadcast is cancelled first, so only one
            // reconciliation result reaches the list.
            if (cacheTask != null) {
                cacheTask.cancel(true);
            }
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio277793.this;
            cacheTask.execute();
        }

        // After a disconnect, isCachedFilePresent returns false. The download, download-and-play
        // and delete commands fall back to intents for AudioCacheService, while cancel-download
        // does nothing.
        @Override
        public void onServiceDisconnected(ComponentName componentName)
        {
            cacheBound = false;
            audioCacheService = null;
            cacheServiceBinding = null;
        }
    };

    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private AudioCache cacheServiceBinding;

    /**
     * Each run flips the current time view between visible and invisible. blinkOn starts false, so
     * the first run hides the view. Callers make the view visible right after stop().
     */
    private BlinkRunnable blinkTimer = new BlinkRunnable(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                blinkOn = ! blinkOn;
            }
        }
    });

    /**
     * Text shown by the DIALOG_META dialog. showTrackInfo fills these fields, onPrepareDialog
     * copies them into the dialog's views, and the instance state bundle keeps them so the dialog
     * can be refilled after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Item whose info is being fetched. It is set before DIALOG_PROGRESS is shown and cleared when
     * a result arrives, the fetch fails, the progress dialog is cancelled or the activity is
     * destroyed. onSaveInstanceState keeps it, and onCreate treats a restored value as a fetch in
     * progress.
     */
    AudioItem gettingTrackInfoItem;
    /**
     * The loader now fetching info: a TrackLoader, AssetDescriptorTask or RemoteTrackInfoLoader.
     * It is kept so that cancelling the progress dialog or destroying the activity can cancel it.
     */
    TrackInfoTask metadataTask;

    // Keeps track of HTML read last time, so we don't try again.
    volatile String lastBadHtml;

    /**
     * True when the resource arrays describe a playlist that Audio277793_PlaylistManager must
     * expand. Then onCreate, onRestart and onStop load, expand or save through the manager. It is
     * kept across recreation.
     */
    private boolean playlistExpandable;
    private boolean refreshPending;
    private MenuItem refreshMenuItem;
    /**
     * Set when the refresh spinner is requested before the menu item exists; onCreateOptionsMenu
     * shows the spinner once the item is found. It is kept across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the toolbar keeps the refresh item. onCreate sets it from playlistExpandable, and it
     * is kept across recreation.
     */
    private boolean needRefreshAction;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private boolean retainingInstance;

    /**
     * The playlist shown in the list. Once onServiceConnected adopts the service's instance, both
     * sides share this object, so changes to its index or modes are seen by the service too.
     */
    private Playlist playlist;

    /**
     * True while the track info dialog is open; both ways of closing it clear the flag. It is
     * saved in instance state, and onCreate uses it to choose the playlist load age.
     */
    boolean showingTrackInfo;
    private View trackInfoView;

    /**
     * Updates the seek bar and time once a second while the service plays. Each run reposts itself
     * after 1000 ms only if playback still runs, so pausing or stopping ends the chain. A position
     * of -1 shows 0:00.
     */
    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            // Returning here without reposting ends the chain. onStop clears seekBar, so the chain
            // stops once the screen stops.
            if (audioService == null) {
                return;
            }

            if (seekBar == null) {
                return;
            }

            final int position = audioService.getCurrentPosition();
            if (position != -1) {
                seekBar.setProgress(position);
                setCurrentTimeText(TimeFormatter.format(position));
            } else {
                seekBar.setProgress(position);
                setCurrentTimeText("0:00");
            }

            if (audioService.isPlaying()) {
                // Update position every second.
                seekBar.postDelayed(progressRunnable, 1000);
            }
        }
    };

    @Override
    public void onClick(View view)
    {
        if (view == null) {
            return;
        }

        final int id = view.getId();

        if (id == R.id.play) {
            // Play does nothing until the service is bound. It hands the service this playlist and
            // then starts the service's play action at the playlist's current index, or at 0 when
            // there is no playlist.
            if (audioService != null) {
                // Make sure we're playing the track list we're looking at.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                final Intent intent = new Intent(audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass());
                intent.putExtra("com.mivorio.dev710560.app762733.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev710560.app762733.extra.PLAYER_TYPE", 0);
                startService(intent);

                getEventTag();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                final Intent intent = new Intent(audioService.getPauseAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                final Intent intent = new Intent(audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // Previous and next go through the service only when it holds this playlist. Otherwise
            // they move only the local current index and redraw the rows, and without a playlist
            // they show an error toast.
            if (isServicePlayingPlaylist()) {
                final Intent intent = new Intent(audioService.getPreviousAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.moveToPrevious();
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isServicePlayingPlaylist()) {
                final Intent intent = new Intent(audioService.getNextAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE and announces the new mode in a
            // toast.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            final Playlist.RepeatMode mode = getRepeatMode();
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each
            // step.
            switch (mode) {
                case OFF: {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK: {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                }
                case ALL_TRACKS: {
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                }
                default: {
                    break;
                }
            }
        }
    }

    @Override
    public void onItemClick(int index)
    {
        // A negative index, such as RecyclerView.NO_POSITION (-1), is ignored.
        if (index >= 0) {
            playTrack(index);

            getEventTag();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Builds the menu for one row. Every entry gets the row index as its item id, so
     * onContextItemSelected can find the track again; an invalid row gets no entries at all.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index)
    {
        if (playlist == null || ! playlist.isValidIndex(index)) {
            // Invalid index.
            return;
        }

        final AudioItem item = playlist.getItem(index);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            // The track info entry and the title header need a real item; without one only a
            // generic header is set.
            menu.add(GROUP_PLAY_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneEnabled) {
            // The ringtone entry also needs a device with telephony, as judged by isPhoneCapable.
            if (isPhoneCapable()) {
                menu.add(GROUP_PLAY_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
            }
        }

        if (notificationEnabled) {
            menu.add(GROUP_PLAY_NOTIFICATION_SOUND, index, 0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmEnabled) {
            menu.add(GROUP_PLAY_ALARM_SOUND, index, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareEnabled) {
            menu.add(GROUP_PLAY_SHARE, index, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Dispatches a context command. It returns true for every listed group, even when the
     * command's switch is off or nothing could be done, so super sees only unknown groups and
     * NO_POSITION ids.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // Note that the context menu item index is in the item id and the context menu
        // item group id stores the command that is supposed to be performed.
        final int index = item.getItemId();
        if (index == RecyclerView.NO_POSITION) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            default: {
                return super.onContextItemSelected(item);
            }
            //////////////////////////////////////////////////////////////////
            // Set ring tone.
            case GROUP_PLAY_RINGTONE: {
                // The switch is checked again here, so a command for a disabled feature does
                // nothing.
                if (! ringtoneEnabled) {
                    break;
                }

                // Setting a sound takes two permission steps, both sharing pendingType and
                // pendingIndex. Write-settings comes first, through the system screen and
                // onActivityResult. Storage follows through requestRingtonePermission, which ends
                // in setPlayableAsRingtone.
                if (! canWriteSettings()) {
                    requestSettingsPermission(MY_PERMISSIONS_REQUEST_RINGTONE, index);
                } else {
                    requestRingtonePermission(MY_PERMISSIONS_REQUEST_RINGTONE, index);
                }

                break;
            }
            case GROUP_PLAY_NOTIFICATION_SOUND: {
                if (! notificationEnabled) {
                    break;
                }

                if (! canWriteSettings()) {
                    requestSettingsPermission(MY_PERMISSIONS_REQUEST_NOTIFICATION_SOUND, index);
                } else {
                    requestRingtonePermission(MY_PERMISSIONS_REQUEST_NOTIFICATION_SOUND, index);
                }

                break;
            }
            case GROUP_PLAY_ALARM_SOUND: {
                if (! alarmEnabled) {
                    break;
                }

                if (! canWriteSettings()) {
                    requestSettingsPermission(MY_PERMISSIONS_REQUEST_ALARM_SOUND, index);
                } else {
                    requestRingtonePermission(MY_PERMISSIONS_REQUEST_ALARM_SOUND, index);
                }

                break;
            }
            case GROUP_PLAY_SHARE: {
                if (! shareEnabled) {
                    break;
                }

                Intent msg;
                if (playlist != null) {
                    // Get the item from the playlist.
                    final AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        // buildNowPlayingText returns an empty string only when the item has
                        // neither a title nor a url; the general text covers that case.
                        String text = buildNowPlayingText(audioItem);
                        if (text.length() == 0) {
                            // No track, so say something general.
                            text = getString(R.string.listening_to,
                                    NowPlayingHelper.getText(this, sourceTypeId));
                        }

                        msg = new Intent(Intent.ACTION_SEND);
                        msg.setType("text/plain");
                        msg.putExtra(Intent.EXTRA_TEXT, text);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                        // Make sure we don't trip on this later.
                        msg = null;
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    // Make sure we don't trip on this later.
                    msg = null;
                }

                if (msg != null) {
                    startActivity(msg);
                }

                break;
            }
            //////////////////////////////////////////////////////////////////
            // Playback actions.
            case GROUP_PLAY_SELECTED_TRACK: {
                playTrack(index);

                getEventTag();
                getActivityTitleForAnalytics();

                break;
            }
            // Acts only when the service holds this playlist and the index is playable.
            // startIndex is reset and autoplay turned off before the pause is sent.
            case GROUP_PAUSE_AT_BEGINNING_OF_TRACK: {
                if (audioService != null && playlist != null) {
                    boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(index);
                    if (isCurrent) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        final Intent intent = new Intent(audioService.getPauseAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(intent);
                    }
                }

                break;
            }
            case GROUP_STOP_AT_BEGINNING_OF_TRACK: {
                if (audioService != null && playlist != null) {
                    boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(index);
                    if (isCurrent) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        final Intent intent = new Intent(audioService.getStopAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(intent);
                    }
                }

                break;
            }
            // Writes 0 under the track's media URI in the cache service. For the track the service
            // is on, it also seeks to 0 and turns autoplay off first. Nothing happens without a
            // bound audio service, even for other tracks.
            case GROUP_MARK_AS_PLAYED: {
                if (audioService == null || playlist == null) {
                    break;
                }

                boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(index);

                boolean handled = false;
                if (isCurrent) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    audioService.seekTo(0);
                    if (audioCacheService != null) {
                        audioCacheService.putInt(playlist.getMediaUri(index), 0);
                    }
                    handled = true;
                } else if (audioCacheService != null) {
                    audioCacheService.putInt(playlist.getMediaUri(index), 0);
                    handled = true;
                }

                // Rows are redrawn only when a value was actually written.
                if (handled) {
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }

                break;
            }
            case GROUP_PLAY_TRACK: {
                playTrack(index);

                getEventTag();
                getActivityTitleForAnalytics();

                break;
            }
            //////////////////////////////////////////////////////////////////
            // Track info.
            case GROUP_PLAY_TRACK_INFO: {
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        final boolean isReadable = ! audioItem.streamType.isLiveStream();

                        gettingTrackInfoItem = audioItem;
                        showDialog(DIALOG_PROGRESS);
                    }
                }

                break;
            }
            //////////////////////////////////////////////////////////////////
            // Cache actions.
            case GROUP_DOWNLOAD_AND_PLAY: {
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && ! audioItem.streamType.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.url, false, true);
                        } else {
                            final Intent cacheIntent = new Intent("com.mivorio.dev710560.app762733.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev710560.app762733.extra.FROM_URI", audioItem.url);
                            cacheIntent.putExtra("com.mivorio.dev710560.app762733.extra.AUTOPLAY", true);
                            startService(cacheIntent);
                        }

                        getEventTag();
                        getActivityTitleForAnalytics();
                    }
                }

                break;
            }
            // Cancelling needs a bound cache service; there is no intent fallback, so the command
            // does nothing while unbound.
            case GROUP_CANCEL_DOWNLOAD: {
                if (playlist != null) {
                    if (audioCacheService != null) {
                        final AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.url);
                        }
                    }
                }

                break;
            }
            // Same as download-and-play, but with autoplay false in both the direct call and the
            // intent.
            case GROUP_DOWNLOAD: {
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && ! audioItem.streamType.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.url, false, false);
                        } else {
                            final Intent cacheIntent = new Intent("com.mivorio.dev710560.app762733.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev710560.app762733.extra.FROM_URI", audioItem.url);
                            cacheIntent.putExtra("com.mivorio.dev710560.app762733.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                    }
                }

                break;
            }
            // Deletion goes straight to a bound cache service or, when unbound, through a DELETE
            // intent carrying the url.
            case GROUP_DELETE_FROM_CACHE: {
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.url);
                        } else {
                            final Intent cacheIntent = new Intent("com.mivorio.dev710560.app762733.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev710560.app762733.extra.FROM_URI", audioItem.url);
                            startService(cacheIntent);
                        }
                    }
                }

                break;
            }
        }

        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio277793_activity_title);

        // The controls stub is inflated with the music_controls layout. View.NO_ID as the inflated
        // id leaves the inflated root with the id from its own layout.
        final ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(View.NO_ID);
            View myView = musicControls.inflate();
            if (myView == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        // Hook up the player buttons.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        // The play and pause buttons are kept in fields because updatePlayPauseButtons toggles
        // their visibility later; the other buttons only need the listener.
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        final ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }
        final ImageButton next = (ImageButton) findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }
        final ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }
        final ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }

        // The layout must contain R.id.recycler, since recyclerView is used without a null check
        // here, in playTrack, in onClick and in the receivers.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // needProgress records that a previous instance was in the middle of fetching track info.
        boolean needProgress = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
            // Restoring the last failed stream url keeps this instance from fetching it again.
            lastBadHtml = savedInstanceState.getString(STATE_LAST_BAD7_HTML);
            gettingTrackInfoItem = savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
            needProgress = gettingTrackInfoItem != null;

            trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLLY, 0);

            statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // Spinner and refresh flags are restored so onCreateOptionsMenu can show the spinner
            // again.
            startProgressWhenReady = savedInstanceState.getBoolean(STATE_START_PROGRESS);
            needRefreshAction = savedInstanceState.getBoolean(STATE_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_EXPANDABLE);
        }
        refreshPending = false;

        // While the manager is already loading, nothing new is started, and this activity waits
        // for its broadcast.
        if (Audio277793_PlaylistManager.isLoading(this)) {
            // Something is loading, so wait for it to finish.
            if (savedInstanceState == null) {
                // Only a fresh start computes whether the playlist is expandable; a recreated
                // instance keeps the restored flags.
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio277793_track_types,
                        R.array.Audio277793_track_files);

                needRefreshAction = playlistExpandable;
            }

            if (Audio277793_PlaylistManager.isExpanding(this)) {
                // Refresh is already started.
                showRefreshAction();
            }
        } else {
            // Not loading, so reload or expand.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio277793_track_types,
                    R.array.Audio277793_track_files);

            // An expandable playlist is loaded through the manager. The age limit is 0 when a
            // track info dialog is open or being fetched, and otherwise 86,400,000 ms, which is 24
            // hours.
            if (playlistExpandable) {
                needRefreshAction = true;

                // Only reload the cached playlist if we're not already showing
                // track info, nor getting track info from a previous instance.
                final boolean myValue = showingTrackInfo || needProgress;
                final long myAge = myValue ? 0L : 86400000L;
                loadPlaylist(myAge);
            } else {
                // A fixed playlist is built right here from the four resource arrays with the
                // saved modes, and shown without the manager service.
                final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // The storage key, create mode and owner class match those set in expandPlaylist.
                expander.storageKey = "Audio277793/playlist_762733_710560_277793";
                final Playlist.PlaylistExpander withResources = expander.withResources(this,
                        R.array.Audio277793_track_files,
                        R.array.Audio277793_track_titles,
                        R.array.Audio277793_track_descriptions,
                        R.array.Audio277793_track_types);
                withResources.createMode = Playlist.PlaylistCreateMode.AUTOMATIC;
                withResources.shuffleMode = getShuffleMode();
                withResources.repeatMode = getRepeatMode();
                withResources.ownerClassName = getClass().getName();
                playlist = withResources.build();
                refreshPlaylistView();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdsHelper.attachBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        final WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        final Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            // Recorded only if a default display is available; otherwise the field keeps -1.
            displayRotation = display.getRotation();
        }

        // -1 asks applyThemeColor for the theme's default colors; onToolbarSwatchReady may recolor
        // the controls later.
        applyThemeColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        final Dialog dialog;
        switch (id) {
            // The progress dialog can be cancelled. Cancelling stops the running loader, drops the
            // pending item and removes the managed dialog, so the next showDialog builds a fresh
            // one.
            case DIALOG_PROGRESS: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            gettingTrackInfoItem = null;

                            removeDialog(DIALOG_PROGRESS);
                        }
                    }
                });

                break;
            }
            // The inflated view is kept in trackInfoView so onPrepareDialog and
            // onSaveInstanceState can reach its fields. OK and cancel both clear showingTrackInfo,
            // so a later save no longer records the dialog as open.
            case DIALOG_META: {
                final LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int whichButton)
                                    {
                                        showingTrackInfo = false;
                                    }
                                }
                        )
                        .setOnCancelListener(
                                new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialogInterface)
                                    {
                                        showingTrackInfo = false;
                                    }
                                }
                        )
                        .create();
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // With sharing on, the share item is pinned to the toolbar with its icon; otherwise it is
        // removed.
        if (shareMenuEnabled) {
            final MenuItem item = menu.findItem(R.id.share);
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

        // The refresh item is remembered only when needed; otherwise the field is null and
        // showRefreshAction only stores the request. A spinner requested earlier is shown now that
        // the item exists.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // Cancels a running metadata loader and drops the fetch item and the service reference;
        // unbinding is done in onStop.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        gettingTrackInfoItem = null;

        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        switch (item.getItemId()) {
            default: {
                handled = false;
                break;
            }
            // There is no current track to scroll to, so the command only explains this in a
            // toast.
            case R.id.goto_current_track: {
                handled = true;

                // We don't have a current track to position, so don't do anything.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                break;
            }
            case R.id.refresh: {
                handled = true;

                // The scroll position is saved before the playlist is expanded again.
                savePosition();

                expandPlaylist();

                getEventTag();
                getActivityTitleForAnalytics();

                break;
            }
            case R.id.share: {
                String shareString = "";
                // Share text prefers the service's current track, even when the service holds
                // another playlist. From the service, the title is wrapped in listening_to unless
                // it is empty or the no_track string, and a space and the url follow when the item
                // is a shareable link.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    final String nowPlaying = audioService.getCurrentTrackTitle();

                    if (nowPlaying != null
                            && nowPlaying.length() > 0
                            && ! nowPlaying.equals(getString(R.string.no_track)))
                    {
                        shareString = getString(R.string.listening_to, nowPlaying);
                    }

                    // And add the url, if any.
                    final AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (audioItem.isShareableLink()) {
                            if (shareString.length() > 0) {
                                shareString += " ";
                            }

                            shareString += audioItem.url;
                        }
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Without a service track, the playlist's current item is used when its index
                    // is not -1. buildNowPlayingText returns an empty string for a null item, so
                    // the general text takes over.
                    final AudioItem audioItem = playlist.getCurrentItem();
                    shareString = buildNowPlayingText(audioItem);
                }

                // No track, so say something general.
                if (shareString.length() == 0) {
                    shareString = getString(R.string.listening_to, NowPlayingHelper.getText(this, sourceTypeId));
                }

                final Intent msg = new Intent(Intent.ACTION_SEND);
                msg.setType("text/plain");
                msg.putExtra(Intent.EXTRA_TEXT, shareString);

                startActivity(msg);

                handled = true;
                break;
            }
            // Shuffle choices leave handled false, so super.onOptionsItemSelected also receives
            // them.
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            // Repeat choices act only when a playlist exists; without one nothing changes and
            // super receives the item.
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }

                handled = true;
                break;
            }
        }

        // super is consulted only for items not handled above.
        return handled  ||  super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Scroll position, player state and current track are written on every pause, so
        // refreshPlaylistView can restore the list position later.
        savePosition();

        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        // Init data on dialog so we can recreate it if requested.
        if (id == DIALOG_META) {
            // When the flag is off, the meta dialog keeps whatever it showed before.
            if (! showingTrackInfo) {
                showingTrackInfo = false;
            } else {
                // Each optional field follows one pattern: a non-empty value shows its heading,
                // divider line and text, and an empty or null value hides all three with GONE so
                // no gap remains. The title instead falls back to the track_has_no_title string.
                if (trackInfoView != null) {
                    // Show the screen for the new track.
                    TextView textView;

                    textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            textView.setText(trackInfoTitle);
                        } else {
                            textView.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View textTitle;
                    View textLine;

                    textTitle = trackInfoView.findViewById(R.id.artist_heading);
                    textLine = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (textTitle != null) {
                            textTitle.setVisibility(View.VISIBLE);
                        }

                        if (textLine != null) {
                            textLine.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (textTitle != null) {
                            textTitle.setVisibility(View.GONE);
                        }

                        if (textLine != null) {
                            textLine.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    textTitle = trackInfoView.findViewById(R.id.album_heading);
                    textLine = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (textTitle != null) {
                            textTitle.setVisibility(View.VISIBLE);
                        }

                        if (textLine != null) {
                            textLine.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (textTitle != null) {
                            textTitle.setVisibility(View.GONE);
                        }

                        if (textLine != null) {
                            textLine.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    textTitle = trackInfoView.findViewById(R.id.year_heading);
                    textLine = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (textTitle != null) {
                            textTitle.setVisibility(View.VISIBLE);
                        }

                        if (textLine != null) {
                            textLine.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (textTitle != null) {
                            textTitle.setVisibility(View.GONE);
                        }

                        if (textLine != null) {
                            textLine.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    textTitle = trackInfoView.findViewById(R.id.shoutcast_heading);
                    textLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (textTitle != null) {
                            textTitle.setVisibility(View.VISIBLE);
                        }

                        if (textLine != null) {
                            textLine.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (textTitle != null) {
                            textTitle.setVisibility(View.GONE);
                        }

                        if (textLine != null) {
                            textLine.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    textTitle = trackInfoView.findViewById(R.id.description_heading);
                    textLine = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (textTitle != null) {
                            textTitle.setVisibility(View.VISIBLE);
                        }

                        if (textLine != null) {
                            textLine.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // The scroll is posted so it runs after the new text is laid out.
                            // trackInfoScrollY comes from saved state, or is 0 after a fresh
                            // fetch.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (textTitle != null) {
                            textTitle.setVisibility(View.GONE);
                        }

                        if (textLine != null) {
                            textLine.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
            }
        } else if (id == DIALOG_PROGRESS) {
            // Picks a loader by item type and stores it in metadataTask so the progress dialog can
            // cancel it. Live streams use TrackLoader unless the url equals lastBadHtml, in which
            // case empty info is shown at once. Asset items read an AssetFileDescriptor, and other
            // items use RemoteTrackInfoLoader.
            final AudioItem item = gettingTrackInfoItem;

            if (item != null) {
                if (item.streamType.isLiveStream()) {
                    if (isNewBadHtml(item.url)) {
                        gettingTrackInfoItem = item;

                        final TrackLoader.ResultListener callback = new Audio277793_TrackLoaderListener(this, item);

                        final TrackLoader loader = new TrackLoader(callback);
                        metadataTask = loader;
                        loader.execute(new String[]{item.url});
                    } else {
                        // Populate empty info.
                        showTrackInfo(item, TrackInfoResult.empty());
                    }
                } else {
                    gettingTrackInfoItem = item;

                    final TrackInfoListener callback = new Audio277793_TrackInfoDisplayListener(this, item);

                    if (item.isAsset()) {
                        // Asset file.
                        final AssetDescriptorTask loader = new AssetDescriptorTask(callback);
                        metadataTask = loader;
                        try {
                            // An asset name is taken relative to the playlist's audio folder when
                            // one is set: url "a.mp3" with folder "music" opens "music/a.mp3".
                            String name = item.url;
                            final String myFolder = playlist != null ? playlist.audioFolder : null;
                            if (myFolder != null && ! "".equals(myFolder)) {
                                name = myFolder + "/" + name;
                            }
                            loader.execute(new AssetFileDescriptor[]{getAssets().openFd(name)});
                        } catch (IOException e) {
                            // The loader never starts when the file cannot be opened, so the fetch
                            // state is cleared here and an Audio277793_TrackInfoRefresher is
                            // posted for the item.
                            e.printStackTrace();

                            metadataTask = null;
                            gettingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Audio277793_TrackInfoRefresher(this, item));
                            }
                        }
                    } else {
                        // Remote file.
                        final RemoteTrackInfoLoader loader = new RemoteTrackInfoLoader(callback);
                        metadataTask = loader;
                        loader.execute(new String[]{item.url});
                    }
                }
            } else {
                if (handler != null) {
                    // There is no item to fetch, so the progress dialog is removed and the failure
                    // is reported. Both are posted to run after this prepare call returns.
                    handler.post(new Audio277793_TrackInfoErrorToast(this));
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Checks the radio items that match the stored shuffle and repeat modes each time the menu
        // is about to show, so the menu follows changes made through the indicator buttons.
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            final SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                final Playlist.ShuffleMode mode = getShuffleMode();
                final MenuItem submenuItem = subMenu.findItem(
                        mode == Playlist.ShuffleMode.SEQUENTIAL
                                ? R.id.shuffle_mode_off
                                : R.id.shuffle_mode_on);
                if (submenuItem != null) {
                    // Applies to whole group, since everything is in a radio subgroup.
                    submenuItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            final SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                final Playlist.RepeatMode mode = getRepeatMode();
                int subId;
                switch (mode) {
                    case OFF: {
                        subId = R.id.repeat_mode_off;
                        break;
                    }
                    case ONE_TRACK: {
                        subId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        subId = R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        subId = R.id.repeat_mode_off;
                        break;
                    }
                }
                final MenuItem submenuItem = subMenu.findItem(subId);
                if (submenuItem != null) {
                    // Applies to whole group, since everything is in a radio subgroup.
                    submenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only expandable playlists are refreshed on restart. An EXPANDED status expands again, a
        // SAVED status reloads with the 24-hour age limit, and any other status leaves the
        // playlist as it is.
        if (playlistExpandable) {
            AdsHelper.refreshBanner();

            final PlaylistStatus mustExpand = Audio277793_PlaylistManager.getStatus(this);
            if (mustExpand == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (mustExpand == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the instance is being retained across a configuration change; onPause sets it
        // back to false.
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle state)
    {
        super.onSaveInstanceState(state);

        // The fetch item is saved only when set, so after an idle save onCreate reads null and
        // needProgress stays false.
        if (gettingTrackInfoItem != null) {
            state.putParcelable(STATE_GETTING_TRACK_INFO, gettingTrackInfoItem);
        }

        state.putString(STATE_LAST_BAD7_HTML, lastBadHtml);

        state.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is taken from the live dialog only while it is open. Otherwise no
        // offset is written, and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                // Last time we saw it, anyway.
                trackInfoScrollY = scrollView.getScrollY();

                state.putInt(STATE_TRACK_INFO_SCROLLY, trackInfoScrollY);
            }
        }

        state.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
        state.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
        state.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
        state.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
        state.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        state.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        state.putBoolean(STATE_START_PROGRESS, startProgressWhenReady);
        state.putBoolean(STATE_REFRESH_ACTION, needRefreshAction);
        state.putBoolean(STATE_PLAYLIST_EXPANDABLE, playlistExpandable);

        // Status text is used to restore the track title.
        state.putString(STATE_STATUS_TEXT, statusText);
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // The player type is read again from PodcastPreferences on every start.
        playerType = PodcastPreferences.getPlayerType(this);

        // This just binds to the service so we can pick up on current status.
        if (! serviceBound && ! bindRequested) {
            // Both services are bound together once per start, guarded by the two flags. The
            // connections later set serviceBound and cacheBound, and onStop unbinds both.
            bindRequested = true;

            final Intent intent = new Intent("com.mivorio.dev710560.app762733.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev710560.app762733.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when none is held. onStop unregisters it
        // and clears the field, so each start registers a fresh one.
        if (audioServiceReceiver == null) {
            // Prepare the intent filter.
            IntentFilter audioFilter = new IntentFilter("com.mivorio.dev710560.app762733.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.mivorio.dev710560.app762733.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.mivorio.dev710560.app762733.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.mivorio.dev710560.app762733.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.mivorio.dev710560.app762733.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);

            // Create and register the receiver.
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, audioFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            // Prepare the intent filter.
            IntentFilter audioFilter = new IntentFilter("com.mivorio.dev710560.app762733.SetRingtoneService.RINGTONE_SET");
            audioFilter.addAction("com.mivorio.dev710560.app762733.SetRingtoneService.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);

            // Create and register the receiver.
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, audioFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            // Prepare the intent filter.
            IntentFilter audioFilter = new IntentFilter("com.mivorio.dev710560.app762733.Audio277793.PlaylistManager.broadcast.PLAYLIST_LOADED");
            audioFilter.addAction("com.mivorio.dev710560.app762733.Audio277793.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            audioFilter.addAction("com.mivorio.dev710560.app762733.Audio277793.PlaylistManager.broadcast.PLAYLIST_SAVED");
            audioFilter.addAction("com.mivorio.dev710560.app762733.Audio277793.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            audioFilter.addAction("com.mivorio.dev710560.app762733.Audio277793.PlaylistManager.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);

            // Create and register the receiver.
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, audioFilter);
            }
        }

        // If no audio service reference exists yet, the seek bar is disabled here;
        // onServiceConnected updates it again.
        updateSeekBar();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // An expandable playlist is saved on stop unless the manager is already saving one.
        if (playlistExpandable) {
            if (! Audio277793_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // wasRequested is read before bindRequested is reset, so the same value also decides
        // whether the cache connection is unbound.
        final boolean wasRequested = bindRequested;
        if (serviceBound || wasRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (cacheBound || wasRequested) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null) {
            // Unregister receiver.
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            // Unregister receiver.
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            // Unregister receiver.
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The cached title and seek bar views are dropped, so later calls look them up again and
        // progressRunnable ends at its next run.
        titleView = null;
        seekBar = null;
        // If we've started loading, hide the animation when we're done.
        hideRefreshAction();
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds the share text for one track, wrapped in the listening_to format when not empty; a
     * null item gives an empty string.
     */
    private String buildNowPlayingText(AudioItem item)
    {
        String nowPlaying = "";
        if (item != null) {
            nowPlaying = item.title;
            if (nowPlaying != null && nowPlaying.length() > 0) {
                // Append artist, album, and year, if any of them are present.
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Worked example: title "Song" with artist "A" and year "1999" gives "Song (A,
                // 1999)". With only album "B" it gives "Song (B)". With none of the three, no
                // parentheses are added.
                if (hasArtist || hasAlbum || hasYear) {
                    nowPlaying += " (";
                    if (hasArtist) {
                        nowPlaying += artist;
                        if (hasAlbum) {
                            nowPlaying += ", " + album;
                        }
                        if (hasYear) {
                            nowPlaying += ", " + year;
                        }
                    } else if (hasAlbum) {
                        nowPlaying += album;
                        if (hasYear) {
                            nowPlaying += ", " + year;
                        }
                    } else {
                        if (hasYear) {
                            nowPlaying += year;
                        }
                    }

                    nowPlaying += ")";
                }

                // And add the url, if any.
                if (item.isShareableLink()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }

                    nowPlaying += item.url;
                }
            } else {
                // Without a title, the url stands in. With neither, the text is empty and is not
                // wrapped.
                final String url = item.url;
                if (url != null && url.length() > 0) {
                    nowPlaying = item.url;
                } else {
                    nowPlaying = "";
                }
            }
        }

        return nowPlaying.length() > 0 ? getString(R.string.listening_to, nowPlaying) : nowPlaying;
    }

    /**
     * Returns true for any non-null url other than the last one whose stream info came back empty.
     * A null url gives false, so no TrackLoader starts for it.
     */
    private boolean isNewBadHtml(String url)
    {
        boolean is7Html = url != null;
        if (is7Html) {
            is7Html = ! url.equals(lastBadHtml);
        }

        return is7Html;
    }

    /**
     * Returns false while the cache service is unbound or the url is null or empty. Otherwise it
     * reports whether the file at the cache service's path for that url exists on disk.
     */
    private boolean isCachedFilePresent(String url)
    {
        return audioCacheService != null
                && url != null
                && url.length() > 0
                && new File(audioCacheService.getFilePath(url)).exists();
    }

    /**
     * Takes a fetch result and shows it. The fetch state is cleared at once, while the dialog work
     * is posted to the handler so it runs after the current callback, such as onPrepareDialog, has
     * returned. A null result and TrackInfoResult.empty(), compared by reference, both produce a
     * title-only view.
     */
    void showTrackInfo(final AudioItem item, final TrackInfoResult trackInfo)
    {
        metadataTask = null;
        gettingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_PROGRESS);

                    if (trackInfo == null || trackInfo == TrackInfoResult.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        final String myEol = System.getProperty("line.separator");

                        final String streamTitle = trackInfo.getSongTitle();
                        // With a stream title, the dialog title is the track title, two line
                        // separators, then the stream title. The status block lists online or
                        // offline, current and unique listeners, peak, maximum and bitrate, one
                        // per line.
                        if (streamTitle.length() > 0) {
                            trackInfoTitle = item.title + myEol + myEol + streamTitle;
                        } else {
                            trackInfoTitle = item.title;
                        }
                        trackInfoShoutcast = (trackInfo.streamStatus != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline))
                                + myEol + getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners)
                                + myEol + getString(R.string.metadata_peak_listeners, trackInfo.peakListeners)
                                + myEol + getString(R.string.metadata_max_listeners, trackInfo.maxListeners)
                                + myEol + getString(R.string.metadata_bitrate, trackInfo.bitrate);
                    }

                    // Artist, album and year are cleared on every call, and the description comes
                    // from the item; the scroll offset restarts at 0.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(DIALOG_META);

                    // isNewBadHtml is checked before lastBadHtml changes. A live stream that
                    // yielded no info records its url, so the next request for the same url shows
                    // empty info without a fetch.
                    if (isNewBadHtml(item.url)
                            && item.streamType.isLiveStream()
                            && (trackInfo == null || trackInfo == TrackInfoResult.empty())) {
                        lastBadHtml = item.url;
                    }
                }
            });
        }
    }

    private void loadPlaylist(long maxAge)
    {
        // Asks the manager to load Audio277793_playlist.json and passes the age limit in
        // milliseconds. PlaylistManagerReceiver listens for its PLAYLIST_LOADED and
        // PLAYLIST_NOT_LOADED broadcasts.
        final Intent intent = new Intent("com.mivorio.dev710560.app762733.Audio277793.PlaylistManager.action.LOAD",
                null,
                this,
                Audio277793_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev710560.app762733.PlaylistManager.extra.FILENAME", "Audio277793_playlist.json");
        intent.putExtra("com.mivorio.dev710560.app762733.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private void expandPlaylist()
    {
        final Intent intent = new Intent("com.mivorio.dev710560.app762733.Audio277793.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio277793_PlaylistManager.class);

        // A base playlist with the storage key, modes and owner class goes into the manager's
        // static slot before the intent is sent. The intent then carries the resource array ids to
        // expand from and asks for a save afterwards. The spinner shown below is hidden by
        // PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.storageKey = "Audio277793/playlist_762733_710560_277793";
        expander.createMode = Playlist.PlaylistCreateMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio277793_PlaylistManager.setPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev710560.app762733.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio277793_track_files);
        intent.putExtra("com.mivorio.dev710560.app762733.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio277793_track_titles);
        intent.putExtra("com.mivorio.dev710560.app762733.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio277793_track_descriptions);
        intent.putExtra("com.mivorio.dev710560.app762733.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio277793_track_types);
        intent.putExtra("com.mivorio.dev710560.app762733.PlaylistManager.extra.FILENAME", "Audio277793_playlist.json");
        intent.putExtra("com.mivorio.dev710560.app762733.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshAction();
    }

    private void refreshPlaylistView()
    {
        if (recyclerView == null) {
            return;
        }

        // The first call creates the adapter with this activity as item and context menu listener;
        // later calls only swap its playlist. The list then scrolls to the row saved by
        // savePosition, which defaults to 0.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio277793));
        } else {
            final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        final SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            final int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (refreshPending && playlist != null && audioService != null) {
            final boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            // && binds tighter than ||, so playback restarts at track 0 when the service is
            // stopped, or when it is paused on another playlist.
            if (audioService.isStopped() || audioService.isPaused() && ! samePlaylist) {
                playTrack(0);
            }
            refreshPending = false;
        }
    }

    // Copies the state of the service's playlist into the given playlist and hands it to the service.
    private void syncServicePlaylist(Playlist playable)
    {
        if (audioService == null || playable == null) {
            return;
        }

        // With no service playlist, the new one is simply handed over. A service playlist that is
        // neither the same instance as the field nor an equal playlist stops the handover
        // entirely.
        final Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            Playlist.isLoggingEnabled();

            if (! servicePlaylist.isSameInstance((Object) playlist)) {
                if (! servicePlaylist.isSamePlaylist(playable)) {
                    return;
                }

                int currentIndex = servicePlaylist.getCurrentIndex();

                // The service's index is trusted only while its item still matches the service's
                // current item. Otherwise the current item is searched in the new playlist, first
                // by item and then by url: a track now at row 5 of the reloaded list yields 5. A
                // result of -1 or out of range leaves the new playlist's index unchanged.
                if (currentIndex == -1
                        || ! AudioItem.isSameTrack(
                        servicePlaylist.getItem(currentIndex),
                        audioService.getCurrentItem()))
                {
                    final AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        currentIndex = playable.indexOf(audioItem);
                        if (currentIndex == -1) {
                            currentIndex = playable.indexOfUri(audioItem.url);
                        }
                    } else {
                        currentIndex = -1;
                    }
                }

                if (playable.isValidIndex(currentIndex)) {
                    playable.setCurrentIndex(currentIndex);
                }
            }
            // The playback state is copied whenever the service has a playlist, even when it is
            // the same instance.
            playable.playerState = audioService.getPlaybackState();
        }

        audioService.setPlaylist(playable);
        audioService.startIndex = 0;
    }

    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode mode = null;
        final SharedPreferences prefs = getSharedPreferences(LAYOUT_PREFERENCES, MODE_PRIVATE);
        if (prefs != null) {
            // The stored name defaults to OFF, so when preferences exist the mode is never null
            // and the fallbacks below are not reached. A stored name that is not a RepeatMode
            // constant makes valueOf throw.
            mode = Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE_OPTION, Playlist.RepeatMode.OFF.name()));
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

    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode mode = null;
        final SharedPreferences prefs = getSharedPreferences(LAYOUT_PREFERENCES, MODE_PRIVATE);
        if (prefs != null) {
            // Same rule as getRepeatMode: the stored name defaults to SEQUENTIAL and must match a
            // ShuffleMode constant.
            mode = Playlist.ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE_OPTION, Playlist.ShuffleMode.SEQUENTIAL.name()));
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

    private void savePosition()
    {
        if (layoutManager == null) {
            return;
        }

        // When no row is fully visible, NO_POSITION (-1) is saved as row 0.
        int position = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (position == RecyclerView.NO_POSITION) {
            position = 0;
        }

        final SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putInt("listIndex", position);
                // Player state and current track are written only when a playlist exists; commit
                // writes synchronously, before onPause returns.
                if (playlist != null) {
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode mode)
    {
        // SHUFFLE keeps the current drawable and tints it with themeColor. Any other mode restores
        // the shuffle icon and tints it with tintColor.
        final ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            switch (mode) {
                case SEQUENTIAL: {
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

                    break;
                }
                case SHUFFLE: {
                    shuffle.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);

                    break;
                }
                default: {
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

                    break;
                }
            }
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        // ONE_TRACK switches to the repeat-one icon. ONE_TRACK and ALL_TRACKS end tinted with
        // themeColor as active, while OFF and any other value use tintColor.
        final ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            switch (mode) {
                case OFF: {
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

                    break;
                }
                case ONE_TRACK: {
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeat.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);

                    break;
                }
                case ALL_TRACKS: {
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeat.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);

                    break;
                }
                default: {
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

                    break;
                }
            }
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String text)
    {
        // The local playlist takes the mode and is reshuffled when SHUFFLE is chosen, and so does
        // the service's playlist. The mode name is stored for getShuffleMode, and a toast appears
        // only when text is given; the menu passes null.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        final Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // Don't shuffle the same playlist twice.
            if (mode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist == null || ! servicePlaylist.isSameInstance(playlist))) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getSharedPreferences(LAYOUT_PREFERENCES, MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE_OPTION, mode.name());
                editor.commit();
            }
        }

        if (text != null && text.length() > 0) {
            showToast(text);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String text)
    {
        // The mode is pushed to the service directly, set on the local playlist, drawn on the
        // indicator and stored for getRepeatMode. Menu calls pass null text, so only the indicator
        // button shows a toast.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getSharedPreferences(LAYOUT_PREFERENCES, MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE_OPTION, mode.name());
                editor.commit();
            }
        }

        if (text != null && text.length() > 0) {
            showToast(text);
        }
    }

    private void showToast(String text)
    {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private void requestRingtonePermission(int requestCode, final int index)
    {
        // Records the command so the permission result can finish it. Without storage permission,
        // either a rationale dialog or the system request follows, and onRequestPermissionsResult
        // completes the command. With permission the sound is set at once and the pending pair is
        // reset.
        pendingType = requestCode;
        pendingIndex = index;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i)
                            {
                                switch (i) {
                                    case DialogInterface.BUTTON_NEGATIVE: {
                                        pendingType = -1;
                                        pendingIndex = -1;
                                        break;
                                    }
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        ActivityCompat.requestPermissions(Audio277793.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingType);
                                        break;
                                    }
                                    default: {
                                        pendingType = -1;
                                        pendingIndex = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface)
                            {
                                pendingType = -1;
                                pendingIndex = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // We have permission to write to the storage, so go ahead and do it.
            switch (requestCode) {
                case MY_PERMISSIONS_REQUEST_RINGTONE: {
                    setPlayableAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case MY_PERMISSIONS_REQUEST_NOTIFICATION_SOUND: {
                    setPlayableAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case MY_PERMISSIONS_REQUEST_ALARM_SOUND: {
                    setPlayableAsRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
                }
                default: {
                    break;
                }
            }
            pendingType = -1;
            pendingIndex = -1;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults)
    {
        // If request is cancelled, the result arrays are empty.
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_RINGTONE: {
                // pendingIndex holds the row recorded before the request; a denied or empty result
                // does nothing. The pending pair is reset after every result, including codes
                // passed on to super.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setPlayableAsRingtone(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            }
            case MY_PERMISSIONS_REQUEST_NOTIFICATION_SOUND: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setPlayableAsRingtone(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            }
            case MY_PERMISSIONS_REQUEST_ALARM_SOUND: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setPlayableAsRingtone(pendingIndex, RingtoneManager.TYPE_ALARM);
                }

                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        pendingType = -1;
        pendingIndex = -1;
    }

    private void requestSettingsPermission(int requestCode, final int index)
    {
        // First asks in a dialog, then opens the system write-settings screen for this package
        // with ACTION_SAVE as the request code. OK keeps the pending pair so onActivityResult can
        // continue, while cancel, back and the negative button reset it.
        pendingType = requestCode;
        pendingIndex = index;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i)
                    {
                        switch (i) {
                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                            }
                            case DialogInterface.BUTTON_POSITIVE: {
                                final Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev710560.app762733"));

                                startActivityForResult(intent, ACTION_SAVE);
                                break;
                            }
                            default: {
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        pendingType = -1;
                        pendingIndex = -1;
                    }
                });
    }

    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        // One listener serves both buttons and tells them apart by the button constant, so it must
        // handle BUTTON_POSITIVE and BUTTON_NEGATIVE. Dismissing with back or an outside touch
        // goes to cancelListener.
        final Dialog dialog = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create();

        dialog.show();
    }

    private void setPlayableAsRingtone(int index, int ringtoneType)
    {
        // Checks in order: mounted external storage, a playlist, a valid row with an item, not a
        // live stream, and a telephony-capable device for TYPE_RINGTONE. Each failure shows its
        // own toast. Success starts SetRingtoneService with the item, the audio folder and the
        // type.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                final AudioItem audioItem = playlist.isValidIndex(index) ? playlist.getItem(index) : null;

                if (audioItem != null) {
                    if (audioItem.streamType.isLiveStream()) {
                        // Unable to use a live stream.
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else if (!isPhoneCapable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        // Unable to set ringtone if the device can't accept phone calls.
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        final Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev710560.app762733.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.mivorio.dev710560.app762733.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
                        intent.putExtra("com.mivorio.dev710560.app762733.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying)
    {
        // Pause is shown only while playing and the service holds this playlist; in every other
        // case play is shown, so one of the two is visible.
        boolean isPlayingMine = isPlaying && isServicePlayingPlaylist();

        // Hide the play button if the service is playing and showing this playlist.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlayingMine) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        // Show the pause button if the service is playing and showing this playlist.
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlayingMine) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void applyThemeColor(@ColorInt int color)
    {
        // -1 takes the primary color of the toolbar_theme swatch. If that attribute does not
        // resolve, themeColor keeps its previous value.
        if (color == -1) {
            // Default toolbar background, so apply default color.
            final int swatchId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (swatchId != 0) {
                themeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, swatchId));
            }
        } else {
            themeColor = color;
        }

        // By default, just use the theme color.
        tintColor = themeColor;

        // Adjust the tint color depending on the toolbar background.
        final int swatchId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (swatchId != 0) {
            tintColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, swatchId), themeColor);
        }

        // Transport icons and the title and time texts take themeColor, and the shuffle and repeat
        // indicators take tintColor, their inactive color. updateShuffleIndicator and
        // updateRepeatIndicator later switch active modes to themeColor.
        final ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        final TextView titleTextView = (TextView) findViewById(R.id.track_title);
        if (titleTextView != null) {
            titleTextView.setTextColor(themeColor);
        }

        final TextView currentTimeTextView = (TextView) findViewById(R.id.time_current);
        if (currentTimeTextView != null) {
            currentTimeTextView.setTextColor(themeColor);
        }

        final ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        final TextView totalTimeTextView = (TextView) findViewById(R.id.time_total);
        if (totalTimeTextView != null) {
            totalTimeTextView.setTextColor(themeColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(@ColorInt int swatchColor, @ColorInt int textColor)
    {
        // -1 means no swatch, and the controls keep their background. The text color is applied
        // either way, with -1 again meaning the theme default.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;

            final LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColor(textColor);
    }

    private boolean canWriteSettings()
    {
        boolean flag;

        // Below API 23 (M) there is no runtime check, so true is returned; newer versions ask
        // Settings.System.canWrite.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            flag = true;
        } else {
            flag = Settings.System.canWrite(this);
        }

        return flag;
    }

    private boolean isPhoneCapable()
    {
        boolean flag;

        // A missing TelephonyManager counts as capable; otherwise any phone type except
        // PHONE_TYPE_NONE does.
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (manager == null) {
            flag = true;
        } else {
            flag = manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }

        return flag;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // On return from the write-settings screen, a granted permission continues to the storage
        // step with the recorded command and row, and a refusal drops them. The permission itself
        // is checked instead of resultCode.
        if (requestCode == ACTION_SAVE) {
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingIndex != -1) {
                    requestRingtonePermission(pendingType, pendingIndex);
                }
            } else {
                pendingType = -1;
                pendingIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private void showRefreshAction()
    {
        // Sets the spinner layout as the refresh item's action view. Before the menu exists, the
        // request is stored in startProgressWhenReady for onCreateOptionsMenu.
        final MenuItem item = refreshMenuItem;
        if (item != null) {
            MenuItemCompat.setActionView(item, R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshAction()
    {
        // Removes the spinner if the item exists and clears any stored request in every case.
        final MenuItem item = refreshMenuItem;
        if (item != null) {
            MenuItemCompat.setActionView(item, (View) null);
        }
        startProgressWhenReady = false;
    }

    private void updateSeekBar()
    {
        // The seek bar is looked up on each call because onStop clears the field. It is enabled
        // only when the service holds this playlist. With a current track the maximum is the
        // duration, and a position or duration of -1 shows 0:00.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null  &&  isServicePlayingPlaylist()) {
                seekBar.setEnabled(true);

                if (! audioService.hasCurrentTrack()) {
                    seekBar.setProgress(0);
                } else {
                    seekBar.setMax(audioService.getDuration());

                    // titleView is null after onStop or playTrack, so the title is refreshed once
                    // after either.
                    if (titleView == null) {
                        setTrackTitle(audioService.getCurrentTrackTitle());
                    }

                    final int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    final int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    // Each call made while playing posts another progressRunnable run.
                    if (audioService.isPlaying()) {
                        // Update position every second.
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }

                // A user drag seeks only while the service still holds this playlist, but the time
                // text follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                                if (fromUser && audioService != null) {
                                    if (isServicePlayingPlaylist()) {
                                        audioService.seekTo(progress);
                                    }

                                    setCurrentTimeText(TimeFormatter.format(progress));
                                }
                            }

                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar) {
                            }

                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar) {
                            }
                        }
                );

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    private void savePlaylist()
    {
        // The playlist goes into the manager's static slot before the SAVE intent is sent, because
        // the intent carries only the file name.
        final Intent intent = new Intent("com.mivorio.dev710560.app762733.Audio277793.PlaylistManager.action.SAVE",
                null,
                this,
                Audio277793_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev710560.app762733.PlaylistManager.extra.FILENAME", "Audio277793_playlist.json");
        Audio277793_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

    private boolean isServicePlayingPlaylist()
    {
        // Checks playlist identity only, not playback state: true whenever the service is bound
        // and holds a playlist equal to ours, whether it is playing, paused or stopped.
        return audioService != null
                && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Looks the view up once and keeps it; a layout without time_current makes the call do
     * nothing.
     */
    private void setCurrentTimeText(final String timeText)
    {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    private void setTotalTimeText(final String timeText)
    {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    private void setTrackTitle(final String title)
    {
        // statusText is updated even when no title view exists, so the text still reaches the
        // saved state.
        statusText = title;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    private void playTrack(int index)
    {
        // The index is set on the playlist first. The item is then read from the adapter, and a
        // row the adapter cannot supply ends the call. Nothing is played without a bound service.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        final AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (audioItem == null) {
            return;
        }

        if (audioService != null) {
            // Make sure we're playing the track list we're looking at.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;

            audioService.setAutoPlay(false);

            final Intent intent = new Intent(audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());
            intent.putExtra("com.mivorio.dev710560.app762733.extra.TRACK_INDEX", index);

            startService(intent);

            // titleView is cleared so that updateSeekBar looks it up and refreshes the title.
            titleView = null;
            // The same play intent is reused to bind when no connection exists yet, and
            // bindRequested marks that bind so onStop unbinds it.
            if (! serviceBound) {
                bindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Overridden with an empty body, so no inherited behaviour runs when the user leaves.
     */
    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Fixed answers for MivorioActivity hooks: no custom window color, toolbar on, not a detail
     * screen.
     */
    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * Uses the same title resource as the toolbar.
     */
    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio277793_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    /**
     * Parent activity class names come from the activity_000_classes array.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Evaluates to "audio_event".
     */
    private static String getEventTag()
    {
        return "Audio".toLowerCase() + "_event";
    }

    private String getRingtoneTypeName(int ringtoneType)
    {
        // Accepts only the three RingtoneManager types that setPlayableAsRingtone receives; any
        // other value throws IllegalArgumentException.
        final String name;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE: {
                name = getString(R.string.ringtone);
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                name = getString(R.string.notification_sound);
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                name = getString(R.string.alarm_sound);
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }

        return name;
    }

    /**
     * Bundle keys for onSaveInstanceState and onCreate. Changing a value means state saved under
     * the old key is not restored.
     */
    private static final String STATE_LAST_BAD7_HTML = "LastBad7Html";
    private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String STATE_TRACK_INFO_SCROLLY = "TrackInfoScrollY";
    private static final String STATE_START_PROGRESS = "StartProgressWhenActionReady";
    private static final String STATE_REFRESH_ACTION = "NeedRefreshAction";
    private static final String STATE_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATE_STATUS_TEXT = "StatusText";
}
