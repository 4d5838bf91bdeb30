/*
 * Shows an audio playlist with playback controls, seek bar, shuffle and repeat toggles and a
 * per-track context menu, while playback and caching run in AudioService and AudioCacheService,
 * bound in onStart and unbound in onStop. Playlists are loaded, expanded and saved by intents to
 * Audio277813_PlaylistManager, which takes the playlist through its static loaded-playlist slot
 * and answers with broadcasts to PlaylistManagerReceiver. AudioServiceReceiver updates the
 * controls only while the service holds this activity's playlist. Shuffle and repeat modes live in
 * shared preferences. Track info and set-as-sound requests run from the context menu through
 * dialogs or permission steps to a loader task or SetRingtoneService.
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
 * The activity is its own listener for the control buttons and for PlaylistAdapter's item click
 * and context menu callbacks, so it passes itself to each button in onCreate and twice to the
 * adapter in refreshPlaylistView.
 */
public class Audio277813
	extends MivorioActivity
	implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener
{
	/**
	 * Ids for the managed dialogs passed to showDialog and removeDialog; onCreateDialog builds
	 * each dialog once and onPrepareDialog fills it each time it is shown.
	 */
	private static final int DIALOG_AUDIO_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;
	/**
	 * Request code for the system write-settings screen, matched in onActivityResult; it stays
	 * apart from the storage permission request codes 1 to 3, which are the context menu group
	 * ids.
	 */
	private static final int PERMISSION_REQUEST_CHANGE_CONFIGURATION = 50;
	
	static private boolean firstRun = true;
	
	/**
	 * Lower-cases "Audio" and appends a suffix, so the result is "audio_event".
	 */
	private static String getAnalyticsEventName() { return "Audio".toLowerCase() + "_event"; }
	@Override
	protected String getActivityTitleForAnalytics() { return getString(R.string.Audio277813_activity_title); }
	@Override
	protected String getActivityTypeForAnalytics() { return "Audio"; }
	
	@Override
	protected void setContentView() { setContentView(R.layout.audio_main); }
	@Override
	protected boolean isDetailActivity() { return false; }
	@Override
	protected boolean isToolbarEnabled() { return true; }
	@Override
	protected boolean getHandleCustomWindowColor() { return false; }
	/**
	 * Delegates to the static ParentChecker below, which all instances of this activity share.
	 */
	@Override
	protected boolean isParentReachable() { return sSharedHelper.isReachable(this, "material"); }
	@Override
	public String[] getParentClassNamesArray() { return getResources().getStringArray(R.array.activity_000_classes); }
	
	private static MivorioActivity.ParentChecker sSharedHelper = new MivorioActivity.ParentChecker();
	
	/**
	 * Background color taken from onToolbarSwatchReady and applied to the music control bar.
	 */
	private int toolbarColor;
	
	/**
	 * Passed to NowPlayingHelper.getText to get fallback share text when nothing could be built
	 * from a track.
	 */
	int textSourceId = -1;
	
	/**
	 * Context menu group (1 ringtone, 2 notification, 3 alarm) and playlist position waiting on a
	 * permission step; -1 in both means nothing is pending, and every grant, denial or cancel path
	 * sets both back to -1.
	 */
	private int pendingPermissionType = -1;
	private int pendingPermissionIndex = -1;
	
	/**
	 * Player type read from PodcastPreferences on every onStart.
	 */
	private PlayerType playbackType = PlayerType.STREAM;
	/**
	 * A single Toast kept for showToast, so a new message replaces the text of the one on screen
	 * instead of queuing another.
	 */
	private Toast toast = null;
	/**
	 * Defaults until applyColorTheme derives real colors; accentColor tints the transport controls
	 * and times, iconColor the shuffle and repeat indicators.
	 */
	private int accentColor = 0xDFFFFFFF;
	private int iconColor = 0xDFFFFFFF;
	
	/**
	 * Text last put in the track title view, recorded even when the view is missing, saved under
	 * "StatusText" and compared with R.string.no_track by the receivers.
	 */
	private String statusText;
	
	/**
	 * Set in onServiceConnected and set to null in onDestroy; onServiceDisconnected clears only
	 * serviceBound and keeps this reference.
	 */
	private AudioService audioService;
	private boolean serviceBound = false;
	/**
	 * Set when bindService is called in onStart or playTrackAt and cleared only in onStop, so
	 * onStart does not bind a second time while a connection is still pending.
	 */
	private boolean serviceConnecting = false;
	private AudioServiceReceiver audioServiceReceiver;
	
	/**
	 * Bound cache service; null until cacheServiceConnection connects and again after it
	 * disconnects, which isCachedFileAvailable and CacheSyncTask check.
	 */
	private AudioCacheService audioCacheService;
	private boolean cacheServiceBound;
	private AudioCache cacheConnection2;
	
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	
	/**
	 * Decide which set-as-sound and share entries onCreateItemContextMenu adds, and are checked
	 * again in onContextItemSelected before acting.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareMenuVisible = true;
	/**
	 * When true, the first track is started once both the playlist view and the service are ready;
	 * onCreate sets it to false.
	 */
	private boolean refreshPending;
	
	/**
	 * Whether the options menu keeps its refresh item; onCreate sets it for expandable playlists
	 * and it is kept across recreation.
	 */
	private boolean needRefreshAction;
	/**
	 * Records a request to show the refresh progress view made before the menu item existed, so
	 * onCreateOptionsMenu can apply it later.
	 */
	private boolean refreshIndicatorOn;
	private boolean playlistExpandable;
	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause.
	 */
	private boolean retainingConfig;
	
	/**
	 * Display rotation recorded in onCreate.
	 */
	private int lastRotation = -1;
	
	/**
	 * Track info dialog content, written by showTrackInfo, read by onPrepareDialog and kept across
	 * recreation through the instance state bundle.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	
	/**
	 * Inflated once in onCreateDialog and filled in onPrepareDialog; onSaveInstanceState reads its
	 * scroll offset.
	 */
	private View trackInfoView;
	/**
	 * True while the info dialog should be shown; set by showTrackInfo and cleared by the dialog's
	 * OK button or cancel.
	 */
	boolean showingTrackInfo;
	
	/**
	 * Refresh menu item captured in onCreateOptionsMenu; null when the menu has not been built or
	 * the item was removed.
	 */
	private MenuItem refreshMenuItem;
	
	protected RecyclerView playlistView;
	protected LinearLayoutManager layoutManager;
	
	/**
	 * The activity's own playlist; the service may hold another instance of the same playlist, so
	 * code compares them with isSamePlaylist or isSameInstance rather than ==.
	 */
	private Playlist playlist;
	
	/**
	 * Item whose info is being loaded; it is saved in the instance state so a recreated activity
	 * can reload it, and cleared when the load ends or is cancelled.
	 */
	AudioItem pendingInfoItem;
	/**
	 * Running info loader; cancelled when the progress dialog is cancelled and in onDestroy.
	 */
	TrackInfoTask task;
	
	private TextView trackTitleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	
	/**
	 * Looked up again by updateSeekBar and resetProgress and set to null in onStop, so listeners
	 * never keep a seek bar from a stopped activity.
	 */
	private SeekBar seekBar;
	
	private ImageButton playButton;
	private ImageButton pauseButton;
	
	/**
	 * Flipped on each blink step to alternate the current time text between visible and invisible.
	 */
	private boolean blinkOn = false;
	/**
	 * Handler bound to the thread that constructs the activity; showTrackInfo and the track info
	 * error paths post their UI work through it.
	 */
	private final Handler uiHandler = new Handler();
	
	/**
	 * URL compared by isNewBadHtml; restored from and saved to the instance state under
	 * "LastBad7Html".
	 */
	volatile String lastBadHtml;
	
	/**
	 * The cache sync task in progress; each start cancels the previous one first, and onStop
	 * cancels it.
	 */
	private CacheSyncTask cacheSyncTask;
	
	/**
	 * Connection to AudioService; on connect it reconciles the activity's and the service's
	 * playlists before updating the controls.
	 */
	private ServiceConnection serviceConnection =
		new ServiceConnection()
			{
				@Override
				public final void onServiceConnected(ComponentName name, IBinder service)
				{
					// The binder is a ServiceBinder carrying a reference to the service, which is
					// read here.
					audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
					serviceBound = true;
		
					// Run now that the service is known, because updateSeekBar called from onStart
					// may have found no service and disabled the bar.
					updateSeekBar();

					// A paused service on connect makes the current time text blink at once.
					if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
					{
						startBlinking();
					}
					
					if (playlist != null &&
						audioService != null)
					{
						Playlist s = audioService.getPlaylist();
						
						// If the service holds a non-empty copy of the same playlist, the activity
						// adopts the service's instance so both share one object and the adapter
						// shows it; if it holds a different non-empty playlist, the activity's
						// playlist is left alone and the service keeps its own.
						if (s != null && s.size() != 0)
						{
							if (playlist.isSamePlaylist(s))
							{
								playlist = s;
								audioService.startIndex = 0;
								audioService.setAutoPlay(false);
								
								PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
								if (adapter != null)
								{
									adapter.setPlaylist(s);
								}
							}
						}
						else
						{
							audioService.setPlaylist(playlist);
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
						}
						
						// A playback request made before binding finished is carried out here by
						// starting track 0, then the flag is cleared.
						if (refreshPending)
						{
							playTrackAt(0);
							refreshPending = false;
						}
					}
					
					// Indicators come from the saved preferences, not from the service's playlist.
					updateModeIndicators();
				}
		
				@Override
				public final void onServiceDisconnected(ComponentName name)
				{
					serviceBound = false;
				}
			};
	
	/**
	 * Connection to AudioCacheService; on connect it selects this activity's cache file and starts
	 * a fresh cache sync.
	 */
	private ServiceConnection cacheServiceConnection =
		new ServiceConnection()
			{
				@Override
				public final void onServiceConnected(ComponentName name, IBinder service)
				{
					audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
					cacheServiceBound = true;
					// Switches the service to this activity's cache data file before any sync
					// reads it.
					audioCacheService.switchCache("Audio277813_cache.dat");
					// Cancels a running sync so at most one CacheSyncTask works on the playlist at
					// a time.
					if (cacheSyncTask != null)
					{
						cacheSyncTask.cancel(true);
					}
					cacheSyncTask = new CacheSyncTask();
					cacheSyncTask.activity = Audio277813.this;
					cacheSyncTask.execute();
				}
		
				@Override
				public final void onServiceDisconnected(ComponentName name)
				{
					// Clears the references so isCachedFileAvailable and later syncs see no cache
					// service.
					cacheServiceBound = false;
					cacheConnection2 = null;
					audioCacheService = null;
				}
			};
	
	// Toggles the current time text on and off while playback is paused.
	private BlinkRunnable blinkTask = new BlinkRunnable(new Runnable()
		{
			@Override
			public final void run()
			{
				// Until setCurrentTimeText has looked up the time view, a blink step does nothing.
				if (currentTimeView != null)
				{
					if (blinkOn)
					{
						currentTimeView.setVisibility(View.VISIBLE);
					}
					else
					{
						currentTimeView.setVisibility(View.INVISIBLE);
					}
					
					blinkOn = !blinkOn;
				}
			}
		});
	
	/**
	 * Reads the playback position once a second and reposts itself only while the service reports
	 * playing, so the loop stops on pause or stop and updateSeekBar starts it again.
	 */
	private Runnable progressUpdater = new Runnable()
		{
			@Override
			public final void run()
			{
				if (audioService != null)
				{
					if (seekBar != null)
					{
						int position = audioService.getCurrentPosition();
					
						// A position of -1 means none is known; the time text then reads 0:00.
						if (position != -1)
						{
							seekBar.setProgress(position);
							setCurrentTimeText(TimeFormatter.format(position));
						}
						else
						{
							seekBar.setProgress(position);
							setCurrentTimeText("0:00");
						}
					
						if (audioService.isPlaying())
						{
							seekBar.postDelayed(progressUpdater, 1000L);
						}
					}
				}
			}
		};
	
