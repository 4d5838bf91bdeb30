/*
 * Runs playlist loading, expanding and saving as background work, one intent at a time, and
 * reports each outcome through broadcasts. onHandleIntent picks the job from the intent action:
 * loadPlaylist, the expansion from resource arrays, or savePlaylist. Each step records a
 * PlaylistStatus both in a field and in shared preferences, so other components can poll it
 * through the static readStatus helpers. The finished playlist is kept in a static field that
 * callers read and replace through the static accessors. Cancellation arrives on the main thread
 * in onStartCommand and reaches the worker through volatile flags on the active loader and
 * expander.
 */
package com.mivorio.dev710560.app762733;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio277823_PlaylistManager extends IntentService {
	
    /**
     * Static, so a playlist loaded or expanded by one service instance outlives it and is what
     * later EXPAND or SAVE requests work on.
     */
    private static Playlist currentPlaylist;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
     * them on the main thread.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;    
    /**
     * Set only by a CANCEL intent; the LOAD path checks it after loading and the EXPAND path
     * before expanding, to report a cancellation instead of a result.
     */
    private volatile boolean cancelled;
	
	public Audio277823_PlaylistManager() { super("Audio277823_PlaylistManager"); }
	
	static Playlist getCurrentPlaylist() { return currentPlaylist; }
	
	static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }
	
	/**
	 * Falls back to UNKNOWN when no status was ever committed; a stored value must be a
	 * PlaylistStatus constant name, since valueOf throws IllegalArgumentException otherwise.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		final PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		final SharedPreferences settings = contextWrapper.getSharedPreferences("com.mivorio.dev710560.app762733.Audio277823.PlaylistManager", 0);
		if (settings != null) {
			if (settings.contains("STATUS")) {
				final String statusString = settings.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				return PlaylistStatus.valueOf(statusString);
			}
		}
		
		return status;
	}	
	
	/**
	 * The field is updated before the synchronous commit, and broadcastError reads the field, so
	 * callers must set the failure status before broadcasting it.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		
		final SharedPreferences settings = getSharedPreferences("com.mivorio.dev710560.app762733.Audio277823.PlaylistManager", 0);
		if (settings != null) {
			final SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * EXPANDING counts as both loading and saving, so either query reports busy while an expansion
	 * runs.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}	
	
	@Override
	public void onCreate() { super.onCreate(); }
	
	@Override
	public void onDestroy() { 
		// A save in progress is left to finish its file write; only a load that is running or
		// pending is marked cancelled.
		if (status != PlaylistStatus.SAVING
				&& playlistLoader != null
				&& (playlistLoader.isRunning() || playlistLoader.isPending())) {
			playlistLoader.loadState = Playlist.PlaylistLoader.LoadState.CANCELLED;	
		}
		
		if (playlistExpander != null
				&& (playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}

		super.onDestroy(); 
	}	
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {    	
		// CANCEL is handled here on the main thread because the worker queue would deliver it only
		// after the current job ends; the flags it sets are polled by that job.
		if (intent != null && "com.mivorio.dev710560.app762733.Audio277823.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;
			
			if (playlistLoader != null) {
				playlistLoader.loadState = Playlist.PlaylistLoader.LoadState.CANCELLED;			
			}
			
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			
			stopSelf();
		}
		
		// The CANCEL intent is still queued by super, and its branch in onHandleIntent does
		// nothing.
		return super.onStartCommand(intent, flags, startId);
	}	

	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		
		final Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			playlistLoader = loader;
			try {
				// The clock is read before the header, so time spent reading does not count toward
				// the file's age.
				final long now = System.currentTimeMillis();
				loader.readHeader(this, filename);		
				// When the loader was cancelled, the status is left as LOADING; when it failed, it
				// becomes ERROR_LOADING.
				if (!loader.isCancelled() && !loader.isFailed()) {
					final long fileAgeMillis = now - loader.timestampMillis;
					// A limit of zero or less turns the age check off and always reads the tracks.
					if (maxAgeMillis > 0) {
		 				// Example: with a limit of 86,400,000 ms, a header stamped 25 hours
		 				// earlier gives an age of 90,000,000 ms and is STALE without reading
		 				// tracks; a stamp in the future gives a negative age and is STALE too.
		 				if (fileAgeMillis < 0 || fileAgeMillis > maxAgeMillis) {
		 					setStatus(PlaylistStatus.STALE);
		 				} else {
		 					playlist = loader.readPlaylist(this);
		 					setStatus(PlaylistStatus.FRESH);			 					
		 				}
		 			} else {
		 				playlist = loader.readPlaylist(this);
		 				setStatus(PlaylistStatus.FRESH);
		 			}
				} else if (loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		// Null unless the status ended as FRESH.
		return playlist;		
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		// A missing playlist or filename is reported exactly like a failed write.
		if (playlist == null
				|| filename == null
				|| "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		// SAVING is set before the write so that onDestroy leaves this loader running.
		setStatus(PlaylistStatus.SAVING);
		
		final Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}
		
		// Stored in the field so a CANCEL can reach this loader.
		playlistLoader = loader;
		try {
			loader.saveFile(this, filename);
			setStatus(PlaylistStatus.SAVED);
			
			// broadcast intent to signal completion
			Intent intent = new Intent();
			intent.setAction("com.mivorio.dev710560.app762733.Audio277823.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);					
			intent.putExtra("com.mivorio.dev710560.app762733.PlaylistManager.extra.FILENAME", filename);
			sendBroadcast(intent);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * The ERROR broadcast carries the current status name as its reason, plus the filename or
	 * playlist id only when given.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent intent = new Intent();
		intent.setAction("com.mivorio.dev710560.app762733.Audio277823.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev710560.app762733.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("com.mivorio.dev710560.app762733.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra("com.mivorio.dev710560.app762733.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(intent);		
	}	
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;
		
		final String action = intent.getAction();
		if ("com.mivorio.dev710560.app762733.Audio277823.PlaylistManager.action.LOAD".equals(action)) {
			// load action
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra("com.mivorio.dev710560.app762733.PlaylistManager.extra.FILENAME");
			// When the sender gives no limit, the default is 86,400,000 ms, one day.
			final long maxAge = intent.getLongExtra("com.mivorio.dev710560.app762733.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);			
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			} else {
				final Playlist playlist = loadPlaylist(filename, maxAge);
				// A result is published only if no cancellation was seen on the service, the
				// loader or an expander left from an earlier job; otherwise the outcome is
				// CANCELLED_LOADING whatever loadPlaylist returned.
				if (!cancelled && (playlistLoader == null || !playlistLoader.isCancelled()) && (playlistExpander == null || !playlistExpander.isCancelled())) {
					if (playlist != null) {
						// broadcast intent to signal completion
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.mivorio.dev710560.app762733.Audio277823.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);					
							// Replaced before sending so receivers calling getCurrentPlaylist see
							// the new playlist.
							currentPlaylist = playlist;
							broadcastIntent.putExtra("com.mivorio.dev710560.app762733.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(broadcastIntent);
						}
					} else {
						// broadcast not loaded intent
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.mivorio.dev710560.app762733.Audio277823.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);					
						// The status extra tells receivers why nothing loaded, such as STALE,
						// NOT_FOUND or ERROR_LOADING as set by loadPlaylist.
						broadcastIntent.putExtra("com.mivorio.dev710560.app762733.PlaylistManager.extra.STATUS", status.name());
						broadcastIntent.putExtra("com.mivorio.dev710560.app762733.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(broadcastIntent);									
					}
				} else {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
			} 
		} else if ("com.mivorio.dev710560.app762733.Audio277823.PlaylistManager.action.EXPAND".equals(action)) {
			// expand action
			setStatus(PlaylistStatus.EXPANDING);
			Playlist playlist = null;
			// A local snapshot of the static playlist, so the checks and the expansion below all
			// use one value.
			final Playlist currentPlaylist = Audio277823_PlaylistManager.currentPlaylist;
			final String playlistId = currentPlaylist != null ? currentPlaylist.id : null;
			if (currentPlaylist != null) {
				// read extras
				final int filesResId = intent.getIntExtra("com.mivorio.dev710560.app762733.PlaylistManager.extra.FILES_RES_ID", 0);
				// Each id defaults to 0 and must name a string-array resource, because
				// getStringArray throws Resources.NotFoundException for an id it cannot find.
				final int titlesResId = intent.getIntExtra("com.mivorio.dev710560.app762733.PlaylistManager.extra.TITLES_RES_ID", 0);
				final int descriptionsResId = intent.getIntExtra("com.mivorio.dev710560.app762733.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				final int trackTypesResId = intent.getIntExtra("com.mivorio.dev710560.app762733.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				final String filename = intent.getStringExtra("com.mivorio.dev710560.app762733.PlaylistManager.extra.FILENAME");
				// An empty filename turns saving off; a missing one does not, and savePlaylist
				// then reports ERROR_SAVING.
				final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev710560.app762733.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
				
				// Captured once so the outcome branch below knows this cancellation was already
				// reported and does not report it twice.
				final boolean cancelledBeforeExpanding = cancelled;
				if (cancelledBeforeExpanding) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentPlaylist.id);
				} else {
					// do the expanding
					if (currentPlaylist != null) {
						final Resources resources = getResources();
						if (resources != null) {
							// The new playlist keeps the current id, title, author, info,
							// description and image, and gets its tracks from the four parallel
							// resource arrays.
							playlistExpander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
							if (playlistExpander != null) {
								final String[] filenames = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								playlistExpander.author = currentPlaylist.author;
								playlistExpander.info = currentPlaylist.info;
								playlistExpander.description = currentPlaylist.description;
								playlistExpander.image = currentPlaylist.image;
								playlist = playlistExpander.expand(filenames, titles, descriptions, trackTypes).build();
							}
						}
					}
				}
					
				if (cancelledBeforeExpanding) {
					// The cancellation was already reported above.
				} else if (playlistExpander != null && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.mivorio.dev710560.app762733.Audio277823.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);					
						// Replaced before sending so receivers see the expanded playlist.
						Audio277823_PlaylistManager.currentPlaylist = playlist;
						broadcastIntent.putExtra("com.mivorio.dev710560.app762733.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						sendBroadcast(broadcastIntent);
					}							
					// Saving afterwards moves the status on from EXPANDED to SAVING and then SAVED
					// or ERROR_SAVING.
					if (saveAfterExpanding) {
						savePlaylist(playlist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}			
			} else {
				// With no current playlist there is neither an id nor a filename to report.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		} else if ("com.mivorio.dev710560.app762733.Audio277823.PlaylistManager.action.SAVE".equals(action)) {
			// save action
			setStatus(PlaylistStatus.SAVING);
			// Saves whatever playlist the last load or expansion published; if there is none,
			// savePlaylist reports ERROR_SAVING.
			Playlist playlist = currentPlaylist;
			savePlaylist(playlist, intent.getStringExtra("com.mivorio.dev710560.app762733.PlaylistManager.extra.FILENAME"));
		} else if ("com.mivorio.dev710560.app762733.Audio277823.PlaylistManager.action.CANCEL".equals(action)) {
			// cancel action
		}
	}
}
