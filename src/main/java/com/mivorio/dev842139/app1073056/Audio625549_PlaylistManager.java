package com.mivorio.dev842139.app1073056;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Static methods help use and monitor this IntentService.
 * Use startService() to send an Intent set up for the action. The defined actions are
 *   ACTION_LOAD - load a specified playlist by passing EXTRA_FILENAME and EXTRA_MAX_AGE_MILLISECS.
 *   
 *   ACTION_EXPAND - expand the currently loaded playlist by passing EXTRA_FILES_RES_ID, EXTRA_TITLES_RES_ID,
 *   				EXTRA_DESCRIPTIONS_RES_ID and EXTRA_TRACK_TYPES_RES_ID.  Pass EXTRA_FILENAME and
 *   				EXTRA_SAVE_AFTER_EXPANDING to save the expanded playlist.
 *   
 *   ACTION_SAVE - save the current playlist to EXTRA_FILENAME.
 *   
 *   ACTION_CANCEL - cancel any current load or expand operation.
 *   
 *
 * Use registerReceiver() against the LocalBroadcastManager to
 * hear status updates and errors.  Intent Actions defined for this are 
 *   BROADCAST_PLAYLIST_LOADED - signals that a playlist was loaded.
 *   								 EXTRA_PLAYLIST_ID contains the id of the loaded Playlist
 *   BROADCAST_PLAYLIST_EXPANDED - signals that a playlist was expanded.
 *   								 EXTRA_PLAYLIST_ID contains the id of the expanded Playlist
 *   BROADCAST_PLAYLIST_SAVED - signals that a playlist was saved
 *      EXTRA_FILENAME contains the filename where the saved Playlist was saved to.
 *   BROADCAST_PLAYLIST_NOT_LOADED - signals that no playlist was loaded, and can be called
 *   								when first run.  EXTRA_STATUS tells why.
 *   BROADCAST_ERROR - signals the service could not perform the requested action.
 *   					EXTRA_STATUS signals what kind of error occurred.  EXTRA_FILENAME
 *   					contains the file involved and EXTRA_PLAYLIST_ID the id of the
 *   					playlist involved, where known.
 */
public class Audio625549_PlaylistManager extends IntentService {
    // currentPlaylist is a static to share between this object, the service, and the activities
    private static Playlist currentPlaylist = null;
    // PlaylistStore loads and saves the current playlist
    private volatile Playlist.PlaylistLoader playlistStore = null;
    // PlaylistBuilder creates an expanded playlist
    private volatile Playlist.PlaylistBuilder playlistBuilder = null;
    // the current status of the playlist
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    // manages broadcasts
    private LocalBroadcastManager broadcastManager;
    // flags that the thread was cancelled
    private volatile boolean cancelled = false;
    // the prefix for all actions
    private static final String ACTION_PREFIX = "com.mivorio.dev842139.app1073056.Audio625549.PlaylistManager.";
    // the actions this service responds to
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    // the prefix for all extra parameters
    private static final String EXTRA_PREFIX = "com.mivorio.dev842139.app1073056.PlaylistManager" + ".extra.";
    // the string extra for the filename
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    // the string extra for the  playlist id
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    // the string extra for the  playlist status
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    // the prefix for all broadcasts
    private static final String BROADCAST_PREFIX = "com.mivorio.dev842139.app1073056.Audio625549.PlaylistManager.broadcast.";
    // the broadcast event issued when a playlist is loaded
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    // the broadcast event issued when no playlist was loaded
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    // the broadcast event issued when a playlist was saved
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    // the broadcast event issued when a playlist was expanded
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    // the broadcast event issued when there was an error.  Look at EXTRA_STATUS to find out what kind
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    // the name of the SharedPreferences we'll use to store the status
    private static final String PREFS_FILE = "com.mivorio.dev842139.app1073056.Audio625549.PlaylistManager";
    // the shared preferences key for status
    private static final String KEY_STATUS = "STATUS";

    /**
     * Sets the current playlist app-wide 
     */
    static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Get the current playlist app-wide 
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
     * Creates the IntentService with the name of its worker thread.
     */
    public Audio625549_PlaylistManager() {
        // The name is given to the worker thread that runs onHandleIntent.
        super("Audio625549_PlaylistManager");
    }
    
