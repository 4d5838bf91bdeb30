/*
 * Runs a playlist screen that plays audio through a bound AudioService and shows each track's
 * download and play state, kept in step with a bound AudioCacheService. onCreate either builds the
 * playlist at once from resource arrays or asks Audio277804_PlaylistManager to load or expand it,
 * and that service replies with broadcasts that PlaylistManagerReceiver turns into the current
 * playlist. onStart binds both services and registers the receivers, and onStop saves, unbinds and
 * unregisters them, so every service call depends on the bindings made between those two
 * callbacks. Buttons, list taps and context-menu groups become action intents for the audio
 * service, and AudioServiceReceiver mirrors its state broadcasts into the seek bar, title,
 * play/pause buttons and a blinking time label. Shuffle and repeat modes are kept in shared
 * preferences, and track details are fetched behind progress dialog 3 and then shown in dialog 2.
 */
package com.mivorio.dev710560.app762733;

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
import android.support.v4.view.MenuItemCompat;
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

public class Audio277804 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener {
    private static boolean initialized = true;
    /**
     * Shared by every instance; isParentReachable asks it whether the parent screen can be
     * reached, passing "material".
     */
    private static MivorioActivity.ParentChecker navigationHelper = new MivorioActivity.ParentChecker();
    /**
     * Yields "audio_event".
     */
    private static String getEventName() { return "Audio".toLowerCase() + "_event"; }

    /**
     * Last text passed to setTrackTitle. It is kept even when the title view is missing, saved
     * under "StatusText" and compared with the no_track string by AudioServiceReceiver.
     */
    private String statusText;

    /**
     * Set when the service connects and cleared only in onDestroy. Most callers check it for null
     * because clicks and broadcasts can arrive before the connection does.
     */
    private AudioService audioService;
    /**
     * onStart creates and registers each receiver only while its field is null, and onStop
     * unregisters it and nulls the field, so each is registered at most once per start.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set on connection and cleared on disconnect or in onStop. CacheRefreshTask and the download,
     * cancel, rewind and delete menu actions use the direct cache service only while it is bound.
     */
    private boolean cacheServiceBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * At most one refresh task is kept. Each new start cancels the previous task first, and onStop
     * cancels it outright.
     */
    private CacheRefreshTask cacheRefreshTask;

    /**
     * Inflated in onCreateDialog for dialog 2, then filled by onPrepareDialog and read by
     * onSaveInstanceState for the scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog. It is saved across recreation, reapplied after the
     * description is laid out, and reset to 0 whenever new info is shown.
     */
    int trackInfoScrollY;
    /**
     * onPrepareDialog reads these texts for the dialog sections, and a null or empty value hides
     * its heading, rule and text. All of them are saved and restored through the instance state
     * bundle.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched. It is saved as a parcelable so a recreated activity
     * counts the fetch as still pending, and it is cleared when results are shown, the fetch is
     * cancelled or opening the asset fails.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Fetch task currently running for dialog 3. Cancelling the progress dialog or destroying the
     * activity cancels it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URL that hasNewHtml compares against; a live item whose URL equals it gets empty info
     * without a fetch. Because it is volatile, a write on any thread is seen by the UI thread that
     * reads it.
     */
    volatile String lastBadHtml;

    /**
     * True when the track resource arrays need expanding. It makes onCreate and onRestart go
     * through the playlist manager and makes onStop save the playlist.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next connection or refreshPlaylistView starts track 0. onCreate resets it to
     * false.
     */
    private boolean playPendingTrack;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean configChanging;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action item, or null when the menu is not built yet or the refresh action was
     * removed. showRefreshAction and hideRefreshAction swap its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner request made before the menu existed, so onCreateOptionsMenu can apply it
     * later. It survives recreation through the saved state.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is true only for expandable
     * playlists.
     */
    private boolean needRefreshAction;
    /**
     * True from the moment dialog 2 is shown until its OK button or cancel. It makes
     * onPrepareDialog fill the views and onSaveInstanceState store the scroll position.
     */
    boolean showingTrackInfo;

    private Playlist playlist;
    private AudioCache cacheCallback;
    /**
     * Looked up again by updateSeekBar on every call, and nulled in onStop along with titleView.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Cached title view. playTrackAt nulls it so that the next updateSeekBar call fetches the
     * title from the service again.
     */
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Resource id handed to NowPlayingHelper.getText to build share text when an item yields no
     * text. It stays -1 in this class.
     */
    int fallbackTitleRes = -1;
    /**
     * Together with pendingTrackIndex this holds the ringtone request (1 ringtone, 2 notification,
     * 3 alarm) and the track index while permissions are asked for. -1 in either field means
     * nothing is pending.
     */
    private int pendingPermissionRequest = -1;
    private int pendingTrackIndex = -1;

    /**
     * Replaced from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    private Toast toast = null;
    /**
     * Tints for the controls, replaced by applyThemeColors. Secondary is used for inactive shuffle
     * and repeat indicators, primary for active ones and for the playback controls.
     */
    private int primaryColor = 0xdfffffff;
    private int secondaryColor = 0xdfffffff;
    private int toolbarColor;
    /**
     * bindRequested is set before bindService returns, so a second onStart or playTrackAt does not
     * bind again while the connection is pending. onStop clears both flags after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * These flags decide which context-menu entries are added and honoured. With the values set
     * here and never changed in this class, only Share and Track info appear.
     */
    private boolean showRingtoneOption = false;
    private boolean showNotificationOption = false;
    private boolean showAlarmOption = false;
    private boolean showShareOption = true;
    private boolean showShareMenu = true;
    /**
     * Phase of the blink: each tick sets the time label to this phase and then flips it.
     */
    private boolean blinkVisible = false;

    /**
     * Created on the activity's thread, so posted runnables run on the UI thread whatever thread
     * posts them.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured in onCreate.
     */
    private int displayRotation = -1;

