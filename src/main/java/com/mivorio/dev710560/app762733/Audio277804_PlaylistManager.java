/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and keeps the resulting playlist in the static currentPlaylist for the rest of the app. Each
 * step writes a PlaylistStatus both to a field and to SharedPreferences, so the static readStatus
 * helpers can check progress without a service instance. Outcomes go out as broadcasts carrying
 * the filename, playlist id or status. A cancel request is handled in onStartCommand on the main
 * thread, and the worker checks it through the volatile cancelled, loader and expander fields.
 * Expand and save act on whatever currentPlaylist holds, so a load or setCurrentPlaylist must come
 * first.
 */
package com.mivorio.dev710560.app762733;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio277804_PlaylistManager extends IntentService {
	/**
	 * The status name is stored under PREFS_STATUS_KEY in this private preference file, so any
	 * component of the app can read the latest step through readStatus.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev710560.app762733.Audio277804.PlaylistManager";
	
	private static final String PREFS_STATUS_KEY = "STATUS";
	
	private static final String ACTION_LOAD_PLAYLIST = "com.mivorio.dev710560.app762733.Audio277804.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE_PLAYLIST = "com.mivorio.dev710560.app762733.Audio277804.PlaylistManager.action.SAVE";
	private static final String ACTION_EXPAND_PLAYLIST = "com.mivorio.dev710560.app762733.Audio277804.PlaylistManager.action.EXPAND";
	private static final String ACTION_CANCEL = "com.mivorio.dev710560.app762733.Audio277804.PlaylistManager.action.CANCEL";

	private static final String EXTRA_STATUS = "com.mivorio.dev710560.app762733.PlaylistManager.extra.STATUS";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev710560.app762733.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILENAME = "com.mivorio.dev710560.app762733.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev710560.app762733.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev710560.app762733.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev710560.app762733.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev710560.app762733.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev710560.app762733.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev710560.app762733.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * This is the in-memory copy of the last status, read by onDestroy and broadcastError; it is
	 * volatile because onDestroy and onStartCommand run on the main thread while requests run on
	 * the worker.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by a cancel action in onStartCommand, and checked after a load and before an expansion.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Static so it outlives the service instance; load and expand replace it only after success,
	 * and they do so before sending their broadcast.
	 */
	private static Playlist currentPlaylist;

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Returns null on a cancelled or failed load, on stale or missing data, and on an I/O error. A
	 * cancelled load sets no status here, so the status stays LOADING; a failed load sets ERROR_LOADING.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The clock is read before the header is read, so the time spent reading does not
				// add to the data's age.
				final long now = System.currentTimeMillis();
				loader.readHeader(this, filename);
				if (!loader.isCancelled() && !loader.isFailed()) {
					final long ageOfFreshestData = now - loader.timestampMillis;
					// A maxAgeMillisecs of zero or less turns off the age check, and a negative
					// age (a header timestamp in the future) counts as stale. For example, with
					// the one-day default of 86400000, data from 3600000 ms ago is FRESH, and data
					// from 90000000 ms ago is STALE.
					if (maxAgeMillisecs <= 0 || (ageOfFreshestData >= 0 && ageOfFreshestData <= maxAgeMillisecs)) {
						result = loader.readPlaylist(this);
						updateStatus(PlaylistStatus.FRESH);
					} else {
						updateStatus(PlaylistStatus.STALE);
					}
				} else if (loader.isFailed()) {
					updateStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				updateStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	static PlaylistStatus readStatus(ContextWrapper c) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		final SharedPreferences settings = c.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null && settings.contains(PREFS_STATUS_KEY)) {
			// Only updateStatus writes this key, always with a constant's name(), so valueOf gets
			// a name it knows.
			result = PlaylistStatus.valueOf(settings.getString(PREFS_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	static void setCurrentPlaylist(Playlist nextPlaylist) {
		currentPlaylist = nextPlaylist;
	}
	
	/**
	 * With a null playlist or a null or empty filename, no SAVING step is recorded and the result
	 * goes straight to ERROR_SAVING plus an error broadcast.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		boolean success = false;
		if (playlist != null && filename != null && !"".equals(filename)) {
			updateStatus(PlaylistStatus.SAVING);
			// Replacing the loader field with a saving loader is why onDestroy checks for SAVING
			// before it marks the loader cancelled.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.saveFile(this, filename);
				success = true;
				updateStatus(PlaylistStatus.SAVED);
				Intent i = new Intent();
				i.setAction("com.mivorio.dev710560.app762733.Audio277804.PlaylistManager.broadcast.PLAYLIST_SAVED");
				i.addCategory(Intent.CATEGORY_DEFAULT);
				i.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(i);
			} catch (IOException e) {
				e.printStackTrace();
				// success = false below, so no need to update status here.
			}
		}
		if (!success) {
			// The status is set before broadcastError because that method copies the status field
			// into the intent.
			updateStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	private void updateStatus(final PlaylistStatus s) {
		status = s;
		final SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
			final Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(PREFS_STATUS_KEY, s.name());
				// commit writes synchronously, so a readStatus call made right after this returns
				// sees the new value; this is done on the worker thread.
				editor.commit();
			}
		}
	}

	private void broadcastError(final String filename, final String playlistId) {
		Intent i = new Intent();
		i.setAction("com.mivorio.dev710560.app762733.Audio277804.PlaylistManager.broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			i.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(i);
    }

	/**
	 * These helpers read the persisted status rather than the field, so they work from any context
	 * even when no service instance is running.
	 */
	static boolean isExpanding(ContextWrapper c) {
		return (readStatus(c) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper c) {
		final PlaylistStatus s = readStatus(c);
		return (s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper c) {
		final PlaylistStatus s = readStatus(c);
		return (s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING);
	}
	
	public Audio277804_PlaylistManager() {
		super("Audio277804_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// Stop a busy loader and cancel a busy expander.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
			// The loader is only marked as cancelled, not closed.
			loader.loadState = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD_PLAYLIST.equals(action)) {
				// LOADING is recorded before the filename is checked, so even a bad request passes
				// through LOADING before ending as ERROR_LOADING.
				updateStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day.
				final Long maxAgeMillisecs = Long.valueOf(intent.getLongExtra(
					EXTRA_MAX_AGE_MILLISECS, 86400000L));
				Playlist playlist = null;
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAgeMillisecs.longValue());
					// Checked after loadPlaylist returns so that a cancel arriving during the read
					// is reported; a cancelled load leaves the status at LOADING, and this branch
					// replaces it. The expander tested here is whichever one the last expand
					// request left in the field.
					if (cancelled || (loader != null && loader.isCancelled()) ||
						(expander != null && expander.isCancelled())) {
						updateStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent i = new Intent();
							i.setAction("com.mivorio.dev710560.app762733.Audio277804.PlaylistManager.broadcast.PLAYLIST_LOADED");
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// The playlist is published before the broadcast, so receivers can
							// fetch it at once through getCurrentPlaylist.
							currentPlaylist = playlist;
							i.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(i);
						}
					} else {
						Intent i = new Intent();
						i.setAction("com.mivorio.dev710560.app762733.Audio277804.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						i.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries the reason: STALE, NOT_FOUND or ERROR_LOADING.
						i.putExtra(EXTRA_STATUS, status.name());
						i.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(i);
					}
				} else {
					updateStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
				updateStatus(PlaylistStatus.EXPANDING);
				Playlist oldPlaylist = currentPlaylist;
				Playlist expandedPlaylist = null;
				String filename = null;
				boolean saveAfterExpanding = false;
				if (oldPlaylist != null) {
					final String playlistId = oldPlaylist.id;
					// The resource ids default to 0; Resources.getStringArray throws
					// NotFoundException for an id it cannot find, so callers pass all four ids.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// Only an empty filename blocks saving here; a null filename with the flag set
					// leads savePlaylist to record ERROR_SAVING.
					saveAfterExpanding = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					boolean cleanExit = true;
					// cancelReported keeps a cancel seen before expansion from being reported a
					// second time, as cancelled or as an error.
					boolean cancelReported = false;
					if (cancelled) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylist.id);
						cleanExit = false;
						cancelReported = true;
					} else if (oldPlaylist != null) {
						final Resources res = getResources();
						if (res != null) {
							expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.title);
							if (expander != null) {
								final String[] files = res.getStringArray(filesResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descriptions = res.getStringArray(descriptionsResId);
								final String[] trackTypes = res.getStringArray(trackTypesResId);
								// The header fields are copied over, so the expanded playlist keeps
								// those of the old one.
								expander.author = oldPlaylist.author;
								expander.description = oldPlaylist.description;
								expander.image = oldPlaylist.image;
								expander.info = oldPlaylist.info;
								// The four arrays are passed side by side to expand, and build
								// yields the new playlist or null.
								expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
								if (expandedPlaylist == null) {
									cleanExit = false;
								}
							} else {
								cleanExit = false;
							}
						} else {
							cleanExit = false;
						}
					}
					// An expander cancelled while it was working is reported as
					// CANCELLED_EXPANDING, even if build returned a playlist.
					if (!cancelReported && expander != null && expander.isCancelled()) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (cleanExit && expandedPlaylist != null) {
						updateStatus(PlaylistStatus.EXPANDED);
						if (expandedPlaylist != null) {
							Intent i = new Intent();
							i.setAction("com.mivorio.dev710560.app762733.Audio277804.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							i.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							i.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							sendBroadcast(i);
						}
						// The save runs after the EXPANDED broadcast, so the status then moves on
						// to SAVING, and then to SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else if (!cancelReported) {
						updateStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// With no current playlist there is nothing to expand, and the error broadcast
					// carries neither a filename nor a playlist id.
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				
			} else if (ACTION_SAVE_PLAYLIST.equals(action)) {
				updateStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// If filename is null or empty, savePlaylist skips its own SAVING step and
				// overwrites this status with ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand().
			}
		}
	}

	/**
	 * Cancel is acted on here because this runs on the main thread while the worker may still be
	 * busy with the request being cancelled. The intent is still passed to super, which queues it
	 * to onHandleIntent, where it does nothing.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				// A running loader is stopped only by setting its state to CANCELLED; loadPlaylist
				// and onHandleIntent then see isCancelled.
				loader.loadState = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
}
