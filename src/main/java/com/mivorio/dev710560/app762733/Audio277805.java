/*
 * Shows one audio playlist with transport controls and drives playback through a bound
 * AudioService, while a bound AudioCacheService tracks downloads and saved positions for the same
 * tracks. The playlist is either built in place from resource arrays or, when
 * Playlist.isExpandable says so, loaded, expanded and saved by the Audio277805_PlaylistManager
 * service, whose results come back as broadcasts to PlaylistManagerReceiver. onStart binds both
 * services and registers three receivers, and onStop saves the playlist and undoes the bindings
 * and registrations. Shuffle and repeat modes live in SharedPreferences and are pushed to both the
 * activity's playlist and the service's copy. Row context menus and dialogs add track info,
 * sharing, downloads and setting a track as ringtone, notification or alarm sound behind
 * permission prompts.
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
 * Acts as the click listener for every transport button wired in onCreate, and passes itself to
 * PlaylistAdapter in refreshList as the item click and item context menu listener, so row clicks
 * arrive at onItemClick and row menus are built by onCreateItemContextMenu.
 */
public class Audio277805 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener {
    private static boolean sEnabled = true;

    /**
     * Static, so one ParentChecker instance is shared by every instance of this activity;
     * isParentReachable queries it with the "material" key.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Only one CacheSyncTask is kept: the cache connection and each STATE_CHANGED broadcast cancel
     * the previous task before starting a new one, and onStop cancels and clears it.
     */
    private CacheSyncTask cacheTask;

