package com.mivorio.dev710560.app762733;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio277816_PlaylistManager extends IntentService {

	/**
	 * Prefix for the action, broadcast and preferences names below. Changing it changes every
	 * action string receivers match on, and the preferences file, so a status stored under the old
	 * name is no longer read.
	 */
	static final String CLASS_NAME = "com.mivorio.dev710560.app762733.Audio277816.PlaylistManager";
	
	/**
	 * Actions that may be received in an intent
	 */
	static final String ACTION_CANCEL = CLASS_NAME + ".action.CANCEL";
	static final String ACTION_LOAD = CLASS_NAME + ".action.LOAD";
	static final String ACTION_EXPAND = CLASS_NAME + ".action.EXPAND";
	static final String ACTION_SAVE = CLASS_NAME + ".action.SAVE";
	
	static final String PREFS_NAME = CLASS_NAME;
	static final String PREFS_KEY_STATUS = "STATUS";
	
	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000 ms, which still fits in int arithmetic before widening to
	 * long.
	 */
	static final long STALE_PLAYLIST_TIME_MILLISECS = 24 * 60 * 60 * 1000; // 1 day
	
	/**
	 * Activity/Application -> PlaylistManager extras included in an intent
	 */
	static final String EXTRA_FILENAME = "com.mivorio.dev710560.app762733.PlaylistManager.extra.FILENAME";
	static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev710560.app762733.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_FILES_RES_ID = "com.mivorio.dev710560.app762733.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev710560.app762733.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev710560.app762733.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev710560.app762733.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev710560.app762733.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * PlaylistManager -> Activity/Application extras included in a broadcast intent
	 */
	static final String EXTRA_STATUS = "com.mivorio.dev710560.app762733.PlaylistManager.extra.STATUS";
	static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev710560.app762733.PlaylistManager.extra.PLAYLIST_ID";
	
	/**
	 * Broadcasts
	 */
	static final String BROADCAST_PLAYLIST_LOADED = CLASS_NAME + ".broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = CLASS_NAME + ".broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_SAVED = CLASS_NAME + ".broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_PLAYLIST_EXPANDED = CLASS_NAME + ".broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_ERROR = CLASS_NAME + ".broadcast.ERROR";

	/**
	 * These fields are volatile because onStartCommand runs on the main thread while
	 * onHandleIntent runs on the IntentService worker thread. A cancel arriving on one must be
	 * seen by a job running on the other.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistExpander expander;
	
    /**
     * The current Playlist.
     */
    private static Playlist currentPlaylist;
    
    /**
     * Get the current status of the PlaylistManager 
     * 
     * @param caller is a context; query the current status using the prefs manager
     * @return the current status of the PlaylistManager, or UNKNOWN if no current status
     * is available
     */
    static PlaylistStatus getStatus(ContextWrapper caller) {
		// Reads the persisted status, so any component can query it. Returns UNKNOWN when nothing
		// is stored. The stored value is an enum name, so renaming a PlaylistStatus constant
		// breaks reading values saved earlier.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = caller.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    	if ( settings != null && settings.contains(PREFS_KEY_STATUS) ) {
    		String statusString =  settings.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
    		status = PlaylistStatus.valueOf(statusString);
    	}
		return status;
	}

    /**
     * Set the current Playlist
     * 
     * @param playlist the new current Playlist
     */
    static void setCurrentPlaylist(Playlist playlist) {
    	currentPlaylist = playlist;
    }
    
    /**
     * Get the current Playlist
     * 
     * @return the current Playlist
     */
    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }
    
    /**
	 * Whether the playlist is currently being expanded
	 * 
	 * @param caller is a context; query the current status using the prefs manager
	 */
	static boolean isExpanding(ContextWrapper caller) {
		boolean expanding = false;
		PlaylistStatus status = getStatus(caller);
		if ( status == PlaylistStatus.EXPANDING ) {
			expanding = true;
		}
		return expanding;
	}
	
	/**
	 * Whether a playlist is currently being saved
	 * 
	 * @param caller is a context; query the current status using the prefs manager
	 */
	static boolean isSaving(ContextWrapper caller) {
		boolean saving = false;
		PlaylistStatus status = getStatus(caller);
		// EXPANDING counts as saving here and as loading in isLoading, so callers see both as busy
		// during an expansion.
		if ( status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING ) {
			saving = true;
		}
		return saving;
	}

	/**
	 * Whether a playlist is currently being loaded
	 * 
	 * @param caller is a context; query the current status using the prefs manager
	 */
	static boolean isLoading(ContextWrapper caller) {
		boolean loading = false;
		PlaylistStatus status = getStatus(caller);
		if ( status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING ) {
			loading = true;
		}
		return loading;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// The loader field is also used by savePlaylist. A running save is left alone and only a
		// load is cancelled.
		if ( status != PlaylistStatus.SAVING ) {
			if ( loader != null && (loader.isPending() || loader.isRunning()) ) {
				loader.loadState = Playlist.PlaylistLoader.LoadState.CANCELLED; // cancel load
			}
		}

		if ( expander != null && (expander.isPending() || expander.isRunning() ) ) {
			expander.cancel(); // cancel expansion
		}

		super.onDestroy();
	}

	public Audio277816_PlaylistManager() {
		super("Audio277816_PlaylistManager");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
    	if ( intent != null ) {
    		String action = intent.getAction();
    		// Cancel is handled here, on arrival, rather than in onHandleIntent, which would only
    		// see it after the current job finished.
    		if ( ACTION_CANCEL.equals(action) ) {
    			cancelled = true;
    			
    			if ( loader != null ) {
    				loader.loadState = Playlist.PlaylistLoader.LoadState.CANCELLED;
    			}

    			if ( expander != null ) {
    				expander.cancel();
    			}

    			stopSelf();
    		}
    	}
    	
		// The intent is still queued, including ACTION_CANCEL, which onHandleIntent ignores.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
    	if ( intent != null ) {
	    	final String action = intent.getAction();
	        if (ACTION_LOAD.equals(action)) {
	        	setStatus(PlaylistStatus.LOADING);
	        	String filename = intent.getStringExtra(EXTRA_FILENAME);
	        	// Without the extra, a playlist older than one day counts as stale.
	        	long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, STALE_PLAYLIST_TIME_MILLISECS);
	        	if ( filename == null || "".equals(filename) ) {
		        	setStatus(PlaylistStatus.ERROR_LOADING);
		        	broadcastError(filename, null);
	        	} else {
	        		Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
					// Cancellation is checked after the load returns. A playlist that did load is
					// then discarded.
					if ( cancelled || (loader != null && loader.isCancelled()) 
							||(expander != null && expander.isCancelled() ) ) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
			        	broadcastError(filename, null);
					} else if ( playlist != null ) {
	    					if ( playlist != null ) {
	    						Intent loadedIntent = new Intent();
	    		    			loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
	    		    			loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

	    						// the new playlist is the current playlist
	    						currentPlaylist = playlist;
	    						
	    						// broadcast the filename of the loaded playlist
		    		            loadedIntent.putExtra(EXTRA_FILENAME, filename);
		    		            
		    	        		// currentPlaylist is assigned before this send, so a receiver
		    	        		// calling getCurrentPlaylist gets the new playlist. Status stays
		    	        		// FRESH as set by loadPlaylist.
		    	        		sendBroadcast(loadedIntent);    			        	
		    	        		
	    					}
	        		} else {
	        			// unable to load playlist
						Intent notLoadedIntent = new Intent();
		    			notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		    			notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		            	// Carries whatever status loadPlaylist left, such as STALE, NOT_FOUND or
		            	// ERROR_LOADING, so receivers can tell a stale file from a missing one.
		            	notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
		            	notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
		        		sendBroadcast(notLoadedIntent);    			        	
	        		}
	        	}
	        } else if ( ACTION_EXPAND.equals(action) ) {
	        	setStatus(PlaylistStatus.EXPANDING);
	        	Playlist newPlaylist = null;
	        	Playlist oldPlaylist = null;
	        	String filename = null;
	        	oldPlaylist = currentPlaylist;
	        	if ( oldPlaylist != null ) {
		        	// All four ids must name string-array resources; getStringArray throws
		        	// Resources.NotFoundException for id 0 or an unknown id.
		        	int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
		        	int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
		        	int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
		        	int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
		        	
		        	filename = intent.getStringExtra(EXTRA_FILENAME);
		        	boolean saveAfterExpanding = false;
		        	// A null filename passes this test; savePlaylist then reports ERROR_SAVING.
		        	if ( !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) ) {
		        		saveAfterExpanding = true;
		        	}
		        	if ( cancelled ) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			        	broadcastError(null, oldPlaylist.id);
		        	} else if ( oldPlaylist != null ) {
		        		Resources resources = getResources();
		        		if ( resources != null ) {
			        		// Stored in the field so ACTION_CANCEL and onDestroy can cancel it
			        		// while expand runs on this thread.
			        		expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.title);
			        		if ( expander != null ) {
			        			// get the resources and populate the Lists
			        			String[] filesArray = resources.getStringArray(filesResId);
			        			String[] titlesArray = resources.getStringArray(titlesResId);
			        			String[] descriptionsArray = resources.getStringArray(descriptionsResId);
			        			String[] trackTypesArray = resources.getStringArray(trackTypesResId);
			        			// The header fields are copied from the old playlist so the expanded
			        			// one keeps them.
			        			expander.author = oldPlaylist.author;
			        			expander.description = oldPlaylist.description;
			        			expander.image = oldPlaylist.image;
			        			expander.info = oldPlaylist.info;
			        	        newPlaylist = expander.expand(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
			        		}
		        		}
		        	}
					if ( status != PlaylistStatus.CANCELLED_EXPANDING && expander != null && expander.isCancelled() ) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			        	broadcastError(null, oldPlaylist.id);
					} else if ( newPlaylist != null ) {
	    				// EXPANDED is set before the optional save, which then moves the status to
	    				// SAVING and SAVED or ERROR_SAVING.
	    				setStatus(PlaylistStatus.EXPANDED);
				       	if ( newPlaylist != null ) {
				        	Intent expandedIntent = new Intent();
				        	expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
				        	expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

				        	// the new playlist is the current playlist
		    				currentPlaylist = newPlaylist;
				        	
				        	// broadcast the id of the expanded playlist
				        	expandedIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
			        		// Sent before saving, so receivers learn of the expansion even if the
			        		// save later fails.
			        		sendBroadcast(expandedIntent);    			        	
				          	if ( saveAfterExpanding ) {
				          		savePlaylist(newPlaylist, filename);
				        	}
				       	}
	        		} else if ( status != PlaylistStatus.CANCELLED_EXPANDING ) {
	        			// unable to expand playlist
		            	setStatus(PlaylistStatus.ERROR_EXPANDING);
			        	broadcastError(null, oldPlaylist.id);
	        		}
	        	} else {
    				// There is no current playlist to expand, so the error carries no playlist id.
    				setStatus(PlaylistStatus.ERROR_EXPANDING);
		        	broadcastError(null, null);
	        	}
	        } else if ( ACTION_SAVE.equals(action) ) {
	        	setStatus(PlaylistStatus.SAVING); 
	        	String filename = intent.getStringExtra(EXTRA_FILENAME);
	        	// With no current playlist, savePlaylist reports ERROR_SAVING.
	        	savePlaylist(currentPlaylist, filename);
	        } else if ( ACTION_CANCEL.equals(action) ) {
	        	// ignore
	        	// checked in load tasks and expand tasks
	        }
    	}
	}

	/**
	 * Requires a non-null playlist and a non-empty filename. The save runs synchronously on the
	 * worker thread.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ( playlist != null && filename != null && !"".equals(filename) ) {
			// Set again because the expand path arrives here with status EXPANDED.
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if ( loader != null ) {
				try {
					loader.saveFile(this, filename);
					setStatus(PlaylistStatus.SAVED);

					Intent savedIntent = new Intent();
					savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					savedIntent.addCategory(Intent.CATEGORY_DEFAULT);

					// broadcast the filename of the saved playlist
					savedIntent.putExtra(EXTRA_FILENAME, filename);

					sendBroadcast(savedIntent);

				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
		        	broadcastError(filename, null);
				}
			}
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
        	broadcastError(filename, null);
		}
	}

	/**
	 * Set the current status in both a member variable and in the shared
	 * preferences.
	 * @param newStatus is the new status
	 */
	private void setStatus(PlaylistStatus newStatus) {
    	// The field supplies EXTRA_STATUS for broadcasts. The preference serves getStatus. commit
    	// writes synchronously, so the new value is stored before any broadcast that follows.
    	status = newStatus;
    	SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    	if ( settings != null ) {
    		SharedPreferences.Editor editor = settings.edit();
    		if ( editor != null ) {
    			editor.putString(PREFS_KEY_STATUS, newStatus.name());
    			editor.commit();
    		}
    	}
	}
	
    /**
     * EXTRA_STATUS comes from the current status, so callers set the status first. A null filename
     * or id is left out of the intent.
     */
    private void broadcastError(String filename, String playlistId) {
    	Intent errorIntent = new Intent();

		// broadcast an error message with status of the PlaylistManager
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, status.name());

		// broadcast the filename of the playlist that could not be loaded or saved
			if ( filename != null ) {
				errorIntent.putExtra(EXTRA_FILENAME, filename);
			}

		// broadcast the id of the playlist that could not be expanded
			if ( playlistId != null ) {
				errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
			}

		sendBroadcast(errorIntent);
	}

	/**
     * Load a Playlist object.
     * 
	 * @param filename is the filename of the Playlist object
	 * @param maxAgeMillis is the desired maximum age (in milli secs) of the playlist 
	 * @return the loaded PlaylistObject, or null if the playlist could not be loaded
	 */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    	Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if ( loader != null ) {
			try {
				 // Time is taken before open, so time spent opening does not add to the age.
				 long nowMillis = System.currentTimeMillis();
				loader.readHeader(this, filename);
				// A cancelled or failed open returns null. A cancelled one leaves status unchanged; a
				// failed one sets ERROR_LOADING.
				if ( !loader.isCancelled() && !loader.isFailed() ) {
					long ageMillis = nowMillis - loader.timestampMillis;
					// maxAgeMillis <= 0 disables the check. A negative age, meaning the timestamp
					// is in the future, counts as stale. Example: max 86,400,000 with a file saved
					// 25 h ago gives age 90,000,000, so STALE.
					if ( maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis) ) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else if ( loader.isFailed() ) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is an IOException, so it must be caught before the general
				// handler.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
    }
}
