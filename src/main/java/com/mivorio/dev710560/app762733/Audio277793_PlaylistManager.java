/*
 * Runs playlist load, expand and save jobs one at a time on a background worker and reports each
 * outcome by broadcast. Progress goes through setStatus into both a volatile field and a private
 * SharedPreferences entry, so the static getStatus, isLoading, isExpanding and isSaving helpers
 * can read it from other components. The loaded or expanded Playlist is kept in a static field
 * that other classes reach through getPlaylist and setPlaylist. A cancel request is caught in
 * onStartCommand on the main thread, which marks the current loader or expander so the worker sees
 * it once its step returns.
 */
package com.mivorio.dev710560.app762733;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio277793_PlaylistManager extends IntentService {

	/**
	 * Shared by every instance: LOAD replaces it on success, EXPAND replaces it with the expanded
	 * copy, and SAVE writes whatever it holds.
	 */
	private static Playlist playlist;
	
	static Playlist getPlaylist()
	{
		return playlist;
	}

	static void setPlaylist(Playlist p)
	{
		playlist = p;
	}
	
	/**
	 * Volatile because the worker thread writes it while onStartCommand and onDestroy read it on
	 * the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	public Audio277793_PlaylistManager() {
		super("Audio277793_PlaylistManager");
	}

	/**
	 * Each job replaces the previous object, and the main thread may cancel it while the worker
	 * uses it.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Only ever set to true, so once a CANCEL arrives, later LOAD and EXPAND jobs in this instance
	 * report as cancelled.
	 */
	private volatile boolean cancelled;

	/**
	 * Returns null when the file is missing, stale, failed or cancelled. On cancel no status is set
	 * here, so it stays LOADING; a failure sets ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		
		Playlist p = null;
		
		try {
	        playlistFile = new Playlist.PlaylistLoader();
	        if (playlistFile != null) {
	        	try {
					// The time is taken before the header is read, so the read itself does not add
					// to the measured age.
					long now = System.currentTimeMillis();
					playlistFile.readHeader(this, filename);
					if (!playlistFile.isCancelled() && !playlistFile.isFailed())
					{
						long delta = now - playlistFile.timestampMillis;
						// A max age of zero or less turns the age check off, and a timestamp in
						// the future counts as stale. Example: max age 86,400,000 and a header
						// 90,000,000 ms old give STALE and a null result.
						if (maxAgeMilliSecs > 0 && 
							(delta < 0 || delta > maxAgeMilliSecs)) {
							setStatus(PlaylistStatus.STALE);
						}
						else {
							p = playlistFile.readPlaylist(this);
							setStatus(PlaylistStatus.FRESH);
						}
					}
					else if (playlistFile.isFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				} catch (FileNotFoundException e) {
					setStatus(PlaylistStatus.NOT_FOUND);
				}
			}
        } catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
        }
		
		return p;
	}
	
	/**
	 * Returns UNKNOWN when nothing has been stored; valueOf throws IllegalArgumentException for a
	 * stored name that is no constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper c)
	{
		PlaylistStatus s = PlaylistStatus.UNKNOWN;
		final SharedPreferences p = c.getSharedPreferences("com.mivorio.dev710560.app762733.Audio277793.PlaylistManager", MODE_PRIVATE);
		if (p != null && p.contains("STATUS"))
		{
			String sStr = p.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			s = PlaylistStatus.valueOf(sStr);
		}
		return s;
	}
	
        static boolean isExpanding(ContextWrapper c) {
		return getStatus(c) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * EXPANDING counts as both loading and saving in these checks.
	 */
	static boolean isLoading(ContextWrapper c) {
		PlaylistStatus s = getStatus(c);
		return s== PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(ContextWrapper c) {
		PlaylistStatus s = getStatus(c);
		return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
	}
	
	private void savePlaylist(Playlist p, String filename) {
		// A null playlist or a null or empty filename skips the save and falls through to
		// ERROR_SAVING with an error broadcast.
		if (p != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			
			playlistFile = new Playlist.PlaylistLoader(p);
	        try {
	        	if (playlistFile != null) {
					playlistFile.saveFile(this, filename);
					setStatus(PlaylistStatus.SAVED);
					final Intent intent = new Intent();
					intent.setAction(
						"com.mivorio.dev710560.app762733.Audio277793.PlaylistManager.broadcast.PLAYLIST_SAVED");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.mivorio.dev710560.app762733.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(intent);
					// Returning here keeps a successful save from reaching the error status below;
					// an IOException from saveFile falls through to it.
					return;
	        	}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		sendErrorBroadcast(filename, null);

	}
	
	private void setStatus(PlaylistStatus s) {
		this.status = s;
		final SharedPreferences p = getSharedPreferences("com.mivorio.dev710560.app762733.Audio277793.PlaylistManager", MODE_PRIVATE);
		if (p != null)
		{
			SharedPreferences.Editor e = p.edit();
			if (e != null)
			{
				e.putString("STATUS", s.name());
				// commit writes synchronously, so the stored status is in place before any
				// broadcast that follows.
				e.commit();
			}
		}
	}
	
	private void sendErrorBroadcast(String filename, String playlistId)
	{
		final Intent intent = new Intent();
		intent.setAction(
			"com.mivorio.dev710560.app762733.Audio277793.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The broadcast carries the current status, so callers set the failure status before
		// calling this.
		intent.putExtra("com.mivorio.dev710560.app762733.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			intent.putExtra("com.mivorio.dev710560.app762733.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			intent.putExtra("com.mivorio.dev710560.app762733.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		sendBroadcast(intent);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// The file is not marked CANCELLED while a save is in progress.
		if (status != PlaylistStatus.SAVING)
		{
	        if (playlistFile != null) {
	        	if (playlistFile.isRunning() || playlistFile.isPending())
	        		playlistFile.loadState = Playlist.PlaylistLoader.LoadState.CANCELLED;
	        }
		}
	        
        // The expander is cancelled whatever the status, as long as it is still running or
        // pending.
        if (playlistExpander != null)
        {
        	if (playlistExpander.isRunning() || playlistExpander.isPending())
        		playlistExpander.cancel();
        }
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev710560.app762733.Audio277793.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.mivorio.dev710560.app762733.PlaylistManager.extra.FILENAME");
				// The default max age is 24 hours, 86,400,000 ms.
				final long maxAgeMilliSecs = intent.getLongExtra("com.mivorio.dev710560.app762733.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000);
				if (filename != null && !"".equals(filename)) {
					Playlist p = loadPlaylist(filename, maxAgeMilliSecs);
					// Checked after the load returns, because a cancel may arrive from the main
					// thread during it; a cancelled load reports CANCELLED_LOADING instead of its
					// result.
					if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						sendErrorBroadcast(filename, null);
					}
					else {
						if (p != null) {
							if (p != null)
							{
								final Intent intent2 = new Intent();
								intent2.setAction(
									"com.mivorio.dev710560.app762733.Audio277793.PlaylistManager.broadcast.PLAYLIST_LOADED");
								intent2.addCategory(Intent.CATEGORY_DEFAULT);
								playlist = p;
								intent2.putExtra("com.mivorio.dev710560.app762733.PlaylistManager.extra.FILENAME", filename);
								sendBroadcast(intent2);
							}
						}
						else {
							// Without a cancel, a null result means loadPlaylist already stored
							// STALE, NOT_FOUND, ERROR_LOADING or left LOADING, and that status
							// goes into this broadcast.
							final Intent intent2 = new Intent();
							intent2.setAction(
								"com.mivorio.dev710560.app762733.Audio277793.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							intent2.addCategory(Intent.CATEGORY_DEFAULT);
							intent2.putExtra("com.mivorio.dev710560.app762733.PlaylistManager.extra.STATUS", status.name());
							intent2.putExtra("com.mivorio.dev710560.app762733.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(intent2);
						}
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendErrorBroadcast(filename, null);
				}
			}
			else if ("com.mivorio.dev710560.app762733.Audio277793.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works on the current static playlist; without one it ends with
				// ERROR_EXPANDING and no playlist id.
				Playlist p = playlist;
				if (p != null)
				{
					// The id is kept so the failure broadcasts below can name the playlist.
					final String plId = p.id;
					// All four array ids must be supplied, since getStringArray throws
					// Resources.NotFoundException for an id that does not exist and the default is
					// 0.
					final int filesResId = intent.getIntExtra("com.mivorio.dev710560.app762733.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.mivorio.dev710560.app762733.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.mivorio.dev710560.app762733.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.mivorio.dev710560.app762733.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.mivorio.dev710560.app762733.PlaylistManager.extra.FILENAME");
					final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev710560.app762733.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					
					Playlist expandedPlaylist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, p.id);
					}
					else if (p != null) {
						Resources res = getResources();
						if (res != null) {
							playlistExpander = new Playlist.PlaylistExpander(p.id, p.title);
							if (playlistExpander != null) {
								String[] filenames = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								
								// Copies the metadata that the expander's constructor does not
								// take.
								playlistExpander.author = p.author;
								playlistExpander.description = p.description;
								playlistExpander.image = p.image;
								playlistExpander.info = p.info;
								
								expandedPlaylist = 
									playlistExpander.expand(filenames, titles, descriptions, trackTypes).build();
							}
						}
					}

					// The status test keeps a cancel already reported before expanding from being
					// broadcast twice; a cancel that arrives during expansion is reported here.
					if (status != PlaylistStatus.CANCELLED_EXPANDING && playlistExpander != null && playlistExpander.isCancelled())	{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, plId);
					}
					else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						
						if (expandedPlaylist != null)
						{
							final Intent intent2 = new Intent();
							intent2.setAction(
								"com.mivorio.dev710560.app762733.Audio277793.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							intent2.addCategory(Intent.CATEGORY_DEFAULT);
							playlist = expandedPlaylist;
							intent2.putExtra("com.mivorio.dev710560.app762733.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							sendBroadcast(intent2);
						}
						// The save runs in the same worker step, so SAVED or ERROR_SAVING follows
						// the EXPANDED broadcast.
						if (saveAfterExpanding)
						{
    						savePlaylist(expandedPlaylist, filename);
						}
					}
					else if (status == PlaylistStatus.CANCELLED_EXPANDING)
					{
						// The cancel was already reported before expanding started.
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						sendErrorBroadcast(null, plId);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, null);
				}
			}
			else if ("com.mivorio.dev710560.app762733.Audio277793.PlaylistManager.action.SAVE".equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(playlist, intent.getStringExtra("com.mivorio.dev710560.app762733.PlaylistManager.extra.FILENAME")
						);
			}
			else if ("com.mivorio.dev710560.app762733.Audio277793.PlaylistManager.action.CANCEL".equals(action))
			{
				
			}
			
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null)
		{
			// onStartCommand runs on the main thread before the intent is queued, so a cancel
			// reaches a job already in progress instead of waiting behind it.
			if ("com.mivorio.dev710560.app762733.Audio277793.PlaylistManager.action.CANCEL".equals(intent.getAction()))
			{
				cancelled = true;

		        if (playlistFile != null) {
	        		playlistFile.loadState = Playlist.PlaylistLoader.LoadState.CANCELLED;
		        }
		        
		        if (playlistExpander != null) {
	        		playlistExpander.cancel();
		        }

		        stopSelf();
			}
		}
		// The superclass queues every intent, CANCEL included, for onHandleIntent, where CANCEL
		// does nothing further.
		return super.onStartCommand(intent, flags, startId);
	}
	
	
}