    /**
     * Resolves primaryTextColor and secondaryTextColor and tints the player controls with them. A
     * swatchTextColor of -1 means no swatch is available, so the primary color comes from the
     * toolbar theme; if that theme attribute resolves to 0 the field keeps its earlier value.
     * Called with -1 from onCreate and again from onToolbarSwatchReady once the toolbar reports
     * its text color.
     */
    private void applyColors(int swatchTextColor) {
        // Without a swatch color, take the text color from the toolbar theme
        if (swatchTextColor == -1) {
            int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                primaryTextColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, theme));
            }
        } else {
            primaryTextColor = swatchTextColor;
        }

        // Get secondary color based on the primary color
        secondaryTextColor = primaryTextColor;
        // Starting from the primary color means both colors match when the toolbar theme attribute
        // resolves to 0; otherwise the theme's tint of the primary color is used.
        int baseTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (baseTheme != 0) {
            secondaryTextColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, baseTheme), primaryTextColor);
        }

        // Tint the player controls
        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(primaryTextColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(primaryTextColor, PorterDuff.Mode.SRC_IN);
        }

        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(primaryTextColor);
        }

        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(primaryTextColor);
        }

        ImageView prevImage = (ImageView) findViewById(R.id.prev);
        if (prevImage != null) {
            prevImage.setColorFilter(primaryTextColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextImage = (ImageView) findViewById(R.id.next);
        if (nextImage != null) {
            nextImage.setColorFilter(primaryTextColor, PorterDuff.Mode.SRC_IN);
        }

        // The shuffle and repeat indicators take the secondary color here; updateShuffleIndicator
        // and updateRepeatIndicator later re-tint them by mode, with the primary color marking an
        // active mode.
        ImageView shuffleImage = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null) {
            shuffleImage.setColorFilter(secondaryTextColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            repeatImage.setColorFilter(secondaryTextColor, PorterDuff.Mode.SRC_IN);
        }

        TextView duration = (TextView) findViewById(R.id.time_total);
        if (duration != null) {
            duration.setTextColor(primaryTextColor);
        }

    }

    /**
     * Builds the share text for one item. For example, title "Song", artist "Band" and album
     * "Live" give "Song (Band, Live)", and a URL follows after a space. Without a title only the
     * URL is used. A non-empty result is passed through R.string.listening_to; with neither
     * title nor URL, or for a null item, an empty string is returned.
     */
    private String buildTitleText(final AudioItem item) {
        String result = "";
        if (item != null) {
            result = item.title;
            if (result != null && result.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                // The bracket holds whichever of artist, album and year are non-empty, comma
                // separated in that order: title "Song" with only album "Live" gives "Song
                // (Live)", and with none of the three the title stands alone.
                if (haveArtist || haveAlbum || haveYear) {
                    result += " (";
                    if (haveArtist) {
                        result += artist;
                        if (haveAlbum) {
                            result += ", " + album;
                        }
                        if (haveYear) {
                            result += ", " + year;
                        }
                    } else if (haveAlbum) {
                        result += album;
                        if (haveYear) {
                            result += ", " + year;
                        }
                    } else if (haveYear) {
                        result += year;
                    }
                    result += ")";
                }

                // The URL follows a titled entry only when isShareableLink() holds; the untitled
                // branch below uses the URL without that check.
                if (item.isShareableLink()) {
                    if (result.length() > 0) {
                        result += " ";
                    }
                    result += item.url;
                }
            } else if (item.url != null && item.url.length() > 0) {
                result = item.url;
            } else {
                result = "";
            }
        }
        // Only non-empty text is wrapped, so callers can test for length 0 and substitute their
        // own fallback, as both share handlers do.
        if (result.length() > 0) {
            result = getString(R.string.listening_to, result);
        }

        return result;
     }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio277805_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Lower-cases the fixed type name, so the result is always "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Named preferences file for the shuffle and repeat modes, read and written by getShuffleMode,
     * getRepeatMode, setShuffleMode and setRepeatMode; the list, player state and track keys go
     * instead to the activity's own getPreferences file through savePreferences.
     */
    protected static final String PREF_NAME = "com.mivorio.dev710560.app762733.AudioActivity";
    protected static final String STATE_PLAYER_STATE = "playerState";
    protected static final String STATE_LIST_INDEX = "listIndex";
    protected static final String STATE_TRACK_INDEX = "currentTrack";
    protected static final String STATE_PLAYLIST_MODE = "PLAYLIST_MODE";
    protected static final String STATE_REPEAT_MODE = "REPEAT_MODE";

    /**
     * These codes double as the sound type selector: they are stored in pendingType, used as the
     * request code for the storage permission, and mapped to RingtoneManager types in
     * saveWithPermission and onRequestPermissionsResult.
     */
    private static final int PERMISSION_REQUEST_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_NOTIFICATION = 2;
    private static final int PERMISSION_REQUEST_ALARM = 3;
    /**
     * Request code for the system write-settings screen, matched in onActivityResult.
     */
    private static final int PERMISSION_REQUEST_SYSTEM_WRITE = 50;

    /**
     * Ids passed to showDialog; onCreateDialog builds the matching dialog and onPrepareDialog
     * fills or starts it each time it is shown.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    private int toolbarColor;
    /**
     * Last text given to setTrackTitle; saved and restored across recreation, and compared with
     * R.string.no_track when playback stops.
     */
    private String statusText;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set when cacheConnection connects and cleared on disconnect or in onStop; calls go through
     * cacheService, which is nulled on disconnect.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private TextView titleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;
    /**
     * True when the playlist comes from Audio277805_PlaylistManager rather than being built in
     * onCreate; it decides whether onStop saves the playlist and whether onRestart reloads or
     * re-expands it.
     */
    private boolean playlistExpandable;
    private AudioCache playlistLoader;
    /**
     * When set, track 0 is played as soon as both a playlist and the service are available, in
     * onServiceConnected or refreshList; onCreate resets it to false and each use clears it.
     */
    private boolean pendingRefresh;
    private boolean retainingInstance;
    /**
     * Null when the options menu has no refresh item or has not been created yet; showRefreshing
     * then records the request in startProgressWhenReady instead.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a refresh spinner requested before the menu existed; onCreateOptionsMenu shows it,
     * and the flag is saved in instance state so the spinner survives recreation.
     */
    private boolean startProgressWhenReady;

    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; set for expandable playlists and
     * carried across recreation.
     */
    private boolean needRefreshAction;

    /**
     * True while the track info dialog is meant to be shown; its OK button and cancel clear it,
     * and it is saved so the dialog content survives recreation.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * Passed to NowPlayingHelper.getText to build the fallback share text when no title or URL is
     * available.
     */
    int shareIconRes = -1;

    /**
     * Content of the track info dialog: showTrackInfo fills these, onPrepareDialog copies them
     * into trackInfoView, and onSaveInstanceState stores them so a recreated dialog shows the same
     * text and scroll offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched: set before showDialog(DIALOG_GETTING_TRACK_INFO), read by
     * onPrepareDialog to start loading, and cleared when loading finishes, fails or is cancelled.
     */
    AudioItem gettingTrackInfo;
    /**
     * The running info loader, kept so the progress dialog's cancel and onDestroy can cancel it.
     */
    TrackInfoTask trackInfoLoader;

    // Track info is not requested again for this URL
    volatile String lastBadHtml;

    /**
     * Which sound slot and which playlist position wait on a permission; -1 means nothing is
     * pending, and every path that finishes or abandons the request resets both together.
     */
    private int pendingType = -1;
    private int pendingTrack = -1;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Starting colors used until applyColors resolves a theme or swatch color.
     */
    private int primaryTextColor = -536870913;
    private int secondaryTextColor = -536870913;
    /**
     * serviceBindRequested stops onStart from binding twice before the connection arrives;
     * playTrack sets it when it rebinds, and onStop clears both flags after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * These gate the ringtone, notification and alarm entries both when the row menu is built and
     * again when one is chosen; all start false.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    /**
     * shareItemEnabled gates the per-row share entry and its handler; shareMenuEnabled decides in
     * onCreateOptionsMenu whether the toolbar share action is kept or removed.
     */
    private boolean shareItemEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Flipped on every blinker tick so the elapsed time alternates between visible and invisible.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so posted runnables run on its thread; showTrackInfo and the
     * asset failure path use it to move dialog work back there from loader callbacks.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured in onCreate; -1 until then or when no display is returned.
     */
    private int lastRotation = -1;

    private AudioService audioService;
    /**
     * On connect, reconciles the activity's playlist with the service's: a matching non-empty
     * service playlist is adopted so both share one instance, and an absent or empty one is
     * replaced by the activity's; a different non-empty one is left alone. Autoplay is switched
     * off in both cases, then any pending refresh is played and the indicators are redrawn.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder is the app's ServiceBinder, whose serviceReference yields the running
            // AudioService.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            updateSeekBar();

            // If playback was already paused when the activity attached, blink the elapsed time as
            // the Paused broadcast would.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Adopting the service's instance keeps the current index and player state the
                    // service maintains, and the adapter is pointed at it so rows show that state.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                if (pendingRefresh) {
                    playTrack(0);
                    pendingRefresh = false;
                }
            }

            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        // Only the flag is cleared; audioService keeps its last reference until onDestroy.
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * On connect, selects this screen's cache file and starts a fresh CacheSyncTask, cancelling
     * any earlier one, to reconcile cache entries with the playlist; on disconnect the cache
     * references are dropped.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            // The cache file must be chosen before the sync task reads entries, or it would check
            // another store.
            cacheService.switchCache("Audio277805_cache.dat");
            if (cacheTask != null) {
                cacheTask.cancel(true);
            }
            cacheTask = new CacheSyncTask();
            cacheTask.owner = Audio277805.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheService = null;
            playlistLoader = null;
        }
    };

    /**
     * Blinks the elapsed-time text while paused: started on a Paused broadcast or when connecting
     * to a paused service, stopped with the text forced visible on Preparing, Playing and Stopped.
     */
    private BlinkRunnable blinker = new BlinkRunnable(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                // Toggling after each tick makes the next tick show what this one hid.
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Handles row menu choices: the item id carries the playlist position, because
     * onCreateItemContextMenu passes the position as the id, and the group id selects the action.
     * Recognised groups return true even when a guard skips the action; unknown groups and an id
     * of -1 go to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result;
        final int offset = item.getItemId();
        // An id of -1 carries no row position, so the choice belongs to the base class.
        if (offset != -1) {
            switch (item.getGroupId()) {
                case 1:
                    // Setting a sound may need two grants: without write-settings access the
                    // system settings screen comes first, and onActivityResult resumes with
                    // saveWithPermission, which then asks for storage access before setRingtone
                    // runs.
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            saveWithPermission(PERMISSION_REQUEST_RINGTONE, offset);
                        } else {
                            requestSettingsPermission(PERMISSION_REQUEST_RINGTONE, offset);
                        }
                    }
                    break;
                case 2:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            saveWithPermission(PERMISSION_REQUEST_NOTIFICATION, offset);
                        } else {
                            requestSettingsPermission(PERMISSION_REQUEST_NOTIFICATION, offset);
                        }
                    }
                    break;
                case 3:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            saveWithPermission(PERMISSION_REQUEST_ALARM, offset);
                        } else {
                            requestSettingsPermission(PERMISSION_REQUEST_ALARM, offset);
                        }
                    }
                    break;
                case 4:
                    if (shareItemEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem item1 = playlist.getItem(offset);
                            if (item1 != null) {
                                String title = buildTitleText(item1);
                                // No title and no URL gives empty text, so the share falls back to
                                // the generic now-playing text.
                                if (title.length() == 0) {
                                    title = getString(R.string.listening_to, NowPlayingHelper.getText(this, shareIconRes));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, title);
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
                // Only records the item and shows the progress dialog; onPrepareDialog starts the
                // actual loading when the dialog is shown.
                case 6:
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(offset);
                        if (item1 != null) {
                            item1.streamType.isLiveStream();
                            gettingTrackInfo = item1;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                // Downloads with autoplay; without a bound cache service the same request is sent
                // as a DOWNLOAD intent whose AUTOPLAY extra matches the third download argument.
                // Live streams and non-downloadable items are skipped.
                case 11:
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(offset);
                        if (item1 != null && item1.isDownloadable()) {
                            if (!item1.streamType.isLiveStream()) {
                                if (cacheService != null) {
                                    cacheService.download(item1.url, false, true);
                                } else {
                                    Intent intent = new Intent("com.mivorio.dev710560.app762733.AudioCache.action.DOWNLOAD",
                                            null,
                                            this.getApplicationContext(),
                                            AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev710560.app762733.extra.FROM_URI", item1.url);
                                    intent.putExtra("com.mivorio.dev710560.app762733.extra.AUTOPLAY", true);
                                    startService(intent);
                                }
                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                            }
                        }
                    }
                    break;
                // Same as the previous group, but the download does not start playback.
                case 12:
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(offset);
                        if (item1 != null && item1.isDownloadable()) {
                            if (!item1.streamType.isLiveStream()) {
                                if (cacheService != null) {
                                    cacheService.download(item1.url, false, false);
                                } else {
                                    Intent intent = new Intent("com.mivorio.dev710560.app762733.AudioCache.action.DOWNLOAD",
                                            null,
                                            this.getApplicationContext(),
                                            AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev710560.app762733.extra.FROM_URI", item1.url);
                                    intent.putExtra("com.mivorio.dev710560.app762733.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;
                // Cancelling needs the bound cache service; there is no intent fallback here.
                case 13:
                    if (playlist != null) {
                        if (cacheService != null) {
                            AudioItem item1 = playlist.getItem(offset);
                            if (item1 != null) {
                                cacheService.cancelDownload(item1.url);
                            }
                        }
                    }
                    break;
                // Groups 14 and 15 both play the chosen row.
                case 14:
                    playTrack(offset);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 15:
                    playTrack(offset);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Pauses only when the row is the service's current track in the same playlist, so
                // a menu opened on another row cannot pause unrelated playback.
                case 16:
                    if (audioService != null && playlist != null) {
                        boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(offset);
                        if (isCurrentTrack) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getPauseAction(),
                                    null,
                                    this,
                                    audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                // Stops under the same current-track check as pause.
                case 17:
                    if (audioService != null && playlist != null) {
                        boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(offset);
                        if (isCurrentTrack) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getStopAction(),
                                    null,
                                    this,
                                    audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                // Resets the saved position of a row to 0. For the current track it also seeks the
                // service to 0; for other rows it needs the cache service, and when neither
                // applies nothing changes and the list is not refreshed.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean changed;
                        boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(offset);
                        if (isCurrentTrack) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.putInt(playlist.getMediaUri(offset), 0);
                            }
                            changed = true;
                        } else if (cacheService != null) {
                            cacheService.putInt(playlist.getMediaUri(offset), 0);
                            changed = true;
                        } else {
                            changed = false;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes a cached file directly when the cache service is bound, otherwise
                // through a DELETE intent to AudioCacheService.
                case 19:
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(offset);
                        if (item1 != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(item1.url);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev710560.app762733.AudioCache.action.DELETE",
                                        null,
                                        this.getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev710560.app762733.extra.FROM_URI", item1.url);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            result = true;
        } else {
            result = super.onContextItemSelected(item);
        }

        return result;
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

    /**
     * Only the write-settings request is handled. The permission is checked again through
     * canWriteSettings rather than from resultCode; when granted, a pending sound request
     * continues, otherwise the pending values are dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        boolean canGo = false;
        switch (requestCode) {
            case PERMISSION_REQUEST_SYSTEM_WRITE:
                canGo = canWriteSettings();
                if (canGo) {
                    if (pendingType != -1 && pendingTrack != -1) {
                        saveWithPermission(pendingType, pendingTrack);
                    }
                } else {
                    pendingType = -1;
                    pendingTrack = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Routes transport button clicks. Play, pause and stop are sent to AudioService as intents;
     * prev and next drive the service only when it plays this playlist, and otherwise just move
     * the local cursor and redraw the list.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // The service gets the activity's playlist before the play intent, so playback
                    // starts from this list at its current index, or 0 without a playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass());
                    intent.putExtra("com.mivorio.dev710560.app762733.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev710560.app762733.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.moveToPrevious();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; for example from
                // ONE_TRACK a press switches to ALL_TRACKS and toasts
                // R.string.repeating_all_songs.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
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
     * Inflates the music controls into their ViewStub, wires the buttons, sets up the list,
     * restores saved state, then chooses where the playlist comes from. A non-expandable playlist
     * is built here from resource arrays; an expandable one is requested from
     * Audio277805_PlaylistManager and arrives later through PlaylistManagerReceiver.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio277805_activity_title);

        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the inflated layout's own ids, which the findViewById calls below rely
            // on.
            musicControls.setInflatedId(View.NO_ID);
            View inflated = musicControls.inflate();
            if (inflated == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(Audio277805.this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(Audio277805.this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(Audio277805.this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(Audio277805.this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(Audio277805.this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(Audio277805.this);
        }

        // Set up the list view
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // recyclerView is used without a null check, so the content layout must contain
        // R.id.recycler.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Set when track info was showing or being loaded before the restart
        boolean hasTrackInfoState;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfo = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // True when the dialog was showing or an info fetch was in progress before the
            // restart; it shortens the playlist load below.
            hasTrackInfoState = gettingTrackInfo != null ? true : showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Restoring the title here shows the last status text before the service reconnects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            hasTrackInfoState = false;
        }

        pendingRefresh = false;
        // While the manager is not already loading, an expandable playlist is requested from saved
        // storage and a plain one is built immediately from the track arrays.
        if (!Audio277805_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Audio277805_track_types,
                R.array.Audio277805_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Passes one day (86400000 ms) as the maximum age normally, and 0 when track info
                // was showing or being fetched before the restart.
                long maxAgeMillis = !showingTrackInfo && !hasTrackInfoState ? 86400000L : 0L;
                loadPlaylistIfStale(maxAgeMillis);
            } else {
                // The expander combines the files, titles, descriptions and types arrays with the
                // stored modes under a fixed storage key, and refreshList then shows the result.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.storageKey = "Audio277805/playlist_762733_710560_277805";
                Playlist.PlaylistExpander withTracks = expander.withResources(this,
                        R.array.Audio277805_track_files,
                        R.array.Audio277805_track_titles,
                        R.array.Audio277805_track_descriptions,
                        R.array.Audio277805_track_types);
                withTracks.createMode = Playlist.PlaylistCreateMode.AUTOMATIC;
                withTracks.shuffleMode = getShuffleMode();
                withTracks.repeatMode = getRepeatMode();
                withTracks.ownerClassName = getClass().getName();
                playlist = withTracks.build();
                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio277805_track_types,
                        R.array.Audio277805_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio277805_PlaylistManager.isExpanding(this)) {
                showRefreshing();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdsHelper.attachBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Default colors apply until onToolbarSwatchReady supplies swatch colors.
        applyColors(-1);
    }

    /**
     * Marks that a configuration change is retaining state; onPause clears the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Builds the two managed dialogs. The track info dialog inflates trackInfoView once and keeps
     * it for onPrepareDialog to fill; its OK button and cancel clear showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater trackInfoInflater = LayoutInflater.from(this);
                trackInfoView = trackInfoInflater.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder trackInfoBuilder = new android.support.v7.app.AlertDialog.Builder(this);
                dialog = trackInfoBuilder.setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the loader and removes the dialog so the
                // next showDialog builds a fresh one; with no loader running, cancel only
                // dismisses it.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoLoader != null) {
                            trackInfoLoader.cancel(true);
                            trackInfoLoader = null;
                            gettingTrackInfo = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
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
     * Initialize the contents of the Activity's standard options menu. You should place your menu items in to <var>menu</var>.
     * <p/>
     * <p>
     * This is only called once, the first time the options menu is displayed. To update the menu every time it is displayed, see
     * {@link #onPrepareOptionsMenu}.
     * <p/>
     * <p>
     * The default implementation populates the menu with standard system menu items. These are placed in the
     * {@link Menu#CATEGORY_SYSTEM} group so that they will be correctly ordered with application-defined menu items. Deriving classes
     * should always call through to the base implementation.
     * <p/>
     * <p>
     * You can safely hold on to <var>menu</var> (and any items created from it), making modifications to it as desired, until the next time
     * onCreateOptionsMenu() is called.
     * <p/>
     * <p>
     * When you add items to the menu, you can implement the Activity's {@link #onOptionsItemSelected} method to handle them there.
     *
     * @param menu The options menu in which you place your items.
     * @return You must return true for the menu to be displayed; if you return false it will not be shown.
     * @see #onPrepareOptionsMenu
     * @see #onOptionsItemSelected
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share action is either forced onto the toolbar with its icon or removed entirely.
        if (shareMenuEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable playlists, and a spinner requested before
        // the menu existed is shown now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshing();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Cancels a running info fetch so its callback cannot show dialogs after destruction, and
     * drops the service reference.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (trackInfoLoader != null) {
            trackInfoLoader.cancel(true);
            trackInfoLoader = null;
        }
        gettingTrackInfo = null;
        audioService = null;
    }

    /**
     * Handles toolbar and overflow items. Repeat items need a playlist to report handled, and the
     * shuffle items never set result, so they also reach the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        int id = item.getItemId();
        if (id == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                result = true;
            }
        } else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                result = true;
            }
        } else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                result = true;
            }
        } else if (id == R.id.shuffle_mode_off) {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        } else if (id == R.id.shuffle_mode_on) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        } else if (id == R.id.refresh) {
            savePreferences();
            expandPlaylist();
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            result = true;
        } else if (id == R.id.share) {
            result = true;
            String text = "";
            if (audioService != null && audioService.hasCurrentTrack()) {
                String nowPlaying = audioService.getCurrentTrackTitle();
                if (nowPlaying != null && nowPlaying.length() > 0
                        && !nowPlaying.equals(getString(R.string.no_track))) {
                    text = getString(R.string.listening_to, nowPlaying);
                }
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.isShareableLink()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += currentItem.url;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                AudioItem item1 = playlist.getCurrentItem();
                text = buildTitleText(item1);
            }
            if (text.length() == 0) {
                text = getString(R.string.listening_to, NowPlayingHelper.getText(this, shareIconRes));
            }
            Intent sharingIntent = new Intent(Intent.ACTION_SEND);
            sharingIntent.setType("text/plain");
            sharingIntent.putExtra(Intent.EXTRA_TEXT, text);
            this.startActivity(sharingIntent);
        } else if (id == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            result = true;
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(intent);
            }
            result = true;
        }

        return result || super.onOptionsItemSelected(item);
    }

    /**
     * Persists the scroll position and playlist cursor every time the activity leaves the
     * foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePreferences();
        retainingInstance = false;
    }

    /**
     * Fills or starts a managed dialog each time it is shown. For track info, each section's
     * heading, divider and text are shown only when its text is non-empty. For the progress dialog
     * the matching loader starts here, chosen by item type.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO:
                // Fields are copied only while showingTrackInfo is set, so a dialog shown without
                // fresh data keeps its earlier contents.
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
                        if (title != null) {
                            if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                                title.setText(trackInfoTitle);
                            } else {
                                title.setText(getString(R.string.track_has_no_title));
                            }
                        }

                        // Artist, album, year, trackInfoShoutcast and description sections all
                        // follow this pattern: visible with text when the field is non-empty,
                        // otherwise heading, line and text all GONE.
                        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                        View artistLine = trackInfoView.findViewById(R.id.artist_line);
                        TextView artist = (TextView) trackInfoView.findViewById(R.id.artist_text);
                        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                            if (artistHeading != null) {
                                artistHeading.setVisibility(View.VISIBLE);
                            }
                            if (artistLine != null) {
                                artistLine.setVisibility(View.VISIBLE);
                            }
                            if (artist != null) {
                                artist.setText(trackInfoArtist);
                                artist.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (artistHeading != null) {
                                artistHeading.setVisibility(View.GONE);
                            }
                            if (artistLine != null) {
                                artistLine.setVisibility(View.GONE);
                            }
                            if (artist != null) {
                                artist.setVisibility(View.GONE);
                            }
                        }

                        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                        View albumLine = trackInfoView.findViewById(R.id.album_line);
                        TextView album = (TextView) trackInfoView.findViewById(R.id.album_text);
                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                            if (albumHeading != null) {
                                albumHeading.setVisibility(View.VISIBLE);
                            }
                            if (albumLine != null) {
                                albumLine.setVisibility(View.VISIBLE);
                            }
                            if (album != null) {
                                album.setText(trackInfoAlbum);
                                album.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (albumHeading != null) {
                                albumHeading.setVisibility(View.GONE);
                            }
                            if (albumLine != null) {
                                albumLine.setVisibility(View.GONE);
                            }
                            if (album != null) {
                                album.setVisibility(View.GONE);
                            }
                        }

                        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                        View yearLine = trackInfoView.findViewById(R.id.year_line);
                        TextView year = (TextView) trackInfoView.findViewById(R.id.year_text);
                        if (trackInfoYear != null && trackInfoYear.length() > 0) {
                            if (yearHeading != null) {
                                yearHeading.setVisibility(View.VISIBLE);
                            }
                            if (yearLine != null) {
                                yearLine.setVisibility(View.VISIBLE);
                            }
                            if (year != null) {
                                year.setText(trackInfoYear);
                                year.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (yearHeading != null) {
                                yearHeading.setVisibility(View.GONE);
                            }
                            if (yearLine != null) {
                                yearLine.setVisibility(View.GONE);
                            }
                            if (year != null) {
                                year.setVisibility(View.GONE);
                            }
                        }

                        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                        TextView shoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                            if (shoutcastHeading != null) {
                                shoutcastHeading.setVisibility(View.VISIBLE);
                            }
                            if (shoutcastLine != null) {
                                shoutcastLine.setVisibility(View.VISIBLE);
                            }
                            if (shoutcast != null) {
                                shoutcast.setText(trackInfoShoutcast);
                                shoutcast.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (shoutcastHeading != null) {
                                shoutcastHeading.setVisibility(View.GONE);
                            }
                            if (shoutcastLine != null) {
                                shoutcastLine.setVisibility(View.GONE);
                            }
                            if (shoutcast != null) {
                                shoutcast.setVisibility(View.GONE);
                            }
                        }

                        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                        TextView description = (TextView) trackInfoView.findViewById(R.id.description_text);
                        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                            if (descriptionHeading != null) {
                                descriptionHeading.setVisibility(View.VISIBLE);
                            }
                            if (descriptionLine != null) {
                                descriptionLine.setVisibility(View.VISIBLE);
                            }
                            if (description != null) {
                                description.setText(trackInfoDescription);
                                description.setVisibility(View.VISIBLE);
                                // Scrolling is posted so it runs after the dialog lays out its
                                // content; scrolling earlier could land before the text has a
                                // height.
                                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    scrollView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        } else {
                            if (descriptionHeading != null) {
                                descriptionHeading.setVisibility(View.GONE);
                            }
                            if (descriptionLine != null) {
                                descriptionLine.setVisibility(View.GONE);
                            }
                            if (description != null) {
                                description.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;
            case DIALOG_GETTING_TRACK_INFO:
                AudioItem file = gettingTrackInfo;
                if (file != null) {
                    if (file.streamType.isLiveStream()) {
                        // A live stream whose URL equals lastBadHtml, or has no URL, is not
                        // fetched again; the dialog shows the item's own title and description
                        // with empty metadata.
                        if (differsFromLastBadHtml(file.url)) {
                            gettingTrackInfo = file;
                            TrackLoader.ResultListener loaderCallback = new TrackLoadListener(this, file);
                            TrackLoader trackLoader = new TrackLoader(loaderCallback);
                            trackInfoLoader = trackLoader;
                            trackLoader.execute(new String[]{file.url});
                        } else {
                            showTrackInfo(file, TrackInfoResult.empty());
                        }
                    } else {
                        gettingTrackInfo = file;
                        // Both non-live loaders report through TrackInfoReadyListener, which is
                        // tied to this item.
                        TrackInfoListener loaderCallback = new TrackInfoReadyListener(this, file);
                        if (file.isAsset()) {
                            AssetDescriptorTask assetFDTask = new AssetDescriptorTask(loaderCallback);
                            trackInfoLoader = assetFDTask;
                            try {
                                String res = file.url;
                                String trackFolder = playlist != null ? playlist.audioFolder : null;
                                // Asset paths are joined with the playlist's audio folder: folder
                                // "audio" and url "a.mp3" give "audio/a.mp3", while a null or
                                // empty folder leaves "a.mp3".
                                final String assetUri = trackFolder != null && !"".equals(trackFolder) ? trackFolder + "/" + res : res;
                                assetFDTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetUri)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoLoader = null;
                                gettingTrackInfo = null;
                                if (handler != null) {
                                    handler.post(new ShowTrackInfoRunnable(this, file));
                                }
                            }
                        } else {
                            // Other non-live items are read from their URL by RemoteTrackInfoLoader.
                            RemoteTrackInfoLoader metadataTask = new RemoteTrackInfoLoader(loaderCallback);
                            trackInfoLoader = metadataTask;
                            metadataTask.execute(new String[]{file.url});
                        }
                    }
                } else {
                    // With no pending item, a TrackInfoErrorRunnable is posted.
                    if (handler != null) {
                        handler.post(new TrackInfoErrorRunnable(this));
                    }
                }
                break;
            default:
                break;
        }

    }

    /**
     * Checks the submenu items that match the stored shuffle and repeat modes each time the menu
     * opens; an unexpected repeat mode checks the off item.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Update the shuffle submenu
        MenuItem shuffleRootMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleRootMenuItem != null) {
            SubMenu shuffleMenu = shuffleRootMenuItem.getSubMenu();
            if (shuffleMenu != null) {
                MenuItem shuffleMenuItem = shuffleMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (shuffleMenuItem != null) {
                    shuffleMenuItem.setChecked(true);
                }
            }
        }

        // Update the repeat submenu
        MenuItem rootMenuItem = menu.findItem(R.id.repeat_mode);
        if (rootMenuItem != null) {
            SubMenu playModeMenu = rootMenuItem.getSubMenu();
            if (playModeMenu != null) {
                MenuItem menuItem = null;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        menuItem = playModeMenu.findItem(R.id.repeat_mode_off);
                        break;
                    case ONE_TRACK:
                        menuItem = playModeMenu.findItem(R.id.repeat_mode_single);
                        break;
                    case ALL_TRACKS:
                        menuItem = playModeMenu.findItem(R.id.repeat_mode_all);
                        break;
                    default:
                        menuItem = playModeMenu.findItem(R.id.repeat_mode_off);
                        break;
                }
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code equals the pendingType given in saveWithPermission, so the granted code
     * picks the sound type and pendingTrack gives the row. The pending values are cleared
     * afterwards whatever the outcome, including codes handled by the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_RINGTONE:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case PERMISSION_REQUEST_NOTIFICATION:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case PERMISSION_REQUEST_ALARM:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingType = -1;
        pendingTrack = -1;
    }

    /**
     * Only expandable playlists are refreshed on return: a playlist last expanded is expanded
     * again, and a saved one is reloaded with a one-day maximum age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdsHelper.refreshBanner();

            PlaylistStatus status = Audio277805_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistIfStale(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Always call the superclass so it can restore the view hierarchy
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Keys here must match those read in onCreate exactly, including "LastBad7Html", or restored
     * values come back null or false.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (gettingTrackInfo != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The dialog's scroll offset is captured only while it is showing; otherwise the last
        // stored trackInfoScrollY is kept in the field but not written.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View view = trackInfoView.findViewById(R.id.scrollview);
                if (view != null) {
                    trackInfoScrollY = view.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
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
     * Binds the audio and cache services once per start, registers receivers for service state,
     * ringtone results and playlist manager results, and refreshes the seek bar.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Both services are bound under the same request flag, and BIND_AUTO_CREATE creates each
        // service if it is not running.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev710560.app762733.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev710560.app762733.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when its field is null; onStop unregisters
        // it and nulls the field, so every start registers exactly once.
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

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev710560.app762733.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev710560.app762733.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev710560.app762733.Audio277805.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev710560.app762733.Audio277805.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev710560.app762733.Audio277805.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev710560.app762733.Audio277805.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev710560.app762733.Audio277805.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // The connection usually has not arrived yet, so the seek bar stays disabled until
        // onServiceConnected calls this again.
        updateSeekBar();
    }

    /**
     * Saves an expandable playlist unless a save is already running, stops the cache sync, unbinds
     * both services, unregisters the receivers and forgets cached views.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Audio277805_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // The request flag is read before the audio branch clears it, so the cache connection is
        // still unbound when binding was requested but never completed.
        final boolean wasRequested = serviceBindRequested;
        if (serviceBound || wasRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBindRequested = false;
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

        // Clearing these makes the next setTrackTitle and updateSeekBar look the views up again.
        titleView = null;
        seekBar = null;

        hideRefreshing();
    }

    /**
     * A background color of -1 means the swatch has none, so the controls keep their color; the
     * text color is applied in either case.
     */
    @Override
    protected void onToolbarSwatchReady(int barBackgroundColor, int textColor) {
        if (barBackgroundColor != -1) {
            toolbarColor = barBackgroundColor;

            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        applyColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds a row menu whose group ids match the cases in onContextItemSelected and whose item
     * ids carry the row position. Nothing is added for an invalid position.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item1 = playlist.getItem(position);
            if (item1 != null) {
                menu.setHeaderTitle(item1.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also requires a phone radio, since setRingtone refuses ringtones
            // without one.
            if (ringtoneAllowed && hasPhoneService()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareItemEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }

    }

    /**
     * Negative positions are ignored; any other row starts playing at once.
     */
    @Override
    public void onItemClick(int position) {
        if (position >= 0) {
            playTrack(position);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Looks the view up lazily and caches it; the blinker and broadcast handlers reuse the cached
     * field.
     */
    private void setCurrentTime(String timeString) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeString);
        }
    }

    private void setTotalTime(String timeString) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeString);
        }
    }

    /**
     * Records the pending request first so permission callbacks know what to finish. Without
     * storage permission it shows the system rationale dialog when asked to, or requests directly,
     * using the type as request code; with permission it sets the sound at once and clears the
     * pending values.
     */
    private void saveWithPermission(int type, final int offset) {
        pendingType = type;
        pendingTrack = offset;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String msg = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio277805.this,
                                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingType = -1;
                                pendingTrack = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingTrack = -1;
                    }
                };
                showConfirmDialog(msg, listener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(Audio277805.this,
                    new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    type);
            }
        } else {
            // Types other than the three codes are ignored but still clear the pending values.
            switch (type) {
                case PERMISSION_REQUEST_RINGTONE:
                    setRingtone(offset, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSION_REQUEST_NOTIFICATION:
                    setRingtone(offset, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSION_REQUEST_ALARM:
                    setRingtone(offset, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            pendingType = -1;
            pendingTrack = -1;
        }
    }

    /**
     * Stores the pending request and asks for confirmation; OK opens the system write-settings
     * screen for this package, and its return lands in onActivityResult under
     * PERMISSION_REQUEST_SYSTEM_WRITE.
     */
    private void requestSettingsPermission(int type, int offset) {
        pendingType = type;
        pendingTrack = offset;
        String msg = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev710560.app762733"));
                        startActivityForResult(intent, PERMISSION_REQUEST_SYSTEM_WRITE);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingType = -1;
                        pendingTrack = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingType = -1;
                pendingTrack = -1;
            }
        };
        showConfirmDialog(msg, listener, cancelListener);
    }

    /**
     * The same click listener serves both buttons and tells them apart by its which argument; the
     * cancel listener covers back or outside taps.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Applies the mode to the service and the activity playlist, redraws the indicator and stores
     * the mode name in PREF_NAME with a synchronous commit, so getRepeatMode sees it immediately.
     * A null message, as from the menu, skips the toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences localPrefs = this.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        if (localPrefs != null) {
            SharedPreferences.Editor prefsEditor = localPrefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(STATE_REPEAT_MODE, mode.name());
                prefsEditor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF draws the plain repeat icon in the secondary color, ONE_TRACK the repeat-one icon in the
     * primary color, and ALL_TRACKS the plain icon in the primary color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            switch (mode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(secondaryTextColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(primaryTextColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    view.setColorFilter(primaryTextColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(secondaryTextColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the mode on the activity playlist and on the service's, shuffling each when SHUFFLE is
     * chosen, then redraws the indicator and persists the mode name.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist trackList = null;
        if (audioService != null) {
            trackList = audioService.getPlaylist();
        }
        if (trackList != null) {
            trackList.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // When the service holds the same instance it was already shuffled above, so it is
                // shuffled only when it is a separate list.
                boolean isSamePlaylist = false;
                if (playlist != null) {
                    isSamePlaylist = trackList.isSameInstance(playlist);
                }
                if (!isSamePlaylist) {
                    trackList.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences localPrefs = this.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        if (localPrefs != null) {
            SharedPreferences.Editor prefsEditor = localPrefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(STATE_PLAYLIST_MODE, mode.name());
                prefsEditor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton view = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (view != null) {
            switch (mode) {
                case SEQUENTIAL:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    view.setColorFilter(secondaryTextColor, PorterDuff.Mode.SRC_IN);
                    break;
                // SHUFFLE only re-tints, so the icon drawn earlier stays in place.
                case SHUFFLE:
                    view.setColorFilter(primaryTextColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    view.setColorFilter(secondaryTextColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * One Toast is reused, so quick repeated presses replace its text instead of queueing several
     * toasts.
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
     * Sends the chosen row to SetRingtoneService once every check passes: external storage
     * mounted, a playlist, a valid row, not a live stream, and a phone radio when the type is a
     * ringtone. Each failed check shows its own toast naming the sound type.
     */
    private void setRingtone(int position, final int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    if (!item.streamType.isLiveStream()) {
                        // Notification and alarm sounds are allowed without telephony; only
                        // TYPE_RINGTONE needs it.
                        if (hasPhoneService() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev710560.app762733.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev710560.app762733.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
                            intent.putExtra("com.mivorio.dev710560.app762733.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        String name = getTypeName(ringtoneType);
                        String message = getString(R.string.unable_to_set_live_stream, name);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String name = getTypeName(ringtoneType);
            String message = getString(R.string.unable_to_set_no_external_storage, name);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Exactly one of play and pause is visible: pause only when playback runs and the service is
     * playing this activity's playlist.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPause = isPlaying && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * A null link returns false, so an item without a URL is treated like the known bad one and is
     * not fetched.
     */
    private boolean differsFromLastBadHtml(String link) {
        return link != null && (!link.equals(lastBadHtml));
    }

    /**
     * The cache stores a file path string per URL; the file must exist on disk to count as cached.
     * A null cache service or empty URL gives false without a lookup.
     */
    private boolean hasCachedFile(String url) {
        return cacheService != null && url != null && url.length() > 0
                && new File(cacheService.getStringValue(url)).exists();
    }

    /**
     * Clears the fetch state at once, then on the handler thread closes the progress dialog,
     * builds the dialog text from the item and any metadata, and shows the track info dialog.
     */
    void showTrackInfo(final AudioItem file, final TrackInfoResult info) {
        trackInfoLoader = null;
        gettingTrackInfo = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    // TrackInfoResult.empty() is compared by identity, so only that exact instance
                    // means no metadata.
                    if (info != null && info != TrackInfoResult.empty()) {
                        String separator = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            // With a song title the dialog title reads item title, a blank line
                            // and the song title, joined by the platform line separator.
                            trackInfoTitle = file.title + separator + separator + info.getSongTitle();
                        } else {
                            trackInfoTitle = file.title;
                        }
                        // trackInfoShoutcast becomes five lines: online or offline by whether
                        // streamStatus is nonzero, then current and unique listeners, peak
                        // listeners, maximum listeners and bitrate, with no separator after the
                        // last line.
                        String status = info.streamStatus != 0 ? getString(R.string.metadata_status_online) :
                                getString(R.string.metadata_status_offline);
                        trackInfoShoutcast = status + separator;
                        trackInfoShoutcast += getString(R.string.metadata_current_listeners,
                            Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)) + separator;
                        trackInfoShoutcast += getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(info.peakListeners)) + separator;
                        trackInfoShoutcast += getString(R.string.metadata_max_listeners,
                            Integer.valueOf(info.maxListeners)) + separator;
                        trackInfoShoutcast += getString(R.string.metadata_bitrate,
                            Integer.valueOf(info.bitrate));
                    } else {
                        trackInfoTitle = file.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are always blanked, so only title, metadata and
                    // description appear.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = file.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    differsFromLastBadHtml(file.url);
                }
            });
        }
    }

    /**
     * Moves the playlist cursor to index, then plays it through the service if the adapter has an
     * item there. The playlist is handed over on every play, so the service always plays this
     * activity's list.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem track = null;
        if (adapter != null) {
            track = (AudioItem) adapter.getItem(index);
        }
        if (track != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(),
                null,
                this,
                audioService.getClass());
            intent.putExtra("com.mivorio.dev710560.app762733.extra.TRACK_INDEX", index);
            startService(intent);

            // updateSeekBar reads the title from the service only when titleView is null, so
            // clearing it makes the next update show the new track title.
            titleView = null;

            // A play before the connection arrives rebinds using the play intent; otherwise the
            // seek bar refreshes now.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Maps the three RingtoneManager types to their display names; any other value throws
     * IllegalArgumentException.
     */
    private String getTypeName(int ringtoneType) {
        String result;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                result = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                result = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                result = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return result;
    }

    /**
     * statusText is stored even when the view is missing, so a later lookup and
     * onSaveInstanceState still have it.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Writes the first fully visible row, or 0 when none is, plus the player state name and
     * current index, to this activity's preferences; nothing is written without a layout manager.
     */
    private void savePreferences() {
        if (layoutManager != null) {
            int visible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (visible == RecyclerView.NO_POSITION) {
                visible = 0;
            }
            SharedPreferences localPrefs = getPreferences(Context.MODE_PRIVATE);
            if (localPrefs != null) {
                SharedPreferences.Editor editor = localPrefs.edit();
                if (editor != null) {
                    editor.putInt(STATE_LIST_INDEX, visible);

                    if (playlist != null) {
                        editor.putString(STATE_PLAYER_STATE, playlist.playerState.name());
                        editor.putInt(STATE_TRACK_INDEX, playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, restores the saved
     * scroll row, and plays a pending refresh when the service allows it.
     */
    private void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio277805));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences localPrefs = getPreferences(Context.MODE_PRIVATE);
            if (localPrefs != null) {
                int visible = localPrefs.getInt(STATE_LIST_INDEX, 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(visible);
                }
            }

            if (pendingRefresh && playlist != null && audioService != null) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // && binds tighter than ||, so a stopped service always plays track 0, while a
                // paused one does so only when it holds a different playlist.
                if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist) {
                    playTrack(0);
                }
                pendingRefresh = false;
            }
        }
    }

    /**
     * Hands a newly loaded list to the service while carrying over the service's current track. If
     * the service's list is a different instance but the same playlist, the new list's cursor is
     * moved to that track; a different playlist returns without changing the service. The list
     * then takes the service's playback state and becomes its playlist.
     */
    private void syncServicePlaylist(Playlist list) {
        if (audioService != null && list != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.isLoggingEnabled();
                // Callers set the playlist field to list before calling, so this compares the
                // service's list with the new one.
                if (!servicePlaylist.isSameInstance((Object) playlist)) {
                    if (!servicePlaylist.isSamePlaylist(list)) {
                        return;
                    }
                    int currIndex = servicePlaylist.getCurrentIndex();
                    // The service's index is reused when it still points at its current item;
                    // otherwise the item is searched in the new list by equality and then by URI.
                    // For example, index -1 with a current item whose url sits at row 2 moves the
                    // new list's cursor to 2.
                    if (currIndex == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(currIndex), audioService.getCurrentItem())) {
                        // Locate the service's current track in the new list
                        AudioItem trackItem = audioService.getCurrentItem();
                        if (trackItem != null) {
                            currIndex = list.indexOf(trackItem);
                            if (currIndex == -1) {
                                currIndex = list.indexOfUri(trackItem.url);
                            }
                        } else {
                            currIndex = -1;
                        }
                    }
                    if (list.isValidIndex(currIndex)) {
                        list.setCurrentIndex(currIndex);
                    }
                }
                // Reached when the lists are one instance or the same playlist; a service without
                // a playlist skips this block and simply receives the list.
                list.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(list);
            audioService.startIndex = 0;
        }
    }

    /**
     * The playlist travels to the manager through its static setCurrentPlaylist rather than the
     * intent, so it must be set before startService; the file name selects the stored JSON.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev710560.app762733.Audio277805.PlaylistManager.action.SAVE",
            null,
            this,
            Audio277805_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev710560.app762733.PlaylistManager.extra.FILENAME", "Audio277805_playlist.json");
        Audio277805_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the latter makes
     * PlaylistManagerReceiver expand the playlist from resources.
     */
    private void loadPlaylistIfStale(long maxAgeMilliSecs) {
        Intent intent = new Intent("com.mivorio.dev710560.app762733.Audio277805.PlaylistManager.action.LOAD",
            null,
            this,
            Audio277805_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev710560.app762733.PlaylistManager.extra.FILENAME", "Audio277805_playlist.json");
        intent.putExtra("com.mivorio.dev710560.app762733.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
        startService(intent);
    }

    /**
     * Seeds the manager with a playlist configured with the storage key and current modes, passes
     * the resource array ids for tracks, asks it to save after expanding, and shows the refresh
     * spinner until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev710560.app762733.Audio277805.PlaylistManager.action.EXPAND",
            null,
            getApplicationContext(),
            Audio277805_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.storageKey = "Audio277805/playlist_762733_710560_277805";
        expander.createMode = Playlist.PlaylistCreateMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio277805_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev710560.app762733.PlaylistManager.extra.FILES_RES_ID", R.array.Audio277805_track_files);
        intent.putExtra("com.mivorio.dev710560.app762733.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio277805_track_titles);
        intent.putExtra("com.mivorio.dev710560.app762733.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio277805_track_descriptions);
        intent.putExtra("com.mivorio.dev710560.app762733.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio277805_track_types);
        intent.putExtra("com.mivorio.dev710560.app762733.PlaylistManager.extra.FILENAME", "Audio277805_playlist.json");
        intent.putExtra("com.mivorio.dev710560.app762733.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshing();
    }

    /**
     * Reads the mode name from PREF_NAME, defaulting to OFF. valueOf never returns null and throws
     * IllegalArgumentException for an unknown name, so the playlist, service and OFF fallbacks run
     * only when getSharedPreferences returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences localPrefs = this.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        if (localPrefs != null) {
            String modeName = localPrefs.getString(STATE_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeName);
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
     * Same lookup as getRepeatMode for the shuffle mode, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences localPrefs = this.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        if (localPrefs != null) {
            String playlistModeName = localPrefs.getString(STATE_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(playlistModeName);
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
     * True only when the service is present and its playlist isSamePlaylist as the activity's;
     * this is a playlist comparison, not an instance check.
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean result = false;
        Playlist svcPlaylist = null;
        if (audioService != null) {
            svcPlaylist = audioService.getPlaylist();
        }
        if (audioService != null && playlist != null) {
            if (playlist.isSamePlaylist(svcPlaylist)) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Enables the seek bar only while the service plays this playlist, sets its range to the track
     * duration, shows elapsed and total times with -1 read as unknown and shown as "0:00", starts
     * the one-second updater while playing, and reattaches the drag listener.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasCurrentTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    if (titleView == null) {
                        String title = audioService.getCurrentTrackTitle();
                        setTrackTitle(title);
                    }
                    int seekPos = audioService.getCurrentPosition();
                    if (seekPos != -1) {
                        seekBar.setProgress(seekPos);
                        String displayString = TimeFormatter.format(seekPos);
                        setCurrentTime(displayString);
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        String displayString = TimeFormatter.format(duration);
                        setTotalTime(displayString);
                    } else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // The updater reposts itself while playback continues, so this starts the
                        // per-second refresh.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // User drags seek the service only when it plays this playlist, but the elapsed
                // text follows the drag in either case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            String displayString = TimeFormatter.format(progress);
                            setCurrentTime(displayString);
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }
    /**
     * Refreshes the seek bar and elapsed time from the service and reposts itself every 1000 ms
     * while playing; it stops once playback stops, or once onStop nulls seekBar.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int seekPos = audioService.getCurrentPosition();
                if (seekPos != -1) {
                    seekBar.setProgress(seekPos);
                    String displayString = TimeFormatter.format(seekPos);
                    setCurrentTime(displayString);
                } else {
                    seekBar.setProgress(seekPos);
                    setCurrentTime("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Before Android 6.0 (M) there is no write-settings grant to check, so the result is true.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * A missing TelephonyManager counts as having phone service; otherwise PHONE_TYPE_NONE means
     * none.
     */
    private boolean hasPhoneService() {
        boolean result = true;

        TelephonyManager tMgr =(TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tMgr != null) {
            int type = tMgr.getPhoneType();
            result = type != TelephonyManager.PHONE_TYPE_NONE;
        }

        return result;
    }

    /**
     * Puts a progress view in the refresh item, or records the request for onCreateOptionsMenu
     * when the item is not available yet.
     */
    private void showRefreshing() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Clears the spinner and any deferred request, so a spinner requested before the menu existed
     * is not shown later.
     */
    private void hideRefreshing() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Reconciles cache entries with the playlist and playback in the background. Owner fields are
     * read once at the start; each loop checks isCancelled so a newer task can stop this one
     * early, and onPostExecute redraws the list only when an entry changed.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio277805 owner;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] arg) {
            boolean listChanged = false;
            final Playlist playlist = owner.playlist;
            final AudioService audioService = owner.audioService;
            final AudioCacheService cacheService = owner.cacheService;

            if (playlist != null && cacheService != null) {
                boolean autoDelete = CachePreferences.isCacheEnabled();
                boolean queueEnabled = CachePreferences.isAutoDownloadEnabled();

                if (audioService != null) {
                    boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the service plays another playlist, a placeholder from
                    // AudioItem.empty() stands in for the current track.
                    AudioItem track = isSamePlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String url = item.url;
                            boolean isSameTrack = item.isSameTrack(track);
                            if (cacheService.hasItem(url)) {
                                CacheItem cacheItem = cacheService.getItem(url);
                                // The downloaded flag is cleared unless
                                // CachePreferences.isCacheEnabled() is true and the cached file
                                // still exists.
                                if (cacheItem.downloaded && !(autoDelete && owner.hasCachedFile(url))) {
                                    cacheService.putBoolean(url, false);
                                    listChanged = true;
                                }

                                CacheItem.CacheItemState state = cacheItem.state;
                                // Queued items start downloading when auto-download is on,
                                // skipping live streams and non-downloadable items.
                                if (queueEnabled && state == CacheItem.CacheItemState.QUEUED) {
                                    if (item.isDownloadable() && !item.streamType.isLiveStream()) {
                                        cacheService.download(item.url, false, false);
                                    }
                                } else if ((state == CacheItem.CacheItemState.PLAYING || state == CacheItem.CacheItemState.STREAMING)
                                        && (!isSamePlaylist || !isSameTrack)) {
                                    // A PLAYING or STREAMING entry that is not the service's
                                    // current track in this playlist is marked STOPPED.
                                    cacheService.putItem(url, CacheItem.CacheItemState.STOPPED);
                                    listChanged = true;
                                }
                            }

                            // The current track's entry is set to STREAMING, PLAYING or PAUSED
                            // from the service; a stopped service leaves it as it is.
                            if (isSamePlaylist && isSameTrack) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        cacheService.putItem(url, CacheItem.CacheItemState.STREAMING);
                                        listChanged = true;
                                    } else {
                                        cacheService.putItem(url, CacheItem.CacheItemState.PLAYING);
                                        listChanged = true;
                                    }
                                } else if (audioService.isPaused()) {
                                    cacheService.putItem(url, CacheItem.CacheItemState.PAUSED);
                                    listChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the downloaded flags are checked, using the same rule
                    // as above.
                    int trackCount = playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String url = item.url;
                            if (cacheService.hasItem(url) && cacheService.getItem(url).downloaded
                                    && !(autoDelete && owner.hasCachedFile(url))) {
                                cacheService.putBoolean(url, false);
                                listChanged = true;
                            }
                        }
                    }
                }
            }
            // The boxed flag is the task's result and reaches onPostExecute.
            return new Boolean(listChanged);
        }

        /**
         * A cancelled task skips the redraw, since a newer task will do it.
         */
        @Override
        protected final void onPostExecute(Object obj) {
            Boolean listChanged = (Boolean) obj;
            if (!isCancelled() && listChanged.booleanValue() && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Updates the controls from AudioService broadcasts, but only while the service plays this
     * activity's playlist; other broadcasts are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (isPlayingCurrentPlaylist()) {
                if ("com.mivorio.dev710560.app762733.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.mivorio.dev710560.app762733.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev710560.app762733.extra.PLAYER_TYPE", 0);

                    // valueOf needs the exact enum name carried in the STATE extra.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                    switch (state) {
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getCurrentTrackTitle());
                            }
                            updatePlayPauseButtons(true);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                        // Stopping resets the bar and time, shows play, and blanks the title
                        // unless it already shows R.string.no_track.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            updatePlayPauseButtons(false);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (statusText != null
                                    && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinker != null) {
                                blinker.start();
                            }
                            break;
                        default:
                            break;
                    }
                    // Every state change restarts the cache sync and redraws the rows so their
                    // state matches the service.
                    if (cacheTask != null) {
                        cacheTask.cancel(true);
                    }
                    cacheTask = new CacheSyncTask();
                    cacheTask.owner = Audio277805.this;
                    cacheTask.execute();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev710560.app762733.broadcast.POSITION_CHANGED".equals(action)) {
                    // POSITION_CHANGED moves the bar and elapsed time to the reported position,
                    // defaulting to 0.
                    if (seekBar != null) {
                        int seekPosition = intent.getIntExtra("com.mivorio.dev710560.app762733.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        String displayString = TimeFormatter.format(seekPosition);
                        setCurrentTime(displayString);
                    }
                } else if ("com.mivorio.dev710560.app762733.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // Empty text becomes R.string.no_track; while stopped, any other text becomes
                    // "" unless the title already shows no_track.
                    String playerName = intent.getStringExtra("com.mivorio.dev710560.app762733.extra.NOW_PLAYING_TEXT");
                    if (playerName == null || playerName.length() == 0) {
                        playerName = getString(R.string.no_track);
                    } else if (audioService != null &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            playerName = "";
                        }
                    }
                    setTrackTitle(playerName);
                } else if (!"com.mivorio.dev710560.app762733.broadcast.TRACK_CHANGED".equals(action)
                        && "com.mivorio.dev710560.app762733.broadcast.ERROR".equals(action)) {
                    // TRACK_CHANGED is registered but leads to no action here; ERROR shows its
                    // message as the title when one is given.
                    String message = intent.getStringExtra("com.mivorio.dev710560.app762733.extra.ERROR_MESSAGE");
                    if (message != null) {
                        setTrackTitle(message);
                    }
                }
            }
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Applies playlist manager results: a loaded or expanded playlist replaces the activity's,
     * takes the stored modes, is synced to the service and shown, a missing saved playlist
     * triggers expansion, and an expanding error hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.mivorio.dev710560.app762733.Audio277805.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // isSamePlaylist is computed against the old playlist before it is replaced. It is
                // false without a service or when the service holds a different playlist, and
                // stays true when the service has none.
                boolean isSamePlaylist = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    isSamePlaylist = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager publishes its result through the static getCurrentPlaylist, not the
                // broadcast.
                Playlist trackList = Audio277805_PlaylistManager.getCurrentPlaylist();
                if (trackList != null) {

                    playlist = trackList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // A loaded playlist is saved again right away.
                    savePlaylist();

                    // isSamePlaylist is true only with a non-null service, so audioService can be
                    // used here.
                    if (isSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev710560.app762733.Audio277805.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist, so it is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev710560.app762733.Audio277805.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same flow as PLAYLIST_LOADED without saving, since expandPlaylist already asked
                // the manager to save after expanding; the spinner is hidden whether or not a
                // playlist arrived.
                boolean isSamePlaylist = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    isSamePlaylist = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist trackList = Audio277805_PlaylistManager.getCurrentPlaylist();
                if (trackList != null) {

                    playlist = trackList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (isSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                hideRefreshing();
            } else if (!"com.mivorio.dev710560.app762733.Audio277805.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev710560.app762733.Audio277805.PlaylistManager.broadcast.ERROR".equals(action)) {
                // PLAYLIST_SAVED is registered but needs no action; an ERROR with status
                // ERROR_EXPANDING hides the spinner, and valueOf needs the exact PlaylistStatus
                // name.
                String status = intent.getStringExtra("com.mivorio.dev710560.app762733.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus pStatus = PlaylistStatus.valueOf(status);
                    switch (pStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshing();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

}
