/*
 * Shows one audio playlist in a RecyclerView and drives a bound AudioService, sending it play,
 * pause, stop, next and previous as start-service intents, while shuffle and repeat modes are kept
 * in shared preferences and pushed to both the local and the service playlist. The playlist is
 * either built at once from resource arrays or loaded and expanded by Audio277801_PlaylistManager,
 * whose replies come back as broadcasts to PlaylistManagerReceiver. onStart binds AudioService and
 * AudioCacheService and registers three receivers, and onStop saves, unbinds and unregisters, so
 * code that runs outside that window must cope with unbound services. AudioServiceReceiver updates
 * the seek bar, title and buttons, and CacheSyncTask reconciles cache entries with playback state
 * off the main thread. Row context menus fetch track info through managed dialogs, set sounds
 * after permission checks, share, and manage cached downloads.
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
 * Acts as its own row click and row context menu listener: refreshList passes this activity for
 * both when it creates the PlaylistAdapter, and onCreate wires the control buttons to onClick.
 */
public class Audio277801 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener {
    private static boolean firstRun = true;
    /**
     * Set by serviceConnection when binding completes and cleared in onDestroy; until then the
     * control paths check it for null before building service intents.
     */
    private AudioService audioService;
    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable asks
     * it about the "material" parent.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * True while cacheConnection is connected; onStop uses it, together with bindRequested, to
     * decide whether to unbind the cache service.
     */
    private boolean cacheBound;

    /**
     * Not assigned in this class; it is only passed to NowPlayingHelper.getText to build the
     * fallback share text when no track text can be built.
     */
    int nowPlayingId = -1;
    protected LinearLayoutManager layoutManager;
    /**
     * When true, the next service connection, or a refreshList with a bound service, starts track
     * 0 and then clears it; onCreate sets it false.
     */
    private boolean loadPending;