	/**
	 * Builds share text for an item, e.g. title "Song", artist "A", no album, year "1999" gives
	 * "Song (A, 1999)", then a space and the URL if isShareableLink, all wrapped in
	 * R.string.listening_to. With no title the URL alone is used; with neither the result is an
	 * empty string, which callers replace with fallback text.
	 */
	private String buildNowPlayingText(AudioItem item)
	{
		String result = "";
		
		if (item != null)
		{
			final String itemTitle = item.title;
			
			if (itemTitle != null && itemTitle.length() > 0)
			{
				result = itemTitle;
				
				final String itemArtist = item.artist;
				final String itemAlbum = item.album;
				final String itemYear = item.year;
				
				final boolean hasArtist = itemArtist != null && itemArtist.length() > 0;
				final boolean hasAlbum = itemAlbum != null && itemAlbum.length() > 0;
				final boolean hasYear = itemYear != null && itemYear.length() > 0;
				
				// The parenthesised part lists only the fields present, joined by ", ".
				if (hasArtist || hasAlbum || hasYear)
				{
					result += " (";
					
					if (hasArtist)
					{
						result += itemArtist;
						
						if (hasAlbum)
						{
							result += ", " + itemAlbum;
						}
						
						if (hasYear)
						{
							result += ", " + itemYear;
						}
					}
					else if (hasAlbum)
					{
						result += itemAlbum;
						
						if (hasYear)
						{
							result += ", " + itemYear;
						}
					}
					else
					{
						// We must already have the year.
						result += itemYear;
					}
					
					result += ")";
				}
				
				if (item.isShareableLink())
				{
					if (result.length() > 0)
					{
						result += " ";
					}
					
					result += item.url;
				}
			}
			else
			{
				// Without a title the URL is used as is, and the shareable link check is not made.
				final String url = item.url;
				
				if (url != null && url.length() > 0)
				{
					result = item.url;
				}
			}
		}
		
		// Only non-empty text is wrapped in the listening_to format, so callers can test the empty
		// string.
		result = result.length() > 0 ? getString(R.string.listening_to, result) : result;
		return result;
	}
	