    /**
     * Connection callbacks for AudioService; a successful connection reconciles the local playlist
     * with the service's one and refreshes the controls.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference to the service object itself, so calls below are
            // direct method calls in this process.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            updateSeekBar();

            // A connection made during a pause starts the blinker at once, before any state
            // broadcast arrives.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (titleBlinker != null) {
                    titleBlinker.start();
                }
            }

            // The local playlist is handed over only when the service has none or an empty one. A
            // matching playlist is adopted from the service, and a different non-empty one is left
            // alone.
            if (playlist != null) {
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // The playlist is given without auto-play, so connecting never starts audio by
                    // itself.
                    if (servicePlaylist == null || servicePlaylist.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                    }
                    else {
                        // For the same playlist, the service's instance replaces the local one, so
                        // both sides share the current index and player state and the list shows
                        // the service's view.
                        if (playlist.isSamePlaylist(servicePlaylist)) {
                            playlist = servicePlaylist;
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);

                            PlaylistAdapter listAdapter = (PlaylistAdapter)recyclerView.getAdapter();
                            if (listAdapter != null) {
                                listAdapter.setPlaylist(servicePlaylist);
                            }
                        }
                    }
                }

                // A play requested before the service was bound is carried out here, always from
                // track 0.
                if (playPendingTrack) {
                    playTrackAt(0);
                    playPendingTrack = false;
                }
            }

            // Indicators are refreshed from preferences even when there is no playlist yet.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps pointing at the old object until
            // onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Connection callbacks for AudioCacheService; on connect it selects this screen's cache file
     * and restarts the background sweep.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;
            // The cache file is switched before the refresh task starts, so the sweep reads and
            // writes this screen's entries.
            cacheService.switchCache("Audio277804_cache.dat");
            // Any running sweep is cancelled first, so only one task updates the cache at a time.
            if (cacheRefreshTask != null) {
                cacheRefreshTask.cancel(true);
            }
            cacheRefreshTask = new CacheRefreshTask();
            cacheRefreshTask.activity = Audio277804.this;
            cacheRefreshTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // cacheCallback is dropped along with the service, because it belongs to the
            // disconnected cache.
            cacheServiceBound = false;
            cacheService = null;
            cacheCallback = null;
        }
    };

    /**
     * Blinks the current-time label while playback is paused. Pause starts it; Preparing, Stopped
     * and Playing stop it and force the label visible, so it never stays hidden.
     */
    private BlinkRunnable titleBlinker = new BlinkRunnable(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                // Starting with blinkVisible false, the first tick hides the label, the second
                // shows it, and so on.
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Moves the seek bar and time label, then reposts itself one second later while the service
     * reports playing. The loop therefore ends by itself on pause or stop, and updateSeekBar
     * restarts it.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // The service reports -1 when it has no position; the time label then shows
                    // "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else {
                        // The progress bar clamps the -1 to its minimum, so the thumb goes to the
                        // start.
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the "listening to" text for one item. Example: title "Song", artist "Band", no album,
     * year "1999" gives "Song (Band, 1999)". When showUrl() is true the URL follows after a space.
     * An untitled item uses its URL alone. An empty text, as for a null item, is returned without
     * the template.
     */
    private String describeItem(AudioItem item) {
        String text;
        if (item != null) {
            text = item.title;
            if (text != null && text.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // With no artist, album "Album" and year "1999", the text becomes "Song (Album,
                // 1999)"; with the year alone, it is "Song (1999)".
                if (hasArtist || hasAlbum || hasYear) {
                    String details = text + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    else if (hasYear) {
                        details = details + year;
                    }
                    text = details + ")";
                }
                if (item.isShareableLink()) {
                    if (text.length() > 0) {
                        text = text + " ";
                    }
                    text = text + item.url;
                }
            }
            else {
                String url = item.url;
                if (url != null && url.length() > 0) {
                    text = item.url;
                }
                else {
                    text = "";
                }
            }
        }
        else {
            text = "";
        }
        // The whole description is one argument of the listening_to format string, so for example
        // "Song (Band, 1999)" is placed into the template as a unit.
        return text.length() > 0 ? getString(R.string.listening_to, text) : text;
    }

    /**
     * Stores the request first, because the permission callback and the dialog buttons read the
     * pending pair later. The same code (1, 2 or 3) doubles as the permission request code, which
     * onRequestPermissionsResult maps back to a ringtone type.
     */
    private void requestStorageAndSet(int request, int index) {
        this.pendingPermissionRequest = request;
        this.pendingTrackIndex = index;
        // Only when storage write access is missing does this branch ask for it; otherwise the
        // ringtone is set at once below.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                // When the platform wants a rationale, a dialog comes first. The Cancel button
                // uses the same listener, so it and a back-press both clear the pending pair.
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            ActivityCompat.requestPermissions(Audio277804.this,
                                    new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingPermissionRequest);
                            break;
                        default:
                            pendingPermissionRequest = -1;
                            pendingTrackIndex = -1;
                            break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                    }
                });
            }
            else {
                // No rationale needed: the system prompt is requested directly, and the answer
                // arrives in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, request);
            }
        }
        else {
            // Permission already granted: codes 1, 2 and 3 map to ringtone, notification and
            // alarm; any other code does nothing.
            switch (request) {
            case 1:
                setRingtoneFromItem(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtoneFromItem(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtoneFromItem(index, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
            }
            // Cleared here because no permission callback follows on this path.
            this.pendingPermissionRequest = -1;
            this.pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, accepting it only if no
     * older than maxAgeMillis. The outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast, and the latter leads to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev710560.app762733.Audio277804.PlaylistManager.action.LOAD", null,
                this, Audio277804_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev710560.app762733.PlaylistManager.extra.FILENAME", "Audio277804_playlist.json");
        intent.putExtra("com.mivorio.dev710560.app762733.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Fills the fields onPrepareDialog reads for the track info dialog. TrackInfoResult.empty() is
     * compared by reference, so only that exact instance counts as no data. Artist, album and year
     * are always cleared, which hides those sections.
     */
    private void fillTrackInfo(AudioItem item, TrackInfoResult info) {
        if (info != null && info != TrackInfoResult.empty()) {
            String separator = System.getProperty("line.separator");
            // With item title "Radio" and song title "Now On", the title becomes "Radio", two line
            // separators, then "Now On".
            if (info.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + separator + separator + info.getSongTitle();
            }
            else {
                trackInfoTitle = item.title;
            }
            // Builds five lines: online or offline (any non-zero streamStatus counts as online),
            // current and unique listeners, peak listeners, maximum listeners and bitrate.
            trackInfoShoutcast = new StringBuilder()
                    .append(info.streamStatus != 0
                    ? getString(R.string.metadata_status_online)
                    : getString(R.string.metadata_status_offline))
                    .append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                    Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(separator)
                    .append(getString(R.string.metadata_peak_listeners,
                    Integer.valueOf(info.peakListeners))).append(separator)
                    .append(getString(R.string.metadata_max_listeners,
                    Integer.valueOf(info.maxListeners))).append(separator)
                    .append(getString(R.string.metadata_bitrate,
                    Integer.valueOf(info.bitrate))).toString();
        }
        else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Clears the task and pending item at once, then posts the dialog work to handler. The dialog
     * calls therefore run on the UI thread even when the caller is elsewhere.
     */
    void showTrackInfo(final AudioItem item, final TrackInfoResult info) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed rather than dismissed, so the activity stops
                    // managing it and does not bring it back on recreation.
                    removeDialog(3);
                    fillTrackInfo(item, info);
                    // New info always opens at the top; only a restored dialog reuses a saved
                    // scroll offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    hasNewHtml(item.url);
                }
            });
        }
    }

    /**
     * SHUFFLE keeps whatever icon is set and only tints it primary. SEQUENTIAL and any other mode
     * reset the shuffle icon and tint it secondary.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (mode) {
            case SEQUENTIAL:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                break;
            case SHUFFLE:
                button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * Applies the mode to the local playlist and to the service's playlist, and shuffles each when
     * turning shuffle on. If both fields hold one shared instance, it is shuffled once, not twice.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        else {
            servicePlaylist = null;
        }
        // The service's playlist is changed only when it is a different object; when it is the
        // same instance, the mode is already set above.
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.isSameInstance(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        // The mode is saved by enum name in the file getShuffleMode reads, so it also applies to
        // playlists built later. commit writes before returning.
        SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev710560.app762733.AudioActivity", 0);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        // Menu items pass null, so only the shuffle button shows a toast.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF uses the plain repeat icon in secondary, ONE_TRACK the repeat-one icon in primary,
     * ALL_TRACKS the plain icon in primary; any other mode looks like OFF.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            switch (mode) {
            case OFF:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                break;
            case ONE_TRACK:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * Sets the mode on the service and on the local playlist separately, then updates the icon,
     * saves the name under REPEAT_MODE and shows a toast if a message is given.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev710560.app762733.AudioActivity", 0);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OK and Cancel share one click listener, so callers tell them apart by the which argument;
     * back-press goes to the cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Pause is shown only when playing is true and the service runs this screen's playlist.
     * Otherwise play is shown, so exactly one of the two buttons is visible once both views exist.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isCurrentPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only when the bound cache knows a local path for the URL and a file exists there.
     * Without a bound cache or URL, it reports false.
     */
    private boolean hasCachedFile(String url) {
        return cacheService != null && url != null && url.length() > 0 && new File(cacheService.getStringValue(url)).exists();
    }

    /**
     * With lastBadHtml null, any non-null URL counts as new; a null URL never does.
     */
    private boolean hasNewHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Asks to open the system screen for the write-settings permission, with request code 50.
     * onActivityResult checks the permission again on return and continues with the stored
     * request.
     */
    private void requestWriteSettingsAndSet(int request, int index) {
        this.pendingPermissionRequest = request;
        this.pendingTrackIndex = index;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    {
                        // The data URI names this app's package, so the settings screen opens on
                        // this app's entry.
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev710560.app762733"));
                        startActivityForResult(intent, 50);
                        break;
                    }
                default:
                    pendingPermissionRequest = -1;
                    pendingTrackIndex = -1;
                    break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * One Toast is reused, so a new message replaces the text of the one on screen instead of
     * queuing another.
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

    /**
     * -1 means "no colour given": primary is then taken from the toolbar theme. If that theme
     * attribute is missing (0), primary keeps its previous value.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, theme));
            }
        }
        else {
            primaryColor = color;
        }
        // Secondary starts equal to primary and becomes a tint derived from it only when the
        // toolbar theme resolves; the indicators use it for their inactive state.
        secondaryColor = primaryColor;
        int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            secondaryColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, theme), primaryColor);
        }
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(primaryColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(primaryColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(primaryColor);
        }
    }

    /**
     * Checks run in order: external storage mounted, playlist present, index valid, item not a
     * live stream, and a phone for ringtones. Each failure shows its own toast. On success the
     * work goes to SetRingtoneService, whose result broadcasts SetRingtoneReceiver listens for.
     */
    private void setRingtoneFromItem(int index, int type) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioItem;
                if (playlist.isValidIndex(index)) {
                    audioItem = playlist.getItem(index);
                }
                else {
                    audioItem = null;
                }
                if (audioItem != null) {
                    // Live streams have no file to copy, so none of the three sound types can use
                    // them.
                    if (audioItem.streamType.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    }
                    else if (!hasPhone() && type == RingtoneManager.TYPE_RINGTONE) {
                        // Only the ringtone type needs telephony; notification and alarm sounds go
                        // ahead on devices without a phone.
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        // The folder goes with the item, so the service can find the file inside
                        // the playlist's audio folder.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev710560.app762733.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.mivorio.dev710560.app762733.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
                        intent.putExtra("com.mivorio.dev710560.app762733.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Moves the local current index, then, only if the adapter has an item there and the service
     * is bound, gives the playlist to the service and sends a play intent for that index. Without
     * the service, only the local index changes.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The adapter's item is only checked for presence; the item sent to the service comes from
        // the playlist and the index.
        if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev710560.app762733.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the cached title view makes the following updateSeekBar take the title from
            // the service.
            titleView = null;
            // If not yet bound, the play intent is also used to bind; when the connection arrives
            // it refreshes the seek bar.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updateSeekBar();
            }
        }
    }

    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private String ringtoneTypeName(int type) {
        String name;
        switch (type) {
        case RingtoneManager.TYPE_RINGTONE:
            name = getString(R.string.ringtone);
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            name = getString(R.string.notification_sound);
            break;
        case RingtoneManager.TYPE_ALARM:
            name = getString(R.string.alarm_sound);
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }
        return name;
    }

    /**
     * Stores the text before touching the view, so it can be restored after recreation even if the
     * view is not found.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Starts an EXPAND request. The manager gets a builder for an empty playlist with this
     * screen's key, modes and owner, plus the ids of the four track resource arrays, and saves
     * after expanding. The spinner shown at the end is hidden by the PLAYLIST_EXPANDED or
     * ERROR_EXPANDING broadcast.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev710560.app762733.Audio277804.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio277804_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.storageKey = "Audio277804/playlist_762733_710560_277804";
        expander.createMode = Playlist.PlaylistCreateMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        // The playlist is handed over through a static setter before the intent is sent, so the
        // manager service has it when the request arrives.
        Audio277804_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev710560.app762733.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio277804_track_files);
        intent.putExtra("com.mivorio.dev710560.app762733.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio277804_track_titles);
        intent.putExtra("com.mivorio.dev710560.app762733.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio277804_track_descriptions);
        intent.putExtra("com.mivorio.dev710560.app762733.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio277804_track_types);
        intent.putExtra("com.mivorio.dev710560.app762733.PlaylistManager.extra.FILENAME", "Audio277804_playlist.json");
        intent.putExtra("com.mivorio.dev710560.app762733.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Creates the adapter on first use and otherwise swaps in the current playlist, then scrolls
     * to the position savePosition stored.
     */
    private void refreshPlaylistView() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                        R.layout.audio_list_row_audio277804));
            }
            else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            // These preferences are private to this activity and separate from the shared file
            // that holds the modes.
            SharedPreferences preferences = getPreferences(0);
            if (preferences != null) {
                int index = preferences.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }
            // A pending play is carried out here only when both playlist and service exist; only
            // then is the flag cleared.
            if (playPendingTrack && playlist != null && audioService != null) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // && binds tighter than ||, so playback starts if the service is stopped, or if it
                // is paused on a different playlist.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrackAt(0);
                }
                playPendingTrack = false;
            }
        }
    }

    /**
     * Returns the stored repeat mode, defaulting to OFF when nothing is stored. valueOf throws
     * IllegalArgumentException for an unknown stored name.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev710560.app762733.AudioActivity", 0);
        if (sharedPreferences != null) {
            mode = Playlist.RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        // The playlist, then the service, then OFF are consulted only when no mode came from
        // preferences.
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
     * Same lookup as getRepeatMode for the shuffle mode, under PLAYLIST_MODE, defaulting to
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev710560.app762733.AudioActivity", 0);
        if (sharedPreferences != null) {
            mode = Playlist.ShuffleMode.valueOf(sharedPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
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
     * Saves the list position and, when a playlist exists, its player state and current index. It
     * runs in onPause and before a refresh, so refreshPlaylistView can scroll back.
     */
    private void savePosition() {
        if (layoutManager != null) {
            // -1 means no row is fully visible, for example on an empty list; row 0 is stored
            // instead.
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(0);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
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
     * Compares playlists only: true means the service holds a playlist matching this one, whether
     * or not audio is playing.
     */
    private boolean isCurrentPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Before API 23, the write-settings permission is granted at install, so it is treated as
     * present.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /**
     * A missing telephony manager is treated as having a phone; only PHONE_TYPE_NONE counts as no
     * phone.
     */
    private boolean hasPhone() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Shows the progress view in the refresh item. If the menu is not built yet, it only records
     * the request for onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Also clears any deferred request, so a later menu build does not bring the spinner back.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Rebinds the seek bar to the service each time. It is enabled only while the service runs
     * this playlist, with maximum set to the track duration, and it restarts the one-second
     * progress loop while playing.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);
                // Without a current track, the bar stays enabled but is reset to the start and the
                // time texts are left as they are.
                if (audioService.hasCurrentTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // A null titleView marks the title as out of date; setTrackTitle looks the
                    // view up again.
                    if (titleView == null) {
                        setTrackTitle(audioService.getCurrentTrackTitle());
                    }
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    }
                    else {
                        setTotalTime("0:00");
                    }
                    // Starts progressUpdater; it keeps posting itself only while the service is
                    // playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                // The listener is replaced on every call. It seeks only when the change comes from
                // the user and this playlist is the service's.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // The time label follows the drag even when seeking is skipped for another
                        // playlist.
                        if (fromUser && audioService != null) {
                            if (isCurrentPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {}

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {}
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Hands the current playlist to the manager through the static setter, then asks it to write
     * the JSON file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev710560.app762733.Audio277804.PlaylistManager.action.SAVE", null,
                this, Audio277804_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev710560.app762733.PlaylistManager.extra.FILENAME", "Audio277804_playlist.json");
        Audio277804_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Play, pause and stop send action intents to the audio service and do nothing while it is
     * unbound. Prev and next act on the service only when it runs this playlist; otherwise they
     * move the local index.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();

            // Play hands this playlist to the service and starts at its current index, or at 0
            // without a playlist.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int index = 0;
                    if (playlist != null) {
                        index = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.mivorio.dev710560.app762733.extra.TRACK_INDEX", index);
                    intent.putExtra("com.mivorio.dev710560.app762733.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev) {
                // The service is asked to go back only when it runs this playlist; otherwise the
                // local index moves and the list is redrawn to show it.
                if (isCurrentPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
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
                if (isCurrentPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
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
                // Toggles between the two shuffle modes, based on the stored mode rather than the
                // playlist's field.
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast at
                // each step.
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
                default:
                    break;
                }
            }
        }
    }

    /**
     * Negative positions, such as an adapter's "no position", are ignored.
     */
    @Override
    public final void onItemClick(int index) {
        if (index >= 0) {
            playTrackAt(index);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Each entry's item id carries the track index and its group id the action. This method adds
     * group 6 for info, 1, 2 and 3 for ringtone, notification and alarm, and 4 for share, for
     * onContextItemSelected to decode.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, Menu.NONE, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs a phone, matching the check in setRingtoneFromItem.
            if (showRingtoneOption && hasPhone()) {
                menu.add(1, index, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (showNotificationOption) {
                menu.add(2, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmOption) {
                menu.add(3, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (showShareOption) {
                menu.add(4, index, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Decodes the group as the action and the item id as the track index. Every listed group
     * returns true even when its preconditions fail and nothing happens.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();
        // An id of -1 carries no track index, so it goes to the superclass.
        if (id != -1) {
            switch (item.getGroupId()) {
            case 1:
                if (showRingtoneOption) {
                    // Write-settings access is gained first; onActivityResult then calls
                    // requestStorageAndSet with the same request and index.
                    if (canWriteSettings()) {
                        requestStorageAndSet(1, id);
                    }
                    else {
                        requestWriteSettingsAndSet(1, id);
                    }
                }
                break;
            case 2:
                if (showNotificationOption) {
                    if (canWriteSettings()) {
                        requestStorageAndSet(2, id);
                    }
                    else {
                        requestWriteSettingsAndSet(2, id);
                    }
                }
                break;
            case 3:
                if (showAlarmOption) {
                    if (canWriteSettings()) {
                        requestStorageAndSet(3, id);
                    }
                    else {
                        requestWriteSettingsAndSet(3, id);
                    }
                }
                break;
            case 4:
                if (showShareOption) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            String shareText = describeItem(audioItem);
                            // An item with no title and no URL gives an empty description, so the
                            // fallback title is used instead.
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, NowPlayingHelper.getText(this, fallbackTitleRes));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        audioItem.streamType.isLiveStream();
                        // Group 6 only records the item and shows the progress dialog;
                        // onPrepareDialog for dialog 3 starts the actual fetch.
                        pendingTrackInfoItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            // Group 11 downloads with auto-play, and group 12 below without. Both skip live
            // streams and items that cannot be downloaded, and fall back to a DOWNLOAD intent when
            // the cache service is not bound.
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.streamType.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(audioItem.url, false, true);
                        }
                        else {
                            Intent intent = new Intent("com.mivorio.dev710560.app762733.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev710560.app762733.extra.FROM_URI", audioItem.url);
                            intent.putExtra("com.mivorio.dev710560.app762733.extra.AUTOPLAY", true);
                            startService(intent);
                        }

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.streamType.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(audioItem.url, false, false);
                        }
                        else {
                            Intent intent = new Intent("com.mivorio.dev710560.app762733.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev710560.app762733.extra.FROM_URI", audioItem.url);
                            intent.putExtra("com.mivorio.dev710560.app762733.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            // Cancelling a download works only while the cache service is bound; there is no
            // intent fallback.
            case 13:
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.url);
                    }
                }
                break;
            // Groups 14 and 15 both play the track at the index.
            case 14:
                playTrackAt(id);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 15:
                playTrackAt(id);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause (16) and stop (17) act only when the index is the current track of the
            // service's playlist, so other rows cannot pause a different track.
            case 16:
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case 17:
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            // Rewind: on the playing track it seeks to 0 and, if the cache is bound, also resets
            // the stored position for the media URI. On any other track it only resets the stored
            // position, which needs the cache service.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean handled;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.putInt(playlist.getMediaUri(id), 0);
                        }
                        handled = true;
                    }
                    else if (cacheService != null) {
                        // Resetting the stored position to 0 makes the track start from the
                        // beginning next time.
                        cacheService.putInt(playlist.getMediaUri(id), 0);
                        handled = true;
                    }
                    else {
                        handled = false;
                    }

                    // The list is redrawn only when a position was actually reset.
                    if (handled) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the cached file directly when the cache is bound, otherwise through a DELETE
            // intent to the cache service.
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(audioItem.url);
                        }
                        else {
                            Intent intent = new Intent("com.mivorio.dev710560.app762733.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev710560.app762733.extra.FROM_URI", audioItem.url);
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
            }
        }
        else {
            return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio277804_activity_title);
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
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 comes from requestWriteSettingsAndSet. The result code is not consulted;
     * canWriteSettings decides whether to continue to the storage step or drop the pending
     * request.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingTrackIndex != -1) {
                    requestStorageAndSet(pendingPermissionRequest, pendingTrackIndex);
                }
            }
            else {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Builds the controls and list, restores saved state, then gets the playlist in one of three
     * ways: wait for a manager already working, ask it to load, or build it here from resource
     * arrays.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setToolbarTitle(R.string.Audio277804_activity_title);

        // The stub becomes the music control bar; with a layout that does not inflate, the stub is
        // hidden.
        ViewStub toolbarStub = (ViewStub)this.findViewById(R.id.music_controls);
        if (toolbarStub != null) {
            toolbarStub.setLayoutResource(R.layout.music_controls);
            // -1 leaves the inflated layout with its own id instead of the stub's.
            toolbarStub.setInflatedId(-1);
            if (toolbarStub.inflate() == null) {
                toolbarStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton button = (ImageButton)this.findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton)this.findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton)this.findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // recyclerView is used without null checks elsewhere, so the layout must contain this
        // view.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean restoringTrackInfo = false;
        // Restores the track-info texts, the title, the refresh flags and whether the playlist is
        // expandable.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // Track info counts as being restored if a fetch was pending or the dialog was
            // showing; this shortens the load age below to 0.
            restoringTrackInfo = pendingTrackInfoItem != null ? true : showingTrackInfo;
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

        // Reset so that a recreated activity never auto-starts a track.
        playPendingTrack = false;
        // When the manager is already loading or expanding, no new request is sent; its broadcast
        // will deliver the playlist. Expandability is recomputed only on a fresh start, because
        // saved state already holds it otherwise.
        if (Audio277804_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio277804_track_types, R.array.Audio277804_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio277804_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        else {
            // Not busy: expandable playlists go through the manager, the rest are built
            // synchronously from the four resource arrays.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio277804_track_types, R.array.Audio277804_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Reload the saved playlist only if it is older than a day, unless track info is being restored.
                loadPlaylist((!showingTrackInfo && !restoringTrackInfo) ? 86400000L : 0L);
            }
            else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.storageKey = "Audio277804/playlist_762733_710560_277804";
                Playlist.PlaylistExpander resources = expander.withResources(this,
                        R.array.Audio277804_track_files,
                        R.array.Audio277804_track_titles,
                        R.array.Audio277804_track_descriptions,
                        R.array.Audio277804_track_types);
                resources.createMode = Playlist.PlaylistCreateMode.AUTOMATIC;
                resources.shuffleMode = getShuffleMode();
                resources.repeatMode = getRepeatMode();
                resources.ownerClassName = this.getClass().getName();

                // The playlist exists before any service connects, so onServiceConnected can hand
                // it over.
                playlist = resources.build();
                refreshPlaylistView();
            }
        }

        // Volume keys control the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdsHelper.attachBanner(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));

        // The rotation is recorded once at creation.
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes the control tint come from the toolbar theme until a toolbar swatch arrives.
        applyThemeColors(-1);
    }

    /**
     * Dialog 2 shows track info and dialog 3 shows the indeterminate progress while fetching it;
     * onPrepareDialog fills both on each show.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
        // Both OK and cancel clear showingTrackInfo, so a recreated activity does not reopen the
        // dialog.
        case 2:
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = new android.support.v7.app.AlertDialog.Builder(this)
            .setCancelable(true)
            .setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    showingTrackInfo = false;
                }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    showingTrackInfo = false;
                }
            })
            .create();
            break;
        // Cancelling is handled only while a task exists; it stops the task, drops the pending
        // item and removes the dialog.
        case 3:
            ProgressDialog progress = new ProgressDialog(this);
            dialog = progress;
            progress.setMessage(getString(R.string.getting_track_info));
            progress.setIndeterminate(true);
            progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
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
     * Share is forced into the toolbar or removed. The refresh item is kept only for expandable
     * playlists, and a spinner requested earlier is applied once the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu options) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, options);

        if (showShareMenu) {
            MenuItem item = options.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            options.removeItem(R.id.share);
        }

        // The item is kept here so showRefreshAction can set its action view; without this,
        // refreshMenuItem would stay null and every request would be deferred.
        if (needRefreshAction) {
            refreshMenuItem = options.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        }
        else {
            refreshMenuItem = null;
            options.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, options, false);
    }

    /**
     * Cancels any track-info fetch and drops the service reference. The binding itself is released
     * earlier, in onStop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
    }

    /**
     * Handled items return true. The shuffle items leave handled false, so the superclass also
     * receives them after the mode is set.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        int id = item.getItemId();
        switch (id) {
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
        // The list position is saved first, so the refreshed list can scroll back to the same row.
        case R.id.refresh:
            savePosition();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            handled = true;
            break;
        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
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
        // Share text comes from the service's current track when there is one, otherwise from the
        // local current item, and falls back to the default title when both give nothing.
        case R.id.share:
            {
                String shareText = "";
                // The no_track placeholder is not shared as a title, but a shareable URL is still
                // appended. Example: title "Song" with a shareable link gives the listening_to
                // text for "Song", a space, then the URL.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String title = audioService.getCurrentTrackTitle();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, title);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isShareableLink()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += audioItem.url;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // describeItem returns "" for a null item, which leads to the fallback below.
                    shareText = describeItem(playlist.getCurrentItem());
                }

                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, NowPlayingHelper.getText(this, fallbackTitleRes));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                handled = true;

                break;
            }
        case R.id.shuffle_mode_off:
            setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
        case R.id.shuffle_mode_on:
            setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;
        case R.id.stop:
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            handled = true;
            break;
        default:
            break;
        }

        return handled ? true : super.onOptionsItemSelected(item);
    }

    /**
     * Saves the list position each time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePosition();
        configChanging = false;
    }

    /**
     * For dialog 2, fills each section from the track-info fields. For dialog 3, starts the fetch
     * suited to the pending item: a stream loader for live streams, an asset reader for bundled
     * files, or a remote loader.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Without showingTrackInfo the views keep their old contents.
            if (showingTrackInfo && trackInfoView != null) {
                TextView view = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (view != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        view.setText(trackInfoTitle);
                    }
                    else {
                        view.setText(getString(R.string.track_has_no_title));
                    }
                }

                // Heading, rule and text of a section are shown or hidden together, depending on
                // whether its text is non-empty.
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                view = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (view != null) {
                        view.setText(trackInfoArtist);
                        view.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                view = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (view != null) {
                        view.setText(trackInfoAlbum);
                        view.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                view = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (view != null) {
                        view.setText(trackInfoYear);
                        view.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                view = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (view != null) {
                        view.setText(trackInfoShoutcast);
                        view.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                view = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (view != null) {
                        view.setText(trackInfoDescription);
                        view.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after the new description is laid out;
                        // otherwise the content might not be tall enough to reach the saved offset
                        // yet.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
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
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3) {
            // The pending item is set by the Track info action or restored from saved state.
            AudioItem audioItem = pendingTrackInfoItem;
            if (audioItem != null) {
                // A live stream whose URL equals lastBadHtml gets no new request and shows only
                // the item's own title and description.
                if (audioItem.streamType.isLiveStream()) {
                    if (hasNewHtml(audioItem.url)) {
                        pendingTrackInfoItem = audioItem;
                        TrackLoader.ResultListener callback = new Audio277804_TrackLoaderListener(this, audioItem);
                        TrackLoader task = new TrackLoader(callback);
                        trackInfoTask = task;
                        task.execute(new String[]{audioItem.url});
                    }
                    else {
                        showTrackInfo(audioItem, TrackInfoResult.empty());
                    }
                }
                else {
                    // Non-live items get a listener that is tied to this activity and the item.
                    pendingTrackInfoItem = audioItem;
                    TrackInfoListener callback = new Audio277804_TrackInfoDisplayListener(this, audioItem);
                    // Bundled assets are read from the APK through a file descriptor opened here
                    // on the UI thread; other items go to the remote loader by URL.
                    if (audioItem.isAsset()) {
                        AssetDescriptorTask task = new AssetDescriptorTask(callback);
                        trackInfoTask = task;
                        try {
                            String name = audioItem.url;
                            String folder = playlist != null ? playlist.audioFolder : null;
                            String path;
                            // Example: folder "audio" and name "a.mp3" give "audio/a.mp3"; a null
                            // or empty folder leaves "a.mp3".
                            if (folder == null || "".equals(folder)) {
                                path = name;
                            }
                            else {
                                path = folder + "/" + name;
                            }
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        }
                        catch (IOException ex) {
                            // When the asset cannot be opened, the fetch state is cleared and a
                            // refresher runnable for the item is posted instead of starting a
                            // task.
                            ex.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Audio277804_TrackInfoRefresher(this, audioItem));
                            }
                        }
                    }
                    else {
                        RemoteTrackInfoLoader task = new RemoteTrackInfoLoader(callback);
                        trackInfoTask = task;
                        task.execute(new String[]{audioItem.url});
                    }
                }
            }
            else {
                // With no pending item nothing is fetched; an error toast is posted
                // instead.
                if (handler != null) {
                    handler.post(new Audio277804_TrackInfoErrorToast(this));
                }
            }
        }
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * is about to show.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu options) {
        MenuItem item = options.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu shuffleMenu = item.getSubMenu();
            if (shuffleMenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                int id;
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    id = R.id.shuffle_mode_off;
                }
                else {
                    id = R.id.shuffle_mode_on;
                }
                MenuItem shuffleItem = shuffleMenu.findItem(id);
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }

        item = options.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu repeatMenu = item.getSubMenu();
            if (repeatMenu != null) {
                // An unexpected mode checks the "off" entry.
                Playlist.RepeatMode mode = getRepeatMode();
                int id;
                switch (mode) {
                case OFF:
                    id = R.id.repeat_mode_off;
                    break;
                case ONE_TRACK:
                    id = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    id = R.id.repeat_mode_all;
                    break;
                default:
                    id = R.id.repeat_mode_off;
                    break;
                }
                MenuItem repeatItem = repeatMenu.findItem(id);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(options);
    }

    /**
     * Codes 1 to 3 come from requestStorageAndSet. When granted, the stored track index is set as
     * the matching sound type; a denial does nothing beyond clearing the pending pair.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String permissions[],
            int[] grantResults) {
        switch (requestCode) {
        case 1:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
        case 2:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
        case 3:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
        default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        // The pending pair is cleared for every code, including ones passed to the superclass.
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    /**
     * On return to the screen, only expandable playlists are refreshed. An EXPANDED status expands
     * again and SAVED reloads if older than a day; other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdsHelper.refreshBanner();

            PlaylistStatus status = Audio277804_PlaylistManager.readStatus(this);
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

    /**
     * Marks that the activity is being recreated for a configuration change; onPause clears the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keys match those read in onCreate, including the "LastBad7Html" spelling, so restore finds
     * every value.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The parcelable item is written only when a fetch is pending, and its presence alone
        // tells onCreate that one was.
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view, and only while the dialog shows.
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds both services once per start and registers the three receivers. It finishes with
     * updateSeekBar, so an existing connection is reflected at once.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        // Both bindings happen in this one branch; onStop uses bindRequested to release them
        // together.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent serviceIntent = new Intent("com.mivorio.dev710560.app762733.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev710560.app762733.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            // The cache service is bound with a plain intent, and its connection switches the
            // cache file and starts the sweep.
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev710560.app762733.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev710560.app762733.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev710560.app762733.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev710560.app762733.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev710560.app762733.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev710560.app762733.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev710560.app762733.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev710560.app762733.Audio277804.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev710560.app762733.Audio277804.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev710560.app762733.Audio277804.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev710560.app762733.Audio277804.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev710560.app762733.Audio277804.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // On the first start the service is not connected yet, so this only disables the bar;
        // onServiceConnected refreshes it later.
        updateSeekBar();
    }

    /**
     * Reverses onStart: saves an expandable playlist, stops the sweep, unbinds both services,
     * unregisters the receivers and drops cached views.
     */
    @Override
    protected void onStop()
    {
        super.onStop();
        // The save is skipped while the manager is already saving or expanding.
        if (playlistExpandable && !Audio277804_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheRefreshTask != null) {
            cacheRefreshTask.cancel(true);
            cacheRefreshTask = null;
        }
        // The audio service is unbound even if only a bind was requested, because bindService
        // registers the connection before it connects.
        final boolean wasRequested = bindRequested;
        if (serviceBound || wasRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        // The cache connection is unbound in the same cases, since onStart binds both services
        // together.
        if (cacheServiceBound || wasRequested) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // The cached views are cleared so the next start looks them up again.
        titleView = null;
        seekBar = null;
        // The spinner is hidden and any deferred request dropped; a restarted manager task is
        // marked again by its own calls.
        hideRefreshAction();
    }

    /**
     * A swatch of -1 means none: the control bar keeps its background. primary goes on to
     * applyThemeColors, where -1 also means "use the theme".
     */
    @Override
    protected void onToolbarSwatchReady(int swatch, int primary) {
        if (swatch != -1) {
            toolbarColor = swatch;
            LinearLayout parent = (LinearLayout)findViewById(R.id.music_controls);
            if (parent != null) {
                parent.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(primary);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context arg0, Intent intent) {
        }
    }

    /**
     * Mirrors audio service broadcasts into the controls, but only while the service runs this
     * screen's playlist; everything else is ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context arg0, Intent intent) {
            String action = intent.getAction();
            if (isCurrentPlaylistPlaying()) {

                if ("com.mivorio.dev710560.app762733.broadcast.STATE_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.mivorio.dev710560.app762733.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev710560.app762733.extra.PLAYER_TYPE", 0);

                    // valueOf throws IllegalArgumentException for a state name it does not know.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(text);
                    switch (state) {
                    // Preparing shows the track title, the pause button and a reset time, and ends
                    // any blinking.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getCurrentTrackTitle());
                        }
                        updatePlayPauseButtons(true);

                        if (titleBlinker != null && currentTimeView != null) {
                            titleBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // Stopped resets the bar and shows the play button. It blanks the title unless
                    // it already shows the no_track placeholder.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);

                        if (titleBlinker != null && currentTimeView != null) {
                            titleBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // updateSeekBar restarts the one-second progress loop for the new playback.
                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);

                        if (titleBlinker != null && currentTimeView != null) {
                            titleBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Paused starts the blink, which stays on until another state stops it.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                        break;
                    default:
                        break;
                    }
                    // Each state change restarts the cache sweep so the row icons show the new
                    // play state, and the list is redrawn at once.
                    if (cacheRefreshTask != null) {
                        cacheRefreshTask.cancel(true);
                    }
                    cacheRefreshTask = new CacheRefreshTask();
                    cacheRefreshTask.activity = Audio277804.this;
                    cacheRefreshTask.execute();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.mivorio.dev710560.app762733.broadcast.POSITION_CHANGED".equals(action)) {
                    // Positions are applied only once updateSeekBar has looked up the bar.
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.mivorio.dev710560.app762733.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                }
                else if ("com.mivorio.dev710560.app762733.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // An empty text becomes the no_track placeholder.
                    String text = intent.getStringExtra("com.mivorio.dev710560.app762733.extra.NOW_PLAYING_TEXT");
                    if (text == null || text.length() == 0) {
                        text = getString(R.string.no_track);
                    }
                    else {
                        // While stopped, a new text is blanked when the title shows something
                        // other than no_track, so a stopped player does not show the track name.
                        if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                                statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                    setTrackTitle(text);
                }
                else if ("com.mivorio.dev710560.app762733.broadcast.ERROR".equals(action)) {
                    // An error message replaces the title; a missing message leaves the title
                    // unchanged.
                    String errorText = intent.getStringExtra("com.mivorio.dev710560.app762733.extra.ERROR_MESSAGE");
                    if (errorText != null) {
                        setTrackTitle(errorText);
                    }
                }
            }
        }
    }

    /**
     * Background sweep that brings the cache's per-track records in line with the files on disk
     * and with what the audio service is playing. It reports whether anything changed so the list
     * is redrawn only then.
     */
    final class CacheRefreshTask extends AsyncTask<Void, Void, Boolean> {
        Audio277804 activity;

        /**
         * The activity's fields are read once into locals; later changes to them do not affect a
         * running sweep.
         */
        @Override
        protected final Boolean doInBackground(Void... params) {
            boolean changed = false;
            final Playlist playlist = activity.playlist;
            final AudioService audioService = activity.audioService;
            final AudioCacheService cacheService = activity.cacheService;
            if (playlist != null && cacheService != null) {
                // autoDelete holds the cache-enabled setting. A downloaded flag survives only when
                // caching is enabled and the file still exists.
                boolean autoDelete = CachePreferences.isCacheEnabled();
                boolean autoDownload = CachePreferences.isAutoDownloadEnabled();
                String url;
                AudioItem audioItem;
                boolean isSamePlaylist = false;
                AudioItem currentItem = null;

                if (audioService != null) {
                    isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // For another playlist an empty item stands in as current, so no item here
                    // matches it.
                    currentItem = isSamePlaylist ? audioService.getCurrentItem() : AudioItem.empty();

                    int count = playlist.size();
                    for (int i = 0; i < count; ++i) {
                        // Cancellation is checked before each item, so a newer task stops this one
                        // between items.
                        if (isCancelled()) {
                            break;
                        }

                        audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            url = audioItem.url;
                            boolean isCurrentItem = audioItem.isSameTrack(currentItem);

                            if (cacheService.hasItem(url)) {
                                CacheItem item = cacheService.getItem(url);
                                // Example: an item marked downloaded whose file was removed, with
                                // caching on, gets downloaded=false and changed=true.
                                if (item.downloaded && !(autoDelete && activity.hasCachedFile(url))) {
                                    cacheService.putBoolean(url, false);
                                    changed = true;
                                }

                                CacheItem.CacheItemState state = item.state;
                                // With auto-download on, queued items that can be downloaded and
                                // are not live streams are started here.
                                if (autoDownload && state == CacheItem.CacheItemState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.streamType.isLiveStream()) {
                                        cacheService.download(audioItem.url, false, false);
                                    }
                                }
                                else if (state == CacheItem.CacheItemState.PLAYING || state == CacheItem.CacheItemState.STREAMING) {
                                    // A PLAYING or STREAMING record for anything but the service's
                                    // current track is reset to STOPPED. For instance, every such
                                    // row becomes STOPPED after the service switches to another
                                    // playlist.
                                    if (!isSamePlaylist || !isCurrentItem) {
                                        cacheService.putItem(url, CacheItem.CacheItemState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The service's current track is set to STREAMING, PLAYING or PAUSED
                            // from the service's live state, whether or not it already had a
                            // record.
                            if (isSamePlaylist && isCurrentItem) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        cacheService.putItem(url, CacheItem.CacheItemState.STREAMING);
                                        changed = true;
                                    }
                                    else {
                                        cacheService.putItem(url, CacheItem.CacheItemState.PLAYING);
                                        changed = true;
                                    }
                                }
                                else if (audioService.isPaused()) {
                                    cacheService.putItem(url, CacheItem.CacheItemState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without the audio service, only the downloaded-flag check runs.
                    int count = playlist.size();
                    for (int i = 0; i < count; ++i) {
                        if (isCancelled()) {
                            break;
                        }

                        audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            url = audioItem.url;
                            if (cacheService.hasItem(url) && cacheService.getItem(url).downloaded
                                    && !(autoDelete && activity.hasCachedFile(url))) {
                                cacheService.putBoolean(url, false);
                                changed = true;
                            }
                        }
                    }
                }
            }

            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * The list is redrawn only for a sweep that finished uncancelled and changed something.
         */
        @Override
        protected final void onPostExecute(Boolean changed) {
            if (!isCancelled()) {
                if (changed && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Takes the manager's results: a loaded or expanded playlist becomes current and is lined up
     * with the service, a failed load leads to expansion, and an expansion error hides the
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context arg0, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev710560.app762733.Audio277804.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // clear is computed before the playlist is replaced, so it compares the service's
                // playlist with the old local one. It is true when the service has none or has a
                // matching one.
                boolean clear = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio277804_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    // Stored modes override those in the loaded playlist.
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // When the service runs a separate instance of the same playlist, the current
                    // track is carried into the new instance, then the service gets the new
                    // instance. A different running playlist skips this block and leaves the
                    // service untouched unless clear is set.
                    alignPlaylist: {
                        if (audioService != null && playlist != null) {
                            Playlist runningPlaylist = audioService.getPlaylist();
                            if (runningPlaylist != null) {
                                Playlist.isLoggingEnabled();
                                if (!runningPlaylist.isSameInstance(playlist)) {
                                    // A matching but separate running playlist: carry its current track over.
                                    if (runningPlaylist.isSamePlaylist(playlist)) {
                                        // The running index is kept when it still points at the
                                        // service's current item; otherwise the item is looked up
                                        // in the new playlist.
                                        int index = runningPlaylist.getCurrentIndex();
                                        // Example: running index 3 holds a track other than the
                                        // service's current item X, and X sits at index 5 of the
                                        // new playlist, so the new current index becomes 5. If X
                                        // is not found by item or by URI, the index stays
                                        // unchanged.
                                        if (index == -1 || !AudioItem.isSameTrack(runningPlaylist.getItem(index), audioService.getCurrentItem())) {
                                            AudioItem audioServiceItem = audioService.getCurrentItem();
                                            if (audioServiceItem != null) {
                                                index = playlist.indexOf(audioServiceItem);
                                                if (index == -1) {
                                                    index = playlist.indexOfUri(audioServiceItem.url);
                                                }
                                            }
                                            else {
                                                index = -1;
                                            }
                                        }
                                        if (playlist.isValidIndex(index)) {
                                            playlist.setCurrentIndex(index);
                                        }
                                    }
                                    else {
                                        // Otherwise, leave the running playlist as-is.
                                        break alignPlaylist;
                                    }
                                }
                                // The player state is copied so the new list shows what the
                                // service is doing.
                                playlist.playerState = audioService.getPlaybackState();
                            }

                            // Update the audio service.
                            audioService.setPlaylist(playlist);
                            audioService.startIndex = 0;
                        }
                    }

                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Only a loaded playlist is saved again; the expanded path below leaves saving
                    // to the manager.
                    savePlaylist();

                    // When the old local playlist was the service's, or the service had none, the
                    // new instance is handed over even when the alignment block did not do so.
                    if (clear) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();

                    // A paused service resumes the blink, because the seek bar refresh does not
                    // start it.
                    if (audioService != null && isCurrentPlaylistPlaying() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev710560.app762733.Audio277804.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist: it is rebuilt from the resource arrays.
                expandPlaylist();
            }
            else if ("com.mivorio.dev710560.app762733.Audio277804.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same alignment as for a loaded playlist, but without saving, seek bar refresh or
                // blink; the spinner is hidden whether or not a playlist arrived.
                boolean clear = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio277804_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    alignPlaylist: {
                        if (audioService != null && playlist != null) {
                            Playlist runningPlaylist = audioService.getPlaylist();
                            if (runningPlaylist != null) {
                                Playlist.isLoggingEnabled();
                                if (!runningPlaylist.isSameInstance(playlist)) {
                                    // A matching but separate running playlist: carry its current track over.
                                    if (runningPlaylist.isSamePlaylist(playlist)) {
                                        int index = runningPlaylist.getCurrentIndex();
                                        if (index == -1 || !AudioItem.isSameTrack(runningPlaylist.getItem(index), audioService.getCurrentItem())) {
                                            AudioItem audioServiceItem = audioService.getCurrentItem();
                                            if (audioServiceItem != null) {
                                                index = playlist.indexOf(audioServiceItem);
                                                if (index == -1) {
                                                    index = playlist.indexOfUri(audioServiceItem.url);
                                                }
                                            }
                                            else {
                                                index = -1;
                                            }
                                        }
                                        if (playlist.isValidIndex(index)) {
                                            playlist.setCurrentIndex(index);
                                        }
                                    }
                                    else {
                                        // Otherwise, leave the running playlist as-is.
                                        break alignPlaylist;
                                    }
                                }
                                playlist.playerState = audioService.getPlaybackState();
                            }

                            // Update the audio service.
                            audioService.setPlaylist(playlist);
                            audioService.startIndex = 0;
                        }
                    }

                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (clear) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                hideRefreshAction();
            }
            else if ("com.mivorio.dev710560.app762733.Audio277804.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.mivorio.dev710560.app762733.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws for an unknown status name. Only ERROR_EXPANDING hides the
                    // spinner; other errors are ignored.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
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

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context arg0, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev710560.app762733.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.mivorio.dev710560.app762733.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }
}
