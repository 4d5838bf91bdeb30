/*
 * Shows one audio playlist as a list with a bottom bar of transport controls, and drives playback
 * through a bound AudioService and per-track caching through a bound AudioCacheService. onStart
 * binds both services and registers three broadcast receivers: player broadcasts update the seek
 * bar, title and play/pause buttons, and playlist-manager broadcasts swap in a loaded or expanded
 * playlist and reconcile it with the one the service holds. The playlist is either built at once
 * from resource arrays or, when expandable, loaded, expanded and saved through
 * Audio277794_PlaylistManager started as a service. Row context menus lead to a track-info dialog,
 * sound setting and sharing. Shuffle and repeat choices persist in a named preferences file, while
 * list position and player state go to the activity's own preferences.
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

public class Audio277794 extends MivorioActivity
	implements View.OnClickListener,
		PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener {

	protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
	/**
	 * True while track-info dialog 2 is open; its OK and cancel handlers clear it,
	 * onSaveInstanceState uses it to capture the scroll offset, and onCreate treats it as a
	 * pending lookup.
	 */
	boolean showingTrackInfo;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoDescription;
	String trackInfoShoutcast;
	String trackInfoTitle;
	/**
	 * Holds the URI that isNewHtml compares against; volatile, so a write made on any thread is
	 * seen by the next read.
	 */
	volatile String lastBadHtml;
	/**
	 * Item whose info is being looked up; non-null means a lookup is pending. It is saved as a
	 * parcelable, so a lookup in progress is remembered across recreation.
	 */
	AudioItem trackInfoItem;
	/**
	 * The running lookup task, kept so the progress dialog's cancel handler and onDestroy can
	 * cancel it.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Set true when the system asks to retain state across a configuration change, and reset to
	 * false in onPause.
	 */
	private boolean retainingInstance;
	private Playlist playlist;
	private boolean needsSync;
	/**
	 * True when the track resources need the playlist manager's load and expand path; it selects
	 * saving in onStop and the status check in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * Records a spinner request made while no refresh menu item existed yet; onCreateOptionsMenu
	 * starts the spinner when it is set. Saved across recreation.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Keeps the refresh item in the options menu; when false onCreateOptionsMenu removes it.
	 */
	private boolean needRefreshAction;
	private MenuItem refreshMenuItem;
	private boolean serviceBound;
	private AudioService audioService;
	private AudioCacheService cacheService;
	private View trackInfoView;
	int trackInfoScrollY;
	private static boolean defaultEnabled = true;
	private static ParentChecker parentChecker =
		new ParentChecker();
	// Toggles the visibility of the current time display.
	private BlinkRunnable blinkController = new BlinkRunnable(new Runnable() {
		@Override
		public void run () {
			// With a view bound, it is shown when timeVisible is true and hidden otherwise, and
			// the flag then flips, so consecutive runs alternate visible and invisible. With no
			// view the flag does not change.
			if (currentTimeView != null) {
				if (timeVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				timeVisible = !timeVisible;
			}
		}
	});

	@Override
	protected void setContentView () {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Delegates to the shared static ParentChecker with the key "material".
	 */
	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio277794_activity_title);
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Inflates the control bar, wires the click listeners, sets up the list, restores saved
	 * track-info and status state, then either builds the playlist at once or asks the playlist
	 * manager for it, and ends with the banner, display rotation and theme colors.
	 */
	@Override
	public void onCreate (Bundle s) {
		super.onCreate(s);
		
		setToolbarTitle(R.string.Audio277794_activity_title);
		
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// -1 equals View.NO_ID, so the inflated root keeps whatever id it has in its own
			// layout rather than taking a new one from the stub.
			stub.setInflatedId(-1);
			View inflated = stub.inflate();
			if (inflated == null) {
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
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setOnClickListener(this);
		}
		ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setOnClickListener(this);
		}
		
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // True when a lookup was in flight or the info dialog was open before recreation; it
        // forces a max age of 0 on the playlist load below.
        boolean trackInfoPending;
        if (s != null) {
        	showingTrackInfo = s.getBoolean("ShowingTrackInfo");
        	lastBadHtml = s.getString("LastBad7Html");
        	// getParcelable yields null when onSaveInstanceState had no item to store, so no
        	// lookup is pending in that case.
        	trackInfoItem = (AudioItem) s.getParcelable("GettingTrackInfo");
        	trackInfoPending = trackInfoItem != null ? true : showingTrackInfo;
        	trackInfoTitle = s.getString("TrackInfoTitle");
        	trackInfoAlbum = s.getString("TrackInfoAlbum");
        	trackInfoArtist = s.getString("TrackInfoArtist");
        	trackInfoYear = s.getString("TrackInfoYear");
        	trackInfoShoutcast = s.getString("TrackInfoShoutcast");
        	trackInfoDescription = s.getString("TrackInfoDescription");
        	trackInfoScrollY = s.getInt("TrackInfoScrollY", 0);
    		// setTrackTitle shows the restored status and stores it back into statusText.
    		statusText = s.getString("StatusText");
    		if (statusText != null) {
    			setTrackTitle(statusText);
    		}
        	startProgressWhenReady = s.getBoolean("StartProgressWhenActionReady");
        	needRefreshAction = s.getBoolean("NeedRefreshAction");
        	playlistExpandable = s.getBoolean("PlaylistIsExpandable");
        } else {
        	trackInfoPending = false;
        }
		// Cleared on every creation; refreshList and the player connection only start track 0
		// while this is set.
		needsSync = false;
		// Restore playlist.
		boolean playlistIsBusy = Audio277794_PlaylistManager.isLoadingOrExpanding(this);
		if (!playlistIsBusy) {
			playlistExpandable = Playlist.isExpandable(this,
				R.array.Audio277794_track_types,
				R.array.Audio277794_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// 86400000 ms is 24 hours (24 × 60 × 60 × 1000), sent as the MAX_AGE_MILLISECS
				// extra; when a track-info dialog was open or pending, 0 is sent instead.
				loadPlaylist((!showingTrackInfo && !trackInfoPending) ? 86400000L : 0L);
	    	} else {
				// Non-expandable playlists are built synchronously from the resource arrays, using
				// the same storage key as requestPlaylistExpand, and shown at once.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.storageKey = "Audio277794/playlist_762733_710560_277794";
				
				Playlist.PlaylistExpander resources = expander.withResources(this,
					R.array.Audio277794_track_files,
					R.array.Audio277794_track_titles,
					R.array.Audio277794_track_descriptions,
					R.array.Audio277794_track_types);
	    		// withResources returns the builder that is configured and built, so the mode and
	    		// owner settings go on that object.
	    		resources.createMode = Playlist.PlaylistCreateMode.AUTOMATIC;
	    		resources.shuffleMode = getShuffleMode();
	    		resources.repeatMode = getRepeatMode();
				resources.ownerClassName = getClass().getName();
				
				playlist = resources.build();

				refreshList();
	    	}
        } else {
        	// On recreation the saved expandable and refresh flags are kept; only a fresh start
        	// computes them from the resources.
        	if (s == null) {
        		playlistExpandable = Playlist.isExpandable(this,
        			R.array.Audio277794_track_types,
        			R.array.Audio277794_track_files);
        		needRefreshAction = playlistExpandable;
        	}
    		if (Audio277794_PlaylistManager.isExpanding(this)) {
    			// No menu exists yet during onCreate, so this only records startProgressWhenReady
    			// for onCreateOptionsMenu.
    			startRefreshSpinner();
    		}
        }
		
		// Volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
       		
		AdsHelper.attachBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		
		// -1 means no toolbar color is known yet, so applyThemeColors takes the colors from the
		// toolbar theme.
		applyThemeColors(-1);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle s) {
		super.onRestoreInstanceState(s);
	}

	/**
	 * Writes the keys onCreate reads back; the key strings must match exactly on both sides,
	 * including "LastBad7Html".
	 */
	@Override
	public void onSaveInstanceState (Bundle s) {
		super.onSaveInstanceState(s);
		if (trackInfoItem != null) {
			s.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		s.putString("LastBad7Html", lastBadHtml);
		s.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is stored only while the info dialog is open and its scroll view
		// exists; otherwise onCreate reads the default 0.
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View view = trackInfoView.findViewById(R.id.scrollview);
				if (view != null) {
					trackInfoScrollY = view.getScrollY();
					s.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		s.putString("TrackInfoTitle", trackInfoTitle);
		s.putString("TrackInfoAlbum", trackInfoAlbum);
		s.putString("TrackInfoArtist", trackInfoArtist);
		s.putString("TrackInfoYear", trackInfoYear);
		s.putString("TrackInfoShoutcast", trackInfoShoutcast);
		s.putString("TrackInfoDescription", trackInfoDescription);
		s.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		s.putBoolean("NeedRefreshAction", needRefreshAction);
		s.putBoolean("PlaylistIsExpandable", playlistExpandable);
		s.putString("StatusText", statusText);
	}

	/**
	 * Creates the managed dialogs: 2 is the track-info view and 3 the indeterminate progress shown
	 * during a lookup; other ids go to the superclass. trackInfoView is replaced each time dialog
	 * 2 is created, and onPrepareDialog fills it.
	 */
	@Override
    protected Dialog onCreateDialog (int id) {
    	Dialog dialog = null;
    	
    	switch (id) {
    		case 2: {
    			trackInfoView = LayoutInflater.from(this)
    				.inflate(R.layout.audio_track_info, null);
		        dialog = new android.support.v7.app.AlertDialog.Builder(this)
		        	.setCancelable(true)
		        	.setView(trackInfoView)
		            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
		            	@Override
		            	public void onClick(DialogInterface dlg, int whichButton) {
		            		// Clearing the flag stops onPrepareDialog from refilling the view and
		            		// onSaveInstanceState from recording the dialog as open.
		            		showingTrackInfo = false;
		                }
		            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
		                @Override
						public void onCancel (DialogInterface dlg) {
		                	showingTrackInfo = false;
		                }
		            }).create();
		        
		        break;
    		}
    		case 3: {
    			ProgressDialog progress = new ProgressDialog(this);
    			dialog = progress;
    			progress.setMessage(getString(R.string.getting_track_info));
    			progress.setIndeterminate(true);
    			progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
					public void onCancel (DialogInterface dlg) {
                    	// Only acts while a task is recorded; the task is cancelled with
                    	// interruption, the item is forgotten, and removeDialog discards the
                    	// managed dialog so it is not kept or restored.
                    	if (trackInfoTask != null) {
                    		trackInfoTask.cancel(true);
                    		trackInfoTask = null;
                    		trackInfoItem = null;
                    		removeDialog(3);
                    	}
                    }
                });
    			break;
    		}
    		default: {
    			dialog = super.onCreateDialog(id);
    			break;
    		}
    	}
    	
    	return dialog;
    }
    
	/**
	 * Runs on every showDialog. For 2 it fills each section from the trackInfo strings; for 3 it
	 * starts a lookup chosen by the kind of item, so each showDialog(3) starts a fresh lookup.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if (showingTrackInfo) {
		        if (trackInfoView != null) {
		        	TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
		        	if (titleText != null) {
		        		// A null or empty title shows the track_has_no_title string instead.
		        		if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
		        			titleText.setText(trackInfoTitle);
		        		} else {
		        			titleText.setText(getString(R.string.track_has_no_title));
		        		}
		        	}
		        	// Each section follows one rule: a non-empty value shows heading, rule line
		        	// and text; a null or empty value hides all three with GONE so no blank space
		        	// is left.
		        	View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
		            View artistLine = trackInfoView.findViewById(R.id.artist_line);
		            TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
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
		            		// The saved scroll offset is restored only inside the description
		            		// branch, since that is the section expected to overflow.
		            		final ScrollView scrollView = (ScrollView)
		            			trackInfoView.findViewById(R.id.scrollview);
		            		if (scrollView != null) {
			            		// Posted so the scroll runs after the current layout pass;
			            		// trackInfoScrollY is 0 after showTrackInfo and the saved offset
			            		// after recreation.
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
			}
		} else if (id == 3) {
			final AudioItem item = trackInfoItem;
			if (item != null) {
				// Three lookup paths: live streams use TrackLoader on the URI, assets use
				// AssetDescriptorTask on an opened file descriptor, and other URIs use
				// RemoteTrackInfoLoader. Each stores its task in trackInfoTask so cancelling and
				// onDestroy can stop it.
				if (item.streamType.isLiveStream()) {
					// A live stream whose URI last returned no metadata skips the fetch and shows
					// empty info at once. The loader's error codes -1 and -3 record the URI in
					// lastBadHtml for that check.
					if (isNewHtml(item.url)) {
						trackInfoItem = item;
						
						TrackLoader.ResultListener listener = new Audio277794_TrackLoaderListener(this, item);
						
						TrackLoader task = new TrackLoader(listener);
						trackInfoTask = task;
						
						task.execute(item.url);
					} else {
						// The shared TrackInfoResult.empty() instance is passed, which
						// showTrackInfo recognises by identity and shows as title and description
						// only.
						showTrackInfo(item, TrackInfoResult.empty());
					}
				} else {
					trackInfoItem = item;
					
					TrackInfoListener listener = new Audio277794_TrackInfoDisplayListener(this, item);
					
					// Assets are opened here on the main thread and only the descriptor is handed
					// to the task.
					if (item.isAsset()) {
						AssetDescriptorTask task = new AssetDescriptorTask(listener);
						trackInfoTask = task;

						try {
							String uri = item.url;
							String folder = playlist != null ? playlist.audioFolder : null;
							// Asset paths are relative to playlist.audioFolder when it is set, e.g.
							// folder "music" and uri "a.mp3" open "music/a.mp3". playlist may still
							// be null on this path.
							if (folder != null && !"".equals(folder)) {
								uri = folder + "/" + uri;
							}
							
							// openFd throws an IOException, for example when the asset is missing
							// or stored compressed, which lands in the catch below.
							AssetFileDescriptor fd = getAssets().openFd(uri);
				        	
				        	task.execute(fd);
						} catch (IOException ioe) {
							// On failure the pending state is cleared first so the dialog's cancel
							// handler and onDestroy see no task, then an
							// Audio277794_TrackInfoRefresher for the item is posted to the main
							// handler instead of acting inside dialog preparation.
							ioe.printStackTrace();
							
							trackInfoTask = null;
							trackInfoItem = null;
							
							if (handler != null) {
								handler.post(new Audio277794_TrackInfoRefresher(this, item));
							}
						}
					} else {
						RemoteTrackInfoLoader task = new RemoteTrackInfoLoader(listener);
						trackInfoTask = task;
						
						task.execute(item.url);
					}
				}
			} else {
				// With no item to look up, the progress dialog is removed and the failure reported
				// on a later pass of the main loop instead of during its own preparation.
				if (handler != null) {
					handler.post(new Audio277794_TrackInfoErrorToast(this));
				}
			}
		}
	}

	/**
	 * Reads the player type, binds both services once, registers the three receivers only when not
	 * already registered, and refreshes the seek bar.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		
		// serviceBindRequested stays true from here until onStop, so a second onStart before the
		// connection arrives does not bind twice.
		if (!serviceBound) {
			if (!serviceBindRequested) {
				serviceBindRequested = true;
				Intent intent = new Intent("com.mivorio.dev710560.app762733.audio.action.START", null, this, AudioService.class);
				intent.putExtra("com.mivorio.dev710560.app762733.extra.PLAYER_TYPE", 0);
				// BIND_AUTO_CREATE creates a service if it is not running; the connection
				// callbacks later set audioService and cacheService on the main thread.
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
				bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
			}
		}
		
		if (audioServiceReceiver == null) {
			// Player broadcasts handled by AudioServiceReceiver, which ignores them unless the
			// service plays this activity's playlist.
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

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app762733.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev710560.app762733.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {
			// Playlist-manager outcomes for this activity's playlist; loads, expansions and errors
			// are all reported through these actions.
			IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app762733.Audio277794.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev710560.app762733.Audio277794.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev710560.app762733.Audio277794.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev710560.app762733.Audio277794.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev710560.app762733.Audio277794.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, filter);
			}
		}

		// Just in case we already have a playlist.
		updateSeekBar();
	}
	
	/**
	 * Saves an expandable playlist, cancels the cache sync, unbinds both services, unregisters the
	 * three receivers and drops cached views so the next start looks them up again.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		
		// Do this before we unbind from service.
		if (playlistExpandable) {
			// No save is started while the manager is already saving or expanding.
			if (!Audio277794_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}
		
		if (cacheUpdateTask != null) {
			cacheUpdateTask.cancel(true);
			cacheUpdateTask = null;
		}

		// Snapshot taken because the next block clears serviceBindRequested, and the cache unbind
		// still needs to know that both binds were issued together in onStart.
		final boolean wasRequested = serviceBindRequested;
		if (serviceBound || wasRequested) {
			unbindService(playerConnection);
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
		
		// Nulling trackTitleView makes the next updateSeekBar set the title again; nulling seekBar
		// also ends progressUpdater, which only reposts while seekBar is set.
		trackTitleView = null;
		seekBar = null;
		
		stopRefreshSpinner();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
	
	/**
	 * Persists the list position and player state each time the activity leaves the front.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		
		savePreferences();
		
		retainingInstance = false;
	}
	
	/**
	 * Marks that the instance is being retained across a configuration change, then returns the
	 * superclass value.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Cancels any pending lookup and drops the service reference; unbinding already happened in
	 * onStop.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
	}
	
	/**
	 * -1 means no swatch is available, so the control bar keeps its background, while the colors
	 * are still recomputed from toolbarColor, which may itself be -1.
	 */
	@Override
	protected void onToolbarSwatchReady (int swatchColor, int toolbarColor) {
		// Set the bottom bar to match the top bar.
		if (swatchColor != -1) {
			this.swatchColor = swatchColor;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(this.swatchColor);
			}
		}
		
		applyThemeColors(toolbarColor);
	}
	
	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onUserLeaveHint() {
	}
	
	/**
	 * Creates the adapter on the first call and otherwise swaps in the current playlist, then
	 * scrolls to the saved row and, when a sync is requested with a bound service, decides whether
	 * to start track 0.
	 */
	private void refreshList () {
		// Show the list.
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PlaylistAdapter(
					this, this, this, playlist, R.layout.audio_list_row_audio277794));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			
			// getPreferences is this activity's private file, separate from the named file where
			// shuffle and repeat modes are stored; listIndex comes from savePreferences.
			SharedPreferences settings = getPreferences(MODE_PRIVATE);
			if (settings != null) {
				int listIndex = settings.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(listIndex);
				}
			}

			if (needsSync) {
				// The playlist has just been loaded and may not match the
				// service playlist, so playback may have to start here.
				if (playlist != null && audioService != null) {
					// Autoplay table: service stopped gives play; paused on another playlist gives
					// play; paused on this playlist gives no play; playing gives no play. For
					// example a service paused on a different list starts track 0 of this one.
					boolean autoplay = false;
		    		boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
		    		if (audioService.isStopped()) {
		    			autoplay = true;
		    		} else {
		    			if (audioService.isPaused()) {
		    				if (samePlaylist) {
		    					autoplay = false;
		    				} else {
		    					autoplay = true;
		    				}
		    			}
		    		}
		    		if (autoplay) {
		    			playTrack(0);
		    		}
		    		needsSync = false;
				}
			}
		}
	}
	
	/**
	 * Builds a playlist template with the shared storage key, create mode, current modes and owner
	 * class, hands it to the manager's static slot, and starts the EXPAND action with the resource
	 * array ids, the JSON file name and a request to save afterwards.
	 */
	private void requestPlaylistExpand () {
		Intent intent = new Intent("com.mivorio.dev710560.app762733.Audio277794.PlaylistManager.action.EXPAND", null,
			getApplicationContext(), Audio277794_PlaylistManager.class);
		
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.storageKey = "Audio277794/playlist_762733_710560_277794";
		
        expander.createMode = Playlist.PlaylistCreateMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();
		
        // The template is placed in the manager's static slot before the service is started.
        Audio277794_PlaylistManager.setCurrentPlaylist(expander.build());
        
		intent.putExtra("com.mivorio.dev710560.app762733.PlaylistManager.extra.FILES_RES_ID",
			R.array.Audio277794_track_files);
		intent.putExtra("com.mivorio.dev710560.app762733.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Audio277794_track_titles);
		intent.putExtra("com.mivorio.dev710560.app762733.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Audio277794_track_descriptions);
		intent.putExtra("com.mivorio.dev710560.app762733.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Audio277794_track_types);
		intent.putExtra("com.mivorio.dev710560.app762733.PlaylistManager.extra.FILENAME", "Audio277794_playlist.json");

		intent.putExtra("com.mivorio.dev710560.app762733.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		
		startService(intent);
		
		// The spinner is stopped by a PLAYLIST_EXPANDED broadcast or an ERROR broadcast with
		// status ERROR_EXPANDING, and in onStop.
		startRefreshSpinner();
	}
	
	/**
	 * Starts the LOAD action for the JSON file with the given max age; the outcome arrives as
	 * PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which leads to an expand request.
	 */
	private void loadPlaylist (long maxAgeMilliseconds) {
		Intent intent = new Intent("com.mivorio.dev710560.app762733.Audio277794.PlaylistManager.action.LOAD", null,
			this, Audio277794_PlaylistManager.class);
			
		intent.putExtra("com.mivorio.dev710560.app762733.PlaylistManager.extra.FILENAME", "Audio277794_playlist.json");
		intent.putExtra("com.mivorio.dev710560.app762733.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
			
		startService(intent);
	}
	
	/**
	 * Publishes the current playlist through the manager's static slot, then starts the SAVE
	 * action for the same JSON file; called from onStop and after each load.
	 */
	private void savePlaylist () {
		Intent intent = new Intent("com.mivorio.dev710560.app762733.Audio277794.PlaylistManager.action.SAVE", null,
			this, Audio277794_PlaylistManager.class);
		
		intent.putExtra("com.mivorio.dev710560.app762733.PlaylistManager.extra.FILENAME", "Audio277794_playlist.json");
		Audio277794_PlaylistManager.setCurrentPlaylist(playlist);
		
		startService(intent);
	}
	
	/**
	 * Reads REPEAT_MODE from the named preferences, defaulting to OFF. valueOf never returns null
	 * (it throws for an unknown name), so the fallback to the playlist, the service and OFF only
	 * runs when no preferences object is returned.
	 */
	private Playlist.RepeatMode getRepeatMode () {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences settings = getSharedPreferences("com.mivorio.dev710560.app762733.AudioActivity", MODE_PRIVATE);
		if (settings != null) {
			repeatMode = Playlist.RepeatMode.valueOf(
				settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else {
				if (audioService != null) {
					repeatMode = audioService.getRepeatMode();
				} else {
					repeatMode = Playlist.RepeatMode.OFF;
				}
			}
		}
		return repeatMode;
	}

	/**
	 * Same scheme as getRepeatMode with the PLAYLIST_MODE key and SEQUENTIAL as default; a stored
	 * name that is not a ShuffleMode makes valueOf throw.
	 */
	private Playlist.ShuffleMode getShuffleMode () {
		Playlist.ShuffleMode mode = null;
		SharedPreferences settings = getSharedPreferences("com.mivorio.dev710560.app762733.AudioActivity", MODE_PRIVATE);
		if (settings != null) {
			mode = Playlist.ShuffleMode.valueOf(
				settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else {
				if (audioService != null) {
					mode = audioService.getShuffleMode();
				} else {
					mode = Playlist.ShuffleMode.SEQUENTIAL;
				}
			}
		}
		return mode;
	}

	/**
	 * Pushes the mode to the service and the local playlist, redraws the indicator, stores the
	 * name with a synchronous commit, and shows the toast only for a non-empty message.
	 */
	private void setRepeatMode (Playlist.RepeatMode repeatMode, String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		
		updateRepeatIndicator(repeatMode);
		
		SharedPreferences settings = getSharedPreferences("com.mivorio.dev710560.app762733.AudioActivity", MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * Stores the first fully visible row, the player state name and the current index; nothing is
	 * written while layoutManager is null.
	 */
	private void savePreferences () {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			// NO_POSITION is -1, returned when no row is fully laid out; 0 is stored instead so
			// refreshList scrolls to the top.
			if (listIndex == RecyclerView.NO_POSITION) {
				// Layout not ready.
				listIndex = 0;
			}
			SharedPreferences settings = getPreferences(MODE_PRIVATE);
			if (settings != null) {
				SharedPreferences.Editor editor = settings.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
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
	 * Checks the submenu item matching the stored modes: SEQUENTIAL checks shuffle off and any
	 * other shuffle mode checks shuffle on; repeat modes outside ONE_TRACK and ALL_TRACKS check
	 * repeat off.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleMode = menu.findItem(R.id.shuffle_mode);
		if (shuffleMode != null) {
			SubMenu subMenu = shuffleMode.getSubMenu();
			if (subMenu != null) {
				MenuItem item = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
					? R.id.shuffle_mode_off
					: R.id.shuffle_mode_on);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		MenuItem repeatMode = menu.findItem(R.id.repeat_mode);
		if (repeatMode != null) {
			SubMenu subMenu = repeatMode.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode mode = getRepeatMode();
				MenuItem item;
				switch (mode) {
					case ONE_TRACK: {
						item = subMenu.findItem(R.id.repeat_mode_single);
						break;
					}
					case ALL_TRACKS: {
						item = subMenu.findItem(R.id.repeat_mode_all);
						break;
					}
					case OFF:
					default: {
						item = subMenu.findItem(R.id.repeat_mode_off);
						break;
					}
				}
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * Share is pinned to the action bar when enabled and removed otherwise; refresh is kept only
	 * when needRefreshAction is set, and a spinner requested before the menu existed is started
	 * now. Ends with the superclass's three-argument overload.
	 */
	@Override
	public boolean onCreateOptionsMenu (Menu menu) {
		MenuInflater inflater = getMenuInflater();
		
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        
        if (shareActionEnabled) {
	        MenuItem share = menu.findItem(R.id.share);
	        if (share != null) {
	        	share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	        	if (share != null) {
	        		share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	        		share.setIcon(R.drawable.ic_share_black_24dp);
	        	}
	        }
        } else {
        	menu.removeItem(R.id.share);
        }
        
        if (needRefreshAction) {
        	refreshMenuItem = menu.findItem(R.id.refresh);
        	if (startProgressWhenReady) {
        		startRefreshSpinner();
        	}
        } else {
        	refreshMenuItem = null;
        	menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
	}
	
	/**
	 * Returns result or the superclass answer. Repeat items need a playlist; shuffle items change
	 * the mode but report false, so the superclass handler is still called for them.
	 */
	@Override
	public boolean onOptionsItemSelected (MenuItem item) {
		boolean result;
   		switch (item.getItemId()) {
            case R.id.repeat_mode_off: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					result = true;
				} else {
					result = false;
				}
				break;
            }
            case R.id.repeat_mode_single: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					result = true;
				} else {
					result = false;
				}
				break;
            }
            case R.id.repeat_mode_all: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					result = true;
				} else {
					result = false;
				}
				break;
            }
			case R.id.shuffle_mode_off: {
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				result = false;
				break;
			}
			case R.id.shuffle_mode_on: {
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				result = false;
				break;
			}
            // Always shows the no_current_track toast.
            case R.id.goto_current_track: {
            	Toast.makeText(this,
            		R.string.no_current_track, Toast.LENGTH_LONG)
            		.show();
            	result = true;
            	break;
            }
            case R.id.stop: {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				result = true;
            	break;
            }
            case R.id.refresh: {
            	// The list position is saved before the expand so the reloaded list can scroll
            	// back to it.
            	savePreferences();
            	requestPlaylistExpand();
            	
	        	getEventName();
	        	getActivityTitleForAnalytics();
	        	
	        	result = true;
            	break;
            }
    		// The message comes from the service's current title, skipping the no_track text, plus
    		// the URI when it is a shareable link; without a service track it comes from the local
    		// current item. For example title "Song" with link "u" gives the listening_to text for
    		// "Song", a space, then "u".
    		case R.id.share: {
        		String message = "";
        		
    			if (audioService != null && audioService.hasCurrentTrack()) {
    	    		String title = audioService.getCurrentTrackTitle();
    	    		if (title != null && title.length() > 0
    	    			&& !title.equals(getString(R.string.no_track))) {
    	    			message = getString(R.string.listening_to, title);
    	    		}
	        		AudioItem item2 = audioService.getCurrentItem();
	        		if (item2 != null && item2.isShareableLink()) {
	        			if (message.length() > 0) {
	        				message = message + " ";
	        			}
	        			message = message + item2.url;
	        		}
    			} else {
    				if (playlist != null && playlist.getCurrentIndex() != -1) {
    	        		message = describeTrack(playlist.getCurrentItem());
    				}
    			}
        		
        		// When nothing could be described, the share uses the listening_to text with
        		// NowPlayingHelper's text for fallbackTextId.
        		if (message.length() == 0) {
        			message = getString(R.string.listening_to,
        				NowPlayingHelper.getText(this, fallbackTextId));
				}
        		
	            Intent sharingIntent = new Intent(Intent.ACTION_SEND);
	            sharingIntent.setType("text/plain");
	            sharingIntent.putExtra(Intent.EXTRA_TEXT, message);
	            startActivity(sharingIntent);
	            
	            result = true;
    			break;
    		}
            default: {
            	result = false;
            	break;
            }
        }
        return result || super.onOptionsItemSelected(item);
    }
	
	/**
	 * For expandable playlists, refreshes the banner and reacts to the manager's last status:
	 * EXPANDED expands again, SAVED reloads with a one-day max age, and other statuses do nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdsHelper.refreshBanner();
			PlaylistStatus status = Audio277794_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				requestPlaylistExpand();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}
	
	/**
	 * Request codes 1, 2 and 3 are the pending menu types passed to requestPermissions and map to
	 * setAsSound types 1, 2 and 4. An empty grantResults counts as a denial, and the pending
	 * values are cleared after every result.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
	    switch (requestCode) {
	    	case 1: {
	            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	    			setAsSound(pendingItemIndex, 1);
	            }
	            break;
	        }
	    	case 2: {
	            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	    			setAsSound(pendingItemIndex, 2);
	            }
	            break;
	        }
	    	case 3: {
	            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	    			setAsSound(pendingItemIndex, 4);
	            }
	            break;
	        }
	        default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	    		break;
	        }
	    }

    	pendingRingtoneType = -1;
    	pendingItemIndex = -1;
	}

	/**
	 * Request 50 is the write-settings screen opened by requestWriteSettingsPermission; if writing
	 * is now allowed, the pending request resumes and may still ask for storage permission,
	 * otherwise it is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    if (requestCode == 50) {
	    	if (canWriteSettings()) {
				if (pendingRingtoneType != -1 && pendingItemIndex != -1) {
					setRingtoneWithPermission(pendingRingtoneType,
						pendingItemIndex);
				}
	    	} else {
	    		pendingRingtoneType = -1;
	    		pendingItemIndex = -1;
	    	}
	    }
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Play hands the local playlist to the service and starts it at the current index, or 0
	 * without a playlist. Prev and next go to the service only while it plays this playlist;
	 * otherwise they move the local cursor and redraw the list. The indicators toggle shuffle and
	 * cycle repeat.
	 */
	@Override
	public void onClick (View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.mivorio.dev710560.app762733.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev710560.app762733.extra.PLAYER_TYPE", 0);
					startService(intent);
		            getEventName();
		            getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.moveToPrevious();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				// Any mode other than SEQUENTIAL counts as shuffled, so a tap then turns shuffle
				// off.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Toggle repeat.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its own
				// toast.
				switch (repeatMode) {
					case OFF: {
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
				    		getString(R.string.repeating_current_song));
						break;
					}
					case ONE_TRACK: {
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
				    		getString(R.string.repeating_all_songs));
						break;
					}
					case ALL_TRACKS: {
						setRepeatMode(Playlist.RepeatMode.OFF,
				    		getString(R.string.repeat_is_off));
						break;
					}
					default: {
						break;
					}
				}
			}
		}
	}

	@Override
	public void onItemClick (int position) {
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (position >= 0) {
			playTrack(position);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	// Provides menu options for initiating actions on a particular list row.
	@Override
	public void onCreateItemContextMenu (ContextMenu menu, int rowIndex) {
		// Each entry uses its group id as the action code and the row index as its item id, which
		// onContextItemSelected decodes. Track info appears only for a non-null item, the ringtone
		// entry only on a device with phone service, and each sound entry only when its flag is
		// on; by default only share is enabled.
		if (playlist != null && playlist.isValidIndex(rowIndex)) {
			AudioItem item = playlist.getItem(rowIndex);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, rowIndex, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			
			if (ringtoneMenuEnabled) {
				if (hasPhoneService()) {
					menu.add(1, rowIndex, 0, R.string.audio_context_menu_ringtone);
				}
			}
			
			if (notificationMenuEnabled) {
				menu.add(2, rowIndex, 0, R.string.audio_context_menu_notification_sound);
			}
			
			if (alarmMenuEnabled) {
				menu.add(3, rowIndex, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareMenuEnabled) {
	        	menu.add(4, rowIndex, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * An item id of -1 goes straight to the superclass; otherwise the group id selects the action
	 * and the item id is the row index. Handled groups return true and unknown groups defer to the
	 * superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		boolean result;
       	int id = menuItem.getItemId();
       	if (id != -1) {
       		result = true;
	    	switch (menuItem.getGroupId()) {
	    		// Sound entries first need permission to write system settings; with it the
	    		// storage-permission step runs at once, without it the user is asked and the
	    		// request resumes in onActivityResult.
	    		case 1: {
	    			if (ringtoneMenuEnabled) {
		    			if (canWriteSettings()) {
		    				setRingtoneWithPermission(1, id);
		    			} else {
			    			requestWriteSettingsPermission(1, id);
		    			}
	    			}
	    			break;
	    		}
	    		case 2: {
	    			if (notificationMenuEnabled) {
		    			if (canWriteSettings()) {
		    				setRingtoneWithPermission(2, id);
		    			} else {
			    			requestWriteSettingsPermission(2, id);
		    			}
	    			}
	    			break;
	    		}
	    		case 3: {
	    			if (alarmMenuEnabled) {
		    			if (canWriteSettings()) {
		    				setRingtoneWithPermission(3, id);
		    			} else {
			    			requestWriteSettingsPermission(3, id);
		    			}
	    			}
	    			break;
	    		}
	    		// Shares describeTrack for the row, falling back to the fallbackTextId text when
	    		// the description is empty; a missing playlist or item shows an error toast
	    		// instead.
	    		case 4: {
	    			if (shareMenuEnabled) {
	        			Intent sharingIntent = null;
	        			
	        			if (playlist != null) {
	        				AudioItem item = playlist.getItem(id);
	        				if (item != null) {
	        					String message = describeTrack(item);
		        				if (message.length() == 0) {
		        					message = getString(R.string.listening_to,
		        						NowPlayingHelper.getText(this, fallbackTextId));
		        				}
			        			sharingIntent = new Intent(Intent.ACTION_SEND);
			        			sharingIntent.setType("text/plain");
			        			sharingIntent.putExtra(Intent.EXTRA_TEXT, message);
	        				} else {
			            		Toast.makeText(this, R.string.error_could_not_get_selected_item,
			            			Toast.LENGTH_LONG).show();
	        				}
	        			} else {
		            		Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	        			}
	        			
	        			if (sharingIntent != null) {
	        				startActivity(sharingIntent);
	        			}
	    			}
	    			break;
	    		}
	    		// Records the row's item and shows dialog 3, whose onPrepareDialog starts the
	    		// lookup.
	    		case 6: {
	    			if (playlist != null) {
	    				AudioItem item = playlist.getItem(id);
	    				if (item != null) {
	    					item.streamType.isLiveStream();
	    					trackInfoItem = item;
	    					showDialog(3);
	    				}
	    			}
	    			break;
	    		}
	    		// Downloads the row with autoplay, through the bound cache service or, when
	    		// unbound, by starting its DOWNLOAD action; non-downloadable items and live
	    		// streams are skipped. The inner break leaves the switch early with the same
	    		// result.
	    		case 11: {
	    			if (playlist != null) {
	    				AudioItem item = playlist.getItem(id);
	    				if (item != null) {
	    					if (item.isDownloadable()) {
		    					if (!item.streamType.isLiveStream()) {
	    							if (cacheService != null) {
	    	    						cacheService.download(item.url, false, true);
	    							} else {
		    					        Intent intent = new Intent("com.mivorio.dev710560.app762733.AudioCache.action.DOWNLOAD",
		    					        	null, getApplicationContext(), AudioCacheService.class);
		    					        intent.putExtra("com.mivorio.dev710560.app762733.extra.FROM_URI", item.url);
		    					        intent.putExtra("com.mivorio.dev710560.app762733.extra.AUTOPLAY", true);
		    					        startService(intent);
	    							}
	    				        	getEventName();
	    				        	getActivityTitleForAnalytics();
	    							break;
		    					}
	    					}
	    				}
	    			}
	    			break;
	    		}
	    		// Same as group 11 but with autoplay off.
	    		case 12: {
	    			if (playlist != null) {
	    				AudioItem item = playlist.getItem(id);
	    				if (item != null) {
	    					if (item.isDownloadable()) {
		    					if (!item.streamType.isLiveStream()) {
	    							if (cacheService != null) {
	    	    						cacheService.download(item.url, false, false);
	    							} else {
		    					        Intent intent = new Intent("com.mivorio.dev710560.app762733.AudioCache.action.DOWNLOAD",
		    					        	null, getApplicationContext(), AudioCacheService.class);
		    					        intent.putExtra("com.mivorio.dev710560.app762733.extra.FROM_URI", item.url);
		    					        intent.putExtra("com.mivorio.dev710560.app762733.extra.AUTOPLAY", false);
		    					        startService(intent);
	    							}
		    				        break;
		    					}
	    					}
	    				}
	    			}
	    			break;
	    		}
	    		// Cancelling a download needs a bound cache service; otherwise nothing happens.
	    		case 13: {
	    			if (playlist != null && cacheService != null) {
		    			AudioItem item = playlist.getItem(id);
		    			if (item != null) {
		    				cacheService.cancelDownload(item.url);
		    			}
	    			}
	            	break;
	    		}
	    		// Groups 14 and 15 both start playback of the row.
	    		case 14: {
	    	    	playTrack(id);
		        	getEventName();
		        	getActivityTitleForAnalytics();
	    			break;
	    		}
	    		case 15: {
	    			// Yes, same as 14 just now.
	    	    	playTrack(id);
		        	getEventName();
		        	getActivityTitleForAnalytics();
	    			break;
	    		}
	    		// Pauses only when the service holds this playlist and the row is its current
	    		// track.
	    		case 16: {
	    			if (audioService != null) {
	    				if (playlist != null) {
	    					if (playlist.isSamePlaylist(audioService.getPlaylist())) {
		    					if (playlist.isCurrentIndex(id)) {
									audioService.startIndex = 0;
									audioService.setAutoPlay(false);
									Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
									startService(intent);
		    					}
	    					}
	    				}
	    			}
	    			break;
	    		}
	    		// Stops under the same condition as group 16.
	    		case 17: {
	    			if (audioService != null) {
	    				if (playlist != null) {
	    					if (playlist.isSamePlaylist(audioService.getPlaylist())) {
		    					if (playlist.isCurrentIndex(id)) {
									audioService.startIndex = 0;
									audioService.setAutoPlay(false);
									Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
									startService(intent);
		    					}
	    					}
	    				}
	    			}
	    			break;
	    		}
	    		// Resets the row's saved position to 0: the service seeks when the row is current
	    		// in its playlist, and the cache service records 0 for the row's media URI. The
	    		// list is redrawn only when one of these happened.
	    		case 18: {
	    			if (audioService != null) {
	    				if (playlist != null) {
	    					boolean done = false;
	    					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
		    					audioService.startIndex = 0;
		    					audioService.setAutoPlay(false);
		    					audioService.seekTo(0);
		    					if (cacheService != null) {
		    						cacheService.putInt(playlist.getMediaUri(id), 0);
		    					}
		    					done = true;
	    					} else if (cacheService != null){
	    						cacheService.putInt(playlist.getMediaUri(id), 0);
								done = true;
	    					}
	    					if (done) {
	    						RecyclerView.Adapter adapter = recyclerView.getAdapter();
	    						if (adapter != null) {
	    							adapter.notifyDataSetChanged();
	    						}
	    					}
	    				}
	    			}
	    			break;
	    		}
	    		// Deletes the row's cached file through the bound service, or by starting its
	    		// DELETE action when unbound.
	    		case 19: {
	    			if (playlist != null) {
	    				AudioItem item = playlist.getItem(id);
	    				if (item != null) {
	    					if (cacheService != null) {
	    						cacheService.deleteCachedFile(item.url);
	    					} else {
		    			        Intent intent = new Intent("com.mivorio.dev710560.app762733.AudioCache.action.DELETE",
		    			        	null, getApplicationContext(), AudioCacheService.class);
		    			        intent.putExtra("com.mivorio.dev710560.app762733.extra.FROM_URI", item.url);
		    		        	startService(intent);
	    					}
	    				}
	    			}
	    			break;
	    		}
	    		default: {
		        	result = super.onContextItemSelected(menuItem);
		        	break;
	    		}
	    	}
       	} else {
       		result = super.onContextItemSelected(menuItem);
       	}
        return result;
	}

	/**
	 * Returns "audio_event", the lowercased type name with a suffix.
	 */
	private static String getEventName () {
		return "Audio".toLowerCase() + "_event";
	}

	// Builds the share text for a track: title, details and, if visible, its URI.
	private String describeTrack (AudioItem item) {
		// Title "Song", artist "A", year "1999" gives "Song (A, 1999)", followed by a space and
		// the URI when it is visible. Without a title the URI alone is used, and a non-empty
		// result is wrapped in the listening_to string; otherwise an empty string is returned.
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
				// Details are joined with ", " in artist, album, year order, so artist "A" with
				// album "B" and no year gives "Song (A, B)", and album "B" alone gives "Song (B)".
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
					} else if (hasAlbum) {
						details = details + album;
						if (hasYear) {
							details = details + ", " + year;
						}
					} else if (hasYear) {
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
			} else {
				String uri = item.url;
				if (uri != null && uri.length() > 0) {
					text = item.url;
				} else {
					text = "";
				}
			}
		} else {
			text = "";
		}
		return text.length() > 0 ? getString(R.string.listening_to, text) : "";
	}

	/**
	 * Accepts the setAsSound codes 1, 2 and 4; the alarm menu code 3 is translated to 4 before
	 * reaching here, and any other value throws.
	 */
	private String getSoundTypeName (int type) {
		String name;
		switch (type) {
			case 1: {
				name = getString(R.string.ringtone);
				break;
			}
			case 2: {
				name = getString(R.string.notification_sound);
				break;
			}
			case 4: {
				name = getString(R.string.alarm_sound);
				break;
			}
			default: {
				throw new IllegalArgumentException("Invalid type: " + type);
			}
		}
		return name;
	}

	/**
	 * Records the menu type (1 to 3) and row, then without storage permission either explains and
	 * asks, or asks directly, with the type as request code answered in
	 * onRequestPermissionsResult. With permission it maps 3 to 4, calls setAsSound at once and
	 * clears the pending values.
	 */
	private void setRingtoneWithPermission (int type, int itemIndex) {
		pendingRingtoneType = type;
		pendingItemIndex = itemIndex;
		if (ContextCompat.checkSelfPermission(this,
			Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
			PackageManager.PERMISSION_GRANTED) {
			
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Show an explanation, then request the permission if the user agrees.
				showChoiceDialog(
					getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick (DialogInterface dialog, int which) {
							switch (which) {
								case DialogInterface.BUTTON_POSITIVE: {
									// Uses the pending type held at click time as request code,
									// which still equals type unless another request replaced it
									// meanwhile.
									ActivityCompat.requestPermissions(Audio277794.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingRingtoneType);
									break;
								}
								case DialogInterface.BUTTON_NEGATIVE: {
					    			pendingRingtoneType = -1;
					    			pendingItemIndex = -1;
									break;
								}
								default: {
					    			pendingRingtoneType = -1;
					    			pendingItemIndex = -1;
									break;
								}
							}
						}
					},
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel (DialogInterface dialog) {
			    			pendingRingtoneType = -1;
			    			pendingItemIndex = -1;
						}
					}
				);
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					type);
			}
		} else {
			switch (type) {
				case 1: {
					setAsSound(itemIndex, 1);
					break;
				}
				case 2: {
					setAsSound(itemIndex, 2);
					break;
				}
				case 3: {
					setAsSound(itemIndex, 4);
					break;
				}
				default: {
					break;
				}
			}
			pendingRingtoneType = -1;
			pendingItemIndex = -1;
		}
	}

	/**
	 * Records the pending request and asks the user; OK opens the system write-settings screen for
	 * this app's package with request code 50, while Cancel, back or any other button clears the
	 * pending values.
	 */
	private void requestWriteSettingsPermission (int type, int itemIndex) {
		pendingRingtoneType = type;
		pendingItemIndex = itemIndex;
		showChoiceDialog(
			getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick (DialogInterface dialog, int which) {
					switch (which) {
						case DialogInterface.BUTTON_NEGATIVE: {
			    			pendingRingtoneType = -1;
			    			pendingItemIndex = -1;
							break;
						}
						case DialogInterface.BUTTON_POSITIVE: {
							Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
							intent.setData(Uri.parse("package:com.mivorio.dev710560.app762733"));
							startActivityForResult(intent, 50);
							break;
						}
						default: {
			    			pendingRingtoneType = -1;
			    			pendingItemIndex = -1;
							break;
						}
					}
				}
			},
			new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel (DialogInterface dialog) {
	    			pendingRingtoneType = -1;
	    			pendingItemIndex = -1;
				}
			}
		);
	}
	
	/**
	 * Clears the task state at once on the caller's thread, then on the main handler removes the
	 * progress dialog, builds the title and stream text, blanks artist, album and year, takes the
	 * item's description, resets the scroll and shows dialog 2.
	 */
	void showTrackInfo (final AudioItem item, final TrackInfoResult trackInfo) {
		trackInfoTask = null;
		trackInfoItem = null;
		if (handler != null) {
			handler.post(
				new Runnable() {
					@Override
					public void run () {
						removeDialog(3);
						
						String lineSeparator = System.getProperty("line.separator");
						// TrackInfoResult.empty() is compared by reference, so only the exact instance
						// it returns counts as empty.
						if (trackInfo != null && trackInfo != TrackInfoResult.empty()) {
							// A song title is appended after a blank line, so item "Radio" with
							// song "X" gives "Radio", an empty line, then "X".
							if (trackInfo.getSongTitle().length() > 0) {
								trackInfoTitle = item.title + lineSeparator
									+ lineSeparator + trackInfo.getSongTitle();
							} else {
								trackInfoTitle = item.title;
							}
							
							// A non-zero streamStatus shows the online string, followed by one
							// line each for current and unique listeners, peak, maximum and
							// bitrate.
							trackInfoShoutcast = (trackInfo.streamStatus != 0 ?
									getString(R.string.metadata_status_online) :
									getString(R.string.metadata_status_offline))
								+ lineSeparator
								+ getString(R.string.metadata_current_listeners,
										trackInfo.currentListeners, trackInfo.uniqueListeners)
									+ lineSeparator
								+ getString(R.string.metadata_peak_listeners,
										trackInfo.peakListeners)
									+ lineSeparator
								+ getString(R.string.metadata_max_listeners,
										trackInfo.maxListeners)
									+ lineSeparator
								+ getString(R.string.metadata_bitrate,
										trackInfo.bitrate);
						} else {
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
				}
			);
		}
		
	}

	// Brings a freshly loaded playlist in line with the one the service is playing.
	private void syncWithServicePlaylist (Playlist newPlaylist) {
		// Without a service or a new playlist nothing happens. When the service holds a different
		// playlist, it keeps it and the method returns early; when it holds another instance of
		// the same playlist, the new one's current index is realigned; otherwise only the player
		// state is copied before the new playlist is handed to the service.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.isLoggingEnabled();
				// Callers assign playlist to the new list first, so this compares the service's
				// list with the new instance.
				if (!servicePlaylist.isSameInstance(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					// The service's index is kept only if it still points at the service's current
					// item; otherwise the item is searched in the new list, first as an item and
					// then by URI. For example a current item moved from index 4 to 2 is found at
					// 2.
					if (index == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.url);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The player state is copied only when the service holds a playlist.
				newPlaylist.playerState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}
	
	/**
	 * Looks up the seek bar on each call and enables it only while the service plays this
	 * playlist. With a current track it sets the max and labels from duration and position,
	 * showing 0:00 for -1 values, schedules progressUpdater while playing, installs the drag
	 * listener and updates the buttons.
	 */
	private void updateSeekBar () {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && (isPlayingThisPlaylist())) {
				seekBar.setEnabled(true);
				
				if (audioService.hasCurrentTrack()) {
					// Get the current track duration.
					seekBar.setMax(audioService.getDuration());
					
					// The title is set only when the cached title view was dropped, as in onStop
					// and playTrack.
					if (trackTitleView == null) {
						setTrackTitle(audioService.getCurrentTrackTitle());
					}
					int position = audioService.getCurrentPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTime(TimeFormatter.format(duration));
					} else {
						setTotalTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					// Not prepared.
					seekBar.setProgress(0);
				}
				
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
			        public void onStartTrackingTouch(SeekBar s) {
					}
					@Override
			        public void onProgressChanged(SeekBar s, int progress, boolean fromUser) {
						// Only user drags seek; setProgress calls from the updater and broadcasts
						// report fromUser false, so they do not seek back into the service.
						if (fromUser) {
							if (audioService != null) {
					    		if (isPlayingThisPlaylist()) {
									audioService.seekTo(progress);
					    		}
								setCurrentTime(TimeFormatter.format(progress));
							}
						}
					}
					@Override
					public void onStopTrackingTouch(SeekBar s) {
					}
				});
				
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
		
	}
	
	/**
	 * True only when a service and a playlist exist and the service's playlist counts as the same
	 * playlist.
	 */
	private boolean isPlayingThisPlaylist () {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}
	
	/**
	 * Redraws position once per second and reposts itself only while the service plays; it stops
	 * when playback pauses, the service is gone or seekBar is nulled in onStop.
	 */
	private Runnable progressUpdater =
		new Runnable() {
        	@Override
			public void run () {
        		if (audioService != null) {
        			if (seekBar != null) {
        				int position = audioService.getCurrentPosition();
		        		if (position != -1) {
		    				seekBar.setProgress(position);
			        		setCurrentTime(TimeFormatter.format(position));
		        		} else {
				    		seekBar.setProgress(position);
			        		setCurrentTime("0:00");
		        		}
		        		if (audioService.isPlaying()) {
		        			seekBar.postDelayed(progressUpdater, 1000);
		        		}
	        		} else {
	        			isVerbose();
	        		}
        		}
        	}
		};
	
	/**
	 * Sets the mode on the local playlist and on the service's playlist, reshuffling each when
	 * turning shuffle on; the service's list is reshuffled only when it is a separate instance, so
	 * a shared list is not shuffled twice. Turning shuffle off calls no reordering method here.
	 */
	private void setPlaylistMode (Playlist.ShuffleMode shuffleMode, String toastMessage) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist currentPlaylist = null;
		if (audioService != null) {
			currentPlaylist = audioService.getPlaylist();
		}
		if (currentPlaylist != null) {
			currentPlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist == null || !currentPlaylist.isSameInstance(playlist)) {
					currentPlaylist.shuffle();
				}
			}
		}
		
		updateShuffleIndicator(shuffleMode);
		
		SharedPreferences settings = getSharedPreferences("com.mivorio.dev710560.app762733.AudioActivity", MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}
	
	/**
	 * Both time setters look their view up once and reuse it; a missing view makes them do
	 * nothing.
	 */
	private void setTotalTime (String text) {
    	if (totalTimeView == null) {
    		totalTimeView = (TextView) findViewById(R.id.time_total);
    	}
    	if (totalTimeView != null) {
    		totalTimeView.setText(text);
    	}
	}
	
	private void setCurrentTime (String text) {
    	if (currentTimeView == null) {
    		currentTimeView = (TextView) findViewById(R.id.time_current);
    	}
    	if (currentTimeView != null) {
    		currentTimeView.setText(text);
    	}
	}
	
	/**
	 * Also records the text in statusText, which is saved in the bundle and compared with no_track
	 * when playback stops.
	 */
	private void setTrackTitle (String text) {
		statusText = text;
    	if (trackTitleView == null) {
    		trackTitleView = (TextView) findViewById(R.id.track_title);
    	}
    	if (trackTitleView != null) {
    		trackTitleView.setText(text);
    	}
	}
	
	/**
	 * The same click listener serves both buttons, so callers tell them apart by the which
	 * argument.
	 */
	private void showChoiceDialog (String message,
		DialogInterface.OnClickListener onClickListener,
		DialogInterface.OnCancelListener onCancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(message)
            .setPositiveButton(android.R.string.ok, onClickListener)
            .setNegativeButton(android.R.string.cancel, onClickListener)
			.setOnCancelListener(onCancelListener)
			.create()
			.show();
	}

	/**
	 * With a refresh item in the menu, its action view becomes the progress layout; without one,
	 * the request is remembered for onCreateOptionsMenu.
	 */
	private void startRefreshSpinner () {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * Restores the plain refresh item and clears any remembered request.
	 */
	private void stopRefreshSpinner () {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
		startProgressWhenReady = false;
	}
	
	public class SetRingtoneReceiver
		extends BroadcastReceiver {
		 @Override
		 public void onReceive(Context context, Intent intent) {
			 String action = intent.getAction();
			 if ("com.mivorio.dev710560.app762733.SetRingtoneService.RINGTONE_SET".equals(action)) {
			 } else if ("com.mivorio.dev710560.app762733.SetRingtoneService.ERROR".equals(action)) {
			 }
		 }
	}
	
	/**
	 * Loaded and expanded playlists are adopted from the manager's static slot with the stored
	 * modes, reconciled with the service and shown. A failed load leads to an expand, and an
	 * expand error stops the spinner.
	 */
	public class PlaylistManagerReceiver
		extends BroadcastReceiver {
		 @Override
		 public void onReceive(Context context, Intent intent) {
			 String action = intent.getAction();
			 if ("com.mivorio.dev710560.app762733.Audio277794.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the swap, so it compares against the old playlist: true when the
				// service holds no playlist or holds the old one.
				boolean syncPlaylist = audioService != null && (audioService.getPlaylist() == null
					|| audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode mode = getRepeatMode();
				Playlist.ShuffleMode playlistMode = getShuffleMode();
				Playlist newPlaylist = Audio277794_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = mode;
					playlist.shuffleMode = playlistMode;
					syncWithServicePlaylist(playlist);
					refreshList();
					
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					
					// The adopted list is saved back through the manager right after loading.
					savePlaylist();
					
					if (syncPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					
					canControlPlayer();
					updateSeekBar();
					isVerbose();
					
					// A service paused on this playlist starts the blinking time display.
					if (audioService != null &&
						isPlayingThisPlaylist() &&
						audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						if (blinkController != null) {
							blinkController.start();
						}
					}
					
					isAutoplayEnabled();
		    	}
			 } else if ("com.mivorio.dev710560.app762733.Audio277794.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				 requestPlaylistExpand();
			 } else if ("com.mivorio.dev710560.app762733.Audio277794.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean syncPlaylist = audioService != null && (audioService.getPlaylist() == null
					|| audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio277794_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncWithServicePlaylist(playlist);
		    		
					refreshList();
					
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					
					if (syncPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					
					isAutoplayEnabled();
		    	}
				// The spinner stops even when the manager has no playlist to hand over.
				stopRefreshSpinner();
			 } else if ("com.mivorio.dev710560.app762733.Audio277794.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				 // Nothing to do.
			 } else if ("com.mivorio.dev710560.app762733.Audio277794.PlaylistManager.broadcast.ERROR".equals(action)) {
				 String status = intent.getStringExtra("com.mivorio.dev710560.app762733.PlaylistManager.extra.STATUS");
				 if (status != null) {
			        	// valueOf throws for a status name that is not a PlaylistStatus.
			        	PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
			        	switch (playlistStatus) {
			        		case ERROR_EXPANDING: {
			        			stopRefreshSpinner();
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
	 * Runs its loop on a background thread against the activity's fields, copied once at its
	 * start; activity must be assigned before execute. It returns true when any cache entry
	 * changed, and onPostExecute then redraws the list unless the task was cancelled.
	 */
	final class CacheSyncTask
		extends AsyncTask<Object, Void, Boolean> {
		
		Audio277794 activity;
		
		@Override
		protected Boolean doInBackground (final Object... params) {
			boolean rebuild;
			final Playlist playlist = activity.playlist;
			final AudioService audioService = activity.audioService;
			final AudioCacheService cacheService = activity.cacheService;
			// Both a playlist and a bound cache service are needed; otherwise nothing changes and
			// false is returned.
			if (playlist != null && cacheService != null) {
				boolean trimEnabled = CachePreferences.isCacheEnabled();
				boolean downloadEnabled = CachePreferences.isAutoDownloadEnabled();
				
				if (audioService != null) {
					boolean servicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					// When the service is not on this playlist, AudioItem.empty() is used as the
					// comparison item.
					AudioItem currentItem = servicePlaylist ? audioService.getCurrentItem() : AudioItem.empty();
				
					int trackCount = playlist.size();
					rebuild = false;
					for (int i = 0; i < trackCount && !isCancelled(); ++i) {
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String uri = item.url;
							boolean currentTrack = item.isSameTrack(currentItem);
							if (cacheService.hasItem(uri)) {
								CacheItem cache = cacheService.getItem(uri);
								// Keep the file only while trimming is on and the file still exists.
								if (cache.downloaded && !(trimEnabled && activity.isCachedFilePresent(uri))) {
									cacheService.putBoolean(uri, false);
									
									rebuild = true;
								}
								
								CacheItem.CacheItemState state = cache.state;
								// Queued entries are downloaded only while auto-download is on and
								// the item is downloadable and not a live stream.
								if (downloadEnabled && state == CacheItem.CacheItemState.QUEUED) {
									if (item.isDownloadable()) {
										if (!item.streamType.isLiveStream()) {
											cacheService.download(item.url, false, false);
										}
									}
								} else if (state == CacheItem.CacheItemState.PLAYING || state == CacheItem.CacheItemState.STREAMING) {
									if (!servicePlaylist || !currentTrack) {
										cacheService.putItem(uri, CacheItem.CacheItemState.STOPPED);
										
										rebuild = true;
									}
								}
							}
							
							// The current track takes its state from the service, STREAMING,
							// PLAYING or PAUSED; each write sets rebuild even when the state was
							// already the same, so a playing track always causes a redraw.
							if (servicePlaylist) {
								if (currentTrack) {
									if (audioService.isPlaying()) {
										if (audioService.isStreaming()) {
											cacheService.putItem(uri, CacheItem.CacheItemState.STREAMING);
											rebuild = true;
										} else {
											cacheService.putItem(uri, CacheItem.CacheItemState.PLAYING);
											rebuild = true;
										}
									} else if (audioService.isPaused()) {
										cacheService.putItem(uri, CacheItem.CacheItemState.PAUSED);
										rebuild = true;
									}
								}
							}
						}
					}
				} else {
					// Without a player service only the downloaded flags are checked.
					int trackCount = playlist.size();
					rebuild = false;
					for (int i = 0; i < trackCount && !isCancelled(); ++i) {
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String uri = item.url;
							if (cacheService.hasItem(uri)
								&& cacheService.getItem(uri).downloaded
								&& !(trimEnabled && activity.isCachedFilePresent(uri))) {
								cacheService.putBoolean(uri, false);
								rebuild = true;
							}
						}
					}
				}
			} else {
				if (playlist != null) {
					AudioCacheService service = cacheService;
				}
				rebuild = false;
			}
			return new Boolean(rebuild);
		}
		
		@Override
		protected void onCancelled () {
		}

		@Override
		protected void onPostExecute (Boolean result) {
			// A cancelled task never redraws, so a newer task started from a broadcast or
			// connection decides the list state.
			if (!isCancelled()) {
				if (result) {
					if (activity.recyclerView != null) {
						RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}
	}
	
	private AudioCache pendingLoader;
	private CacheSyncTask cacheUpdateTask;
	private SetRingtoneReceiver ringtoneReceiver;
	/**
	 * -1 in the pending type and row means no sound request is waiting for a permission answer.
	 */
	private int pendingRingtoneType = -1;
	private int pendingItemIndex = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private int swatchColor;
	private Toast toast = null;
	/**
	 * Replaced by applyThemeColors when a toolbar color or toolbar theme is available.
	 */
	private int activeColor = 0xdfffffff;
	private int inactiveColor = 0xdfffffff;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private String statusText;
	private ImageButton playButton;
	private ImageButton pauseButton;
	int fallbackTextId = -1;
	private boolean ringtoneMenuEnabled = false;
	private boolean notificationMenuEnabled = false;
	private boolean alarmMenuEnabled = false;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;
	private boolean timeVisible = false;
	private boolean cacheBound;
	/**
	 * Set when a bind is issued and cleared in onStop, guarding onStart against binding twice.
	 */
	private boolean serviceBindRequested = false;
	private PlaylistManagerReceiver playlistReceiver;
	
	private int displayRotation = -1;

	/**
	 * Created with the activity on the main thread, so posted runnables run on the main looper.
	 */
	private final Handler handler = new Handler();

	@Override
	protected boolean getHandleCustomWindowColor () {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled () {
		return true;
	}
	
	/**
	 * Before API 23 (M) there is no runtime check for writing system settings, so true is
	 * returned.
	 */
	private boolean canWriteSettings () {
		boolean result;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
	        result = Settings.System.canWrite(this);
		} else {
			result = true;
		}
		return result;
	}
	
	/**
	 * SHUFFLE only recolors the button and keeps its current image; other modes restore the plain
	 * shuffle icon in the inactive color.
	 */
	private void updateShuffleIndicator (Playlist.ShuffleMode shuffleMode) {
		ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			switch (shuffleMode) {
				case SEQUENTIAL: {
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case SHUFFLE: {
					button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				default: {
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	/**
	 * ONE_TRACK uses the repeat-one icon; for ALL_TRACKS the later SRC_IN filter replaces the
	 * primary-color filter, so the icon is tinted with activeColor.
	 */
	private void updateRepeatIndicator (Playlist.RepeatMode repeatMode) {
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			switch (repeatMode) {
				case OFF: {
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case ONE_TRACK: {
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case ALL_TRACKS: {
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				default: {
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}
	
	private static boolean canControlPlayer () {
		return true;
	}

	private static boolean isNowPlayingTextEnabled () {
		return true;
	}

	private static boolean isVerbose () {
		return false;
	}

	private static boolean isAutoplayEnabled () {
		return false;
	}

	/**
	 * True only when the cache service's stored string for the URI names an existing file;
	 * CacheSyncTask calls it from its background thread.
	 */
	private boolean isCachedFilePresent (String uri) {
		return cacheService != null && uri != null && uri.length() > 0
			&& new File(cacheService.getStringValue(uri)).exists();
	}
	
	/**
	 * One Toast is reused, so a quick second message replaces the text instead of queueing behind
	 * the first.
	 */
	private void showToast (String message) {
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
	 * False for null or for the URI stored in lastBadHtml; true for any other URI.
	 */
	private boolean isNewHtml(String html) {
		return html != null && !html.equals(lastBadHtml);
	}
	
	/**
	 * Pause is shown only when playing and the service is on this playlist; in every other case
	 * play is shown.
	 */
	private void updatePlayPauseButtons (boolean playing) {
		boolean show = (playing && isPlayingThisPlaylist());
    	if (playButton == null) {
	    	playButton = (ImageButton) findViewById(R.id.play);
	    }
	    if (playButton != null) {
	    	if (show) {
	        	playButton.setVisibility(View.GONE);
	    	} else {
	        	playButton.setVisibility(View.VISIBLE);
	    	}
	    }
	    
    	if (pauseButton == null) {
	    	pauseButton = (ImageButton) findViewById(R.id.pause);
	    }
	    if (pauseButton != null) {
	    	if (show) {
	    		pauseButton.setVisibility(View.VISIBLE);
	    	} else {
	    		pauseButton.setVisibility(View.GONE);
	    	}
	    }
	}
	
	/**
	 * activeColor comes from toolbarColor, or from the toolbar theme's primary color when it is
	 * -1; inactiveColor is a tint derived from it when the theme resolves. Transport controls and
	 * time texts get activeColor, the two indicators start with inactiveColor until their update
	 * methods recolor them.
	 */
	private void applyThemeColors (int toolbarColor) {
		if (toolbarColor == -1) {
			int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
			}
		} else {
			activeColor = toolbarColor;
		}
		inactiveColor = activeColor;
		int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			inactiveColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, toolbarTheme), activeColor);
		}
		
		ImageView icon = (ImageView) findViewById(R.id.play);
		if (icon != null) {
			icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		icon = (ImageView) findViewById(R.id.pause);
		if (icon != null) {
			icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView statusText = (TextView) findViewById(R.id.track_title);
		if (statusText != null) {
			statusText.setTextColor(activeColor);
		}
		TextView timeText = (TextView) findViewById(R.id.time_current);
		if (timeText != null) {
			timeText.setTextColor(activeColor);
		}
		icon = (ImageView) findViewById(R.id.prev);
		if (icon != null) {
			icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		icon = (ImageView) findViewById(R.id.next);
		if (icon != null) {
			icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		icon = (ImageView) findViewById(R.id.indicator_shuffle);
		if (icon != null) {
			icon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		icon = (ImageView) findViewById(R.id.indicator_repeat);
		if (icon != null) {
			icon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalText = (TextView) findViewById(R.id.time_total);
		if (totalText != null) {
			totalText.setTextColor(activeColor);
		}
	}

	/**
	 * Needs mounted external storage, a playlist and a valid row; live streams are refused, and so
	 * are ringtones on a device without phone service. Otherwise it starts SetRingtoneService with
	 * the item, the audio folder and type 1, 2 or 4.
	 */
	private void setAsSound (int itemIndex, int type) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(itemIndex)) {
					item = playlist.getItem(itemIndex);
				}
				if (item != null) {
					if (item.streamType.isLiveStream()) {
						Toast.makeText(this,
							getString(R.string.unable_to_set_live_stream,
								getSoundTypeName(type)),
							Toast.LENGTH_LONG).show();
					} else {
						if (!hasPhoneService() && type == 1) {
							Toast.makeText(this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
						} else {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.mivorio.dev710560.app762733.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.mivorio.dev710560.app762733.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
							intent.putExtra("com.mivorio.dev710560.app762733.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						}
					}
				} else {
					Toast.makeText(this,
						R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this,
					R.string.error_no_playlist,
					Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this,
				getString(R.string.unable_to_set_no_external_storage,
				getSoundTypeName(type)),
					Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE means none.
	 */
	private boolean hasPhoneService () {
		TelephonyManager manager = (TelephonyManager)
			getSystemService(Context.TELEPHONY_SERVICE);
		return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
	
	public class AudioCacheServiceReceiver
		extends BroadcastReceiver {
		 @Override
		 public void onReceive(Context context, Intent intent) {
			 isAutoplayEnabled();
		 }
	}
	
	/**
	 * On connection it takes the service from the binder's reference, refreshes the bar, starts
	 * blinking when paused and reconciles playlists: a non-empty service list of the same playlist
	 * replaces the local one so both share one instance, and an empty service list receives the
	 * local one.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected (ComponentName className, IBinder serviceBinder) {
			ServiceBinder binder = (ServiceBinder) serviceBinder;
			// Get service
			audioService = (AudioService) binder.serviceReference.get();
			serviceBound = true;
			
			updateSeekBar();
			isVerbose();
			
			if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				if (blinkController != null) {
					blinkController.start();
				}
			}
			
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSamePlaylist(servicePlaylist)) {
						// Adopting the service's instance means later index and mode changes apply
						// to the list the service is playing.
						playlist = servicePlaylist;
						audioService.startIndex = 0;
						audioService.setAutoPlay(isAutoplayEnabled());
						isAutoplayEnabled();
						
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(isAutoplayEnabled());
				}
				isAutoplayEnabled();
				if (needsSync) {
					playTrack(0);
		    		needsSync = false;
				}
			}
			
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}
	
		@Override
		public void onServiceDisconnected (ComponentName arg0) {
			serviceBound = false;
		}
		
	};
	
	/**
	 * On connection it switches the service to this activity's cache file and restarts the cache
	 * sync; on disconnect the service reference and pending loader are dropped.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected (ComponentName className, IBinder serviceBinder) {
			ServiceBinder binder = (ServiceBinder) serviceBinder;
			// Get service
			cacheService = (AudioCacheService) binder.serviceReference.get();
			cacheBound = true;

			cacheService.switchCache("Audio277794_cache.dat");

			// Any older sync task is cancelled so only the newest one redraws the list.
			if (cacheUpdateTask != null) {
				cacheUpdateTask.cancel(true);
			}
			cacheUpdateTask = new CacheSyncTask();
			cacheUpdateTask.activity = Audio277794.this;
			cacheUpdateTask.execute();
			isAutoplayEnabled();
	    }
	
		@Override
		public void onServiceDisconnected (ComponentName arg0) {
			cacheBound = false;
			cacheService = null;
			pendingLoader = null;
			isAutoplayEnabled();
		}
		
	};

	/**
	 * Sets the local index, reads the row from the adapter and, with a service, hands over the
	 * playlist and starts the play action at that index. Without a bound service the same play
	 * intent is used to bind; with one the seek bar is refreshed.
	 */
	private void playTrack (int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null) {
			item = (AudioItem) adapter.getItem(index);
		}
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev710560.app762733.extra.TRACK_INDEX", index);
			startService(intent);
			// Dropping the cached title view makes updateSeekBar set the new track's title.
			trackTitleView = null;
			if (!serviceBound) {
				serviceBindRequested = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}
	
	private AudioServiceReceiver audioServiceReceiver;
	public class AudioServiceReceiver
		extends BroadcastReceiver {
		 @Override
		 public void onReceive(Context context, Intent intent) {
			 String action = intent.getAction();
			// Broadcasts are ignored unless the service plays this playlist.
			if (isPlayingThisPlaylist()) {
				 if ("com.mivorio.dev710560.app762733.broadcast.STATE_CHANGED".equals(action)) {
					 String stateName = intent.getStringExtra("com.mivorio.dev710560.app762733.extra.STATE");
					 intent.getIntExtra("com.mivorio.dev710560.app762733.extra.PLAYER_TYPE", 0);
					 AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
					 // Preparing and Playing show pause and stop the blink; Stopped resets the bar
					 // and shows play; Paused shows play and starts blinking. After any state the
					 // list is redrawn and a new cache sync replaces the old one.
					 switch (state) {
						 case Preparing: {
							if (audioService != null) {
								setTrackTitle(audioService.getCurrentTrackTitle());
							}
					    	updatePlayPauseButtons(true);
					    	if (blinkController != null && currentTimeView != null) {
					    		blinkController.stop();
					    		currentTimeView.setVisibility(View.VISIBLE);
					    	}
							if (seekBar != null) {
					    		seekBar.setProgress(0);
							}
							setCurrentTime("0:00");
							break;
						 }
						 case Stopped: {
					    	// onStop nulls seekBar, so it is looked up again here.
					    	if (seekBar == null) {
					    		seekBar = (SeekBar) findViewById(R.id.seekbar);
					    	}
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTime("0:00");
					    	updatePlayPauseButtons(false);
					    	if (blinkController != null && currentTimeView != null) {
					    		blinkController.stop();
					    		currentTimeView.setVisibility(View.VISIBLE);
					    	}
					    	// After a stop the title is cleared, unless it already shows the
					    	// no_track text.
					    	if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
					    		setTrackTitle("");
					    	}
					    	break;
						 }
						 case Playing: {
							canControlPlayer();
							updateSeekBar();
					    	updatePlayPauseButtons(true);
					    	if (blinkController != null && currentTimeView != null) {
					    		blinkController.stop();
					    		currentTimeView.setVisibility(View.VISIBLE);
					    	}
							break;
						 }
						 case Paused: {
					    	updatePlayPauseButtons(false);
					    	if (blinkController != null) {
					    		blinkController.start();
					    	}
							break;
						 }
						 default: {
							 break;
						 }
					 }
					 
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}

					if (cacheUpdateTask != null) {
						cacheUpdateTask.cancel(true);
					}
					cacheUpdateTask = new CacheSyncTask();
					cacheUpdateTask.activity = Audio277794.this;
					cacheUpdateTask.execute();
				 } else if ("com.mivorio.dev710560.app762733.broadcast.POSITION_CHANGED".equals(action)) {
						if (seekBar != null) {
							int position = intent.getIntExtra("com.mivorio.dev710560.app762733.extra.SEEK_POSITION", 0);
							seekBar.setProgress(position);
							setCurrentTime(TimeFormatter.format(position));
						} else {
							isVerbose();
						}
				 } else if ("com.mivorio.dev710560.app762733.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					 isNowPlayingTextEnabled();
					 String text = intent.getStringExtra("com.mivorio.dev710560.app762733.extra.NOW_PLAYING_TEXT");
					 // Empty text shows no_track; while the service is stopped, text arriving when
					 // some other status is shown is replaced with an empty title.
					 if (text == null || text.length() == 0) {
						 text = getString(R.string.no_track);
					 } else {
						 if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
							 if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
								 text = "";
							 }
						 }
					 }
					 setTrackTitle(text);
				 } else if ("com.mivorio.dev710560.app762733.broadcast.TRACK_CHANGED".equals(action)) {
				 } else if ("com.mivorio.dev710560.app762733.broadcast.ERROR".equals(action)) {
					 // An error message replaces the track title; a missing message leaves the
					 // title unchanged.
					 String errorMessage = intent.getStringExtra("com.mivorio.dev710560.app762733.extra.ERROR_MESSAGE");
					 if (errorMessage != null) {
						 setTrackTitle(errorMessage);
					 }
				 }
			}
		}
	}
}
