package com.mivorio.dev710560.app762733;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * A service that runs on a background thread to perform playlist operations.
 * <p/>
 * LOAD
 * - load a playlist file and make it the current playlist
 * - if successful broadcast PLAYLIST_LOADED
 * - if not successful broadcast PLAYLIST_NOT_LOADED
 * - if cancelled or no filename is given: broadcast ERROR
 * - status
 * <p/>
 * EXPAND
 * - expand the current playlist
 * - if specified via an extra, save the expanded playlist to a file
 * - if successful: broadcast PLAYLIST_EXPANDED
 * - if not successful: broadcast ERROR
 * - status
 * <p/>
 * SAVE
 * - save the current playlist to a file
 * - if successful: broadcast PLAYLIST_SAVED
 * - if not successful: broadcast ERROR
 * - status
 * <p/>
 * MAX_AGE
 * - used when loading to determine whether a playlist is fresh or stale
 * - stale is older than the maximum age in milliseconds (default one day)
 * - the maximum age is specified in the intent
 * <p/>
 * If LOAD or EXPAND succeeds, the resulting playlist replaces the current playlist.
 * If unsuccessful, the current playlist is retained.
 * <p/>
 * SAVE entails saving the current playlist to a file
 * - fails if there is no current playlist
 */
public class Audio277807_PlaylistManager extends IntentService {

	// playlist, loader, and expander

	private static Playlist currentPlaylist;

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and cancel these
	 * objects while onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	// state

