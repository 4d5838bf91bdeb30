/*
 * Loads, expands and saves a Playlist on the IntentService worker thread, handling one LOAD,
 * EXPAND or SAVE request at a time. Each step records its progress in the status field and in
 * private SharedPreferences under STATUS, so other components can query it through the static
 * helpers without a service instance. Outcomes go out as broadcasts that carry a filename, a
 * status name or a playlist id. The static currentPlaylist is the shared state: a successful LOAD
 * or EXPAND replaces it, and EXPAND and SAVE read it, so they need a playlist loaded or set first.
 * CANCEL is caught in onStartCommand on the main thread; it flags the running loader or expander
 * and stops the service.
 */
package com.mivorio.dev710560.app762733;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio277821_PlaylistManager extends IntentService {

	/**
	 * Static, so it outlives each service instance; replaced by a successful LOAD or EXPAND or by
	 * setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because the worker thread writes these while onStartCommand and onDestroy read them
	 * on the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Reads the persisted value rather than the field, so it works from any component; with
	 * nothing stored it returns UNKNOWN.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev710560.app762733.Audio277821.PlaylistManager", MODE_PRIVATE);
		if(prefs != null && prefs.contains("STATUS"))
			result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return result;
	}

	//To allow a playlist to be set elsewhere
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	public Audio277821_PlaylistManager() {
		super("Audio277821_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A save also runs through loader, so the SAVING check keeps onDestroy from cancelling a
		// write in progress.
		if(status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending()))
			loader.loadState = Playlist.PlaylistLoader.LoadState.CANCELLED;
		if(expander != null && (expander.isRunning() || expander.isPending()))
			expander.cancel();
		super.onDestroy();
	}

	/**
	 * A null playlist, or a null or empty filename, gives ERROR_SAVING and an error broadcast
	 * instead of a write.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if(playlist != null && filename != null && !("".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);
			// Held in the field so CANCEL and onDestroy can reach the loader during the write.
			loader = new Playlist.PlaylistLoader(playlist);
			if(loader != null) {
				try {
					loader.saveFile(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
					intent.setAction("com.mivorio.dev710560.app762733.Audio277821.PlaylistManager.broadcast.PLAYLIST_SAVED");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.mivorio.dev710560.app762733.PlaylistManager.extra.FILENAME", filename);
					//Send the broadcast intent
					sendBroadcast(intent);
				} //try
				//Handle a failed save by setting status and calling broadcastError()
				catch (IOException e) {
					e.printStackTrace();
					// setStatus must come before broadcastError, which copies the current status
					// into the broadcast.
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				} //catch (IOException e)

			} //if(loader != null)

		} //if(playlist != null)
		else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * commit() writes synchronously, so a getStatus call right after this returns the new value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev710560.app762733.Audio277821.PlaylistManager", MODE_PRIVATE);
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * Returns null unless the file loads, is neither cancelled nor failed, and is fresh. A
	 * loadTruncateTime of zero or less disables the age check. If the loader reports cancelled
	 * without throwing, the status is left unchanged; if it reports failed, it becomes ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long loadTruncateTime) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if(loader != null) {
			try {
				// Taken before the header is read, so the age is measured from the start of the
				// request.
				long time = System.currentTimeMillis();	//A start time for loading
				loader.readHeader(this, filename);
				if(!loader.isCancelled() && !loader.isFailed()) {
					//A stored playlist older than loadTruncateTime (or dated in the future) is stale
					long loadTime = time - loader.timestampMillis;
					// With the default limit of 86,400,000 ms, a file stamped 90,000,000 ms before
					// the start gives loadTime 90,000,000, which exceeds the limit, so the result
					// is STALE and null is returned.
					if(loadTruncateTime > 0L && (loadTime < 0L || loadTime > loadTruncateTime))
						setStatus(PlaylistStatus.STALE);
					else {
						playlist = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
				else if(loader.isFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
			} //try
			catch (FileNotFoundException e) {
				// This catch must stay ahead of the IOException one, since FileNotFoundException
				// is a subclass of it.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		} //if(loader != null)
		return playlist;
	}

	/**
	 * The status extra is always present; the filename and playlist id extras are added only when
	 * non-null.
	 */
	private void broadcastError(String filename, String expansionPlaylistId) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev710560.app762733.Audio277821.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev710560.app762733.PlaylistManager.extra.STATUS", status.name());
		if(filename != null)
			intent.putExtra("com.mivorio.dev710560.app762733.PlaylistManager.extra.FILENAME", filename);
		if(expansionPlaylistId != null)
			intent.putExtra("com.mivorio.dev710560.app762733.PlaylistManager.extra.PLAYLIST_ID", expansionPlaylistId);
		sendBroadcast(intent);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent != null) {
			final String action = intent.getAction();
			if("com.mivorio.dev710560.app762733.Audio277821.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.mivorio.dev710560.app762733.PlaylistManager.extra.FILENAME");
				// The default age limit is 24*60*60*1000 = 86,400,000 ms, one day.
				long maxLoadAgeInMilliseconds = intent.getLongExtra("com.mivorio.dev710560.app762733.PlaylistManager.extra.MAX_AGE_MILLISECS", 24*60*60*1000L);
				//If we were given a filename to load
				if (filename != null && !("".equals(filename))) {
					Playlist playlist = loadPlaylist(filename, maxLoadAgeInMilliseconds);
					// Even when a playlist was read, a cancel through the flag, the loader or the
					// expander discards it and reports CANCELLED_LOADING, leaving currentPlaylist
					// unchanged.
					if(!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
						if(playlist != null) {
							if(playlist != null) {
								Intent broadcast = new Intent();
								broadcast.setAction("com.mivorio.dev710560.app762733.Audio277821.PlaylistManager.broadcast.PLAYLIST_LOADED");
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = playlist;
								broadcast.putExtra("com.mivorio.dev710560.app762733.PlaylistManager.extra.FILENAME", filename);
								//Send the broadcast intent
								sendBroadcast(broadcast);
							}
						}
						else {
							// The status extra tells receivers why nothing loaded, such as STALE,
							// NOT_FOUND or ERROR_LOADING, as set by loadPlaylist.
							Intent broadcast = new Intent();
							broadcast.setAction("com.mivorio.dev710560.app762733.Audio277821.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							broadcast.putExtra("com.mivorio.dev710560.app762733.PlaylistManager.extra.STATUS", status.name());
							broadcast.putExtra("com.mivorio.dev710560.app762733.PlaylistManager.extra.FILENAME", filename);
							//Send the broadcast intent
							sendBroadcast(broadcast);
						}
					} //if(!cancelled...) from loader load()
					else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} //else from if(!cancelled...) from loader load()
				} //If we have a filename to load
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} //else from if we were given a filename to load
			} //if LOAD
			else if("com.mivorio.dev710560.app762733.Audio277821.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Snapshot taken once, so a later setCurrentPlaylist call does not change the
				// parent mid-expansion.
				Playlist parent = currentPlaylist;	//Could be null
				Playlist expansionPlaylist = null;
				String expansionPlaylistId = null;
				int filesResourceId = 0;
				int titlesResourceId = 0;
				int descriptionsResourceId = 0;
				int trackTypesResourceId = 0;
				//filename is for the optional save after expanding
				String filename = null;
				//Whether to save the expanded Playlist afterwards
				boolean autoSave = false;
				if(parent != null) {
					// Note expansionPlaylist can be cancelled - see end of block
					expansionPlaylistId = parent.id;
					filesResourceId = intent.getIntExtra("com.mivorio.dev710560.app762733.PlaylistManager.extra.FILES_RES_ID", 0);
					titlesResourceId = intent.getIntExtra("com.mivorio.dev710560.app762733.PlaylistManager.extra.TITLES_RES_ID", 0);
					descriptionsResourceId = intent.getIntExtra("com.mivorio.dev710560.app762733.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					trackTypesResourceId = intent.getIntExtra("com.mivorio.dev710560.app762733.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					filename = intent.getStringExtra("com.mivorio.dev710560.app762733.PlaylistManager.extra.FILENAME");
					// A null filename is not excluded here; savePlaylist then reports
					// ERROR_SAVING.
					autoSave = !("".equals(filename)) && intent.getBooleanExtra("com.mivorio.dev710560.app762733.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					if(cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, parent.id);
					}
					else {
						if(parent != null) {
							Resources res = getResources();
							if(res != null) {
								// Held in the field so CANCEL and onDestroy can call cancel()
								// while expand() runs.
								expander = new Playlist.PlaylistExpander(parent.id, parent.title);
								if(expander != null) {
									String[] filesArray = res.getStringArray(filesResourceId);
									String[] titlesArray = res.getStringArray(titlesResourceId);
									String[] descriptionsArray = res.getStringArray(descriptionsResourceId);
									String[] trackTypesArray = res.getStringArray(trackTypesResourceId);
									expander.description = parent.description;
									expander.image = parent.image;
									expander.info = parent.info;
									expander.author = parent.author;
									expansionPlaylist = expander.expand(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
								}
							} //if(res != null)
						} //if(parent != null)
					} //else from if(cancelled)

					// The status check stops a second CANCELLED_EXPANDING broadcast when the
					// cancelled flag was already reported above.
					if(status != PlaylistStatus.CANCELLED_EXPANDING && expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, expansionPlaylistId);
					}
					else if(status != PlaylistStatus.CANCELLED_EXPANDING) {
						if(expansionPlaylist != null) {
							// EXPANDED is set and broadcast before any auto-save, which then moves
							// the status on to SAVING, then SAVED or ERROR_SAVING.
							setStatus(PlaylistStatus.EXPANDED);
							if(expansionPlaylist != null) {
								Intent broadcast = new Intent();
								broadcast.setAction("com.mivorio.dev710560.app762733.Audio277821.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = expansionPlaylist;
								broadcast.putExtra("com.mivorio.dev710560.app762733.PlaylistManager.extra.PLAYLIST_ID", expansionPlaylist.id);
								//Send the broadcast intent
								sendBroadcast(broadcast);
							} //if(expansionPlaylist != null)
							if(autoSave)
								savePlaylist(expansionPlaylist, filename);
						} //if(expansionPlaylist != null)
						else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, expansionPlaylistId);
						}
					} //else from if(expander != null && expander.isCancelled())
				} //if(parent != null)
				//Else there was no current playlist to expand - broadcastError()
				else {
					// Without a current playlist there is nothing to expand, so the error
					// broadcast carries neither filename nor id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} //else if EXPAND
			else if("com.mivorio.dev710560.app762733.Audio277821.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra("com.mivorio.dev710560.app762733.PlaylistManager.extra.FILENAME");
				savePlaylist(currentPlaylist, filename);
			} //else if SAVE
		} //if(intent != null)
	} //onHandleIntent(Intent intent)

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null) {
			final String action = intent.getAction();
			// Handled here on the main thread because onHandleIntent runs queued intents in order
			// and would not see a cancel until the current one finished.
			if ("com.mivorio.dev710560.app762733.Audio277821.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				//Cancel a load in progress [it may not stop any time soon] and
				//cancel the expander
				if(loader != null)
					loader.loadState = Playlist.PlaylistLoader.LoadState.CANCELLED;
				if(expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		// The CANCEL intent is still passed on and queued, but no branch in onHandleIntent matches
		// it.
		return super.onStartCommand(intent, flags, startId);
	}

}
