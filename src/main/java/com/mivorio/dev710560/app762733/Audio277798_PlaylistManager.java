/*
 * Loads, expands and saves a playlist on the IntentService worker thread and reports each outcome
 * as a broadcast. onHandleIntent dispatches on the action: LOAD reads a file through loadPlaylist,
 * EXPAND builds a fuller playlist from four string-array resources, and SAVE writes the static
 * currentPlaylist through savePlaylist. Each status change goes through setStatus, which keeps the
 * volatile field and a shared-preferences copy in step, so static helpers such as isLoading can
 * read it from other components. CANCEL is acted on in onStartCommand on the main thread, which
 * sets cancelled and stops the active loader or expander while the worker may still be busy.
 */
package com.mivorio.dev710560.app762733;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio277798_PlaylistManager extends IntentService {
    /**
     * Request actions handled in onHandleIntent; CANCEL takes effect in onStartCommand and does
     * nothing when it later reaches the worker.
     */
    static final String ACTION_LOAD = "com.mivorio.dev710560.app762733.Audio277798.PlaylistManager.action.LOAD";
    static final String ACTION_EXPAND = "com.mivorio.dev710560.app762733.Audio277798.PlaylistManager.action.EXPAND";
    static final String ACTION_SAVE = "com.mivorio.dev710560.app762733.Audio277798.PlaylistManager.action.SAVE";
    static final String ACTION_CANCEL = "com.mivorio.dev710560.app762733.Audio277798.PlaylistManager.action.CANCEL";
    /**
     * Broadcast actions, all sent with CATEGORY_DEFAULT; ERROR and PLAYLIST_NOT_LOADED also carry
     * the STATUS extra naming the status at send time.
     */
    static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev710560.app762733.Audio277798.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev710560.app762733.Audio277798.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev710560.app762733.Audio277798.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev710560.app762733.Audio277798.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String ACTION_PLAYLIST_ERROR = "com.mivorio.dev710560.app762733.Audio277798.PlaylistManager.broadcast.ERROR";
    /**
     * Volatile because the worker writes it while onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced on each load or save and kept afterward, so a CANCEL on the main thread can reach
     * the read or write in progress.
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set by CANCEL and never cleared here, so once set, later LOAD and EXPAND requests to this
     * instance report cancellation.
     */
    private volatile boolean cancelled;
    
    /**
     * Shared by all instances and by callers of the static accessors; a successful load or expand
     * replaces it, and EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist;

    public Audio277798_PlaylistManager() {
    	super("Audio277798_PlaylistManager");
    }
    
    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }
    
    /**
     * Reads the header first so the playlist's age can be judged before the body is read. Returns
     * null when the file is stale, missing, unreadable or cancelled. If the header read is
     * cancelled, the status stays as the caller left it.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
    	Playlist playlist = null;
    	playlistStore = new Playlist.PlaylistLoader();
    	if (playlistStore != null) {
    		try {
    			// Taken before the header is read, so time spent reading does not count toward the
    			// age.
    			long now = System.currentTimeMillis();
    			playlistStore.readHeader(this, filename);
    			if (!playlistStore.isCancelled() && !playlistStore.isFailed()) {
    				long age = now - playlistStore.timestampMillis;
    				// With the default maxAge of 86400000 ms, a header stamped 25 hours ago gives
    				// age 90000000, so the result is STALE and the body is never read; a future
    				// timestamp gives a negative age and is also stale; maxAge of 0 or less turns
    				// the check off.
    				if (maxAge > 0 && (age < 0 || age > maxAge)) {
    					setStatus(PlaylistStatus.STALE);
    				} else {
    					playlist = playlistStore.readPlaylist(this);
    					setStatus(PlaylistStatus.FRESH);
    				}
    			} else if (playlistStore.isFailed()) {
    				setStatus(PlaylistStatus.ERROR_LOADING);
    			}
    		} catch (FileNotFoundException e) {
    			// This catch must precede the IOException one because FileNotFoundException is its
    			// subclass.
    			setStatus(PlaylistStatus.NOT_FOUND);
    		} catch (IOException e) {
    			e.printStackTrace();
    			setStatus(PlaylistStatus.ERROR_LOADING);
    		}
    	}
    	return playlist;
    }

    /**
     * Returns UNKNOWN when nothing is stored; a stored name that is not a PlaylistStatus constant
     * makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	// Mode 0 is MODE_PRIVATE; the file name must match the one setStatus writes.
    	SharedPreferences settings = context.getSharedPreferences("com.mivorio.dev710560.app762733.Audio277798.PlaylistManager", 0);
    	// First see if we have a playlist status
    	if (settings != null && settings.contains("STATUS")) {
    		// We do!  Figure out what the status is
    		status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    	}
    	return status;
    }
    static void setCurrentPlaylist(Playlist playlist) {
    	currentPlaylist = playlist;
    }
    /**
     * A null playlist or a null or empty file name skips the write and falls to the ERROR_SAVING
     * path below, as does an IOException from saveFile.
     */
    private void savePlaylist(Playlist playlist, String file) {
    	if (playlist != null && file != null && !"".equals(file)) {
    		setStatus(PlaylistStatus.SAVING);
    		playlistStore = new Playlist.PlaylistLoader(playlist);
    		if (playlistStore != null) {
        		try {
        			playlistStore.saveFile(this, file);
					setStatus(PlaylistStatus.SAVED);
					Intent playlistSaved = new Intent();
					if (playlistSaved != null) {
						playlistSaved.setAction(ACTION_PLAYLIST_SAVED);
						playlistSaved.addCategory(Intent.CATEGORY_DEFAULT);
						playlistSaved.putExtra("com.mivorio.dev710560.app762733.PlaylistManager.extra.FILENAME", file);
						sendBroadcast(playlistSaved);
					}
					// Returning here keeps a successful save from reaching the error report below.
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
    		} else {
    			return;
    		}
    	}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(file, null);
    }
    
    /**
     * commit writes synchronously, so the stored status is in place before the broadcast that
     * follows each call.
     */
    private void setStatus(PlaylistStatus newStatus) {
    	this.status = newStatus;
    	// Also store it in the shared preferences
    	SharedPreferences settings = getSharedPreferences("com.mivorio.dev710560.app762733.Audio277798.PlaylistManager", 0);
    	if (settings != null) {
    		SharedPreferences.Editor editor = settings.edit();
    		if (editor != null) {
    			editor.putString("STATUS", newStatus.name());
    			editor.commit();
    		}
    	}
    }
    
    /**
     * Reads the status field for its STATUS extra, so callers set the status first; null filename
     * or id extras are left out.
     */
    private void broadcastError(String filename, String playlistId) {
		Intent errorIntent = new Intent();
		if (errorIntent != null) {
			errorIntent.setAction(ACTION_PLAYLIST_ERROR);
			errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
			errorIntent.putExtra("com.mivorio.dev710560.app762733.PlaylistManager.extra.STATUS", status.name());
			if (filename != null) {
				errorIntent.putExtra("com.mivorio.dev710560.app762733.PlaylistManager.extra.FILENAME", filename);
			}
			if (playlistId != null) {
				errorIntent.putExtra("com.mivorio.dev710560.app762733.PlaylistManager.extra.PLAYLIST_ID", playlistId);
			}
			sendBroadcast(errorIntent);
		}
    }
    
    static boolean isExpanding(ContextWrapper context) {
    	return getStatus(context) == PlaylistStatus.EXPANDING;
    }
    /**
     * EXPANDING counts as both loading and saving, so during an expand isLoading and isSaving are
     * both true.
     */
    static boolean isLoading(ContextWrapper context) {
    	PlaylistStatus status = getStatus(context);
    	return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    static boolean isSaving(ContextWrapper context) {
    	PlaylistStatus status = getStatus(context);
    	return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = null;
		// Only CANCEL is acted on here; every intent, CANCEL included, still goes to super for
		// queuing.
		if (intent != null && (action = intent.getAction()) != null && ACTION_CANCEL.equals(action)) {
			cancelled = true;
			// Marking the loader CANCELLED is how an ongoing read or write is stopped from this
			// thread.
			if (playlistStore != null) {
				// Stop any read or write in progress
				playlistStore.loadState = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onDestroy() {
		// The loader is left alone while a save is under way; a running or pending load is
		// cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (playlistStore != null && (playlistStore.isRunning() || playlistStore.isPending())) {
				playlistStore.loadState = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	Playlist profile = null;
            	setStatus(PlaylistStatus.LOADING);
            	String file = intent.getStringExtra("com.mivorio.dev710560.app762733.PlaylistManager.extra.FILENAME");
            	// The default of 86400000 ms is 24 hours.
            	long maxAge = intent.getLongExtra("com.mivorio.dev710560.app762733.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000);
				// A null or empty name gives ERROR_LOADING and an error broadcast with no FILENAME
				// extra.
				if (file == null || "".equals(file)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(file, null);
				} else {
					profile = loadPlaylist(file, maxAge);
	            	// Checked after loadPlaylist returns because a CANCEL can set these flags from
	            	// the main thread while the read runs.
	            	if (cancelled || 
	            		(playlistStore != null && playlistStore.isCancelled()) ||
	            		(playlistExpander != null && playlistExpander.isCancelled())) 
	            	{
	            		setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(file, null);
	            	} else {
		            	if (profile != null) {
		        			// notify that the profile has been loaded
		        			if (profile != null) {
		        				Intent profileLoaded = new Intent();
		        				if (profileLoaded != null) {
		        					profileLoaded.setAction(ACTION_PLAYLIST_LOADED);
		        					profileLoaded.addCategory(Intent.CATEGORY_DEFAULT);
		        					// Set before the broadcast so receivers calling
		        					// getCurrentPlaylist see the new playlist.
		        					currentPlaylist = profile;
		        					profileLoaded.putExtra("com.mivorio.dev710560.app762733.PlaylistManager.extra.FILENAME", file);
		        					sendBroadcast(profileLoaded);
		        				}
		        			}
		        		} else {
		        			// notify that the profile was not loaded
		            		Intent profileNotLoaded = new Intent();
		            		if (profileNotLoaded != null) {
		            			// The STATUS extra tells receivers why nothing loaded, for example
		            			// STALE or NOT_FOUND.
		            			profileNotLoaded.setAction(ACTION_PLAYLIST_NOT_LOADED);
		            			profileNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
		            			profileNotLoaded.putExtra("com.mivorio.dev710560.app762733.PlaylistManager.extra.STATUS", status.name());
		            			profileNotLoaded.putExtra("com.mivorio.dev710560.app762733.PlaylistManager.extra.FILENAME", file);
		            			sendBroadcast(profileNotLoaded);
		            		}
						}
	            	}
				}
            } else if (ACTION_EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
            	// Works on the static currentPlaylist; if none is set, the outer else reports
            	// ERROR_EXPANDING with a null id.
            	Playlist profile = null, unExpandedProfile = currentPlaylist;
            	String profileId = null;
				if (unExpandedProfile != null) {
	            	profileId = unExpandedProfile.id;
            		// An id left at its default of 0 makes getStringArray throw
            		// Resources.NotFoundException.
            		int filesRes = intent.getIntExtra("com.mivorio.dev710560.app762733.PlaylistManager.extra.FILES_RES_ID", 0);
            		int titlesRes = intent.getIntExtra("com.mivorio.dev710560.app762733.PlaylistManager.extra.TITLES_RES_ID", 0);
            		int descriptionsRes = intent.getIntExtra("com.mivorio.dev710560.app762733.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            		int trackTypesRes = intent.getIntExtra("com.mivorio.dev710560.app762733.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            		String profileFile = intent.getStringExtra("com.mivorio.dev710560.app762733.PlaylistManager.extra.FILENAME");
            		// A null file name passes the empty-string test, so with the flag set
            		// savePlaylist gets null, rejects it and broadcasts ERROR_SAVING.
            		boolean saveAfterExpanding = !"".equals(profileFile) && intent.getBooleanExtra("com.mivorio.dev710560.app762733.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					if (cancelled) {
		            	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, unExpandedProfile.id);
					} else {
						profile = unExpandedProfile;
	            		if (profile != null) {
		            		Resources resources = getResources();
		            		if (resources != null) {
		            			// Author, description, info and image are copied onto the expander
		            			// before expand, so the built playlist keeps them.
		            			playlistExpander = new Playlist.PlaylistExpander(profile.id, profile.title);
		            			if (playlistExpander != null) {
		            				String[] files = resources.getStringArray(filesRes);
		            				String[] titles = resources.getStringArray(titlesRes);
		            				String[] descriptions = resources.getStringArray(descriptionsRes);
		            				String[] trackTypes = resources.getStringArray(trackTypesRes);
		            				playlistExpander.author = profile.author;
		            				playlistExpander.description = profile.description;
		            				playlistExpander.info = profile.info;
		            				playlistExpander.image = profile.image;
		            				profile = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
    	            			} else {
	    	            			profile = null;
		            			}
		            		} else {
            					profile = null;
            				}
	            		}
					}
					// Detects the early cancel branch above, so no second broadcast is sent.
					if (status == PlaylistStatus.CANCELLED_EXPANDING) {
						// Already reported as cancelled above.
					} else if (playlistExpander != null && playlistExpander.isCancelled()) {
		            	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, profileId);
					} else if (profile != null) {
						setStatus(PlaylistStatus.EXPANDED);
	        			// notify that the profile has been expanded
	        			if (profile != null) {
	        				Intent profileExpanded = new Intent();
	        				if (profileExpanded != null) {
	        					profileExpanded.setAction(ACTION_PLAYLIST_EXPANDED);
	        					profileExpanded.addCategory(Intent.CATEGORY_DEFAULT);
	        					// Replaced before the broadcast, so receivers and the optional
	        					// save below both get the expanded playlist.
	        					currentPlaylist = profile;
	        					profileExpanded.putExtra("com.mivorio.dev710560.app762733.PlaylistManager.extra.PLAYLIST_ID", profile.id);
	        					sendBroadcast(profileExpanded);
	        				}
	        			}
	        			// The save runs after the EXPANDED broadcast, so status then moves on to
	        			// SAVING and then to SAVED or ERROR_SAVING.
	        			if (saveAfterExpanding) {
	            			savePlaylist(profile, profileFile);
	        			}
	        		} else {
		            	setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, profileId);
					}
            	} else {
	            	setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, profileId);
            	}
            } else if (ACTION_SAVE.equals(action)) {
            	// savePlaylist sets SAVING again; with no current playlist it ends in
            	// ERROR_SAVING.
            	setStatus(PlaylistStatus.SAVING);
            	String profileFile = intent.getStringExtra("com.mivorio.dev710560.app762733.PlaylistManager.extra.FILENAME");
            	savePlaylist(currentPlaylist, profileFile);
            } else if (ACTION_CANCEL.equals(action)) {
				
			}	
        }
	}

}
