/*
 * A non-expandable playlist is built directly from resource arrays in onCreate. An expandable one
 * is requested from the playlist manager and arrives through PlaylistManagerReceiver, which stores
 * it, syncs it into the service and redraws the RecyclerView. Playback state comes back as
 * broadcasts to AudioServiceReceiver and is mirrored in the seek bar, time labels and play/pause
 * buttons, with the time label blinking while paused. Track info uses two managed dialogs:
 * showDialog(3) shows a progress dialog whose onPrepareDialog starts a lookup for
 * pendingTrackInfoItem, and the result fills the trackInfo fields before showDialog(2) draws them.
 * Bindings and receivers are set up in onStart and released in onStop, and CacheSyncTask
 * reconciles cache entries when the cache service connects and on each playback state change.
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
import android.media.AudioManager;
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
 * Audio screen for one fixed playlist. It drives AudioService by sending action intents and binds
 * to it to read state. It also asks Audio277816_PlaylistManager to load, expand and save the list
 * and listens for the results. A pendingPermissionType and pendingTrackIndex of -1 mean no sound
 * permission flow is running.
 */
public class Audio277816 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener {
    private static boolean sAutoStart;
    /**
     * Shared by every instance; isParentReachable asks it with the key "material".
     */
    private static ParentChecker sParentChecker;
    private int toolbarColor;
    /**
     * Last text given to setTrackTitle. It is saved as StatusText, restored in onCreate, and
     * compared with no_track to decide whether a stop or a new now-playing text blanks the title.
     */
    private String statusText;
    /**
     * Set from the binder in onServiceConnected and nulled only in onDestroy, so it can outlive
     * the binding; most controls do nothing while it is null.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * At most one sync is kept: each new CacheSyncTask cancels the previous one before it is
     * created, and onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Root view of dialog 2, inflated in onCreateDialog; onPrepareDialog fills its children and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the info text in dialog 2. It is reset to 0 for each new lookup, saved
     * while the dialog shows, and applied by a posted scrollTo in onPrepareDialog.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being looked up; non-null means dialog 3 is in progress. It is saved as
     * GettingTrackInfo, so a recreated screen restores it and onCreate loads with a zero max age.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Running lookup, kept so that cancelling dialog 3 or destroying the screen can cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Volatile, so a write made on any thread is seen by the main thread. hasNewHtml returns false
     * for a url equal to it, and onPrepareDialog then shows the empty result instead of starting a
     * TrackLoader.
     */
    volatile String lastBadHtml;
    /**
     * True when the track resources need expanding by the playlist manager; such a list is loaded
     * asynchronously, reloaded in onRestart and saved in onStop.
     */
    private boolean playlistExpandable;
    /**
     * While true, the next refreshPlaylistView or service connection may start track 0, and then
     * clears it; onCreate always resets it to false.
     */
    private boolean refreshPending;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Null until onCreateOptionsMenu runs, and also null when the menu has no refresh item because
     * the list is not expandable.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a request to show the refresh spinner made before refreshMenuItem existed;
     * onCreateOptionsMenu applies it, and it survives recreation as StartProgressWhenActionReady.
     */
    private boolean startProgressPending;
    /**
     * Whether the refresh menu item is kept; it is set only when the playlist is expandable.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 should be visible. The OK and cancel handlers clear it, it is saved
     * across recreation, and when true at create time it forces a zero max-age load.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private AudioCache cacheHelper;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Passed to NowPlayingHelper.getText to build share text when nothing else is available; it
     * starts at -1 and is not changed here.
     */
    int fallbackIconRes;
    /**
     * Request code 1, 2 or 3 (ringtone, notification, alarm) kept while a rationale dialog, the
     * permission prompt or the settings screen is open.
     */
    private int pendingPermissionType;
    /**
     * Track index that goes with pendingPermissionType and is read back by
     * onRequestPermissionsResult and onActivityResult.
     */
    private int pendingTrackIndex;
    /**
     * Read from PodcastPreferences on each onStart.
     */
    private PlayerType playerType;
    /**
     * Created lazily by showToast and reused, so each message goes through the same Toast.
     */
    private Toast toast;
    /**
     * Starts at a fixed color int; applyThemeColors replaces it from the toolbar theme or the
     * swatch color.
     */
    private int accentColor;
    /**
     * Tint for the shuffle and repeat icons; applyThemeColors derives it from accentColor.
     */
    private int iconTintColor;
    /**
     * Set once the audio service connects and cleared on disconnect or in onStop.
     */
    private boolean serviceBound;
    /**
     * Set as soon as bindService is called, before the connection arrives. onStart binds only when
     * this and serviceBound are both false, so one start does not bind twice.
     */
    private boolean serviceBindRequested;
    private boolean ringtoneEnabled;
    private boolean notificationSoundEnabled;
    private boolean alarmSoundEnabled;
    private boolean shareEnabled;
    private boolean shareMenuVisible;
    /**
     * Blink phase: the next blink tick shows the label when true and hides it when false.
     */
    private boolean lastBlinkVisible;
    /**
     * Created while the activity is constructed, which is on the main thread, so runnables posted
     * here touch views on the UI thread.
     */
    private final Handler handler;
    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation;
    private ServiceConnection serviceConnection;
    private ServiceConnection cacheServiceConnection;
    private BlinkRunnable blinkTimer;
    private Runnable progressUpdater;

