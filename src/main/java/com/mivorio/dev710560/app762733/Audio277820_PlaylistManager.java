/*
 * Runs playlist load, expand and save requests one at a time on the service's worker thread,
 * choosing the work by intent action, and reports each outcome as a broadcast carrying the
 * filename, playlist ID or status name. Each step records its status both in a volatile field and,
 * through setStatus, in shared preferences, so the static queries such as isLoading read progress
 * without a reference to the service. The loaded or expanded playlist is kept in a static field
 * that later EXPAND and SAVE requests read, so EXPAND needs a prior LOAD or setCurrentPlaylist. A
 * CANCEL request is acted on in onStartCommand, before it reaches the queue, by flagging the
 * running loader and expander.
 */
package com.mivorio.dev710560.app762733;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio277820_PlaylistManager extends IntentService {

	/**
	 * Held in fields so that onStartCommand and onDestroy, which run on the main thread, can reach
	 * the objects the worker thread is using; volatile makes a newly assigned instance visible
	 * across threads.
	 */
	private volatile Playlist.PlaylistExpander expander;
	private volatile Playlist.PlaylistLoader loader;

	/**
	 * Set only by a CANCEL request and never reset, so it stays true for every later request this
	 * instance handles.
	 */
	private volatile boolean cancelled;
	/**
	 * Mirror of the last value passed to setStatus; the broadcasts read it for their STATUS extra.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Static, so it outlives each service instance; replaced after a successful load or expansion.
	 */
	private static Playlist currentPlaylist;

	static Playlist getCurrentPlaylist() { return currentPlaylist; }

	/**
	 * Returns null when the file is cancelled, failed, stale, missing or unreadable. If cancelled,
	 * status stays LOADING; if failed, it becomes ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeInMillisecs) {
		Playlist loaded = null;

		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long now = System.currentTimeMillis();

				// readHeader fills timestampMillis, which is compared below against the time taken
				// before the read.
				loader.readHeader(this, filename);
				if (!loader.isCancelled() && !loader.isFailed()) {
					long age = now - loader.timestampMillis;
					// A limit of zero or less turns off the age check; otherwise the file must be
					// no older than the limit and not dated in the future. With the one-day
					// default of 86400000, a header 90000000 ms old is STALE and nothing is read.
					if (maxAgeInMillisecs <= 0 || age >= 0 && age <= maxAgeInMillisecs) {
						loaded = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException ff) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return loaded;
	}

	/**
	 * Reads the status last persisted by setStatus, so it works while no service is running; it
	 * gives UNKNOWN if none was stored. valueOf throws if the stored name matches no constant.
	 */
	static PlaylistStatus getStatus(final ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences("com.mivorio.dev710560.app762733.Audio277820.PlaylistManager", 0);

		if ( settings != null && settings.contains("STATUS") ) {
			String name = settings.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(name);
		}

		return status;
	}

	static void setCurrentPlaylist(Playlist newPlaylist) { currentPlaylist = newPlaylist; }

	/**
	 * Null or empty input sets ERROR_SAVING and broadcasts the error with the given filename, or
	 * without one when it is null. On success SAVED is stored before the PLAYLIST_SAVED broadcast
	 * goes out.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ( playlist == null || filename == null || "".equals(filename) ) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		// Replaces the loader field, so a CANCEL arriving during the save marks this saving loader
		// as cancelled.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) { return; }

		try {
			loader.saveFile(this, filename);
			setStatus(PlaylistStatus.SAVED);

			Intent broadcast = new Intent();
			broadcast.setAction("com.mivorio.dev710560.app762733.Audio277820.PlaylistManager.broadcast.PLAYLIST_SAVED");
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			broadcast.putExtra("com.mivorio.dev710560.app762733.PlaylistManager.extra.FILENAME", filename);
			sendBroadcast(broadcast);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * commit writes synchronously, so getStatus in any component sees the new value as soon as
	 * this returns.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences settings = getSharedPreferences("com.mivorio.dev710560.app762733.Audio277820.PlaylistManager", 0);

		if ( settings != null ) {
			SharedPreferences.Editor editor = settings.edit();

			if ( editor != null ) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * The STATUS extra comes from the status field, so callers set the failing status before
	 * calling. A null filename or playlist ID is left out of the extras.
	 */
	private void broadcastError(String filename, String playlistID) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.mivorio.dev710560.app762733.Audio277820.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.mivorio.dev710560.app762733.PlaylistManager.extra.STATUS", status.name());
		if ( filename != null ) {
			broadcast.putExtra("com.mivorio.dev710560.app762733.PlaylistManager.extra.FILENAME", filename);
		}
		if ( playlistID != null ) {
			broadcast.putExtra("com.mivorio.dev710560.app762733.PlaylistManager.extra.PLAYLIST_ID", playlistID);
		}
		sendBroadcast(broadcast);
	}

	static boolean isExpanding(final ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * isLoading and isSaving both report true while EXPANDING.
	 */
	static boolean isLoading(final ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(final ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	public Audio277820_PlaylistManager() {
		super("Audio277820_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		if ( status != PlaylistStatus.SAVING ) {
			// A save in progress is left to finish; only loading is cancelled here
			boolean isLoading = loader != null && (loader.isRunning() || loader.isPending());
			if (isLoading) { loader.loadState = Playlist.PlaylistLoader.LoadState.CANCELLED; }
		}

		// Expansion is cancelled whatever the status.
		boolean isExpanding = expander != null && (expander.isRunning() || expander.isPending());
		if (isExpanding) { expander.cancel(); }

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev710560.app762733.Audio277820.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.mivorio.dev710560.app762733.PlaylistManager.extra.FILENAME");
				// A caller may pass zero or less to accept a file of any age, as loadPlaylist
				// skips the age check then.
				long ageLimit = intent.getLongExtra("com.mivorio.dev710560.app762733.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000*60*60*24); // Default age limit of one day
				if ( filename == null || "".equals(filename) ) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist loaded = loadPlaylist(filename, ageLimit);
					// Cancellation is checked before the result, so a playlist read just before a
					// CANCEL is discarded and CANCELLED_LOADING replaces FRESH.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (loaded != null) {
						if (loaded != null) {
							Intent broadcast = new Intent();
							broadcast.setAction("com.mivorio.dev710560.app762733.Audio277820.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = loaded;
							broadcast.putExtra("com.mivorio.dev710560.app762733.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(broadcast);
						}
					} else {
						// Reached when the file was stale, missing or failed to read; the STATUS
						// extra carries which, as set by loadPlaylist, e.g. STALE, NOT_FOUND or
						// ERROR_LOADING.
						Intent broadcast = new Intent();
						broadcast.setAction("com.mivorio.dev710560.app762733.Audio277820.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra("com.mivorio.dev710560.app762733.PlaylistManager.extra.STATUS", status.name());
						broadcast.putExtra("com.mivorio.dev710560.app762733.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(broadcast);
					}
				}
			} else if ("com.mivorio.dev710560.app762733.Audio277820.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = currentPlaylist;
				if ( playlist == null ) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					String playlistID = playlist.id;
					// Each ID defaults to 0 when the extra is absent; getStringArray throws
					// Resources.NotFoundException for an ID that does not exist.
					int pathIDNumber = intent.getIntExtra("com.mivorio.dev710560.app762733.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesIDNumber = intent.getIntExtra("com.mivorio.dev710560.app762733.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsIDNumber = intent.getIntExtra("com.mivorio.dev710560.app762733.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int typesIDNumber = intent.getIntExtra("com.mivorio.dev710560.app762733.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.mivorio.dev710560.app762733.PlaylistManager.extra.FILENAME");
					Playlist updated = null;
					// A null filename passes this check, and savePlaylist then rejects it with
					// ERROR_SAVING.
					boolean save = !"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev710560.app762733.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

					// Only a CANCEL handled before this point stops the expansion up front; one
					// arriving mid-expansion is caught through expander.isCancelled below.
					if ( cancelled ) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
					} else if ( playlist != null ) {
						// Expands the playlist from the string-array resources named in the intent
						Resources resources = getResources();
						if ( resources != null ) {
							// Built from the current playlist's ID and title, with description,
							// author, image and info copied over so the rebuilt playlist keeps
							// them.
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if ( expander != null ) {
								String[] pathIDNames = resources.getStringArray(pathIDNumber);
								String[] titlesIDNames = resources.getStringArray(titlesIDNumber);
								String[] descriptionsIDNames = resources.getStringArray(descriptionsIDNumber);
								String[] typesIDNames = resources.getStringArray(typesIDNumber);
								expander.description = playlist.description;
								expander.author = playlist.author;
								expander.image = playlist.image;
								expander.info = playlist.info;
								updated = expander.expand(pathIDNames, titlesIDNames, descriptionsIDNames, typesIDNames).build();
							}
						}
					}

					// The status check keeps an early cancel, already reported above, from being
					// broadcast twice.
					if ( status != PlaylistStatus.CANCELLED_EXPANDING && (expander != null && expander.isCancelled()) ) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistID);
					} else if ( updated != null ) {
						setStatus(PlaylistStatus.EXPANDED);
						if ( updated != null ) {
							Intent broadcast = new Intent();
							broadcast.setAction("com.mivorio.dev710560.app762733.Audio277820.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the current one before the broadcast,
							// so receivers calling getCurrentPlaylist get it.
							currentPlaylist = updated;
							broadcast.putExtra("com.mivorio.dev710560.app762733.PlaylistManager.extra.PLAYLIST_ID", updated.id);
							sendBroadcast(broadcast);
						}
						// Saving runs after EXPANDED is broadcast, so the status then moves on to
						// SAVING and then to SAVED or ERROR_SAVING.
						if (save) {
							savePlaylist(updated, filename);
						}
					} else if ( status != PlaylistStatus.CANCELLED_EXPANDING ) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistID);
					}
				}
			} else if ("com.mivorio.dev710560.app762733.Audio277820.PlaylistManager.action.SAVE".equals(action)) {
				// A null currentPlaylist makes savePlaylist report ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra("com.mivorio.dev710560.app762733.PlaylistManager.extra.FILENAME");
				savePlaylist(currentPlaylist, filename);
			} else if ("com.mivorio.dev710560.app762733.Audio277820.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startID) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev710560.app762733.Audio277820.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if ( loader != null ) { loader.loadState = Playlist.PlaylistLoader.LoadState.CANCELLED; }
				if ( expander != null ) { expander.cancel(); }
				// Stopping the service also brings onDestroy, which repeats its own cancel checks.
				stopSelf();
			}
		}

		// The CANCEL intent is still queued, and onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startID);
	}
}
