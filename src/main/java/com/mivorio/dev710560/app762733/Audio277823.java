/*
 * Shows a playlist of bundled audio tracks in a RecyclerView and controls playback through a
 * separate AudioService, while an AudioCacheService tracks downloaded and playing tracks. A
 * playlist whose resources are expandable is loaded, expanded and saved in the background by
 * Audio277823_PlaylistManager, which replies with broadcasts; a plain playlist is built at once
 * from four parallel array resources. onStart binds both services and registers three receivers,
 * and onStop unbinds and unregisters them again, so the service fields can be null at many points
 * and nearly every method checks them first. Shuffle and repeat modes are stored in a shared
 * preferences file and copied onto both the activity's playlist and the service's playlist.
 * Long-pressing a row opens a context menu that can share a track, show its info through managed
 * dialogs 2 and 3, control downloads, or set the track as a system sound after a WRITE_SETTINGS
 * step and a storage-permission step.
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
 * The activity listens for clicks on its own control buttons and receives row clicks and
 * context-menu requests from PlaylistAdapter. setupAdapter passes the activity itself as both
 * adapter listeners.
 */
public class Audio277823 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener {

    /**
     * A single static instance is shared by every instance of this activity. isParentReachable
     * uses it with the key "material".
     */
    private static ParentChecker parentChecker;
    private static boolean initialized = true;

    static {
        parentChecker = new ParentChecker();
    }