	private volatile boolean cancelled;
	/**
	 * Mirrors the last value given to setStatus. Error and NOT_LOADED broadcasts send it as
	 * EXTRA_STATUS, so set it before broadcasting.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	// actions

	static final String ACTION_LOAD = "com.mivorio.dev710560.app762733.Audio277807.PlaylistManager.action.LOAD";
	static final String ACTION_EXPAND = "com.mivorio.dev710560.app762733.Audio277807.PlaylistManager.action.EXPAND";
	static final String ACTION_SAVE = "com.mivorio.dev710560.app762733.Audio277807.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev710560.app762733.Audio277807.PlaylistManager.action.CANCEL";

	// extras

	static final String EXTRA_FILENAME = "com.mivorio.dev710560.app762733.PlaylistManager.extra.FILENAME";
	static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev710560.app762733.PlaylistManager.extra.MAX_AGE_MILLISECS";

	static final String EXTRA_FILES_RES_ID = "com.mivorio.dev710560.app762733.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev710560.app762733.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev710560.app762733.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev710560.app762733.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev710560.app762733.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	static final String EXTRA_STATUS = "com.mivorio.dev710560.app762733.PlaylistManager.extra.STATUS";
	static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev710560.app762733.PlaylistManager.extra.PLAYLIST_ID";

	// broadcasts

	static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev710560.app762733.Audio277807.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev710560.app762733.Audio277807.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev710560.app762733.Audio277807.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev710560.app762733.Audio277807.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_ERROR = "com.mivorio.dev710560.app762733.Audio277807.PlaylistManager.broadcast.ERROR";

	// status

	static final String STATUS = "STATUS";

	public Audio277807_PlaylistManager() {
		super("Audio277807_PlaylistManager");
	}

	/**
	 * Static, so the playlist outlives this service instance and callers can read it without
	 * binding.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns null when the file is missing, stale, unreadable, cancelled or failed, and sets
	 * FRESH, STALE, NOT_FOUND or ERROR_LOADING. A cancelled read leaves the status at LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist result = null;

		if ((loader = new Playlist.PlaylistLoader()) != null) {
			try {
				// Taken before readFile, so the time spent reading is not counted in the age.
				long now = System.currentTimeMillis();

				loader.readHeader(this, filename);

				// Skip a cancelled or failed load.

				if (loader.isCancelled() || loader.isFailed()) {
					// ignore
					if (loader.isFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				} else {
					// Example: with the default one-day limit, a file stamped 25 hours ago has age
					// 90,000,000 > 86,400,000 and is STALE.
					long age = now - loader.timestampMillis;

					if (maxAgeMillisecs > 0) {
						// A timestamp in the future gives a negative age and is also treated as
						// stale.
						if (age < 0 || age > maxAgeMillisecs) {
							setStatus(PlaylistStatus.STALE);
						} else {
							result = loader.readPlaylist(this);
							setStatus(PlaylistStatus.FRESH);
						}
					} else {
						// No maxAge specified.  Treat it as never stale.
						result = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return result;
	}

	/**
	 * Returns UNKNOWN when nothing is stored. The stored string must be a PlaylistStatus name, or
	 * valueOf throws. The preferences name must match the one in setStatus.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.mivorio.dev710560.app762733.Audio277807.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			if (sharedPreferences.contains(STATUS)) {
				result = PlaylistStatus.valueOf(sharedPreferences.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}

		return result;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null or empty filename skips the write and falls through to ERROR_SAVING with an error
	 * broadcast. Success returns early so the error path is skipped.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			// No playlist or no filename.
		} else {
			setStatus(PlaylistStatus.SAVING);

			// Reuses the loader field, which is why onDestroy leaves the loader alone while the
			// status is SAVING.
			if ((loader = new Playlist.PlaylistLoader(playlist)) != null) {
				try {
					loader.saveFile(this, filename);

					// PLAYLIST_SAVED.

					setStatus(PlaylistStatus.SAVED);

					Intent intent;

					if ((intent = new Intent()) != null) {
						intent.setAction(BROADCAST_PLAYLIST_SAVED);
						intent.addCategory(Intent.CATEGORY_DEFAULT);
						intent.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(intent);
					}

					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		// Playlist not saved.

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit() writes synchronously, so readStatus in other components sees the new value once
	 * this returns.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;

		SharedPreferences sharedPreferences;
		if ((sharedPreferences = getSharedPreferences("com.mivorio.dev710560.app762733.Audio277807.PlaylistManager", Context.MODE_PRIVATE)) != null) {
			SharedPreferences.Editor editor;
			if ((editor = sharedPreferences.edit()) != null) {
				editor.putString(STATUS, newStatus.name());
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent;

		if ((intent = new Intent()) != null) {
			intent.setAction(BROADCAST_ERROR);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_STATUS, status.name());
			if (filename != null) {
				intent.putExtra(EXTRA_FILENAME, filename);
			}
			if (playlistId != null) {
				intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
			}
			sendBroadcast(intent);
		}
	}

	/**
	 * These read the persisted status, so they work while the service is not running. EXPANDING
	 * counts as loading and as saving.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// Cancel any loading or expanding when destroying this service.

		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.loadState = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOAD

				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Default 86,400,000 ms = 24 × 60 × 60 × 1000, one day. Zero or a negative value
				// means never stale.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);

					// Checked after loading because a cancel arrives on another thread meanwhile.
					// Nothing shown resets cancelled, so it stays true for this service instance.
					if (cancelled || ((loader != null && loader.isCancelled())) || ((expander != null && expander.isCancelled()))) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (loadedPlaylist != null) {
						// Successfully loaded the playlist file.

						Intent intent2;

						if (loadedPlaylist != null && (intent2 = new Intent()) != null) {
							intent2.setAction(BROADCAST_PLAYLIST_LOADED);
							intent2.addCategory(Intent.CATEGORY_DEFAULT);

							// Replaced only on success, so a failed load keeps the previous
							// playlist.
							currentPlaylist = loadedPlaylist;

							intent2.putExtra(EXTRA_FILENAME, filename);

							sendBroadcast(intent2);
						}
					} else {
						// Cancelled loading would have been tested above, so
						// the file is missing, stale or could not be read.

						Intent intent2;

						if ((intent2 = new Intent()) != null) {
							intent2.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							intent2.addCategory(Intent.CATEGORY_DEFAULT);
							intent2.putExtra(EXTRA_STATUS, status.name());
							intent2.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(intent2);
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// EXPAND

				setStatus(PlaylistStatus.EXPANDING);

				Playlist expandedPlaylist = null;

				// Local copy so a concurrent setCurrentPlaylist cannot change the playlist halfway
				// through expanding.
				final Playlist currentPlaylistCopy = currentPlaylist;

				if (currentPlaylistCopy == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					String currentPlaylistId = currentPlaylistCopy.id;

					// Each of the four resource ids defaults to 0, for which getStringArray
					// throws, so callers must supply all four.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this check, so saving can be requested with no
					// filename. savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					final boolean cancelledBeforeExpanding = cancelled;

					if (cancelledBeforeExpanding) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError((String) null, currentPlaylistCopy.id);
					} else if (currentPlaylistCopy != null) {
						Resources resources;

						if ((resources = getResources()) != null) {
							if ((expander = new Playlist.PlaylistExpander(currentPlaylistCopy.id, currentPlaylistCopy.title)) != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								expander.info = currentPlaylistCopy.info;
								expander.author = currentPlaylistCopy.author;
								expander.description = currentPlaylistCopy.description;
								expander.image = currentPlaylistCopy.image;
								expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					if (!cancelledBeforeExpanding && expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError((String) null, currentPlaylistId);
					} else if (expandedPlaylist != null) {
						// Successfully expanded the playlist.

						setStatus(PlaylistStatus.EXPANDED);

						Intent intent2;

						if (expandedPlaylist != null && (intent2 = new Intent()) != null) {
							intent2.setAction(BROADCAST_PLAYLIST_EXPANDED);
							intent2.addCategory(Intent.CATEGORY_DEFAULT);

							// Set before the optional save, so a failed save still leaves the
							// expanded playlist current.
							currentPlaylist = expandedPlaylist;

							intent2.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

							sendBroadcast(intent2);
						}

						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else if (!cancelledBeforeExpanding) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError((String) null, currentPlaylistId);
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				// SAVE

				setStatus(PlaylistStatus.SAVING);

				// With no current playlist this ends in ERROR_SAVING via savePlaylist.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// CANCEL (handled in onStartCommand)
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Handled here rather than in onHandleIntent because intents are queued. Otherwise a
			// cancel would only run after the work it is meant to stop.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.loadState = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The CANCEL intent is still queued and reaches onHandleIntent, where it does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
}