	/**
	 * Second permission step for setting a sound: records the pending type and index first because
	 * the dialog and permission callbacks read them later. If storage write is already granted it
	 * calls setAsSound at once; otherwise it asks the system, after a rationale dialog when the
	 * platform says one should be shown.
	 */
	private void requestStoragePermission(int type, int index)
	{
		pendingPermissionType = type;
		pendingPermissionIndex = index;
		
		final int permissionCheck =
			ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
		
		if (permissionCheck != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				String message = getString(R.string.file_save_permission_request);
				
				showConfirmDialog(message,
					new DialogInterface.OnClickListener()
						{
							@Override
							public final void onClick(DialogInterface dialog, int which)
							{
								// The same listener serves both buttons of showConfirmDialog, so
								// the button is told apart by which.
								switch (which)
								{
									case DialogInterface.BUTTON_NEGATIVE:
									{
										// User doesn't want to grant permission.
										pendingPermissionType = -1;
										pendingPermissionIndex = -1;
										break;
									}
									
									case DialogInterface.BUTTON_POSITIVE:
									{
										// The request code is the pending type, 1 to 3, which
										// onRequestPermissionsResult switches on to choose the
										// sound type.
										ActivityCompat.requestPermissions(Audio277813.this,
											new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingPermissionType);
										break;
									}
									
									default:
									{
										pendingPermissionType = -1;
										pendingPermissionIndex = -1;
										break;
									}
								}
							}
						},
						
					new DialogInterface.OnCancelListener()
						{
							@Override
							public final void onCancel(DialogInterface dialog)
							{
								// Treat canceled as negative.
								pendingPermissionType = -1;
								pendingPermissionIndex = -1;
							}
						});
			}
			else
			{
				// No rationale needed, so the system request goes out directly with the type as
				// request code.
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						type);
			}
		}
		else
		{
			// We already have permission.
			switch (type)
			{
				case 1:
				{
					setAsSound(index, RingtoneManager.TYPE_RINGTONE);
					break;
				}
				
				case 2:
				{
					setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}
				
				case 3:
				{
					setAsSound(index, RingtoneManager.TYPE_ALARM);
					break;
				}
				
				default:
				{
					break;
				}
			}
			
			pendingPermissionType = -1;
			pendingPermissionIndex = -1;
		}
	}
	
	/**
	 * Asks the playlist manager to load the saved playlist file, passing the maximum age through;
	 * the answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
	 */
	private void startPlaylistLoad(long maxAgeInMillis)
	{
		final Intent service =
			new Intent("com.mivorio.dev710560.app762733.Audio277813.PlaylistManager.action.LOAD",
				null, this, Audio277813_PlaylistManager.class);
		
		service.putExtra("com.mivorio.dev710560.app762733.PlaylistManager.extra.FILENAME", "Audio277813_playlist.json");
		service.putExtra("com.mivorio.dev710560.app762733.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMillis);
		startService(service);
	}
	
	/**
	 * Ends a track info load: clears task and pendingInfoItem at once, then posts to uiHandler the
	 * work of dismissing the progress dialog, filling the trackInfo fields and showing the info
	 * dialog.
	 */
	void showTrackInfo(final AudioItem item, final TrackInfoResult info)
	{
		task = null;
		pendingInfoItem = null;
		
		if (uiHandler != null)
		{
			uiHandler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					
					String clpString = System.getProperty("line.separator");
					
					// A null result or the shared empty result gives only the item title and no
					// server section; the test uses identity with TrackInfoResult.empty().
					if (info == null || info == TrackInfoResult.empty())
					{
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					else
					{
						String shoutcastTitle = info.getSongTitle();
						
						// A non-empty song title is placed under the item title after a blank
						// line, e.g. "Radio", empty line, "Song".
						if (shoutcastTitle.length() > 0)
						{
							trackInfoTitle = item.title + clpString + clpString + info.getSongTitle();
						}
						else
						{
							trackInfoTitle = item.title;
						}
						
						String serverStatus;
						
						// Any non-zero stream status counts as online.
						if (info.streamStatus != 0)
						{
							serverStatus = getString(R.string.metadata_status_online);
						}
						else
						{
							serverStatus = getString(R.string.metadata_status_offline);
						}
						
						// The server section has five lines, status, current and unique listeners,
						// peak, maximum and bitrate, joined by the system line separator with none
						// after the bitrate.
						trackInfoShoutcast = serverStatus + clpString;
						
						trackInfoShoutcast += getString(R.string.metadata_current_listeners,
							Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)) + clpString;
						
						trackInfoShoutcast += getString(R.string.metadata_peak_listeners,
							Integer.valueOf(info.peakListeners)) + clpString;
						
						trackInfoShoutcast += getString(R.string.metadata_max_listeners,
							Integer.valueOf(info.maxListeners)) + clpString;
						
						trackInfoShoutcast += getString(R.string.metadata_bitrate,
							Integer.valueOf(info.bitrate));
					}
					
					// Artist, album and year are emptied so onPrepareDialog hides those rows.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					// New info starts scrolled to the top; onSaveInstanceState replaces this value
					// only while the dialog is shown.
					trackInfoScrollY = 0;
					
					showingTrackInfo = true;
					// showDialog triggers onPrepareDialog, which shows the rows because
					// showingTrackInfo is now true.
					showDialog(DIALOG_AUDIO_INFO);
					
					isNewBadHtml(item.url);
				}
			});
		}
	}
	
	/**
	 * SHUFFLE only recolors the current drawable with the accent color; SEQUENTIAL and any other
	 * mode reset the shuffle icon and tint it with iconColor.
	 */
	private void updateShuffleIndicator(final Playlist.ShuffleMode mode)
	{
		final ImageButton shuffle =
			(ImageButton)findViewById(R.id.indicator_shuffle);

		if (shuffle != null)
		{
			switch (mode)
			{
				case SEQUENTIAL:
				{
					shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffle.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				
				case SHUFFLE:
				{
					shuffle.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				
				default:
				{
					shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffle.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}
	
	/**
	 * Applies a shuffle mode to the activity's playlist and to the service's playlist, persists it
	 * under "PLAYLIST_MODE" and shows the message if one is given; menu callers pass null for no
	 * toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = mode;
			
			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}
		
		Playlist servicePlaylist;
		
		if (audioService != null)
		{
			servicePlaylist = audioService.getPlaylist();
		}
		else
		{
			servicePlaylist = null;
		}
		
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = mode;
			
			// Don't shuffle the same list twice.
			if (mode == Playlist.ShuffleMode.SHUFFLE &&
				(playlist == null || !servicePlaylist.isSameInstance(playlist)))
			{
				servicePlaylist.shuffle();
			}
		}
		
		updateShuffleIndicator(mode);
		
		// The modes live in a named preferences file shared by the mode getters and setters,
		// separate from the per-activity preferences used for the list position; commit writes
		// synchronously.
		SharedPreferences prefs =
			getSharedPreferences("com.mivorio.dev710560.app762733.AudioActivity", MODE_PRIVATE);
		
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		
		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}
	
	/**
	 * OFF shows the plain repeat icon in iconColor, ONE_TRACK the repeat-one icon in accentColor,
	 * ALL_TRACKS the plain icon in accentColor, and any other mode falls back to the OFF look.
	 */
	private void updateRepeatIndicator(final Playlist.RepeatMode mode)
	{
		ImageView repeat =
			(ImageView)findViewById(R.id.indicator_repeat);

		if (repeat != null)
		{
			switch (mode)
			{
				case OFF:
				{
					repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeat.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				
				case ONE_TRACK:
				{
					repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				
				case ALL_TRACKS:
				{
					repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					repeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				
				default:
				{
					repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeat.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}
	
	/**
	 * Sets the repeat mode on the service first, then on the activity's playlist, persists it
	 * under "REPEAT_MODE" and shows the message if one is given.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(mode);
		}
		
		if (playlist != null)
		{
			playlist.repeatMode = mode;
		}
		
		updateRepeatIndicator(mode);
		
		SharedPreferences prefs =
			getSharedPreferences("com.mivorio.dev710560.app762733.AudioActivity", MODE_PRIVATE);
		
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		
		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}
	
	/**
	 * Both buttons share the click listener, which tells them apart by which; the cancel listener
	 * covers back and outside touches, where no button is pressed.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
		DialogInterface.OnCancelListener cancelListener)
	{
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}
	
	/**
	 * Shows exactly one of play and pause, looking the buttons up lazily if they were not yet
	 * found.
	 */
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		// The pause button is only shown for this activity's own playlist.
		final boolean showPause = isPlaying && isCurrentPlaylistPlaying();
		
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}

		if (playButton != null)
		{
			if (showPause)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}
			
		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}

		if (pauseButton != null)
		{
			if (showPause)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * True only when the cache service is bound, the URI is non-empty and a file exists at the
	 * path the service maps it to; CacheSyncTask calls it from its background thread.
	 */
	private boolean isCachedFileAvailable(String uri)
	{
		return audioCacheService != null && uri != null && uri.length() > 0
			&& new File(audioCacheService.getFilePath(uri)).exists();
	}
	
	/**
	 * False for a null URI; true when the URI differs from lastBadHtml, including when lastBadHtml
	 * is null.
	 */
	private boolean isNewBadHtml(String uri)
	{
		return uri != null && !uri.equals(lastBadHtml);
	}
	
	/**
	 * First permission step on Android M and later: records the pending type and index, then asks
	 * the user whether to open the system write-settings screen, whose result onActivityResult
	 * handles.
	 */
	private void requestWriteSettingsPermission(final int type, final int index)
	{
		pendingPermissionType = type;
		pendingPermissionIndex = index;
		
		String message = getString(R.string.write_settings_permission_request);
		
		showConfirmDialog(message,
			new DialogInterface.OnClickListener()
			{
				@Override
				public final void onClick(DialogInterface dialog, int which)
				{
					switch (which)
					{
						case DialogInterface.BUTTON_POSITIVE:
						{
							final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							// The package URI makes the settings screen open directly on this
							// app's entry.
							intent.setData(Uri.parse("package:com.mivorio.dev710560.app762733"));
							startActivityForResult(intent, PERMISSION_REQUEST_CHANGE_CONFIGURATION);
							
							// We'll continue when we get the result.
							break;
						}
						
						// Cancel and any other button drop the pending request.
						case DialogInterface.BUTTON_NEGATIVE:
						default:
						{
							pendingPermissionType = -1;
							pendingPermissionIndex = -1;
							break;
						}
					}
				}
			},
			
			new DialogInterface.OnCancelListener()
			{
				@Override
				public final void onCancel(DialogInterface dialog)
				{
					// Treat canceled as negative.
					pendingPermissionType = -1;
					pendingPermissionIndex = -1;
				}
			});
	}
	
	/**
	 * Hands p to the service while keeping playback position: when the service holds a different
	 * instance of the same playlist, p takes over the index of the playing track, and p also takes
	 * the service's playback state. If the service holds a different playlist, the method returns
	 * without touching the service.
	 */
	private void syncServicePlaylist(Playlist p)
	{
		if (audioService != null && p != null)
		{
			Playlist service = audioService.getPlaylist();
			
			if (service != null)
			{
				Playlist.isLoggingEnabled();
				
				// The instance check is against the playlist field; callers pass that field, so p
				// and playlist are the same object.
				if (!service.isSameInstance((Object)playlist))
				{
					if (!service.isSamePlaylist(p))
					{
						return;
					}
					
					// The service's own index is kept only if it still points at the track being
					// played; otherwise p is searched for that track, first as an item and then by
					// URL, e.g. a track found at index 5 of p sets 5.
					int newPlaylistIndex = service.getCurrentIndex();
					
					if (newPlaylistIndex == -1 ||
						!AudioItem.isSameTrack(service.getItem(newPlaylistIndex), audioService.getCurrentItem()))
					{
						AudioItem nowPlaying = audioService.getCurrentItem();
						
						if (nowPlaying != null)
						{
							newPlaylistIndex = p.indexOf(nowPlaying);
							
							if (newPlaylistIndex == -1)
							{
								newPlaylistIndex = p.indexOfUri(nowPlaying.url);
							}
						}
						else
						{
							newPlaylistIndex = -1;
						}
					}
					
					// A search that found nothing leaves p's current index unchanged.
					if (p.isValidIndex(newPlaylistIndex))
					{
						p.setCurrentIndex(newPlaylistIndex);
					}
				}
				
				p.playerState = audioService.getPlaybackState();
			}
			
			// Reached also when the service has no playlist, which then receives p.
			audioService.setPlaylist(p);
			audioService.startIndex = 0;
		}
	}
	
	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}
	
	/**
	 * Derives accentColor and iconColor and tints the controls. A color of -1 means none was
	 * given, so the accent comes from the toolbar theme's primary color, or stays unchanged if the
	 * theme attribute does not resolve.
	 */
	private void applyColorTheme(int color)
	{
		if (color == -1)
		{
			// Color has not been set.
			int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			
			if (theme != 0)
			{
				this.accentColor = ThemeUtils.getPrimaryColor(
					ThemeUtils.getThemedContext(this, theme));
			}
		}
		else
		{
			this.accentColor = color;
		}
		
		// iconColor starts as the accent and becomes the theme's tint for that accent when the
		// theme resolves.
		this.iconColor = accentColor;
		int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		
		if (theme != 0)
		{
			this.iconColor = ThemeUtils.getTintColor(
				ThemeUtils.getThemedContext(this, theme),
					accentColor);
		}
		
		// The accent color goes to play, pause, previous, next, the title and both times; the
		// shuffle and repeat indicators get iconColor.
		final ImageView play = (ImageView)findViewById(R.id.play);
		
		if (play != null)
		{
			play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		
		final ImageView pause = (ImageView)findViewById(R.id.pause);
		
		if (pause != null)
		{
			pause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		
		final TextView title = (TextView)findViewById(R.id.track_title);
		
		if (title != null)
		{
			title.setTextColor(accentColor);
		}
		
		final TextView currentTime = (TextView)findViewById(R.id.time_current);
		
		if (currentTime != null)
		{
			currentTime.setTextColor(accentColor);
		}
		
		final ImageView prev = (ImageView)findViewById(R.id.prev);
		
		if (prev != null)
		{
			prev.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		
		final ImageView next = (ImageView)findViewById(R.id.next);
		
		if (next != null)
		{
			next.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		
		final ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
		
		if (shuffle != null)
		{
			shuffle.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		
		final ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
		
		if (repeat != null)
		{
			repeat.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		
		final TextView totalTime = (TextView)findViewById(R.id.time_total);
		
		if (totalTime != null)
		{
			totalTime.setTextColor(accentColor);
		}
	}
	
	/**
	 * Last step of setting a sound: checks external storage, the playlist, the index, that the
	 * item is not a live stream and, for ringtones, that the device has a phone, then starts
	 * SetRingtoneService with the item, audio folder and type. Each failed check shows a long
	 * toast instead.
	 */
	private void setAsSound(int index, int type)
	{
		String state = Environment.getExternalStorageState();
		
		if (Environment.MEDIA_MOUNTED.equals(state))
		{
			if (playlist != null)
			{
				AudioItem item;
				
				if (playlist.isValidIndex(index))
				{
					item = playlist.getItem(index);
				}
				else
				{
					item = null;
				}
				
				if (item != null)
				{
					if (item.streamType.isLiveStream())
					{
						// Live streams can't be used as sounds.
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
							getSoundTypeName(type)), Toast.LENGTH_LONG).show();
					}
					else
					{
						// Devices without telephony cannot set ringtones, but notification and
						// alarm sounds still proceed.
						if (!isPhoneAvailable() && type == RingtoneManager.TYPE_RINGTONE)
						{
							Toast.makeText(this,
								R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).show();
						}
						else
						{
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.mivorio.dev710560.app762733.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.mivorio.dev710560.app762733.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
							intent.putExtra("com.mivorio.dev710560.app762733.SetRingtoneService.RINGTONE_TYPE", type);
						
							startService(intent);
						}
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this,
				getString(R.string.unable_to_set_no_external_storage,
					getSoundTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}
	
	private void setTotalTimeText(String time)
	{
		if (totalTimeView == null)
		{
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		
		if (totalTimeView != null)
		{
			totalTimeView.setText(time);
		}
	}
	
	/**
	 * Starts the track at position: selects it in the activity's playlist, reads it through the
	 * adapter, hands the playlist to the service and sends the play action with the index. Nothing
	 * is sent while audioService is null; a known but disconnected service is bound again with the
	 * same intent.
	 */
	private void playTrackAt(int position)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(position);
		}
		
		// playlistView is set in onCreate, so this is not called before that.
		PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
		AudioItem item = null;
		
		if (adapter != null)
		{
			item = (AudioItem)adapter.getItem(position);
		}
		
		if (item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);
			
			Intent intent =
				new Intent(audioService.getPlayAction(), null, this,
					audioService.getClass());
			
			intent.putExtra("com.mivorio.dev710560.app762733.extra.TRACK_INDEX", position);
			
			startService(intent);
			// Dropping the cached title view lets updateSeekBar look it up again and fill it with
			// the service's title for the new track.
			trackTitleView = null;
			
			if (!serviceBound)
			{
				serviceConnecting = true;
				bindService(intent, serviceConnection, BIND_AUTO_CREATE);
			}
			else
			{
				updateSeekBar();
			}
		}
	}
	
	private void setCurrentTimeText(String time)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		
		if (currentTimeView != null)
		{
			currentTimeView.setText(time);
		}
	}
	
	/**
	 * Only the three RingtoneManager types are accepted; any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int type)
	{
		final String typeName;
		
		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
			{
				typeName = getString(R.string.ringtone);
				break;
			}
			
			case RingtoneManager.TYPE_NOTIFICATION:
			{
				typeName = getString(R.string.notification_sound);
				break;
			}
			
			case RingtoneManager.TYPE_ALARM:
			{
				typeName = getString(R.string.alarm_sound);
				break;
			}
			
			default:
			{
				throw new IllegalArgumentException("Invalid type: " + type);
			}
		}
		
		return typeName;
	}
	
	/**
	 * statusText is recorded before the view lookup so the title survives even when the view is
	 * missing.
	 */
	private void setTrackTitleText(String title)
	{
		statusText = title;
		
		if (trackTitleView == null)
		{
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		
		if (trackTitleView != null)
		{
			trackTitleView.setText(title);
		}
	}
	
	/**
	 * Rebuilds the playlist from the resource arrays: a builder's playlist with the saved modes
	 * goes into the manager's static slot, then an EXPAND intent names the resource arrays and the
	 * file and asks to save afterwards. The spinner shows until a PLAYLIST_EXPANDED or
	 * ERROR_EXPANDING broadcast hides it.
	 */
	private void expandPlaylist()
	{
		final Intent service =
			new Intent("com.mivorio.dev710560.app762733.Audio277813.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio277813_PlaylistManager.class);
		
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		
		expander.storageKey = "Audio277813/playlist_762733_710560_277813";
		expander.createMode = Playlist.PlaylistCreateMode.AUTOMATIC;
		expander.shuffleMode = getSavedShuffleMode();
		expander.repeatMode = getSavedRepeatMode();
		
		expander.ownerClassName = getClass().getName();
		Audio277813_PlaylistManager.setLoadedPlaylist(expander.build());
		
		service.putExtra("com.mivorio.dev710560.app762733.PlaylistManager.extra.FILES_RES_ID",
			R.array.Audio277813_track_files);
				
		service.putExtra("com.mivorio.dev710560.app762733.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Audio277813_track_titles);
				
		service.putExtra("com.mivorio.dev710560.app762733.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Audio277813_track_descriptions);
				
		service.putExtra("com.mivorio.dev710560.app762733.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Audio277813_track_types);
		
		service.putExtra("com.mivorio.dev710560.app762733.PlaylistManager.extra.FILENAME",
			"Audio277813_playlist.json");
		
		service.putExtra("com.mivorio.dev710560.app762733.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(service);
		
		showRefreshAction();
	}
	
	/**
	 * Shows the current playlist in the list, creating the adapter the first time and swapping its
	 * playlist afterwards, then scrolls to the row saved by savePlaylistPosition.
	 */
	private void refreshPlaylistView()
	{
		if (playlistView != null)
		{
			if (playlistView.getAdapter() == null)
			{
				PlaylistAdapter adapter =
					new PlaylistAdapter(this, this, this, playlist, 
						R.layout.audio_list_row_audio277813);
				
				playlistView.setAdapter(adapter);
			}
			else
			{
				PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
				if (adapter != null)
				{
					adapter.setPlaylist(playlist);
				}
			}
			
			// getPreferences is this activity's own preferences file, where "listIndex" is kept;
			// it defaults to the top row.
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			
			if (prefs != null)
			{
				int position = 0;
				position = prefs.getInt("listIndex", position);
				
				if (layoutManager != null)
				{
					layoutManager.scrollToPosition(position);
				}
			}
			
			// A pending playback start restarts at track 0 only if the service is stopped, or
			// paused on a different playlist; in both cases the flag is cleared.
			if (refreshPending &&
				playlist != null && audioService != null)
			{
				boolean isCurrentPlaylist =
					playlist.isSamePlaylist(audioService.getPlaylist());
				
				boolean shouldRestartTrack =
					audioService.isStopped()
					||
					(audioService.isPaused() &&
						!isCurrentPlaylist);
				
				if (shouldRestartTrack)
				{
					playTrackAt(0);
				}
				
				refreshPending = false;
			}
		}
	}
	
	/**
	 * Reads the persisted repeat mode, defaulting to OFF; an unrecognised stored name makes
	 * valueOf throw. The playlist and service fallbacks run only when no preferences object is
	 * returned.
	 */
	private Playlist.RepeatMode getSavedRepeatMode()
	{
		Playlist.RepeatMode mode = null;
				
		SharedPreferences prefs =
			getSharedPreferences("com.mivorio.dev710560.app762733.AudioActivity", MODE_PRIVATE);
				
		if (prefs != null)
		{
			mode = Playlist.RepeatMode.valueOf(
				prefs.getString("REPEAT_MODE",
					Playlist.RepeatMode.OFF.name()));
		}
				
		if (mode == null)
		{
			if (playlist != null)
			{
				mode = playlist.repeatMode;
			}
			else if (audioService != null)
			{
				mode = audioService.getRepeatMode();
			}
			else
			{
				mode = Playlist.RepeatMode.OFF;
			}
		}		

		return mode;
	}
	
	/**
	 * Reads the persisted shuffle mode the same way, defaulting to SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getSavedShuffleMode()
	{
		Playlist.ShuffleMode mode = null;
				
		SharedPreferences prefs =
			getSharedPreferences("com.mivorio.dev710560.app762733.AudioActivity", MODE_PRIVATE);
				
		if (prefs != null)
		{
			mode = Playlist.ShuffleMode.valueOf(
				prefs.getString("PLAYLIST_MODE",
					Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
				
		if (mode == null)
		{
			if (playlist != null)
			{
				mode = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				mode = audioService.getShuffleMode();
			}
			else
			{
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}		

		return mode;
	}
	
	/**
	 * Saves the first fully visible row, or 0 when none is fully visible, together with the
	 * playlist's player state and current index, in this activity's preferences.
	 */
	private void savePlaylistPosition()
	{
		if (layoutManager != null)
		{
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			
			if (position == RecyclerView.NO_POSITION)
			{
				position = 0;
			}
			
			SharedPreferences.Editor editor;
			
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			
			if (prefs != null)
			{
				editor = prefs.edit();
				
				if (editor != null)
				{
					editor.putInt("listIndex", position);
				
					if (playlist != null)
					{
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					
					editor.commit();
				}
			}
		}
	}
	
	/**
	 * True when the service is known and holds the same playlist as the activity, whether it is
	 * playing, paused or stopped.
	 */
	private boolean isCurrentPlaylistPlaying()
	{
		boolean result =
			(audioService != null)
			&&
			(playlist != null)
			&&
			(playlist.isSamePlaylist(audioService.getPlaylist()));
		
		return result;
	}
	
	/**
	 * Before Android M apps cannot be refused the write-settings permission at runtime, so the
	 * result is true there.
	 */
	private boolean canWriteSettings()
	{
		boolean result;
		
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
		{
			result = true;
		}
		else
		{
			result = Settings.System.canWrite(this);
		}
		
		return result;
	}
	
	/**
	 * Makes the time visible again after stopping, so it never stays hidden by a blink; needs the
	 * time view to have been found.
	 */
	private void stopBlinking()
	{
		if (blinkTask != null && currentTimeView != null)
		{
			blinkTask.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Without a TelephonyManager a phone is assumed; otherwise PHONE_TYPE_NONE means the device
	 * has no phone radio.
	 */
	private boolean isPhoneAvailable()
	{
		boolean result;
		
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		
		if (telephonyManager == null)
		{
			result = true;
		}
		else
		{
			result = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		}
			
		return result;
	}
	
	/**
	 * Replaces the refresh item with a progress view, or records the request in refreshIndicatorOn
	 * for onCreateOptionsMenu to apply.
	 */
	private void showRefreshAction()
	{
		if (this.refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.refresh_progress);
			refreshIndicatorOn = false;
		}
		else
		{
			// It has not been created. Do it later.
			refreshIndicatorOn = true;
		}
	}
	
	/**
	 * Restores the normal refresh item and drops any deferred request.
	 */
	private void hideRefreshAction()
	{
		if (this.refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, (View) null);
		}
		
		refreshIndicatorOn = false;
	}
	
	/**
	 * Sets the seek bar and time text back to the start, looking the seek bar up if onStop cleared
	 * it.
	 */
	private void resetProgress()
	{
		if (seekBar == null)
		{
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		
		if (seekBar != null)
		{
			seekBar.setProgress(0);
		}
		
		setCurrentTimeText("0:00");
	}
	
	/**
	 * Looks the seek bar up again each call and enables it only while the service holds this
	 * activity's playlist. Then it sets range, position, times and title from the service, starts
	 * the one-second updates while playing and installs the drag listener.
	 */
	private void updateSeekBar()
	{
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		
		if (seekBar != null)
		{
			if (audioService != null && isCurrentPlaylistPlaying())
			{
				seekBar.setEnabled(true);
				
				if (audioService.hasCurrentTrack())
				{
					// The bar's range is the track duration, so progress values are positions in
					// the same units.
					seekBar.setMax(audioService.getDuration());
				
					if (trackTitleView == null)
					{
						setTrackTitleText(audioService.getCurrentTrackTitle());
					}
				
					int position = audioService.getCurrentPosition();
				
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					
					int duration = audioService.getDuration();
				
					if (duration != -1)
					{
						setTotalTimeText(TimeFormatter.format(duration));
					}
					else
					{
						setTotalTimeText("0:00");
					}
					
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}
				
				seekBar.setOnSeekBarChangeListener(
					new SeekBar.OnSeekBarChangeListener()
					{
						@Override
						public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
						{
							// Only user drags seek, and only while the service still holds this
							// playlist; the time text follows the drag in either case.
							if (fromUser && audioService != null)
							{
								if (isCurrentPlaylistPlaying())
								{
									audioService.seekTo(progress);
								}
							
								setCurrentTimeText(TimeFormatter.format(progress));
							}
						}
						
						@Override
						public final void onStartTrackingTouch(SeekBar bar) { }
						
						@Override
						public final void onStopTrackingTouch(SeekBar bar) { }
					});
				
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				seekBar.setEnabled(false);
			}
		}
	}
	
	/**
	 * Puts the current playlist in the manager's static slot, then sends SAVE with the file name.
	 */
	private void savePlaylist()
	{
		Intent intent =
			new Intent("com.mivorio.dev710560.app762733.Audio277813.PlaylistManager.action.SAVE",
				null, this, Audio277813_PlaylistManager.class);
		
		intent.putExtra("com.mivorio.dev710560.app762733.PlaylistManager.extra.FILENAME",
			"Audio277813_playlist.json");
		
		Audio277813_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
	}
	
	private void startBlinking()
	{
		if (blinkTask != null)
		{
			blinkTask.start();
		}
	}
	
	/**
	 * Both indicators come from the persisted modes.
	 */
	private void updateModeIndicators()
	{
		updateShuffleIndicator(getSavedShuffleMode());
		updateRepeatIndicator(getSavedRepeatMode());
	}
	
	/**
	 * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
	 */
	@Override
	public final void onItemClick(int position)
	{
		if (position >= 0)
		{
			playTrackAt(position);

			getAnalyticsEventName();
			getActivityTitleForAnalytics();
		}
	}
	
	/**
	 * Builds a track's menu: the group id names the action (6 info, 1 ringtone, 2 notification, 3
	 * alarm, 4 share) and the item id carries the list position, which onContextItemSelected reads
	 * back.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		if (playlist != null && playlist.isValidIndex(position))
		{
			AudioItem selectedItem = playlist.getItem(position);
			
			if (selectedItem != null)
			{
				menu.setHeaderTitle(selectedItem.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
		
			// Ringtone needs both the flag and a phone, matching the check in setAsSound.
			if (ringtoneAllowed && isPhoneAvailable())
			{
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
		
			if (notificationAllowed)
			{
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
		
			if (alarmAllowed)
			{
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
		
			if (shareAllowed)
			{
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}
	
	/**
	 * Return from the write-settings screen: the real permission state is checked, not resultCode.
	 * If writing is now allowed, the pending request goes on to the storage step; otherwise it is
	 * dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == PERMISSION_REQUEST_CHANGE_CONFIGURATION)
		{
			if (canWriteSettings())
			{
				if (pendingPermissionType != -1 && pendingPermissionIndex != -1)
				{
					requestStoragePermission(pendingPermissionType, pendingPermissionIndex);
				}
			}
			else
			{
				pendingPermissionType = -1;
				pendingPermissionIndex = -1;
			}
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}
	
	/**
	 * Dispatches the control buttons by view id.
	 */
	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			final int viewId = view.getId();
			
			// Play hands the activity's playlist to the service and plays its current index, or
			// index 0 when there is no playlist.
			if (viewId == R.id.play)
			{
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					
					Intent playIntent =
						new Intent(audioService.getPlayAction(), null, this,
							audioService.getClass());
					
					int trackIndex = 0;

					if (playlist != null)
					{
						trackIndex = playlist.getCurrentIndex();
					}

					playIntent.putExtra("com.mivorio.dev710560.app762733.extra.TRACK_INDEX", trackIndex);
					playIntent.putExtra("com.mivorio.dev710560.app762733.extra.PLAYER_TYPE", 0);
					startService(playIntent);
					
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (viewId == R.id.pause)
			{
				if (audioService != null)
				{
					Intent pauseIntent =
						new Intent(audioService.getPauseAction(), null, this,
							audioService.getClass());
					
					startService(pauseIntent);
				}
			}
			else if (viewId == R.id.stop)
			{
				if (audioService != null)
				{
					Intent stopIntent =
						new Intent(audioService.getStopAction(), null, this,
							audioService.getClass());
					
					startService(stopIntent);
				}
			}
			else if (viewId == R.id.prev)
			{
				// When the service holds this playlist, previous and next are sent to it;
				// otherwise only the activity's selection moves, without playback, and the rows
				// are redrawn.
				if (isCurrentPlaylistPlaying())
				{
					Intent prevIntent =
						new Intent(audioService.getPreviousAction(), null, this,
							audioService.getClass());
					
					startService(prevIntent);
				}
				else if (playlist != null)
				{
					playlist.moveToPrevious();
					
					RecyclerView.Adapter adapter = playlistView.getAdapter();
					
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (viewId == R.id.next)
			{
				if (isCurrentPlaylistPlaying())
				{
					Intent nextIntent =
						new Intent(audioService.getNextAction(), null, this,
							audioService.getClass());
					
					startService(nextIntent);
				}
				else if (playlist != null)
				{
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					
					RecyclerView.Adapter adapter = playlistView.getAdapter();
					
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (viewId == R.id.indicator_shuffle)
			{
				// Shuffle toggles between SEQUENTIAL and SHUFFLE, based on the persisted mode.
				Playlist.ShuffleMode mode = getSavedShuffleMode();
				
				if (mode == Playlist.ShuffleMode.SEQUENTIAL)
				{
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (viewId == R.id.indicator_repeat)
			{
				// Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again.
				Playlist.RepeatMode mode = getSavedRepeatMode();
				
				switch (mode)
				{
					case OFF:
					{
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
						break;
					}
					
					case ONE_TRACK:
					{
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
						break;
					}
					
					case ALL_TRACKS:
					{
						setRepeatMode(Playlist.RepeatMode.OFF,
							getString(R.string.repeat_is_off));
							
						break;
					}
					
					default:
					{
						break;
					}
				}
			}
		}
	}

	/**
	 * Handles a context menu choice, with the item id as list position and the group id as action;
	 * an id of -1 or an unknown group goes to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		boolean handled;
		
		int position = item.getItemId();
		
		if (position != -1)
		{
			// Group ids must match those given to menu.add, and 1 to 3 double as permission
			// request codes.
			final int MENU_GROUP_ID_RINGTONE = 1;
			final int MENU_GROUP_ID_NOTIFICATION = 2;
			final int MENU_GROUP_ID_ALARM = 3;
			final int MENU_GROUP_ID_SHARE = 4;
			final int MENU_GROUP_ID_TRACK_INFO = 6;
			final int MENU_GROUP_ID_DOWNLOAD_AND_PLAY = 11;
			final int MENU_GROUP_ID_DOWNLOAD = 12;
			final int MENU_GROUP_ID_STOP_CACHING = 13;
			final int MENU_GROUP_ID_PLAY = 14;
			final int MENU_GROUP_ID_PLAY_RIGHT_NOW = 15;
			final int MENU_GROUP_ID_PAUSE = 16;
			final int MENU_GROUP_ID_STOP = 17;
			final int MENU_GROUP_ID_MARK_AS_UNPLAYED = 18;
			final int MENU_GROUP_ID_DELETE = 19;
			
			handled = true;

			switch (item.getGroupId())
			{
				case MENU_GROUP_ID_RINGTONE:
				{
					if (ringtoneAllowed)
					{
						// Setting a sound needs write-settings first on Android M and later, then
						// storage. E.g. ringtone at position 4: write-settings screen,
						// onActivityResult, requestStoragePermission(1, 4), system dialog with
						// code 1, onRequestPermissionsResult, setAsSound(4, TYPE_RINGTONE).
						if (canWriteSettings())
						{
							// Permission will be checked, if needed.
							requestStoragePermission(MENU_GROUP_ID_RINGTONE,
								position);
						}
						else
						{
							requestWriteSettingsPermission(MENU_GROUP_ID_RINGTONE,
								position);
						}
					}
				
					break;
				}
				
				case MENU_GROUP_ID_NOTIFICATION:
				{
					if (notificationAllowed)
					{
						if (canWriteSettings())
						{
							// Permission will be checked, if needed.
							requestStoragePermission(MENU_GROUP_ID_NOTIFICATION,
								position);
						}
						else
						{
							requestWriteSettingsPermission(MENU_GROUP_ID_NOTIFICATION,
								position);
						}
					}
				
					break;
				}
				
				case MENU_GROUP_ID_ALARM:
				{
					if (alarmAllowed)
					{
						if (canWriteSettings())
						{
							// Permission will be checked, if needed.
							requestStoragePermission(MENU_GROUP_ID_ALARM,
								position);
						}
						else
						{
							requestWriteSettingsPermission(MENU_GROUP_ID_ALARM,
								position);
						}
					}
				
					break;
				}
				
				// Shares text built for the chosen item, or the NowPlayingHelper fallback when
				// that text is empty.
				case MENU_GROUP_ID_SHARE:
				{
					if (shareAllowed)
					{
						Intent shareIntent = null;
				
						if (playlist != null)
						{
							AudioItem selectedItem = playlist.getItem(position);
							
							if (selectedItem != null)
							{
								String nowPlayingText = buildNowPlayingText(selectedItem);
								
								if (nowPlayingText.length() == 0)
								{
									// Make sure something is sent.
									nowPlayingText =
										getString(R.string.listening_to,
											NowPlayingHelper.getText(this, textSourceId));
								}
								
								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
							}
							else
							{
								Toast.makeText(this, R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
							}
						}
						else
						{
							Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
						}
				
						if (shareIntent != null)
						{
							startActivity(shareIntent);
						}
					}
				
					break;
				}
				
				case MENU_GROUP_ID_TRACK_INFO:
				{
					if (playlist != null)
					{
						AudioItem selectedItem = playlist.getItem(position);
							
						if (selectedItem != null)
						{
							selectedItem.streamType.isLiveStream();
							
							// The info is loaded in an AsyncTask while the progress dialog shows.
							pendingInfoItem = selectedItem;
							// onPrepareDialog picks the loader for pendingInfoItem.
							showDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
					
					break;
				}
				
				// Downloads through the bound cache service, or by intent when it is not bound;
				// live streams and items that are not downloadable are skipped.
				case MENU_GROUP_ID_DOWNLOAD_AND_PLAY:
				{
					if (playlist != null)
					{
						AudioItem selectedItem = playlist.getItem(position);
		
						if (selectedItem != null && selectedItem.isDownloadable()
							&& !selectedItem.streamType.isLiveStream())
						{
							if (audioCacheService != null)
							{
								// Download-and-play differs from plain download only in this last
								// argument, true here, and in the AUTOPLAY extra of the intent
								// branch.
								audioCacheService.download(selectedItem.url,
									false, true);
							}
							else
							{
								Intent intent =
									new Intent("com.mivorio.dev710560.app762733.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								
								intent.putExtra("com.mivorio.dev710560.app762733.extra.FROM_URI", selectedItem.url);
								intent.putExtra("com.mivorio.dev710560.app762733.extra.AUTOPLAY", true);
								startService(intent);
							}
	
							getAnalyticsEventName();
							getActivityTitleForAnalytics();
						}
					}
					break;
				}
									
				case MENU_GROUP_ID_DOWNLOAD:
				{
					if (playlist != null)
					{
						AudioItem selectedItem = playlist.getItem(position);
				
						if (selectedItem != null && selectedItem.isDownloadable()
							&& !selectedItem.streamType.isLiveStream())
						{
							if (audioCacheService != null)
							{
								audioCacheService.download(selectedItem.url,
									false, false);
							}
							else
							{
								Intent intent =
									new Intent("com.mivorio.dev710560.app762733.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								
								intent.putExtra("com.mivorio.dev710560.app762733.extra.FROM_URI", selectedItem.url);
								intent.putExtra("com.mivorio.dev710560.app762733.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
						
					break;
				}
									
				// Cancelling a download needs the bound cache service; there is no intent branch.
				case MENU_GROUP_ID_STOP_CACHING:
				{
					if (playlist != null &&
						audioCacheService != null)
					{
						AudioItem selectedItem =
							playlist.getItem(position);
		
						if (selectedItem != null)
						{
							audioCacheService.cancelDownload(selectedItem.url);
						}
					}
					
					break;
				}
				
				case MENU_GROUP_ID_PLAY:
				{
					playTrackAt(position);
							
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					
					break;
				}
									
				case MENU_GROUP_ID_PLAY_RIGHT_NOW:
				{
					playTrackAt(position);
							
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					
					break;
				}
									
				case MENU_GROUP_ID_PAUSE:
				{
					// Pause and stop act only when the service holds this playlist and the chosen
					// row is its current track.
					if (audioService != null && playlist != null)
					{
						boolean isInPlaylist =
							(playlist.isSamePlaylist(audioService.getPlaylist()) &&
								playlist.isCurrentIndex(position));
						
						if (isInPlaylist)
						{
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);

							Intent pauseIntent =
								new Intent(audioService.getPauseAction(), null, this,
									audioService.getClass());
					
							startService(pauseIntent);
						}
					}
					
					break;
				}
									
				case MENU_GROUP_ID_STOP:
				{
					if (audioService != null && playlist != null)
					{
						boolean isInPlaylist =
							(playlist.isSamePlaylist(audioService.getPlaylist()) &&
								playlist.isCurrentIndex(position));
						
						if (isInPlaylist)
						{
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);

							Intent stopIntent =
								new Intent(audioService.getStopAction(), null, this,
									audioService.getClass());
					
							startService(stopIntent);
						}
					}
					
					break;
				}
									
				// Marking unplayed seeks the current track back to 0 and stores 0 for the item's
				// media URI in the cache service; rows are redrawn when either happened.
				case MENU_GROUP_ID_MARK_AS_UNPLAYED:
				{
					if (audioService != null && playlist != null)
					{
						boolean isInPlaylist =
							(playlist.isSamePlaylist(audioService.getPlaylist()) &&
								playlist.isCurrentIndex(position));
						
						boolean wasIndicatorSet = false;
						
						if (isInPlaylist)
						{
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							
							if (audioCacheService != null)
							{
								audioCacheService.putInt(playlist.getMediaUri(position), 0);
							}
							
							wasIndicatorSet = true;
						}
						else if (audioCacheService != null)
						{
							audioCacheService.putInt(playlist.getMediaUri(position), 0);
							wasIndicatorSet = true;
						}
						
						if (wasIndicatorSet)
						{
							RecyclerView.Adapter adapter = playlistView.getAdapter();
							if (adapter != null)
							{
								adapter.notifyDataSetChanged();
							}
						}
					}
					
					break;
				}
									
				// Deletes the cached file through the bound service, or by DELETE intent when the
				// service is not bound.
				case MENU_GROUP_ID_DELETE:
				{
					if (playlist != null)
					{
						AudioItem selectedItem =
							playlist.getItem(position);
		
						if (selectedItem != null)
						{
							if (audioCacheService != null)
							{
								audioCacheService.deleteCachedFile(selectedItem.url);
							}
							else
							{
								Intent intent =
									new Intent("com.mivorio.dev710560.app762733.AudioCache.action.DELETE", null,
										getApplicationContext(), AudioCacheService.class);

								intent.putExtra("com.mivorio.dev710560.app762733.extra.FROM_URI", selectedItem.url);
								startService(intent);
							}
						}
					}
					
					break;
				}
				
				default:
				{
					return super.onContextItemSelected(item);
				}
			}
		}
		else
		{
			handled = super.onContextItemSelected(item);
		}
		
		return handled;
	}
	
	/**
	 * Builds the controls and list, restores dialog and title state, and then either waits for a
	 * playlist load in progress, starts a load, or builds the playlist from resources directly.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio277813_activity_title);
		
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			// -1 is View.NO_ID, so the inflated root keeps the id from its own layout.
			stub.setInflatedId(-1);
			
			View inflated = stub.inflate();

			if (inflated == null)
			{
				// Hide all the controls, if they cannot be used.
				stub.setVisibility(View.GONE);
			}
		}
		
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}
		
		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}
		
		ImageButton btn = (ImageButton)findViewById(R.id.prev);
		
		if (btn != null)
		{
			btn.setOnClickListener(this);
		}
		
		btn = (ImageButton)findViewById(R.id.next);
		
		if (btn != null)
		{
			btn.setOnClickListener(this);
		}
		
		btn = (ImageButton)findViewById(R.id.indicator_shuffle);
		
		if (btn != null)
		{
			btn.setOnClickListener(this);
		}
		
		btn = (ImageButton)findViewById(R.id.indicator_repeat);
		
		if (btn != null)
		{
			btn.setOnClickListener(this);
		}
		
		// The layout must contain the recycler view; later methods use playlistView without null
		// checks.
		playlistView = (RecyclerView)findViewById(R.id.recycler);
		playlistView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		playlistView.setLayoutManager(layoutManager);
		
		boolean restoredGetInfo = false;
		
		// Keys read here must match those written in onSaveInstanceState.
		if (savedInstanceState != null)
		{
			this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
			
			this.pendingInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			restoredGetInfo = (pendingInfoItem != null);
			
			this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			
			this.statusText = savedInstanceState.getString("StatusText");
			
			if (statusText != null)
			{
				setTrackTitleText(statusText);
			}
			
			this.refreshIndicatorOn = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		
		// While the manager is already loading or expanding, no new request is sent; the playlist
		// arrives through PlaylistManagerReceiver.
		final boolean loading = Audio277813_PlaylistManager.isLoadingOrExpanding(this);
		
		Playlist p = null;
		refreshPending = false;
		
		if (!loading)
		{
			this.playlistExpandable = Playlist.isExpandable(this,
				R.array.Audio277813_track_types, R.array.Audio277813_track_files);
			
			if (this.playlistExpandable)
			{
				needRefreshAction = true;
				
				long ageInMillis = 0;
				
				// With track info shown or pending, a max age of 0 is passed instead of a day.
				if (this.showingTrackInfo || restoredGetInfo)
				{
					// Don't load unnecessarily while track info is shown or pending.
					ageInMillis = 0;
				}
				else
				{
					// 1000 * 60 * 60 * 24 = 86,400,000 ms, which fits in an int before it is
					// widened to long.
					ageInMillis = 1000 * 60 * 60 * 24;	// One day.
				}
				
				startPlaylistLoad(ageInMillis);
			}
			else
			{
				// Load a default playlist
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.storageKey = "Audio277813/playlist_762733_710560_277813";
				
				expander = expander.withResources(this, R.array.Audio277813_track_files,
					R.array.Audio277813_track_titles,
					R.array.Audio277813_track_descriptions,
					R.array.Audio277813_track_types);
				
				expander.createMode = Playlist.PlaylistCreateMode.AUTOMATIC;
				expander.shuffleMode = getSavedShuffleMode();
				expander.repeatMode = getSavedRepeatMode();
				
				expander.ownerClassName = getClass().getName();
				p = expander.build();
				
				playlist = p;
				refreshPlaylistView();
			}
		}
		else
		{
			// On a fresh start during loading the flags are computed here; after recreation the
			// restored values stand.
			if (savedInstanceState == null)
			{
				this.playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio277813_track_types, R.array.Audio277813_track_files);
				needRefreshAction = playlistExpandable;
			}
			
			// If the service thread is still working.
			if (Audio277813_PlaylistManager.isExpanding(this))
			{
				showRefreshAction();
			}
		}
		
		// Volume keys control the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		AdsHelper.attachBanner(this,
			(LinearLayout)findViewById(R.id.contentAdLayout));
		
		final Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		
		if (display != null)
		{
			lastRotation = display.getRotation();
		}
		
		// -1 makes applyColorTheme take the accent from the toolbar theme.
		applyColorTheme(-1);
	}

	/**
	 * Creates the managed dialogs; removeDialog discards one so the next showDialog builds it
	 * again.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		
		switch (id)
		{
			case DIALOG_AUDIO_INFO:
			{
				LayoutInflater inflater = LayoutInflater.from(this);
				// The view is kept in a field so onPrepareDialog and onSaveInstanceState can reach
				// its rows and scroll view.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
		
				dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public final void onClick(DialogInterface dialogInterface, int which)
							{
								showingTrackInfo = false;
							}
						})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override
							public final void onCancel(DialogInterface dialogInterface)
							{
								showingTrackInfo = false;
							}
						})
					.create();
				
				break;
			}
			
			case DIALOG_GETTING_TRACK_INFO:
			{
				ProgressDialog gettingDialog = new ProgressDialog(this);
				dialog = gettingDialog;
				gettingDialog.setMessage(getString(R.string.getting_track_info));
				gettingDialog.setIndeterminate(true);
				// Cancelling stops the running loader and drops the dialog; nothing happens when
				// no task is running.
				gettingDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public final void onCancel(DialogInterface dialogInterface)
						{
							if (task != null)
							{
								task.cancel(true);
								task = null;
								pendingInfoItem = null;
								
								removeDialog(DIALOG_GETTING_TRACK_INFO);
							}
						}
					});
				break;
			}
			
			default:
			{
				dialog = super.onCreateDialog(id);
				break;
			}
		}
		
		return dialog;
	}
	
	/**
	 * Forces share into the action bar, or removes it, and keeps the refresh item only for
	 * expandable playlists, applying a deferred spinner request now that the item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		final MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		
		if (shareMenuVisible)
		{
			MenuItem menuItem = menu.findItem(R.id.share);
			
			if (menuItem != null)
			{
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				menuItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		
		if (needRefreshAction)
		{
			this.refreshMenuItem = menu.findItem(R.id.refresh);
		
			if (refreshIndicatorOn)
			{
				showRefreshAction();
			}
		}
		else
		{
			this.refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		boolean systemHandled = super.onCreateOptionsMenu(menuInflater, menu, false);
		return systemHandled;
	}
	
	/**
	 * Cancels a running info loader and drops the service reference so late callbacks find no
	 * service.
	 */
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		
		if (task != null)
		{
			task.cancel(true);
			task = null;
		}
		
		pendingInfoItem = null;
		audioService = null;
	}
	
	/**
	 * Items left unhandled here fall through to the superclass, and the result is true if either
	 * side handled the item.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean systemHandled = false;
		boolean handled = true;
		
		switch (item.getItemId())
		{
			case R.id.goto_current_track:
			{
				// This item only reports that there is no current track.
				Toast.makeText(this, R.string.no_current_track,
					Toast.LENGTH_LONG).show();
				
				break;
			}
			
			// Saves the list position before rebuilding, so refreshPlaylistView can scroll back to
			// it.
			case R.id.refresh:
			{
				savePlaylistPosition();
				
				expandPlaylist();
				
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
			
				break;
			}
			
			case R.id.repeat_mode_all:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				}
				else
				{
					handled = false;
				}
				
				break;
			}
			
			case R.id.repeat_mode_off:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				}
				else
				{
					handled = false;
				}
				
				break;
			}
			
			case R.id.repeat_mode_single:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				}
				else
				{
					handled = false;
				}
				
				break;
			}
			
			case R.id.share:
			{
				String nowPlayingText = "";
				
				boolean hasCurrentTrack =
					(audioService != null)
					&&
					(audioService.hasCurrentTrack());
				
				// With a current service track, the share text is its title unless that is the
				// no_track placeholder, plus the URL for shareable links; otherwise it is built
				// from the activity's current item.
				if (hasCurrentTrack)
				{
					String nowPlayingStatus = audioService.getCurrentTrackTitle();
					
					if (nowPlayingStatus != null && nowPlayingStatus.length() > 0
						&&
						!nowPlayingStatus.equals(getString(R.string.no_track)))
					{
						nowPlayingText = getString(R.string.listening_to, nowPlayingStatus);
					}
					
					AudioItem nowPlaying = audioService.getCurrentItem();
					
					if (nowPlaying != null && nowPlaying.isShareableLink())
					{
						if (nowPlayingText.length() > 0)
						{
							nowPlayingText += " ";
						}
						
						nowPlayingText += nowPlaying.url;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					AudioItem nowPlaying = playlist.getCurrentItem();
					nowPlayingText = buildNowPlayingText(nowPlaying);
				}
				
				if (nowPlayingText.length() == 0)
				{
					// Make sure something is sent.
					nowPlayingText =
						getString(R.string.listening_to,
							NowPlayingHelper.getText(this, textSourceId));
				}
				
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
				startActivity(sendIntent);
				
				break;
			}
			
			// The shuffle items change the mode but report unhandled, so the superclass also
			// receives them.
			case R.id.shuffle_mode_off:
			{
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			}
			
			case R.id.shuffle_mode_on:
			{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			}
			
			case R.id.stop:
			{
				if (audioService != null)
				{
					Intent stopIntent =
						new Intent(audioService.getStopAction(), null, this,
							audioService.getClass());
					
					startService(stopIntent);
				}
				break;
			}
			
			default:
			{
				handled = false;
				break;
			}
		}
		
		if (!handled)
		{
			systemHandled = super.onOptionsItemSelected(item);
		}
		
		return handled || systemHandled;
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		
		// The list position is saved on every pause so refreshPlaylistView can restore it.
		savePlaylistPosition();
		
		retainingConfig = false;
	}
	
	/**
	 * Fills a dialog each time it is shown: for the info dialog each optional section is shown
	 * only with non-empty text; for the progress dialog it starts the loader that fits
	 * pendingInfoItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		
		if (id == DIALOG_AUDIO_INFO)
		{
			if (this.showingTrackInfo && trackInfoView != null)
			{
				TextView title = (TextView)
					trackInfoView.findViewById(R.id.title_text);
				
				if (title != null)
				{
					if (trackInfoTitle != null && trackInfoTitle.length() > 0)
					{
						title.setText(trackInfoTitle);
					}
					else
					{
						title.setText(getString(R.string.track_has_no_title));
					}
				}
				
				View artistHeading =
					trackInfoView.findViewById(R.id.artist_heading);
				
				View artistLine =
					trackInfoView.findViewById(R.id.artist_line);
				
				TextView artist = (TextView)
					trackInfoView.findViewById(R.id.artist_text);
				
				// Each optional section has a heading, a divider line and a text view, shown or
				// hidden together.
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (artistHeading != null)
					{
						artistHeading.setVisibility(View.VISIBLE);
					}
					
					if (artistLine != null)
					{
						artistLine.setVisibility(View.VISIBLE);
					}
					
					if (artist != null)
					{
						artist.setText(trackInfoArtist);
						artist.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeading != null)
					{
						artistHeading.setVisibility(View.GONE);
					}
					
					if (artistLine != null)
					{
						artistLine.setVisibility(View.GONE);
					}
					
					if (artist != null)
					{
						artist.setVisibility(View.GONE);
					}
				}
				
				View albumHeading =
					trackInfoView.findViewById(R.id.album_heading);
				
				View albumLine =
					trackInfoView.findViewById(R.id.album_line);
				
				TextView album = (TextView)
					trackInfoView.findViewById(R.id.album_text);
				
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (albumHeading != null)
					{
						albumHeading.setVisibility(View.VISIBLE);
					}
					
					if (albumLine != null)
					{
						albumLine.setVisibility(View.VISIBLE);
					}
					
					if (album != null)
					{
						album.setText(trackInfoAlbum);
						album.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (albumHeading != null)
					{
						albumHeading.setVisibility(View.GONE);
					}
					
					if (albumLine != null)
					{
						albumLine.setVisibility(View.GONE);
					}
					
					if (album != null)
					{
						album.setVisibility(View.GONE);
					}
				}
				
				View yearHeading =
					trackInfoView.findViewById(R.id.year_heading);
				
				View yearLine =
					trackInfoView.findViewById(R.id.year_line);
				
				TextView year = (TextView)
					trackInfoView.findViewById(R.id.year_text);
				
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (yearHeading != null)
					{
						yearHeading.setVisibility(View.VISIBLE);
					}
					
					if (yearLine != null)
					{
						yearLine.setVisibility(View.VISIBLE);
					}
					
					if (year != null)
					{
						year.setText(trackInfoYear);
						year.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (yearHeading != null)
					{
						yearHeading.setVisibility(View.GONE);
					}
					
					if (yearLine != null)
					{
						yearLine.setVisibility(View.GONE);
					}
					
					if (year != null)
					{
						year.setVisibility(View.GONE);
					}
				}
				
				View shoutcastHeading =
					trackInfoView.findViewById(R.id.shoutcast_heading);
				
				View shoutcastLine =
					trackInfoView.findViewById(R.id.shoutcast_line);
				
				TextView shoutcastTrackInfo = (TextView)
					trackInfoView.findViewById(R.id.shoutcast_text);
				
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (shoutcastHeading != null)
					{
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					
					if (shoutcastLine != null)
					{
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					
					if (shoutcastTrackInfo != null)
					{
						shoutcastTrackInfo.setText(trackInfoShoutcast);
						shoutcastTrackInfo.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (shoutcastHeading != null)
					{
						shoutcastHeading.setVisibility(View.GONE);
					}
					
					if (shoutcastLine != null)
					{
						shoutcastLine.setVisibility(View.GONE);
					}
					
					if (shoutcastTrackInfo != null)
					{
						shoutcastTrackInfo.setVisibility(View.GONE);
					}
				}
				
				View descriptionHeading =
					trackInfoView.findViewById(R.id.description_heading);
				
				View descriptionLine =
					trackInfoView.findViewById(R.id.description_line);
				
				TextView description = (TextView)
					trackInfoView.findViewById(R.id.description_text);
				
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (descriptionHeading != null)
					{
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					
					if (descriptionLine != null)
					{
						descriptionLine.setVisibility(View.VISIBLE);
					}
					
					if (description != null)
					{
						description.setText(trackInfoDescription);
						description.setVisibility(View.VISIBLE);
						
						final ScrollView scroller = (ScrollView)
							trackInfoView.findViewById(R.id.scrollview);
						
						if (scroller != null)
						{
							// Scrolling waits until after layout; before that the scroll view has
							// no height to scroll within.
							scroller.post(
								new Runnable()
								{
									@Override
									public final void run()
									{
										// Might be different after a rotation.
										scroller.scrollTo(0, trackInfoScrollY);
									}
								});
						}
					}
				}
				else
				{
					if (descriptionHeading != null)
					{
						descriptionHeading.setVisibility(View.GONE);
					}
					
					if (descriptionLine != null)
					{
						descriptionLine.setVisibility(View.GONE);
					}
					
					if (description != null)
					{
						description.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == DIALOG_GETTING_TRACK_INFO)
		{
			final AudioItem item = pendingInfoItem;
			
			if (item != null)
			{
				// For live streams the stream loader runs only when the URL differs from
				// lastBadHtml; otherwise the dialog is shown at once with the empty result.
				if (item.streamType.isLiveStream())
				{
					final boolean updateNeeded = isNewBadHtml(item.url);
					
					if (updateNeeded)
					{
						pendingInfoItem = item;
						
						TrackLoader.ResultListener listener = new Audio277813_TrackLoaderListener(this, item);
						
						TrackLoader loader = new TrackLoader(listener);
						task = loader;
						loader.execute(new String[]{item.url});
					}
					else
					{
						showTrackInfo(item, TrackInfoResult.empty());
					}
				}
				else
				{
					pendingInfoItem = item;
					
					TrackInfoListener listener = new Audio277813_TrackInfoDisplayListener(this, item);
					
					// Asset items are opened from the app's assets, with the playlist's audio
					// folder in front when set, e.g. folder "audio" and URL "a.mp3" open
					// "audio/a.mp3".
					if (item.isAsset())
					{
						AssetDescriptorTask loader = new AssetDescriptorTask(listener);
						task = loader;
		
						try
						{
							String path = item.url;
							String audioFolder = playlist != null ? playlist.audioFolder : null;
							
							if (audioFolder != null && !"".equals(audioFolder))
							{
								path = audioFolder + "/" + path;
							}
		
							loader.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						}
						catch (IOException e)
						{
							e.printStackTrace();
							task = null;
							pendingInfoItem = null;
							
							if (uiHandler != null)
							{
								uiHandler.post(new Audio277813_TrackInfoRefresher(this, item));
							}
						}
					}
					else
					{
						RemoteTrackInfoLoader loader = new RemoteTrackInfoLoader(listener);
						task = loader;
						loader.execute(new String[]{item.url});
					}
				}
			}
			else
			{
				// With no pending item, e.g. after it was cleared, an error toast is posted.
				if (uiHandler != null)
				{
					uiHandler.post(new Audio277813_TrackInfoErrorToast(this));
				}
			}
		}
	}
	
	/**
	 * Checks the submenu entries that match the persisted modes; unknown shuffle modes check "on"
	 * and unknown repeat modes check "off".
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem shuffleMenuItem =
			menu.findItem(R.id.shuffle_mode);
		
		if (shuffleMenuItem != null)
		{
			SubMenu shuffleMenu =
				shuffleMenuItem.getSubMenu();
			
			if (shuffleMenu != null)
			{
				Playlist.ShuffleMode mode = getSavedShuffleMode();
				
				int id;
				
				switch (mode)
				{
					case SEQUENTIAL:
					{
						id = R.id.shuffle_mode_off;
						break;
					}
					
					case SHUFFLE:
					default:
					{
						id = R.id.shuffle_mode_on;
						
						break;
					}
				}
				
				MenuItem selectedItem = shuffleMenu.findItem(id);
					
				if (selectedItem != null)
				{
					selectedItem.setChecked(true);
				}
			}
		}
		
		MenuItem repeatMenuItem =
			menu.findItem(R.id.repeat_mode);
		
		if (repeatMenuItem != null)
		{
			SubMenu repeatMenu =
				repeatMenuItem.getSubMenu();
			
			if (repeatMenu != null)
			{
				Playlist.RepeatMode mode = getSavedRepeatMode();
				
				int id;
				
				switch (mode)
				{
					case OFF:
					default:
					{
						id = R.id.repeat_mode_off;
						break;
					}
					
					case ONE_TRACK:
					{
						id = R.id.repeat_mode_single;
						
						break;
					}
					
					case ALL_TRACKS:
					{
						id = R.id.repeat_mode_all;
						
						break;
					}
				}
				
				MenuItem selectedItem = repeatMenu.findItem(id);
					
				if (selectedItem != null)
				{
					selectedItem.setChecked(true);
				}
			}
		}
		
		boolean result = super.onPrepareOptionsMenu(menu);
		return result;
	}
	
	/**
	 * Last permission step; request codes 1 to 3 are the sound types. A grant sets the pending
	 * sound; a denial, or empty results from an interrupted request, does nothing.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
										   		String[] permissions,
										   		int[] grantResults)
	{
		// The request codes are the context menu group ids.
		switch (requestCode)
		{
			case 1:
			{
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingPermissionIndex, RingtoneManager.TYPE_RINGTONE);
				}
				
				break;
			}
			
			case 2:
			{
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingPermissionIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				
				break;
			}
			
			case 3:
			{
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingPermissionIndex, RingtoneManager.TYPE_ALARM);
				}
				
				break;
			}
			
			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		
		// Either we have permission or did not receive it.
		pendingPermissionType = -1;
		pendingPermissionIndex = -1;
	}
	
	/**
	 * When coming back, an expandable playlist is reconciled with the manager's status: EXPANDED
	 * rebuilds it, SAVED reloads it with a one-day age, other statuses do nothing.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		
		if (playlistExpandable)
		{
			AdsHelper.refreshBanner();
		
			PlaylistStatus status = Audio277813_PlaylistManager.readStatus(this);
			
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				long ageInMillis = 0;
				ageInMillis = 1000 * 60 * 60 * 24;	// One day.
				startPlaylistLoad(ageInMillis);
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
	
	/**
	 * Marks that a configuration change is keeping state; onPause resets the mark.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	/**
	 * Writes the state that onCreate reads back, under the same keys.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);
		
		// The in-progress item is written only when a load is pending, so onCreate can tell from
		// its presence whether to resume one.
		if (this.pendingInfoItem != null)			// Keep these, as we're in progress.
		{
			savedInstanceState.putParcelable("GettingTrackInfo", this.pendingInfoItem);
		}
		
		savedInstanceState.putString("LastBad7Html", this.lastBadHtml);
		
		savedInstanceState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
			
		// The scroll offset is read from the live dialog only while it is shown; otherwise the key
		// is not written and onCreate falls back to 0.
		if (this.showingTrackInfo && trackInfoView != null)
		{
			View scroller =
				trackInfoView.findViewById(R.id.scrollview);
							
			if (scroller != null)
			{
				trackInfoScrollY = scroller.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		
		savedInstanceState.putBoolean("StartProgressWhenActionReady", this.refreshIndicatorOn);
		savedInstanceState.putBoolean("NeedRefreshAction", this.needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		savedInstanceState.putString("StatusText", this.statusText);
	}
	
	/**
	 * Binds both services and registers the three receivers, each only if not already done; onStop
	 * undoes all of it.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();
		
		playbackType = PodcastPreferences.getPlayerType(this);

		// Both binds share this guard, so the cache service is bound together with the audio
		// service.
		if (!serviceBound && !serviceConnecting)
		{
			serviceConnecting = true;
			
			final Intent intent =
				new Intent("com.mivorio.dev710560.app762733.audio.action.START", null, this,
					AudioService.class);
			
			intent.putExtra("com.mivorio.dev710560.app762733.extra.PLAYER_TYPE", 0);
			bindService(intent, serviceConnection, BIND_AUTO_CREATE);
			bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);
		}
		
		if (audioServiceReceiver == null)
		{
			IntentFilter intentFilter =
				new IntentFilter("com.mivorio.dev710560.app762733.broadcast.STATE_CHANGED");
			
			intentFilter.addAction("com.mivorio.dev710560.app762733.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev710560.app762733.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev710560.app762733.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev710560.app762733.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			
			if (audioServiceReceiver != null)
			{
				registerReceiver(audioServiceReceiver, intentFilter);
			}
		}
		
		if (setRingtoneReceiver == null)
		{
			IntentFilter intentFilter;
			intentFilter = new IntentFilter("com.mivorio.dev710560.app762733.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivorio.dev710560.app762733.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			
			if (setRingtoneReceiver != null)
			{
				registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}
		
		if (this.playlistManagerReceiver == null)
		{
			IntentFilter intentFilter =
				new IntentFilter("com.mivorio.dev710560.app762733.Audio277813.PlaylistManager.broadcast.PLAYLIST_LOADED");
			
			intentFilter.addAction("com.mivorio.dev710560.app762733.Audio277813.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.mivorio.dev710560.app762733.Audio277813.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.mivorio.dev710560.app762733.Audio277813.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivorio.dev710560.app762733.Audio277813.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.playlistManagerReceiver = new PlaylistManagerReceiver();
			
			if (this.playlistManagerReceiver != null)
			{
				registerReceiver(this.playlistManagerReceiver, intentFilter);
			}
		}
		
		// If the service is not connected yet, this disables the bar and onServiceConnected runs
		// it again.
		updateSeekBar();
	}
	
	/**
	 * Saves an expandable playlist unless the manager is busy saving or expanding, then cancels
	 * the sync, unbinds both services, unregisters the receivers and drops cached views.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();
		
		if (this.playlistExpandable &&
			!Audio277813_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}
		
		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		
		// The connecting flag is captured before it is reset, so the cache unbind below still sees
		// its original value.
		final boolean wasConnecting = this.serviceConnecting;
		if (this.serviceBound || wasConnecting)
		{
			unbindService(serviceConnection);
			this.serviceBound = false;
			this.serviceConnecting = false;
		}
		
		if (cacheServiceBound || wasConnecting)
		{
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
		}
		
		if (this.audioServiceReceiver != null)
		{
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
			
		if (this.setRingtoneReceiver != null)
		{
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		
		if (this.playlistManagerReceiver != null)
		{
			unregisterReceiver(this.playlistManagerReceiver);
			this.playlistManagerReceiver = null;
		}
		
		// The views are looked up again when next needed, so no stale references outlive the stop.
		trackTitleView = null;
		seekBar = null;
		
		hideRefreshAction();
	}
	
	/**
	 * A background of -1 means no toolbar color; the text color goes to applyColorTheme, where -1
	 * means use the theme color.
	 */
	@Override
	protected void onToolbarSwatchReady(int background, int textColor)
	{
		if (background != -1)
		{
			this.toolbarColor = background;
		
			LinearLayout controlBar = (LinearLayout)findViewById(R.id.music_controls);
			
			if (controlBar != null)
			{
				controlBar.setBackgroundColor(toolbarColor);
			}
		}
		
		applyColorTheme(textColor);
	}
	
	@Override
	protected void onUserLeaveHint()
	{
	}
	
	/**
	 * Registered in onStart for the SetRingtoneService result actions and unregistered in onStop.
	 */
	public class SetRingtoneReceiver
		extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			
			if (!"com.mivorio.dev710560.app762733.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				"com.mivorio.dev710560.app762733.SetRingtoneService.ERROR".equals(action);
			}
		}
	}
	
	/**
	 * Applies playlist manager results: loaded and expanded playlists replace the activity's
	 * playlist, a failed load starts an expansion, and an expansion error hides the spinner.
	 */
	public class PlaylistManagerReceiver
		extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			
			if ("com.mivorio.dev710560.app762733.Audio277813.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before the playlist is replaced, so it compares the service with the
				// old playlist; a service with no playlist counts as current and a null service
				// does not.
				final boolean isCurrentPlaylist =
					(audioService != null)
					&&
					((audioService.getPlaylist() == null)
					||
					audioService.getPlaylist().isSamePlaylist(playlist));
				
				Playlist.RepeatMode savedRepeatMode = getSavedRepeatMode();
				Playlist.ShuffleMode savedShuffleMode = getSavedShuffleMode();
				
				Playlist retrieved = Audio277813_PlaylistManager.getLoadedPlaylist();
				
				if (retrieved != null)
				{
					// The persisted modes override whatever the loaded file held.
					playlist = retrieved;
					
					playlist.repeatMode = savedRepeatMode;
					playlist.shuffleMode = savedShuffleMode;
					
					syncServicePlaylist(playlist);
					
					refreshPlaylistView();
					updateModeIndicators();
					
					// The loaded playlist is saved straight back so the file reflects the applied
					// modes and index.
					savePlaylist();
					
					if (isCurrentPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					
					updateSeekBar();
					
					if (audioService != null &&
						isCurrentPlaylistPlaying() &&
						audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
					{
						startBlinking();
					}
				}
			}
			else if ("com.mivorio.dev710560.app762733.Audio277813.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// With no saved playlist to load, it is rebuilt from resources.
				expandPlaylist();
			}
			else if ("com.mivorio.dev710560.app762733.Audio277813.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				final boolean isCurrentPlaylist =
					(audioService != null)
					&&
					((audioService.getPlaylist() == null)
					||
					audioService.getPlaylist().isSamePlaylist(playlist));
				
				Playlist.RepeatMode savedRepeatMode = getSavedRepeatMode();
				Playlist.ShuffleMode savedShuffleMode = getSavedShuffleMode();
				
				Playlist retrieved = Audio277813_PlaylistManager.getLoadedPlaylist();
								
				if (retrieved != null)
				{
					playlist = retrieved;
					
					playlist.repeatMode = savedRepeatMode;
					playlist.shuffleMode = savedShuffleMode;
					
					syncServicePlaylist(playlist);
					
					refreshPlaylistView();
					updateModeIndicators();
					
					if (isCurrentPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				
				// The spinner is hidden even if no playlist could be retrieved.
				hideRefreshAction();
			}
			else if ("com.mivorio.dev710560.app762733.Audio277813.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusName = intent.getStringExtra("com.mivorio.dev710560.app762733.PlaylistManager.extra.STATUS");
				
				if (statusName != null)
				{
					// valueOf throws for a status name it does not know.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					
					switch (status)
					{
						case ERROR_EXPANDING:
						{
							hideRefreshAction();
							break;
						}
						
						default:
						{
							break;
						}
					}
				}
			}
		}
	}
	
	public class AudioCacheServiceReceiver
		extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}
	
	/**
	 * Ignores every broadcast unless the service holds this activity's playlist, then updates the
	 * controls for state, position, title and error broadcasts.
	 */
	public class AudioServiceReceiver
		extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String stateValue =
				intent.getAction();
			
			if (isCurrentPlaylistPlaying())
			{
				if ("com.mivorio.dev710560.app762733.broadcast.STATE_CHANGED".equals(stateValue))
				{
					String stateName =
						intent.getStringExtra("com.mivorio.dev710560.app762733.extra.STATE");
					intent.getIntExtra("com.mivorio.dev710560.app762733.extra.PLAYER_TYPE", 0);
					
					// A missing or unknown state name makes valueOf throw.
					AudioService.PlaybackState state =
						AudioService.PlaybackState.valueOf(stateName);
			
					switch (state)
					{
						case Preparing:
						{
							if (audioService != null)
							{
								setTrackTitleText(audioService.getCurrentTrackTitle());
							}
							
							updatePlayPauseButtons(true);
							stopBlinking();
							
							if (seekBar != null)
							{
								seekBar.setProgress(0);
							}
							
							setCurrentTimeText("0:00");
							
							break;
						}
						
						case Stopped:
						{
							// A stop clears the title unless it already shows the no_track
							// placeholder.
							resetProgress();
							updatePlayPauseButtons(false);
							stopBlinking();
							
							if (statusText != null &&
								!statusText.equals(getString(R.string.no_track)))
							{
								setTrackTitleText("");
							}
							
							break;
						}
							
						case Playing:
						{
							// updateSeekBar restarts the one-second progress loop, which stops on
							// its own while paused.
							updateSeekBar();
							updatePlayPauseButtons(true);
							stopBlinking();

							break;
						}
						
						case Paused:
						{
							updatePlayPauseButtons(false);
							startBlinking();
							
							break;
						}
						
						default:
						{
							break;
						}
					}
					
					// Each state change restarts the cache sync so row states follow playback,
					// then redraws the rows.
					if (cacheSyncTask != null)
					{
						cacheSyncTask.cancel(true);
					}
					cacheSyncTask = new CacheSyncTask();
					cacheSyncTask.activity = Audio277813.this;
					cacheSyncTask.execute();
					
					RecyclerView.Adapter adapter = playlistView.getAdapter();
					
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else if ("com.mivorio.dev710560.app762733.broadcast.POSITION_CHANGED".equals(stateValue))
				{
					if (seekBar != null)
					{
						int position =
							intent.getIntExtra("com.mivorio.dev710560.app762733.extra.SEEK_POSITION", 0);
						
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
				} 
				else if ("com.mivorio.dev710560.app762733.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(stateValue))
				{
					String nowPlayingText =
						intent.getStringExtra("com.mivorio.dev710560.app762733.extra.NOW_PLAYING_TEXT");
					
					// Empty text becomes the no_track placeholder; new text arriving while stopped
					// clears a title that is not the placeholder.
					if (nowPlayingText == null || nowPlayingText.length() == 0)
					{
						nowPlayingText = getString(R.string.no_track);
					}
					else if (audioService != null &&
						audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
					{
						if (statusText != null &&
							!statusText.equals(getString(R.string.no_track)))
						{
							nowPlayingText = "";
						}
					}
							
					setTrackTitleText(nowPlayingText);
				}
				else if (!"com.mivorio.dev710560.app762733.broadcast.TRACK_CHANGED".equals(stateValue)
					&& "com.mivorio.dev710560.app762733.broadcast.ERROR".equals(stateValue))
				{
					String message = intent.getStringExtra("com.mivorio.dev710560.app762733.extra.ERROR_MESSAGE");
					
					if (message != null)
					{
						setTrackTitleText(message);
					}
				}
			}
		}
	}
	
	/**
	 * Brings the cache entries of the activity's playlist in line with the files on disk and with
	 * what the service is playing, working in the background and redrawing the rows if anything
	 * changed.
	 */
	final class CacheSyncTask
		extends AsyncTask
	{
		Audio277813 activity;

		@Override
		protected final Object doInBackground(Object... params)
		{
			boolean updatesMade = false;
			// Reads a snapshot of the activity's playlist and services when the task starts; later
			// changes to those fields do not affect this run.
			final Playlist playlist = activity.playlist;
			final AudioService audioService = activity.audioService;
			final AudioCacheService audioCacheService = activity.audioCacheService;

			if (playlist != null &&
				audioCacheService != null)
			{
				final boolean keepDownloads = CachePreferences.isCacheEnabled();
				final boolean startQueuedDownloads =
					CachePreferences.isAutoDownloadEnabled();

				if (audioService != null)
				{
					boolean isCurrentPlaylist =
						playlist.isSamePlaylist(audioService.getPlaylist());

					AudioItem nowPlaying =
						isCurrentPlaylist ? audioService.getCurrentItem() :
							AudioItem.empty();

					// Cancellation is checked before each item, so a cancelled sync stops between
					// items.
					final int count = playlist.size();

					for (int i = 0; i < count; i++)
					{
						if (this.isCancelled())
						{
							break;
						}

						AudioItem item = playlist.getItem(i);

						if (item != null)
						{
							String path = item.url;

							boolean isNowPlaying =
								item.isSameTrack(nowPlaying);

							if (audioCacheService.hasItem(path))
							{
								CacheItem cacheItem = audioCacheService.getItem(path);
							
								// Forget downloads that are not kept or whose file is gone.
								if (cacheItem.downloaded &&
									!(keepDownloads && activity.isCachedFileAvailable(path)))
								{
									audioCacheService.putBoolean(path, false);
									updatesMade = true;
								}

								CacheItem.CacheItemState state = cacheItem.state;

								// With auto-download on, queued entries start downloading if they
								// are downloadable and not live; otherwise entries marked playing
								// or streaming that are not the track now playing are set back to
								// stopped.
								if (startQueuedDownloads &&
									state == CacheItem.CacheItemState.QUEUED)
								{
									if (item.isDownloadable() && !item.streamType.isLiveStream())
									{
										audioCacheService.download(item.url, false, false);
									}
								}
								else if ((state == CacheItem.CacheItemState.PLAYING ||
											state == CacheItem.CacheItemState.STREAMING) &&
									(!isCurrentPlaylist ||
									!isNowPlaying))
								{
									audioCacheService.putItem(path, CacheItem.CacheItemState.STOPPED);
									updatesMade = true;
								}
							}

							// The track playing from this playlist is marked streaming, playing or
							// paused to match the service.
							if (isCurrentPlaylist && isNowPlaying)
							{
								if (audioService.isPlaying())
								{
									if (audioService.isStreaming())
									{
										audioCacheService.putItem(path, CacheItem.CacheItemState.STREAMING);
										updatesMade = true;
									}
									else
									{
										audioCacheService.putItem(path, CacheItem.CacheItemState.PLAYING);
										updatesMade = true;
									}
								}
								else if (audioService.isPaused())
								{
									audioCacheService.putItem(path, CacheItem.CacheItemState.PAUSED);
									updatesMade = true;
								}
							}
						}
					}
				}
				else
				{
					// Without the audio service only the downloaded flags are checked.
					final int count = playlist.size();

					for (int i = 0; i < count; i++)
					{
						if (this.isCancelled())
						{
							break;
						}

						AudioItem item = playlist.getItem(i);

						if (item != null)
						{
							String path = item.url;

							if (audioCacheService.hasItem(path)
								&& audioCacheService.getItem(path).downloaded
								&& !(keepDownloads && activity.isCachedFileAvailable(path)))
							{
								audioCacheService.putBoolean(path, false);
								updatesMade = true;
							}
						}
					}
				}
			}

			return new Boolean(updatesMade);
		}

		@Override
		protected final void onCancelled() { }
		
		/**
		 * Redraws the rows only when the sync changed something and the list view exists.
		 */
		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean updatesMade = (Boolean)result;
			
			if (!isCancelled() && updatesMade && activity.playlistView != null)
			{
				RecyclerView.Adapter adapter =
					activity.playlistView.getAdapter();
	
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
