/*
 * Runs an Android screen that lists audio tracks and drives playback through a bound AudioService,
 * while a bound AudioCacheService keeps a cache record for each track. onStart binds both services
 * and registers three broadcast receivers. onStop saves an expandable playlist, cancels the cache
 * pass and undoes the bindings and registrations, so the audioService, cacheService and playlist
 * fields are only live between those calls. The playlist is either built at once from resource
 * arrays or loaded and expanded by the Audio277824_PlaylistManager service, whose broadcasts hand
 * the result back through its static current playlist. Player broadcasts update the buttons, seek
 * bar, title and blinking clock, then start a CacheSyncTask that rewrites cache states to match
 * the player, while shuffle and repeat modes are stored in shared preferences and mirrored into
 * both playlists.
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
 * Serves as its own click listener for the transport buttons and as the item-click and
 * context-menu listener that refreshList passes to PlaylistAdapter, so row taps and long presses
 * come back to onItemClick, onCreateItemContextMenu and onContextItemSelected.
 */
public class Audio277824
        extends MivorioActivity
        implements View.OnClickListener,
        PlaylistAdapter.OnItemClickListener,
        PlaylistAdapter.OnItemContextMenuListener {
    /**
     * Background pass over the playlist that brings each track's cache record in line with the
     * player and the cache preferences. Every place that starts it first cancels the previous
     * task, and the result is a Boolean telling onPostExecute whether any record was written,
     * which decides whether the list is redrawn.
     */
    final class CacheSyncTask
            extends AsyncTask {
        /**
         * Must be set before execute, because doInBackground and onPostExecute reach the playlist,
         * both services and the RecyclerView only through this reference.
         */
        Audio277824 audio;

        @Override
        protected final Object doInBackground(Object[] params) {
            int count;
            boolean changed = false;
            // The three references are read once into locals, so if the cache connection drops and
            // nulls cacheService on the main thread during the loop, this pass keeps using the
            // service object it started with.
            final Playlist playlist = audio.playlist;
            final AudioService audioService = audio.audioService;
            final AudioCacheService cacheService = audio.cacheService;

            if (playlist != null && cacheService != null) {
                // deleteAfterPlay comes from isCacheEnabled and decides the downloaded case below.
                // A downloaded record is cleared with putBoolean(uri, false) unless this flag is
                // on and the cached file exists. Example: cache enabled and file present leaves
                // the record as it is, while cache disabled clears it even though the file is
                // still there.
                boolean deleteAfterPlay =
                        CachePreferences.isCacheEnabled();
                boolean autoDownload =
                        CachePreferences.isAutoDownloadEnabled();
                boolean samePlaylist;
                if (audioService != null) {
                    samePlaylist =
                            playlist.isSamePlaylist(
                                    audioService.getPlaylist());
                    AudioItem currentTrack;
                    // When the service plays another list, currentTrack barely matters. With
                    // samePlaylist false every PLAYING or STREAMING record is stopped by the
                    // branch below, and the current-track block at the end is skipped.
                    if (samePlaylist) {
                        currentTrack = audioService.getCurrentItem();
                    }
                    else {
                        currentTrack = AudioItem.empty();
                    }
                    count = playlist.size();
                    // isCancelled is checked before each item, so a pass replaced by a newer one
                    // stops at the next item instead of running to the end of a long list.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.url;
                            boolean isCurrentTrack = item.isSameTrack(currentTrack);
                            // Only tracks that already have a cache record are reconciled here. A
                            // track without one is written only if it is the service's current
                            // track on this list, by the block further down.
                            if (cacheService.hasItem(uri)) {
                                CacheItem cacheItem = cacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    boolean throwAwayFile =
                                            deleteAfterPlay &&
                                                    isCachedFile(audio, uri);
                                    if (!throwAwayFile) {
                                        cacheService.putBoolean(uri, false);
                                        changed = true;
                                    }
                                }
                                CacheItem.CacheItemState state = cacheItem.state;
                                // With auto-download on, a QUEUED record starts a download unless
                                // the item is not downloadable or is a live stream. The arguments
                                // match those of the context-menu download without autoplay.
                                if (autoDownload && state == CacheItem.CacheItemState.QUEUED) {
                                    if (item.isDownloadable() &&
                                            !item.streamType.isLiveStream()) {
                                        cacheService.download(
                                                item.url, false, false);
                                    }
                                }
                                else if ((state == CacheItem.CacheItemState.PLAYING ||
                                        state == CacheItem.CacheItemState.STREAMING) &&
                                        (!samePlaylist || !isCurrentTrack)) {
                                    cacheService.putItem(
                                            uri, CacheItem.CacheItemState.STOPPED);
                                    changed = true;
                                }
                            }
                            // For the current track of the shared list, the record becomes
                            // STREAMING or PLAYING while playing, PAUSED while paused, and is left
                            // unchanged otherwise. changed is set even when the stored state
                            // already matched, so such a pass always leads to a redraw.
                            if (samePlaylist && isCurrentTrack) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        cacheService.putItem(
                                                uri, CacheItem.CacheItemState.STREAMING);
                                        changed = true;
                                    }
                                    else {
                                        cacheService.putItem(
                                                uri, CacheItem.CacheItemState.PLAYING);
                                        changed = true;
                                    }
                                }
                                else if (audioService.isPaused()) {
                                    cacheService.putItem(
                                            uri, CacheItem.CacheItemState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a bound player only the downloaded flags are reconciled. Stale
                    // PLAYING or STREAMING records are kept and no auto-download is started.
                    count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.url;
                            if (cacheService.hasItem(uri)) {
                                CacheItem cacheItem = cacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    boolean throwAwayFile =
                                            deleteAfterPlay &&
                                                    isCachedFile(audio, uri);
                                    if (!throwAwayFile) {
                                        cacheService.putBoolean(uri, false);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Runs on the main thread. The adapter is redrawn only when the pass was not cancelled
            // and wrote at least one record; recyclerView is reached through the activity given in
            // audio.
            if (!isCancelled() && ((Boolean) result).booleanValue() &&
                    audio.recyclerView != null) {
                RecyclerView.Adapter adapter =
                        audio.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class AudioCacheServiceReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles the player's broadcasts only while the service plays the same list as this screen.
     * Anything about another list, including errors, is dropped by the isPlayingCurrentPlaylist
     * check.
     */
    public class AudioServiceReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingCurrentPlaylist()) {
                if ("com.mivorio.dev710560.app762733.broadcast.STATE_CHANGED".equals(action)) {
                    String stateStr = intent.getStringExtra(
                            "com.mivorio.dev710560.app762733.extra.STATE");
                    intent.getIntExtra(
                            "com.mivorio.dev710560.app762733.extra.PLAYER_TYPE", 0);
                    // valueOf throws IllegalArgumentException for a name outside PlaybackState and
                    // NullPointerException when the STATE extra is missing, so every STATE_CHANGED
                    // broadcast has to carry a valid state name.
                    switch (AudioService.PlaybackState.valueOf(stateStr)) {
                        // Playing: setupSeekBar reads the new duration and position and restarts
                        // the one-second progress poll, the pause button is shown, and startBlink
                        // makes the clock steady and visible.
                        case Playing:
                            setupSeekBar();
                            updatePlayButtons(true);
                            startBlink();
                            break;

                        // Paused: play is shown again, and stopBlink calls start on the
                        // BlinkRunnable, so the clock begins to toggle its visibility.
                        case Paused:
                            updatePlayButtons(false);
                            stopBlink();
                            break;

                        // Stopped: the bar and clock go back to 0:00. The title is cleared unless
                        // it is already the no_track text; statusText holds whatever setTrackTitle
                        // last showed.
                        case Stopped:
                            resetProgress();
                            updatePlayButtons(false);
                            startBlink();
                            if (statusText != null && !statusText.equals(
                                    getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;

                        // Preparing already shows the pause button and a steady 0:00 clock before
                        // playback starts, and takes the title from the service when it is bound.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getCurrentTrackTitle());
                            }
                            updatePlayButtons(true);
                            startBlink();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;

                        default:
                            break;
                    }
                    // The list is redrawn on every state change so row markers follow the player,
                    // and then a fresh cache pass is started, which may redraw again once it has
                    // written records.
                    RecyclerView.Adapter adapter =
                            recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    // The cache records follow the new state.
                    if (cacheSyncTask != null) {
                        cacheSyncTask.cancel(true);
                    }
                    cacheSyncTask = new CacheSyncTask();
                    cacheSyncTask.audio = Audio277824.this;
                    cacheSyncTask.execute();
                }
                else if ("com.mivorio.dev710560.app762733.broadcast.POSITION_CHANGED".equals(action)) {
                    // Positions are in the same units as the seek bar's maximum, which
                    // setupSeekBar takes from getDuration, and TimeFormatter turns the same value
                    // into clock text.
                    if (seekBar != null) {
                        int position = intent.getIntExtra(
                                "com.mivorio.dev710560.app762733.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                }
                else if ("com.mivorio.dev710560.app762733.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // An empty or missing text shows no_track. While the service is stopped, a
                    // real text is replaced by an empty title unless no_track is showing now.
                    // Example: stopped with title "Song A" and text "Song B" gives an empty title,
                    // while stopped with title no_track and text "Song B" gives "Song B".
                    String nowPlayingText = intent.getStringExtra(
                            "com.mivorio.dev710560.app762733.extra.NOW_PLAYING_TEXT");
                    String newText;
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        newText = getString(R.string.no_track);
                    }
                    else {
                        newText = nowPlayingText;
                        if (audioService != null &&
                                audioService.getPlaybackState() ==
                                        AudioService.PlaybackState.Stopped) {
                            if (statusText != null &&
                                    !statusText.equals(getString(
                                            R.string.no_track))) {
                                newText = "";
                            }
                        }
                    }

                    setTrackTitle(newText);
                }
                else if (!"com.mivorio.dev710560.app762733.broadcast.TRACK_CHANGED".equals(action) &&
                        "com.mivorio.dev710560.app762733.broadcast.ERROR".equals(action)) {
                    String message = intent.getStringExtra(
                            "com.mivorio.dev710560.app762733.extra.ERROR_MESSAGE");
                    if (message != null) {
                        setTrackTitle(message);
                    }
                }
            }
        }
    }

    /**
     * Receives the outcome of the LOAD and EXPAND requests sent by loadPlaylist and
     * expandPlaylist. The playlist is not in the intent; it is read from
     * Audio277824_PlaylistManager.getCurrentPlaylist().
     */
    public class PlaylistManagerReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev710560.app762733.Audio277824.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // sameList is worked out against the old list before it is replaced. It is true
                // when the bound service has no list or its list is the same playlist, and only
                // then is the service given the new list and reset to start index 0.
                boolean sameList = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));
                // Modes are read from preferences and written onto the loaded list, so the user's
                // stored shuffle and repeat modes win over whatever the loaded list carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist savedList =
                        Audio277824_PlaylistManager.getCurrentPlaylist();
                if (savedList != null) {
                    playlist = savedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylist(playlist);
                    refreshList();
                    refreshModes();
                    // The loaded list is sent back to the manager to be saved. savePlaylistFile
                    // also makes it the manager's current playlist, the same object this screen
                    // now shows.
                    savePlaylistFile();
                    if (sameList) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    setupSeekBar();
                    // If the service is paused on this list, the clock starts blinking, as it
                    // would after a Paused broadcast.
                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        if (audioService.getPlaybackState() ==
                                AudioService.PlaybackState.Paused) {
                            stopBlink();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev710560.app762733.Audio277824.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no saved list is available, the list is rebuilt from the resource arrays
                // through an EXPAND request, and the reply arrives later as PLAYLIST_EXPANDED.
                expandPlaylist();
            }
            else if ("com.mivorio.dev710560.app762733.Audio277824.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same replacement as for a loaded list, but without a save here, since
                // expandPlaylist already sets SAVE_AFTER_EXPANDING. The spinner is hidden even
                // when the manager returned no list.
                boolean sameList = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedList =
                        Audio277824_PlaylistManager.getCurrentPlaylist();
                if (expandedList != null) {
                    playlist = expandedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylist(playlist);
                    refreshList();
                    refreshModes();
                    if (sameList) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                hideRefreshAction();
            }
            else if (!"com.mivorio.dev710560.app762733.Audio277824.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) &&
                    "com.mivorio.dev710560.app762733.Audio277824.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusStr = intent.getStringExtra(
                        "com.mivorio.dev710560.app762733.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev710560.app762733.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev710560.app762733.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    private static final String ANALYTICS_DB_ITEM_NAME = "Audio";
    private static boolean firstRun = true;
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle. It is saved under StatusText, and state handlers compare
     * it with no_track to decide whether a stop clears the title.
     */
    private String statusText;
    private AudioService audioService;
    private AudioCacheService cacheService;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * The lookup behind the progress dialog, kept so cancelling that dialog or destroying the
     * screen can cancel it. showTrackInfo sets it back to null once a result arrives.
     */
    TrackInfoTask trackInfoTask;
    private CacheSyncTask cacheSyncTask;
    private boolean cacheBound;
    /**
     * True while the info dialog is meant to be on screen. Its OK button and cancel clear it,
     * onPrepareDialog fills the dialog only while it is set, and onCreate uses it to pick the
     * playlist age limit.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * URI checked by isNewHtml. A live stream whose URI equals it gets empty info without a new
     * TrackLoader request. volatile makes a value written on another thread visible to the main
     * thread.
     */
    volatile String lastBadHtml;
    private boolean refreshPending;
    private boolean playlistExpandable;
    private boolean retaining;
    /**
     * Remembers that the refresh spinner was asked for before the menu item existed;
     * onCreateOptionsMenu shows the spinner once refreshItem has been found.
     */
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;
    private View trackInfoView;
    private MenuItem refreshItem;
    /**
     * requestCode and pendingIndex carry a ringtone request (1 ringtone, 2 notification, 3 alarm)
     * and its row across the permission dialog and the system settings screen. -1 in both means
     * nothing is pending.
     */
    private int requestCode = -1;
    private int pendingIndex = -1;
    private static MivorioActivity.ParentChecker parentChecker =
            new MivorioActivity.ParentChecker();
    /**
     * Builds the share text for one track. With a title, the metadata follows in parentheses in
     * artist, album, year order, then the URI if it is shareable. Example: title "Intro", artist
     * "Band", album "Live", no year, shareable URI u gives "Intro (Band, Live) u", which becomes
     * the argument of listening_to. Without a title only the URI is used, with no metadata. A null
     * item, or one with neither title nor URI, yields an empty string.
     */
    private String getListeningToText(AudioItem item) {
        String listeningTo = "";
        if (item != null) {
            listeningTo = item.title;
            if (listeningTo == null || listeningTo.length() <= 0) {
                listeningTo = item.url;
                if (listeningTo != null && listeningTo.length() > 0) {
                    listeningTo = item.url;
                }
                else {
                    listeningTo = "";
                }
            }
            else {
                String artist = item.artist;
                boolean hasArtist = artist != null && artist.length() > 0;
                String album = item.album;
                boolean hasAlbum = album != null && album.length() > 0;
                String year = item.year;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    listeningTo += " (";
                    if (hasArtist) {
                        listeningTo += artist;
                        if (hasAlbum) {
                            listeningTo += ", " + album;
                        }
                        if (hasYear) {
                            listeningTo += ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        listeningTo += album;
                        if (hasYear) {
                            listeningTo += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        listeningTo += year;
                    }
                    listeningTo += ")";
                }
                if (item.isShareableLink()) {
                    if (listeningTo.length() > 0) {
                        listeningTo += " ";
                    }
                    listeningTo += item.url;
                }
            }
        }
        if (listeningTo.length() > 0) {
            listeningTo =
                    getString(R.string.listening_to, listeningTo);
        }
        return listeningTo;
    }

    /**
     * Stores the request, then either runs setRingtone at once when WRITE_EXTERNAL_STORAGE is
     * already granted or asks for it. The answer comes back in onRequestPermissionsResult under
     * the same code. When a rationale is due, the confirm dialog comes first: OK asks the system,
     * while Cancel, back or any other button clears the pending request.
     */
    private void requestStoragePermission(int requestCode,
                                          int index) {
        this.requestCode = requestCode;
        pendingIndex = index;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(
                        R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface di,
                                                      int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(
                                                Audio277824.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                Audio277824.this.requestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                        Audio277824.this.requestCode = -1;
                                        pendingIndex = -1;
                                        break;

                                    default:
                                        Audio277824.this.requestCode = -1;
                                        pendingIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface di) {
                                Audio277824.this.requestCode = -1;
                                pendingIndex = -1;
                            }
                        });
            }
            else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
        else {
            // Already granted, so no callback will follow: codes 1, 2 and 3 pick the ringtone,
            // notification or alarm type, and the pending fields are cleared right here.
            switch (requestCode) {
                case 1:
                    setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            this.requestCode = -1;
            pendingIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load Audio277824_playlist.json, with ageLimit sent as
     * MAX_AGE_MILLISECS. onCreate passes 86400000 or 0, and onRestart passes 86400000. The answer
     * arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long ageLimit) {
        Intent intent =
                new Intent("com.mivorio.dev710560.app762733.Audio277824.PlaylistManager.action.LOAD",
                        null, this, Audio277824_PlaylistManager.class);
        intent.putExtra(
                "com.mivorio.dev710560.app762733.PlaylistManager.extra.FILENAME",
                "Audio277824_playlist.json");
        intent.putExtra(
                "com.mivorio.dev710560.app762733.PlaylistManager.extra.MAX_AGE_MILLISECS",
                ageLimit);
        startService(intent);
    }

    /**
     * statusText is updated even when the view is missing, so the text still survives in
     * onSaveInstanceState. The view is looked up lazily; playTrack and onStop null it, and
     * setupSeekBar then sets the title again from the service.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Row whose info is being fetched. The track-info menu action sets it before showDialog(3),
     * onPrepareDialog starts the lookup from it, it is saved across recreation, and it is cleared
     * when a result is shown or the lookup is cancelled.
     */
    AudioItem gettingTrackInfo;

    /**
     * Receives a lookup result and clears the pending task at once. Through the handler it then
     * removes progress dialog 3, fills the trackInfo fields and shows dialog 2, which
     * onPrepareDialog builds from those fields. Artist, album and year are set to empty here, so
     * those rows are hidden in any dialog opened this way.
     */
    void showTrackInfo(final AudioItem item,
                               final TrackInfoResult info) {
        trackInfoTask = null;
        gettingTrackInfo = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    // info is compared by reference with TrackInfoResult.empty(), the value passed for
                    // a stream whose lookup failed before.
                    if (info != null && info != TrackInfoResult.empty()) {
                        String eol =
                                System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            // Example: title "Intro" and song title "Live set" give "Intro", two
                            // line separators, then "Live set".
                            trackInfoTitle = item.title +
                                    eol + eol +
                                    info.getSongTitle();
                        }
                        else {
                            trackInfoTitle = item.title;
                        }
                        // The stream block joins lines with the platform line separator: online
                        // when streamStatus is non-zero, otherwise offline, then current and
                        // unique listeners, peak, maximum and bitrate, each through its own format
                        // string.
                        trackInfoShoutcast = ((info.streamStatus != 0) ?
                                getString(R.string.metadata_status_online) :
                                getString(R.string.metadata_status_offline)) +
                                eol +
                                getString(R.string.metadata_current_listeners,
                                        info.currentListeners,
                                        info.uniqueListeners) + eol +
                                getString(R.string.metadata_peak_listeners,
                                        info.peakListeners) + eol +
                                getString(R.string.metadata_max_listeners,
                                        info.maxListeners) + eol +
                                getString(R.string.metadata_bitrate,
                                        info.bitrate);
                    }
                    else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.url);
                }
            });
        }
    }

    /**
     * Both tints start at the same fixed value and are replaced by applyColors, which onCreate
     * calls with -1 and onToolbarSwatchReady calls with the toolbar's foreground colour.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * SHUFFLE only switches to the active tint and keeps the current drawable. SEQUENTIAL and any
     * other mode reset the shuffle drawable and use the inactive tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton indicator =
                (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (mode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(
                            inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    indicator.setColorFilter(
                            activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    indicator.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(
                            inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to this screen's list and to the service's list, shuffling each when
     * SHUFFLE is chosen. The mode name is then stored under PLAYLIST_MODE, where getShuffleMode
     * reads it. The service's list is shuffled only when isSameInstance is false for it, so a list
     * shared with this screen is not shuffled a second time.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode,
                                String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist serviceList;
        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        }
        else {
            serviceList = null;
        }
        if (serviceList != null) {
            serviceList.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist == null ||
                            !serviceList.isSameInstance(playlist))) {
                serviceList.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getSharedPreferences(
                "com.mivorio.dev710560.app762733.AudioActivity",
                MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, and the indicator has already been redrawn from the
                // same mode, so menu and buttons agree on the next read.
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * ONE_TRACK uses the repeat-one drawable, and every other mode uses the plain repeat drawable.
     * ONE_TRACK and ALL_TRACKS get the active tint. In ALL_TRACKS the colorPrimary filter is
     * replaced by the SRC_IN filter set right after it, so activeColor is what shows.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView indicator =
                (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (mode) {
                case OFF:
                    indicator.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(
                            inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    indicator.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(
                            activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    indicator.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(
                            this, R.attr.colorPrimary));
                    indicator.setColorFilter(
                            activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    indicator.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(
                            inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The service gets the mode through setRepeatMode, this screen's list through its field, and
     * REPEAT_MODE stores the name for getRepeatMode. The options menu passes null, so no toast
     * appears there, while the repeat button passes a message.
     */
    private void setRepeatMode(Playlist.RepeatMode mode,
                               String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getSharedPreferences(
                "com.mivorio.dev710560.app762733.AudioActivity",
                MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", mode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * One listener serves both OK and Cancel and tells them apart by its which argument. Back or a
     * touch outside goes to cancelListener instead.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * True for any non-null URI that differs from lastBadHtml, so while lastBadHtml is null every
     * non-null URI counts as new.
     */
    private boolean isNewHtml(String html) {
        return (html != null && !html.equals(lastBadHtml));
    }

    /**
     * Used when Settings.System.canWrite is false. OK opens the system write-settings screen for
     * this package with request code 50, and onActivityResult then either goes on to the storage
     * check or clears the pending request.
     */
    private void requestWriteSettingsPermission(int requestCode,
                                                int index) {
        this.requestCode = requestCode;
        pendingIndex = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface di,
                                              int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent =
                                        new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev710560.app762733"));
                                startActivityForResult(intent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                Audio277824.this.requestCode = -1;
                                pendingIndex = -1;
                                break;

                            default:
                                Audio277824.this.requestCode = -1;
                                pendingIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface di) {
                        Audio277824.this.requestCode = -1;
                        pendingIndex = -1;
                    }
                });
    }

    /**
     * A grant for codes 1 to 3 runs setRingtone on pendingIndex, while a denial or an empty result
     * does nothing. The pending fields are cleared in every case, even for codes passed to the
     * superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions,
                        grantResults);
                break;
        }
        this.requestCode = -1;
        pendingIndex = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        // Code 50 is the write-settings screen. resultCode is not used; canWriteSettings is read
        // instead, and the storage step follows only if both pending values are still set.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (this.requestCode != -1 && pendingIndex != -1) {
                    requestStoragePermission(this.requestCode, pendingIndex);
                }
            }
            else {
                this.requestCode = -1;
                pendingIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The list the adapter shows. It is replaced by loaded or expanded lists and by the service's
     * list when onServiceConnected finds the two to be the same playlist.
     */
    private Playlist playlist;
    private AudioCache audioCache;
    /**
     * Passed to NowPlayingHelper.getText when share text would otherwise be empty.
     */
    int nowPlayingIndex = -1;

    /**
     * Hands newList to the service and, where possible, carries the playing track over. If the
     * service's list is a different object from playlist and not the same playlist as newList, the
     * service is left alone. Otherwise the old index is kept unless it is -1 or no longer holds
     * the playing item; then the item is searched in newList, first by item and then by URI.
     * Example: the old list's index 4 now holds another item, and the playing item sits at index 2
     * in newList, so 2 becomes current.
     */
    private void applyPlaylist(Playlist newList) {
        if (audioService != null && newList != null) {
            Playlist oldList = audioService.getPlaylist();
            if (oldList != null) {
                Playlist.isLoggingEnabled();
                if (!oldList.isSameInstance(playlist)) {
                    if (!oldList.isSamePlaylist(newList)) {
                        return;
                    }
                    int currentIndex = oldList.getCurrentIndex();
                    if (currentIndex == -1 ||
                            !AudioItem.isSameTrack(
                                    oldList.getItem(currentIndex),
                                    audioService.getCurrentItem())) {
                        AudioItem currentItem =
                                audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newList.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newList.indexOfUri(currentItem.url);
                            }
                        }
                        else {
                            currentIndex = -1;
                        }
                    }
                    if (newList.isValidIndex(currentIndex)) {
                        newList.setCurrentIndex(currentIndex);
                    }
                }
                // The service's playback state is copied onto the new list whenever the service
                // had a list, so savePosition can store it later.
                newList.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newList);
            audioService.startIndex = 0;
        }
    }

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private Toast toast = null;
    /**
     * One Toast is created and reused, so a new message replaces the text of the one already on
     * screen instead of queueing behind it.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means no colour was given: the active colour then comes from the toolbar theme's primary
     * colour, or keeps its earlier value when the theme attribute is missing. The inactive colour
     * is a tint derived from it, or equals it without a toolbar theme. Controls, title and times
     * take the active colour, and the indicators start inactive until refreshModes redraws them.
     */
    private void applyColors(int color) {
        if (color == -1) {
            int tint = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (tint != 0) {
                activeColor = ThemeUtils.getPrimaryColor(
                        ThemeUtils.getThemedContext(this, tint));
            }
        }
        else {
            activeColor = color;
        }
        inactiveColor = activeColor;
        int tint = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (tint != 0) {
            inactiveColor = ThemeUtils.getTintColor(
                    ThemeUtils.getThemedContext(this, tint), activeColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * Checks run in order: storage mounted, a playlist present, a valid row with an item, not a
     * live stream, and for TYPE_RINGTONE a phone radio. Each failure shows its own long toast.
     * When all pass, SetRingtoneService gets the item, the playlist's audio folder and the type.
     */
    private void setRingtone(int index,
                             int type) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (item.streamType.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    }
                    else if (!isTelephonyAvailable() &&
                            type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev710560.app762733.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev710560.app762733.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
                        intent.putExtra("com.mivorio.dev710560.app762733.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Flipped by each run of the blink callback; the clock is shown when this was true before the
     * flip and hidden otherwise.
     */
    private boolean blinkOn = false;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private PlayerType playerType = PlayerType.STREAM;

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Marks index as current in this screen's list, then starts playback only if the adapter has
     * an item there and the service is bound. trackTitleView is nulled so setupSeekBar shows the
     * new title. If the service is not yet connected, binding is requested with the same intent
     * and onServiceConnected sets up the seek bar; otherwise it is set up right away.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter =
                (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent startIntent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            startIntent.putExtra(
                    "com.mivorio.dev710560.app762733.extra.TRACK_INDEX", index);
            startService(startIntent);
            trackTitleView = null;
            if (!serviceBound) {
                bindRequested = true;
                bindService(startIntent, playerConnection,
                        Context.BIND_AUTO_CREATE);
            }
            else {
                setupSeekBar();
            }
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Lower-cases ANALYTICS_DB_ITEM_NAME and appends a suffix, giving "audio_event".
     */
    private static String getEventName() {
        return ANALYTICS_DB_ITEM_NAME.toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to the words used in the setRingtone toasts; any other value
     * throws IllegalArgumentException.
     */
    private String getTypeName(int type) {
        String typeName = null;
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return typeName;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio277824_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return ANALYTICS_DB_ITEM_NAME;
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
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play, when the service is bound, hands it this list and starts its play action at the list's
     * current index, or 0 without a list. Prev and next go to the service only while it plays this
     * list; otherwise they just move this list's current row and redraw, without starting
     * playback. Shuffle toggles SEQUENTIAL and SHUFFLE, and repeat cycles OFF, ONE_TRACK,
     * ALL_TRACKS and back to OFF, each with a toast.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent startIntent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    startIntent.putExtra(
                            "com.mivorio.dev710560.app762733.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    startIntent.putExtra(
                            "com.mivorio.dev710560.app762733.extra.PLAYER_TYPE",
                            0);
                    startService(startIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass()));
                }
                else {
                    if (playlist != null) {
                        playlist.moveToPrevious();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass()));
                }
                else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle) {
                if (getShuffleMode() ==
                        Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * The item id carries the row index and the group id the action, as set in
     * onCreateItemContextMenu. For groups 1 to 3, write-settings access is checked first and
     * storage access second before setRingtone runs, and the item counts as handled even when its
     * enabled flag is off. Groups not listed go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result = false;
        int index = item.getItemId();
        if (index != -1) {
            switch (item.getGroupId()) {
                case 1:
                    result = true;
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(1, index);
                        }
                        else {
                            requestWriteSettingsPermission(1, index);
                        }
                    }
                    break;

                case 2:
                    result = true;
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(2, index);
                        }
                        else {
                            requestWriteSettingsPermission(2, index);
                        }
                    }
                    break;

                case 3:
                    result = true;
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(3, index);
                        }
                        else {
                            requestWriteSettingsPermission(3, index);
                        }
                    }
                    break;

                case 4:
                    result = true;
                    if (showShare) {
                        Intent sendIntent = null;
                        if (playlist != null) {
                            AudioItem item2 = playlist.getItem(index);
                            if (item2 != null) {
                                String data = getListeningToText(item2);
                                // A row that yields no text, with neither title nor URI, is shared
                                // with the NowPlayingHelper text for nowPlayingIndex instead.
                                if (data.length() == 0) {
                                    data = getString(R.string.listening_to,
                                            NowPlayingHelper.getText(this, nowPlayingIndex));
                                }
                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, data);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                    break;

                case 6:
                    result = true;
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(index);
                        if (item2 != null) {
                            item2.streamType.isLiveStream();
                            gettingTrackInfo = item2;
                            showDialog(3);
                        }
                    }
                    break;

                case 11:
                    result = true;
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(index);
                        // Only downloadable, non-live items are downloaded. With a bound cache
                        // service the download starts directly with its last argument true;
                        // otherwise the DOWNLOAD action goes out with AUTOPLAY true. The break
                        // still leaves result true.
                        if (item2 == null ||
                                !item2.isDownloadable() || item2.streamType.isLiveStream()) {
                            break;
                        }
                        if (cacheService != null) {
                            cacheService.download(item2.url, false, true);
                        }
                        else {
                            Intent getIntent =
                                    new Intent("com.mivorio.dev710560.app762733.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                            getIntent.putExtra("com.mivorio.dev710560.app762733.extra.FROM_URI", item2.url);
                            getIntent.putExtra("com.mivorio.dev710560.app762733.extra.AUTOPLAY", true);
                            startService(getIntent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;

                case 12:
                    result = true;
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(index);
                        // Same checks as the download with autoplay, but the last argument and
                        // AUTOPLAY are false.
                        if (item2 == null ||
                                !item2.isDownloadable() || item2.streamType.isLiveStream()) {
                            break;
                        }
                        if (cacheService != null) {
                            cacheService.download(item2.url, false, false);
                        }
                        else {
                            Intent getIntent =
                                    new Intent("com.mivorio.dev710560.app762733.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                            getIntent.putExtra("com.mivorio.dev710560.app762733.extra.FROM_URI", item2.url);
                            getIntent.putExtra("com.mivorio.dev710560.app762733.extra.AUTOPLAY", false);
                            startService(getIntent);
                        }
                    }
                    break;

                case 13:
                    result = true;
                    if (playlist != null) {
                        // Cancelling needs a bound cache service; without one the item is still
                        // reported as handled but nothing is cancelled.
                        if (cacheService != null) {
                            AudioItem item2 = playlist.getItem(index);
                            if (item2 != null) {
                                cacheService.cancelDownload(item2.url);
                            }
                        }
                    }
                    break;

                case 14:
                    result = true;
                    playTrack(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                case 15:
                    result = true;
                    playTrack(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                case 16:
                    result = true;
                    // Pause, and stop below, act only when the chosen row is the current row of
                    // the list the service plays; for any other row they do nothing.
                    if (audioService != null && playlist != null) {
                        boolean sameList = playlist.isSamePlaylist(
                                audioService.getPlaylist());
                        if (sameList && playlist.isCurrentIndex(index)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getPauseAction(),
                                    null, this, audioService.getClass()));
                        }
                    }
                    break;

                case 17:
                    result = true;
                    if (audioService != null && playlist != null) {
                        boolean sameList = playlist.isSamePlaylist(
                                audioService.getPlaylist());
                        if (sameList && playlist.isCurrentIndex(index)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getStopAction(),
                                    null, this, audioService.getClass()));
                        }
                    }
                    break;

                case 18:
                    result = true;
                    // Rewinds the chosen row. For the current track of the playing list the
                    // service seeks to 0, and with a bound cache service the int stored under the
                    // row's media URI is set to 0 in either case. The list is redrawn only if
                    // something was written.
                    if (audioService != null && playlist != null) {
                        boolean sameList = playlist.isSamePlaylist(
                                audioService.getPlaylist());
                        boolean changed = false;
                        if (sameList && playlist.isCurrentIndex(index)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.putInt(
                                        playlist.getMediaUri(index), 0);
                            }
                            changed = true;
                        }
                        else if (cacheService != null) {
                            cacheService.putInt(
                                    playlist.getMediaUri(index), 0);
                            changed = true;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter =
                                    recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case 19:
                    result = true;
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(index);
                        // The cached file is deleted through the bound service, or through the
                        // DELETE action sent to AudioCacheService when none is bound.
                        if (item2 != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(item2.url);
                            }
                            else {
                                Intent deleteIntent =
                                        new Intent("com.mivorio.dev710560.app762733.AudioCache.action.DELETE",
                                                null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.mivorio.dev710560.app762733.extra.FROM_URI", item2.url);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;
            }
        }
        if (!result) {
            result = super.onContextItemSelected(item);
        }
        return result;
    }

    /**
     * Inflates the controls, wires the buttons and the list, restores dialog and refresh state,
     * then builds or loads the playlist unless the manager is already loading or expanding, in
     * which case the list arrives later by broadcast.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio277824_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated controls keep the id from their own layout instead
            // of taking a new one.
            stub.setInflatedId(-1);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        // The handlers call recyclerView.getAdapter without a null check, so audio_main has to
        // provide R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        boolean trackInfoPending;
        // Keys read here match those written in onSaveInstanceState, including the odd
        // LastBad7Html and StartProgressWhenActionReady names.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfo = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            trackInfoPending = gettingTrackInfo != null ? true : showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            trackInfoPending = false;
        }
        refreshPending = false;
        // With the manager idle, an expandable list is loaded asynchronously. Otherwise the list
        // is built at once from the four resource arrays with the stored modes and shown through
        // refreshList.
        if (!Audio277824_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio277824_track_types,
                    R.array.Audio277824_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // a cached playlist up to a day old is used unless track info is being restored
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            }
            else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.storageKey = "Audio277824/playlist_762733_710560_277824";
                Playlist.PlaylistExpander loaded = expander.withResources(this,
                        R.array.Audio277824_track_files,
                        R.array.Audio277824_track_titles,
                        R.array.Audio277824_track_descriptions,
                        R.array.Audio277824_track_types);
                loaded.createMode = Playlist.PlaylistCreateMode.AUTOMATIC;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = getRepeatMode();
                loaded.ownerClassName = getClass().getName();
                playlist = loaded.build();
                refreshList();
            }
        }
        else {
            // While the manager is busy, expandability is computed only on a fresh start, because
            // a saved state already restored it above. The spinner is shown if an expansion is
            // running.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio277824_track_types,
                        R.array.Audio277824_track_files);
            }
            if (Audio277824_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdsHelper.attachBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // Colours come from the toolbar theme here, and onToolbarSwatchReady applies the toolbar's
        // own foreground colour later.
        applyColors(-1);
    }

    /**
     * Dialog 2 holds the track info view and dialog 3 the indeterminate lookup progress. Both are
     * filled in onPrepareDialog each time they are shown, and cancelling dialog 3 cancels the
     * running lookup and removes the dialog, so the next showDialog(3) builds it afresh.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(
                        R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface di,
                                                      int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface di) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case 3:
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface di) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            removeDialog(3);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * refreshItem is kept only when the refresh action is needed, and a spinner asked for earlier
     * is attached now through showRefreshAction. Without the action the item is removed and
     * refreshItem is nulled, so later spinner calls only set the flag.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareItem) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * The lookup is cancelled and the service reference dropped; the binding itself was already
     * released in onStop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfo = null;
        audioService = null;
    }

    /**
     * Refresh stores the scroll position before expanding the list again. The shuffle items change
     * the mode but report unhandled, so the superclass also sees them, and the repeat items are
     * unhandled without a playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.refresh:
                savePosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else {
                    handled = false;
                }
                break;

            // Share text prefers the service's current title, skipping the no_track text, plus the
            // item's link when shareable. Next comes the current row of this list, and last the
            // NowPlayingHelper text.
            case R.id.share: {
                String listeningTo = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String title = audioService.getCurrentTrackTitle();
                    if (title != null &&
                            title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        listeningTo = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null &&
                            currentItem.isShareableLink()) {
                        if (listeningTo.length() > 0) {
                            listeningTo += " ";
                        }
                        listeningTo += currentItem.url;
                    }
                }
                else if (playlist != null &&
                        playlist.getCurrentIndex() != -1) {
                    listeningTo = getListeningToText(
                            playlist.getCurrentItem());
                }
                if (listeningTo.length() == 0) {
                    listeningTo = getString(R.string.listening_to,
                            NowPlayingHelper.getText(this, nowPlayingIndex));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                startActivity(sendIntent);
                break;
            }

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass()));
                }
                break;

            default:
                handled = false;
                break;
        }
        return (handled || super.onOptionsItemSelected(item));
    }

    /**
     * The scroll position and the list's player state and current row are written every time the
     * screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePosition();
        retaining = false;
    }

    /**
     * Dialog 2 shows each metadata row (heading, divider and value) only when its text is
     * non-empty, and dialog 3 starts the lookup for the pending row.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        AudioItem gettingTrackInfo;

        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // Nothing is filled while showingTrackInfo is false, so the dialog keeps its
                // previous contents in that case.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            tv.setText(trackInfoTitle);
                        }
                        else {
                            tv.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    View headingView;
                    View lineView;
                    View valueView;
                    headingView = trackInfoView.findViewById(R.id.artist_heading);
                    lineView = trackInfoView.findViewById(R.id.artist_line);
                    valueView = trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (valueView != null) {
                            ((TextView) valueView).setText(trackInfoArtist);
                            valueView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (valueView != null) {
                            valueView.setVisibility(View.GONE);
                        }
                    }
                    headingView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    valueView = trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (valueView != null) {
                            ((TextView) valueView).setText(trackInfoAlbum);
                            valueView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (valueView != null) {
                            valueView.setVisibility(View.GONE);
                        }
                    }
                    headingView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    valueView = trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (valueView != null) {
                            ((TextView) valueView).setText(trackInfoYear);
                            valueView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (valueView != null) {
                            valueView.setVisibility(View.GONE);
                        }
                    }
                    headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    valueView = trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (valueView != null) {
                            ((TextView) valueView).setText(trackInfoShoutcast);
                            valueView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (valueView != null) {
                            valueView.setVisibility(View.GONE);
                        }
                    }
                    headingView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    valueView = trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (valueView != null) {
                            ((TextView) valueView).setText(trackInfoDescription);
                            valueView.setVisibility(View.VISIBLE);
                            // The saved scroll offset is posted, so it is applied after the view
                            // has been laid out with the new description.
                            final ScrollView scrollView =
                                    (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (valueView != null) {
                            valueView.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case 3:
                // The local copy outlives the field, which the asset error path clears before
                // posting the refresher that still needs the row.
                gettingTrackInfo = this.gettingTrackInfo;
                if (gettingTrackInfo != null) {
                    // Live streams are looked up with TrackLoader unless this URI failed
                    // before. In that case empty info is shown without a new request. Other tracks
                    // use AssetDescriptorTask for assets and RemoteTrackInfoLoader for everything
                    // else.
                    if (gettingTrackInfo.streamType.isLiveStream()) {
                        if (isNewHtml(gettingTrackInfo.url)) {
                            this.gettingTrackInfo = gettingTrackInfo;
                            TrackLoader.ResultListener listener = new Audio277824_TrackLoaderListener(this, gettingTrackInfo);
                            TrackLoader loader = new TrackLoader(listener);
                            trackInfoTask = loader;
                            loader.execute(new String[]{gettingTrackInfo.url});
                        }
                        else {
                            showTrackInfo(gettingTrackInfo, TrackInfoResult.empty());
                        }
                    }
                    else {
                        this.gettingTrackInfo = gettingTrackInfo;
                        TrackInfoListener listener = new Audio277824_TrackInfoDisplayListener(this, gettingTrackInfo);
                        if (gettingTrackInfo.isAsset()) {
                            AssetDescriptorTask loader = new AssetDescriptorTask(listener);
                            trackInfoTask = loader;
                            try {
                                // Asset paths are relative to the playlist's audio folder when one
                                // is set. Example: folder "music" and URI "a.mp3" open
                                // "music/a.mp3".
                                String assetPath = gettingTrackInfo.url;
                                String subfolder = playlist != null ? playlist.audioFolder : null;
                                if (subfolder != null && !"".equals(subfolder)) {
                                    assetPath = subfolder + "/" + assetPath;
                                }
                                loader.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                            }
                            catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                this.gettingTrackInfo = null;
                                if (handler != null) {
                                    handler.post(new Audio277824_TrackInfoRefresher(this, gettingTrackInfo));
                                }
                            }
                        }
                        else {
                            RemoteTrackInfoLoader loader =
                                    new RemoteTrackInfoLoader(listener);
                            trackInfoTask = loader;
                            loader.execute(new String[]{gettingTrackInfo.url});
                        }
                    }
                }
                else if (handler != null) {
                    // No track was selected, so the progress dialog is removed and the
                    // unable_to_get_track_info toast is shown.
                    handler.post(new Audio277824_TrackInfoErrorToast(this));
                }
                break;
        }
    }

    /**
     * Each time the menu opens, the submenu entries matching the stored shuffle and repeat modes
     * are checked; an unknown repeat mode checks OFF.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean result;
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                int index = getShuffleMode() ==
                        Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                item = subMenu.findItem(index);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                int index;
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        index = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        index = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        index = R.id.repeat_mode_all;
                        break;

                    default:
                        index = R.id.repeat_mode_off;
                        break;
                }
                item = subMenu.findItem(index);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        result = super.onPrepareOptionsMenu(menu);
        return result;
    }

    /**
     * For an expandable list the manager's status decides: EXPANDED expands again, SAVED reloads
     * with the one-day limit, and any other status changes nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdsHelper.refreshBanner();
            PlaylistStatus status = Audio277824_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Every key written here is read back in onCreate, so a rename on one side loses that value on
     * recreation. The scroll offset is read from the live view only while the info dialog is
     * showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (gettingTrackInfo != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady",
                startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * serviceBound is set by the connection callback and bindRequested at bind time. onStart binds
     * only when both are false, and onStop unbinds when either is true.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference to the service object, read through
            // serviceReference.get(), so the service is called directly rather than through
            // intents.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            setupSeekBar();
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                stopBlink();
            }
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                // An empty service receives this list. A matching list replaces this screen's list
                // so both share one object and the adapter shows it, and a different non-empty
                // list is left playing untouched.
                if (serviceList == null || serviceList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSamePlaylist(serviceList)) {
                    playlist = serviceList;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(serviceList);
                    }
                }
                if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }
            refreshModes();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The bound cache is switched to this screen's cache file before the sync pass, so
            // records are read and written there. Any earlier pass is cancelled first.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            cacheService.switchCache("Audio277824_cache.dat");
            // The cache records of the playlist tracks are brought in line with the player.
            if (cacheSyncTask != null) {
                cacheSyncTask.cancel(true);
            }
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.audio = Audio277824.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // With cacheService null, the menu actions fall back to intents or skip cache work,
            // and a new sync pass does nothing.
            cacheBound = false;
            cacheService = null;
            audioCache = null;
        }
    };

    /**
     * Binds AudioService with its START action and AudioCacheService under the same guard, both
     * with BIND_AUTO_CREATE so they are created if not running. The three receivers are registered
     * only if missing and are unregistered in onStop, so they deliver only while the screen is
     * started.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent startIntent = new Intent("com.mivorio.dev710560.app762733.audio.action.START",
                    null, this, AudioService.class);
            startIntent.putExtra(
                    "com.mivorio.dev710560.app762733.extra.PLAYER_TYPE", 0);
            bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter(
                            "com.mivorio.dev710560.app762733.broadcast.STATE_CHANGED");
            intentFilter.addAction(
                    "com.mivorio.dev710560.app762733.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction(
                    "com.mivorio.dev710560.app762733.broadcast.POSITION_CHANGED");
            intentFilter.addAction(
                    "com.mivorio.dev710560.app762733.broadcast.TRACK_CHANGED");
            intentFilter.addAction(
                    "com.mivorio.dev710560.app762733.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter(
                            "com.mivorio.dev710560.app762733.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction(
                    "com.mivorio.dev710560.app762733.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter(
                            "com.mivorio.dev710560.app762733.Audio277824.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev710560.app762733.Audio277824.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev710560.app762733.Audio277824.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev710560.app762733.Audio277824.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev710560.app762733.Audio277824.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, intentFilter);
            }
        }
        setupSeekBar();
    }

    /**
     * An expandable list is saved unless the manager is already saving or expanding. Both
     * connections are unbound when the player bind was requested, even if no callback came yet,
     * matching the paired binds in onStart. The cached title and seek bar views are dropped and
     * looked up again later.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable &&
                !Audio277824_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistFile();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        final boolean wasRequested = bindRequested;
        if (serviceBound || wasRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound || wasRequested) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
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
        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        // -1 means no background colour, so the controls keep theirs. The foreground colour is
        // passed on, and -1 there makes applyColors fall back to the theme.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout controls = (LinearLayout) findViewById(
                    R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyColors(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * The list reaches the manager through its static current playlist, set before the SAVE
     * request, not through the intent.
     */
    private void savePlaylistFile() {
        Intent intent =
                new Intent("com.mivorio.dev710560.app762733.Audio277824.PlaylistManager.action.SAVE",
                        null, this, Audio277824_PlaylistManager.class);
        intent.putExtra(
                "com.mivorio.dev710560.app762733.PlaylistManager.extra.FILENAME",
                "Audio277824_playlist.json");
        Audio277824_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void refreshModes() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean showShareItem = true;
    private boolean showShare = true;

    @Override
    public final void onItemClick(int position) {
        if (position >= 0) {
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Each entry's group id is the action and its item id the row, read back in
     * onContextItemSelected. Track info is offered only when the row has an item, the ringtone
     * entry also needs a phone radio, and each enabled flag gates its entry.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu,
                                          int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0,
                        R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && isTelephonyAvailable()) {
                menu.add(1, index, 0,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, index, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, index, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (showShare) {
                menu.add(4, index, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Created with the activity on the main thread, so runnables posted to it, such as the
     * showTrackInfo update, touch views on that thread.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;

    /**
     * Each run sets the clock's visibility from blinkOn and then flips it, so successive runs
     * alternate visible and invisible. Nothing happens before currentTimeView has been found.
     */
    private BlinkRunnable blink = new BlinkRunnable(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * True only with a bound cache service, a non-empty URI and an existing file at the path the
     * service gives for it. Static, taking the activity, so CacheSyncTask calls it with its audio
     * reference.
     */
    private static boolean isCachedFile(Audio277824 audio,
                                        String fromUri) {
        return audio.cacheService != null && fromUri != null && fromUri.length() > 0
                && new File(audio.cacheService.getFilePath(fromUri)).exists();
    }

    /**
     * Most player broadcasts, the prev and next buttons, the seek bar and the pause button all
     * depend on this check.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Before API 23 writing settings needs no runtime grant, so the answer is true.
     */
    private boolean canWriteSettings() {
        return (Build.VERSION.SDK_INT >= 23) ?
                Settings.System.canWrite(this) : true;
    }

    /**
     * valueOf either returns a constant or throws, so with preferences present the stored name or
     * SEQUENTIAL is returned, and a stored name outside the enum throws. The list and service
     * values are used only without preferences.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getSharedPreferences(
                "com.mivorio.dev710560.app762733.AudioActivity",
                MODE_PRIVATE);
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(
                    prefs.getString("PLAYLIST_MODE",
                            Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Same lookup for REPEAT_MODE with OFF as default; a stored name outside the enum throws.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getSharedPreferences(
                "com.mivorio.dev710560.app762733.AudioActivity",
                MODE_PRIVATE);
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(
                    prefs.getString("REPEAT_MODE",
                            Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            }
            else if (audioService != null) {
                mode = audioService.getRepeatMode();
            }
            else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Stores the first fully visible row, or 0 when none is, under listIndex in this screen's own
     * preferences, which refreshList scrolls back to. It also stores the list's player state and
     * current row.
     */
    private void savePosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putInt("listIndex", index);
                    if (playlist != null) {
                        edit.putString("playerState",
                                playlist.playerState.name());
                        edit.putInt("currentTrack",
                                playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * A missing TelephonyManager counts as available, so only a device that reports
     * PHONE_TYPE_NONE is treated as having no phone.
     */
    private boolean isTelephonyAvailable() {
        TelephonyManager tm = (TelephonyManager) getSystemService(
                Context.TELEPHONY_SERVICE);
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Makes a list built with the storage key and stored modes the manager's current playlist,
     * then asks the manager to fill it from the four resource arrays and save it. The spinner
     * shows until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
     */
    private void expandPlaylist() {
        Intent intent =
                new Intent("com.mivorio.dev710560.app762733.Audio277824.PlaylistManager.action.EXPAND",
                        null, getApplicationContext(), Audio277824_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.storageKey = "Audio277824/playlist_762733_710560_277824";
        expander.createMode = Playlist.PlaylistCreateMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio277824_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra(
                "com.mivorio.dev710560.app762733.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio277824_track_files);
        intent.putExtra(
                "com.mivorio.dev710560.app762733.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio277824_track_titles);
        intent.putExtra(
                "com.mivorio.dev710560.app762733.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio277824_track_descriptions);
        intent.putExtra(
                "com.mivorio.dev710560.app762733.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio277824_track_types);
        intent.putExtra(
                "com.mivorio.dev710560.app762733.PlaylistManager.extra.FILENAME",
                "Audio277824_playlist.json");
        intent.putExtra(
                "com.mivorio.dev710560.app762733.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * The adapter is created on first use, with this screen passed for its context and both
     * listener roles, and later calls swap in the current list. The view then scrolls to the row
     * stored by savePosition.
     */
    private void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(
                        new PlaylistAdapter(this,
                                this,
                                this,
                                playlist,
                                R.layout.audio_list_row_audio277824)
                );
            }
            else {
                PlaylistAdapter adapter =
                        (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            if (refreshPending && playlist != null && audioService != null) {
                boolean sameList =
                        playlist.isSamePlaylist(
                                audioService.getPlaylist());
                // && binds tighter than ||, so playTrack(0) runs while stopped, or while paused
                // on another list.
                if (audioService.isStopped() ||
                        audioService.isPaused() && !sameList) {
                    playTrack(0);
                }
                refreshPending = false;
            }
        }
    }

    /**
     * Replaces the refresh item with a progress view. Before the menu exists, the request is kept
     * in startProgressWhenReady for onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Polls the position every 1000 ms while the service plays, posting itself on the seek bar,
     * and stops rescheduling once playback stops or the bar is gone. A position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Enables seeking only while the service plays this list. With a current track the maximum is
     * the duration, and position and total come from the service, with -1 showing 0:00; polling
     * starts if playing. A new listener is attached on each call, and user drags seek the service
     * only for this list while always updating the clock.
     */
    private void setupSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasCurrentTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getCurrentTrackTitle());
                    }
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(
                                TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(
                                TimeFormatter.format(duration));
                    }
                    else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public final void onProgressChanged(SeekBar seekBar,
                                                                int progress,
                                                                boolean fromUser) {
                                if (fromUser && audioService != null) {
                                    if (isPlayingCurrentPlaylist()) {
                                        audioService.seekTo(progress);
                                    }
                                    setCurrentTime(
                                            TimeFormatter.format(progress));
                                }
                            }

                            @Override
                            public final void onStartTrackingTouch(SeekBar seekBar) {
                            }

                            @Override
                            public final void onStopTrackingTouch(SeekBar seekBar) {
                            }
                        }
                );
                updatePlayButtons(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Exactly one of the two buttons is visible: pause when playing is true and the service plays
     * this list, play otherwise.
     */
    private void updatePlayButtons(boolean playing) {
        boolean playingNow = playing && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            boolean show = !playingNow;
            playButton.setVisibility(show ? View.VISIBLE : View.GONE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            boolean show = playingNow;
            pauseButton.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Calls start on the BlinkRunnable, so the clock begins toggling; this is the paused state's
     * clock.
     */
    private void stopBlink() {
        if (blink != null) {
            blink.start();
        }
    }

    /**
     * Does nothing until currentTimeView has been found. Blinking stops and the view is made
     * visible, so the clock stays shown.
     */
    private void startBlink() {
        if (blink != null && currentTimeView != null) {
            blink.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }
}
