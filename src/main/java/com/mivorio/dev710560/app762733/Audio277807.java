/*
 * Runs a playlist screen for audio tracks. It builds or loads a playlist, shows it in a
 * RecyclerView, and turns button taps, menu picks and context-menu picks into intents for
 * AudioService, AudioCacheService, SetRingtoneService and Audio277807_PlaylistManager. onStart
 * binds the playback and cache services and registers three broadcast receivers, and onStop undoes
 * all of that and saves an expandable playlist. Playback state comes back through
 * AudioServiceReceiver, which refreshes the seek bar, buttons, title and blinking time and reruns
 * MetadataTask to line up cache item states with the playing track. Loaded or expanded playlists
 * come back through PlaylistManagerReceiver, which swaps them in and hands them to the service.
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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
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
 * The activity is its own click listener for the control buttons, and also the adapter's
 * item-click and context-menu listener. Row taps reach onItemClick and long presses reach
 * onCreateItemContextMenu. The shuffle and repeat modes are stored in the
 * "com.mivorio.dev710560.app762733.AudioActivity" preferences file and read back from there each
 * time.
 */
public class Audio277807 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener {
    private static boolean autoStartEnabled = true;
    /**
     * One static checker is shared by every instance. isParentReachable asks it about the
     * "material" parent.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * Holds the last swatch color that was not -1. onToolbarSwatchReady paints the music controls
     * bar with it.
     */
    private int toolbarColor;
    /**
     * Holds the last text given to setTrackTitle, even when no title view was found. It is saved
     * as "StatusText" and put back on screen in onCreate, and the Stopped and now-playing handlers
     * compare it with the no_track string.
     */
    private String statusText;
    /**
     * Set from the binder once playerConnection connects and cleared in onDestroy. Code that can
     * run before the connection checks it for null.
     */
    private AudioService audioService;
    private Audio277807.AudioServiceReceiver audioServiceReceiver;
    /**
     * Set true on cache connect and false on disconnect or in onStop. onStop uses it, together
     * with bindRequested, to decide whether to unbind cacheConnection.
     */
    private boolean cacheServiceBound;
    /**
     * Null until cacheConnection connects, and null again after a disconnect. While it is null,
     * the download and delete actions fall back to started-service intents instead of direct
     * calls.
     */
    private AudioCacheService audioCacheService;
    private Audio277807.SetRingtoneReceiver ringtoneReceiver;
    private Audio277807.PlaylistManagerReceiver playlistReceiver;
    /**
     * The metadata pass that is running. Each place that starts a new one first cancels the old
     * one, and onStop cancels it and sets it to null.
     */
    private MetadataTask metadataTask;
    /**
     * Inflated by onCreateDialog for dialog 2. onPrepareDialog fills it and onSaveInstanceState
     * reads its scroll offset from it.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info dialog. It is captured on save, reapplied in a
     * posted runnable during prepare, and reset to 0 whenever new info is shown.
     */
    int trackInfoScrollY;
    /**
     * Each of these six strings is filled by fillTrackInfo and kept across recreation through the
     * instance state, so dialog 2 can be filled again without fetching again.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched while progress dialog 3 is up. showTrackInfo and
     * cancellation set it to null. If it is present in saved state, onCreate loads the playlist
     * with a max age of 0.
     */
    AudioItem trackInfoItem;
    /**
     * The running info fetch. Cancelling dialog 3 or destroying the activity cancels it, and
     * showTrackInfo drops the reference when results arrive.
     */
    TrackInfoTask trackInfoTask;
    /**
     * A live stream URL equal to this value skips the network fetch, and empty info is shown
     * instead. It is volatile so that a write on any thread is seen on the UI thread, and it
     * persists under "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * True when the track resources describe an expandable playlist. The list then comes from
     * Audio277807_PlaylistManager, is saved in onStop, and is reloaded or expanded in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next service connection or setupRecyclerView call starts track 0 and then
     * sets this back to false. onCreate always starts it at false.
     */
    private boolean pendingRefresh;
    /**
     * Set while the framework retains state for a configuration change, and cleared again in
     * onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu item, kept only while refreshNeeded is true, so showRefreshButton can put
     * the progress action view on it. It is null when the menu has no refresh entry.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a request to show refresh progress that came before the menu existed.
     * onCreateOptionsMenu replays it once refreshMenuItem is found.
     */
    private boolean progressWhenReady;
    /**
     * Decides whether the refresh entry stays in the options menu. It is true for expandable
     * playlists and is kept across recreation.
     */
    private boolean refreshNeeded;
    /**
     * True from the moment showTrackInfo opens dialog 2 until OK or cancel closes it.
     * onSaveInstanceState and onPrepareDialog depend on it.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private AudioCache currentTask;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Passed to NowPlayingHelper.getText to build the fallback share text when no title can be
     * built.
     */
    int fallbackResId = -1;
    /**
     * The sound request type (1, 2 or 3) and the playlist row held while a permission or
     * write-settings grant is pending. -1 in both means nothing is pending. Denial, cancel and
     * every permission result reset them.
     */
    private int pendingRequestType = -1;
    private int pendingItemPosition = -1;
    /**
     * Refreshed from PodcastPreferences each time onStart runs.
     */
    private PlayerType playerMode = PlayerType.STREAM;
    /**
     * A single toast reused by showToast, so fast mode toggles replace the message rather than
     * queue new ones.
     */
    private Toast toast = null;
    /**
     * The starting literal stays in place only until applyToolbarColor finds a theme color or is
     * given one. The play, pause, skip and time views use primaryColor, and the idle indicators
     * use secondaryColor.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * serviceBound follows the player connection state. bindRequested stops onStart from binding
     * twice before the connection callback arrives.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * These flags decide which sound and share entries onCreateItemContextMenu adds, and
     * onContextItemSelected checks them again before acting.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuEnabled = true;
    /**
     * Flipped by each blink tick. It decides whether the next tick shows or hides the current
     * time.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the no-argument constructor while the activity is built on the main thread, so
     * everything posted through it runs on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * The display rotation recorded in onCreate, or -1 when no display was available.
     */
    private int lastRotation = -1;
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder must be a ServiceBinder. The service instance is taken from its
            // serviceReference.
            ServiceBinder binder = (ServiceBinder) service;
            Audio277807.this.audioService = (AudioService) binder.serviceReference.get();
            Audio277807.this.serviceBound = true;
            // This runs after audioService is assigned, because updateSeekBar reads the service to
            // size and fill the seek bar.
            Audio277807.this.updateSeekBar();
            // A paused service means the activity came back to paused playback, so the time
            // display starts blinking as the Paused broadcast would make it do.
            if (Audio277807.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (Audio277807.this.blinkTimer != null) {
                    Audio277807.this.blinkTimer.start();
                }
            }