    /**
     * Playlist shown in the list; a bind may replace it with the service's own instance, and a
     * manager broadcast with the loaded or expanded playlist.
     */
    private Playlist currentPlaylist;
    private AudioCache audioCache;
    /**
     * True when the resource arrays describe a playlist that the playlist manager has to expand
     * rather than one built directly; it decides whether onStop saves and onRestart reloads.
     */
    private boolean playlistExpandable;
    /**
     * Refresh menu item captured in onCreateOptionsMenu; null before the menu exists or when the
     * refresh action was removed.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a refresh animation requested before refreshItem existed, so onCreateOptionsMenu
     * can start it; kept in instance state.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh action; set for expandable playlists and kept in
     * instance state.
     */
    private boolean needRefreshAction;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retaining;
    /**
     * Request code and row carried across the rationale dialog, the permission prompt or the
     * write-settings screen, which all answer asynchronously; -1 in either means nothing is
     * pending.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Last status bar color from onToolbarSwatchReady, used as the music controls background.
     */
    private int toolbarColor;
    /**
     * Last text passed to showTitle, kept in instance state so onCreate can show it again.
     */
    private String statusText;
    /**
     * Created with the looper of the constructing thread, the main thread for an activity, so
     * runnables posted from track info callbacks touch views on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Dispatches the control buttons by view id; a null view or an unmatched id does nothing.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();

            if (viewId == R.id.play) {
                if (audioService != null) {
                    // The activity's playlist is handed over before the play intent so the service
                    // plays this list rather than whatever it held.
                    audioService.setPlaylist(currentPlaylist);
                    audioService.startIndex = 0;
                    Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Playback starts from the playlist's own current index, so a row reached with
                    // prev or next while idle is where playing begins; 0 when there is no
                    // playlist.
                    int playIndex = currentPlaylist != null ? currentPlaylist.getCurrentIndex() : 0;
                    serviceIntent.putExtra("com.mivorio.dev710560.app762733.extra.TRACK_INDEX", playIndex);
                    serviceIntent.putExtra("com.mivorio.dev710560.app762733.extra.PLAYER_TYPE", 0);
                    startService(serviceIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
            }
            else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
            }
            else if (viewId == R.id.prev) {
                // Only when the service is playing this playlist does the request go to the
                // service; otherwise the local cursor moves and the rows are redrawn so the
                // highlight follows.
                if (isPlayingPlaylist()) {
                    Intent serviceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                } else if (currentPlaylist != null) {
                    currentPlaylist.moveToPrevious();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (viewId == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                } else if (currentPlaylist != null) {
                    currentPlaylist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (viewId == R.id.indicator_shuffle) {
                // Any mode other than SEQUENTIAL, not only SHUFFLE, switches back to SEQUENTIAL.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (viewId == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming the
                // new mode.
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
                }
            }
        }
    }

    /**
     * Applies the mode to the local playlist, then to the service playlist, then to the icon and
     * preferences, and shows a toast when a message is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // Entering SHUFFLE reorders at once; SEQUENTIAL only changes the flag here.
                currentPlaylist.shuffle();
            }
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            boolean mustShuffle = false;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                mustShuffle = true;
                // When the service holds the same instance as currentPlaylist it was already
                // shuffled above, and a second shuffle would reorder it again.
                if (currentPlaylist != null && servicePlaylist.isSameInstance(currentPlaylist)) {
                    mustShuffle = false;
                }
            }
            if (mustShuffle) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIcon(mode);

        // Same preferences file and key that getShuffleMode reads; name() is stored and valueOf
        // reads it back, so renaming an enum constant makes an older stored value throw.
        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev710560.app762733.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously and reports success as its return value, which is
                // not used here.
                editor.commit();
            }
        }

        // Options menu callers pass null, so mode changes made from the menu show no toast.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Same sequence as setShuffleMode, for repeat: service, local playlist, icon, preferences,
     * then an optional toast; repeat needs no reordering step.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (currentPlaylist != null) {
            currentPlaylist.repeatMode = mode;
        }
        updateRepeatIcon(mode);

        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev710560.app762733.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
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
     * Reuses one Toast so rapid taps replace its text instead of queuing several toasts; a null or
     * empty message shows nothing.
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
     * ONE_TRACK has its own drawable; OFF and ALL_TRACKS share the plain repeat drawable and are
     * told apart only by the inactive or active tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView img = (ImageView) findViewById(R.id.indicator_repeat);
        if (img != null) {
            switch (mode) {
                case OFF:
                    img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    img.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    img.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    img.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    img.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    img.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * SHUFFLE only changes the tint and keeps whatever drawable the button already has.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton btn = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (btn != null) {
            switch (mode) {
                case SEQUENTIAL:
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    btn.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    btn.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    btn.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Records the pending request first because the rationale dialog, onRequestPermissionsResult
     * and onActivityResult read pendingRequestCode and pendingItemIndex later. With the storage
     * permission held it calls setAsSound at once; otherwise it shows a rationale dialog or asks
     * directly, and onRequestPermissionsResult finishes the job.
     */
    private void setAsWithPermission(int requestCode, int index) {
        pendingRequestCode = requestCode;
        pendingItemIndex = index;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio277801.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Cancel, or any button other than OK, drops the pending
                                        // request so a later result cannot act on it.
                                        pendingRequestCode = -1;
                                        pendingItemIndex = -1;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Dismissing the dialog by back or an outside touch counts as a
                                // refusal.
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Codes other than the three sound codes do nothing here, but the pending state is
            // still cleared.
            switch (requestCode) {
                case REQUEST_PERMISSIONS_SET_RINGTONE:
                    setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_PERMISSIONS_SET_NOTIFICATION_SOUND:
                    setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_PERMISSIONS_SET_ALARM_SOUND:
                    setAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Asks in a dialog before opening the system write-settings screen; onActivityResult with
     * REQUEST_WRITE_SETTINGS then re-checks and continues through setAsWithPermission using the
     * stored code and row.
     */
    private void requestWriteSettings(final int requestCode, final int index) {
        pendingRequestCode = requestCode;
        pendingItemIndex = index;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI makes the system screen open on this app's own
                                // entry.
                                intent.setData(Uri.parse("package:com.mivorio.dev710560.app762733"));
                                // Started for a result so the return from the settings screen
                                // lands in onActivityResult.
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    /**
     * The same listener serves both buttons, so callers switch on the button value they receive.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Exactly one of play and pause is visible: pause only when the caller reports playing and the
     * service is playing this playlist, play otherwise. The views are looked up once and cached.
     */
    private void updatePlayControls(boolean playing) {
        boolean localPlaying = playing && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (localPlaying) {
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
            if (localPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Caches the view on first use; if the layout has no such view the text is dropped.
     */
    private void showTotalTime(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    private void showCurrentTime(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    /**
     * State of the track info dialog; onSaveInstanceState stores these and onCreate restores them
     * so the dialog can be rebuilt after recreation.
     */
    int trackInfoScrollY;
    View trackInfoView;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; non-null while the progress dialog is up, and its presence
     * at recreation makes onCreate pass 0 to loadPlaylist.
     */
    AudioItem gettingTrackInfo;
    /**
     * Running fetch task, kept so the progress dialog's cancel and onDestroy can cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Volatile, so a write on one thread is seen by others; compared by isNewBadHtml and kept in
     * instance state.
     */
    volatile String lastBadHtml;

    /**
     * True while the info dialog is meant to be open; cleared by its OK button or cancel and saved
     * across recreation.
     */
    boolean showingTrackInfo;

    /**
     * True only for a non-null value that differs from lastBadHtml: with lastBadHtml null, "a"
     * gives true and null gives false, and with lastBadHtml "a", "a" gives false. It does not
     * change lastBadHtml.
     */
    private boolean isNewBadHtml(String html) {
        boolean isNew = false;
        if (html != null && !html.equals(lastBadHtml)) {
            isNew = true;
        }
        return isNew;
    }

    /**
     * May be called from a task callback, so the task references are cleared at once and all
     * dialog work is posted to the main-thread handler.
     */
    void showTrackInfo(final AudioItem item, final TrackInfoResult trackInfo) {
        trackInfoTask = null;
        gettingTrackInfo = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Removes the progress dialog from the managed set before the info dialog is
                    // shown.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    String shoutcastStatus = "";
                    // Compared by reference with TrackInfoResult.empty(), so only that shared
                    // empty result, or null, skips the stream status.
                    if (trackInfo != null && trackInfo != TrackInfoResult.empty()) {
                        String lineEnd = System.getProperty("line.separator");
                        if (trackInfo.getSongTitle().length() > 0) {
                            // Example: item "Radio" with song "Tune" gives "Radio", a blank line,
                            // then "Tune"; an empty song title leaves just "Radio".
                            trackInfoTitle = item.title + lineEnd + lineEnd + trackInfo.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // Nonzero streamStatus reads as online; the next lines add listener
                        // counts, peak, maximum and bitrate, one per line.
                        shoutcastStatus = trackInfo.streamStatus != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
                        shoutcastStatus += lineEnd + getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners);
                        shoutcastStatus += lineEnd + getString(R.string.metadata_peak_listeners, trackInfo.peakListeners);
                        shoutcastStatus += lineEnd + getString(R.string.metadata_max_listeners, trackInfo.maxListeners);
                        shoutcastStatus += lineEnd + getString(R.string.metadata_bitrate, trackInfo.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }

                    // Artist, album and year are blanked here, so onPrepareDialog hides those
                    // three sections for every result shown this way.
                    trackInfoArtist = "";

                    trackInfoAlbum = "";

                    trackInfoYear = "";

                    trackInfoShoutcast = shoutcastStatus;
                    trackInfoDescription = item.description;

                    // A fresh result opens at the top instead of at a scroll position left from an
                    // earlier track.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    // showDialog triggers onPrepareDialog, which copies these fields into the
                    // dialog views.
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadHtml(item.url);
                }
            });
        }
    }

    /**
     * The intent carries only the file name, so the playlist is handed to the manager through its
     * static setter before the service is started.
     */
    private void savePlaylist() {
        String filename = "Audio277801_playlist.json";
        Intent intent = new Intent("com.mivorio.dev710560.app762733.Audio277801.PlaylistManager.action.SAVE", null, this, Audio277801_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev710560.app762733.PlaylistManager.extra.FILENAME", filename);
        Audio277801_PlaylistManager.setCurrentPlaylist(currentPlaylist);
        startService(intent);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio277801_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Yields "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Asks the manager to read the saved playlist file, passing the age limit in milliseconds;
     * onCreate passes 0 or one day and onRestart one day. The reply arrives in
     * PlaylistManagerReceiver, where PLAYLIST_NOT_LOADED falls back to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        String filename = "Audio277801_playlist.json";
        Intent intent = new Intent("com.mivorio.dev710560.app762733.Audio277801.PlaylistManager.action.LOAD", null, this, Audio277801_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev710560.app762733.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.mivorio.dev710560.app762733.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Checks in order external storage, a playlist, a valid row, not a live stream and, for
     * ringtones, a phone service; the first failure shows its toast, and success hands the item,
     * folder and type to SetRingtoneService.
     */
    private void setAsSound(int index, int type) {
        // Computed first, so a type other than ringtone, notification or alarm throws before any
        // other check.
        String soundTypeName = soundTypeName(type);

        // Do we have external storage?
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (currentPlaylist != null) {
                AudioItem audioItem = null;
                if (currentPlaylist.isValidIndex(index)) {
                    audioItem = currentPlaylist.getItem(index);
                }
                if (audioItem != null) {
                    if (audioItem.streamType.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeName), Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev710560.app762733.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.mivorio.dev710560.app762733.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.audioFolder);
                        intent.putExtra("com.mivorio.dev710560.app762733.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeName), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Builds the two managed dialogs; any other id goes to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                String message = getString(R.string.getting_track_info);
                progressDialog.setMessage(message);
                progressDialog.setIndeterminate(true);
                // Cancelling the spinner cancels the running fetch with interruption, forgets the
                // item and removes the dialog; with no task running it does nothing.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                dialog = progressDialog;
            }
            break;
            case DIALOG_TRACK_INFO: {
                LayoutInflater inflater = LayoutInflater.from(this);
                // Kept in trackInfoView because onPrepareDialog fills it and onSaveInstanceState
                // reads its scroll position.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Cleared so saved state no longer marks the dialog as showing.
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
            }
            break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Runs on every showDialog. For the info dialog it copies the stored fields into the views;
     * for the progress dialog it starts the fetch for gettingTrackInfo.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            // The views are only filled while showingTrackInfo is set; a prepare after the dialog
            // was dismissed leaves them alone.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        // A null or empty title falls back to the track_has_no_title string.
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Heading, divider and text of a section are shown or hidden together, and only a
                // non-empty string shows them; the same pattern repeats for album, year, stream
                // status and description.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll view is looked up only when a description exists, so the
                        // saved offset is restored only in that case.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Restore the saved scroll position once the layout is done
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
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            final AudioItem item = gettingTrackInfo;
            if (item != null) {
                // Live streams whose url isNewBadHtml accepts are queried with TrackLoader; any
                // other live stream shows the empty result at once with no request.
                if (item.streamType.isLiveStream()) {
                    if (isNewBadHtml(item.url)) {
                        gettingTrackInfo = item;
                        TrackLoader.ResultListener listener = new Audio277801_TrackLoaderListener(this, item);
                        TrackLoader shoutcastTask = new TrackLoader(listener);
                        trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{item.url});
                    } else {
                        showTrackInfo(item, TrackInfoResult.empty());
                    }
                } else {
                    // Items that are not live are read through an AssetFileDescriptor when they
                    // are assets, and through RemoteTrackInfoLoader with their url otherwise.
                    gettingTrackInfo = item;
                    TrackInfoListener listener = new TrackInfoDisplayListener(this, item);
                    if (item.isAsset()) {
                        AssetDescriptorTask assetTask = new AssetDescriptorTask(listener);
                        trackInfoTask = assetTask;
                        try {
                            String uri = item.url;
                            String folder = currentPlaylist != null ? currentPlaylist.audioFolder : null;
                            // With folder "music" and url "a.mp3" the asset path is "music/a.mp3";
                            // a null or empty folder uses "a.mp3" alone.
                            String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            // openFd throws IOException when the asset is missing and also for
                            // assets stored compressed.
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            // On failure the fetch state is cleared and a TrackInfoRefresher for
                            // the item is posted in place of the task.
                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            if (handler != null) {
                                handler.post(new TrackInfoRefresher(this, item));
                            }
                        }
                    } else {
                        RemoteTrackInfoLoader streamTask = new RemoteTrackInfoLoader(listener);
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[]{item.url});
                    }
                }
            } else if (handler != null) {
                // Without an item there is nothing to fetch, so an error toast runnable is posted.
                handler.post(new Audio277801_TrackInfoErrorToast(this));
            }
        }
    }

    /**
     * Ids of the managed dialogs used with showDialog and removeDialog.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    private static final int DIALOG_TRACK_INFO = 2;

    /**
     * PHONE_TYPE_NONE means the device reports no phone radio, which makes this false.
     */
    private boolean hasPhoneService() {
        boolean hasService = false;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            int phoneType = telephonyManager.getPhoneType();
            if (phoneType != TelephonyManager.PHONE_TYPE_NONE) {
                hasService = true;
            }
        }
        else {
            // Without a telephony manager, assume a phone service exists
            hasService = true;
        }
        return hasService;
    }

    /**
     * Group ids name the menu action while each item's id holds the adapter position, so
     * onContextItemSelected reads both.
     */
    private static final int MENU_GROUP_SET_RINGTONE = 1;
    private static final int MENU_GROUP_SET_NOTIFICATION_SOUND = 2;
    private static final int MENU_GROUP_SET_ALARM_SOUND = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_CACHE_CURRENT_TRACK = 6;
    private static final int MENU_GROUP_CACHE_DOWNLOAD = 11;
    private static final int MENU_GROUP_CACHE_DELETE_FILE = 19;
    private static final int MENU_GROUP_PLAY = 14;
    private static final int MENU_GROUP_SET_PLAY_TYPE = 15;
    private static final int MENU_GROUP_CURRENT_PLAYING = 16;
    private static final int MENU_GROUP_CURRENT_LOADING = 17;
    private static final int MENU_GROUP_MARK_AS_UNPLAYED = 18;
    private static final int MENU_GROUP_CACHE_ADD_TO_QUEUE = 12;
    private static final int MENU_GROUP_CACHE_REMOVE_FROM_QUEUE = 13;

    /**
     * These start false and are not set anywhere in this class, so onCreateItemContextMenu adds no
     * ringtone, notification or alarm entries; sharing is on and the share action is shown.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareVisible = true;

    /**
     * Negative positions are ignored; any other position plays that row.
     */
    @Override
    public final void onItemClick(int position) {
        if (position >= 0) {
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Adds the info entry plus any enabled sound and share entries, all with the row position as
     * item id; an invalid position leaves the menu empty.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (currentPlaylist != null) {
            if (currentPlaylist.isValidIndex(position)) {
                AudioItem audioItem = currentPlaylist.getItem(position);

                if (audioItem != null) {
                    menu.setHeaderTitle(audioItem.title);
                    menu.add(MENU_GROUP_CACHE_CURRENT_TRACK, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    // A row whose item is null gets a generic header and no info entry.
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                if (ringtoneEnabled && hasPhoneService()) {
                    menu.add(MENU_GROUP_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
                }

                if (notificationEnabled) {
                    menu.add(MENU_GROUP_SET_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
                }

                if (alarmEnabled) {
                    menu.add(MENU_GROUP_SET_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
                }

                if (shareEnabled) {
                    menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * An empty grantResults, as on an interrupted request, counts as denied. Pending state is
     * cleared for every code, including those passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_PERMISSIONS_SET_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Uses pendingItemIndex because the permission result carries only the request
                    // code.
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_PERMISSIONS_SET_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_PERMISSIONS_SET_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * position comes from the item id set by onCreateItemContextMenu; -1 skips the groups and goes
     * to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean didHandle = false;
        int position = item.getItemId();
        if (position != -1) {
            switch (item.getGroupId()) {
                case MENU_GROUP_SET_RINGTONE:
                    if (ringtoneEnabled) {
                        // Write-settings access is checked before the storage permission; without
                        // it the settings screen is requested and onActivityResult resumes through
                        // setAsWithPermission.
                        if (canWriteSettings()) {
                            setAsWithPermission(REQUEST_PERMISSIONS_SET_RINGTONE, position);
                        } else {
                            requestWriteSettings(REQUEST_PERMISSIONS_SET_RINGTONE, position);
                        }
                    }
                    // Reported handled even when the feature is off, so the superclass never sees
                    // these groups.
                    didHandle = true;
                    break;
                case MENU_GROUP_SET_NOTIFICATION_SOUND:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            setAsWithPermission(REQUEST_PERMISSIONS_SET_NOTIFICATION_SOUND, position);
                        } else {
                            requestWriteSettings(REQUEST_PERMISSIONS_SET_NOTIFICATION_SOUND, position);
                        }
                    }
                    didHandle = true;
                    break;
                case MENU_GROUP_SET_ALARM_SOUND:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            setAsWithPermission(REQUEST_PERMISSIONS_SET_ALARM_SOUND, position);
                        } else {
                            requestWriteSettings(REQUEST_PERMISSIONS_SET_ALARM_SOUND, position);
                        }
                    }
                    didHandle = true;
                    break;
                case MENU_GROUP_SHARE:
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        if (currentPlaylist != null) {
                            AudioItem audioItem = currentPlaylist.getItem(position);
                            if (audioItem != null) {
                                // Falls back to the now-playing helper text when the item yields
                                // no text, as with no title and no url.
                                String playInfo = buildNowPlayingText(audioItem);
                                if (playInfo.length() == 0) {
                                    playInfo = getString(R.string.listening_to, NowPlayingHelper.getText(this, nowPlayingId));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, playInfo);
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
                    didHandle = true;
                    break;
                case MENU_GROUP_CACHE_CURRENT_TRACK:
                    if (currentPlaylist != null) {
                        AudioItem audioItem = currentPlaylist.getItem(position);
                        if (audioItem != null) {
                            audioItem.streamType.isLiveStream();
                            // Storing the item and showing the progress dialog is the whole
                            // request; onPrepareDialog reads gettingTrackInfo and starts the
                            // fetch.
                            gettingTrackInfo = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    didHandle = true;
                    break;
                case MENU_GROUP_CACHE_DOWNLOAD:
                    if (currentPlaylist != null) {
                        AudioItem audioItem = currentPlaylist.getItem(position);
                        // Live streams and items not marked downloadable are skipped.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.streamType.isLiveStream()) {
                            // Calls the bound cache service directly; when it is not bound, the
                            // same request goes as a DOWNLOAD intent. Autoplay is true here, while
                            // add-to-queue below passes false.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.url, false, true);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev710560.app762733.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev710560.app762733.extra.FROM_URI", audioItem.url);
                                intent.putExtra("com.mivorio.dev710560.app762733.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    didHandle = true;
                    break;
                case MENU_GROUP_CACHE_ADD_TO_QUEUE:
                    if (currentPlaylist != null) {
                        AudioItem audioItem = currentPlaylist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.streamType.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.url, false, false);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev710560.app762733.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev710560.app762733.extra.FROM_URI", audioItem.url);
                                intent.putExtra("com.mivorio.dev710560.app762733.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    didHandle = true;
                    break;
                case MENU_GROUP_CACHE_REMOVE_FROM_QUEUE:
                    if (currentPlaylist != null) {
                        if (audioCacheService != null) {
                            AudioItem audioItem = currentPlaylist.getItem(position);
                            if (audioItem != null) {
                                // Cancelling a queued download needs the bound cache service;
                                // without it nothing happens.
                                audioCacheService.cancelDownload(audioItem.url);
                            }
                        }
                    }
                    didHandle = true;
                    break;
                case MENU_GROUP_CACHE_DELETE_FILE:
                    if (currentPlaylist != null) {
                        AudioItem audioItem = currentPlaylist.getItem(position);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                // Deletion uses the same split as download: a direct call when
                                // bound, a DELETE intent otherwise.
                                audioCacheService.deleteCachedFile(audioItem.url);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev710560.app762733.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev710560.app762733.extra.FROM_URI", audioItem.url);
                                startService(intent);
                            }
                        }
                    }
                    didHandle = true;
                    break;
                // PLAY and SET_PLAY_TYPE both just play the row.
                case MENU_GROUP_PLAY: {
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    didHandle = true;
                }
                break;
                case MENU_GROUP_SET_PLAY_TYPE:
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    didHandle = true;
                    break;
                case MENU_GROUP_CURRENT_PLAYING:
                    if (audioService != null && currentPlaylist != null) {
                        boolean calledServiceToPause = false;
                        // Acts only when the service plays this playlist and the row is its
                        // current index; autoplay is turned off before the pause is sent.
                        if (currentPlaylist.isSamePlaylist(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(position)) {
                            calledServiceToPause = true;
                        }
                        if (calledServiceToPause) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);

                            Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(serviceIntent);
                        }
                    }
                    didHandle = true;
                    break;
                case MENU_GROUP_CURRENT_LOADING:
                    if (audioService != null && currentPlaylist != null) {
                        boolean calledServiceToAbort = false;
                        // Same check as the pause entry, but the row is stopped instead of paused.
                        if (currentPlaylist.isSamePlaylist(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(position)) {
                            calledServiceToAbort = true;
                        }
                        if (calledServiceToAbort) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);

                            Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(serviceIntent);
                        }
                    }
                    didHandle = true;
                    break;
                case MENU_GROUP_MARK_AS_UNPLAYED:
                    if (audioService != null && currentPlaylist != null) {
                        boolean changed = false;
                        boolean calledServiceToAbort = false;
                        // For the playing row the service seeks to 0 and, if the cache service is
                        // bound, the saved position under the row's media uri becomes 0; for any
                        // other row only that saved position is reset, which needs the cache
                        // service. Rows are redrawn when something changed.
                        if (currentPlaylist.isSamePlaylist(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(position)) {
                            calledServiceToAbort = true;
                        }
                        if (calledServiceToAbort) {
                            changed = true;
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            int savedIndex = 0;
                            audioService.seekTo(0);

                            if (audioCacheService != null) {
                                // The media uri is the key under which the cache service keeps the
                                // saved position.
                                String trackId = currentPlaylist.getMediaUri(position);
                                audioCacheService.putInt(trackId, savedIndex);
                            }
                        } else if (audioCacheService != null) {
                            String trackId = currentPlaylist.getMediaUri(position);
                            audioCacheService.putInt(trackId, 0);
                            changed = true;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    didHandle = true;
                    break;
                default:
                    didHandle = super.onContextItemSelected(item);
                    break;
            }
        }
        else {
            didHandle = super.onContextItemSelected(item);
        }
        return didHandle;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * The control stub is inflated before the buttons are looked up, so those lookups can find
     * views from the music_controls layout.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio277801_activity_title);

        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated root with the id from its own layout.
            musicControlsStub.setInflatedId(View.NO_ID);
            View inflatedView = musicControlsStub.inflate();
            if (inflatedView == null) {
                musicControlsStub.setVisibility(View.GONE);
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

        // Prev, next, shuffle and repeat share onClick, which tells them apart by view id.
        ImageButton btn = (ImageButton) findViewById(R.id.prev);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
        btn = (ImageButton) findViewById(R.id.next);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
        btn = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
        btn = (ImageButton) findViewById(R.id.indicator_repeat);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Declares that adapter changes do not alter the RecyclerView's own size, letting it skip
        // relayout of its parent.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean cancelTrackInfoTask = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A fetch in progress at save time is not resumed; its presence only makes the
            // playlist load below use a zero age limit.
            gettingTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfo != null) {
                cancelTrackInfoTask = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The last title is shown again at once, before any service event arrives.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                showTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        loadPending = false;

        // Work starts only when the manager is idle; otherwise a load or expand is already running
        // and PlaylistManagerReceiver handles its result.
        if (!Audio277801_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio277801_track_types, R.array.Audio277801_track_files);
            // 1000 × 60 × 60 × 24 = 86,400,000 ms, one day.
            long maxAgeMilliseconds = 1000L * 60 * 60 * 24;
            if (playlistExpandable) {
                needRefreshAction = true;
                long delay;
                // While track info is showing or was being fetched the age limit is 0 instead of a
                // day.
                if (showingTrackInfo || cancelTrackInfoTask) {
                    delay = 0;
                } else {
                    delay = maxAgeMilliseconds;
                }
                loadPlaylist(delay);
            } else {
                // A non-expandable playlist is built synchronously from the four resource arrays
                // with the stored shuffle and repeat modes, and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.storageKey = "Audio277801/playlist_762733_710560_277801";
                expander = expander.withResources(this, R.array.Audio277801_track_files, R.array.Audio277801_track_titles, R.array.Audio277801_track_descriptions, R.array.Audio277801_track_types);
                expander.createMode = Playlist.PlaylistCreateMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = this.getClass().getName();
                currentPlaylist = expander.build();
                refreshList();
            }
        } else {
            // On a fresh start the flags are recomputed; after recreation the restored values
            // stand.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio277801_track_types, R.array.Audio277801_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio277801_PlaylistManager.isExpanding(this)) {
                // The spinner may be asked for before the menu exists; startRefreshAnimation then
                // defers it.
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdsHelper.attachBanner(this, adLayout);

        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 makes applyTheme derive tints from the toolbar theme; onToolbarSwatchReady calls it
        // again with a tint.
        applyTheme(-1);
    }

    private int rotation = -1;

    /**
     * Share is pinned to the toolbar or removed; refresh is kept only when needRefreshAction is
     * set, and refreshItem is captured so a deferred spinner can start now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean supportCreateMenu = false;

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareVisible) {
            MenuItem item = menu.findItem(R.id.share);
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
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Passes the inflater and a false flag to the base class overload.
        return super.onCreateOptionsMenu(inflater, menu, supportCreateMenu);
    }

    /**
     * Cancels a running fetch and drops the service reference so later callbacks see no service.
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
     * Each time the menu opens, checks the submenu entries that match the modes stored in
     * preferences.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = null;

        item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu itemMenu = item.getSubMenu();
            if (itemMenu != null) {
                // Starts from the on entry, so any mode other than SEQUENTIAL checks the
                // shuffle-on entry.
                int itemId = R.id.shuffle_mode_on;
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    itemId = R.id.shuffle_mode_off;
                }
                MenuItem subItem = itemMenu.findItem(itemId);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu itemMenu = item.getSubMenu();
            if (itemMenu != null) {
                int itemId = R.id.repeat_mode_off;
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        itemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem subItem = itemMenu.findItem(itemId);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Items left with didHandle false, such as the shuffle entries, are also passed to the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean didHandle = false;
        switch (item.getItemId()) {
            case R.id.refresh: {
                // Stores the list position before a re-expansion replaces the list, so refreshList
                // can scroll back to it.
                savePlaybackPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                didHandle = true;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                didHandle = true;
            }
            break;
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                didHandle = true;
            }
            break;
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            }
            break;
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            }
            break;
            // Repeat entries act only when a playlist exists.
            case R.id.repeat_mode_off: {
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    didHandle = true;
                }
            }
            break;
            case R.id.repeat_mode_all: {
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    didHandle = true;
                }
            }
            break;
            case R.id.repeat_mode_single: {
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    didHandle = true;
                }
            }
            break;
            case R.id.share: {
                String playInfo = "";
                // The service's current track is preferred: its title, unless empty or the
                // no_track text, becomes listening_to text, and a shareable url is appended.
                // Without a current track the playlist's current item is used, and an empty result
                // falls back to the now-playing helper.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String trackTitle = audioService.getCurrentTrackTitle();
                    if (trackTitle != null) {
                        if (trackTitle.length() > 0) {
                            if (!trackTitle.equals(getString(R.string.no_track))) {
                                playInfo = getString(R.string.listening_to, trackTitle);
                            }
                        }
                    }
                    // Example: title "Song" with a shareable url U gives the listening_to text for
                    // "Song", a space, then U; with no usable title only U is shared.
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (audioItem.isShareableLink()) {
                            if (playInfo.length() > 0) {
                                playInfo += " ";
                            }
                            playInfo += audioItem.url;
                        }
                    }

                } else if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1) {
                    playInfo = buildNowPlayingText(currentPlaylist.getCurrentItem());
                }

                if (playInfo.length() == 0) {
                    playInfo = getString(R.string.listening_to, NowPlayingHelper.getText(this, nowPlayingId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, playInfo);
                startActivity(shareIntent);

                didHandle = true;
            }
            break;
        }
        return didHandle || super.onOptionsItemSelected(item);
    }

    /**
     * Title "Song", artist "A", album "B", no author, remote uri U gives "Song (A, B) U". Without
     * a title the uri alone is used. A non-empty result is wrapped in listening_to, and an empty
     * one, as for a null item, is returned as is.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String playInfo = "";
        if (audioItem != null) {
            playInfo = audioItem.title;
            if (playInfo != null && playInfo.length() > 0) {
                String artist = audioItem.artist;
                boolean hasArtist = false;
                if (artist != null && artist.length() > 0) {
                    hasArtist = true;
                }
                String album = audioItem.album;
                boolean hasAlbum = false;
                if (album != null && album.length() > 0) {
                    hasAlbum = true;
                }
                // The third part comes from the year field.
                String author = audioItem.year;
                boolean hasAuthor = false;
                if (author != null && author.length() > 0) {
                    hasAuthor = true;
                }
                // Parentheses appear only when at least one part is present, and parts are joined
                // by ", " in artist, album, year order.
                if (hasArtist || hasAlbum || hasAuthor) {
                    playInfo += " ";
                    playInfo += "(";
                    if (hasArtist) {
                        playInfo += artist;
                        if (hasAlbum) {
                            playInfo += ", ";
                            playInfo += album;
                        }
                        if (hasAuthor) {
                            playInfo += ", ";
                            playInfo += author;
                        }
                    } else if (hasAlbum) {
                        playInfo += album;
                        if (hasAuthor) {
                            playInfo += ", ";
                            playInfo += author;
                        }
                    } else if (hasAuthor) {
                        playInfo += author;
                    }
                    playInfo += ")";
                }
                if (audioItem.isShareableLink()) {
                    if (playInfo.length() > 0) {
                        playInfo += " ";
                    }
                    playInfo += audioItem.url;
                }
            } else {
                String url = audioItem.url;
                if (url != null && url.length() > 0) {
                    playInfo = audioItem.url;
                } else {
                    playInfo = "";
                }
            }
        }
        return playInfo.length() > 0 ? getString(R.string.listening_to, playInfo) : playInfo;
    }

    /**
     * -1 takes the active tint from the primary color of the toolbar theme; any other value is
     * used as is. The inactive tint is derived from it through the theme, or equals it when no
     * toolbar theme resolves.
     */
    private void applyTheme(int iconTint) {
        if (iconTint == -1) {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                activeTint = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeId));
            }
        } else {
            activeTint = iconTint;
        }
        inactiveTint = activeTint;
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            inactiveTint = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, themeId), activeTint);
        }

        // Transport buttons and time labels use the active tint; shuffle and repeat start
        // inactive, and their update methods retint them per mode.
        ImageView img = (ImageView) findViewById(R.id.play);
        if (img != null) {
            img.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        img = (ImageView) findViewById(R.id.pause);
        if (img != null) {
            img.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        TextView txt = (TextView) findViewById(R.id.track_title);
        if (txt != null) {
            txt.setTextColor(activeTint);
        }
        txt = (TextView) findViewById(R.id.time_current);
        if (txt != null) {
            txt.setTextColor(activeTint);
        }
        img = (ImageView) findViewById(R.id.prev);
        if (img != null) {
            img.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        img = (ImageView) findViewById(R.id.next);
        if (img != null) {
            img.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        img = (ImageView) findViewById(R.id.indicator_shuffle);
        if (img != null) {
            img.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }
        img = (ImageView) findViewById(R.id.indicator_repeat);
        if (img != null) {
            img.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }
        txt = (TextView) findViewById(R.id.time_total);
        if (txt != null) {
            txt.setTextColor(activeTint);
        }
    }

    /**
     * Codes 1 to 3 go through the permission API and return in onRequestPermissionsResult; 50
     * comes back through onActivityResult.
     */
    protected static final int REQUEST_PERMISSIONS_SET_RINGTONE = 1;
    protected static final int REQUEST_PERMISSIONS_SET_NOTIFICATION_SOUND = 2;
    protected static final int REQUEST_PERMISSIONS_SET_ALARM_SOUND = 3;
    protected static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * On return from the settings screen the check is repeated: if granted and both pending values
     * are set, setAsWithPermission continues, and if not granted the request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                    setAsWithPermission(pendingRequestCode, pendingItemIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Before API 23 the permission is granted at install, so this reports true there.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * True between onServiceConnected and onStop or a disconnect.
     */
    private boolean serviceBound = false;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * True only when the service is bound and its playlist isSamePlaylist as the local one; the
     * buttons, the seek bar and service broadcasts are all gated on it.
     */
    private boolean isPlayingPlaylist() {
        boolean isPlaying = false;
        if (audioService != null && currentPlaylist != null) {
            if (currentPlaylist.isSamePlaylist(audioService.getPlaylist())) {
                isPlaying = true;
            }
        }
        return isPlaying;
    }

    /**
     * Looks the seek bar up again each time because onStop clears it. It is enabled only while
     * this playlist is playing; max is the duration, and a position of -1 shows 0 and "0:00".
     */
    private void updateSeekBar() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasCurrentTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is only shown again when titleView was cleared, as playTrack and
                    // onStop do.
                    if (titleView == null) {
                        showTitle(audioService.getCurrentTrackTitle());
                    }

                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        showCurrentTime(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(0);
                        showCurrentTime("0:00");
                    }

                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        showTotalTime(TimeFormatter.format(duration));
                    }
                    else {
                        showTotalTime("0:00");
                    }

                    // Starts the one-second refresh loop in progressRunnable, which stops itself
                    // once playback stops.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                // Replaces any earlier listener; only user drags seek, and only while this
                // playlist is playing, though the time label follows the drag whenever a service
                // is bound.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                showCurrentTime(TimeFormatter.format(progress));
                            }
                        }
                    }
                });
                updatePlayControls(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * On connect it reads the service from the binder, syncs the seek bar and blink state,
     * reconciles playlists and refreshes the mode icons.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;

            updateSeekBar();

            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            if (currentPlaylist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service whose non-empty playlist matches ours wins, and its instance replaces
                // currentPlaylist so indices and state agree; one holding a different playlist is
                // left alone, and one with an empty or null playlist receives ours. Both adopting
                // cases turn autoplay off.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (currentPlaylist.isSamePlaylist(servicePlaylist)) {
                        // Use the service's playlist
                        currentPlaylist = servicePlaylist;

                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(currentPlaylist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // A pending first play waits for the connection, then starts track 0.
                if (loadPending) {
                    int index = 0;
                    playTrack(index);
                    loadPending = false;
                }
            }
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        // Only the flag is cleared; audioService keeps its last reference.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Switches the service to this activity's cache file before syncing, and replaces any running
     * sync task so only one walks the playlist.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            audioCacheService.switchCache("Audio277801_cache.dat");
            if (cacheSyncTask != null) {
                cacheSyncTask.cancel(true);
            }
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio277801.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clearing the cache references makes the menu actions fall back to intents.
            cacheBound = false;
            audioCache = null;
            audioCacheService = null;
        }
    };

    /**
     * Sets the playlist index first so the adapter and service agree on the row, then sends a play
     * intent carrying the index.
     */
    private void playTrack(int index) {
        if (currentPlaylist != null) {
            currentPlaylist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item comes from the adapter; an index with no item sends nothing.
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(currentPlaylist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);

                Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                serviceIntent.putExtra("com.mivorio.dev710560.app762733.extra.TRACK_INDEX", index);
                startService(serviceIntent);

                // Clearing titleView makes the next updateSeekBar show the new title.
                titleView = null;

                // The play intent is reused to bind when not yet bound; bindRequested stops
                // onStart from binding a second time.
                if (!serviceBound) {
                    // Bind to the service to receive its events
                    bindRequested = true;
                    int flags = Context.BIND_AUTO_CREATE;
                    bindService(serviceIntent, serviceConnection, flags);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    /**
     * Refreshes the seek bar once a second and reposts itself only while the service reports
     * playing, so the loop ends when playback stops.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getCurrentPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        showCurrentTime(TimeFormatter.format(seekPosition));
                    }
                    else {
                        // A position of -1 sets progress -1, which the SeekBar clamps to 0, and
                        // "0:00" is shown.
                        seekBar.setProgress(seekPosition);
                        showCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    /**
     * Each run toggles the current time label between visible and invisible, making the paused
     * time blink; stopBlinking stops it and leaves the label visible.
     */
    private BlinkRunnable blinkTimer = new BlinkRunnable(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    private boolean blinkOn = false;

    private void stopBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Hands a freshly loaded or expanded playlist to the service while keeping the service on the
     * track it holds. Callers set currentPlaylist to the same list first; when the service holds
     * another instance whose playlist differs from the given one, the method returns without
     * touching the service.
     */
    private void applyPlaylist(Playlist playlist) {
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.isLoggingEnabled();
                if (!servicePlaylist.isSameInstance((Object) currentPlaylist)) {
                    if (!servicePlaylist.isSamePlaylist(playlist)) {
                        return;
                    }
                    // Find the track the service is on in the new playlist
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is kept when its item matches the playing item;
                    // otherwise the playing item is searched in the new list, first as an item,
                    // then by url. Example: service index -1 and the playing item at position 5 of
                    // the new list give index 5.
                    if (index == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem nowPlaying = audioService.getCurrentItem();
                        if (nowPlaying != null) {
                            index = playlist.indexOf(nowPlaying);
                            if (index == -1) {
                                index = playlist.indexOfUri(nowPlaying.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                // Copies the service's playback state onto the new list, also when the service
                // already holds currentPlaylist.
                playlist.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Binds both services once and registers the service, ringtone and playlist manager receivers;
     * onStop nulls each receiver field so the next start registers it again.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playbackType = PodcastPreferences.getPlayerType(this);

        Intent serviceIntent = null;

        // bindRequested covers a bind still in progress, so a restart before the connection does
        // not bind twice.
        if (!serviceBound && !bindRequested) {
            // Bind to the service to receive its events
            bindRequested = true;
            serviceIntent = new Intent("com.mivorio.dev710560.app762733.audio.action.START", null, this, AudioService.class);
            // Player type 0, the same value onClick sends with play.
            serviceIntent.putExtra("com.mivorio.dev710560.app762733.extra.PLAYER_TYPE", 0);
            int flags = Context.BIND_AUTO_CREATE;
            bindService(serviceIntent, serviceConnection, flags);
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app762733.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev710560.app762733.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev710560.app762733.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev710560.app762733.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev710560.app762733.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app762733.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev710560.app762733.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app762733.Audio277801.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev710560.app762733.Audio277801.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev710560.app762733.Audio277801.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev710560.app762733.Audio277801.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev710560.app762733.Audio277801.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        updateSeekBar();
    }

    private boolean bindRequested = false;

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, then cancels
     * the sync task, unbinds, unregisters and drops view references.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio277801_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Both connections are unbound when either was connected or a bind had been requested,
        // since onStart binds them together.
        final boolean wasRequested = bindRequested;
        if (serviceBound || wasRequested) {
            unbindService(serviceConnection);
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
        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cleared so the next start looks these views up again.
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Marks that the instance is being retained for a configuration change; onPause resets it.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saves the list position and player state whenever the activity leaves the foreground.
        savePlaybackPosition();

        retaining = false;
    }

    /**
     * For expandable playlists only: an EXPANDED manager status re-runs expansion, SAVED reloads
     * with a one-day age limit, and other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdsHelper.refreshBanner();

            long maxAgeMilliseconds = 1000L * 60 * 60 * 24;
            PlaylistStatus status = Audio277801_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(maxAgeMilliseconds);
            }
        }
    }

    /**
     * Stores the first fully visible row as listIndex, plus the playlist's player state and
     * current index, in this activity's private preferences; refreshList reads listIndex back.
     */
    private void savePlaybackPosition() {
        if (layoutManager != null) {
            // Save first item that is completely visible.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1, returned when no row is fully visible, is stored as 0.
            if (index == -1) {
                index = 0;
            }
            SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (currentPlaylist != null) {
                        editor.putString("playerState", currentPlaylist.playerState.name());
                        editor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The dialog scroll offset is saved only while the info dialog shows; otherwise it is not put
     * and onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (gettingTrackInfo != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", gettingTrackInfo);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View bg = trackInfoView.findViewById(R.id.scrollview);
                if (bg != null) {
                    trackInfoScrollY = bg.getScrollY();
                    savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    private int activeTint = 0xDFFFFFFF;
    private int inactiveTint = 0xDFFFFFFF;

    /**
     * statusText is set even when the view is missing, so the title can be shown again after
     * recreation.
     */
    private void showTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * -1 means no status bar color and leaves the controls background unchanged; the tint is
     * reapplied in every case.
     */
    @Override
    protected void onToolbarSwatchReady(int statusBarColor, int iconTint) {
        if (statusBarColor != -1) {
            toolbarColor = statusBarColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyTheme(iconTint);
    }

    /**
     * Without the menu item yet, the request is remembered in startProgressWhenReady for
     * onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Also clears a deferred request so a later menu creation does not start the spinner.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Seeds the manager with a playlist built without the resource arrays but with storage key,
     * modes and owner, then sends the four array ids and the file name; SAVE_AFTER_EXPANDING asks
     * the manager to save the result. PLAYLIST_EXPANDED or ERROR_EXPANDING in
     * PlaylistManagerReceiver stops the spinner started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev710560.app762733.Audio277801.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio277801_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.storageKey = "Audio277801/playlist_762733_710560_277801";
        expander.createMode = Playlist.PlaylistCreateMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = this.getClass().getName();
        Audio277801_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev710560.app762733.PlaylistManager.extra.FILES_RES_ID", R.array.Audio277801_track_files);
        intent.putExtra("com.mivorio.dev710560.app762733.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio277801_track_titles);
        intent.putExtra("com.mivorio.dev710560.app762733.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio277801_track_descriptions);
        intent.putExtra("com.mivorio.dev710560.app762733.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio277801_track_types);
        intent.putExtra("com.mivorio.dev710560.app762733.PlaylistManager.extra.FILENAME", "Audio277801_playlist.json");
        intent.putExtra("com.mivorio.dev710560.app762733.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter once with this activity as click and menu listener, afterwards only
     * swaps its playlist, then scrolls to the saved listIndex.
     */
    private void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, currentPlaylist, R.layout.audio_list_row_audio277801));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(currentPlaylist);
                }
            }
            SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                int index = preferences.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }

            // A pending play starts track 0 only if the service is stopped, or paused on another
            // playlist, so this playlist is not interrupted; the flag is cleared in both cases.
            if (loadPending && currentPlaylist != null && audioService != null) {
                boolean samePlaylist = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    int index = 0;
                    playTrack(index);
                }
                loadPending = false;
            }
        }
    }

    /**
     * The stored name wins, defaulting to OFF; valueOf throws for an unknown stored name. The
     * playlist, service and OFF fallbacks run only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;

        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev710560.app762733.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            mode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if (mode == null) {
            if (currentPlaylist != null) {
                mode = currentPlaylist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Same lookup as getRepeatMode, with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;

        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev710560.app762733.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            mode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (mode == null) {
            if (currentPlaylist != null) {
                mode = currentPlaylist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    protected RecyclerView recyclerView;

    /**
     * Only the three RingtoneManager types are accepted; any other code throws
     * IllegalArgumentException.
     */
    private String soundTypeName(int soundTypeCode) {
        String name = null;
        switch (soundTypeCode) {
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
                throw new IllegalArgumentException("Invalid type: " + soundTypeCode);
        }
        return name;
    }

    private Toast toast = null;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private CacheSyncTask cacheSyncTask;

    private TextView titleView;
    private SeekBar seekBar;

    private AudioCacheService audioCacheService;

    /**
     * Registered in onStart for the five service actions; every event is ignored while the service
     * is not playing this playlist, so playback of another list does not change these views.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();

            if (!isPlayingPlaylist()) {
                // Events are ignored unless this activity's playlist is playing
            } else if ("com.mivorio.dev710560.app762733.broadcast.POSITION_CHANGED".equals(intentAction)) {
                if (seekBar != null) {
                    // Position comes as an int extra, 0 when missing.
                    int position = intent.getIntExtra("com.mivorio.dev710560.app762733.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    showCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev710560.app762733.broadcast.STATE_CHANGED".equals(intentAction)) {
                String stateName = intent.getStringExtra("com.mivorio.dev710560.app762733.extra.STATE");
                intent.getIntExtra("com.mivorio.dev710560.app762733.extra.PLAYER_TYPE", 0);
                // The STATE extra must name an AudioService.PlaybackState. valueOf throws for null
                // or an unknown name.
                AudioService.PlaybackState playerState = AudioService.PlaybackState.valueOf(stateName);
                switch (playerState) {
                    // Playing re-runs updateSeekBar, which restarts the progress loop, and stops
                    // any blinking.
                    case Playing:
                        updateSeekBar();
                        updatePlayControls(true);
                        stopBlinking();
                        break;

                    // Paused blinks the time label until a later Playing, Preparing or Stopped
                    // stops it.
                    case Paused:
                        updatePlayControls(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;

                    case Preparing:
                        if (audioService != null) {
                            String nowPlayingText = audioService.getCurrentTrackTitle();
                            showTitle(nowPlayingText);
                        }
                        updatePlayControls(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        showCurrentTime("0:00");
                        break;

                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        showCurrentTime("0:00");
                        updatePlayControls(false);
                        stopBlinking();
                        // Clears the title unless it already shows the no_track text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            showTitle("");
                        }
                        break;
                }
                // Each state change restarts the cache sync so row states follow playback, and
                // redraws the rows.
                if (cacheSyncTask != null) {
                    cacheSyncTask.cancel(true);
                }
                cacheSyncTask = new CacheSyncTask();
                cacheSyncTask.activity = Audio277801.this;
                cacheSyncTask.execute();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev710560.app762733.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)) {
                String trackTitle = intent.getStringExtra("com.mivorio.dev710560.app762733.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track; while the service is stopped a real title is replaced
                // by blank, unless no_track is what currently shows.
                if (trackTitle == null || trackTitle.length() == 0) {
                    trackTitle = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            trackTitle = "";
                        }
                    }
                }
                showTitle(trackTitle);
            } else if ("com.mivorio.dev710560.app762733.broadcast.TRACK_CHANGED".equals(intentAction)) {
            } else if ("com.mivorio.dev710560.app762733.broadcast.ERROR".equals(intentAction)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev710560.app762733.extra.ERROR_MESSAGE");
                // Errors replace the title text; a null message is ignored.
                if (errorMessage != null) {
                    showTitle(errorMessage);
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
            if ("com.mivorio.dev710560.app762733.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev710560.app762733.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles the manager's replies; LOADED and EXPANDED adopt
     * Audio277801_PlaylistManager.getCurrentPlaylist() as the list.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev710560.app762733.Audio277801.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean samePlaylist = false;
                // Computed before currentPlaylist is replaced, so it compares against the old
                // list; a service with no playlist also counts as the same.
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(currentPlaylist))) {
                    samePlaylist = true;
                }
                // Modes from preferences override whatever the loaded playlist carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist remotePlaylist = Audio277801_PlaylistManager.getCurrentPlaylist();
                if (remotePlaylist != null) {
                    currentPlaylist = remotePlaylist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;

                    applyPlaylist(currentPlaylist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // Saves the adopted playlist back through the manager right after loading.
                    savePlaylist();

                    if (samePlaylist) {
                        // Use the remote playlist
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startIndex = 0;
                    }

                    updateSeekBar();

                    if (audioService != null && isPlayingPlaylist()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev710560.app762733.Audio277801.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the playlist is expanded from the resource arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev710560.app762733.Audio277801.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                boolean samePlaylist = false;
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(currentPlaylist))) {
                    samePlaylist = true;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist remotePlaylist = Audio277801_PlaylistManager.getCurrentPlaylist();
                if (remotePlaylist != null) {
                    currentPlaylist = remotePlaylist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;

                    applyPlaylist(currentPlaylist);

                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (samePlaylist) {
                        // Use the remote playlist.
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startIndex = 0;
                    }
                }

                // Stops the spinner even when no playlist came back.
                stopRefreshAnimation();
            } else if ("com.mivorio.dev710560.app762733.Audio277801.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev710560.app762733.Audio277801.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.mivorio.dev710560.app762733.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws for an unknown status name; only ERROR_EXPANDING changes the
                    // UI.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    private PlayerType playbackType = PlayerType.STREAM;

    /**
     * Reconciles the cache service's per-track entries with playback state on a background thread;
     * activity must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask<String, Void, Boolean> {
        Audio277801 activity;

        @Override
        protected final Boolean doInBackground(String... ids) {
            boolean cacheUpdated = false;
            // Activity fields are copied once so the whole loop works on one set of references.
            final Playlist currentPlaylist = activity.currentPlaylist;
            final AudioService audioService = activity.audioService;
            final AudioCacheService audioCacheService = activity.audioCacheService;
            if (currentPlaylist != null && audioCacheService != null) {

                // When deleteCache is false a downloaded flag is always cleared; when true it is
                // kept only if a file exists at the path stored for the uri.
                boolean deleteCache = CachePreferences.isCacheEnabled();
                boolean downloadQueued = CachePreferences.isAutoDownloadEnabled();

                if (audioService != null) {
                    boolean isPlayingCurrentList = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                    AudioItem nowPlayingItem;
                    if (isPlayingCurrentList) {
                        nowPlayingItem = audioService.getCurrentItem();
                    } else {
                        // When another playlist is playing, a placeholder item stands in as the
                        // playing one for comparisons.
                        nowPlayingItem = AudioItem.empty();
                    }
                    int len = currentPlaylist.size();
                    // isCancelled is checked on every row so a replaced task stops early.
                    for (int i = 0; i < len && !isCancelled(); ++i) {
                        AudioItem audioItem = currentPlaylist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.url;
                            boolean isNowPlaying = audioItem.isSameTrack(nowPlayingItem);
                            if (audioCacheService.hasItem(uri)) {
                                CacheItem item = audioCacheService.getItem(uri);
                                if (item.downloaded) {
                                    // Clear the cached flag unless the cached file is known to exist.
                                    boolean flagCleared = true;
                                    if (deleteCache) {
                                        boolean cachedFileExists = false;
                                        if (audioCacheService != null && uri != null && uri.length() > 0) {
                                            String audioFilePath = audioCacheService.getStringValue(uri);
                                            File audioFile = new File(audioFilePath);
                                            if (audioFile.exists()) {
                                                cachedFileExists = true;
                                            }
                                        }
                                        flagCleared = !cachedFileExists;
                                    }
                                    if (flagCleared) {
                                        audioCacheService.putBoolean(uri, false);
                                        cacheUpdated = true;
                                    }
                                }
                                // Download queued items, stop items that are no longer playing
                                CacheItem.CacheItemState state = item.state;
                                // With auto download on, queued items that are downloadable and
                                // not live start downloading without autoplay; entries marked
                                // playing or streaming that are not the current track become
                                // STOPPED.
                                if (downloadQueued && state == CacheItem.CacheItemState.QUEUED) {
                                    if (audioItem.isDownloadable()) {
                                        if (!audioItem.streamType.isLiveStream()) {
                                            audioCacheService.download(audioItem.url, false, false);
                                        }
                                    }
                                } else if (state == CacheItem.CacheItemState.PLAYING || state == CacheItem.CacheItemState.STREAMING) {
                                    if (!isPlayingCurrentList || !isNowPlaying) {
                                        audioCacheService.putItem(uri, CacheItem.CacheItemState.STOPPED);
                                        cacheUpdated = true;
                                    }
                                }
                            }
                            // The current track is marked STREAMING or PLAYING while the service
                            // plays and PAUSED while paused; any other state leaves its entry
                            // alone.
                            if (isPlayingCurrentList && isNowPlaying) {
                                if (audioService.isPlaying()) {
                                    // Mark the now playing item as streaming or playing.
                                    if (audioService.isStreaming()) {
                                        audioCacheService.putItem(uri, CacheItem.CacheItemState.STREAMING);
                                        cacheUpdated = true;
                                    } else {
                                        audioCacheService.putItem(uri, CacheItem.CacheItemState.PLAYING);
                                        cacheUpdated = true;
                                    }
                                } else if (audioService.isPaused()) {
                                    audioCacheService.putItem(uri, CacheItem.CacheItemState.PAUSED);
                                    cacheUpdated = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound audio service only the downloaded flags are checked.
                    int len = currentPlaylist.size();
                    for (int i = 0; i < len && !isCancelled(); ++i) {
                        AudioItem audioItem = currentPlaylist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.url;
                            if (audioCacheService.hasItem(uri)) {
                                CacheItem item = audioCacheService.getItem(uri);
                                if (item.downloaded) {
                                    // Clear the cached flag unless the cached file is known to exist.
                                    boolean flagCleared = true;
                                    if (deleteCache) {
                                        boolean cachedFileExists = false;
                                        if (audioCacheService != null && uri != null && uri.length() > 0) {
                                            String audioFilePath = audioCacheService.getStringValue(uri);
                                            File audioFile = new File(audioFilePath);
                                            if (audioFile.exists()) {
                                                cachedFileExists = true;
                                            }
                                        }
                                        flagCleared = !cachedFileExists;
                                    }
                                    if (flagCleared) {
                                        audioCacheService.putBoolean(uri, false);
                                        cacheUpdated = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Reports whether any entry changed so onPostExecute can skip the redraw.
            return new Boolean(cacheUpdated);
        }

        @Override
        protected final void onPostExecute(Boolean result) {
            // Redraws the rows only when the task was not cancelled and changed something.
            if (!isCancelled()) {
                if (result && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
            // Not used.
        }
    }
}