    /**
     * Passed to NowPlayingHelper.getText to build the fallback share text when no track text is
     * available. It stays -1 because nothing in this class assigns it.
     */
    int fallbackColorId = -1;
    private Playlist playlist;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Set when showRefreshAction runs before the options menu exists. onCreateOptionsMenu then
     * starts the spinner. The flag is kept across recreation through the saved instance state.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It becomes true whenever the
     * playlist resources are expandable, and is restored from saved state on recreation.
     */
    private boolean needRefreshAction;
    /**
     * Null until the menu has been created, and null again when the refresh item has been removed.
     * showRefreshAction and hideRefreshAction both test it before touching the action view.
     */
    private MenuItem refreshMenuItem;

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int listIndex) {
        if (playlist != null && playlist.isValidIndex(listIndex)) {
            AudioItem item = playlist.getItem(listIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // The "track info" entry (group 6) and the track's title as the header appear only
                // when the item exists. A null item gets the generic header and no info entry.
                menu.add(Menu.NONE + 6 /* group id */, listIndex, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs a phone radio, because hasTelephony returns false when
            // the phone type is NONE.
            if (showRingtoneOption && hasTelephony()) {
                menu.add(Menu.NONE + 1 /* group id */, listIndex, Menu.NONE, R.string.audio_context_menu_ringtone);
            }

            if (showNotificationOption) {
                menu.add(Menu.NONE + 2 /* group id */, listIndex, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }

            if (showAlarmOption) {
                menu.add(Menu.NONE + 3 /* group id */, listIndex, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }

            if (showShareOption) {
                menu.add(Menu.NONE + 4 /* group id */, listIndex, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public final void onItemClick(int listIndex) {
        if (listIndex >= 0) {
            playTrackAt(listIndex);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {

        int groupId = menuItem.getGroupId();
        int menuItemId = menuItem.getItemId();
        Intent intent;
        boolean ok = true;

        // An item id of -1 carries no list index, so the whole item is left to the superclass.
        if (menuItemId == -1) {
            return super.onContextItemSelected(menuItem);
        }

        switch (groupId) {
            case Menu.NONE + 1 /* group id */:
                if (showRingtoneOption) {
                    // The sound flow has two steps. If the app may already write system settings,
                    // it goes straight to the storage-permission step. Otherwise
                    // requestWriteSettingsFor saves the mode and index, and onActivityResult
                    // resumes the flow. Mode 1 matches REQUEST_RINGTONE_PERMISSION_CODE, and modes
                    // 2 and 3 below match the notification and alarm codes.
                    if (canWriteSettings()) {
                        // Request WRITE_EXTERNAL_STORAGE permission
                        requestStoragePermissionFor(1, menuItemId);
                    } else {
                        requestWriteSettingsFor(1, menuItemId);
                    }
                }
                break;

            case Menu.NONE + 2 /* group id */:
                if (showNotificationOption) {
                    if (canWriteSettings()) {
                        // Request WRITE_EXTERNAL_STORAGE permission
                        requestStoragePermissionFor(2, menuItemId);
                    } else {
                        requestWriteSettingsFor(2, menuItemId);
                    }
                }
                break;

            case Menu.NONE + 3 /* group id */:
                if (showAlarmOption) {
                    if (canWriteSettings()) {
                        // Request WRITE_EXTERNAL_STORAGE permission
                        requestStoragePermissionFor(3, menuItemId);
                    } else {
                        requestWriteSettingsFor(3, menuItemId);
                    }
                }
                break;

            case Menu.NONE + 4 /* group id */:
                if (showShareOption) {
                    intent = null;
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(menuItemId);
                        if (item != null) {
                            String subject = formatNowPlaying(item);
                            // formatNowPlaying returns an empty string only when the item has
                            // neither a title nor a URL.
                            if (subject.length() == 0) {
                                // Use fallback if no current track
                                subject = getString(R.string.listening_to, NowPlayingHelper.getText(this, fallbackColorId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, subject);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            case Menu.NONE + 6 /* group id */:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(menuItemId);
                    if (item != null) {
                        item.streamType.isLiveStream();
                        // Show mini dialog to get track info
                        pendingTrackInfoItem = item;
                        // showDialog(3) creates the progress dialog in onCreateDialog when needed,
                        // and then calls onPrepareDialog(3), which starts the load.
                        showDialog(3);
                    }
                }
                break;

            case Menu.NONE + 11 /* group id */:
                // Download and play a streamed track
                if (playlist != null) {
                    AudioItem item = playlist.getItem(menuItemId);
                    // Only items that are downloadable and not live streams are queued. Live
                    // streams and other items are ignored without any message.
                    if (item != null && item.isDownloadable() && !item.streamType.isLiveStream()) {
                        // When the cache service is bound it is called directly. Otherwise a
                        // DOWNLOAD intent with the URL and AUTOPLAY=true starts the service, so
                        // the download still happens while the service is not bound.
                        if (cacheService != null) {
                            cacheService.download(item.url, false, true);
                        } else {
                            Intent cacheIntent = new Intent("com.mivorio.dev710560.app762733.AudioCache.action.DOWNLOAD", null /* data uri */,
                                    getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev710560.app762733.extra.FROM_URI", item.url);
                            cacheIntent.putExtra("com.mivorio.dev710560.app762733.extra.AUTOPLAY", true);
                            startService(cacheIntent);
                        }
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;

            case Menu.NONE + 12 /* group id */:
                // Download a streamed track without playing it
                if (playlist != null) {
                    AudioItem item = playlist.getItem(menuItemId);
                    if (item != null && item.isDownloadable() && !item.streamType.isLiveStream()) {
                        // The same as group 11, except that autoplay is false in both the direct
                        // call and the intent extra.
                        if (cacheService != null) {
                            cacheService.download(item.url, false, false);
                        } else {
                            Intent cacheIntent = new Intent("com.mivorio.dev710560.app762733.AudioCache.action.DOWNLOAD", null /* data uri */,
                                    getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev710560.app762733.extra.FROM_URI", item.url);
                            cacheIntent.putExtra("com.mivorio.dev710560.app762733.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                    }
                }
                break;

            case Menu.NONE + 13 /* group id */:
                // Cancel current download
                if (playlist != null && cacheService != null) {
                    AudioItem item = playlist.getItem(menuItemId);
                    if (item != null) {
                        cacheService.cancelDownload(item.url);
                    }
                }
                break;

            case Menu.NONE + 14 /* group id */:
                // Groups 14 and 15 behave the same: both call playTrackAt with the selected index.
                playTrackAt(menuItemId);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;

            case Menu.NONE + 15 /* group id */:
                playTrackAt(menuItemId);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;

            case Menu.NONE + 16 /* group id */:
                // Pause playback of the selected track
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItemId)) {
                    // Each command sent to the service is preceded by startIndex 0 and autoplay
                    // off, the same pattern used by playTrackAt and the play button.
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null /* data uri */,
                            this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;

            case Menu.NONE + 17 /* group id */:
                // Stop playback of the selected track
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItemId)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(), null /* data uri */,
                            this, audioService.getClass());
                    startService(stopIntent);
                }
                break;

            case Menu.NONE + 18 /* group id */:
                // Reset starting position for a cached track
                if (audioService != null && playlist != null) {
                    boolean refreshAdapter;
                    // If the selected row is the track now playing, the player itself is also
                    // moved back to 0. If not, only the stored position is cleared.
                    boolean playbackActive = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItemId);
                    if (playbackActive) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            // Stores 0 as the saved position under the track's media URI. The row
                            // list reads it back after the adapter refresh below.
                            cacheService.putInt(playlist.getMediaUri(menuItemId), 0);
                        }
                        refreshAdapter = true;
                    } else if (cacheService != null) {
                        cacheService.putInt(playlist.getMediaUri(menuItemId), 0);
                        refreshAdapter = true;
                    } else {
                        // With no cache service and no active playback there is nothing to reset,
                        // so the list is not redrawn.
                        refreshAdapter = false;
                    }
                    if (refreshAdapter) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case Menu.NONE + 19 /* group id */:
                // Delete a cached track
                if (playlist != null) {
                    AudioItem item = playlist.getItem(menuItemId);
                    if (item != null) {
                        if (cacheService != null) {
                            // Deleting works like downloading: a direct call when the service is
                            // bound, otherwise a DELETE intent that carries the URL.
                            cacheService.deleteCachedFile(item.url);
                        } else {
                            Intent cacheIntent2 = new Intent("com.mivorio.dev710560.app762733.AudioCache.action.DELETE", null /* data uri */,
                                    getApplicationContext(), AudioCacheService.class);
                            cacheIntent2.putExtra("com.mivorio.dev710560.app762733.extra.FROM_URI", item.url);
                            startService(cacheIntent2);
                        }
                    }
                }
                break;

            default:
                // Unknown groups, such as the superclass's own menu entries, are passed to
                // super.onContextItemSelected.
                ok = false;
        }

        if (!ok) {
            ok = super.onContextItemSelected(menuItem);
        }

        return ok;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        String title;
        title = getString(R.string.Audio277823_activity_title);
        return title;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Lower-casing "Audio" and adding "_event" always gives "audio_event".
     */
    private static String getAnalyticsEventName() {
        String event;
        event = "Audio".toLowerCase() + "_event";
        return event;
    }

    /**
     * The stored value under "REPEAT_MODE" wins, with OFF as the default. Because valueOf either
     * returns a constant or throws, the playlist, service and OFF fallbacks are used only when no
     * preferences object is returned. A stored "ONE_TRACK" gives ONE_TRACK. A string that is not a
     * constant name makes valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences preferences = getSharedPreferences(AUDIO_PREFS_NAME, MODE_PRIVATE);
        if (preferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Works like getRepeatMode, but uses the "PLAYLIST_MODE" key with SEQUENTIAL as the default.
     * setShuffleMode writes that key.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences preferences = getSharedPreferences(AUDIO_PREFS_NAME, MODE_PRIVATE);
        if (preferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    @Override
    protected void onToolbarSwatchReady(int palleteSwatchRgb, int fallbackRgb) {
        final int swatchColorRgb = palleteSwatchRgb;
        if (swatchColorRgb != -1) {
            toolbarSwatchColor = swatchColorRgb;
            LinearLayout toolbarColorLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (toolbarColorLayout != null) {
                toolbarColorLayout.setBackgroundColor(toolbarSwatchColor);
            }
        }
        applyColorTheme(fallbackRgb);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Compares with isSamePlaylist rather than object identity, so a reloaded copy of the same
     * playlist still counts. The result is false while the service is unbound or the activity has
     * no playlist.
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean same = false;
        if (audioService != null) {
            same = (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
        }
        return same;
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    // Just in case another activity changed the playlist
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null /* data uri */,
                            this, audioService.getClass());
                    // The service starts at the playlist's current index, or at 0 when there is no
                    // playlist. PLAYER_TYPE 0 is the same value onStart sends when binding.
                    playIntent.putExtra("com.mivorio.dev710560.app762733.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.mivorio.dev710560.app762733.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null /* data uri */,
                            this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null /* data uri */,
                            this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (viewId == R.id.prev) {
                // If the service is playing this playlist, the previous-track command goes to the
                // service. Otherwise only the local cursor moves and the list is redrawn to show
                // it, and playback does not start.
                if (isPlayingCurrentPlaylist()) {
                    Intent previousIntent = new Intent(audioService.getPreviousAction(), null /* data uri */,
                            this, audioService.getClass());
                    startService(previousIntent);
                } else if (playlist != null) {
                    playlist.moveToPrevious();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null /* data uri */,
                            this, audioService.getClass());
                    startService(nextIntent);
                } else if (playlist != null) {
                    // Moves the local cursor forward as a MANUAL advance. How repeat and shuffle
                    // affect the move is decided inside Playlist.
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Toggle the shuffle mode
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The mode toggles between two states: SEQUENTIAL becomes SHUFFLE, and any other
                // mode becomes SEQUENTIAL.
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    String message = getString(R.string.audio_shuffle_is_on);
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, message);
                } else {
                    String message = getString(R.string.audio_shuffle_is_off);
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, message);
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Cycle the repeat mode
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Each click moves the repeat mode one step through OFF, then ONE_TRACK, then
                // ALL_TRACKS, then back to OFF, with a toast that names the new mode.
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

    // Result of the system WRITE_SETTINGS screen
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // resultCode is ignored. Whether the permission was granted is checked again with
        // canWriteSettings, because the result of the settings screen is judged by the current
        // system state.
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS_REQUEST_CODE:
                if (canWriteSettings()) {
                    // Both pending values were set by requestWriteSettingsFor. If either has been
                    // cleared, for example by a cancelled dialog, nothing resumes.
                    if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
                        // Request WRITE_EXTERNAL_STORAGE permission
                        requestStoragePermissionFor(pendingRequestCode, pendingRingtoneType);
                    }
                } else {
                    // Clearing the pending request keeps a later permission result from acting on
                    // this abandoned request.
                    pendingRequestCode = -1;
                    pendingRingtoneType = -1;
                }
                break;
            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Request code 50 keeps this activity result apart from permission request codes 1 to 3, which
     * share the same pending fields.
     */
    private static final int REQUEST_WRITE_SETTINGS_REQUEST_CODE = 50;

    /**
     * Saves the sound mode (1 to 3) and the list index, asks the user to confirm, and then opens
     * the system WRITE_SETTINGS screen for this package. The answer comes back through
     * onActivityResult with request code 50.
     */
    private void requestWriteSettingsFor(int mode, int menuItemId) {
        // Save the mode and menuItemId
        pendingRequestCode = mode;
        pendingRingtoneType = menuItemId;
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Open system settings window to request "WRITE_SETTINGS"
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev710560.app762733"));
                        // Wait for call to onActivityResult to retrieve result
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS_REQUEST_CODE);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        // Cancel, or any other button, drops the pending request so that a later
                        // onActivityResult does not resume it.
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        });

    }

    /**
     * Both buttons use the same click listener, which must check `which` to tell them apart.
     * Dismissing with Back or by tapping outside goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Title "Song", artist "Band" and year "1999" give "Song (Band, 1999)". With only album "Live"
     * the result is "Song (Live)". With no title the URL is used alone, and with neither an empty
     * string. Every non-empty result is passed through R.string.listening_to.
     */
    private String formatNowPlaying(AudioItem item) {
        String subject = "";
        if (item != null) {
            subject = item.title;
            // Without a title, the URL alone is used. No artist, album or year is added, and no
            // shareable link is appended on this path.
            if (subject == null || subject.length() <= 0) {
                String url = item.url;
                if (url != null && url.length() > 0) {
                    subject = item.url;
                } else {
                    subject = "";
                }
            } else {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                // The bracket is added only when at least one of artist, album and year is
                // present, and commas come only between fields that are present. For example,
                // artist "Band" with no album and year "1999" gives "Song (Band, 1999)".
                if (haveArtist || haveAlbum || haveYear) {
                    subject = subject + " (";
                    if (haveArtist) {
                        subject += artist;
                        if (haveAlbum) {
                            subject += ", " + album;
                        }
                        if (haveYear) {
                            subject += ", " + year;
                        }
                    } else if (haveAlbum) {
                        subject += album;
                        if (haveYear) {
                            subject += ", " + year;
                        }
                    } else if (haveYear) {
                        subject += year;
                    }
                    subject += ")";
                }
                // A shareable item has its URL added after a space. This happens only on the
                // titled path.
                if (item.isShareableLink()) {
                    if (subject.length() > 0) {
                        subject += " ";
                    }
                    subject += item.url;
                }
            }
        }
        if (subject.length() > 0) {
            subject = getString(R.string.listening_to, subject);
        }
        return subject;
    }

    /**
     * Settings.System.canWrite exists only from API 23 (M). Below that level the method returns
     * true without checking anything.
     */
    private boolean canWriteSettings() {
        boolean ok = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ok = Settings.System.canWrite(this);
        }
        return ok;
    }

    /**
     * Looks up the seek bar again on every call, because onStop clears the field. The bar is
     * disabled unless the service is playing this playlist. When it is, the method sets the range
     * to the track duration, fills both time labels, starts the one-second progress updates if
     * playback is running, installs the drag listener and updates the play and pause buttons.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(false);
            } else {
                seekBar.setEnabled(true);
                if (audioService.hasCurrentTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is refreshed only when the cached title view is null. playTrackAt
                    // and onStop clear that field to force a refresh here.
                    if (trackTitleView == null) {
                        final String trackTitle = audioService.getCurrentTrackTitle();
                        setTrackTitle(trackTitle);
                    }
                    // Set initial time
                    int position = audioService.getCurrentPosition();
                    // A position or duration of -1 means unknown, and is shown as "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        String positionText = TimeFormatter.format(position);
                        setCurrentTime(positionText);
                    } else {
                        seekBar.setProgress(0);
                        String positionText = "0:00";
                        setCurrentTime(positionText);
                    }
                    // Set the total time
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        String durationText = TimeFormatter.format(duration);
                        setTotalTime(durationText);
                    } else {
                        String durationText = "0:00";
                        setTotalTime(durationText);
                    }
                    if (audioService.isPlaying()) {
                        // Starts the progressUpdater loop, which posts itself again every 1000 ms
                        // for as long as the service reports that it is playing.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only drags by the user go to the service. setProgress calls made by this
                        // class arrive with fromUser false, so they do not seek the player again.
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            String positionText = TimeFormatter.format(progress);
                            setCurrentTime(positionText);
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar arg0) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar arg0) {
                    }
                });
                boolean isPlaying = audioService.isPlaying();
                // The pause button appears only if the service is playing and the playlist is this
                // activity's playlist. In every other case the play button is shown.
                updatePlayPauseButtons(isPlaying);
            }
        }
    }

    /**
     * Created and registered in onStart, then unregistered and set back to null in onStop.
     */
    private PlaylistManagerReceiver playlistReceiver = null;

    /**
     * Handles the playlist manager's replies. LOADED and EXPANDED both adopt the manager's current
     * playlist. NOT_LOADED asks for the playlist to be built again by expanding it. An ERROR
     * broadcast with status ERROR_EXPANDING stops the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action;
            String statusString;

            action = intent.getAction();
            if ("com.mivorio.dev710560.app762733.Audio277823.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so it compares the service with
                // the old playlist. A service that holds no playlist also counts as the same.
                boolean samePlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // The modes are read from preferences before the new playlist is adopted, so the
                // user's current choices override whatever the saved playlist contained.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager passes the playlist back through a static field and not in the
                // broadcast itself. If that field is null, nothing changes.
                Playlist newPlaylist = Audio277823_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist moves the service's current track onto the new object.
                    // When the service had no playlist or the same one, the code below sets the
                    // new playlist on the service again.
                    syncServicePlaylist(playlist);
                    setupAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The playlist, now carrying the current modes, is handed back to the manager
                    // with a SAVE request.
                    savePlaylist();
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    // A paused service blinks its time label.
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev710560.app762733.Audio277823.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no saved playlist can be loaded, the playlist is rebuilt by expanding it,
                // and the result arrives later as PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("com.mivorio.dev710560.app762733.Audio277823.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean samePlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio277823_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    setupAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Unlike the LOADED branch, nothing is saved here, because expandPlaylist
                    // already asked the manager to save after expanding.
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner is hidden whether or not a playlist arrived.
                hideRefreshAction();
            } else if ("com.mivorio.dev710560.app762733.Audio277823.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev710560.app762733.Audio277823.PlaylistManager.broadcast.ERROR".equals(action)) {
                statusString = intent.getStringExtra("com.mivorio.dev710560.app762733.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // STATUS must be the name of a PlaylistStatus constant, or valueOf throws.
                    // Statuses other than ERROR_EXPANDING are ignored.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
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

    // Hands a freshly loaded playlist to the service, keeping the service's current track
    private void syncServicePlaylist(Playlist newPlaylist) {
        // If the service holds a different playlist, the method returns without touching the
        // service. If it holds an equal playlist under another object, the service's current track
        // is moved onto newPlaylist. The service's index is kept when its item matches the
        // service's current item. Otherwise the item is searched for in newPlaylist, first by item
        // and then by URL. For example, if the service index is -1 and its current item sits at
        // row 6 of the new list, newPlaylist's current index becomes 6.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.isLoggingEnabled();
                // Callers in this class pass the playlist field itself as newPlaylist. So when the
                // service already holds that exact object, the index transfer is skipped and only
                // the player state is copied.
                if (!servicePlaylist.isSameInstance((Object) playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int servicePlaylistCurrentIndex = servicePlaylist.getCurrentIndex();
                    if (servicePlaylistCurrentIndex == -1
                            || !AudioItem.isSameTrack(servicePlaylist.getItem(servicePlaylistCurrentIndex), audioService.getCurrentItem())) {
                        final AudioItem currentItem = audioService.getCurrentItem();
                        // Look for the current item in the refreshed playlist
                        if (currentItem != null) {
                            servicePlaylistCurrentIndex = newPlaylist.indexOf(currentItem);
                            if (servicePlaylistCurrentIndex == -1) {
                                servicePlaylistCurrentIndex = newPlaylist.indexOfUri(currentItem.url);
                            }
                        } else {
                            servicePlaylistCurrentIndex = -1;
                        }
                    }
                    // An index that was not found (-1) or is out of range leaves newPlaylist's
                    // current index as it was.
                    if (newPlaylist.isValidIndex(servicePlaylistCurrentIndex)) {
                        newPlaylist.setCurrentIndex(servicePlaylistCurrentIndex);
                    }
                }
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            // This is also reached when the service has no playlist yet, so the first loaded
            // playlist is always handed to the service.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Toggled on every blink tick. The next tick shows the label when this is true and hides it
     * when it is false.
     */
    private boolean blinkOn = false;
    private TextView currentTimeView;
    /**
     * Created on the thread that builds the activity. showTrackInfo and the asset-failure path
     * post their dialog work through it.
     */
    private final Handler handler = new Handler();
    /**
     * Filled in onCreate from the default display's rotation. It stays -1 if no display is
     * returned.
     */
    private int displayRotation = -1;

    /**
     * BlinkRunnable runs this body each time it ticks, and is started and stopped from the
     * playback-state handlers. Starting with blinkOn false, the first tick hides the label, the
     * second shows it, and the pattern repeats.
     */
    private BlinkRunnable blinker = new BlinkRunnable(new Runnable() {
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

    /**
     * Each run copies the service position to the bar and the label, and then posts itself again
     * after one second only while the service is playing. The loop therefore ends by itself on
     * pause or stop, and also ends when onStop clears the seek bar or the service is gone.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        String positionText = TimeFormatter.format(position);
                        setCurrentTime(positionText);
                    } else {
                        seekBar.setProgress(position);
                        String positionText = "0:00";
                        setCurrentTime(positionText);
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio277823_activity_title);

        // The stub is replaced by the music_controls layout. With NO_ID, the inflated root keeps
        // the id from its own layout instead of taking the stub's id.
        final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            final View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The buttons are cached in fields that updatePlayPauseButtons reads later. The field
        // checks in onCreate and in updatePlayPauseButtons make a second lookup unnecessary.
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

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        // Set up shuffle and repeat mode controls
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // setHasFixedSize is called without a null check, so the audio_main layout must contain
        // R.id.recycler. Many later methods also call recyclerView.getAdapter() without checking.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Check for saved instance first
        boolean trackInfoPending;
        // Restores the values that onSaveInstanceState writes, using the same keys.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(STATE_LAST_BAD_HTML);
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // Info is treated as pending when an item was still waiting for info, or when the info
            // dialog was open.
            trackInfoPending = pendingTrackInfoItem != null ? true : showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLLY, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT);
            // The restored status text is shown again straight away, so the title survives
            // rotation.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        } else {
            trackInfoPending = false;
        }
        needsDeferredRefresh = false;
        // If the manager is already loading, no second load starts. Expandability is computed only
        // on a fresh start, because on recreation it comes from the saved state. If an expand is
        // running, the spinner is shown again.
        if (Audio277823_PlaylistManager.isLoading(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio277823_track_types, R.array.Audio277823_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio277823_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        } else {

            // Expandable playlists are loaded from the saved file in the background and arrive
            // through PlaylistManagerReceiver. Other playlists are built here, directly from the
            // array resources.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio277823_track_types, R.array.Audio277823_track_files);
            if (playlistExpandable) {

                needRefreshAction = true;

                // Reload immediately when track info is being restored
                long playlistLoadTimeout = 0L;
                if (!showingTrackInfo && !trackInfoPending) {
                    // Otherwise MILLISECS_PLAYLIST_LOAD_TIMEOUT is sent to the manager as its
                    // MAX_AGE_MILLISECS extra. With track info being restored, 0 is sent instead.
                    playlistLoadTimeout = MILLISECS_PLAYLIST_LOAD_TIMEOUT;
                }

                startPlaylistLoad(playlistLoadTimeout);

            } else {
                final int fileListResId = R.array.Audio277823_track_files;
                final int titleListResId = R.array.Audio277823_track_titles;
                final int descriptionListResId = R.array.Audio277823_track_descriptions;
                final int typeListResId = R.array.Audio277823_track_types;

                // withResources supplies the four parallel arrays of files, titles, descriptions
                // and types. The stored modes are applied before build, so the playlist starts
                // with the user's shuffle and repeat settings.
                final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.storageKey = "Audio277823/playlist_762733_710560_277823";
                final Playlist.PlaylistExpander withResources =
                        expander.withResources(this, fileListResId, titleListResId, descriptionListResId, typeListResId);
                withResources.createMode = Playlist.PlaylistCreateMode.AUTOMATIC;
                withResources.shuffleMode = getShuffleMode();
                withResources.repeatMode = getRepeatMode();
                withResources.ownerClassName = getClass().getName();
                playlist = withResources.build();

                setupAdapter();
            }
        }

        // Makes the hardware volume keys control the music stream while this activity is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout ad = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdsHelper.attachBanner(this, ad);

        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyColorTheme to take the colour from the toolbar theme.
        applyColorTheme(-1);

    }

    /**
     * -1 means take the primary colour from the toolbar theme. Because opaque white (0xFFFFFFFF)
     * is also -1 as an int, white cannot be passed in as an explicit colour. If the theme
     * attribute does not resolve, activeColor keeps its previous value and inactiveColor is equal
     * to it. The shuffle and repeat indicators start in the inactive colour, and the update
     * methods switch them to the active colour when a mode is on.
     */
    private void applyColorTheme(int fallbackColor) {
        if (fallbackColor == -1) {
            int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, resId));
            }
        } else {
            activeColor = fallbackColor;
        }
        inactiveColor = activeColor;
        int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (resId != 0) {
            inactiveColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, resId), activeColor);
        }

        ImageView playButton = (ImageView)findViewById(R.id.play);
        if (playButton != null) {
        playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView)findViewById(R.id.pause);
        if (pauseButton != null) {
        pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = ((TextView)findViewById(R.id.track_title));
        if (titleView != null) {
        titleView.setTextColor(activeColor);
        }
        TextView timeView = ((TextView)findViewById(R.id.time_current));
        if (timeView != null) {
        timeView.setTextColor(activeColor);
        }
        ImageView prevView = (ImageView)findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView)findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView indicatorShuffle = (ImageView)findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            indicatorShuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView indicatorRepeat = (ImageView)findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            indicatorRepeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeView = ((TextView)findViewById(R.id.time_total));
        if (totalTimeView != null) {
        totalTimeView.setTextColor(activeColor);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistPosition();
        retainingInstance = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdsHelper.refreshBanner();

            PlaylistStatus status = Audio277823_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                final long playlistLoadTimeout = MILLISECS_PLAYLIST_LOAD_TIMEOUT;
                startPlaylistLoad(playlistLoadTimeout);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
     public Object onRetainCustomNonConfigurationInstance() {
         retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The key "GettingTrackInfo" is written only while info is pending, so after restore
        // onCreate gets null when nothing was loading.
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString(STATE_LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLLY, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, startProgressWhenReady);
        outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATUS_TEXT, statusText);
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
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater;

        // Inflate the menu
        inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
            final MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // Start the progress that was requested before the menu existed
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
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem prepareItem;
        MenuItem checkeditem;
        SubMenu subMenu;

        prepareItem = menu.findItem(R.id.shuffle_mode);
        if (prepareItem != null) {
            subMenu = prepareItem.getSubMenu();
            if (subMenu != null) {
                checkeditem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkeditem != null) {
                    checkeditem.setChecked(true);
                }
            }
        }
        prepareItem = menu.findItem(R.id.repeat_mode);
        if (prepareItem != null) {
            subMenu = prepareItem.getSubMenu();
            if (subMenu != null) {
                int menuItemId;
                // A repeat mode without its own entry falls back to checking "off".
                switch (getRepeatMode()) {
                    case OFF:
                        menuItemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        menuItemId = R.id.repeat_mode_off;
                        break;
                }
                checkeditem = subMenu.findItem(menuItemId);
                if (checkeditem != null) {
                    checkeditem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_RINGTONE_PERMISSION_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_NOTIFICATION_PERMISSION_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_ALARM_PERMISSION_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    /**
     * The first call creates the adapter with this activity as both listeners. Later calls only
     * swap the playlist, so the adapter object is reused. The list then scrolls to the row saved
     * by savePlaylistPosition, or row 0 if none was saved.
     */
    private void setupAdapter() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,  R.layout.audio_list_row_audio277823));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            // Scroll to saved position, if any
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                int listIndex = preferences.getInt(LIST_INDEX_KEY, 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            if (needsDeferredRefresh && playlist != null && audioService != null) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // && binds tighter than ||, so track 0 plays when the service is stopped, or when
                // it is paused on a different playlist.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrackAt(0);
                }
                needsDeferredRefresh = false;
            }

        }
    }

    /**
     * Sets the mode on the local playlist, and on the service's playlist when there is one. With
     * SHUFFLE, the service's playlist is shuffled only when it is a different object, so a shared
     * object is not shuffled twice. The mode is saved under "PLAYLIST_MODE". Menu callers pass a
     * null message, so those changes show no toast.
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
                // Only shuffle the service playlist if it differs from the current one
                boolean shuffle = playlist == null || !servicePlaylist.isSameInstance(playlist);
                if (shuffle) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        // Save shuffle mode in prefs
        SharedPreferences preferences = getSharedPreferences(AUDIO_PREFS_NAME, MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so a getShuffleMode call right afterwards already
                // sees the new value.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * SHUFFLE only recolours the indicator and keeps its current drawable. SEQUENTIAL, and any
     * other mode, resets the drawable to the shuffle icon in the inactive colour.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton indicatorButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicatorButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    indicatorButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicatorButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicatorButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    // Set repeat mode on the service, if running, and on the playlist object
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // The mode goes to the service through its setter and to the local playlist through its
        // field. Unlike shuffle, nothing is reshuffled.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        // Save repeat mode in prefs
        SharedPreferences preferences = getSharedPreferences(AUDIO_PREFS_NAME, MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one icon. OFF and ALL_TRACKS use the plain repeat icon, OFF
     * in the inactive colour and ALL_TRACKS in the active colour.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView indicatorImageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicatorImageView != null) {
            switch (repeatMode) {
                case OFF:
                    indicatorImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorImageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicatorImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicatorImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicatorImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorImageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    indicatorImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicatorImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorImageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The current index is set even when the service is unbound, so the highlighted row moves
     * anyway. The item is taken from the adapter, so the adapter must be a PlaylistAdapter. The
     * play intent is sent only when the item exists and the service is bound. If the binding is
     * not yet connected, the same intent is also used to bind, and onServiceConnected then updates
     * the seek bar.
     */
    private void playTrackAt(int listIndex) {
        AudioItem item = null;
        if (playlist != null) {
            playlist.setCurrentIndex(listIndex);
        }
        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(listIndex);
        }
        if (item != null && audioService != null) {
            // Just in case another activity changed the playlist
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null /* data uri */,
                    this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev710560.app762733.extra.TRACK_INDEX", listIndex);
            startService(playIntent);
            // Clearing the cached view makes the next updateSeekBar call reload the title for the
            // new track.
            trackTitleView = null;
            if (!serviceBound) {
                bindRequested = true;
                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Brings each cache entry of the playlist into line with the files on disk and with the
     * player's state, in the background. It returns whether any entry changed, and onPostExecute
     * then redraws the list. The loop stops between items once the task is cancelled. The
     * activity's fields are copied once at the start.
     */
    final class CacheStatusTask extends AsyncTask {
        Audio277823 activity;

        @Override
        protected final Object doInBackground(Object[] parms) {

            boolean changedCacheItemState;
            final Playlist playlist = activity.playlist;
            final AudioService audioService = activity.audioService;
            final AudioCacheService cacheService = activity.cacheService;

            if (playlist != null && cacheService != null) {
                // The name autoDelete stands for CachePreferences.isCacheEnabled, while
                // autoDownload stands for the auto-download setting.
                boolean autoDelete = CachePreferences.isCacheEnabled();
                boolean autoDownload = CachePreferences.isAutoDownloadEnabled();
                if (audioService != null) {
                    boolean serviceHasPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // AudioItem.empty() stands in when the service plays another playlist.
                    // serviceIsPlayingCurrentTrack is only acted on together with
                    // serviceHasPlaylist.
                    AudioItem audioServiceItem = serviceHasPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int listSize = playlist.size();
                    changedCacheItemState = false;
                    for (int listIndex = 0; listIndex < listSize && !isCancelled(); listIndex++) {
                        AudioItem listItem = playlist.getItem(listIndex);
                        if (listItem != null) {
                            String listItemUri = listItem.url;
                            boolean serviceIsPlayingCurrentTrack = listItem.isSameTrack(audioServiceItem);
                            if (cacheService.hasItem(listItemUri)) {
                                CacheItem mediaCacheItem = cacheService.getItem(listItemUri);
                                // The downloaded flag is cleared unless caching is enabled and the
                                // cached file exists. For example, with caching enabled but the
                                // file deleted from disk, the flag is cleared.
                                if (mediaCacheItem.downloaded && !(autoDelete && activity.isCachedFileAvailable(listItemUri))) {
                                    cacheService.putBoolean(listItemUri, false);
                                    changedCacheItemState = true;
                                }
                                CacheItem.CacheItemState cachedPlaybackState = mediaCacheItem.state;
                                // Queued entries are downloaded only when auto-download is on and
                                // the track is downloadable and not a live stream. The call passes
                                // autoplay false.
                                if (autoDownload && cachedPlaybackState == CacheItem.CacheItemState.QUEUED) {
                                    if (listItem.isDownloadable() && !listItem.streamType.isLiveStream()) {
                                        cacheService.download(listItem.url, false, false);
                                    }
                                } else if ((cachedPlaybackState == CacheItem.CacheItemState.PLAYING || cachedPlaybackState == CacheItem.CacheItemState.STREAMING)
                                        && (!serviceHasPlaylist || !serviceIsPlayingCurrentTrack)) {
                                    cacheService.putItem(listItemUri, CacheItem.CacheItemState.STOPPED);
                                    changedCacheItemState = true;
                                }
                            }
                            // The track the service is playing is marked STREAMING, PLAYING or
                            // PAUSED. A stopped service leaves its mark unchanged.
                            if (serviceHasPlaylist && serviceIsPlayingCurrentTrack) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        cacheService.putItem(listItemUri, CacheItem.CacheItemState.STREAMING);
                                        changedCacheItemState = true;
                                    } else {
                                        cacheService.putItem(listItemUri, CacheItem.CacheItemState.PLAYING);
                                        changedCacheItemState = true;
                                    }
                                } else if (audioService.isPaused()) {
                                    cacheService.putItem(listItemUri, CacheItem.CacheItemState.PAUSED);
                                    changedCacheItemState = true;
                                }
                            }
                        }
                    }
                } else {
                    // With no player bound, only the downloaded flags are checked.
                    int listSize = playlist.size();
                    changedCacheItemState = false;
                    for (int listIndex = 0; listIndex < listSize && !isCancelled(); listIndex++) {
                        AudioItem listItem = playlist.getItem(listIndex);
                        if (listItem != null) {
                            String uri = listItem.url;
                            if (cacheService.hasItem(uri) && cacheService.getItem(uri).downloaded
                                    && !(autoDelete && activity.isCachedFileAvailable(uri))) {
                                cacheService.putBoolean(uri, false);
                                changedCacheItemState = true;
                            }
                        }
                    }
                }
            } else {
                changedCacheItemState = false;
            }

            return new Boolean(changedCacheItemState);
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changedCacheItemState = (Boolean) result;
            // A cancelled task, or one that changed nothing, leaves the list as it is.
            if (!isCancelled() && changedCacheItemState && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    private CacheStatusTask cacheTask;

    /**
     * On connect, the service switches to this activity's cache file and the status task is
     * started again, with any running task cancelled first. On disconnect, the service and
     * cacheInfo are dropped.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;
            cacheService.switchCache(CACHE_FILENAME);
            // Bring the cache states of the playlist tracks in line with the player.
            if (cacheTask != null) {
                cacheTask.cancel(true);
            }
            cacheTask = new CacheStatusTask();
            cacheTask.activity = Audio277823.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            cacheService = null;
            cacheInfo = null;
        }
    };

    /** Defines callbacks for service binding, passed to bindService() */
    private ServiceConnection playerConnection = new ServiceConnection() {

        // Stores the service, updates the seek bar, and starts blinking if the service is paused.
        // If the service holds a non-empty playlist equal to ours, the activity adopts the
        // service's object so both share one cursor and state. If the service has no playlist, or
        // an empty one, it gets ours. If it holds a different non-empty playlist, neither side
        // changes.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            updateSeekBar();
            // A paused service blinks its time label, so blinking starts on connect.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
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
                if (needsDeferredRefresh) {
                    playTrackAt(0);
                    needsDeferredRefresh = false;
                }
            }
            // The indicators are refreshed here because the service's modes may have just become
            // reachable.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared. audioService keeps its reference until onDestroy sets it
            // to null.
            serviceBound = false;
        }
    };

    @Override
    protected void onStart() {
        super.onStart();

        playerMode = PodcastPreferences.getPlayerType(this);

        // bindRequested stays true until onStop, so restarts do not bind twice. playTrackAt sets
        // the same flag when it binds.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent playIntent = new Intent("com.mivorio.dev710560.app762733.audio.action.START", null /* data uri */,
                    this, AudioService.class);
            playIntent.putExtra("com.mivorio.dev710560.app762733.extra.PLAYER_TYPE", 0);
            bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
            // The cache service is bound in the same branch, so both bindings begin together.
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // A receiver is created and registered only when its field is null. onStop sets each field
        // back to null, so every start registers each receiver once.
        if (audioServiceReceiver == null) {
            IntentFilter audioServiceIntentFilter = new IntentFilter("com.mivorio.dev710560.app762733.broadcast.STATE_CHANGED");
            audioServiceIntentFilter.addAction("com.mivorio.dev710560.app762733.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceIntentFilter.addAction("com.mivorio.dev710560.app762733.broadcast.POSITION_CHANGED");
            audioServiceIntentFilter.addAction("com.mivorio.dev710560.app762733.broadcast.TRACK_CHANGED");
            audioServiceIntentFilter.addAction("com.mivorio.dev710560.app762733.broadcast.ERROR");
            audioServiceIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, audioServiceIntentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter ringtoneIntentFilter = new IntentFilter("com.mivorio.dev710560.app762733.SetRingtoneService.RINGTONE_SET");
            ringtoneIntentFilter.addAction("com.mivorio.dev710560.app762733.SetRingtoneService.ERROR");
            ringtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, ringtoneIntentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter playlistManagerFilter = new IntentFilter("com.mivorio.dev710560.app762733.Audio277823.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction("com.mivorio.dev710560.app762733.Audio277823.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction("com.mivorio.dev710560.app762733.Audio277823.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction("com.mivorio.dev710560.app762733.Audio277823.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction("com.mivorio.dev710560.app762733.Audio277823.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, playlistManagerFilter);
            }
        }

        updateSeekBar();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Audio277823_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbind from the service
        boolean bindWasRequested = bindRequested;
        if (serviceBound || bindWasRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheServiceBound || bindWasRequested) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }

        // Unregister the BroadcastReceivers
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
        // The cached views are cleared, so the next update looks them up again in the current
        // layout.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int itemResourceId;
        boolean handled;
        String message;

        itemResourceId = item.getItemId();

        switch (itemResourceId) {
            case R.id.goto_current_track:
                // This item always shows the "no current track" toast, whatever is playing.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved first, so the list can return to it when the
                // expanded playlist is adopted.
                savePlaylistPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                // The repeat entries need a playlist. Without one, the entry is reported as
                // unhandled and passed on.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share: {
                message = "";
                // The share text comes from the first source that exists. The first choice is the
                // service's track title, unless that title equals the "no track" string, plus the
                // shareable URL. The second is the formatted current item of the playlist. The
                // third is the NowPlayingHelper fallback.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String subject = audioService.getCurrentTrackTitle();
                    if (subject != null && subject.length() > 0 && !subject.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, subject);
                    }
                    AudioItem item1 = audioService.getCurrentItem();
                    if (item1 != null && item1.isShareableLink()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += item1.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    message = formatNowPlaying(playlist.getCurrentItem());
                }
                if (message.length() == 0) {
                    // Use fallback if no current track
                    message = getString(R.string.listening_to, NowPlayingHelper.getText(this, fallbackColorId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                // The shuffle entries apply the mode but return false, so the superclass also
                // receives them.
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null /* data uri */,
                            this, audioService.getClass());
                    startService(stopIntent);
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
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Stores the first fully visible row under "listIndex", using 0 when no row is fully visible.
     * The player state name and current track are added when a playlist exists. Without a layout
     * manager nothing is saved. setupAdapter reads "listIndex" back.
     */
    private void savePlaylistPosition() {
        int listPosition = 0;
        if (layoutManager != null) {
            listPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listPosition == RecyclerView.NO_POSITION) {
                listPosition = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt(LIST_INDEX_KEY, listPosition);
                    if (playlist != null) {
                        prefsEditor.putString("playerState", playlist.playerState.name());
                        prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    prefsEditor.commit();
                }
            }
        }
    }

    /**
     * The playlist is passed through the manager's static setter rather than in the intent, and is
     * set before startService so the SAVE request finds it.
     */
    private void savePlaylist() {

        Intent saveIntent;

        saveIntent = new Intent("com.mivorio.dev710560.app762733.Audio277823.PlaylistManager.action.SAVE", null /* data uri */,
                Audio277823.this, Audio277823_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev710560.app762733.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio277823_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);

    }

    /**
     * The expander is set with the storage key and modes but without resource arrays. Its result
     * is published as the manager's current playlist, and the arrays go to the manager as
     * resource-id extras. SAVE_AFTER_EXPANDING makes the manager save the result. The reply
     * arrives as PLAYLIST_EXPANDED or ERROR, and either ends the spinner.
     */
    private void expandPlaylist() {

        Intent expandIntent = new Intent("com.mivorio.dev710560.app762733.Audio277823.PlaylistManager.action.EXPAND", null /* data uri */,
                Audio277823.this.getApplicationContext(), Audio277823_PlaylistManager.class);

        final int fileListResId = R.array.Audio277823_track_files;
        final int titleListResId = R.array.Audio277823_track_titles;
        final int descriptionListResId = R.array.Audio277823_track_descriptions;
        final int typeListResId = R.array.Audio277823_track_types;

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.storageKey = "Audio277823/playlist_762733_710560_277823";
        expander.createMode = Playlist.PlaylistCreateMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio277823_PlaylistManager.setCurrentPlaylist(expander.build());

        expandIntent.putExtra("com.mivorio.dev710560.app762733.PlaylistManager.extra.FILES_RES_ID", fileListResId);
        expandIntent.putExtra("com.mivorio.dev710560.app762733.PlaylistManager.extra.TITLES_RES_ID", titleListResId);
        expandIntent.putExtra("com.mivorio.dev710560.app762733.PlaylistManager.extra.DESCRIPTIONS_RES_ID", descriptionListResId);
        expandIntent.putExtra("com.mivorio.dev710560.app762733.PlaylistManager.extra.TRACK_TYPES_RES_ID", typeListResId);
        expandIntent.putExtra("com.mivorio.dev710560.app762733.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

        expandIntent.putExtra("com.mivorio.dev710560.app762733.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandIntent);

        showRefreshAction();

    }

    /**
     * Replaces the refresh item with a progress layout. If the menu does not exist yet, the
     * request is stored in startProgressWhenReady instead.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            // The menu is not ready yet; start the progress once it is
            startProgressWhenReady = true;
        }
    }

    /**
     * Also clears any deferred request, so a menu created later does not start a spinner.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Registered in onStart and unregistered in onStop, like the other two receivers.
     */
    private SetRingtoneReceiver ringtoneReceiver = null;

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
     * Asks the manager to load the saved playlist file. The age limit is passed as
     * MAX_AGE_MILLISECS: 0 from onCreate when track info is being restored, otherwise one day. The
     * reply arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void startPlaylistLoad(long loadTimeout) {
        final Intent loadIntent = new Intent("com.mivorio.dev710560.app762733.Audio277823.PlaylistManager.action.LOAD", null /* data uri */,
                Audio277823.this, Audio277823_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev710560.app762733.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        loadIntent.putExtra("com.mivorio.dev710560.app762733.PlaylistManager.extra.MAX_AGE_MILLISECS", loadTimeout);
        startService(loadIntent);
    }

    /**
     * Read by setupAdapter and onServiceConnected, which each play track 0 when it is set and then
     * clear it. onCreate resets it to false.
     */
    private boolean needsDeferredRefresh;

    /**
     * -1 means nothing is pending. pendingRequestCode holds the sound mode 1 to 3.
     * pendingRingtoneType holds the list index that onContextItemSelected passes as menuItemId.
     */
    private int pendingRequestCode = -1;
    private int pendingRingtoneType = -1;

    /**
     * These codes equal the context-menu group ids 1 to 3 that onContextItemSelected passes as the
     * mode. The same numbers also serve as the permission request codes.
     */
    private static final int REQUEST_ALARM_PERMISSION_CODE = 3;
    private static final int REQUEST_NOTIFICATION_PERMISSION_CODE = 2;
    private static final int REQUEST_RINGTONE_PERMISSION_CODE = 1;

    /**
     * Replaced in onStart by the player type stored in PodcastPreferences.
     */
    private PlayerType playerMode = PlayerType.STREAM;
    private AudioCache cacheInfo;
    /**
     * True from the moment a player binding is requested until onStop unbinds it.
     */
    private boolean bindRequested;
    private boolean cacheServiceBound;
    private AudioCacheService cacheService;
    private AudioService audioService;
    private boolean serviceBound;

    private View trackInfoView;
    private Toast toast = null;
    private AudioServiceReceiver audioServiceReceiver = null;

    /**
     * Default colours used until applyColorTheme replaces them in onCreate.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;
    /**
     * These flags control which entries onCreateItemContextMenu adds and whether the share action
     * appears in the options menu.
     */
    private boolean showRingtoneOption = false;
    private boolean showNotificationOption = false;
    private boolean showAlarmOption = false;
    private boolean showShareOption = true;
    private boolean showShareAction = true;

    /**
     * ringtoneType is the list index. External storage must be mounted. Live streams are refused,
     * and so is a ringtone on a device without telephony. Otherwise SetRingtoneService receives
     * the item, the playlist's audio folder and the RingtoneManager type, and reports back through
     * SetRingtoneReceiver.
     */
    private void setAsSound(int ringtoneType, int soundType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(ringtoneType)) {
                    item = playlist.getItem(ringtoneType);
                }
                if (item != null) {
                    if (item.streamType.isLiveStream()) {
                        final String typeStr = getSoundTypeName(soundType);
                        CharSequence s = getString(R.string.unable_to_set_live_stream, typeStr);
                        Toast.makeText(this, s, Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        final Intent setRingtone = new Intent(this, SetRingtoneService.class);

                        setRingtone.putExtra("com.mivorio.dev710560.app762733.SetRingtoneService.AUDIO_ITEM", item);
                        setRingtone.putExtra("com.mivorio.dev710560.app762733.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
                        setRingtone.putExtra("com.mivorio.dev710560.app762733.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(setRingtone);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            final String typeStr = getSoundTypeName(soundType);
            CharSequence s = getString(R.string.unable_to_set_no_external_storage, typeStr);
            Toast.makeText(this, s, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types used in this class are accepted. Any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
        String typeStr;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                typeStr = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeStr = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeStr = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return typeStr;
    }

    /**
     * One Toast object is reused, and each new message replaces its text before it is shown again.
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
     * Exactly one of the two buttons is visible after each call. Pause shows only when enablePause
     * is true and the service is playing this playlist.
     */
    private void updatePlayPauseButtons(boolean enablePause) {
        boolean playing = false;
        if (enablePause && isPlayingCurrentPlaylist()) {
            playing = true;
        }
        // Show pause button as needed
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Saves the request as pending. Without the storage permission, it shows the explanation
     * dialog when Android asks for one, otherwise the system prompt; the result reaches
     * onRequestPermissionsResult under the same request code. With the permission already granted,
     * it acts at once and clears the pending state.
     */
    private void requestStoragePermissionFor(int requestCode, int ringtoneType) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = ringtoneType;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Explain first if the user has already declined once
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                String[] permissions = {
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                                };
                                // The dialog path reads the request code from the field, which
                                // holds the same value that was stored at the top of this method.
                                ActivityCompat.requestPermissions(Audio277823.this,
                                        permissions,
                                        pendingRequestCode);
                                // Wait for call to onRequestPermissionsResult()
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                        }

                    }

                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                });
            } else {
                // Show the system dialog box
                String[] permissions = {
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                };
                ActivityCompat.requestPermissions(Audio277823.this,
                        permissions,
                        requestCode);
                // Wait for call to onRequestPermissionsResult()
            }
        } else {
            // We have the permission, so continue with the request
            switch (requestCode) {
                case REQUEST_RINGTONE_PERMISSION_CODE:
                    setAsSound(ringtoneType, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_NOTIFICATION_PERMISSION_CODE:
                    setAsSound(ringtoneType, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_ALARM_PERMISSION_CODE:
                    setAsSound(ringtoneType, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * Returns true when the TelephonyManager is unavailable. It returns false only for
     * PHONE_TYPE_NONE, which a device without a phone radio reports.
     */
    private boolean hasTelephony() {
        boolean hasTelephony = true;
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                hasTelephony = false;
            }
        }
        return hasTelephony;
    }

    /**
     * The cache service maps the track URI to a file path, and the result is true only if that
     * file exists. It is false when the service is unbound or the URI is null or empty.
     */
    private boolean isCachedFileAvailable(String uri) {
        return cacheService != null && uri != null && uri.length() > 0
                && new File(cacheService.getStringValue(uri)).exists();
    }

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * 86400 * 1000 = 86,400,000 ms, which is 24 hours. The product fits in an int before it is
     * widened to long.
     */
    private static final long MILLISECS_PLAYLIST_LOAD_TIMEOUT = 86400 * 1000;

    /**
     * Set by the info menu entry and used by onPrepareDialog(3). It is cleared by showTrackInfo,
     * by cancelling, by a failed asset open, and by onDestroy, and it is saved as
     * "GettingTrackInfo" across recreation.
     */
    AudioItem pendingTrackInfoItem;

    private int toolbarSwatchColor;

     @Override
     protected void onDestroy() {
         super.onDestroy();

         if (trackInfoTask != null) {
             trackInfoTask.cancel(true);
             trackInfoTask = null;
         }

         pendingTrackInfoItem = null;

         // Make sure no references exist to bound service
         audioService = null;
     }

    /**
     * Set in onCreate from the track resources, or restored from saved state. It decides the load,
     * save and restart behaviour.
     */
    private boolean playlistExpandable;

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Looked up lazily. Setting it to null forces a fresh lookup, and in updateSeekBar it also
     * forces the title to refresh.
     */
    private TextView trackTitleView;
    private SeekBar seekBar;
    /**
     * Written by fillTrackInfo, shown by onPrepareDialog(2), and saved and restored across
     * recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Acts only while the service is playing this playlist, so broadcasts about other playlists
     * are ignored. A state change updates the title, buttons, seek bar and blinking, then redraws
     * the list and restarts the cache task. Position, now-playing text and error broadcasts each
     * update one label.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action;
            String stateString;
            String messageString;
            String titleString;
            int positionValue;

            action = intent.getAction();
            if (isPlayingCurrentPlaylist()) {
                if ("com.mivorio.dev710560.app762733.broadcast.STATE_CHANGED".equals(action)) {
                    stateString = intent.getStringExtra("com.mivorio.dev710560.app762733.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev710560.app762733.extra.PLAYER_TYPE", 0);
                    // STATE must hold the name of a PlaybackState constant, otherwise valueOf
                    // throws.
                    AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateString);
                    switch (playbackState) {
                        case Preparing:
                            if (audioService != null) {
                                final String trackTitle = audioService.getCurrentTrackTitle();
                                setTrackTitle(trackTitle);
                            }
                            updatePlayPauseButtons(true);
                            blinkTimeView();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            String positionText = "0:00";
                            setCurrentTime(positionText);
                            break;
                        case Stopped:
                            resetSeekBar();
                            updatePlayPauseButtons(false);
                            blinkTimeView();
                            // Stopping clears the title, unless the title already shows the "no
                            // track" text.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                final String trackTitle = "";
                                setTrackTitle(trackTitle);
                            }
                            break;
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            blinkTimeView();
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            // A paused player is shown with its time label blinking. Other states
                            // stop the blinking through blinkTimeView.
                            if (blinker != null) {
                                blinker.start();
                            }
                            break;
                        default:
                            break;
                    }
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    // Bring the cache states of the playlist tracks in line with the new state.
                    if (cacheTask != null) {
                        cacheTask.cancel(true);
                    }
                    cacheTask = new CacheStatusTask();
                    cacheTask.activity = Audio277823.this;
                    cacheTask.execute();
                } else if ("com.mivorio.dev710560.app762733.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        positionValue = intent.getIntExtra("com.mivorio.dev710560.app762733.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(positionValue);
                        String timeString = TimeFormatter.format(positionValue);
                        setCurrentTime(timeString);
                    }
                } else if ("com.mivorio.dev710560.app762733.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    titleString = intent.getStringExtra("com.mivorio.dev710560.app762733.extra.NOW_PLAYING_TEXT");
                    // An empty now-playing text shows "no track". While the player is stopped, any
                    // other text is replaced by an empty title, unless "no track" is already
                    // shown.
                    if (titleString == null || titleString.length() == 0) {
                        titleString = getString(R.string.no_track);
                    } else {
                        // if stopped, don't set now playing message
                        if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                titleString = "";
                            }
                        }
                    }
                    setTrackTitle(titleString);
                } else if ("com.mivorio.dev710560.app762733.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.mivorio.dev710560.app762733.broadcast.ERROR".equals(action)) {
                    messageString = intent.getStringExtra("com.mivorio.dev710560.app762733.extra.ERROR_MESSAGE");
                    if (messageString != null) {
                        setTrackTitle(messageString);
                    }
                }
            }
        }
    }

    /**
     * Blinking stops and the label is forced visible.
     */
    private void blinkTimeView() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Looks up the seek bar if needed, sets it to 0 and shows "0:00".
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * statusText keeps the shown title, so it can be saved across recreation and compared against
     * the "no track" text.
     */
    private void setTrackTitle(String titleString) {
        statusText = titleString;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(titleString);
        }
    }

    /**
     * Uses the same lazy lookup as setTrackTitle. currentTimeView is also the label the blink
     * runnable shows and hides.
     */
    private void setCurrentTime(String timeString) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeString);
        }
    }

    private void setTotalTime(String timeString) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeString);
        }
    }

    /**
     * info is compared by identity with TrackInfoResult.empty(). A title "Radio One" with song "Tune"
     * becomes "Radio One", two line separators, then "Tune". A non-zero streamStatus reads as
     * online. Artist, album and year are always blanked on this path.
     */
    private void fillTrackInfo(AudioItem item, TrackInfoResult info) {
        if (info != null && info != TrackInfoResult.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            if (info.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            // The listener counts, bitrate and status each fill a string resource, with one line
            // separator between entries.
            trackInfoShoutcast = new StringBuilder()
                    .append(info.streamStatus != 0
                            ? getString(R.string.metadata_status_online)
                            : getString(R.string.metadata_status_offline))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate)))
                    .toString();
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        // The description always comes from the playlist item, whether or not stream info was
        // found.
        trackInfoDescription = item.description;
    }

    /**
     * Called when a loader finishes. It clears the task and the pending item immediately. The
     * dialog work is then posted to the handler: the progress dialog 3 is removed, the fields are
     * filled, the scroll is reset to the top, and info dialog 2 is shown.
     */
    void showTrackInfo(final AudioItem item, final TrackInfoResult info) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    fillTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.url);
                }
            });
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        TextView textView;
        ScrollView scrollView;
        if (id == 2) {
            // Only runs once showTrackInfo has set showingTrackInfo and onCreateDialog(2) has
            // inflated the view.
            if (showingTrackInfo && trackInfoView != null) {
                textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }
                View heading, line;
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                heading = trackInfoView.findViewById(R.id.artist_heading);
                line = trackInfoView.findViewById(R.id.artist_line);
                // Each section's heading, divider and text are shown or hidden together, depending
                // on whether its field is non-empty. After a fresh load, artist, album and year
                // are always hidden, because fillTrackInfo blanks them.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // Restore the saved scroll position
                        scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        final ScrollView scrollTo = scrollView;
                        if (scrollTo != null) {
                            // The scroll is posted so that it runs after the new text has been
                            // laid out.
                            scrollTo.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollTo.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Preparing dialog 3 starts the info load for pendingTrackInfoItem. Without a pending
            // item, the progress dialog is removed and the failure reported.
            final AudioItem currentItem = pendingTrackInfoItem;
            if (currentItem != null) {
                // Live streams load their info through TrackLoader using the stream URL. Other
                // tracks are read from an asset file descriptor or loaded remotely by
                // RemoteTrackInfoLoader.
                if (currentItem.streamType.isLiveStream()) {
                    // Ignore repeated attempts to parse bad HTML
                    if (isNewHtml(currentItem.url)) {
                        pendingTrackInfoItem = currentItem;
                        TrackLoader.ResultListener streamInfoListener = new TrackLoadCallback(this, currentItem);
                        TrackLoader streamInfoTask = new TrackLoader(streamInfoListener);
                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{currentItem.url});
                    } else {
                        // A URL equal to lastBadHtml skips loading and shows the dialog with empty
                        // info, which then holds only the item's title and description.
                        showTrackInfo(currentItem, TrackInfoResult.empty());
                    }
                } else {
                    pendingTrackInfoItem = currentItem;
                    TrackInfoListener trackLoadListener = new TrackInfoCallback(this, currentItem);
                    if (currentItem.isAsset()) {
                        // Assets are read through a file descriptor
                        AssetDescriptorTask assetTask = new AssetDescriptorTask(trackLoadListener);
                        trackInfoTask = assetTask;
                        try {
                            String uri = currentItem.url;
                            // A non-empty playlist folder is added in front of the asset name. For
                            // example, folder "audio" and name "a.mp3" give "audio/a.mp3".
                            final String folderPath = playlist != null ? playlist.audioFolder : null;
                            if (folderPath != null && !"".equals(folderPath)) {
                                uri = folderPath + "/" + uri;
                            }
                            // openFd throws an IOException when the asset cannot be opened, and
                            // the catch block below handles it.
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(uri)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            // On failure, the task and the pending item are cleared, and
                            // Audio277823_TrackInfoRefresher is posted for this item.
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Audio277823_TrackInfoRefresher(this, currentItem));
                            }
                        }
                    } else {
                        RemoteTrackInfoLoader remoteTask = new RemoteTrackInfoLoader(trackLoadListener);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(new String[]{currentItem.url});
                    }
                }
            } else if (handler != null) {
                // Preparing this dialog with no pending item posts an error toast instead of
                // loading.
                handler.post(new Audio277823_TrackInfoErrorToast(this));
            }
        }
    }

    /**
     * A null URL never counts as new. Any other URL is new unless it equals lastBadHtml.
     */
    private boolean isNewHtml(String newHtml) {
        return newHtml != null && !newHtml.equals(lastBadHtml);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case 2:
                // Show track info
                final LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept, because onPrepareDialog(2) and onSaveInstanceState
                // look up its children later.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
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
            case 3:
                // Show progress dialog
                final ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                final String progressTitle = getString(R.string.getting_track_info);
                progressDialog.setMessage(progressTitle);
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the running loader and removes the dialog, so the next
                        // showDialog(3) creates a fresh one. With no task running, cancelling only
                        // closes it.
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
     * True from showTrackInfo until the info dialog is confirmed or cancelled. It is saved across
     * recreation, and in onCreate it makes the playlist load run with an age limit of 0.
     */
    boolean showingTrackInfo;

    /**
     * Bundle keys written by onSaveInstanceState and read back by onCreate.
     */
    private static final String STATE_LAST_BAD_HTML = "LastBad7Html";
    private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";

    /**
     * The URL compared by isNewHtml. It is saved and restored with the instance state.
     */
    volatile String lastBadHtml;

    private TextView totalTimeView;

    /**
     * The info loader that is running, if any. It is cancelled by the progress dialog's cancel and
     * by onDestroy, and cleared when showTrackInfo runs.
     */
    TrackInfoTask trackInfoTask;

    /**
     * Further bundle keys shared by onSaveInstanceState and onCreate.
     */
    private static final String STATUS_TEXT = "StatusText";
    private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    /**
     * Mirrors the title last shown by setTrackTitle.
     */
    private String statusText;

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Set to true by onRetainCustomNonConfigurationInstance and reset to false in onPause.
     */
    private boolean retainingInstance;

    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_SCROLLY = "TrackInfoScrollY";

    /**
     * "listIndex" lives in the activity's own getPreferences file. The shuffle and repeat modes
     * live in the separate shared file named by AUDIO_PREFS_NAME.
     */
    private static final String LIST_INDEX_KEY = "listIndex";
    private static final String AUDIO_PREFS_NAME = "com.mivorio.dev710560.app762733.AudioActivity";

    /**
     * The playlist file name goes to the playlist manager with every load, save and expand
     * request. The cache file name is passed to switchCache when the cache service connects.
     */
    private static final String PLAYLIST_FILENAME = "Audio277823_playlist.json";
    private static final String CACHE_FILENAME = "Audio277823_cache.dat";

}