            // The activity and the service settle on one playlist object. If the service already
            // holds a list judged the same by isSamePlaylist, the activity adopts the service's
            // instance so its current index and state match.
            if (Audio277807.this.playlist != null && Audio277807.this.audioService != null) {
                Playlist playlist = Audio277807.this.audioService.getPlaylist();
                if (playlist != null && playlist.size() != 0) {
                    if (Audio277807.this.playlist.isSamePlaylist(playlist)) {
                        Audio277807.this.playlist = playlist;
                        // startIndex 0 and autoplay off mean that handing over or adopting the
                        // playlist does not start playback by itself.
                        Audio277807.this.audioService.startIndex = 0;
                        Audio277807.this.audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) Audio277807.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playlist);
                        }
                    }
                } else {
                    // A service with no playlist, or an empty one, receives the activity's
                    // playlist instead.
                    Audio277807.this.audioService.setPlaylist(Audio277807.this.playlist);
                    Audio277807.this.audioService.startIndex = 0;
                    Audio277807.this.audioService.setAutoPlay(false);
                }

                // A refresh requested before the service existed now plays track 0, and the flag
                // is cleared so it runs once.
                if (Audio277807.this.pendingRefresh) {
                    Audio277807.this.playTrackAt(0);
                    Audio277807.this.pendingRefresh = false;
                }
            }

            // The indicators are redrawn from the stored modes once the service is available.
            Audio277807.this.updateShuffleIndicator(Audio277807.this.loadShuffleMode());
            Audio277807.this.updateRepeatIndicator(Audio277807.this.loadRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared here. The audioService reference stays until onDestroy.
            Audio277807.this.serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // The cache service is pointed at this activity's own cache file before the metadata
            // pass reads from it.
            Audio277807.this.audioCacheService = (AudioCacheService) binder.serviceReference.get();
            Audio277807.this.cacheServiceBound = true;
            Audio277807.this.audioCacheService.switchCache("Audio277807_cache.dat");
            // The metadata pass restarts on each cache connection. The activity field is set
            // before execute because doInBackground reads playlist and services through it.
            if (Audio277807.this.metadataTask != null) {
                Audio277807.this.metadataTask.cancel(true);
            }
            Audio277807.this.metadataTask = new MetadataTask();
            Audio277807.this.metadataTask.activity = Audio277807.this;
            Audio277807.this.metadataTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // currentTask is dropped together with the service it belonged to.
            Audio277807.this.cacheServiceBound = false;
            Audio277807.this.audioCacheService = null;
            Audio277807.this.currentTask = null;
        }
    };
    /**
     * The wrapped runnable flips the current time view between VISIBLE (0) and INVISIBLE (4) on
     * each tick. The Paused handlers start the blink timer; Preparing, Playing and Stopped stop it
     * and force the view visible.
     */
    private BlinkRunnable blinkTimer = new BlinkRunnable(new Runnable() {
        @Override
        public final void run() {
            if (Audio277807.this.currentTimeView != null) {
                if (Audio277807.this.blinkVisible) {
                    Audio277807.this.currentTimeView.setVisibility(0);
                } else {
                    Audio277807.this.currentTimeView.setVisibility(4);
                }

                Audio277807.this.blinkVisible = !Audio277807.this.blinkVisible;
            }

        }
    });
    /**
     * Runs again every 1000 ms through seekBar.postDelayed while the service reports playing, and
     * stops once a tick finds playback stopped. A position of -1 means the service has none, and
     * the label shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Audio277807.this.audioService != null) {
                if (Audio277807.this.seekBar != null) {
                    int currentPosition = Audio277807.this.audioService.getCurrentPosition();
                    if (currentPosition != -1) {
                        Audio277807.this.seekBar.setProgress(currentPosition);
                        Audio277807.this.setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        Audio277807.this.seekBar.setProgress(currentPosition);
                        Audio277807.this.setCurrentTimeText("0:00");
                    }

                    if (Audio277807.this.audioService.isPlaying()) {
                        Audio277807.this.seekBar.postDelayed(Audio277807.this.progressUpdater, 1000L);
                    }

                }
            }
        }
    };

    /**
     * Builds "audio_event" by lowercasing "Audio" and adding "_event". It is called at the
     * analytics points after play and download actions.
     */
    private static String getEventSuffix() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio277807_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Possible parent activities come from the activity_000_classes string array.
     */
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
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Sets up the controls, then picks a playlist source. Without a manager load in progress, an
     * expandable playlist is loaded through the manager service, and anything else is built right
     * away from resource arrays. It finishes with volume routing, the ad banner and colors.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setToolbarTitle(R.string.Audio277807_activity_title);
        // The music controls come from a ViewStub. setInflatedId(-1) means View.NO_ID, so the
        // inflated root keeps its own id, and a failed inflate hides the stub with GONE (8).
        ViewStub stub = (ViewStub) this.findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(8);
            }
        }

        // Buttons missing from the layout are skipped. The play and pause lookups are cached in
        // fields because updatePlayPauseButtons and applyToolbarColor use them again.
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // A fixed-size RecyclerView with a vertical LinearLayoutManager. layoutManager is kept so
        // scroll position can be saved and restored.
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        boolean needsTrackInfoLoaded = false;
        // Restores the track info fields, status title and menu flags. A dialog that was showing
        // or a fetch that was pending marks the track info as needing a fresh load.
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            needsTrackInfoLoaded = this.showingTrackInfo || this.trackInfoItem != null;
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            this.progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // A pending refresh never carries over into a new instance.
        this.pendingRefresh = false;
        // If the manager is not loading, this instance decides the playlist source itself.
        // Otherwise it waits for the manager's broadcast.
        if (!Audio277807_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio277807_track_types, R.array.Audio277807_track_files);
            if (this.playlistExpandable) {
                this.refreshNeeded = true;
                // 86400000 ms is 24 hours (24 x 60 x 60 x 1000), and it is passed as the max age
                // of the saved playlist file. When track info must be shown again, 0 is passed
                // instead.
                long maxAge = 86400000L;
                if (this.showingTrackInfo || needsTrackInfoLoaded) {
                    maxAge = 0L;
                }

                this.loadPlaylist(maxAge);
            } else {
                // A non-expandable playlist is built right away from the file, title, description
                // and type arrays, with the stored shuffle and repeat modes. The adapter is then
                // attached with no service round trip.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.storageKey = "Audio277807/playlist_762733_710560_277807";
                expander = expander.withResources(this, R.array.Audio277807_track_files, R.array.Audio277807_track_titles, R.array.Audio277807_track_descriptions, R.array.Audio277807_track_types);
                expander.createMode = Playlist.PlaylistCreateMode.AUTOMATIC;
                expander.shuffleMode = this.loadShuffleMode();
                expander.repeatMode = this.loadRepeatMode();
                expander.ownerClassName = this.getClass().getName();
                this.playlist = expander.build();
                this.setupRecyclerView();
            }
        } else {
            // The playlist flags are recomputed only on a fresh start; a restored instance keeps
            // its saved flags. Refresh progress is shown while the manager is expanding.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio277807_track_types, R.array.Audio277807_track_files);
                this.refreshNeeded = this.playlistExpandable;
            }

            if (Audio277807_PlaylistManager.isExpanding(this)) {
                this.showRefreshButton();
            }
        }

        // Stream 3 is AudioManager.STREAM_MUSIC, so the volume keys change music volume on this
        // screen.
        this.setVolumeControlStream(3);
        AdsHelper.attachBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        WindowManager windowManager = (WindowManager) this.getSystemService("window");
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            this.lastRotation = display.getRotation();
        }

        // -1 makes applyToolbarColor take its colors from the toolbar theme instead of a swatch.
        this.applyToolbarColor(-1);
    }

    /**
     * Routes each control tap. Play, pause and stop go to the service as started intents. Previous
     * and next go to the service only when it is playing this playlist, and otherwise just move
     * the local index. Shuffle and repeat step through their modes.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    // Play hands the playlist over first, so the TRACK_INDEX extra (the playlist's
                    // current index, or 0 without one) points into the list the service now holds.
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startIndex = 0;
                    Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    playIntent.putExtra("com.mivorio.dev710560.app762733.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.mivorio.dev710560.app762733.extra.PLAYER_TYPE", 0);
                    this.startService(playIntent);
                    getEventSuffix();
                    this.getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // When the service is playing this playlist, it moves the track itself. Otherwise
                // only the local current index moves and the rows are redrawn to show the new
                // highlight.
                if (this.isPlayingCurrentPlaylist()) {
                    this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.moveToPrevious();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (this.isPlayingCurrentPlaylist()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    // Advancing with reason MANUAL moves the local index the way a skip tap would.
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle is a toggle: SEQUENTIAL becomes SHUFFLE, and any other stored mode
                // becomes SEQUENTIAL.
                Playlist.ShuffleMode shuffleMode = this.loadShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat steps through OFF, ONE_TRACK, ALL_TRACKS and back to OFF. Each step shows
                // a toast naming the new mode.
                Playlist.RepeatMode repeatMode = this.loadRepeatMode();
                switch(repeatMode) {
                    case OFF:
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }

    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs telephony, as checked by hasTelephony.
            if (this.ringtoneAllowed && this.hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (this.notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (this.alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (this.shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled;
        int itemId = item.getItemId();
        if (itemId != -1) {
            AudioItem audioItem;
            switch(item.getGroupId()) {
                case 1:
                    // Groups 1 to 3 set the row as ringtone, notification or alarm sound. When the
                    // system write-settings grant is missing, the user is asked for it first and
                    // the pick is kept as pending.
                    if (this.ringtoneAllowed) {
                        if (this.canWriteSettings()) {
                            this.setItemSound(1, itemId);
                        } else {
                            this.requestWriteSettingsAndSet(1, itemId);
                        }
                    }
                    break;
                case 2:
                    if (this.notificationAllowed) {
                        if (this.canWriteSettings()) {
                            this.setItemSound(2, itemId);
                        } else {
                            this.requestWriteSettingsAndSet(2, itemId);
                        }
                    }
                    break;
                case 3:
                    if (this.alarmAllowed) {
                        if (this.canWriteSettings()) {
                            this.setItemSound(3, itemId);
                        } else {
                            this.requestWriteSettingsAndSet(3, itemId);
                        }
                    }
                    break;
                case 4:
                    if (this.shareAllowed) {
                        // Share builds the text with formatItemTitle. An empty result falls back
                        // to the listening_to string around NowPlayingHelper's text, and a missing
                        // item or playlist only shows a toast.
                        Intent shareIntent = null;
                        if (this.playlist != null) {
                            AudioItem currentItem = this.playlist.getItem(itemId);
                            if (currentItem != null) {
                                String shareTitle = this.formatItemTitle(currentItem);
                                if (shareTitle.length() == 0) {
                                    shareTitle = this.getString(R.string.listening_to, NowPlayingHelper.getText(this, this.fallbackResId));
                                }

                                shareIntent = new Intent("android.intent.action.SEND");
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra("android.intent.extra.TEXT", shareTitle);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null) {
                            this.startActivity(shareIntent);
                        }
                    }
                    break;
                case 6:
                    if (this.playlist != null) {
                        audioItem = this.playlist.getItem(itemId);
                        if (audioItem != null) {
                            // The info fetch starts in onPrepareDialog for progress dialog 3,
                            // which reads trackInfoItem. That is why the field is set before
                            // showDialog.
                            audioItem.streamType.isLiveStream();
                            this.trackInfoItem = audioItem;
                            this.showDialog(3);
                        }
                    }
                    break;
                case 11:
                    if (this.playlist != null) {
                        audioItem = this.playlist.getItem(itemId);
                        // Groups 11 and 12 download non-live, downloadable items. They differ only
                        // in the third download argument and the AUTOPLAY extra: true for 11 and
                        // false for 12. Without a bound cache service, the request goes out as a
                        // started DOWNLOAD intent.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.streamType.isLiveStream()) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.download(audioItem.url, false, true);
                            } else {
                                Intent dl2 = new Intent("com.mivorio.dev710560.app762733.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                dl2.putExtra("com.mivorio.dev710560.app762733.extra.FROM_URI", audioItem.url);
                                dl2.putExtra("com.mivorio.dev710560.app762733.extra.AUTOPLAY", true);
                                this.startService(dl2);
                            }

                            getEventSuffix();
                            this.getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case 12:
                    if (this.playlist != null) {
                        audioItem = this.playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.streamType.isLiveStream()) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.download(audioItem.url, false, false);
                            } else {
                                Intent dl = new Intent("com.mivorio.dev710560.app762733.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                dl.putExtra("com.mivorio.dev710560.app762733.extra.FROM_URI", audioItem.url);
                                dl.putExtra("com.mivorio.dev710560.app762733.extra.AUTOPLAY", false);
                                this.startService(dl);
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancelling a download needs the bound cache service; there is no intent
                    // fallback here.
                    if (this.playlist != null && this.audioCacheService != null) {
                        audioItem = this.playlist.getItem(itemId);
                        if (audioItem != null) {
                            this.audioCacheService.cancelDownload(audioItem.url);
                        }
                    }
                    break;
                case 14:
                    // Groups 14 and 15 both play the row through playTrackAt.
                    this.playTrackAt(itemId);
                    getEventSuffix();
                    this.getActivityTitleForAnalytics();
                    break;
                case 15:
                    this.playTrackAt(itemId);
                    getEventSuffix();
                    this.getActivityTitleForAnalytics();
                    break;
                case 16:
                    // Pause, and stop below, act only when the row is the current track of the
                    // playlist the service is playing. Taps on other rows are ignored.
                    if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoPlay(false);
                        Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                        this.startService(pauseIntent);
                    }
                    break;
                case 17:
                    if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoPlay(false);
                        Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                        this.startService(stopIntent);
                    }
                    break;
                case 18:
                    // Group 18 resets the row's position. For the playing row it also seeks the
                    // service to 0. In both cases it stores 0 for the row's media URI in the cache
                    // service, and redraws when something changed.
                    if (this.audioService != null && this.playlist != null) {
                        boolean trackWasModified;
                        if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                            this.audioService.startIndex = 0;
                            this.audioService.setAutoPlay(false);
                            this.audioService.seekTo(0);
                            if (this.audioCacheService != null) {
                                this.audioCacheService.putInt(this.playlist.getMediaUri(itemId), 0);
                            }

                            trackWasModified = true;
                        } else if (this.audioCacheService != null) {
                            this.audioCacheService.putInt(this.playlist.getMediaUri(itemId), 0);
                            trackWasModified = true;
                        } else {
                            trackWasModified = false;
                        }

                        if (trackWasModified) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    // Group 19 deletes the cached file, directly when the cache service is bound
                    // and otherwise through a started DELETE intent.
                    if (this.playlist != null) {
                        audioItem = this.playlist.getItem(itemId);
                        if (audioItem != null) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.deleteCachedFile(audioItem.url);
                            } else {
                                Intent del = new Intent("com.mivorio.dev710560.app762733.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                del.putExtra("com.mivorio.dev710560.app762733.extra.FROM_URI", audioItem.url);
                                this.startService(del);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }

            handled = true;
        } else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch(id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        // OK and cancel both clear showingTrackInfo, so a later save does not ask
                        // for the dialog to reappear.
                        Audio277807.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio277807.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(this.getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancelling progress aborts the fetch and removes dialog 3, so the next
                        // showDialog(3) builds it again and onPrepareDialog starts a new fetch.
                        if (Audio277807.this.trackInfoTask != null) {
                            Audio277807.this.trackInfoTask.cancel(true);
                            Audio277807.this.trackInfoTask = null;
                            Audio277807.this.trackInfoItem = null;
                            Audio277807.this.removeDialog(3);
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

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(2);
                if (shareItem != null) {
                    shareItem.setShowAsAction(2);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (this.refreshNeeded) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressWhenReady) {
                this.showRefreshButton();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }

        this.trackInfoItem = null;
        this.audioService = null;
    }

    @Override
    public final void onItemClick(int position) {
        if (position >= 0) {
            this.playTrackAt(position);
            getEventSuffix();
            this.getActivityTitleForAnalytics();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch(item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The list position and playback state are saved before expanding, so the rebuilt
                // list can scroll back to the same place.
                this.savePlaybackState();
                this.expandPlaylist();
                getEventSuffix();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            // Repeat picks from the menu pass null toast text, so no toast appears. They count as
            // handled only when a playlist exists.
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, (String) null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, (String) null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, (String) null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            // Share text is built from the first source that works: the service's current title
            // (unless it is the no_track string) plus a shareable URL, then the playlist's current
            // item, then the NowPlayingHelper fallback. For example, title "Song" with a shareable
            // link gives the listening_to text for "Song", then a space, then the URL.
            case R.id.share:
                String text = "";
                if (this.audioService != null && this.audioService.hasCurrentTrack()) {
                    String title = this.audioService.getCurrentTrackTitle();
                    if (title != null && title.length() > 0 && !title.equals(this.getString(R.string.no_track))) {
                        text = this.getString(R.string.listening_to, title);
                    }

                    AudioItem current = this.audioService.getCurrentItem();
                    if (current != null && current.isShareableLink()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }

                        text = text + current.url;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    text = this.formatItemTitle(this.playlist.getCurrentItem());
                }

                if (text.length() == 0) {
                    text = this.getString(R.string.listening_to, NowPlayingHelper.getText(this, this.fallbackResId));
                }

                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", text);
                this.startActivity(shareIntent);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, (String) null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, (String) null);
                handled = false;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        this.savePlaybackState();
        this.retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                // An empty or missing title shows the track_has_no_title string, so the title row
                // is never blank.
                TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        titleText.setText(this.trackInfoTitle);
                    } else {
                        titleText.setText(this.getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(0);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(0);
                    }

                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(0);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(8);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(8);
                    }

                    if (artistText != null) {
                        artistText.setVisibility(8);
                    }
                }

                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(0);
                    }

                    if (albumLine != null) {
                        albumLine.setVisibility(0);
                    }

                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(0);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(8);
                    }

                    if (albumLine != null) {
                        albumLine.setVisibility(8);
                    }

                    if (albumText != null) {
                        albumText.setVisibility(8);
                    }
                }

                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(0);
                    }

                    if (yearLine != null) {
                        yearLine.setVisibility(0);
                    }

                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(0);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(8);
                    }

                    if (yearLine != null) {
                        yearLine.setVisibility(8);
                    }

                    if (yearText != null) {
                        yearText.setVisibility(8);
                    }
                }

                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(0);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(0);
                    }

                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(0);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(8);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(8);
                    }

                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(8);
                    }
                }

                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(0);
                    }

                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(0);
                    }

                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(0);
                        // The scroll is posted so it runs after the dialog lays out its text;
                        // scrolling before layout would have nothing to scroll.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // restore the scroll position saved with the instance state
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio277807.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(8);
                    }

                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(8);
                    }

                    if (descriptionText != null) {
                        descriptionText.setVisibility(8);
                    }
                }
            }
        } else if (id == 3) {
            // A live stream is fetched with TrackLoader unless its URL matches lastBadHtml, in
            // which case empty info is shown at once. An asset is read through an
            // AssetFileDescriptor, and anything else goes to RemoteTrackInfoLoader.
            final AudioItem item = this.trackInfoItem;
            if (item != null) {
                if (item.streamType.isLiveStream()) {
                    if (this.isDifferentFromLastBad(item.url)) {
                        this.trackInfoItem = item;
                        TrackLoader shoutcastTask = new TrackLoader(new AudioResultListener(this, item));
                        this.trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{item.url});
                    } else {
                        this.showTrackInfo(item, TrackInfoResult.empty());
                    }
                } else {
                    this.trackInfoItem = item;
                    TrackInfoListener listener = new TrackInfoResultListener(this, item);
                    if (item.isAsset()) {
                        AssetDescriptorTask assetTask = new AssetDescriptorTask(listener);
                        this.trackInfoTask = assetTask;
                        try {
                            String url = item.url;
                            String folder = this.playlist != null ? this.playlist.audioFolder : null;
                            // An asset path is the playlist's audioFolder plus "/" plus the item
                            // URL. For example, folder "music" and URL "a.mp3" give "music/a.mp3".
                            // A null or empty folder leaves the URL as it is.
                            String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                            assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            this.trackInfoTask = null;
                            this.trackInfoItem = null;
                            if (this.handler != null) {
                                this.handler.post(new Audio277807_TrackInfoRefresher(this, item));
                            }
                        }
                    } else {
                        RemoteTrackInfoLoader remoteTask = new RemoteTrackInfoLoader(listener);
                        this.trackInfoTask = remoteTask;
                        remoteTask.execute(new String[]{item.url});
                    }
                }
            } else if (this.handler != null) {
                // No item to fetch (for example after the fetch was cancelled): the progress
                // dialog is removed and a toast tells that no info could be had.
                this.handler.post(new Audio277807_TrackInfoErrorToast(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                MenuItem submenuItem = shuffleMenu.findItem(this.loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (submenuItem != null) {
                    submenuItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode repeatMode = this.loadRepeatMode();
                MenuItem submenuItem = null;
                switch(repeatMode) {
                    case OFF:
                        submenuItem = repeatMenu.findItem(R.id.repeat_mode_off);
                        break;
                    case ONE_TRACK:
                        submenuItem = repeatMenu.findItem(R.id.repeat_mode_single);
                        break;
                    case ALL_TRACKS:
                        submenuItem = repeatMenu.findItem(R.id.repeat_mode_all);
                        break;
                    default:
                        submenuItem = repeatMenu.findItem(R.id.repeat_mode_off);
                }

                if (submenuItem != null) {
                    submenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch(requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.startSetRingtoneService(this.pendingItemPosition, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.startSetRingtoneService(this.pendingItemPosition, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.startSetRingtoneService(this.pendingItemPosition, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        this.pendingRequestType = -1;
        this.pendingItemPosition = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdsHelper.refreshBanner();
            PlaylistStatus status = Audio277807_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", this.trackInfoItem);
        }

        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                // The offset is read from the live view, so a dialog scrolled since the last
                // prepare keeps its place.
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.progressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onStart() {
        // Binds both services, unless already bound or already requested, and registers the
        // receivers that are not yet registered. Then it syncs the seek bar with whatever the
        // service already knows.
        super.onStart();
        this.playerMode = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            Intent playIntent = new Intent("com.mivorio.dev710560.app762733.audio.action.START", null, this, AudioService.class);
            playIntent.putExtra("com.mivorio.dev710560.app762733.extra.PLAYER_TYPE", 0);
            // Flag 1 is BIND_AUTO_CREATE, so the binding creates AudioService if it is not
            // running. The intent carries the START action and player type 0.
            this.bindService(playIntent, this.playerConnection, 1);
            this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null. onStop unregisters it and sets
        // the field to null, so every start pairs with one stop.
        if (this.audioServiceReceiver == null) {
            IntentFilter sptFilter = new IntentFilter("com.mivorio.dev710560.app762733.broadcast.STATE_CHANGED");
            sptFilter.addAction("com.mivorio.dev710560.app762733.broadcast.NOW_PLAYING_TEXT_CHANGED");
            sptFilter.addAction("com.mivorio.dev710560.app762733.broadcast.POSITION_CHANGED");
            sptFilter.addAction("com.mivorio.dev710560.app762733.broadcast.TRACK_CHANGED");
            sptFilter.addAction("com.mivorio.dev710560.app762733.broadcast.ERROR");
            sptFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new Audio277807.AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.registerReceiver(this.audioServiceReceiver, sptFilter);
            }
        }

        if (this.ringtoneReceiver == null) {
            IntentFilter stFilter = new IntentFilter("com.mivorio.dev710560.app762733.SetRingtoneService.RINGTONE_SET");
            stFilter.addAction("com.mivorio.dev710560.app762733.SetRingtoneService.ERROR");
            stFilter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new Audio277807.SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.registerReceiver(this.ringtoneReceiver, stFilter);
            }
        }

        if (this.playlistReceiver == null) {
            IntentFilter plFilter = new IntentFilter("com.mivorio.dev710560.app762733.Audio277807.PlaylistManager.broadcast.PLAYLIST_LOADED");
            plFilter.addAction("com.mivorio.dev710560.app762733.Audio277807.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            plFilter.addAction("com.mivorio.dev710560.app762733.Audio277807.PlaylistManager.broadcast.PLAYLIST_SAVED");
            plFilter.addAction("com.mivorio.dev710560.app762733.Audio277807.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            plFilter.addAction("com.mivorio.dev710560.app762733.Audio277807.PlaylistManager.broadcast.ERROR");
            plFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new Audio277807.PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.registerReceiver(this.playlistReceiver, plFilter);
            }
        }

        this.updateSeekBar();
    }

    @Override
    protected void onStop() {
        // Saves the playlist unless the manager is already saving, stops the metadata pass,
        // unbinds, and unregisters all three receivers.
        super.onStop();
        if (this.playlistExpandable && !Audio277807_PlaylistManager.isSaving(this)) {
            this.savePlaylist();
        }

        if (this.metadataTask != null) {
            this.metadataTask.cancel(true);
            this.metadataTask = null;
        }

        // The unbind happens while connected or once a bind was requested. Both flags reset, so
        // onStart binds again.
        final boolean wasRequested = this.bindRequested;
        if (this.serviceBound || wasRequested) {
            this.unbindService(this.playerConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }

        if (this.cacheServiceBound || wasRequested) {
            this.unbindService(this.cacheConnection);
            this.cacheServiceBound = false;
        }

        if (this.audioServiceReceiver != null) {
            this.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.ringtoneReceiver != null) {
            this.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if (this.playlistReceiver != null) {
            this.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        // The cached title and seek bar views are dropped so the next updateSeekBar looks them up
        // again and resets the title. The refresh progress view is also removed.
        this.trackTitleView = null;
        this.seekBar = null;
        this.hideRefreshButton();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        if (color != -1) {
            this.toolbarColor = color;
            LinearLayout controls = (LinearLayout) this.findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }

        this.applyToolbarColor(textColor);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Builds the share text from title, artist, album, year and stream URL, then wraps a non-empty
     * result in the "listening to" string. For example, title "Song", artist "A" and year "1999"
     * give "Song (A, 1999)". An item with a stream URL gets " " plus the URL appended.
     */
    private String formatItemTitle(AudioItem item) {
        String title = "";
        if (item != null) {
            title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    title = title + " (";
                    if (hasArtist) {
                        title = title + artist;
                        if (hasAlbum) {
                            title = title + ", " + album;
                        }

                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasAlbum) {
                        title = title + album;
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasYear) {
                        title = title + year;
                    }

                    title = title + ")";
                }

                if (item.isShareableLink()) {
                    if (title.length() > 0) {
                        title = title + " ";
                    }

                    title = title + item.url;
                }
            } else {
                // With no title, the share text falls back to the item's URL, or to an empty
                // string when there is none.
                String url = item.url;
                if (url != null && url.length() > 0) {
                    title = item.url;
                } else {
                    title = "";
                }
            }
        }

        // Only a non-empty title passes through the format string; an empty one is returned as is.
        return title.length() > 0 ? this.getString(R.string.listening_to, title) : title;
    }

    /**
     * Stores the pending request and checks WRITE_EXTERNAL_STORAGE, where 0 is PERMISSION_GRANTED.
     * If it is granted, the ringtone service starts at once and the pending fields are cleared. If
     * not, a rationale dialog or the system prompt runs first, and onRequestPermissionsResult
     * finishes the work.
     */
    private void setItemSound(int itemType, int itemPosition) {
        this.pendingRequestType = itemType;
        this.pendingItemPosition = itemPosition;
        int permissionCheck = ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE");
        if (permissionCheck != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showPermissionDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // -2 is BUTTON_NEGATIVE and -1 is BUTTON_POSITIVE. Only the positive
                        // button goes on to request the permission, and every other outcome clears
                        // the pending request.
                        switch(which) {
                            case -2:
                                Audio277807.this.pendingRequestType = -1;
                                Audio277807.this.pendingItemPosition = -1;
                                break;
                            case -1:
                                ActivityCompat.requestPermissions(Audio277807.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio277807.this.pendingRequestType);
                                break;
                            default:
                                Audio277807.this.pendingRequestType = -1;
                                Audio277807.this.pendingItemPosition = -1;
                        }

                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio277807.this.pendingRequestType = -1;
                        Audio277807.this.pendingItemPosition = -1;
                    }
                });
            } else {
                // the request type doubles as the permission request code
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, itemType);
            }
        } else {
            // Sound types 1 and 2 pass through unchanged, and type 3 becomes mode 4. Any other
            // type starts nothing.
            switch(itemType) {
                case 1:
                    this.startSetRingtoneService(itemPosition, 1);
                    break;
                case 2:
                    this.startSetRingtoneService(itemPosition, 2);
                    break;
                case 3:
                    this.startSetRingtoneService(itemPosition, 4);
                    break;
                default:
                    break;
            }

            this.pendingRequestType = -1;
            this.pendingItemPosition = -1;
        }
    }

    /**
     * True when the bound service holds a playlist that isSamePlaylist judges equal to this one.
     * Many control and broadcast paths depend on this check.
     */
    private boolean isPlayingCurrentPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * The checks run in order: external storage mounted, playlist present, valid row, not a live
     * stream, and telephony when mode 1 (ringtone) is asked for. Each failure shows its own toast.
     * When all pass, the item, audio folder and mode go to SetRingtoneService.
     */
    private void startSetRingtoneService(int position, int mode) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem item = null;
                if (this.playlist.isValidIndex(position)) {
                    item = this.playlist.getItem(position);
                }

                if (item != null) {
                    if (item.streamType.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getSoundTypeName(mode)), Toast.LENGTH_LONG).show();
                    } else if (!this.hasTelephony() && mode == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                        ringtoneIntent.putExtra("com.mivorio.dev710560.app762733.SetRingtoneService.AUDIO_ITEM", item);
                        ringtoneIntent.putExtra("com.mivorio.dev710560.app762733.SetRingtoneService.AUDIO_FOLDER", this.playlist.audioFolder);
                        ringtoneIntent.putExtra("com.mivorio.dev710560.app762733.SetRingtoneService.RINGTONE_TYPE", mode);
                        this.startService(ringtoneIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeName(mode)), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Turns modes 1, 2 and 4 into the ringtone, notification and alarm names. Any other value
     * throws IllegalArgumentException, so callers must map request type 3 to 4 first.
     */
    private String getSoundTypeName(int mode) {
        String typeName;
        switch(mode) {
            case 1:
                typeName = this.getString(R.string.ringtone);
                break;
            case 2:
                typeName = this.getString(R.string.notification_sound);
                break;
            case 4:
                typeName = this.getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + mode);
        }

        return typeName;
    }

    /**
     * A missing TelephonyManager counts as telephony being present. Otherwise any phone type other
     * than 0 (PHONE_TYPE_NONE) counts.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    /**
     * Looks up the seek bar again each call. It is enabled only while the service is playing this
     * playlist: then its max is the track duration, the time labels are filled, the progress
     * updater starts if playing, and user drags become seeks.
     */
    private void updateSeekBar() {
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && this.isPlayingCurrentPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.hasCurrentTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title is set from the service only when the title view is not cached.
                    // That happens after onStop or playTrackAt, which is how those paths get the
                    // new title.
                    if (this.trackTitleView == null) {
                        this.setTrackTitle(this.audioService.getCurrentTrackTitle());
                    }

                    int currentPosition = this.audioService.getCurrentPosition();
                    if (currentPosition != -1) {
                        this.seekBar.setProgress(currentPosition);
                        this.setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        this.seekBar.setProgress(0);
                        this.setCurrentTimeText("0:00");
                    }

                    int duration = this.audioService.getDuration();
                    if (duration != -1) {
                        this.setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        this.setTotalTimeText("0:00");
                    }

                    // The updater starts here and keeps itself going. After this it depends on
                    // progressUpdater seeing isPlaying.
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }

                // A new listener is attached on each call. Only user-made changes seek, and the
                // seek reaches the service only while it still plays this playlist, though the
                // label always follows the drag.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && Audio277807.this.audioService != null) {
                            if (Audio277807.this.isPlayingCurrentPlaylist()) {
                                Audio277807.this.audioService.seekTo(progress);
                            }

                            Audio277807.this.setCurrentTimeText(TimeFormatter.format(progress));
                        }

                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                this.updatePlayPauseButtons(this.audioService.isPlaying());
            } else {
                this.seekBar.setEnabled(false);
            }
        }

    }

    /**
     * The view is looked up lazily and cached. If the layout has no such view, the text is
     * dropped.
     */
    private void setCurrentTimeText(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }

        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }

    }

    private void setTotalTimeText(String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }

        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * statusText is updated before the view lookup, so the title survives recreation even when the
     * view is missing.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }

        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }

    }

    /**
     * The playlist is passed to the manager through its static current-playlist setter before the
     * SAVE intent starts. The order matters because the intent carries only the file name.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.mivorio.dev710560.app762733.Audio277807.PlaylistManager.action.SAVE", null, this, Audio277807_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev710560.app762733.PlaylistManager.extra.FILENAME", "Audio277807_playlist.json");
        Audio277807_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(saveIntent);
    }

    /**
     * One click listener serves both buttons and tells them apart by the which argument. Closing
     * the dialog any other way runs cancelListener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        (new android.support.v7.app.AlertDialog.Builder(this)).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * -1 means the primary color comes from the toolbar theme. secondaryColor is the theme's tint
     * of the primary, or the primary itself when no theme attribute resolves. The primary goes on
     * the buttons and time and title text, and the secondary on the shuffle and repeat indicators.
     */
    private void applyToolbarColor(int color) {
        if (color == -1) {
            int themeAttr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeAttr != 0) {
                this.primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeAttr));
            }
        } else {
            this.primaryColor = color;
        }

        this.secondaryColor = this.primaryColor;
        int themeAttr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeAttr != 0) {
            this.secondaryColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, themeAttr), this.primaryColor);
        }

        ImageView playButton = (ImageView) this.findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView) this.findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) this.findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(this.primaryColor);
        }

        TextView currentTime = (TextView) this.findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(this.primaryColor);
        }

        ImageView prevButton = (ImageView) this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextButton = (ImageView) this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIndicator = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIndicator = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView) this.findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(this.primaryColor);
        }

    }

    /**
     * Asks the manager to load the playlist file. maxAge is passed on, so a file older than that
     * many milliseconds can be refused, which leads to the NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAge) {
        Intent loadIntent = new Intent("com.mivorio.dev710560.app762733.Audio277807.PlaylistManager.action.LOAD", null, this, Audio277807_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev710560.app762733.PlaylistManager.extra.FILENAME", "Audio277807_playlist.json");
        loadIntent.putExtra("com.mivorio.dev710560.app762733.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        this.startService(loadIntent);
    }

    /**
     * Saves the first fully visible row (-1, for an empty list, becomes 0) and, when a playlist
     * exists, its player state name and current index. commit writes synchronously before onPause
     * or the refresh continues.
     */
    private void savePlaybackState() {
        if (this.layoutManager != null) {
            int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }

        }
    }

    /**
     * If the menu item exists, the refresh progress layout goes on it now. If not,
     * progressWhenReady is set so onCreateOptionsMenu can apply it later.
     */
    private void showRefreshButton() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.refresh_progress);
            this.progressWhenReady = false;
        } else {
            this.progressWhenReady = true;
        }

    }

    /**
     * Clears the action view and any deferred progress request.
     */
    private void hideRefreshButton() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, (View) null);
        }

        this.progressWhenReady = false;
    }

    /**
     * Reads "REPEAT_MODE", defaulting to OFF. valueOf throws on a stored name that is not a
     * RepeatMode. The playlist, service and OFF fallbacks apply only when the preferences object
     * is null.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = this.getSharedPreferences("com.mivorio.dev710560.app762733.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Reads "PLAYLIST_MODE", defaulting to SEQUENTIAL. It is read the same way as repeat mode,
     * with the same fallback order.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = this.getSharedPreferences("com.mivorio.dev710560.app762733.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Attaches a new adapter or gives the current one the new playlist, scrolls to the saved
     * listIndex, and handles a pending refresh.
     */
    private void setupRecyclerView() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio277807));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }

            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(listIndex);
                }
            }

            if (this.pendingRefresh && this.playlist != null && this.audioService != null) {
                boolean isSameList = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                // A pending refresh starts track 0 when the service is stopped, or when it is
                // paused on a different playlist. A pause on this same playlist is left alone.
                if (this.audioService.isStopped() || this.audioService.isPaused() && !isSameList) {
                    this.playTrackAt(0);
                }

                this.pendingRefresh = false;
            }
        }

    }

    /**
     * Sets the playlist's current index first, then plays through the service only if the adapter
     * has an item at that position and the service is bound. An unbound service is bound with the
     * same play intent, and updateSeekBar runs only when already bound.
     */
    private void playTrackAt(int position) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem currentItem = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        if (currentItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setAutoPlay(false);
            Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            playIntent.putExtra("com.mivorio.dev710560.app762733.extra.TRACK_INDEX", position);
            this.startService(playIntent);
            // Clearing the cached title view makes the next updateSeekBar replace the title with
            // the new track's.
            this.trackTitleView = null;
            if (!this.serviceBound) {
                this.bindRequested = true;
                this.bindService(playIntent, this.playerConnection, 1);
            } else {
                this.updateSeekBar();
            }

        }
    }

    /**
     * Builds a playlist with only the storage key, modes and owner set and hands it to the manager
     * through the static setter. The resource array ids and the file name travel as extras, and
     * SAVE_AFTER_EXPANDING asks for the result to be written out. Refresh progress shows until the
     * EXPANDED or ERROR broadcast arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev710560.app762733.Audio277807.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio277807_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.storageKey = "Audio277807/playlist_762733_710560_277807";
        expander.createMode = Playlist.PlaylistCreateMode.AUTOMATIC;
        expander.shuffleMode = this.loadShuffleMode();
        expander.repeatMode = this.loadRepeatMode();
        expander.ownerClassName = this.getClass().getName();
        Playlist plist = expander.build();
        Audio277807_PlaylistManager.setCurrentPlaylist(plist);
        intent.putExtra("com.mivorio.dev710560.app762733.PlaylistManager.extra.FILES_RES_ID", R.array.Audio277807_track_files);
        intent.putExtra("com.mivorio.dev710560.app762733.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio277807_track_titles);
        intent.putExtra("com.mivorio.dev710560.app762733.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio277807_track_descriptions);
        intent.putExtra("com.mivorio.dev710560.app762733.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio277807_track_types);
        intent.putExtra("com.mivorio.dev710560.app762733.PlaylistManager.extra.FILENAME", "Audio277807_playlist.json");
        intent.putExtra("com.mivorio.dev710560.app762733.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.showRefreshButton();
    }

    /**
     * SHUFFLE keeps whatever drawable the button has and tints it with the primary color.
     * SEQUENTIAL and any other mode reset the shuffle icon and use the secondary color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffle = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            switch(shuffleMode) {
                case SEQUENTIAL:
                    shuffle.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffle.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffle.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
            }
        }

    }

    /**
     * ONE_TRACK uses the repeat-one icon and ALL_TRACKS the plain repeat icon, both tinted
     * primary. OFF and any other mode use the plain icon tinted secondary.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeat = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            switch(repeatMode) {
                case OFF:
                    repeat.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeat.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeat.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeat.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    // The second setColorFilter call replaces the first, so ALL_TRACKS ends up
                    // tinted with primaryColor in SRC_IN mode.
                    repeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeat.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeat.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
            }
        }

    }

    /**
     * Sets the mode on the local playlist and shuffles it. The service's playlist gets the same
     * mode and is shuffled only when it is a different instance, so a shared instance is shuffled
     * once. Then the indicator is updated, the mode is stored, and a toast shows if text was
     * given.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist != null ? !servicePlaylist.isSameInstance(this.playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }

        this.updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = this.getSharedPreferences("com.mivorio.dev710560.app762733.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            this.showToast(toastText);
        }

    }

    /**
     * Applies the mode to the service and the local playlist, redraws the indicator, and stores
     * the name under "REPEAT_MODE" so loadRepeatMode returns it from now on.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }

        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }

        this.updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = this.getSharedPreferences("com.mivorio.dev710560.app762733.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            this.showToast(toastText);
        }

    }

    /**
     * Null or empty text is ignored, and the cached toast gets its text replaced before show.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultIntent) {
        // Request code 50 is the write-settings screen opened by requestWriteSettingsAndSet. If
        // the grant is now present, setItemSound runs again with the pending request. Otherwise
        // the request is dropped. super is called for every code.
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingRequestType != -1 && this.pendingItemPosition != -1) {
                    this.setItemSound(this.pendingRequestType, this.pendingItemPosition);
                }
            } else {
                this.pendingRequestType = -1;
                this.pendingItemPosition = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, resultIntent);
    }

    /**
     * Keeps the request, then asks whether to open the system MANAGE_WRITE_SETTINGS screen for
     * this package. The result comes back to onActivityResult with code 50, and declining clears
     * the pending request.
     */
    private void requestWriteSettingsAndSet(int requestType, int itemPosition) {
        this.pendingRequestType = requestType;
        this.pendingItemPosition = itemPosition;
        this.showPermissionDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch(which) {
                    case -2:
                        Audio277807.this.pendingRequestType = -1;
                        Audio277807.this.pendingItemPosition = -1;
                        break;
                    case -1:
                        Intent require = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        require.setData(Uri.parse("package:com.mivorio.dev710560.app762733"));
                        Audio277807.this.startActivityForResult(require, 50);
                        break;
                    default:
                        Audio277807.this.pendingRequestType = -1;
                        Audio277807.this.pendingItemPosition = -1;
                }

            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                Audio277807.this.pendingRequestType = -1;
                Audio277807.this.pendingItemPosition = -1;
            }
        });
    }

    /**
     * Before API 23 there is no runtime write-settings grant, so writing counts as allowed.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < 23 || Settings.System.canWrite(this);
    }

    /**
     * The pause button shows, and play hides, only when playback is on and the service is playing
     * this playlist. Otherwise play is VISIBLE (0) and pause is GONE (8).
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean show = !isPlaying || !this.isPlayingCurrentPlaylist() ? false : true;
        int visibility;
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            if (show) {
                this.playButton.setVisibility(8);
            } else {
                this.playButton.setVisibility(0);
            }
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            visibility = show ? 0 : 8;
            this.pauseButton.setVisibility(visibility);
        }

    }

    /**
     * With real info, the title becomes the item title, two line separators and the song title
     * when one exists. The status block lists online or offline and the listener, peak, max and
     * bitrate lines. Empty info leaves the item title and no status. Artist, album and year are
     * always blanked, so those sections hide, and the description comes from the item.
     */
    private void fillTrackInfo(AudioItem item, TrackInfoResult info) {
        if (info != null && info != TrackInfoResult.empty()) {
            String separator = System.getProperty("line.separator");
            if (info.getSongTitle().length() > 0) {
                this.trackInfoTitle = item.title + separator + separator + info.getSongTitle();
            } else {
                this.trackInfoTitle = item.title;
            }

            this.trackInfoShoutcast = (info.streamStatus != 0 ? this.getString(R.string.metadata_status_online) : this.getString(R.string.metadata_status_offline)) + separator + this.getString(R.string.metadata_current_listeners, new Object[]{info.currentListeners, info.uniqueListeners}) + separator + this.getString(R.string.metadata_peak_listeners, new Object[]{info.peakListeners}) + separator + this.getString(R.string.metadata_max_listeners, new Object[]{info.maxListeners}) + separator + this.getString(R.string.metadata_bitrate, new Object[]{info.bitrate});
        } else {
            this.trackInfoTitle = item.title;
            this.trackInfoShoutcast = "";
        }

        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    /**
     * Clears the fetch state right away. The dialog switch is posted to the handler, so it runs on
     * the UI thread even when results arrive elsewhere: progress dialog 3 is removed, the fields
     * are filled, scroll resets to 0, and dialog 2 opens.
     */
    void showTrackInfo(final AudioItem item, final TrackInfoResult info) {
        this.trackInfoTask = null;
        this.trackInfoItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio277807.this.removeDialog(3);
                    Audio277807.this.fillTrackInfo(item, info);
                    Audio277807.this.trackInfoScrollY = 0;
                    Audio277807.this.showingTrackInfo = true;
                    Audio277807.this.showDialog(2);
                    Audio277807.this.isDifferentFromLastBad(item.url);
                }
            });
        }

    }

    /**
     * A null URL returns false, so a live stream with no URL also skips the fetch and shows empty
     * info.
     */
    private boolean isDifferentFromLastBad(String url) {
        return url != null && !url.equals(this.lastBadHtml);
    }

    /**
     * The cache service's string value for the URL is treated as a file path, and the result is
     * whether that file exists. A null or empty URL, or no cache service, gives false.
     */
    private boolean cacheFileExists(String url) {
        return this.audioCacheService != null && url != null && url.length() > 0 && new File(this.audioCacheService.getStringValue(url)).exists();
    }

    /**
     * Brings a newly loaded playlist in line with the service before handing it over. If the
     * service holds a different list, the method returns and nothing changes. If it holds the same
     * list as a different instance, the new list's current index is found from the service's
     * current item, first by item and then by URI. The service's playback state is then copied in.
     */
    private void updateAudioService(Playlist playlist) {
        if (this.audioService != null && playlist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.isLoggingEnabled();
                if (!servicePlaylist.isSameInstance((Object) this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(playlist)) {
                        return;
                    }

                    int currentIndex = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only when its item at that index is the track
                    // the service reports. Otherwise the current item is searched in the new
                    // playlist, and -1 means not found, which leaves the index alone.
                    if (currentIndex == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(currentIndex), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = playlist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = playlist.indexOfUri(currentItem.url);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }

                    if (playlist.isValidIndex(currentIndex)) {
                        playlist.setCurrentIndex(currentIndex);
                    }
                }

                playlist.playerState = this.audioService.getPlaybackState();
            }

            this.audioService.setPlaylist(playlist);
            this.audioService.startIndex = 0;
        }

    }

    /**
     * Runs once over every playlist item off the UI thread. It syncs cache flags and states with
     * what the service is doing and returns true when anything was written, so onPostExecute knows
     * to redraw the rows.
     */
    final class MetadataTask extends AsyncTask {
        Audio277807 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean res;
            final Playlist playlist = this.activity.playlist;
            final AudioService audioService = this.activity.audioService;
            final AudioCacheService audioCacheService = this.activity.audioCacheService;
            if (playlist != null && audioCacheService != null) {
                boolean deleteOnClean = CachePreferences.isCacheEnabled();
                boolean wifiOnlyDownload = CachePreferences.isAutoDownloadEnabled();
                if (audioService != null) {
                    boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    AudioItem currentItem = isCurrentPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    res = false;

                    // The loop checks isCancelled on each item, so a newer pass started by a state
                    // change stops this one partway.
                    for(int i = 0; i < count && !this.isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String url = item.url;
                            boolean current = item.isSameTrack(currentItem);
                            if (audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = audioCacheService.getItem(url);
                                // The downloaded flag is cleared when isCacheEnabled is false, or
                                // when the cached file is missing. A flag is kept only when both
                                // hold.
                                if (cacheItem.downloaded && !(deleteOnClean && this.activity.cacheFileExists(url))) {
                                    audioCacheService.putBoolean(url, false);
                                    res = true;
                                }

                                CacheItem.CacheItemState state = cacheItem.state;
                                // With isAutoDownloadEnabled on, QUEUED items that can be
                                // downloaded and are not live are sent to download.
                                if (wifiOnlyDownload && state == CacheItem.CacheItemState.QUEUED) {
                                    if (item.isDownloadable() && !item.streamType.isLiveStream()) {
                                        audioCacheService.download(item.url, false, false);
                                    }
                                } else if ((state == CacheItem.CacheItemState.PLAYING || state == CacheItem.CacheItemState.STREAMING) && (!isCurrentPlaylist || !current)) {
                                    audioCacheService.putItem(url, CacheItem.CacheItemState.STOPPED);
                                    res = true;
                                }
                            }

                            // The service's current track is marked STREAMING or PLAYING while
                            // playing, or PAUSED while paused. A stopped current track keeps
                            // whatever state the earlier steps left.
                            if (isCurrentPlaylist && current) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        audioCacheService.putItem(url, CacheItem.CacheItemState.STREAMING);
                                        res = true;
                                    } else {
                                        audioCacheService.putItem(url, CacheItem.CacheItemState.PLAYING);
                                        res = true;
                                    }
                                } else if (audioService.isPaused()) {
                                    audioCacheService.putItem(url, CacheItem.CacheItemState.PAUSED);
                                    res = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound player service, only the downloaded flags are checked.
                    int count = playlist.size();
                    res = false;

                    for(int i = 0; i < count && !this.isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String url = item.url;
                            if (audioCacheService.hasItem(url) && audioCacheService.getItem(url).downloaded && !(deleteOnClean && this.activity.cacheFileExists(url))) {
                                audioCacheService.putBoolean(url, false);
                                res = true;
                            }
                        }
                    }
                }
            } else {
                if (playlist != null) {
                    AudioCacheService cache = audioCacheService;
                }

                res = false;
            }

            return new Boolean(res);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean updateList = (Boolean) result;
            // Rows are redrawn only when this pass changed something and was not cancelled. The
            // activity's RecyclerView may already be gone.
            if (!this.isCancelled() && updateList && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        }
    }

    /**
     * Acts only while the service is playing this activity's playlist, and broadcasts for other
     * playlists are ignored. The state, position, now-playing text and error actions each update
     * their own part of the controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Audio277807.this.isPlayingCurrentPlaylist()) {
                if ("com.mivorio.dev710560.app762733.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.mivorio.dev710560.app762733.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev710560.app762733.extra.PLAYER_TYPE", 0);
                    // The STATE extra must be a PlaybackState constant name; valueOf throws
                    // otherwise.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                    switch(state) {
                        // Preparing shows the new title and the pause button, stops blinking, and
                        // resets progress and time to zero before the track starts.
                        case Preparing:
                            if (Audio277807.this.audioService != null) {
                                Audio277807.this.setTrackTitle(Audio277807.this.audioService.getCurrentTrackTitle());
                            }

                            Audio277807.this.updatePlayPauseButtons(true);
                            if (Audio277807.this.blinkTimer != null && Audio277807.this.currentTimeView != null) {
                                Audio277807.this.blinkTimer.stop();
                                Audio277807.this.currentTimeView.setVisibility(0);
                            }

                            if (Audio277807.this.seekBar != null) {
                                Audio277807.this.seekBar.setProgress(0);
                            }

                            Audio277807.this.setCurrentTimeText("0:00");
                            break;
                        // Stopped resets progress and time, shows play, stops blinking, and clears
                        // the title unless it already reads no_track.
                        case Stopped:
                            if (Audio277807.this.seekBar == null) {
                                Audio277807.this.seekBar = (SeekBar) Audio277807.this.findViewById(R.id.seekbar);
                            }

                            if (Audio277807.this.seekBar != null) {
                                Audio277807.this.seekBar.setProgress(0);
                            }

                            Audio277807.this.setCurrentTimeText("0:00");
                            Audio277807.this.updatePlayPauseButtons(false);
                            if (Audio277807.this.blinkTimer != null && Audio277807.this.currentTimeView != null) {
                                Audio277807.this.blinkTimer.stop();
                                Audio277807.this.currentTimeView.setVisibility(0);
                            }

                            if (Audio277807.this.statusText != null && !Audio277807.this.statusText.equals(Audio277807.this.getString(R.string.no_track))) {
                                Audio277807.this.setTrackTitle("");
                            }
                            break;
                        // Playing calls updateSeekBar, which sets the new duration and starts the
                        // once-a-second progress updater.
                        case Playing:
                            Audio277807.this.updateSeekBar();
                            Audio277807.this.updatePlayPauseButtons(true);
                            if (Audio277807.this.blinkTimer != null && Audio277807.this.currentTimeView != null) {
                                Audio277807.this.blinkTimer.stop();
                                Audio277807.this.currentTimeView.setVisibility(0);
                            }
                            break;
                        case Paused:
                            Audio277807.this.updatePlayPauseButtons(false);
                            if (Audio277807.this.blinkTimer != null) {
                                Audio277807.this.blinkTimer.start();
                            }
                            break;
                        default:
                            break;
                    }

                    // Each state change starts a new metadata pass and redraws the rows, so cache
                    // state badges follow playback.
                    if (Audio277807.this.metadataTask != null) {
                        Audio277807.this.metadataTask.cancel(true);
                    }
                    Audio277807.this.metadataTask = new MetadataTask();
                    Audio277807.this.metadataTask.activity = Audio277807.this;
                    Audio277807.this.metadataTask.execute();

                    RecyclerView.Adapter adapter = Audio277807.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev710560.app762733.broadcast.POSITION_CHANGED".equals(action)) {
                    // A position broadcast moves the seek bar and the time label together, using
                    // SEEK_POSITION or 0 if missing.
                    if (Audio277807.this.seekBar != null) {
                        int position = intent.getIntExtra("com.mivorio.dev710560.app762733.extra.SEEK_POSITION", 0);
                        Audio277807.this.seekBar.setProgress(position);
                        Audio277807.this.setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.mivorio.dev710560.app762733.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // Empty text becomes the no_track string. Non-empty text is blanked while the
                    // service is stopped, unless the title already reads no_track.
                    String title = intent.getStringExtra("com.mivorio.dev710560.app762733.extra.NOW_PLAYING_TEXT");
                    if (title != null && title.length() != 0) {
                        if (Audio277807.this.audioService != null && Audio277807.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && Audio277807.this.statusText != null && !Audio277807.this.statusText.equals(Audio277807.this.getString(R.string.no_track))) {
                            title = "";
                        }
                    } else {
                        title = Audio277807.this.getString(R.string.no_track);
                    }

                    Audio277807.this.setTrackTitle(title);
                } else if (!"com.mivorio.dev710560.app762733.broadcast.TRACK_CHANGED".equals(action) && "com.mivorio.dev710560.app762733.broadcast.ERROR".equals(action)) {
                    String messageKey = intent.getStringExtra("com.mivorio.dev710560.app762733.extra.ERROR_MESSAGE");
                    if (messageKey != null) {
                        Audio277807.this.setTrackTitle(messageKey);
                    }
                }
            }

        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev710560.app762733.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev710560.app762733.SetRingtoneService.ERROR".equals(action);
            }

        }
    }

    /**
     * Takes playlists from Audio277807_PlaylistManager. LOADED and EXPANDED swap in the new list
     * and sync it to the service and the view, NOT_LOADED starts an expansion, and an ERROR with
     * ERROR_EXPANDING ends the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev710560.app762733.Audio277807.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // This is worked out before the playlist field is replaced. It is true when there
                // is no service, when the service holds no playlist, or when its playlist matches
                // the current local one.
                boolean isCurrentPlaylist = !(Audio277807.this.audioService == null || Audio277807.this.audioService.getPlaylist() != null && !Audio277807.this.audioService.getPlaylist().isSamePlaylist(Audio277807.this.playlist));
                Playlist.RepeatMode repeatMode = Audio277807.this.loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio277807.this.loadShuffleMode();
                Playlist loadedList = Audio277807_PlaylistManager.getCurrentPlaylist();
                if (loadedList != null) {
                    // The loaded list gets the stored repeat and shuffle modes, so a file saved
                    // earlier cannot bring back old modes.
                    Audio277807.this.playlist = loadedList;
                    Audio277807.this.playlist.repeatMode = repeatMode;
                    Audio277807.this.playlist.shuffleMode = shuffleMode;
                    Audio277807.this.updateAudioService(Audio277807.this.playlist);
                    Audio277807.this.setupRecyclerView();
                    Audio277807.this.updateShuffleIndicator(Audio277807.this.loadShuffleMode());
                    Audio277807.this.updateRepeatIndicator(Audio277807.this.loadRepeatMode());
                    // The loaded list is saved back through the manager right after it is adopted.
                    Audio277807.this.savePlaylist();
                    if (isCurrentPlaylist) {
                        Audio277807.this.audioService.setPlaylist(Audio277807.this.playlist);
                        Audio277807.this.audioService.startIndex = 0;
                    }

                    Audio277807.this.updateSeekBar();
                    // If the service was paused on this playlist, the time display starts
                    // blinking, as onServiceConnected does.
                    if (Audio277807.this.audioService != null && Audio277807.this.isPlayingCurrentPlaylist() && Audio277807.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (Audio277807.this.blinkTimer != null) {
                            Audio277807.this.blinkTimer.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev710560.app762733.Audio277807.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // If the saved file could not be loaded, the playlist is rebuilt from resources,
                // and the EXPANDED broadcast follows.
                Audio277807.this.expandPlaylist();
            } else if ("com.mivorio.dev710560.app762733.Audio277807.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isCurrentPlaylist = !(Audio277807.this.audioService == null || Audio277807.this.audioService.getPlaylist() != null && !Audio277807.this.audioService.getPlaylist().isSamePlaylist(Audio277807.this.playlist));
                Playlist.RepeatMode repeatMode = Audio277807.this.loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio277807.this.loadShuffleMode();
                Playlist loadedList = Audio277807_PlaylistManager.getCurrentPlaylist();
                if (loadedList != null) {
                    Audio277807.this.playlist = loadedList;
                    Audio277807.this.playlist.repeatMode = repeatMode;
                    Audio277807.this.playlist.shuffleMode = shuffleMode;
                    Audio277807.this.updateAudioService(Audio277807.this.playlist);
                    Audio277807.this.setupRecyclerView();
                    Audio277807.this.updateShuffleIndicator(Audio277807.this.loadShuffleMode());
                    Audio277807.this.updateRepeatIndicator(Audio277807.this.loadRepeatMode());
                    if (isCurrentPlaylist) {
                        Audio277807.this.audioService.setPlaylist(Audio277807.this.playlist);
                        Audio277807.this.audioService.startIndex = 0;
                    }
                }

                // The refresh progress is removed after an expansion even when the manager
                // returned no playlist.
                Audio277807.this.hideRefreshButton();
            } else if (!"com.mivorio.dev710560.app762733.Audio277807.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.mivorio.dev710560.app762733.Audio277807.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusText = intent.getStringExtra("com.mivorio.dev710560.app762733.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    // The STATUS extra goes through PlaylistStatus.valueOf, so it must be a
                    // constant name. Only ERROR_EXPANDING changes the screen, by ending the
                    // refresh progress.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch(status) {
                        case ERROR_EXPANDING:
                            Audio277807.this.hideRefreshButton();
                            break;
                        default:
                            break;
                    }
                }
            }

        }
    }
}