    /**
     * Every -1 here means "none": no fallback icon, no permission type and no track index pending.
     * PlayerType.STREAM holds until onStart reads the preference.
     */
    public Audio277816() {
        this.fallbackIconRes = -1;
        this.pendingPermissionType = -1;
        this.pendingTrackIndex = -1;
        this.playerType = PlayerType.STREAM;
        this.toast = null;
        this.accentColor = -536870913;
        this.iconTintColor = -536870913;
        this.serviceBound = false;
        this.serviceBindRequested = false;
        this.ringtoneEnabled = false;
        this.notificationSoundEnabled = false;
        this.alarmSoundEnabled = false;
        this.shareEnabled = true;
        this.shareMenuVisible = true;
        this.lastBlinkVisible = false;
        this.handler = new Handler();
        this.lastRotation = -1;
        this.serviceConnection = new ServiceConnection() {
            // Runs on the main thread once bindService succeeds. It reads the service from the
            // binder, draws the controls and reconciles the two playlists.
            @Override
            public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                Audio277816.this.audioService = (AudioService)((ServiceBinder)iBinder).serviceReference.get();
                Audio277816.this.serviceBound = true;
                // Draws the seek bar, times and play/pause buttons from the just-bound service.
                Audio277816.this.updateSeekBar();
                // A service that is already paused gets the blinking time label right away.
                if(Audio277816.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if(Audio277816.this.blinkTimer != null) {
                        Audio277816.this.blinkTimer.start();
                    }
                }

                // If the service already holds an equal playlist, its own object is adopted so
                // this list shows the service's index and state. If the service has an empty list
                // or none, it receives this screen's list instead.
                if(Audio277816.this.playlist != null && Audio277816.this.audioService != null) {
                    Playlist servicePlaylist = Audio277816.this.audioService.getPlaylist();
                    if(servicePlaylist != null && servicePlaylist.size() != 0) {
                        if(Audio277816.this.playlist.isSamePlaylist(servicePlaylist)) {
                            Audio277816.this.playlist = servicePlaylist;
                            // Each hand-over in this callback pairs the playlist with startIndex 0
                            // and autoplay off.
                            Audio277816.this.audioService.startIndex = 0;
                            Audio277816.this.audioService.setAutoPlay(false);
                            PlaylistAdapter adapter = (PlaylistAdapter)Audio277816.this.recyclerView.getAdapter();
                            if(adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    } else {
                        Audio277816.this.audioService.setPlaylist(Audio277816.this.playlist);
                        Audio277816.this.audioService.startIndex = 0;
                        Audio277816.this.audioService.setAutoPlay(false);
                    }

                    // A refresh that was waiting for the service starts track 0 now and is then
                    // consumed.
                    if(Audio277816.this.refreshPending) {
                        Audio277816.this.playTrack(0);
                        Audio277816.this.refreshPending = false;
                    }
                }

                // The indicators come from the saved preferences, not from the service.
                Audio277816.this.updateShuffleIndicator(Audio277816.this.getSavedShuffleMode());
                Audio277816.this.updateRepeatIndicator(Audio277816.this.getSavedRepeatMode());
            }

            @Override
            public final void onServiceDisconnected(ComponentName componentName) {
                // Only the flag is cleared; audioService keeps its reference until onDestroy,
                // which is why updateSeekBar also checks isPlayingThisPlaylist.
                Audio277816.this.serviceBound = false;
            }
        };
        this.cacheServiceConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                Audio277816.this.audioCacheService = (AudioCacheService)((ServiceBinder)iBinder).serviceReference.get();
                Audio277816.this.cacheServiceBound = true;
                // Points the cache service at this screen's cache file before any sync reads it.
                Audio277816.this.audioCacheService.switchCache("Audio277816_cache.dat");
                // Cancelling first keeps a single CacheSyncTask alive.
                if(Audio277816.this.cacheSyncTask != null) {
                    Audio277816.this.cacheSyncTask.cancel(true);
                }
                Audio277816.this.cacheSyncTask = new CacheSyncTask();
                // The task reads its fields from activity in doInBackground, so this must be set
                // before execute.
                Audio277816.this.cacheSyncTask.activity = Audio277816.this;
                Audio277816.this.cacheSyncTask.execute();
            }

            @Override
            public final void onServiceDisconnected(ComponentName componentName) {
                Audio277816.this.cacheServiceBound = false;
                // Dropping both references makes isCachedFile return false and the context menu
                // cache actions fall back to intents.
                Audio277816.this.cacheHelper = null;
                Audio277816.this.audioCacheService = null;
            }
        };
        // Toggles the current-time label on each BlinkRunnable tick. The label alternates between
        // VISIBLE (0) and INVISIBLE (4); INVISIBLE keeps its space, so the controls row does not
        // shift.
        this.blinkTimer = new BlinkRunnable(new Runnable() {
            @Override
            public final void run() {
                if(Audio277816.this.currentTimeView != null) {
                    if(Audio277816.this.lastBlinkVisible) {
                        Audio277816.this.currentTimeView.setVisibility(0);
                    } else {
                        Audio277816.this.currentTimeView.setVisibility(4);
                    }

                    Audio277816.this.lastBlinkVisible = !Audio277816.this.lastBlinkVisible;
                }

            }
        });
        // Polls the service once a second while it plays, moving the seek bar and time label and
        // then reposting itself on the seek bar. Once playback stops it is not reposted, and
        // updateSeekBar starts a new chain.
        this.progressUpdater = new Runnable() {
            @Override
            public final void run() {
                if(Audio277816.this.audioService != null) {
                    if(Audio277816.this.seekBar != null) {
                        int pos = Audio277816.this.audioService.getCurrentPosition();
                        // -1 means the service has no position. SeekBar clamps the -1 progress to
                        // its minimum, and the label shows 0:00.
                        if(pos != -1) {
                            Audio277816.this.seekBar.setProgress(pos);
                            Audio277816.this.setCurrentTime(TimeFormatter.format(pos));
                        } else {
                            Audio277816.this.seekBar.setProgress(pos);
                            Audio277816.this.setCurrentTime("0:00");
                        }

                        if(Audio277816.this.audioService.isPlaying()) {
                            Audio277816.this.seekBar.postDelayed(Audio277816.this.progressUpdater, 1000L);
                        }
                    }

                }
            }
        };
    }

    /**
     * True only when the cache service is bound, url is non-empty and the file at the service's
     * path for url exists. It touches the disk, and CacheSyncTask calls it from its background
     * thread.
     */
    private boolean isCachedFile(String url) {
        return this.audioCacheService != null && url != null && url.length() > 0 && new File(this.audioCacheService.getFilePath(url)).exists();
    }

    /**
     * Builds the share text for one item. For example, title "Song", artist "A" and year "1999"
     * give "Song (A, 1999)". Stream items with a title get " " plus their url appended. An item
     * without a title uses its url alone, or an empty string. A non-empty result is wrapped in
     * listening_to; an empty one is returned as it is.
     */
    private String buildNowPlayingText(AudioItem item) {
        String title = "";
        if(item != null) {
            title = item.title;
            if(title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Present parts are joined with ", " in artist, album, year order. For example,
                // title "Song" with only album "B" and year "2001" gives "Song (B, 2001)".
                if(hasArtist || hasAlbum || hasYear) {
                    String trackInfo = title + " (";
                    if(hasArtist) {
                        trackInfo = trackInfo + artist;
                        if(hasAlbum) {
                            trackInfo = trackInfo + ", " + album;
                        }

                        if(hasYear) {
                            trackInfo = trackInfo + ", " + year;
                        }
                    } else if(hasAlbum) {
                        trackInfo = trackInfo + album;
                        if(hasYear) {
                            trackInfo = trackInfo + ", " + year;
                        }
                    } else if(hasYear) {
                        trackInfo = trackInfo + year;
                    }

                    title = trackInfo + ")";
                }

                if(item.isShareableLink()) {
                    if(title.length() > 0) {
                        title = title + " ";
                    }

                    title = title + item.url;
                }
            } else {
                String url = item.url;
                if(url != null && url.length() > 0) {
                    title = item.url;
                } else {
                    title = "";
                }
            }
        }

        String nowPlayingText = title.length() > 0 ? this.getString(R.string.listening_to, new Object[]{title}) : title;
        return nowPlayingText;
    }

    /**
     * Stores the request first, so the rationale dialog, the permission result and
     * onActivityResult can find it later. If the permission is already granted, setAsSound runs at
     * once and the pending values reset. Otherwise the request code doubles as the permission
     * request code handled in onRequestPermissionsResult.
     */
    private void requestStoragePermission(int requestCode, int trackIndex) {
        this.pendingPermissionType = requestCode;
        this.pendingTrackIndex = trackIndex;
        // 0 is PackageManager.PERMISSION_GRANTED, so this branch runs when storage writing is not
        // yet allowed.
        if(ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            // After an earlier denial the system wants a rationale first. OK repeats the request;
            // cancel, other buttons and back drop it.
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                Audio277816.this.pendingPermissionType = -1;
                                Audio277816.this.pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // This reads the field, which still holds requestCode unless
                                // another request has replaced it in between.
                                ActivityCompat.requestPermissions(Audio277816.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio277816.this.pendingPermissionType);
                                break;
                            default:
                                Audio277816.this.pendingPermissionType = -1;
                                Audio277816.this.pendingTrackIndex = -1;
                        }

                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio277816.this.pendingPermissionType = -1;
                        Audio277816.this.pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            }
        } else {
            // Request codes 1, 2, 3 become sound types 1, 2, 4, because getSoundTypeName uses 4
            // for an alarm; for example, request 3 for track 5 calls setAsSound(5, 4).
            switch (requestCode) {
                case 1:
                    this.setAsSound(trackIndex, 1);
                    break;
                case 2:
                    this.setAsSound(trackIndex, 2);
                    break;
                case 3:
                    this.setAsSound(trackIndex, 4);
                    break;
                default:
                    break;
            }

            this.pendingPermissionType = -1;
            this.pendingTrackIndex = -1;
        }

    }

    /**
     * Asks the playlist manager service to load Audio277816_playlist.json, passing the caller's
     * max age. PlaylistManagerReceiver handles the PLAYLIST_LOADED or PLAYLIST_NOT_LOADED answer,
     * and the latter triggers expandPlaylist. Callers pass 86400000 ms, which is 24 hours, or 0.
     */
    private void loadPlaylistWithMaxAge(long maxAgeInMillisecs) {
        Intent intent = new Intent("com.mivorio.dev710560.app762733.Audio277816.PlaylistManager.action.LOAD", (Uri)null, this, Audio277816_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev710560.app762733.PlaylistManager.extra.FILENAME", "Audio277816_playlist.json");
        intent.putExtra("com.mivorio.dev710560.app762733.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMillisecs);
        this.startService(intent);
    }

    /**
     * Result path for live-stream lookups. The task and pending item are cleared at once, while
     * the fields and dialogs change in a Runnable posted to handler, so the UI work runs on the
     * main thread whichever thread calls this.
     */
    void showTrackInfo(final AudioItem item, final TrackInfoResult info) {
        this.trackInfoTask = null;
        this.pendingTrackInfoItem = null;
        if(this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio277816.this.removeDialog(3);
                    // An empty result is compared by reference with TrackInfoResult.empty(). It
                    // gets the same handling as null: the title alone and no stream block.
                    if(info != null && info != TrackInfoResult.empty()) {
                        String newLine = System.getProperty("line.separator");
                        if(info.getSongTitle().length() > 0) {
                            // With a song title the first field reads the item title, a blank line
                            // and the song title; with "\n" as separator, "Radio" and "Song" give
                            // "Radio\n\nSong".
                            Audio277816.this.trackInfoTitle = item.title + newLine + newLine + info.getSongTitle();
                        } else {
                            Audio277816.this.trackInfoTitle = item.title;
                        }

                        // A streamStatus of 0 reads as offline, and any other value as online.
                        String onlineStatus = info.streamStatus != 0?Audio277816.this.getString(R.string.metadata_status_online):Audio277816.this.getString(R.string.metadata_status_offline);
                        // Builds a five-line block: status, current and unique listeners, peak
                        // listeners, max listeners and bitrate, each from a formatted string
                        // resource.
                        Audio277816.this.trackInfoShoutcast = onlineStatus + newLine + Audio277816.this.getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)}) + newLine + Audio277816.this.getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(info.peakListeners)}) + newLine + Audio277816.this.getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(info.maxListeners)}) + newLine + Audio277816.this.getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(info.bitrate)});
                    } else {
                        Audio277816.this.trackInfoTitle = item.title;
                        Audio277816.this.trackInfoShoutcast = "";
                    }

                    // Stream lookups never fill artist, album or year, so those sections stay
                    // hidden in dialog 2.
                    Audio277816.this.trackInfoArtist = "";
                    Audio277816.this.trackInfoAlbum = "";
                    Audio277816.this.trackInfoYear = "";
                    Audio277816.this.trackInfoDescription = item.description;
                    Audio277816.this.trackInfoScrollY = 0;
                    Audio277816.this.showingTrackInfo = true;
                    Audio277816.this.showDialog(2);
                    Audio277816.this.hasNewHtml(item.url);
                }
            });
        }

    }

    /**
     * Called by the track-info helpers (Audio277816_TrackInfoDisplayListener and
     * Audio277816_TrackInfoRefresher) right after they remove dialog 3: the lookup is over, so
     * its task is dropped.
     */
    static void resetTrackInfo(Audio277816 audio) {
        audio.trackInfoTask = null;
    }

    /**
     * Called by the track-info helpers once the fields are set, so the new info opens at the top.
     */
    static void refreshTrackInfoFields(Audio277816 audio) {
        audio.trackInfoScrollY = 0;
    }

    /**
     * Called by the track-info helpers; with no item pending, onSaveInstanceState saves no
     * GettingTrackInfo.
     */
    static void updateTrackInfoState(Audio277816 audio) {
        audio.pendingTrackInfoItem = null;
    }

    /**
     * SHUFFLE only retints the button with the accent color. SEQUENTIAL and any other value set
     * the shuffle icon and the plain icon tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if(button != null) {
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(this.iconTintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(this.iconTintColor, PorterDuff.Mode.SRC_IN);
            }
        }

    }

    /**
     * Applies the mode to this screen's playlist and to the service's playlist, stores it under
     * PLAYLIST_MODE, updates the icon and shows the toast when one is given. A null or empty
     * message, as the menu items pass, shows nothing.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if(this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if(shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }

        Playlist audioPlaylist = null;
        if(this.audioService != null) {
            audioPlaylist = this.audioService.getPlaylist();
        }

        if(audioPlaylist != null) {
            audioPlaylist.shuffleMode = shuffleMode;
            if(shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean needsShuffle;
                // When both sides hold the same Playlist object it has already been shuffled
                // above, so it is not shuffled a second time. The service's list is shuffled when
                // it is a different object or when this screen has none.
                if(this.playlist != null) {
                    needsShuffle = !audioPlaylist.isSameInstance(this.playlist);
                } else {
                    needsShuffle = true;
                }

                if(needsShuffle) {
                    audioPlaylist.shuffle();
                }
            }
        }

        this.updateShuffleIndicator(shuffleMode);
        // commit writes synchronously, so getSavedShuffleMode reads the new value at once from the
        // same file and key.
        SharedPreferences sp = this.getSharedPreferences("com.mivorio.dev710560.app762733.AudioActivity", 0);
        if(sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if(editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if(toastMessage != null && toastMessage.length() > 0) {
            this.showToast(toastMessage);
        }

    }

    /**
     * ONE_TRACK uses the repeat-one icon. OFF and ALL_TRACKS share the plain repeat icon and
     * differ only by tint: accent for ALL_TRACKS, icon tint for OFF.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView)this.findViewById(R.id.indicator_repeat);
        if(imageView != null) {
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.iconTintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.iconTintColor, PorterDuff.Mode.SRC_IN);
            }
        }

    }

    /**
     * Unlike shuffle, the service gets the mode through setRepeatMode rather than its playlist
     * field; the mode is stored under REPEAT_MODE in the same preferences file.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if(this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }

        if(this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }

        this.updateRepeatIndicator(repeatMode);
        SharedPreferences sp = this.getSharedPreferences("com.mivorio.dev710560.app762733.AudioActivity", 0);
        if(sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if(editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if(toastMessage != null && toastMessage.length() > 0) {
            this.showToast(toastMessage);
        }

    }

    /**
     * Both buttons share confirmListener, which tells them apart by its which argument. Back or a
     * touch outside goes to cancelListener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener confirmListener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = (new AlertDialog.Builder(this)).setMessage(message).setPositiveButton(android.R.string.ok, confirmListener).setNegativeButton(android.R.string.cancel, confirmListener).setOnCancelListener(cancelListener);
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Callers pass whether playback is running. Pause shows and play is GONE (8) only when that is
     * true and the service holds this list; otherwise play shows. Both buttons are looked up
     * lazily and cached.
     */
    private void updatePlayPauseButtons(boolean hasMediaWidget) {
        boolean active = hasMediaWidget && this.isPlayingThisPlaylist();
        if(this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }

        if(this.playButton != null) {
            if(active) {
                this.playButton.setVisibility(8);
            } else {
                this.playButton.setVisibility(0);
            }
        }

        if(this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }

        if(this.pauseButton != null) {
            if(active) {
                this.pauseButton.setVisibility(0);
            } else {
                this.pauseButton.setVisibility(8);
            }
        }

    }

    /**
     * True only for a non-null url that differs from lastBadHtml.
     */
    private boolean hasNewHtml(String url) {
        return url == null?false:!url.equals(this.lastBadHtml);
    }

    /**
     * Stores the request, then asks for confirmation. OK opens the system write-settings screen
     * for this package with request code 50, and onActivityResult continues from there to the
     * storage-permission step. Cancel or back drops the request.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        this.pendingPermissionType = requestCode;
        this.pendingTrackIndex = trackIndex;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Audio277816.this.pendingPermissionType = -1;
                        Audio277816.this.pendingTrackIndex = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev710560.app762733"));
                        Audio277816.this.startActivityForResult(intent, 50);
                        break;
                    default:
                        Audio277816.this.pendingPermissionType = -1;
                        Audio277816.this.pendingTrackIndex = -1;
                }

            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio277816.this.pendingPermissionType = -1;
                Audio277816.this.pendingTrackIndex = -1;
            }
        });
    }

    // Hands the freshly loaded playlist to the service, keeping its current track where possible.
    private void showTrackInfoSync(Playlist newPlaylist) {
        // Does nothing while unbound or for a null list. If the service has no list, or holds this
        // screen's own object, the new list is handed over as is.
        if(this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if(servicePlaylist != null) {
                Playlist.isLoggingEnabled();
                // The service holds another object: it is replaced only if it is an equal
                // playlist, and otherwise the method returns without calling setPlaylist.
                if(!servicePlaylist.isSameInstance(this.playlist)) {
                    if(!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // Carries the playing track across. The service's index is kept if it still
                    // points at the playing item; otherwise the item is searched in the new list,
                    // first by equality and then by url.
                    int index = servicePlaylist.getCurrentIndex();
                    if(index == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem nowPlaying = this.audioService.getCurrentItem();
                        if(nowPlaying != null) {
                            index = newPlaylist.indexOf(nowPlaying);
                            if(index == -1) {
                                index = newPlaylist.indexOfUri(nowPlaying.url);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // An index that is -1 or out of range leaves the new list's current index
                    // unchanged.
                    if(newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // Copies the service's playback state into the new list before the hand-over.
                newPlaylist.playerState = this.audioService.getPlaybackState();
            }

            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startIndex = 0;
        }

    }

    private void showToast(String message) {
        if(message != null && message.length() > 0) {
            if(this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if(this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }

    }

    /**
     * -1 means no swatch color. The accent then comes from the toolbar theme's primary color when
     * that attribute resolves, and otherwise keeps its old value. Shuffle and repeat use a tint
     * derived from the accent, while the transport buttons, title and times use the accent itself.
     */
    private void applyThemeColors(int color) {
        if(color == -1) {
            int baseTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if(baseTheme != 0) {
                this.accentColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, baseTheme));
            }
        } else {
            this.accentColor = color;
        }

        this.iconTintColor = this.accentColor;
        int iconTint = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if(iconTint != 0) {
            this.iconTintColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, iconTint), this.accentColor);
        }

        ImageView imageView = (ImageView)this.findViewById(R.id.play);
        if(imageView != null) {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView)this.findViewById(R.id.pause);
        if(pauseButton != null) {
            pauseButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView)this.findViewById(R.id.track_title);
        if(trackTitle != null) {
            trackTitle.setTextColor(this.accentColor);
        }

        TextView timeCurrent = (TextView)this.findViewById(R.id.time_current);
        if(timeCurrent != null) {
            timeCurrent.setTextColor(this.accentColor);
        }

        ImageView prevButton = (ImageView)this.findViewById(R.id.prev);
        if(prevButton != null) {
            prevButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextButton = (ImageView)this.findViewById(R.id.next);
        if(nextButton != null) {
            nextButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIndicator = (ImageView)this.findViewById(R.id.indicator_shuffle);
        if(shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(this.iconTintColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIndicator = (ImageView)this.findViewById(R.id.indicator_repeat);
        if(repeatIndicator != null) {
            repeatIndicator.setColorFilter(this.iconTintColor, PorterDuff.Mode.SRC_IN);
        }

        TextView timeTotal = (TextView)this.findViewById(R.id.time_total);
        if(timeTotal != null) {
            timeTotal.setTextColor(this.accentColor);
        }

    }

    /**
     * Checks in order: external storage mounted, playlist present, index valid, item not a live
     * stream, and for ringtones a phone radio. Each failure shows a long toast. Otherwise
     * SetRingtoneService is started with the item, the playlist's audio folder and the type.
     */
    private void setAsSound(final int trackIndex, final int ringtoneType) {
        if(!"mounted".equals(Environment.getExternalStorageState())) {
            // getSoundTypeName accepts only 1, 2 and 4 and throws for any other type.
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, new Object[]{this.getSoundTypeName(ringtoneType)}), Toast.LENGTH_LONG).show();
        } else if(this.playlist != null) {
            AudioItem item = null;
            if(this.playlist.isValidIndex(trackIndex)) {
                item = this.playlist.getItem(trackIndex);
            }

            if(item != null) {
                if(item.streamType.isLiveStream()) {
                    Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, new Object[]{this.getSoundTypeName(ringtoneType)}), Toast.LENGTH_LONG).show();
                } else if(!this.hasPhoneService() && ringtoneType == 1) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                } else {
                    Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                    ringtoneIntent.putExtra("com.mivorio.dev710560.app762733.SetRingtoneService.AUDIO_ITEM", item);
                    ringtoneIntent.putExtra("com.mivorio.dev710560.app762733.SetRingtoneService.AUDIO_FOLDER", this.playlist.audioFolder);
                    ringtoneIntent.putExtra("com.mivorio.dev710560.app762733.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    this.startService(ringtoneIntent);
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }

    }

    private void setTotalTime(String totalTime) {
        if(this.totalTimeView == null) {
            this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
        }

        if(this.totalTimeView != null) {
            this.totalTimeView.setText(totalTime);
        }

    }

    /**
     * Moves the list's current index first. Only when the adapter has an item at that index and
     * the service reference exists does it hand the list over and send the play action with
     * TRACK_INDEX.
     */
    private void playTrack(final int trackIndex) {
        if(this.playlist != null) {
            this.playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        if((adapter != null?(AudioItem)adapter.getItem(trackIndex):null) != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setAutoPlay(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), (Uri)null, this, this.audioService.getClass());
            intent.putExtra("com.mivorio.dev710560.app762733.extra.TRACK_INDEX", trackIndex);
            this.startService(intent);
            // Clearing the cached view makes updateSeekBar fetch the new title from the service.
            this.trackTitleView = null;
            // After a disconnect the same intent is used to bind again, and onServiceConnected
            // then refreshes the seek bar.
            if(!this.serviceBound) {
                this.serviceBindRequested = true;
                this.bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                this.updateSeekBar();
            }
        }

    }

    private void setCurrentTime(String currentTime) {
        if(this.currentTimeView == null) {
            this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
        }

        if(this.currentTimeView != null) {
            this.currentTimeView.setText(currentTime);
        }

    }

    /**
     * Always returns "audio_event".
     */
    private static String getAnalyticsEventName() {
        return ("Audio").toLowerCase() + "_event";
    }

    private String getSoundTypeName(int ringtoneType) {
        String soundTypeName = null;
        switch (ringtoneType) {
            case 1:
                soundTypeName = this.getString(R.string.ringtone);
                break;
            case 2:
                soundTypeName = this.getString(R.string.notification_sound);
                break;
            case 4:
                soundTypeName = this.getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return soundTypeName;
    }

    private void setTrackTitle(String trackTitle) {
        // statusText is updated even when the view is missing, so onSaveInstanceState keeps the
        // latest title.
        this.statusText = trackTitle;
        if(this.trackTitleView == null) {
            this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
        }

        if(this.trackTitleView != null) {
            this.trackTitleView.setText(trackTitle);
        }

    }

    /**
     * Sends the manager a shell playlist holding the saved modes and class name through the static
     * setCurrentPlaylist, then an EXPAND intent naming the four resource arrays and the JSON file
     * and asking for a save afterwards. The spinner shows until PlaylistManagerReceiver gets
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev710560.app762733.Audio277816.PlaylistManager.action.EXPAND", (Uri)null, this.getApplicationContext(), Audio277816_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.storageKey = "Audio277816/playlist_762733_710560_277816";
        expander.createMode = Playlist.PlaylistCreateMode.AUTOMATIC;
        expander.shuffleMode = this.getSavedShuffleMode();
        expander.repeatMode = this.getSavedRepeatMode();
        expander.ownerClassName = this.getClass().getName();
        Audio277816_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev710560.app762733.PlaylistManager.extra.FILES_RES_ID", R.array.Audio277816_track_files);
        intent.putExtra("com.mivorio.dev710560.app762733.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio277816_track_titles);
        intent.putExtra("com.mivorio.dev710560.app762733.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio277816_track_descriptions);
        intent.putExtra("com.mivorio.dev710560.app762733.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio277816_track_types);
        intent.putExtra("com.mivorio.dev710560.app762733.PlaylistManager.extra.FILENAME", "Audio277816_playlist.json");
        intent.putExtra("com.mivorio.dev710560.app762733.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.showRefreshAction();
    }

    /**
     * Creates the adapter on first use and otherwise swaps its playlist, then scrolls to the row
     * stored by savePlaylistState, with 0 when none is stored.
     */
    private void refreshPlaylistView() {
        if(this.recyclerView != null) {
            if(this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio277816));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }

            SharedPreferences pref = this.getPreferences(0);
            if(pref != null) {
                int scrollIndex = pref.getInt("listIndex", 0);
                if(this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(scrollIndex);
                }
            }

            if(this.refreshPending && this.playlist != null && this.audioService != null) {
                boolean playlistSame = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                // && binds tighter than ||. A stopped service always starts track 0; a paused one
                // does so only when it holds a different list. The pending flag is consumed either
                // way.
                if(this.audioService.isStopped() || this.audioService.isPaused() && !playlistSame) {
                    this.playTrack(0);
                }
                this.refreshPending = false;
            }
        }

    }

    /**
     * REPEAT_MODE defaults to OFF when absent. valueOf either returns a constant or throws for an
     * unknown name, so result is non-null whenever preferences exist, and the fallbacks run only
     * when getSharedPreferences returns null.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode result = null;
        SharedPreferences sp = this.getSharedPreferences("com.mivorio.dev710560.app762733.AudioActivity", 0);
        if(sp != null) {
            String policyName = sp.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            result = Playlist.RepeatMode.valueOf(policyName);
        }

        if(result == null) {
            if(this.playlist != null) {
                result = this.playlist.repeatMode;
            } else if(this.audioService != null) {
                result = this.audioService.getRepeatMode();
            } else {
                result = Playlist.RepeatMode.OFF;
            }
        }

        return result;
    }

    /**
     * Same pattern as getSavedRepeatMode, with PLAYLIST_MODE defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode result = null;
        SharedPreferences sp = this.getSharedPreferences("com.mivorio.dev710560.app762733.AudioActivity", 0);
        if(sp != null) {
            String policyName = sp.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            result = Playlist.ShuffleMode.valueOf(policyName);
        }

        if(result == null) {
            if(this.playlist != null) {
                result = this.playlist.shuffleMode;
            } else if(this.audioService != null) {
                result = this.audioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return result;
    }

    /**
     * Stores, in this activity's private preferences, the first fully visible row (0 when none
     * is), plus the playlist's player state and current track when a list exists.
     */
    private void savePlaylistState() {
        if(this.layoutManager != null) {
            int scrollIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if(scrollIndex == -1) {
                scrollIndex = 0;
            }

            SharedPreferences sp = this.getPreferences(0);
            if(sp != null) {
                SharedPreferences.Editor editor = sp.edit();
                if(editor != null) {
                    editor.putInt("listIndex", scrollIndex);
                    if(this.playlist != null) {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }

    }

    /**
     * Compares with isSamePlaylist and ignores playback state: true whenever the bound service
     * holds an equal list, even when stopped, and false before a list exists.
     */
    private boolean isPlayingThisPlaylist() {
        boolean result = false;
        if(this.audioService != null && this.playlist != null) {
            result = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
        }

        return result;
    }

    /**
     * Settings.System.canWrite exists from API 23; earlier versions need no runtime grant, so they
     * count as allowed.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23?Settings.System.canWrite(this):true;
    }

    /**
     * True unless the phone type is 0 (PHONE_TYPE_NONE); a missing TelephonyManager also counts as
     * true.
     */
    private boolean hasPhoneService() {
        boolean result = false;
        TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService("phone");
        if(telephonyManager == null || telephonyManager.getPhoneType() != 0) {
            result = true;
        }

        return result;
    }

    /**
     * Replaces the refresh item with a progress view. Before the menu exists the request is parked
     * in startProgressPending.
     */
    private void showRefreshAction() {
        if(this.refreshMenuItem != null) {
            MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.refresh_progress);
            this.startProgressPending = false;
        } else {
            this.startProgressPending = true;
        }

    }

    private void hideRefreshAction() {
        if(this.refreshMenuItem != null) {
            MenuItemCompat.setActionView(this.refreshMenuItem, (View) null);
        }

        this.startProgressPending = false;
    }

    /**
     * Refetches the seek bar on every call and disables it unless the service holds this list.
     * With a current track it sets max to the duration, shows position and times, starts
     * progressUpdater while playing, installs the drag listener and syncs the play/pause buttons.
     */
    private void updateSeekBar() {
        this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        if(this.seekBar != null) {
            if(this.audioService == null || !this.isPlayingThisPlaylist()) {
                this.seekBar.setEnabled(false);
                return;
            }

            this.seekBar.setEnabled(true);
            if(this.audioService.hasCurrentTrack()) {
                this.seekBar.setMax(this.audioService.getDuration());
                if(this.trackTitleView == null) {
                    this.setTrackTitle(this.audioService.getCurrentTrackTitle());
                }

                int pos = this.audioService.getCurrentPosition();
                if(pos != -1) {
                    this.seekBar.setProgress(pos);
                    this.setCurrentTime(TimeFormatter.format(pos));
                } else {
                    // A position of -1 resets the bar and label to zero.
                    this.seekBar.setProgress(0);
                    this.setCurrentTime("0:00");
                }

                int duration = this.audioService.getDuration();
                if(duration != -1) {
                    this.setTotalTime(TimeFormatter.format(duration));
                } else {
                    this.setTotalTime("0:00");
                }

                // The first update lands one second later; each call while playing starts its own
                // chain.
                if(this.audioService.isPlaying()) {
                    this.seekBar.postDelayed(this.progressUpdater, 1000L);
                }
            } else {
                this.seekBar.setProgress(0);
            }

            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only user drags seek. The updater's and receiver's setProgress calls pass
                    // fromUser false, so they never seek the player.
                    if(fromUser && Audio277816.this.audioService != null) {
                        if(Audio277816.this.isPlayingThisPlaylist()) {
                            Audio277816.this.audioService.seekTo(progress);
                        }

                        // The label follows the drag even when the service holds another list and
                        // no seek happens.
                        Audio277816.this.setCurrentTime(TimeFormatter.format(progress));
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
        }

    }

    /**
     * Puts the current list in the manager's static slot and asks it to write
     * Audio277816_playlist.json; PlaylistManagerReceiver ignores the PLAYLIST_SAVED answer.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev710560.app762733.Audio277816.PlaylistManager.action.SAVE", (Uri)null, this, Audio277816_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev710560.app762733.PlaylistManager.extra.FILENAME", "Audio277816_playlist.json");
        Audio277816_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    @Override
    public final void onItemClick(int index) {
        // Negative indexes are ignored.
        if(index >= 0) {
            this.playTrack(index);
            getAnalyticsEventName();
            this.getActivityTitleForAnalytics();
        }
    }

    /**
     * The group id encodes the action (1 ringtone, 2 notification, 3 alarm, 4 share, 6 track info)
     * and the item id carries the track index, which onContextItemSelected reads back. An invalid
     * index builds an empty menu.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int index) {
        if(this.playlist != null && this.playlist.isValidIndex(index)) {
            AudioItem item = this.playlist.getItem(index);
            if(item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Ringtone is offered only with a phone radio, the same check setAsSound makes.
            if(this.ringtoneEnabled && this.hasPhoneService()) {
                contextMenu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }

            if(this.notificationSoundEnabled) {
                contextMenu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }

            if(this.alarmSoundEnabled) {
                contextMenu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }

            if(this.shareEnabled) {
                contextMenu.add(4, index, 0, R.string.audio_context_menu_share);
            }

        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio277816_activity_title);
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
        return sParentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 is the return from the write-settings screen. If writing is now allowed,
        // the stored request goes on to the storage-permission step; otherwise it is dropped.
        if(requestCode == 50) {
            if(this.canWriteSettings()) {
                // Both values must still be set, because a reset in between ends the flow.
                if(this.pendingPermissionType != -1 && this.pendingTrackIndex != -1) {
                    this.requestStoragePermission(this.pendingPermissionType, this.pendingTrackIndex);
                }
            } else {
                this.pendingPermissionType = -1;
                this.pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the transport and mode controls wired up in onCreate; every action except prev,
     * next and the modes needs the service reference.
     */
    @Override
    public void onClick(View view) {
        if(view != null) {
            int viewId = view.getId();
            if(viewId == R.id.play) {
                if(this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startIndex = 0;
                    Intent intent = new Intent(this.audioService.getPlayAction(), (Uri)null, this, this.audioService.getClass());
                    // Plays this list's current index, or 0 without a list; PLAYER_TYPE 0 matches
                    // the START intent in onStart.
                    intent.putExtra("com.mivorio.dev710560.app762733.extra.TRACK_INDEX", this.playlist != null?this.playlist.getCurrentIndex():0);
                    intent.putExtra("com.mivorio.dev710560.app762733.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                    getAnalyticsEventName();
                    this.getActivityTitleForAnalytics();
                }
            } else if(viewId == R.id.pause) {
                if(this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), (Uri)null, this, this.audioService.getClass()));
                }
            } else if(viewId == R.id.stop) {
                if(this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), (Uri)null, this, this.audioService.getClass()));
                }
            } else if(viewId == R.id.prev) {
                // With the service on another list, prev and next only move this list's cursor and
                // redraw the rows; nothing plays.
                if(this.isPlayingThisPlaylist()) {
                    this.startService(new Intent(this.audioService.getPreviousAction(), (Uri)null, this, this.audioService.getClass()));
                } else if(this.playlist != null) {
                    this.playlist.moveToPrevious();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if(viewId == R.id.next) {
                if(this.isPlayingThisPlaylist()) {
                    this.startService(new Intent(this.audioService.getNextAction(), (Uri)null, this, this.audioService.getClass()));
                } else if(this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if(viewId == R.id.indicator_shuffle) {
                // Toggles from the saved mode, not the service's, so the preference is the single
                // source.
                if(this.getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if(viewId == R.id.indicator_repeat) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step with its own toast.
                Playlist.RepeatMode mode = this.getSavedRepeatMode();
                switch (mode) {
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

    /**
     * The item id is the track index and the group id the action, as set in
     * onCreateItemContextMenu. An id of -1 or an unknown group goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        boolean isHandled = true;
        final int trackIndex = menuItem.getItemId();
        if(trackIndex != -1) {
            switch (menuItem.getGroupId()) {
                case 1:
                    // Sound actions need write-settings access first. Once that is granted the
                    // flow goes on to storage permission, then setAsSound.
                    if(this.ringtoneEnabled) {
                        if(this.canWriteSettings()) {
                            this.requestStoragePermission(1, trackIndex);
                        } else {
                            this.requestWriteSettingsPermission(1, trackIndex);
                        }
                    }
                    break;
                case 2:
                    if(this.notificationSoundEnabled) {
                        if(this.canWriteSettings()) {
                            this.requestStoragePermission(2, trackIndex);
                        } else {
                            this.requestWriteSettingsPermission(2, trackIndex);
                        }
                    }
                    break;
                case 3:
                    if(this.alarmSoundEnabled) {
                        if(this.canWriteSettings()) {
                            this.requestStoragePermission(3, trackIndex);
                        } else {
                            this.requestWriteSettingsPermission(3, trackIndex);
                        }
                    }
                    break;
                case 4:
                    if(this.shareEnabled) {
                        Intent shareIntent = null;
                        if(this.playlist != null) {
                            AudioItem item = this.playlist.getItem(trackIndex);
                            if(item != null) {
                                String text = this.buildNowPlayingText(item);
                                // An item that gives no text falls back to listening_to with the
                                // NowPlayingHelper text.
                                if(text.length() == 0) {
                                    text = this.getString(R.string.listening_to, new Object[]{NowPlayingHelper.getText(this, this.fallbackIconRes)});
                                }

                                shareIntent = new Intent("android.intent.action.SEND");
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra("android.intent.extra.TEXT", text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if(shareIntent != null) {
                            this.startActivity(shareIntent);
                        }
                    }
                    break;
                case 6:
                    if(this.playlist != null) {
                        AudioItem item = this.playlist.getItem(trackIndex);
                        if(item != null) {
                            item.streamType.isLiveStream();
                            // onPrepareDialog reads this field when dialog 3 shows, so it must be
                            // set before showDialog(3).
                            this.pendingTrackInfoItem = item;
                            this.showDialog(3);
                        }
                    }
                    break;
                case 11:
                    if(this.playlist != null) {
                        AudioItem item = this.playlist.getItem(trackIndex);
                        // Downloads only downloadable, non-live items, either directly through the
                        // bound cache service or by a DOWNLOAD intent when unbound. Group 11
                        // passes true where group 12 passes false, both in the call and in the
                        // AUTOPLAY extra.
                        if(item != null && item.isDownloadable() && !item.streamType.isLiveStream()) {
                            if(this.audioCacheService != null) {
                                this.audioCacheService.download(item.url, false, true);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev710560.app762733.AudioCache.action.DOWNLOAD", (Uri)null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev710560.app762733.extra.FROM_URI", item.url);
                                intent.putExtra("com.mivorio.dev710560.app762733.extra.AUTOPLAY", true);
                                this.startService(intent);
                            }

                            getAnalyticsEventName();
                            this.getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case 12:
                    if(this.playlist != null) {
                        AudioItem item = this.playlist.getItem(trackIndex);
                        if(item != null && item.isDownloadable() && !item.streamType.isLiveStream()) {
                            if(this.audioCacheService != null) {
                                this.audioCacheService.download(item.url, false, false);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev710560.app762733.AudioCache.action.DOWNLOAD", (Uri)null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev710560.app762733.extra.FROM_URI", item.url);
                                intent.putExtra("com.mivorio.dev710560.app762733.extra.AUTOPLAY", false);
                                this.startService(intent);
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancelling needs the bound cache service; there is no intent path.
                    if(this.playlist != null && this.audioCacheService != null) {
                        AudioItem item = this.playlist.getItem(trackIndex);
                        if(item != null) {
                            this.audioCacheService.cancelDownload(item.url);
                        }
                    }
                    break;
                case 14:
                    this.playTrack(trackIndex);
                    getAnalyticsEventName();
                    this.getActivityTitleForAnalytics();
                    break;
                case 15:
                    this.playTrack(trackIndex);
                    getAnalyticsEventName();
                    this.getActivityTitleForAnalytics();
                    break;
                case 16:
                    if(this.audioService != null && this.playlist != null) {
                        boolean audioServicePlaylistSame = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                        // Pause and, in the next group, stop are sent only when the service holds
                        // this list and the chosen row is its current track.
                        if(audioServicePlaylistSame && this.playlist.isCurrentIndex(trackIndex)) {
                            this.audioService.startIndex = 0;
                            this.audioService.setAutoPlay(false);
                            this.startService(new Intent(this.audioService.getPauseAction(), (Uri)null, this, this.audioService.getClass()));
                        }
                    }
                    break;
                case 17:
                    if(this.audioService != null && this.playlist != null) {
                        boolean audioServicePlaylistSame = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                        if(audioServicePlaylistSame && this.playlist.isCurrentIndex(trackIndex)) {
                            this.audioService.startIndex = 0;
                            this.audioService.setAutoPlay(false);
                            this.startService(new Intent(this.audioService.getStopAction(), (Uri)null, this, this.audioService.getClass()));
                        }
                    }
                    break;
                case 18:
                    if(this.audioService != null && this.playlist != null) {
                        boolean needUpdate;
                        // Rewinds a track. The current track of the service's list is sought to 0,
                        // and for any row the cache service's stored int under its media uri is
                        // set to 0. Rows redraw only when one of these happened.
                        if(this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex)) {
                            this.audioService.startIndex = 0;
                            this.audioService.setAutoPlay(false);
                            this.audioService.seekTo(0);
                            if(this.audioCacheService != null) {
                                this.audioCacheService.putInt(this.playlist.getMediaUri(trackIndex), 0);
                            }

                            needUpdate = true;
                        } else if(this.audioCacheService != null) {
                            this.audioCacheService.putInt(this.playlist.getMediaUri(trackIndex), 0);
                            needUpdate = true;
                        } else {
                            needUpdate = false;
                        }

                        if(needUpdate) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if(adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    if(this.playlist != null) {
                        AudioItem item = this.playlist.getItem(trackIndex);
                        if(item != null) {
                            // Deletes the item's cached file through the bound cache service, or
                            // by a DELETE intent when unbound.
                            if(this.audioCacheService != null) {
                                this.audioCacheService.deleteCachedFile(item.url);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev710560.app762733.AudioCache.action.DELETE", (Uri)null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev710560.app762733.extra.FROM_URI", item.url);
                                this.startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    // An unknown group returns the superclass result at once.
                    return super.onContextItemSelected(menuItem);
            }
        } else {
            isHandled = super.onContextItemSelected(menuItem);
        }

        return isHandled;
    }

    /**
     * Wires the views and restores the saved track-info and menu state. It then either asks the
     * manager for the playlist or builds it directly, and applies the theme colors.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setToolbarTitle(R.string.Audio277816_activity_title);
        ViewStub controlsStub = (ViewStub)this.findViewById(R.id.music_controls);
        if(controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated controls keep their own root id.
            controlsStub.setInflatedId(-1);
            if(controlsStub.inflate() == null) {
                controlsStub.setVisibility(8);
            }
        }

        ImageButton button;
        if(this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }

        if(this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if(this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }

        if(this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        button = (ImageButton)this.findViewById(R.id.prev);
        if(button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton)this.findViewById(R.id.next);
        if(button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if(button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton)this.findViewById(R.id.indicator_repeat);
        if(button != null) {
            button.setOnClickListener(this);
        }

        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        // Lets RecyclerView skip re-measuring itself when rows change.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        boolean aboutReset = false;
        if(savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // Android recreates managed dialogs on restore, so a saved item lets dialog 3's
            // onPrepareDialog start the lookup again; aboutReset forces a zero max-age load below.
            this.pendingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if(this.pendingTrackInfoItem != null) {
                aboutReset = true;
            }

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if(this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            this.startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Cleared on every create; only a true value lets refreshPlaylistView or
        // onServiceConnected start track 0.
        this.refreshPending = false;
        // When the manager is not already loading, an expandable list is loaded from saved JSON
        // and any other list is built right here.
        if(!Audio277816_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio277816_track_types, R.array.Audio277816_track_files);
            if(this.playlistExpandable) {
                this.needRefreshAction = true;
                // The default max age is 86400000 ms, which is 24 hours. It drops to 0 when a
                // track-info dialog is shown or pending.
                long maxAge = 86400000L;
                boolean startNow = false;
                if(this.showingTrackInfo || aboutReset) {
                    startNow = true;
                }

                if(startNow) {
                    maxAge = 0L;
                }

                this.loadPlaylistWithMaxAge(maxAge);
            } else {
                // A non-expandable list is built synchronously from the four resource arrays and
                // shown at once, without a manager round trip.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.storageKey = "Audio277816/playlist_762733_710560_277816";
                expander = expander.withResources(this, R.array.Audio277816_track_files, R.array.Audio277816_track_titles, R.array.Audio277816_track_descriptions, R.array.Audio277816_track_types);
                expander.createMode = Playlist.PlaylistCreateMode.AUTOMATIC;
                expander.shuffleMode = this.getSavedShuffleMode();
                expander.repeatMode = this.getSavedRepeatMode();
                expander.ownerClassName = this.getClass().getName();
                this.playlist = expander.build();
                this.refreshPlaylistView();
            }
        } else {
            // A load is already running. Only a fresh start recomputes the expandable flag, and
            // the spinner shows if the manager is expanding.
            if(savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio277816_track_types, R.array.Audio277816_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }

            if(Audio277816_PlaylistManager.isExpanding(this)) {
                this.showRefreshAction();
            }
        }

        // The hardware volume keys then change the music stream on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout adLayout = (LinearLayout)this.findViewById(R.id.contentAdLayout);
        AdsHelper.attachBanner(this, adLayout);
        WindowManager windowManager = (WindowManager)this.getSystemService("window");
        Display display = windowManager.getDefaultDisplay();
        if(display != null) {
            this.lastRotation = display.getRotation();
        }

        // Initial colors come from the theme; onToolbarSwatchReady may repaint them later.
        this.applyThemeColors(-1);
    }

    /**
     * Dialog 2 is the track-info view and dialog 3 the progress dialog. Both are managed dialogs
     * created once, so their contents are filled in onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                LayoutInflater factory = LayoutInflater.from(this);
                // Kept so onPrepareDialog and onSaveInstanceState can reach its children.
                this.trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = (new AlertDialog.Builder(this)).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // OK and cancel both end the shown state, so it is not saved or restored.
                        Audio277816.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio277816.this.showingTrackInfo = false;
                    }
                });
                dialog = builder.create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling during a lookup cancels the task and forgets the item.
                        // removeDialog makes the next showDialog(3) build a new dialog.
                        if(Audio277816.this.trackInfoTask != null) {
                            Audio277816.this.trackInfoTask.cancel(true);
                            Audio277816.this.trackInfoTask = null;
                            Audio277816.this.pendingTrackInfoItem = null;
                            Audio277816.this.removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // setShowAsAction(2) is SHOW_AS_ACTION_ALWAYS, so share stays on the toolbar.
        if(this.shareMenuVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if(shareItem != null) {
                shareItem.setShowAsAction(2);
                if(shareItem != null) {
                    shareItem.setShowAsAction(2);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable lists. A spinner request made before the
        // menu existed is applied here.
        if(this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if(this.startProgressPending) {
                this.showRefreshAction();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels an unfinished lookup and drops the service reference; the binding itself was
        // released in onStop.
        if(this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }

        this.pendingTrackInfoItem = null;
        this.audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isHandled = true;
        switch (item.getItemId()) {
            // There is no lookup here: this item always shows the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                // Saving the scroll row first lets refreshPlaylistView return to it after the
                // expansion.
                this.savePlaylistState();
                this.expandPlaylist();
                getAnalyticsEventName();
                this.getActivityTitleForAnalytics();
                break;
            case R.id.repeat_mode_all:
                // Without a playlist, the repeat items count as unhandled and go to the
                // superclass.
                if(this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, (String)null);
                } else {
                    isHandled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if(this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, (String)null);
                } else {
                    isHandled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if(this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, (String)null);
                } else {
                    isHandled = false;
                }
                break;
            case R.id.share:
                String text = "";
                // Share text prefers the service's current title plus its link, then this list's
                // current item, then the fallback. For example, title "X" with a shareable url U
                // gives listening_to("X") + " " + U.
                if(this.audioService != null && this.audioService.hasCurrentTrack()) {
                    String nowPlayingText = this.audioService.getCurrentTrackTitle();
                    // A title equal to no_track is not shared as if it were a track.
                    if(nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(this.getString(R.string.no_track))) {
                        text = this.getString(R.string.listening_to, new Object[]{nowPlayingText});
                    }

                    AudioItem nowPlayingItem = this.audioService.getCurrentItem();
                    if(nowPlayingItem != null && nowPlayingItem.isShareableLink()) {
                        if(text.length() > 0) {
                            text = text + " ";
                        }

                        text = text + nowPlayingItem.url;
                    }
                } else if(this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    text = this.buildNowPlayingText(this.playlist.getCurrentItem());
                }

                if(text.length() == 0) {
                    text = this.getString(R.string.listening_to, new Object[]{NowPlayingHelper.getText(this, this.fallbackIconRes)});
                }

                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", text);
                this.startActivity(shareIntent);
                break;
            case R.id.shuffle_mode_off:
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, (String)null);
                // The shuffle items apply the mode and are still marked unhandled, so the
                // superclass also sees them.
                isHandled = false;
                break;
            case R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, (String)null);
                isHandled = false;
                break;
            case R.id.stop:
                if(this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), (Uri)null, this, this.audioService.getClass()));
                }
                break;
            default:
                isHandled = false;
        }

        // The superclass runs only for items not handled above.
        return isHandled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Scroll row, player state and current track are stored each time the screen loses focus.
        this.savePlaylistState();
        this.retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Runs on every showDialog(2). The title falls back to track_has_no_title. Artist, album,
        // year, shoutcast and description each show their heading, line and text only when
        // non-empty; otherwise all three are GONE (8).
        if(id == 2) {
            if(this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                if(titleView != null) {
                    if(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        titleView.setText(this.trackInfoTitle);
                    } else {
                        titleView.setText(this.getString(R.string.track_has_no_title));
                    }
                }

                View heading = this.trackInfoView.findViewById(R.id.artist_heading);
                View line = this.trackInfoView.findViewById(R.id.artist_line);
                TextView text = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                if(this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if(heading != null) {
                        heading.setVisibility(0);
                    }

                    if(line != null) {
                        line.setVisibility(0);
                    }

                    if(text != null) {
                        text.setText(this.trackInfoArtist);
                        text.setVisibility(0);
                    }
                } else {
                    if(heading != null) {
                        heading.setVisibility(8);
                    }

                    if(line != null) {
                        line.setVisibility(8);
                    }

                    if(text != null) {
                        text.setVisibility(8);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.album_heading);
                line = this.trackInfoView.findViewById(R.id.album_line);
                text = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                if(this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if(heading != null) {
                        heading.setVisibility(0);
                    }

                    if(line != null) {
                        line.setVisibility(0);
                    }

                    if(text != null) {
                        text.setText(this.trackInfoAlbum);
                        text.setVisibility(0);
                    }
                } else {
                    if(heading != null) {
                        heading.setVisibility(8);
                    }

                    if(line != null) {
                        line.setVisibility(8);
                    }

                    if(text != null) {
                        text.setVisibility(8);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.year_heading);
                line = this.trackInfoView.findViewById(R.id.year_line);
                text = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                if(this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if(heading != null) {
                        heading.setVisibility(0);
                    }

                    if(line != null) {
                        line.setVisibility(0);
                    }

                    if(text != null) {
                        text.setText(this.trackInfoYear);
                        text.setVisibility(0);
                    }
                } else {
                    if(heading != null) {
                        heading.setVisibility(8);
                    }

                    if(line != null) {
                        line.setVisibility(8);
                    }

                    if(text != null) {
                        text.setVisibility(8);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                line = this.trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                if(this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if(heading != null) {
                        heading.setVisibility(0);
                    }

                    if(line != null) {
                        line.setVisibility(0);
                    }

                    if(text != null) {
                        text.setText(this.trackInfoShoutcast);
                        text.setVisibility(0);
                    }
                } else {
                    if(heading != null) {
                        heading.setVisibility(8);
                    }

                    if(line != null) {
                        line.setVisibility(8);
                    }

                    if(text != null) {
                        text.setVisibility(8);
                    }
                }

                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                if(this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if(descriptionHeading != null) {
                        descriptionHeading.setVisibility(0);
                    }

                    if(descriptionLine != null) {
                        descriptionLine.setVisibility(0);
                    }

                    if(descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(0);
                        // The scroll is posted so it runs after layout, when the text height is
                        // known; it is applied only when there is a description.
                        final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                        if(scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio277816.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if(descriptionHeading != null) {
                        descriptionHeading.setVisibility(8);
                    }

                    if(descriptionLine != null) {
                        descriptionLine.setVisibility(8);
                    }

                    if(descriptionText != null) {
                        descriptionText.setVisibility(8);
                    }
                }
            }
        } else if(id == 3) {
            // Each showDialog(3) runs this again and starts a new lookup for pendingTrackInfoItem.
            // If there is no item (null), the progress dialog is removed at once and a toast is shown.
            final AudioItem audioItem = this.pendingTrackInfoItem;
            if(audioItem != null) {
                // Live streams go to TrackLoader on their url unless hasNewHtml rejects it; then
                // the empty result shows the title alone at once.
                if(audioItem.streamType.isLiveStream()) {
                    if(this.hasNewHtml(audioItem.url)) {
                        // The item stays set while the task runs; showTrackInfo or the listeners
                        // clear it.
                        this.pendingTrackInfoItem = audioItem;
                        TrackLoader.ResultListener callback = new Audio277816_TrackLoaderListener(this, audioItem);
                        TrackLoader loader = new TrackLoader(callback);
                        this.trackInfoTask = loader;
                        loader.execute(new String[]{audioItem.url});
                    } else {
                        this.showTrackInfo(audioItem, TrackInfoResult.empty());
                    }
                } else {
                    this.pendingTrackInfoItem = audioItem;
                    TrackInfoListener callback = new Audio277816_TrackInfoDisplayListener(this, audioItem);
                    // Assets are read through a file descriptor by AssetDescriptorTask; any other
                    // url goes to RemoteTrackInfoLoader.
                    if(audioItem.isAsset()) {
                        AssetDescriptorTask loader = new AssetDescriptorTask(callback);
                        this.trackInfoTask = loader;

                        try {
                            String url = audioItem.url;
                            if(this.playlist == null) {
                                throw new IOException("Playlist not loaded");
                            }
                            String folder = this.playlist.audioFolder;
                            // For example, folder "audio" and url "a.mp3" give "audio/a.mp3"; with
                            // a null or empty folder the url is used as is.
                            String path = folder != null && !"".equals(folder)?folder + "/" + url:url;
                            // AssetManager.openFd throws for assets stored compressed in the
                            // package. That IOException lands in the catch below, which shows
                            // the title and description only.
                            loader.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            // On failure the task and item are cleared here, and the refresher
                            // posted to handler shows the title and description.
                            this.trackInfoTask = null;
                            this.pendingTrackInfoItem = null;
                            if(this.handler != null) {
                                this.handler.post(new Audio277816_TrackInfoRefresher(this, audioItem));
                            }
                        }
                    } else {
                        RemoteTrackInfoLoader loader = new RemoteTrackInfoLoader(callback);
                        this.trackInfoTask = loader;
                        loader.execute(new String[]{audioItem.url});
                    }
                }
            } else if(this.handler != null) {
                this.handler.post(new Audio277816_TrackInfoErrorToast(this));
            }
        }

    }

    /**
     * Checks the submenu items that match the saved modes every time the menu opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);
        if(shuffleModeMenuItem != null) {
            SubMenu shuffleSubMenu = shuffleModeMenuItem.getSubMenu();
            if(shuffleSubMenu != null) {
                MenuItem checkedItem = shuffleSubMenu.findItem(this.getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL?R.id.shuffle_mode_off:R.id.shuffle_mode_on);
                if(checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
        if(repeatModeMenuItem != null) {
            SubMenu repeatSubMenu = repeatModeMenuItem.getSubMenu();
            if(repeatSubMenu != null) {
                Playlist.RepeatMode repeatMode = this.getSavedRepeatMode();
                int repeatModeMenuItemId;
                switch (repeatMode) {
                    case OFF:
                        repeatModeMenuItemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        repeatModeMenuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatModeMenuItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        repeatModeMenuItemId = R.id.repeat_mode_off;
                        break;
                }

                MenuItem checkedItem = repeatSubMenu.findItem(repeatModeMenuItemId);
                if(checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1, 2 and 3 match the requestPermissions calls above. A grant (0) runs setAsSound
        // with the stored index and types 1, 2 and 4. The pending values reset in every case,
        // including a denial.
        switch (requestCode) {
            case 1:
                if(grantResults.length > 0 && grantResults[0] == 0) {
                    this.setAsSound(this.pendingTrackIndex, 1);
                }
                break;
            case 2:
                if(grantResults.length > 0 && grantResults[0] == 0) {
                    this.setAsSound(this.pendingTrackIndex, 2);
                }
                break;
            case 3:
                if(grantResults.length > 0 && grantResults[0] == 0) {
                    this.setAsSound(this.pendingTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        this.pendingPermissionType = -1;
        this.pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // For expandable lists on return: status EXPANDED runs the expansion again, and SAVED
        // reloads with a 24-hour max age.
        if(this.playlistExpandable) {
            AdsHelper.refreshBanner();
            PlaylistStatus playlistStatus = Audio277816_PlaylistManager.getStatus(this);
            if(playlistStatus == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if(playlistStatus == PlaylistStatus.SAVED) {
                this.loadPlaylistWithMaxAge(86400000L);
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
        // Marks that a configuration change is keeping this instance; onPause clears it.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Mirrors the keys read in onCreate. The scroll is read from the live dialog only while
        // dialog 2 shows; otherwise the key is absent and onCreate falls back to 0.
        if(this.pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrackInfoItem);
        }

        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if(this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null) {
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
        outState.putBoolean("StartProgressWhenActionReady", this.startProgressPending);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Binds both services at most once per start/stop cycle, and the START intent carries
        // PLAYER_TYPE 0. Each receiver is registered only when not present, and onStop unregisters
        // and nulls them so the next start registers fresh ones.
        this.playerType = PodcastPreferences.getPlayerType(this);
        if(!this.serviceBound && !this.serviceBindRequested) {
            this.serviceBindRequested = true;
            Intent service = new Intent("com.mivorio.dev710560.app762733.audio.action.START", (Uri)null, this, AudioService.class);
            service.putExtra("com.mivorio.dev710560.app762733.extra.PLAYER_TYPE", 0);
            this.bindService(service, this.serviceConnection, Context.BIND_AUTO_CREATE);
            // The cache service is bound under the same flag as the audio service.
            this.bindService(new Intent(this, AudioCacheService.class), this.cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        IntentFilter receiverFilter;
        if(this.audioServiceReceiver == null) {
            receiverFilter = new IntentFilter("com.mivorio.dev710560.app762733.broadcast.STATE_CHANGED");
            receiverFilter.addAction("com.mivorio.dev710560.app762733.broadcast.NOW_PLAYING_TEXT_CHANGED");
            receiverFilter.addAction("com.mivorio.dev710560.app762733.broadcast.POSITION_CHANGED");
            receiverFilter.addAction("com.mivorio.dev710560.app762733.broadcast.TRACK_CHANGED");
            receiverFilter.addAction("com.mivorio.dev710560.app762733.broadcast.ERROR");
            receiverFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if(this.audioServiceReceiver != null) {
                this.registerReceiver(this.audioServiceReceiver, receiverFilter);
            }
        }

        if(this.setRingtoneReceiver == null) {
            receiverFilter = new IntentFilter("com.mivorio.dev710560.app762733.SetRingtoneService.RINGTONE_SET");
            receiverFilter.addAction("com.mivorio.dev710560.app762733.SetRingtoneService.ERROR");
            receiverFilter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if(this.setRingtoneReceiver != null) {
                this.registerReceiver(this.setRingtoneReceiver, receiverFilter);
            }
        }

        if(this.playlistManagerReceiver == null) {
            receiverFilter = new IntentFilter("com.mivorio.dev710560.app762733.Audio277816.PlaylistManager.broadcast.PLAYLIST_LOADED");
            receiverFilter.addAction("com.mivorio.dev710560.app762733.Audio277816.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            receiverFilter.addAction("com.mivorio.dev710560.app762733.Audio277816.PlaylistManager.broadcast.PLAYLIST_SAVED");
            receiverFilter.addAction("com.mivorio.dev710560.app762733.Audio277816.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            receiverFilter.addAction("com.mivorio.dev710560.app762733.Audio277816.PlaylistManager.broadcast.ERROR");
            receiverFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if(this.playlistManagerReceiver != null) {
                this.registerReceiver(this.playlistManagerReceiver, receiverFilter);
            }
        }

        // Draws the controls now; onServiceConnected draws them again once the service arrives.
        this.updateSeekBar();
    }

    /**
     * An expandable list is saved unless the manager is already saving. The services are unbound
     * when bound or requested, and both bind flags are reset so onStart binds again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if(this.playlistExpandable && !Audio277816_PlaylistManager.isSaving(this)) {
            this.savePlaylist();
        }

        // Stops the sync so it no longer changes cache entries while the screen is hidden.
        if(this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        // The flag is captured before it is reset below, because the cache unbind also depends on
        // it.
        final boolean wasRequested = this.serviceBindRequested;
        if(this.serviceBound || wasRequested) {
            this.unbindService(this.serviceConnection);
            this.serviceBound = false;
            this.serviceBindRequested = false;
        }

        if(this.cacheServiceBound || wasRequested) {
            this.unbindService(this.cacheServiceConnection);
            this.cacheServiceBound = false;
        }

        if(this.audioServiceReceiver != null) {
            this.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if(this.setRingtoneReceiver != null) {
            this.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }

        if(this.playlistManagerReceiver != null) {
            this.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        // Cleared views are fetched again by their setters after a restart.
        this.trackTitleView = null;
        this.seekBar = null;
        this.hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int bodyTextColor) {
        // -1 means no swatch: the controls keep their background, and applyThemeColors falls back
        // to the theme for the other colors.
        if(backgroundColor != -1) {
            this.toolbarColor = backgroundColor;
            LinearLayout controlLayout = (LinearLayout)this.findViewById(R.id.music_controls);
            if(controlLayout != null) {
                controlLayout.setBackgroundColor(this.toolbarColor);
            }
        }

        this.applyThemeColors(bodyTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    static {
        // Shared by all instances; isParentReachable relies on the checker being set here.
        sAutoStart = true;
        sParentChecker = new ParentChecker();
    }

    /**
     * Registered in onStart for RINGTONE_SET and ERROR, and unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(!"com.mivorio.dev710560.app762733.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev710560.app762733.SetRingtoneService.ERROR".equals(action);
            }

        }
    }

    /**
     * Handles the results of the LOAD, EXPAND and SAVE requests sent to
     * Audio277816_PlaylistManager.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Handles LOADED and EXPANDED alike: it adopts the list from the manager's static slot,
         * applies the saved modes, syncs it into the service and redraws the rows. NOT_LOADED
         * starts an expansion, and ERROR with ERROR_EXPANDING hides the spinner.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean playlistSame;
            String statusName;
            if("com.mivorio.dev710560.app762733.Audio277816.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                playlistSame = true;
                // playlistSame starts true and becomes false when unbound or when the service
                // holds a different non-null list; a service with no list still counts as same.
                if(Audio277816.this.audioService == null || Audio277816.this.audioService.getPlaylist() != null && !Audio277816.this.audioService.getPlaylist().isSamePlaylist(Audio277816.this.playlist)) {
                    playlistSame = false;
                }

                Playlist.RepeatMode repeatMode = Audio277816.this.getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio277816.this.getSavedShuffleMode();
                Playlist loadedPlaylist = Audio277816_PlaylistManager.getCurrentPlaylist();
                if(loadedPlaylist != null) {
                    Audio277816.this.playlist = loadedPlaylist;
                    // The saved modes override whatever the loaded file carried.
                    Audio277816.this.playlist.repeatMode = repeatMode;
                    Audio277816.this.playlist.shuffleMode = shuffleMode;
                    Audio277816.this.showTrackInfoSync(Audio277816.this.playlist);
                    Audio277816.this.refreshPlaylistView();
                    Audio277816.this.updateShuffleIndicator(Audio277816.this.getSavedShuffleMode());
                    Audio277816.this.updateRepeatIndicator(Audio277816.this.getSavedRepeatMode());
                    // Unlike the EXPANDED branch, a loaded list is written back at once.
                    Audio277816.this.savePlaylist();
                    // The list is handed over again when the service was on this list or had none.
                    if(playlistSame) {
                        Audio277816.this.audioService.setPlaylist(Audio277816.this.playlist);
                        Audio277816.this.audioService.startIndex = 0;
                    }

                    Audio277816.this.updateSeekBar();
                    // A paused service on this list gets the blinking time label.
                    if(Audio277816.this.audioService != null && Audio277816.this.isPlayingThisPlaylist() && Audio277816.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused && Audio277816.this.blinkTimer != null) {
                        Audio277816.this.blinkTimer.start();
                    }
                }
            } else if("com.mivorio.dev710560.app762733.Audio277816.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio277816.this.expandPlaylist();
            } else if("com.mivorio.dev710560.app762733.Audio277816.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                playlistSame = true;
                if(Audio277816.this.audioService == null || Audio277816.this.audioService.getPlaylist() != null && !Audio277816.this.audioService.getPlaylist().isSamePlaylist(Audio277816.this.playlist)) {
                    playlistSame = false;
                }

                Playlist.RepeatMode repeatMode = Audio277816.this.getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio277816.this.getSavedShuffleMode();
                Playlist loadedPlaylist = Audio277816_PlaylistManager.getCurrentPlaylist();
                if(loadedPlaylist != null) {
                    Audio277816.this.playlist = loadedPlaylist;
                    Audio277816.this.playlist.repeatMode = repeatMode;
                    Audio277816.this.playlist.shuffleMode = shuffleMode;
                    Audio277816.this.showTrackInfoSync(Audio277816.this.playlist);
                    Audio277816.this.refreshPlaylistView();
                    Audio277816.this.updateShuffleIndicator(Audio277816.this.getSavedShuffleMode());
                    Audio277816.this.updateRepeatIndicator(Audio277816.this.getSavedRepeatMode());
                    if(playlistSame) {
                        Audio277816.this.audioService.setPlaylist(Audio277816.this.playlist);
                        Audio277816.this.audioService.startIndex = 0;
                    }
                }

                Audio277816.this.hideRefreshAction();
            } else if(!"com.mivorio.dev710560.app762733.Audio277816.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.mivorio.dev710560.app762733.Audio277816.PlaylistManager.broadcast.ERROR".equals(action)) {
                statusName = intent.getStringExtra("com.mivorio.dev710560.app762733.PlaylistManager.extra.STATUS");
                if(statusName != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusName);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            Audio277816.this.hideRefreshAction();
                            break;
                        default:
                            break;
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

    /**
     * Registered in onStart for the state, now-playing, position, track and error broadcasts; it
     * updates views only while the service holds this screen's list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(Audio277816.this.isPlayingThisPlaylist()) {
                if("com.mivorio.dev710560.app762733.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.mivorio.dev710560.app762733.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev710560.app762733.extra.PLAYER_TYPE", 0);
                    switch (AudioService.PlaybackState.valueOf(stateName)) {
                        // A track is preparing: the title comes from the service, pause shows,
                        // blinking stops and the times reset to 0:00.
                        case Preparing:
                            if(Audio277816.this.audioService != null) {
                                Audio277816.this.setTrackTitle(Audio277816.this.audioService.getCurrentTrackTitle());
                            }

                            Audio277816.this.updatePlayPauseButtons(true);
                            if(Audio277816.this.blinkTimer != null && Audio277816.this.currentTimeView != null) {
                                Audio277816.this.blinkTimer.stop();
                                Audio277816.this.currentTimeView.setVisibility(0);
                            }

                            if(Audio277816.this.seekBar != null) {
                                Audio277816.this.seekBar.setProgress(0);
                            }

                            Audio277816.this.setCurrentTime("0:00");
                            break;
                        case Stopped:
                            if(Audio277816.this.seekBar == null) {
                                Audio277816.this.seekBar = (SeekBar)Audio277816.this.findViewById(R.id.seekbar);
                            }

                            if(Audio277816.this.seekBar != null) {
                                Audio277816.this.seekBar.setProgress(0);
                            }

                            Audio277816.this.setCurrentTime("0:00");
                            Audio277816.this.updatePlayPauseButtons(false);
                            if(Audio277816.this.blinkTimer != null && Audio277816.this.currentTimeView != null) {
                                Audio277816.this.blinkTimer.stop();
                                Audio277816.this.currentTimeView.setVisibility(0);
                            }

                            // A stop blanks the title unless it already reads no_track.
                            if(Audio277816.this.statusText != null && !Audio277816.this.statusText.equals(Audio277816.this.getString(R.string.no_track))) {
                                Audio277816.this.setTrackTitle("");
                            }
                            break;
                        case Playing:
                            // Playing refreshes everything through updateSeekBar, which also
                            // restarts progressUpdater.
                            Audio277816.this.updateSeekBar();
                            Audio277816.this.updatePlayPauseButtons(true);
                            if(Audio277816.this.blinkTimer != null && Audio277816.this.currentTimeView != null) {
                                Audio277816.this.blinkTimer.stop();
                                Audio277816.this.currentTimeView.setVisibility(0);
                            }
                            break;
                        case Paused:
                            Audio277816.this.updatePlayPauseButtons(false);
                            if(Audio277816.this.blinkTimer != null) {
                                Audio277816.this.blinkTimer.start();
                            }
                            break;
                        default:
                            break;
                    }

                    // Every state change restarts the cache sync and redraws the rows.
                    if(Audio277816.this.cacheSyncTask != null) {
                        Audio277816.this.cacheSyncTask.cancel(true);
                    }
                    Audio277816.this.cacheSyncTask = new CacheSyncTask();
                    Audio277816.this.cacheSyncTask.activity = Audio277816.this;
                    Audio277816.this.cacheSyncTask.execute();

                    RecyclerView.Adapter adapter = Audio277816.this.recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if("com.mivorio.dev710560.app762733.broadcast.POSITION_CHANGED".equals(action)) {
                    if(Audio277816.this.seekBar != null) {
                        // Position broadcasts move the bar only once the seek bar has been looked
                        // up.
                        int position = intent.getIntExtra("com.mivorio.dev710560.app762733.extra.SEEK_POSITION", 0);
                        Audio277816.this.seekBar.setProgress(position);
                        Audio277816.this.setCurrentTime(TimeFormatter.format(position));
                    }
                } else if("com.mivorio.dev710560.app762733.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.mivorio.dev710560.app762733.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes no_track. A non-empty text while the service is stopped
                    // is blanked, unless the title already reads no_track.
                    if(nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = Audio277816.this.getString(R.string.no_track);
                    } else if(Audio277816.this.audioService != null && Audio277816.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && Audio277816.this.statusText != null && !Audio277816.this.statusText.equals(Audio277816.this.getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }

                    Audio277816.this.setTrackTitle(nowPlayingText);
                } else if(!"com.mivorio.dev710560.app762733.broadcast.TRACK_CHANGED".equals(action) && "com.mivorio.dev710560.app762733.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev710560.app762733.extra.ERROR_MESSAGE");
                    if(errorMessage != null) {
                        Audio277816.this.setTrackTitle(errorMessage);
                    }
                }
            }

        }
    }

    // Brings the cache entries of the playlist in line with the files on disk and the player state.
    final class CacheSyncTask extends AsyncTask {
        Audio277816 activity;

        /**
         * Runs off the main thread on copies of the activity's fields taken at its start, so activity must be
         * set before execute. isCancelled is checked on every pass, so the cancel in onStop ends
         * the loop early.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed;
            final Playlist playlist = this.activity.playlist;
            final AudioService audioService = this.activity.audioService;
            final AudioCacheService audioCacheService = this.activity.audioCacheService;
            if(playlist != null && audioCacheService != null) {
                boolean cacheProtected = CachePreferences.isCacheEnabled();
                boolean autoDownload = CachePreferences.isAutoDownloadEnabled();
                if(audioService != null) {
                    boolean playlistSame = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the service holds another list, npi is AudioItem.empty() instead of the
                    // service's current item.
                    AudioItem npi = playlistSame?audioService.getCurrentItem():AudioItem.empty();
                    int size = playlist.size();
                    changed = false;

                    for(int i = 0; i < size && !this.isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if(item != null) {
                            String url = item.url;
                            boolean itemSame = item.isSameTrack(npi);
                            if(audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = audioCacheService.getItem(url);
                                // A downloaded flag is cleared unless caching is on and the file
                                // is still on disk. For example, with caching off every downloaded
                                // flag resets.
                                if(cacheItem.downloaded && !(cacheProtected && this.activity.isCachedFile(url))) {
                                    audioCacheService.putBoolean(url, false);
                                    changed = true;
                                }

                                CacheItem.CacheItemState state = cacheItem.state;
                                // With auto-download on, QUEUED entries start downloading when the
                                // item is downloadable and not live.
                                if(autoDownload && state == CacheItem.CacheItemState.QUEUED) {
                                    if(item.isDownloadable() && !item.streamType.isLiveStream()) {
                                        audioCacheService.download(item.url, false, false);
                                    }
                                } else if((state == CacheItem.CacheItemState.PLAYING || state == CacheItem.CacheItemState.STREAMING) && (!playlistSame || !itemSame)) {
                                    audioCacheService.putItem(url, CacheItem.CacheItemState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current track then takes STREAMING, PLAYING or PAUSED from the
                            // service; a stopped service leaves its entry as it is.
                            if(playlistSame && itemSame) {
                                if(audioService.isPlaying()) {
                                    if(audioService.isStreaming()) {
                                        audioCacheService.putItem(url, CacheItem.CacheItemState.STREAMING);
                                        changed = true;
                                    } else {
                                        audioCacheService.putItem(url, CacheItem.CacheItemState.PLAYING);
                                        changed = true;
                                    }
                                } else if(audioService.isPaused()) {
                                    audioCacheService.putItem(url, CacheItem.CacheItemState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service only the downloaded flags are checked.
                    int size = playlist.size();
                    changed = false;

                    for(int i = 0; i < size && !this.isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if(item != null) {
                            String url = item.url;
                            if(audioCacheService.hasItem(url) && audioCacheService.getItem(url).downloaded && !(cacheProtected && this.activity.isCachedFile(url))) {
                                audioCacheService.putBoolean(url, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                changed = false;
            }

            // The flag tells onPostExecute whether the rows need redrawing.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the main thread; no redraw after a cancel or when nothing changed.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean update = (Boolean)result;
            if(!this.isCancelled() && update && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        }
    }
}