    @Override
    public void onCreate() {
    	super.onCreate();
        // Gets an instance of the support library local broadcast manager
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
    	// During SAVING, playlistStore holds the loader created by savePlaylist. It is not told to
    	// cancel, so a save in progress is left to finish.
    	if (status != PlaylistStatus.SAVING) {
    		// If we destroy the service while loading, tell it to cancel
			if (this.playlistStore != null && (this.playlistStore.isPending() || this.playlistStore.isRunning())) {
				playlistStore.action = Playlist.PlaylistLoader.LoadAction.CANCEL;
			}
		}
		// If we destroy the service while expanding, tell it to cancel
		if (this.playlistBuilder != null && (this.playlistBuilder.isPending() || this.playlistBuilder.isRunning())) {
			playlistBuilder.cancel();
		}
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Cancel is handled here, on the main thread, because onHandleIntent runs one intent
            // at a time on the worker thread. A queued ACTION_CANCEL would only be reached after
            // the load or expand it is meant to stop.
            if (ACTION_CANCEL.equals(action)) {
                // If we cancel the service, set the thread to cancelled
                cancelled = true;
                // If we cancel while loading, tell it to cancel
				if (playlistStore != null) {
					playlistStore.action = Playlist.PlaylistLoader.LoadAction.CANCEL;
				}
				// If we cancel while expanding, tell it to cancel
				if (playlistBuilder != null) {
					playlistBuilder.cancel();
				}
				// stop if we're in the middle of an operation
                stopSelf();
                
            }
        }
        // The cancel intent still goes to super, so it is also queued to onHandleIntent. That
        // branch deliberately does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
    
    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic.
     * So, if this code takes a long time, it will hold up other requests to
     * the same IntentService, but it will not hold up anything else.
     * When all requests have been handled, the IntentService stops itself.
     *
     * @param intent The value passed to {@link
     *               Context#startService(Intent)}.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
    	if (intent != null) {
            final String action = intent.getAction();
	    	String filename;
	    	long maxAgeMillisecs;
            if (ACTION_LOAD.equals(action)) {
            	this.setStatus(PlaylistStatus.LOADING);
            	// Load the specified playlist
            	filename = intent.getStringExtra(EXTRA_FILENAME);
            	// One day. This default applies only when the extra is
            	// absent.
            	maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
            	// A missing or empty filename fails before any loader is created. sendError omits
            	// a null filename from the broadcast.
            	if (filename == null || "".equals(filename)) {
            		this.setStatus(PlaylistStatus.ERROR_LOADING);
            		sendError(filename, null);
            		return;
            	}
            	Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
				// Cancellation is checked after the load returns, even if it produced a playlist.
				// A cancelled load broadcasts an error and never replaces the current playlist.
				if ( cancelled || 
					 (this.playlistStore != null	&& this.playlistStore.isCancelled()) || 
					 (this.playlistBuilder != null && this.playlistBuilder.isCancelled()) ) {
					this.setStatus(PlaylistStatus.CANCELLED_LOADING);
					sendError(filename, null);
					return;
				}
				// A null result means STALE, NOT_FOUND or ERROR_LOADING, or LOADING if the loader
				// failed without throwing. EXTRA_STATUS carries whichever status loadPlaylist
				// left.
				if ( playlist != null ) {
					sendPlaylistLoaded(playlist, filename);
				} else {
					sendPlaylistNotLoaded(filename);
				}
	        } else if ( ACTION_EXPAND.equals(action) ) {
	        	this.setStatus(PlaylistStatus.EXPANDING);
	        	// A snapshot of the shared playlist, so the whole expand works on one object even
	        	// if the static is replaced meanwhile.
	        	Playlist playlistToExpand = currentPlaylist;
	        	if ( playlistToExpand == null ) {
	        		this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendError(null, null);
					return;
	        	}
	        	String playlistId = playlistToExpand.id;
	        	Playlist expandedPlaylist = null;
	        	// Expand the current playlist
                // retrieve the files, titles, descriptions and types
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypeResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean saveAfterExpanding = false;
    	        // An empty filename suppresses the save. A null filename still reads the flag, and
    	        // savePlaylist then reports ERROR_SAVING.
    	        if ( !"".equals(filename) ) {
    	        	saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
    	        }
    	        if ( cancelled ) {
    	        	this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    				sendError(null, playlistToExpand.id);
    				return;
            	} else if (playlistToExpand != null) {
    	        	Resources res = this.getResources();
    	    		if (res != null) {
    					this.playlistBuilder = new Playlist.PlaylistBuilder(playlistToExpand.id, playlistToExpand.name);
        				if (this.playlistBuilder != null ) {
                	        // retrieve the files, titles, descriptions and types
        					String[] files = res.getStringArray(filesResId);
        			        String[] titles = res.getStringArray(titlesResId);
        			        String[] descriptions = res.getStringArray(descriptionsResId);
        			        String[] trackTypes = res.getStringArray(trackTypeResId);
        			        // carry over the playlist metadata, then add the tracks and build
        			        this.playlistBuilder.description = playlistToExpand.description;
        			        this.playlistBuilder.author = playlistToExpand.author;
        			        this.playlistBuilder.imageUrl = playlistToExpand.imageUrl;
        			        this.playlistBuilder.link = playlistToExpand.link;
            				expandedPlaylist = this.playlistBuilder.addTracks(files, titles, descriptions, trackTypes).build();
            			}
    	        	}
    	        }
    	        // A builder cancelled during build overrides any result it returned.
    	        if ((this.playlistBuilder != null	&& this.playlistBuilder.isCancelled()) ) {
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					sendError(null, playlistId);
					return;
				}
                if ( expandedPlaylist != null ) {
	            	// If it expanded correctly, hand the expanded playlist to the AudioService
                	this.setStatus(PlaylistStatus.EXPANDED);
	            	// This runs before sendPlaylistExpanded, which replaces currentPlaylist with
	            	// the expanded one.
	            	AudioService.onPlaylistExpanded(expandedPlaylist);
	            	sendPlaylistExpanded(expandedPlaylist);
	            	if ( saveAfterExpanding ) {
	            		savePlaylist(expandedPlaylist, filename);
	            	}
                } else {
                	this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendError(null, playlistId);
					return;
                }
	        } else if (ACTION_SAVE.equals(action)) {
	        	this.setStatus(PlaylistStatus.SAVING);
	            filename = intent.getStringExtra(EXTRA_FILENAME);
	        	savePlaylist(Audio625549_PlaylistManager.getCurrentPlaylist(), filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // DO NOT CANCEL - the cancel action must be caught by onStartCommand,
            	// which sets a flag that we poll
            }
        }
    }

    /**
     * Loads the playlist, and stores the resulting status
     * @param filename the absolute path of the file containing the saved Playlist
     * @param maxAgeMillisecs the maximum age in milliseconds that the playlist can be saved for
     * @return null if the playlist was not found or has expired, or the loaded playlist
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		playlistStore = new Playlist.PlaylistLoader();
    	Playlist playlist = null;
    	if (playlistStore != null) {
    		try {
				// The time is taken before load(), so the age is measured from when loading began.
				long loadTime = System.currentTimeMillis();
				playlistStore.load(this, filename);
    			if ( ! playlistStore.isCancelled() && ! playlistStore.hasFailed() ) {
    	    		// get the age of the playlist
    	    		long age = loadTime - playlistStore.lastModified;
    	    		
    	    		// A maxAgeMillisecs of 0 or less turns the age check off. A negative age,
    	    		// meaning a saved time later than now, counts as stale. With the one-day
    	    		// default, a playlist saved 2 hours ago loads and one saved 25 hours ago is
    	    		// STALE.
    	    		if ( maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
    	    			// If the playlist expired, return null
    	    			this.setStatus(PlaylistStatus.STALE);
    	    			return playlist;
    	    		} 
    	    		playlist = playlistStore.getPlaylist(this);
    	    		this.setStatus(PlaylistStatus.FRESH);
    	    		// hand the loaded playlist to the AudioService
    	    		AudioService.onPlaylistLoaded(playlist);
    			}
			} catch (FileNotFoundException e) {
				this.setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
    	}
		return playlist;
	}

	/**
     * Saves the given playlist to the given file,
     * and broadcasts the results
     */
    private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, or a null or empty filename, writes nothing and broadcasts
		// ERROR_SAVING.
		if (playlist != null && filename != null && !"".equals(filename)) {
			this.setStatus(PlaylistStatus.SAVING);
			// This replaces playlistStore, so onDestroy's SAVING check refers to this saver and
			// not to an earlier loader.
			playlistStore = new Playlist.PlaylistLoader(playlist);
			if ( playlistStore == null ) {
				return;
			}
            try {
				playlistStore.save(this, filename);
	            this.setStatus(PlaylistStatus.SAVED);
	            sendPlaylistSaved(filename);
	            return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// This is also reached when save() throws, after the stack trace is printed.
		this.setStatus(PlaylistStatus.ERROR_SAVING);
		sendError(filename, null);
	}

	/**
	 * The status is kept in SharedPreferences as well as in the field, so activities can read it
	 * through getStatus without binding to the service. The stored value outlives the process.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		this.status = newStatus;
		storeStatus(KEY_STATUS, newStatus);
	}

	private void storeStatus(String key, PlaylistStatus value) {
		SharedPreferences sp = getSharedPreferences(PREFS_FILE, MODE_PRIVATE);
        if ( sp != null ) {
        	SharedPreferences.Editor prefsEditor = sp.edit();
	        if ( prefsEditor != null ) {
	        	prefsEditor.putString(key, value.name());
	            // Commit the edits!
	        	prefsEditor.commit();
            }
        }	
	}

	/**
	 * Gets the status of the playlist manager as stored in shared preferences
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = context.getSharedPreferences(PREFS_FILE, MODE_PRIVATE);
        if ( sp != null && sp.contains(KEY_STATUS)) {
        	// valueOf throws IllegalArgumentException for a name that is not a PlaylistStatus
        	// constant. Renaming or removing a constant breaks statuses already stored.
        	result = PlaylistStatus.valueOf(sp.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
		return result;
	}

	/**
	 * These read the persisted status, not the service field, so they work from any
	 * ContextWrapper, including when the service is not running.
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
     * Creates an intent to load a particular playlist.
     * @param context the location when the service was started
     * @param filename  the absolute path of the file containing the saved Playlist
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio625549_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // 0 disables the age check in loadPlaylist, so a playlist loaded through this intent never
        // expires.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
        return intent;
    }
    
    /**
     * Send the Broadcast notification that we saved the Playlist
     */
    private void sendPlaylistSaved(String filename) {
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(localIntent);
    }

	/**
     * Send the Broadcast notification that we expanded the Playlist
     */
    private void sendPlaylistExpanded(Playlist playlist) {
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // This sets the static shared playlist before the broadcast, so receivers can call
        // getCurrentPlaylist() for the new one.
        this.currentPlaylist = playlist;
        localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(localIntent);
    }

	/**
     * Send the Broadcast notification that we loaded the Playlist
     */
    private void sendPlaylistLoaded(Playlist playlist, String filename) {
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // This is set before sending, so receivers of PLAYLIST_LOADED see the loaded playlist
        // through getCurrentPlaylist().
        this.currentPlaylist = playlist;
        localIntent.putExtra(EXTRA_FILENAME, filename);
        localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(localIntent);
    }

	/**
     * Send the Broadcast notification that we did not load the Playlist
     */
    private void sendPlaylistNotLoaded(String filename) {
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_STATUS, status.name());
        localIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(localIntent);
    }

	/**
     * Send the Broadcast notification when we cannot perform an action
     */
    private void sendError(String filename, String playlistId) {
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_ERROR);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The current status is sent, so callers must call setStatus before sendError.
        localIntent.putExtra(EXTRA_STATUS, status.name());
        if ( filename != null ) {
        	localIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if ( playlistId != null ) {
        	localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(localIntent);
    }

	/**
	 * 
	 * @return the first part of the intent action, etc
	 */
	public static String getActionPrefix() {
		return Audio625549_PlaylistManager.ACTION_PREFIX;
	}
}
