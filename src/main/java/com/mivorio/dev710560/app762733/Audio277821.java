/*
 * Runs a playlist screen for an audio player. It builds or loads a Playlist, shows it in a
 * RecyclerView through PlaylistAdapter, and drives playback by sending action intents to a bound
 * AudioService, while a bound AudioCacheService records download and play state for each track.
 * onStart binds both services and registers three broadcast receivers, and onStop unbinds and
 * unregisters them; the receivers carry service and playlist-manager events back into the seek
 * bar, title, buttons and list. Shuffle and repeat modes live in shared preferences and are copied
 * onto both the activity's playlist and the service's playlist.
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

public class Audio277821 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener {
	/**
	 * The playlist shown in the list and handed to the service. It can be swapped for the
	 * service's own instance when both describe the same playlist, or for the playlist manager's
	 * result after a load or expand. Most handlers treat null as having no playlist and show
	 * error_no_playlist.
	 */
	private Playlist currentPlaylist;
	private int toolbarColor;

	/**
	 * Static, so one checker is shared by every instance of this activity; isParentReachable asks
	 * it about the "material" parent.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
	private static boolean enabled = true;

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Passed to NowPlayingHelper.getText to build the generic share text when no track title is
	 * available.
	 */
	int nowPlayingId = -1;

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio277821_activity_title);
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
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}


	// Runtime permission support
	private int pendingType = -1;
	/**
	 * pendingType and pendingIndex carry one sound request across the permission and
	 * write-settings steps, and -1 in either means nothing is pending. pendingType holds the menu
	 * group (1, 2 or 3), not the setSound type, so group 3 still has to be mapped to type 4
	 * wherever the request resumes.
	 */
	private int pendingIndex = -1;
	

	/**
	 * Refreshed from PodcastPreferences at each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Created on first use by showToast and then reused, so each new message replaces the text of
	 * the one toast.
	 */
	private Toast toast = null;

	// Theme colors
	private int activeColor = -536870913;
	private int inactiveColor = -536870913;

	/**
	 * bindingRequested is set as soon as bindService is called, before any connection arrives, so
	 * a repeated onStart does not bind twice; onStop unbinds when either a connection exists or a
	 * bind was only requested.
	 */
	private boolean serviceBound = false;
	private boolean cacheBound = false;
	private boolean bindingRequested = false;
	private AudioService audioService;
	private AudioCacheService audioCacheService;

	/**
	 * These flags gate the context menu. onCreateItemContextMenu adds an entry only when its flag
	 * is set, and onContextItemSelected checks the same flag again before acting.
	 */
	private boolean ringtoneEnabled = false; 
	private boolean notificationEnabled = false; 
	private boolean alarmEnabled = false; 
	private boolean shareEnabled = true; 
	/**
	 * Decides in onCreateOptionsMenu whether the toolbar share item is pinned as an action or
	 * removed.
	 */
	private boolean shareActionEnabled = true;

	// Player controls and playlist
	private ImageButton playButton;
	private ImageButton pauseButton;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;


	/**
	 * Created while the activity is constructed, so posted work runs on the main thread;
	 * showTrackInfo and the failure paths of onPrepareDialog post through it.
	 */
	private final Handler handler = new Handler();
	/**
	 * When true, the next adapter bind or service connection starts track 0 and clears the flag;
	 * onCreate resets it to false.
	 */
	private boolean needsSync;
	/**
	 * Mirrors the text last given to setTrackTitle, even when no title view exists, so it can be
	 * saved and restored across recreation.
	 */
	private String statusText;
	/**
	 * Flipped by the blink runnable on each run; it decides whether the next run shows or hides
	 * the current-time text.
	 */
	private boolean blinkOn = false;
	private AudioCache pageCache;

	// Playlist management
	private boolean retainingInstance = false;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private CacheUpdateTask cacheUpdateTask;
	/**
	 * Set from Playlist.isExpandable over the track type and file arrays. It decides whether the
	 * playlist comes from the playlist manager (load, expand, save on stop, reload on restart) or
	 * is built directly from resources.
	 */
	private boolean playlistExpandable;
	private View trackInfoView;
	private MenuItem refreshItem;
	/**
	 * Records that the refresh spinner was asked for before the refresh menu item existed;
	 * onCreateOptionsMenu starts it once the item is found.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether the refresh item stays in the options menu; it is true whenever the playlist
	 * is expandable.
	 */
	private boolean needRefreshAction;

	/**
	 * True while the track info dialog (id 2) is open. onSaveInstanceState reads its scroll
	 * position only then, and onCreate uses it to ask for a fresh playlist load.
	 */
	boolean showingTrackInfo = false;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info is being fetched. It is saved as a parcelable so a recreated activity
	 * knows a request was pending, and onPrepareDialog(3) starts the loader from it.
	 */
	AudioItem trackInfoItem = null;
	TrackInfoTask trackInfoTask = null;
	/**
	 * Compared by isNewHtml against a stream URL, and saved and restored with the instance state;
	 * volatile so a write on one thread is seen on another.
	 */
	volatile String lastBadHtml;

	/**
	 * Rotation of the default display, read in onCreate.
	 */
	private int lastRotation = -1;



	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}


	// Asks for the storage permission before setting a sound
	private void requestSetSound(int type, int index) {
		// The request is stored before the permission check so that the dialog callbacks and
		// onRequestPermissionsResult can resume it later.
		pendingType = type;
		pendingIndex = index;

		// Without storage permission, either a rationale dialog comes first or the request goes
		// out directly. The OK button requests the permission with pendingType as the request
		// code; any other button, or a cancel, clears the pending request. The direct path uses
		// type as the request code, so onRequestPermissionsResult receives 1, 2 or 3 either way.
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Audio277821.this,
											new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingType);
									break;
								default:
									pendingType = -1;
									pendingIndex = -1;
									break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingType = -1;
								pendingIndex = -1;
							}
						});
			}
			else {
				ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
			}
		}
		else {
			// With permission already granted, the group is mapped to a setSound type: 1 gives 1,
			// 2 gives 2 and 3 gives 4, matching getTypeName. Any other value does nothing, and the
			// pending request is cleared in every case.
			switch (type) {
			case 1:
				setSound(index, 1);
				break;
			case 2:
				setSound(index, 2);
				break;
			case 3:
				setSound(index, 4);
				break;
			default:
				break;
			}
			pendingType = -1;
			pendingIndex = -1;
		}
	}


	// Asks the user to allow this app to modify system settings
	private void requestWriteSettings(final int type, final int index) {
		// Stores the request, then on OK opens the system screen that lets this package modify
		// settings, using request code 50. onActivityResult picks the request up from there;
		// cancelling either way drops it.
		pendingType = type;
		pendingIndex = index;

		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.mivorio.dev710560.app762733"));
							startActivityForResult(intent, 50);
							break;
						default:
							pendingType = -1;
							pendingIndex = -1;
							return;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingType = -1;
				pendingIndex = -1;
			}
		});		
	}


	/**
	 * The same listener serves both buttons, so callers tell them apart by the which argument;
	 * dismissing with back or a touch outside goes to cancelListener instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener).create().show();
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The decision rests on canWriteSettings rather than resultCode. If writing is now allowed
		// and a request is pending, requestSetSound runs the storage-permission step next; if it
		// is still not allowed, the request is dropped.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingType != -1 &&
						pendingIndex != -1) {
					requestSetSound(pendingType, pendingIndex);
				}
			}
			else {
				pendingType = -1;
				pendingIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}	


	/**
	 * True only for a non-null string that differs from lastBadHtml. For example, with lastBadHtml
	 * null any non-null URL counts as new, and a URL equal to lastBadHtml does not.
	 */
	private boolean isNewHtml(String html) {
		boolean result = false;
		if ((html != null) &&
				(! html.equals(lastBadHtml))) {
			result = true;
		}
		return result;
	}

	@Override
	public void onClick(View view) {
		// A null view cannot be matched to an id, so nothing happens.
		if (view == null) {
			return;
		}

		int id = view.getId();

		if (id == R.id.play) {
			if (audioService != null) {
				// Play attaches the current playlist to the service and asks it to play from the
				// playlist's current index, or from 0 when there is no playlist. Nothing is sent
				// until the service has connected.
				audioService.setPlaylist(currentPlaylist);
				audioService.startIndex = 0;

				Intent serviceIntent = new Intent(audioService.getPlayAction(), null,
						this,  
						audioService.getClass());
				serviceIntent.putExtra("com.mivorio.dev710560.app762733.extra.TRACK_INDEX", currentPlaylist != null ?
						currentPlaylist.getCurrentIndex() : 0);
				serviceIntent.putExtra("com.mivorio.dev710560.app762733.extra.PLAYER_TYPE", 0);

				startService(serviceIntent);

				getEventName();
				getActivityTitleForAnalytics();
			}
		}

		else if (id == R.id.pause) {
			if (audioService != null) {
				Intent serviceIntent = new Intent(audioService.getPauseAction(), null,
						this,  
						audioService.getClass());
				startService(serviceIntent);
			}
		}
		else if (id == R.id.stop) {
			if (audioService != null) {
				Intent serviceIntent = new Intent(audioService.getStopAction(), null,
						this,  
						audioService.getClass());
				startService(serviceIntent);
			}
		}
		else if (id == R.id.prev) {
			// When the service is playing this playlist, the previous step is left to the service.
			// Otherwise only the local index moves, and the list is redrawn so the highlighted row
			// follows it.
			if (isPlaylistPlaying()) {
				Intent serviceIntent = new Intent(audioService.getPreviousAction(), null,
						this,  
						audioService.getClass());
				startService(serviceIntent);
			}
			else {
				if (currentPlaylist != null) {
					currentPlaylist.moveToPrevious();
					// Update layout
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		}		
		else if (id == R.id.next) {
			// Works like prev: the service advances when it owns this playlist, and otherwise the
			// local playlist advances with reason MANUAL.
			if (isPlaylistPlaying()) {
				Intent serviceIntent = new Intent(audioService.getNextAction(), null,
						this,  
						audioService.getClass());
				startService(serviceIntent);
			}
			else {
				if (currentPlaylist != null) {
					currentPlaylist.advance(Playlist.AdvanceReason.MANUAL);
					// Update layout
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		}		
		else if (id == R.id.indicator_shuffle) {
			// Toggles between SEQUENTIAL and SHUFFLE; setShuffleMode applies the change, saves it
			// and shows the matching toast.
			Playlist.ShuffleMode shuffleMode = getShuffleMode();
			if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (id == R.id.indicator_repeat) {
			// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming the new
			// mode.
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


	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id carries the list position, because onCreateItemContextMenu passes the
		// position as the item id; the group id picks the action. An id of -1 is left to the
		// superclass.
		int position = item.getItemId();
		boolean handled;

		if (position != -1) {
			switch (item.getGroupId()) {
			case 1:
				// For the sound groups, permission to write settings comes first. When it is
				// missing, requestWriteSettings runs, and its result path (request code 50) then
				// calls requestSetSound for the storage permission.
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						requestSetSound(1, position);
					}
					else {
						requestWriteSettings(1, position);
					}
				}
				break;
			case 2:
				if (notificationEnabled) {
					if (canWriteSettings()) {
						requestSetSound(2, position);
					}
					else {
						requestWriteSettings(2, position);
					}
				}
				break;
			case 3:
				if (alarmEnabled) {
					if (canWriteSettings()) {
						requestSetSound(3, position);
					}
					else {
						requestWriteSettings(3, position);
					}
				}
				break;
			case 4:
				if (shareEnabled) {
					Intent shareIntent;
					if (currentPlaylist != null) {
						AudioItem audioItem = currentPlaylist.getItem(position);
						if (audioItem != null) {
							// Uses the item's listening text; when the item has neither title nor
							// URL, the generic listening_to text built from nowPlayingId is shared
							// instead.
							String listeningText = getListeningText(audioItem);
							String shareText = listeningText.length() == 0 ?
									getString(R.string.listening_to, NowPlayingHelper.getText(this, nowPlayingId)) :
									listeningText;
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
						}
						else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							shareIntent = null;
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						shareIntent = null;
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				break;
			case 6:
				if (currentPlaylist != null) {
					AudioItem audioItem = currentPlaylist.getItem(position);
					if (audioItem != null) {
						audioItem.streamType.isLiveStream();
						// Records the item and opens the progress dialog; onPrepareDialog(3) then
						// starts the loader that fits this item.
						trackInfoItem = audioItem;
						showDialog(3);
					}
				}
				break;
			case 11:
				if (currentPlaylist != null) {
					AudioItem audioItem = currentPlaylist.getItem(position);
					// Only downloadable, non-live items are queued. The bound cache service is
					// called directly when connected; otherwise a DOWNLOAD intent starts
					// AudioCacheService with the URI. Group 11 passes true as the last download
					// argument and AUTOPLAY true, while group 12 passes false for both.
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.streamType.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.download(audioItem.url, false, true);
						}
						else {
							Intent intent = new Intent("com.mivorio.dev710560.app762733.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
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
				if (currentPlaylist != null) {
					AudioItem audioItem = currentPlaylist.getItem(position);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.streamType.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.download(audioItem.url, false, false);
						}
						else {
							Intent intent = new Intent("com.mivorio.dev710560.app762733.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev710560.app762733.extra.FROM_URI", audioItem.url);
							intent.putExtra("com.mivorio.dev710560.app762733.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;
			case 13:
				// Cancelling needs a connected cache service; there is no intent fallback here.
				if (currentPlaylist != null && audioCacheService != null) {
					AudioItem audioItem = currentPlaylist.getItem(position);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.url);
					}
				}
				break;
			case 14:
				// Groups 14 and 15 both play the chosen position.
				playTrack(position);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			case 15:
				playTrack(position);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			case 16:
				// Pause and stop act only when this row is the service's current track in the same
				// playlist; autoplay is switched off first and startIndex is reset to 0.
				if (audioService != null && currentPlaylist != null &&
						currentPlaylist.isSamePlaylist(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(position)) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;
			case 17:
				if (audioService != null && currentPlaylist != null &&
						currentPlaylist.isSamePlaylist(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(position)) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			case 18:
				// Resets a track's stored position. For the service's current track it also seeks
				// to 0; for any other track the cache entry is set to 0 only if the cache service
				// is connected. The list is redrawn only when something changed.
				if (audioService != null && currentPlaylist != null) {
					boolean changed;
					if (currentPlaylist.isSamePlaylist(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(position)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.putInt(currentPlaylist.getMediaUri(position), 0);
						}
						changed = true;
					}
					else if (audioCacheService != null) {
						audioCacheService.putInt(currentPlaylist.getMediaUri(position), 0);
						changed = true;
					}
					else {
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
			case 19:
				if (currentPlaylist != null) {
					AudioItem audioItem = currentPlaylist.getItem(position);
					if (audioItem != null) {
						if (audioCacheService != null) {
							// Deletes the cached file through the bound service, or through a
							// DELETE intent to AudioCacheService when it is not connected.
							audioCacheService.deleteCachedFile(audioItem.url);
						}
						else {
							Intent intent = new Intent("com.mivorio.dev710560.app762733.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev710560.app762733.extra.FROM_URI", audioItem.url);
							startService(intent);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
			}
			// Every recognised group counts as handled; unknown groups return the superclass
			// result directly from the default branch.
			handled = true;
		}
		else {
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio277821_activity_title);

		// Inflate the player controls from the view stub
		ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
		// The controls layout is inflated into the stub. Passing NO_ID as the inflated id lets the
		// inflated root keep the id from its own layout.
		if (controlsStub != null) {
			controlsStub.setLayoutResource(R.layout.music_controls);
			controlsStub.setInflatedId(View.NO_ID);
			View controlsView = controlsStub.inflate();
			if (controlsView == null) controlsStub.setVisibility(View.GONE);
		}

		// Player controls
		if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) playButton.setOnClickListener(this);
		if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) pauseButton.setOnClickListener(this);
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) prevButton.setOnClickListener(this);
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) nextButton.setOnClickListener(this);
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) shuffleButton.setOnClickListener(this);
		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) repeatButton.setOnClickListener(this);

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// The recycler view is dereferenced without a null check, so the content layout must
		// contain R.id.recycler.
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		boolean explicitTrackInfoRequested = false;

		// Restore saved state if there is any
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			// A saved item means a track info request was still running, which counts as an
			// explicit request when the load age is chosen below.
			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null) {
				explicitTrackInfoRequested = true;
			}
			
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				// Puts the last title back on the controls before any service event arrives.
				setTrackTitle(statusText);
			}

			// Playlist refresh button
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Bind the playlist adapter when it's ready.
		needsSync = false;
		// Only when the playlist manager is neither loading nor expanding does this screen start a
		// new load or build the playlist itself.
		if (! Audio277821_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio277821_track_types, R.array.Audio277821_track_files);

			// If we have expandable tracks, remember to load the playlist and add the refresh menu item
			if (playlistExpandable) {
				needRefreshAction = true;

    			// The maximum age is one day, 24 × 60 × 60 × 1000 = 86,400,000 ms, which fits in
    			// an int before widening to long. It becomes 0 while track info is shown or
    			// pending.
    			long maxAge = (showingTrackInfo || explicitTrackInfoRequested) ? 
    					0 : (24 * 60 * 60 * 1000);
				loadPlaylist(maxAge);
			}
			else {
				// Build the playlist from the track resources
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.storageKey = "Audio277821/playlist_762733_710560_277821";
				expander = expander.withResources(this,
						R.array.Audio277821_track_files,
						R.array.Audio277821_track_titles,
						R.array.Audio277821_track_descriptions,
						R.array.Audio277821_track_types);
    			expander.createMode = Playlist.PlaylistCreateMode.AUTOMATIC;    			
    			expander.shuffleMode = getShuffleMode();
    			expander.repeatMode = getRepeatMode();
    			expander.ownerClassName = getClass().getName();
				currentPlaylist = expander.build();

				bindPlaylistAdapter();
			}
		}
		else 
		{
			// Reset this until we recreate the playlist below.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio277821_track_types, R.array.Audio277821_track_files);
				needRefreshAction = playlistExpandable;
			}

			// If we're currently expanding a playlist, start the progress spinner
			if (Audio277821_PlaylistManager.isExpanding(this)) {
				startRefreshing();
			}
		}

		// Makes the hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Initialize ad support
		AdsHelper.attachBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));

		// Remember the rotation for later comparison
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// Initialize our color handler
		applyThemeColor(-1);
	}


	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {
		// Dialog 2 shows track info. Both OK and cancel clear showingTrackInfo, so later saves
		// stop recording its scroll position.
		case 2:
			LayoutInflater factory = LayoutInflater.from(Audio277821.this);
			trackInfoView = factory.inflate(R.layout.audio_track_info, null);
			AlertDialog.Builder builder = new AlertDialog.Builder(this)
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
			});
			dialog = builder.create();
			break;
		case 3:
			// Dialog 3 is an indeterminate progress dialog. Cancelling it cancels the running
			// task, clears the pending item and removes the dialog so the next showDialog(3)
			// builds a new one; with no task, cancelling changes nothing.
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						trackInfoItem = null;
						removeDialog(3);
					}
				}
			});
			break;
		default:
			dialog = super.onCreateDialog(id);
		}

		return dialog;
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		// With share enabled, the share item is pinned to the toolbar with its icon; otherwise it
		// is removed from the menu.
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareActionEnabled) {
			MenuItem shareItem = (MenuItem) menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept so startRefreshing can put the spinner on it, and a spinner
		// asked for earlier starts now; without refresh support the item is removed and the
		// reference cleared.
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshing();
			}
		}
		else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}


	@Override
	protected void onDestroy() {
		// Cancels any track info task so it does not report back to a destroyed activity.
		// Unbinding has already happened in onStop.
		super.onDestroy();

		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;

		audioService = null;
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean itemHandled = false;

		int id = item.getItemId();

		// The scroll position is saved before expanding, because bindPlaylistAdapter restores it
		// from listIndex once the expanded playlist arrives.
		if (id == R.id.refresh) {

			// Save the list position before the playlist is expanded again.
			saveListState();

			// Expand the playlist
			expandPlaylist();

			getEventName();
			getActivityTitleForAnalytics();
			itemHandled = true;
		}

		else if (id == R.id.stop) {
			if (audioService != null) {
				Intent serviceIntent = new Intent(audioService.getStopAction(), null,
						this,  
						audioService.getClass());
				startService(serviceIntent);
			}
			itemHandled = true;
		}

		else if (id == R.id.goto_current_track) {
			// This item always shows no_current_track and moves nothing.
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			itemHandled = true;
		}

		else if (id == R.id.shuffle_mode_on) {
			// The shuffle items leave itemHandled false, so the result then comes from the
			// superclass.
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
		}
		else if (id == R.id.shuffle_mode_off) {
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
		}
		else if (id == R.id.repeat_mode_off) {
			// The repeat items are applied only when a playlist exists and count as handled only
			// then.
			if (currentPlaylist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				itemHandled = true;
			}
		}
		else if (id == R.id.repeat_mode_single) {
			if (currentPlaylist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				itemHandled = true;
			}
		}
		else if (id == R.id.repeat_mode_all) {
			if (currentPlaylist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				itemHandled = true;
			}
		}

		else if (id == R.id.share) {
			String shareText = "";

			// While the service has a track, its title becomes listening_to text unless it equals
			// no_track, and a shareable link's URL follows after a space. For example, title
			// "Song" with link "u" gives the formatted text, a space, then "u".
			if ((audioService != null) && audioService.hasCurrentTrack()) {
				// Add the "now playing" text if there is one.
				String statusText = audioService.getCurrentTrackTitle();
				if ((statusText != null) && (statusText.length() > 0) && (! statusText.equals(getString(R.string.no_track)))) {
					shareText = getString(R.string.listening_to, statusText);
				} 

				AudioItem audioItem = audioService.getCurrentItem();
				if ((audioItem != null) && (audioItem.isShareableLink())) {
					if (shareText.length() > 0) shareText += " ";
					shareText = shareText + audioItem.url;
				}				
			}
			else if ((currentPlaylist != null) && 
					(currentPlaylist.getCurrentIndex() != -1)) {
				shareText = getListeningText(currentPlaylist.getCurrentItem());
			}

			// Use generic text if we didn't get a track title.
			if (shareText.length() == 0) {
				shareText = getString(R.string.listening_to, 
						NowPlayingHelper.getText(this, nowPlayingId));
			}

			Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
			startActivity(shareIntent);
			itemHandled = true;
		}

		return itemHandled || super.onOptionsItemSelected(item);
	}


	// Saves the list position and the playlist state to the preferences.
	private void saveListState() {
		// Saves to the activity's own preferences, which are separate from the named file that
		// holds the shuffle and repeat modes.
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			// -1 means no row is fully visible, as with an empty list, so 0 is stored instead and
			// the next bind scrolls to the top.
			if (listIndex == -1) listIndex = 0;
			
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (currentPlaylist != null) {
						// The player state is stored by enum name together with the current index.
						editor.putString("playerState", currentPlaylist.playerState.name());
						editor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}


	@Override
	protected void onPause() {
		super.onPause();

		// Saving on each pause keeps the scroll position current for the next bind;
		// retainingInstance is cleared until the next retain call.
		saveListState();

		retainingInstance = false;
	}


	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		// Each field is shown with its heading and divider only when non-empty; otherwise all
		// three views are hidden. The title alone falls back to track_has_no_title.
		if (id == 2) {
			if ((showingTrackInfo) && 
					(trackInfoView != null)) {

				// Title
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
						titleText.setText(trackInfoTitle);
					}
					else {
						titleText.setText(getString(R.string.track_has_no_title));
					}
				}

				// Artist
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
					if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (artistHeading != null) artistHeading.setVisibility(View.GONE);
					if (artistLine != null) artistLine.setVisibility(View.GONE);
					if (artistText != null) artistText.setVisibility(View.GONE);
				}

				// Album
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
					if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
					if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (albumHeading != null) albumHeading.setVisibility(View.GONE);
					if (albumLine != null) albumLine.setVisibility(View.GONE);
					if (albumText != null) albumText.setVisibility(View.GONE);
				}

				// Year
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
					if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
					if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (yearHeading != null) yearHeading.setVisibility(View.GONE);
					if (yearLine != null) yearLine.setVisibility(View.GONE);
					if (yearText != null) yearText.setVisibility(View.GONE);
				}

				// Shoutcast
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
					if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
					if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
				}

				// Description
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
					if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);

						// Restore the saved scroll position.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted so it runs after layout, once the description
							// has a measured height to scroll within.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else {
					if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
					if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
					if (descriptionText != null) descriptionText.setVisibility(View.GONE);
				}
			}
		}
		else if (id == 3) {
			// Dialog 3 picks a loader from the pending item; the loader's listener brings the
			// results back to showTrackInfo.
			if (trackInfoItem != null) {
				final AudioItem item = trackInfoItem;

				// For live streams a TrackLoader runs only when isNewHtml accepts the URL;
				// otherwise the title-only view is shown using the shared empty result.
				if (item.streamType.isLiveStream()) {
					boolean isNew = isNewHtml(item.url);
					if (isNew) {
						trackInfoItem = item;
						TrackLoader.ResultListener listener = new Audio277821_TrackLoaderListener(this, item);

						TrackLoader trackLoader = new TrackLoader(listener);
						trackInfoTask = trackLoader;
						trackLoader.execute(item.url);
					}
					else {
						// Show the track info without stream metadata
						showTrackInfo(item, TrackInfoResult.empty());
					}
				}
				else {
					// Other items use a TrackInfoReceiver listener. Assets are read through an
					// AssetDescriptorTask given an opened file descriptor, and anything else goes
					// to a RemoteTrackInfoLoader with the URL.
					trackInfoItem = item;
					TrackInfoListener listener = new TrackInfoReceiver(this, item);

					if (item.isAsset()) {
						AssetDescriptorTask metadataLoader = new AssetDescriptorTask(listener);
						trackInfoTask = metadataLoader;
						try {
							String mediaUri = item.url;
							String mediaFolder = currentPlaylist != null ? currentPlaylist.audioFolder : null;
							// Assets sit under the playlist folder when one is set: folder "music"
							// with URI "a.mp3" opens "music/a.mp3". Without a playlist yet the URI
							// is opened as is.
							if ((mediaFolder != null) && (! "".equals(mediaFolder))) {
								mediaUri = mediaFolder + "/" + mediaUri;
							}
							
							// Start metadata loader for asset
							AssetFileDescriptor afd = this.getAssets().openFd(mediaUri);
							metadataLoader.execute(afd);
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							trackInfoItem = null;
							if (handler != null) {
								handler.post(new ShowTrackInfoTask(this, item));
							}
						}
					}
					else {
						RemoteTrackInfoLoader remoteLoader = new RemoteTrackInfoLoader(listener);
						trackInfoTask = remoteLoader;
						remoteLoader.execute(item.url);
					}
				}
			}
			else {
				// With no item to load, as after a restore with nothing pending, the progress
				// dialog is dismissed and the failure is reported.
				if (handler != null) {
					handler.post(new TrackInfoErrorTask(this));
				}
			}
		}
	}


	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Ticks the submenu entries that match the saved modes; any repeat mode not listed falls
		// back to the off entry.
		MenuItem mode = menu.findItem(R.id.shuffle_mode);
		if (mode != null) {
			SubMenu modeMenu = mode.getSubMenu();
			if (modeMenu != null) {
				Playlist.ShuffleMode modeValue = getShuffleMode();
				MenuItem validModeItem = 
						(modeValue == Playlist.ShuffleMode.SEQUENTIAL ?
								modeMenu.findItem(R.id.shuffle_mode_off) :
								modeMenu.findItem(R.id.shuffle_mode_on));
				if (validModeItem != null) validModeItem.setChecked(true);
			}
		}
		
		mode = menu.findItem(R.id.repeat_mode);
		if (mode != null) {
			SubMenu modeMenu = mode.getSubMenu();
			if (modeMenu != null) {
				Playlist.RepeatMode repeatModeValue = getRepeatMode();
				int itemId;
				switch (repeatModeValue) {
				case OFF:
					itemId = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					itemId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					itemId = R.id.repeat_mode_all;
					break;
				default:
					itemId = R.id.repeat_mode_off;
					break;
				}

				MenuItem validModeItem = modeMenu.findItem(itemId);
				if (validModeItem != null) validModeItem.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}


	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Request codes are the menu groups from requestSetSound, so 3 again maps to setSound type
		// 4. A denied or empty result sets nothing, and the pending request is cleared after every
		// code, including ones passed to the superclass.
		switch (requestCode) {
		case 1:
			if ((grantResults.length > 0) && 
					(grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				setSound(pendingIndex, 1);
			}
			break;
		case 2:
			if ((grantResults.length > 0) && 
					(grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				setSound(pendingIndex, 2);
			}
			break;
		case 3:
			if ((grantResults.length > 0) && 
					(grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				setSound(pendingIndex, 4);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingType = -1;
		pendingIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Only manager-backed playlists are refreshed on restart.
		if (playlistExpandable) {
			AdsHelper.refreshBanner();

			PlaylistStatus status = Audio277821_PlaylistManager.getStatus(this);
			// EXPANDED repeats the expansion, and SAVED reloads with a one-day limit (86,400,000
			// ms written as a long literal).
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				// Reload the playlist
				loadPlaylist(24 * 60 * 60 * 1000L);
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
		// Marks that the instance is being retained for a configuration change; onPause clears it
		// again.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}


	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (trackInfoItem != null) {
			// A non-null item here tells onCreate that a track info request was in flight.
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}

		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The scroll position is read from the live view only while dialog 2 is showing; otherwise
		// the key is not written and onCreate reads its default of 0.
		if (showingTrackInfo &&
				(trackInfoView != null)) {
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

		// Refresh action
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}


	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);
		
		// Bind to the playback service.
		if (! serviceBound) {
			// Both services are bound once per start; the cache service is bound alongside the
			// audio service under the same guard.
			if (! bindingRequested) {
				bindingRequested = true;

				Intent serviceIntent = new Intent("com.mivorio.dev710560.app762733.audio.action.START", null,
						this,  
						AudioService.class);
				serviceIntent.putExtra("com.mivorio.dev710560.app762733.extra.PLAYER_TYPE", 0);
				bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
				bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
			}
		}

		// Create the audio receiver if needed
		if (audioServiceReceiver == null) {
			// Each receiver is created and registered only if the field is null, and onStop
			// unregisters it and nulls the field, so registration stays single across start and
			// stop cycles.
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev710560.app762733.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev710560.app762733.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev710560.app762733.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev710560.app762733.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev710560.app762733.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) this.registerReceiver(audioServiceReceiver, intentFilter);
		}

		// Create the set ringtone receiver if needed
		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev710560.app762733.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivorio.dev710560.app762733.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) this.registerReceiver(setRingtoneReceiver, intentFilter);
		}


		// Create the playlist manager receiver if needed
		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev710560.app762733.Audio277821.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.mivorio.dev710560.app762733.Audio277821.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.mivorio.dev710560.app762733.Audio277821.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.mivorio.dev710560.app762733.Audio277821.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivorio.dev710560.app762733.Audio277821.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) this.registerReceiver(playlistManagerReceiver, intentFilter);
		}

		// Update the playback controls.
		updatePlaybackUi();
	}


	@Override
	protected void onStop() {
		super.onStop();

		// Save the playlist
		if (playlistExpandable && (! Audio277821_PlaylistManager.isSavingOrExpanding(this))) {
			savePlaylist();
		}
		
		// Stop the cache update task if it's still running
		if (cacheUpdateTask != null) {
			// Cancelling means a task started earlier cannot touch the list while the screen is
			// stopped.
			cacheUpdateTask.cancel(true);
			cacheUpdateTask = null;
		}

		// The requested flag is read before it is reset, so the cache connection is also unbound
		// when a bind was only requested and not yet connected.
		boolean unbindRequested = bindingRequested;
		if (serviceBound || unbindRequested) {
			// Unbind the service if we're bound.
			unbindService(audioConnection);

			serviceBound = false;
			bindingRequested = false;
		}

		if (cacheBound || unbindRequested) {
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

		// The cached title and seek bar views are dropped so they are looked up again after
		// restart; the spinner stops with the screen.
		titleView = null;

		seekBar = null;

		stopRefreshing();
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected void onUserLeaveHint() {
	}

	
	/**
	 * The sound can be set only with mounted external storage; type must be 1, 2 or 4, since
	 * getTypeName rejects anything else.
	 */
	private void setSound(int position, int type) {
		String state = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(state)) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
					getTypeName(type)), Toast.LENGTH_LONG).show();
			return;
		}

		if (currentPlaylist != null) {
			AudioItem item = null;
			if (currentPlaylist.isValidIndex(position)) {
				item = currentPlaylist.getItem(position);
			}

			if (item != null) {
				// Live streams are rejected, and a ringtone (type 1) is rejected on a device
				// without telephony.
				if (item.streamType.isLiveStream()) {
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
							getTypeName(type)), Toast.LENGTH_LONG).show();
				} 

				else 
					if ((isPhoneAvailable() == false) && 
							(type == 1)) {

						Toast.makeText(this, 
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					}

					else 
					{
						// SetRingtoneService receives the item, the playlist's audio folder and
						// the sound type.
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev710560.app762733.SetRingtoneService.AUDIO_ITEM", item);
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
	}


	// This will be null if there is no play control visible
	private TextView currentTimeView;
	/**
	 * The view is looked up lazily and stays null when no controls are shown, in which case the
	 * text is dropped.
	 */
	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}


	/**
	 * Each run flips currentTimeView between visible and invisible. It is started while paused,
	 * and stopped when preparing, playing or stopped, after which the callers force the view back
	 * to visible.
	 */
	private BlinkRunnable blinkRunnable = new BlinkRunnable(new Runnable() {
		@Override
		public void run() {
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


	// This will be null if there is no play control visible or if not currently playing
	private SeekBar seekBar;
	/**
	 * Copies the service position to the seek bar and time text. A position of -1 still goes to
	 * setProgress, while the text shows "0:00".
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int secs = audioService.getCurrentPosition();
					if (secs != -1) {
						seekBar.setProgress(secs);
						String text = TimeFormatter.format(secs);
						setCurrentTimeText(text);
					}
					else {
						seekBar.setProgress(secs);
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						// Reposts itself every 1000 ms only while the service is playing; without
						// a seek bar it stops.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else {
					// No seek bar so don't re-post
				}
			}
		}
	};


	// This will be null if there is no player control visible
	private TextView totalTimeView;
	/**
	 * Looked up lazily like the current-time view; it stays null when the controls are absent.
	 */
	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	// This will be null if there is no player control visible
	private TextView titleView;
	/**
	 * statusText is updated before the view lookup, so the title survives for saving even without
	 * a title view.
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
	 * Maps setSound types to display names: 1 is ringtone, 2 is notification sound and 4 is alarm
	 * sound. Group number 3 is not a valid type here and throws.
	 */
	private String getTypeName(int type) {
		String title = null;

		switch (type) {
		case 1:
			title = getString(R.string.ringtone);
			break;
		case 2:
			title = getString(R.string.notification_sound);
			break;
		case 4:
			title = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}

		return title;
	}


	/**
	 * On connection this takes the service from the binder's reference, refreshes the controls,
	 * and then settles which playlist instance both sides share.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {			
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;

			// Update the playback UI.
			updatePlaybackUi();

			// Start blinking if paused
			if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				if (blinkRunnable != null) {
					blinkRunnable.start();
				}
			}

			// Synchronize the playlist if necessary.
			if (currentPlaylist != null) {
				if (audioService != null) {
					Playlist audioServicePlaylist = audioService.getPlaylist();

					// Use the service's playlist if it matches the current one.
					if ((audioServicePlaylist != null) && 
							(audioServicePlaylist.size() != 0)) {

						if (currentPlaylist.isSamePlaylist(audioServicePlaylist)) {
							currentPlaylist = audioServicePlaylist;

							audioService.startIndex = 0;
							audioService.setAutoPlay(false);

							// Update the adapter with the newly selected playlist.
							PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
							if (adapter != null) {
								adapter.setPlaylist(audioServicePlaylist);
							}
						}
					}
					else {
						// Attach the initial playlist to the service.
						audioService.setPlaylist(currentPlaylist);
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
					}

					// Sync to the new playlist if necessary.
					if (needsSync) {
						playTrack(0);
						needsSync = false;
					}
				}
			}

			// Update the shuffle and repeat indicators.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			// Only the flag is cleared; the service reference stays set.
			serviceBound = false;
		}
	};


	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {			
			// Service is now bound.
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;

			audioCacheService.switchCache("Audio277821_cache.dat");

			// Bring the cache states of the playlist tracks in line with the player.
			if (cacheUpdateTask != null) cacheUpdateTask.cancel(true);
			cacheUpdateTask = new CacheUpdateTask();
			cacheUpdateTask.activity = Audio277821.this;
			cacheUpdateTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			cacheBound = false;
			// The cache service and page cache references are dropped on disconnect.
			audioCacheService = null;
			pageCache = null;
		}
	};


	@Override
	public final void onItemClick(int position) {
		// Negative positions are ignored.
		if (position >= 0) {
			playTrack(position);

			getEventName();
			getActivityTitleForAnalytics();
		}
	}


	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		// Menu entries use the position as item id and the action as group: 6 is info, 1 ringtone,
		// 2 notification, 3 alarm and 4 share. An invalid position or missing playlist gives an
		// empty menu.
		if (currentPlaylist != null && currentPlaylist.isValidIndex(position)) {
			AudioItem audioItem = currentPlaylist.getItem(position);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry also requires telephony, matching the check in setSound.
			if (ringtoneEnabled && isPhoneAvailable()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}


	/**
	 * Returns "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}


	/**
	 * Reads REPEAT_MODE from the shared preference file, defaulting to OFF's name. Enum valueOf
	 * throws on an unknown name and never returns null, so the playlist and service fallbacks run
	 * only when the preferences object is null.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;

		// Get the current setting if there is one.
		SharedPreferences prefs = getSharedPreferences(
				"com.mivorio.dev710560.app762733.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			String repeatModeName = 
					prefs.getString("REPEAT_MODE", 
							Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
		}

		if (repeatMode == null) {
    		if (currentPlaylist != null)
    		{
    			repeatMode = currentPlaylist.repeatMode;
    		}
    		else
    		{
    			// Use current audio service setting if there is no current playlist
    			if (audioService != null) {
    				repeatMode = audioService.getRepeatMode();
    			}
    			else {
    				repeatMode = Playlist.RepeatMode.OFF;
    			}
    		}
		}

		return repeatMode;
	}


	/**
	 * Same pattern as getRepeatMode under the PLAYLIST_MODE key, defaulting to SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;

		// Get the current setting if there is one.
		SharedPreferences prefs = getSharedPreferences(
				"com.mivorio.dev710560.app762733.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			String shuffleModeName = 
					prefs.getString("PLAYLIST_MODE", 
							Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeName);
		}
		
		if (shuffleMode == null) {
    		if (currentPlaylist != null)
    		{
    			shuffleMode = currentPlaylist.shuffleMode;
    		}
    		else
    		{
            	// Use the audio service as a default source
          		if (audioService != null) {
        			shuffleMode = audioService.getShuffleMode();
        		}
        		else {
        			shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        		}            		
    		}
		}

		return shuffleMode;
	}


	/**
	 * Creates the adapter the first time, and afterwards only swaps its playlist, so existing row
	 * views and scroll state are reused.
	 */
	private void bindPlaylistAdapter() {
		if (recyclerView != null) {
			// Bind the playlist, preserving the previous adapter if possible

			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PlaylistAdapter(this, this, 
						this, currentPlaylist, R.layout.audio_list_row_audio277821));
			}
			else {
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(currentPlaylist);
				}
			}

			// Scrolls to the row stored by saveListState, or to 0 when nothing is stored.
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				final int listIndex = prefs.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(listIndex);
				}
			}

			// A pending sync restarts from track 0 only if the service is stopped, or paused on a
			// different playlist. The flag is cleared only when a service exists, so without one
			// it waits for the connection.
			if (needsSync && (currentPlaylist != null)) {
				if (audioService != null) {
					boolean samePlaylist = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
					// Restart from the beginning if the service is stopped, or paused on a different playlist.
					if (audioService.isStopped() || 
							(audioService.isPaused() && ! samePlaylist)) {
						playTrack(0);
					}					
					needsSync = false;
				}
			}
		}

	}


	/**
	 * Hands the manager a playlist built with this screen's storage key and modes but without
	 * resources, together with the resource array ids and the file name. It asks the manager to
	 * save after expanding, and shows the spinner until the EXPANDED or error broadcast.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev710560.app762733.Audio277821.PlaylistManager.action.EXPAND", null,
				getApplicationContext(),  
				Audio277821_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.storageKey = "Audio277821/playlist_762733_710560_277821";
		expander.createMode = Playlist.PlaylistCreateMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();
		
		Audio277821_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra("com.mivorio.dev710560.app762733.PlaylistManager.extra.FILES_RES_ID", 
				R.array.Audio277821_track_files);
		intent.putExtra("com.mivorio.dev710560.app762733.PlaylistManager.extra.TITLES_RES_ID", 
				R.array.Audio277821_track_titles);
		intent.putExtra("com.mivorio.dev710560.app762733.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 
				R.array.Audio277821_track_descriptions);
		intent.putExtra("com.mivorio.dev710560.app762733.PlaylistManager.extra.TRACK_TYPES_RES_ID", 
				R.array.Audio277821_track_types);
		intent.putExtra("com.mivorio.dev710560.app762733.PlaylistManager.extra.FILENAME", 
				"Audio277821_playlist.json");			
		intent.putExtra("com.mivorio.dev710560.app762733.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);			
		startService(intent);

		// Show the refresh progress while expanding
		startRefreshing();
	}


	/**
	 * Asks the manager to load the JSON playlist no older than maxAgeMillis; the outcome arrives
	 * as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast in PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.mivorio.dev710560.app762733.Audio277821.PlaylistManager.action.LOAD", null,
				this,  
				Audio277821_PlaylistManager.class);

		intent.putExtra("com.mivorio.dev710560.app762733.PlaylistManager.extra.FILENAME", "Audio277821_playlist.json");			
		intent.putExtra("com.mivorio.dev710560.app762733.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);			
		startService(intent);
	}


	/**
	 * The playlist to save goes through the manager's static setter rather than the intent, and
	 * must be set before the service starts.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev710560.app762733.Audio277821.PlaylistManager.action.SAVE", null,
				this,  
				Audio277821_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev710560.app762733.PlaylistManager.extra.FILENAME", "Audio277821_playlist.json");
		
		Audio277821_PlaylistManager.setCurrentPlaylist(currentPlaylist);
		startService(intent);
	}


	// Starts the refresh progress, or defers it until the refresh menu item exists
	private void startRefreshing() {
		// Without the menu item the request is only recorded; onCreateOptionsMenu starts the
		// spinner later.
		if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
			startProgressWhenReady = false;
		}
		else {
			startProgressWhenReady = true;
		}
	}


	/**
	 * Always clears the deferred flag, so a spinner requested before the menu existed will not
	 * appear later.
	 */
	private void stopRefreshing() {
		if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, (View) null);
		}
		startProgressWhenReady = false;
	}

	
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}


	/**
	 * A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE counts as none.
	 */
	private boolean isPhoneAvailable() {
		// Check for available phone
		TelephonyManager phoneManager = 
				(TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

		return ((phoneManager == null) || 
				(phoneManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
	}

	
	/**
	 * Builds "title (album, artist, year)" from the parts that are present. For example, title
	 * "Song", album "Live" and artist "Band" give "Song (Live, Band)". Shareable links also get a
	 * space and the URI appended. Without a title the URI alone is used, and a null item gives an
	 * empty part. A non-empty result passes through the listening_to format; an empty one is
	 * returned as is.
	 */
	private String getListeningText(AudioItem currentAudioItem) {
		String listeningTo = "";

		if (currentAudioItem != null) {
			String statusText = currentAudioItem.title;
			if ((statusText != null) && (statusText.length() > 0)) {
				String albumTitle = currentAudioItem.album;
				String artistName = currentAudioItem.artist;
				String yearText = currentAudioItem.year;

				boolean hasAlbum = (albumTitle != null) && (albumTitle.length() > 0);
				boolean hasArtist = (artistName != null) && (artistName.length() > 0);
				boolean hasYear = (yearText != null) && (yearText.length() > 0);

				// Further examples: year only gives "Song (1999)", and artist plus year gives
				// "Song (Band, 1999)".
				if (hasAlbum || hasArtist || hasYear) {
					statusText = statusText + " (";

					// Add album, artist, and year to the status text.
					if (hasAlbum) {
						statusText = statusText + albumTitle;
						if (hasArtist) {
							statusText = statusText + ", " + artistName;
						}
						if (hasYear) {
							statusText = statusText + ", " + yearText;
						}
					}
					else if (hasArtist) {
						statusText = statusText + artistName;
						if (hasYear) {
							statusText = statusText + ", " + yearText;
						}
					}
					else if (hasYear) {
						statusText = statusText + yearText;
					}

					statusText = statusText + ")";
				}

				if (currentAudioItem.isShareableLink()) {
					if (statusText.length() > 0) statusText += " ";
					statusText = statusText + currentAudioItem.url;
				}
				listeningTo = statusText;
			}
			else {
				// With an empty or null title, the URL alone is used if it is non-empty.
				statusText = currentAudioItem.url;
				if ((statusText != null) && (statusText.length() > 0)) {
					listeningTo = currentAudioItem.url;
				}
			}
		}

		return listeningTo.length() > 0 ? getString(R.string.listening_to, listeningTo) : listeningTo;		
	}

	
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Events are ignored unless the service exists and is playing this screen's playlist,
			// so another screen's playback never changes these controls.
			String action = intent.getAction();

			// If there is no audio service, or if it's not playing this playlist,
			// there's nothing to update.
			if (! isPlaylistPlaying()) return;

			// Update the UI elements depending on the detected action.
			if ("com.mivorio.dev710560.app762733.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = 
						intent.getStringExtra("com.mivorio.dev710560.app762733.extra.STATE");
				intent.getIntExtra("com.mivorio.dev710560.app762733.extra.PLAYER_TYPE", 0);
				AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateName);

				// Paused shows play and blinks the time. Preparing shows the new title and resets
				// progress to 0:00.
				switch (playbackState) {
				case Paused:
					updatePlayPauseButtons(false);
					if (blinkRunnable != null) {
						blinkRunnable.start();
					}
					break;

				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getCurrentTrackTitle());
					}
					updatePlayPauseButtons(true); 

					if (blinkRunnable != null && currentTimeView != null) {
						blinkRunnable.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}

					if (seekBar != null) seekBar.setProgress(0);
					setCurrentTimeText("0:00");
					break;

				// Playing refreshes all controls, which also restarts the progress updater, and
				// shows the time steadily.
				case Playing:
					updatePlaybackUi();
					updatePlayPauseButtons(true);

					if (blinkRunnable != null && currentTimeView != null) {
						blinkRunnable.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}
					break;

				// Stopped looks the seek bar up again if needed, resets it to 0:00 and clears the
				// title unless it already shows no_track.
				case Stopped:
					if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
					if (seekBar != null) seekBar.setProgress(0);
					setCurrentTimeText("0:00");
					updatePlayPauseButtons(false);

					if (blinkRunnable != null && currentTimeView != null) {
						blinkRunnable.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}

					// Reset the now playing data text when stopping a playlist
					if ((statusText != null) && 
							(! statusText.equals(getString(R.string.no_track)))) {
						setTrackTitle("");
					}
					break;

				default:
					break;
				}

				// Update the adapter to change the track title color
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

				// Bring the cache states of the playlist tracks in line with the new state.
				if (cacheUpdateTask != null) cacheUpdateTask.cancel(true);
				cacheUpdateTask = new CacheUpdateTask();
				cacheUpdateTask.activity = Audio277821.this;
				cacheUpdateTask.execute();
			}

			else if ("com.mivorio.dev710560.app762733.broadcast.POSITION_CHANGED".equals(action)) {
				// Position updates apply only when a seek bar is present.
				if (seekBar != null) {
					int position = intent.getIntExtra("com.mivorio.dev710560.app762733.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);

					String text = TimeFormatter.format(position);
					setCurrentTimeText(text);
				}
			}

			else if ("com.mivorio.dev710560.app762733.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

				// Empty text becomes no_track. When the service is stopped, any other text is
				// replaced with an empty title unless no_track is already shown.
				String nowPlayingText =
						intent.getStringExtra("com.mivorio.dev710560.app762733.extra.NOW_PLAYING_TEXT");
				if ((nowPlayingText == null) || 
						(nowPlayingText.length() == 0)) {
					nowPlayingText = getString(R.string.no_track);
				}
				else if ((audioService != null) && 
						(audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)) {
					// Clear the text when stopped, unless the no track message is already shown.
					if ((statusText != null) && 
							(! statusText.equals(getString(R.string.no_track)))) {
						nowPlayingText = "";
					}
				}

				setTrackTitle(nowPlayingText);
			}

			else if ("com.mivorio.dev710560.app762733.broadcast.TRACK_CHANGED".equals(action)) {
			}

			else if ("com.mivorio.dev710560.app762733.broadcast.ERROR".equals(action)) {
				// Error messages replace the title; a null message leaves it as it was.
				String message = intent.getStringExtra("com.mivorio.dev710560.app762733.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}

	
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev710560.app762733.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} 

			else if ("com.mivorio.dev710560.app762733.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}


	// Attaches the given playlist to the audio service, keeping the service's current track selected.
	private void syncServicePlaylist(Playlist playlist) {
		// Attaches the given playlist to the service. When the service holds a different instance
		// of the same playlist, the service's current track is carried over to the new instance
		// first.
		if ((audioService != null) && (playlist != null)) {
			Playlist audioServicePlaylist = audioService.getPlaylist();
			if (audioServicePlaylist != null) {
				Playlist.isLoggingEnabled();
				// A different instance that is also a different playlist stops here, so nothing is
				// attached.
				if (! audioServicePlaylist.isSameInstance(currentPlaylist)) {
					if (! audioServicePlaylist.isSamePlaylist(playlist)) {
						return;
					}

					// The index is searched again when the service playlist has no current index,
					// or its item there is not the service's current item. The search tries the
					// item first and its URI second, so a track whose metadata changed is still
					// found.
					int serviceTrackIndex = audioServicePlaylist.getCurrentIndex();
					if ((serviceTrackIndex == -1) ||
							(! AudioItem.isSameTrack(audioServicePlaylist.getItem(serviceTrackIndex), audioService.getCurrentItem()))) {
						// Look the track up by item or by its path, since the playlist
						// could have updated metadata.
						AudioItem currentAudioItem = audioService.getCurrentItem();
						if (currentAudioItem != null) {
							serviceTrackIndex = playlist.indexOf(currentAudioItem);
							if (serviceTrackIndex == -1) {
								serviceTrackIndex = playlist.indexOfUri(currentAudioItem.url);
							}
						}
						else {
							serviceTrackIndex = -1;
						}
					}

					// An index of -1, or one out of range, leaves the new playlist's current index
					// unchanged.
					if (playlist.isValidIndex(serviceTrackIndex)) {
						playlist.setCurrentIndex(serviceTrackIndex);
					}
				}

				// Copies the service's playback state whenever the service has a playlist; a
				// service without a playlist receives the new one without it.
				playlist.playerState = audioService.getPlaybackState();
			}

			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
		}
	}

	
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Update the UI elements depending on the detected action.
			if ("com.mivorio.dev710560.app762733.Audio277821.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

				// needSync is decided against the old playlist before the manager's result
				// replaces it: it is true when the service exists and holds either no playlist or
				// the same one.
				boolean needSync = true;
				if ((audioService == null) ||
						((audioService.getPlaylist() != null) &&
						(! audioService.getPlaylist().isSamePlaylist(currentPlaylist)))) {
					needSync = false;
				}

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist managedPlaylist =
						Audio277821_PlaylistManager.getCurrentPlaylist();
				if (managedPlaylist != null) {
					// The loaded playlist takes the saved modes, not the stored ones, before it is
					// handed to the service and the adapter.
					currentPlaylist = managedPlaylist;
	        		currentPlaylist.repeatMode = repeatMode;
	    			currentPlaylist.shuffleMode = shuffleMode;

	    			syncServicePlaylist(currentPlaylist);

                	// Create or update the adapter
                	bindPlaylistAdapter();

                	updateShuffleIndicator(getShuffleMode());
                	updateRepeatIndicator(getRepeatMode());

               		// A freshly loaded playlist is saved back through the manager.
               		savePlaylist();              	 

               		if (needSync) {
                    	// Sync to the current track and playlist
                		audioService.setPlaylist(currentPlaylist);
                    	audioService.startIndex = 0;
                	}

               		updatePlaybackUi();

               		// Start blinking if paused
                	if (audioService != null) {
                		// Blinking starts only when the service is paused on this playlist.
                		if (isPlaylistPlaying() && 
                				(audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                			if (blinkRunnable != null) {
                				blinkRunnable.start();
                			}
                		}
                	}
				}

			}
			else if ("com.mivorio.dev710560.app762733.Audio277821.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Expand the playlist because it could not be loaded.
				expandPlaylist();
			} 
			else if ("com.mivorio.dev710560.app762733.Audio277821.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// The expanded result is handled like a load but is not saved here, because
				// expandPlaylist asked the manager to save after expanding. The spinner stops even
				// when no playlist came back.
				boolean needSync = true;
				if ((audioService == null) ||
    				((audioService.getPlaylist() != null) &&
    					(! audioService.getPlaylist().isSamePlaylist(currentPlaylist)))) {
    					needSync = false;
    				}

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist managedPlaylist =
						Audio277821_PlaylistManager.getCurrentPlaylist();
				if (managedPlaylist != null) {
					currentPlaylist = managedPlaylist;
	        		currentPlaylist.repeatMode = repeatMode;
	    			currentPlaylist.shuffleMode = shuffleMode;

	    			syncServicePlaylist(currentPlaylist);

                	// Create or update the adapter
                	bindPlaylistAdapter();

                	updateShuffleIndicator(getShuffleMode());
                	updateRepeatIndicator(getRepeatMode());

               		if (needSync) {
                    	// Sync to the current track and playlist
                		audioService.setPlaylist(currentPlaylist);
                    	audioService.startIndex = 0;
                	}
           		}

				// Stop the refresh progress spinner if it's running
				stopRefreshing();
			}
			else if ("com.mivorio.dev710560.app762733.Audio277821.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} 
			else if ("com.mivorio.dev710560.app762733.Audio277821.PlaylistManager.broadcast.ERROR".equals(action)) {
				String playlistStatus = 
						intent.getStringExtra("com.mivorio.dev710560.app762733.PlaylistManager.extra.STATUS");
				if (playlistStatus != null) {
					// The status name is parsed into PlaylistStatus; only ERROR_EXPANDING has an
					// effect, stopping the spinner.
					PlaylistStatus status = PlaylistStatus.valueOf(playlistStatus);
					switch (status) {
					case ERROR_EXPANDING:
						// Stop the refresh progress spinner if it's running
						stopRefreshing();
						break;

					default:
						break;
					}
				}
			}
		}
	}


	/**
	 * Below API 23 there is no separate permission to write settings, so this always returns true
	 * there.
	 */
	private boolean canWriteSettings() {
		return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M?
				Settings.System.canWrite(this) : true);
	}


	/**
	 * The short-circuit order means getFilePath is called only with a connected service and a
	 * non-empty URI.
	 */
	private boolean cachedFileExists(String mediaUri) {
		return (audioCacheService != null) && (mediaUri != null) && (mediaUri.length() > 0) &&
				new File(audioCacheService.getFilePath(mediaUri)).exists();
	}


	/**
	 * Clears the pending request at once. The dialog swap is posted to the main thread: the
	 * progress dialog is removed and the info dialog filled from the result.
	 */
	void showTrackInfo(final AudioItem getTrackInfoItem, final TrackInfoResult trackInfo) {
		// Track info retrieved
		trackInfoTask = null;
		trackInfoItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);

					String lineDelimiter = System.getProperty("line.separator");

					// The value is compared by reference with TrackInfoResult.empty(), the value used
					// for streams shown without metadata. Both that value and null produce a
					// title-only view.
					if ((trackInfo != null) &&
							(trackInfo != TrackInfoResult.empty())) {
						String subtitle = trackInfo.getSongTitle();
						if (subtitle.length() > 0) {
							trackInfoTitle = getTrackInfoItem.title + lineDelimiter + lineDelimiter + subtitle;
						}
						else {
							trackInfoTitle = getTrackInfoItem.title;
						}

						// Create Shoutcast text
						StringBuilder shoutcastText = 
								new StringBuilder();

						// Any non-zero streamStatus reads as online. The listener counts and
						// bitrate are each put on a separate line.
						String status = trackInfo.streamStatus != 0 ? getString(R.string.metadata_status_online) :
							getString(R.string.metadata_status_offline);

						shoutcastText.append(status).append(lineDelimiter).
						append(getString(R.string.metadata_current_listeners,
								trackInfo.currentListeners, trackInfo.uniqueListeners)).
								append(lineDelimiter).
								append(getString(R.string.metadata_peak_listeners,
										trackInfo.peakListeners)).
										append(lineDelimiter).
										append(getString(R.string.metadata_max_listeners, 
												trackInfo.maxListeners)).
										append(lineDelimiter).
										append(getString(R.string.metadata_bitrate, trackInfo.bitrate));

						trackInfoShoutcast = shoutcastText.toString();
					}
					else {
						trackInfoTitle = getTrackInfoItem.title;
						trackInfoShoutcast = "";
					}

					// Artist, album and year are cleared, so dialog 2 hides those sections; the
					// description comes from the item and the scroll starts at the top.
					trackInfoArtist ="";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = getTrackInfoItem.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(2);

					isNewHtml(getTrackInfoItem.url);
				}
			});
		}
	}


	/**
	 * The local playlist is shuffled right away. The service playlist is shuffled only when it is
	 * a different instance, so a shared instance is not shuffled twice.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String msg) {
		if (currentPlaylist != null) {
			currentPlaylist.shuffleMode = mode;            			
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				currentPlaylist.shuffle();
			}
		}

		Playlist audioServicePlaylist = null;
		if (audioService != null) {
			audioServicePlaylist = audioService.getPlaylist();
		}
		if (audioServicePlaylist != null) {
			audioServicePlaylist.shuffleMode = mode;
			// Only shuffle if the current playlist is different.
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				if (currentPlaylist == null ||
						! audioServicePlaylist.isSameInstance(currentPlaylist)) {
					audioServicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(mode);

		// Save the setting
		SharedPreferences prefs = getSharedPreferences(
				"com.mivorio.dev710560.app762733.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", 
				        mode.name());
				editor.commit();
			}
		}

		// Display toast if we have a message
		if ((msg != null) &&
				(msg.length() > 0)) {
			showToast(msg);
		}
	}


	/**
	 * The service, the local playlist, the indicator and the stored preference all receive the
	 * same mode.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (currentPlaylist != null) {
			currentPlaylist.repeatMode = mode;
		}

		updateRepeatIndicator(mode);

		// Save the setting
		SharedPreferences prefs = getSharedPreferences(
				"com.mivorio.dev710560.app762733.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", 
				        mode.name());
				editor.commit();
			}
		}

		// Display toast if we have a message
		if ((msg != null) &&
				(msg.length() > 0)) {
			showToast(msg);
		}
	}


	/**
	 * Empty or null messages show nothing.
	 */
	private void showToast(String msg) {
		if ((msg != null) &&
				(msg.length() > 0)) {
			if (toast == null) {
				toast = Toast.makeText(Audio277821.this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null) {
				toast.setText(msg);
				toast.show();
			}
		}
	}


	/**
	 * -1 resolves the active color from the toolbar theme's primary color, while any other value
	 * is used as given. The inactive color is a tint of the active one. Shuffle and repeat get the
	 * inactive color; the other controls get the active one.
	 */
	private void applyThemeColor(int textColor) {
		if (textColor == -1) {
			int toolbarThemeResourceId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarThemeResourceId != 0) {
				activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarThemeResourceId));
			}
		}
		else {
			activeColor = textColor;
		}
		inactiveColor = activeColor;

		int toolbarThemeResourceId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarThemeResourceId != 0) {
			inactiveColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, toolbarThemeResourceId), activeColor);
		}

		ImageView imageView = (ImageView) this.findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) this.findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) this.findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
		textView = (TextView) this.findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
		imageView = (ImageView) this.findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) this.findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) this.findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) this.findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView) this.findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
	}


	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
		// A background of -1 leaves the controls' background unchanged; the text color is passed
		// on either way.
		if (backgroundColor != -1) {
			toolbarColor = backgroundColor;

			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}

		applyThemeColor(textColor);
	}


	/**
	 * showPlayRequired being true shows pause and hides play. It stays false unless this playlist
	 * is the one playing, so another playlist's playback never shows pause here.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		// Show the pause button only while this playlist is playing
		boolean showPlayRequired = isPlaying && isPlaylistPlaying();
		if (playButton == null) playButton = (ImageButton) 
				findViewById(R.id.play);
		if (playButton != null) {
			if (showPlayRequired) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) pauseButton = (ImageButton) 
				findViewById(R.id.pause);
		if (pauseButton != null) {
			if (showPlayRequired) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}


	/**
	 * Selects the position in the playlist, then reads the item through the adapter. With no item
	 * or no service, only the selection changes.
	 */
	private void playTrack(int positionToPlay) {
		// Set the current playlist track to the newly selected track.
		if (currentPlaylist != null) {
			currentPlaylist.setCurrentIndex(positionToPlay);
		}

		// Find the selected audio item
		AudioItem audioItem = null;
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			audioItem = (AudioItem) adapter.getItem(positionToPlay);
		}
		if (audioItem != null) {
			if (audioService != null) {
				audioService.setPlaylist(currentPlaylist);
				audioService.startIndex = 0;
				audioService.setAutoPlay(false);

				Intent serviceIntent = new Intent(audioService.getPlayAction(), null,
						this,
						audioService.getClass());
				serviceIntent.putExtra("com.mivorio.dev710560.app762733.extra.TRACK_INDEX", positionToPlay);
				startService(serviceIntent);

				// Clear the title view so it will be looked up again.
				titleView = null;

				// When not yet bound, the same play intent is used to bind so the connection
				// callback can refresh the controls; otherwise they are refreshed now.
				if (! serviceBound) {
					// Rebind to the service
					bindingRequested = true;
					bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
				}
				else {
					// Update the playback UI if the service is bound.
					updatePlaybackUi();
				}
			}
		}
	}

	/**
	 * True only with a service, a local playlist, and a service playlist that isSamePlaylist
	 * accepts.
	 */
	private boolean isPlaylistPlaying() {
		return (audioService != null) && 
				(currentPlaylist != null) &&
				currentPlaylist.isSamePlaylist(audioService.getPlaylist());
	}	


	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}


	/**
	 * SHUFFLE only recolors the button, while SEQUENTIAL and any other mode also reset its
	 * drawable.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (imageButton != null)
		{
			switch (shuffleMode) {
			case SHUFFLE:
				imageButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;

			case SEQUENTIAL:
			default:
				imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}


	/**
	 * ONE_TRACK uses the repeat-one icon. ALL_TRACKS keeps the plain repeat icon but ends with the
	 * active color, and OFF or any other mode uses the inactive color.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null)
		{
			switch (repeatMode) {
			case OFF:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;

			case ONE_TRACK:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;

			case ALL_TRACKS:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				
				int colorPrimary = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
				imageView.setColorFilter(colorPrimary);
				imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;

			default:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}


	/**
	 * The seek bar is looked up afresh each time. It is enabled only while this playlist is
	 * playing; otherwise it is disabled and left as is.
	 */
	private void updatePlaybackUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {

			if ((audioService != null) && 
					isPlaylistPlaying()) {
				seekBar.setEnabled(true);

				if (audioService.hasCurrentTrack()) {
					seekBar.setMax(audioService.getDuration());

					if (titleView == null) {
						setTrackTitle(audioService.getCurrentTrackTitle());
					}

					// -1 from the service means no position yet, so the bar and text show 0:00; a
					// duration of -1 likewise shows 0:00 as the total.
					int seekPosition = audioService.getCurrentPosition();					
					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);

						String text = TimeFormatter.format(seekPosition);
						setCurrentTimeText(text);
					}
					else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}

					int seekMax = audioService.getDuration();
					if (seekMax != -1) {
						String text = TimeFormatter.format(seekMax);
						setTotalTimeText(text);
					}
					else {
						setTotalTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else {
					seekBar.setProgress(0);
				}

				// A new listener is set on each refresh. Only user drags seek, and only while this
				// playlist is playing; the time text follows the drag either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, 
							int progress, boolean fromUser) {
						// The user dragged the bar.
						if (fromUser && (audioService != null)) {
							if (isPlaylistPlaying()) {
								audioService.seekTo(progress);
							}
							String text = TimeFormatter.format(progress);
							setCurrentTimeText(text);
						}
					}
					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {							
					}				
				});

				// Play and pause follow the service's playing state.
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else {
				seekBar.setEnabled(false);
			}
		}
	}

	
	/**
	 * Reconciles the cache service's per-track states with the player on a background thread,
	 * taking the playlist and services from the activity when it starts. activity must be set
	 * before execute.
	 */
	final class CacheUpdateTask extends AsyncTask {
		/**
		 * activity must be set before execute, because onPreExecute reads its playlist and
		 * services.
		 */
		Audio277821 activity;
		private Playlist playlist;
		private AudioService service;
		private AudioCacheService cacheService;

		@Override
		protected final void onPreExecute() {
			// The references are captured on the main thread before the background work, so later
			// changes to the activity's fields do not affect this run.
			playlist = activity.currentPlaylist;
			service = activity.audioService;
			cacheService = activity.audioCacheService;
		}

		// Brings the cache states of the playlist tracks in line with the player.
		@Override
		protected final Object doInBackground(Object[] params) {

			boolean notifyChanged = false;

			if ((playlist != null) &&
					(cacheService != null)) {

				boolean clearCache = CachePreferences.isCacheEnabled();
				boolean downloadInBackground = CachePreferences.isAutoDownloadEnabled();

				if (service != null) {
					boolean currentTrackIsSelectedTrack =
							playlist.isSamePlaylist(service.getPlaylist());
					// When the service plays another playlist, AudioItem.empty() is compared
					// instead, and the step that sets the current track's state below is skipped.
					AudioItem currentAudioItem = currentTrackIsSelectedTrack ? service.getCurrentItem() :
						AudioItem.empty();

					int count = playlist.size();
					for (int i = 0; ((i < count) && (! isCancelled())); i++) {

						AudioItem audioItem = playlist.getItem(i);
						if (audioItem != null) {
							String mediaUri = audioItem.url;
							boolean isCurrentAudioItem = audioItem.isSameTrack(currentAudioItem);

							if (cacheService.hasItem(mediaUri)) {
								CacheItem item = cacheService.getItem(mediaUri);

								// Clear the cached flag if the cached file is no longer usable.
								if (item.downloaded &&
										(! (clearCache && 
												activity.cachedFileExists(mediaUri)))) {
									cacheService.putBoolean(mediaUri, false);
									notifyChanged = true;
								}

								CacheItem.CacheItemState state = item.state;
								// Queued entries are downloaded in the background only when auto
								// download is on and the item is downloadable and not live.
								if (downloadInBackground && 
										(state == CacheItem.CacheItemState.QUEUED)) {
									// Download the track in the background if it's able to be cached
									if (audioItem.isDownloadable()) {
										if (! audioItem.streamType.isLiveStream()) {
											cacheService.download(audioItem.url, false, false);
										}
									}
								}
								else if ((state == CacheItem.CacheItemState.PLAYING) || 
										(state == CacheItem.CacheItemState.STREAMING)) {
									// Check that only the current track is playing
									if ((! currentTrackIsSelectedTrack) ||
											(! isCurrentAudioItem)) {
										cacheService.putItem(mediaUri, CacheItem.CacheItemState.STOPPED);
										notifyChanged = true;
									}
								}

							}

							// The current track is marked STREAMING or PLAYING while playing, or
							// PAUSED while paused; any other state leaves it unchanged.
							if (currentTrackIsSelectedTrack &&
									isCurrentAudioItem) {
								// Check that the current track's state is valid
								if (service.isPlaying()) {
									if (service.isStreaming()) {
										cacheService.putItem(mediaUri, CacheItem.CacheItemState.STREAMING);
										notifyChanged = true;
									}
									else {
										cacheService.putItem(mediaUri, CacheItem.CacheItemState.PLAYING);
										notifyChanged = true;
									}
								}
								else if (service.isPaused()) {
									cacheService.putItem(mediaUri, CacheItem.CacheItemState.PAUSED);
									notifyChanged = true;
								}
							}
						}							
					}
				}
				else {
					// Without a service, only the downloaded flags are checked, using the same
					// rule as above.
					int count = playlist.size();
					for (int i = 0; ((i < count) && (! isCancelled())); i++) {
						AudioItem audioItem = playlist.getItem(i);
						if (audioItem != null) {
							String mediaUri = audioItem.url;
							if (cacheService.hasItem(mediaUri)) {
								CacheItem item = cacheService.getItem(mediaUri);
								// Clear the cached flag if the cached file is no longer usable.
								if (item.downloaded &&
										(! (clearCache && 
												activity.cachedFileExists(mediaUri)))) {
									cacheService.putBoolean(mediaUri, false);
									notifyChanged = true;
								}
							}							
						}							
					}
				}
			}
			// Otherwise we have no playlist or no cache service

			return new Boolean(notifyChanged);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean notifyChanged =
					(Boolean) result;
			// A cancelled task never redraws; a redraw happens only when some entry changed and
			// the list exists.
			if (! isCancelled()) {
				if (notifyChanged &&
						(activity.recyclerView != null)) {
						// Trigger an update
						RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
				}
			}
		}
	}
	
}
