/*
 * Runs playlist loading, expansion and saving as queued background requests, reports each outcome
 * through local broadcasts, and keeps the latest status in shared preferences. onHandleIntent
 * dispatches LOAD, EXPAND and SAVE on the service's worker thread. LOAD reads a playlist file and
 * checks its age, EXPAND builds a fuller playlist from string-array resources and may save it, and
 * SAVE writes the current playlist. The playlist itself passes between requests and other
 * components through the static currentPlaylist, while broadcasts carry only a file name, playlist
 * id or status. A CANCEL intent is acted on at once in onStartCommand on the main thread, which is
 * why the loader, builder, status and cancel flag are volatile.
 */
package com.mivorio.dev653890.app655689;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio181416_PlaylistManager extends IntentService {
	/**
	 * Every action and broadcast name below shares this prefix, which getActionPrefix exposes.
	 */
	private static final String ACTION_PREFIX = "com.mivorio.dev653890.app655689.Audio181416.PlaylistManager.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL"; // Can be used to interrupt any action

	/**
	 * The preferences file holding the status under PREF_STATUS; readStatus opens the same file,
	 * so any context can query the status.
	 */
	private static final String SHARED_PREF_NAME = "com.mivorio.dev653890.app655689.Audio181416.PlaylistManager";

	protected static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	protected static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	protected static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	protected static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	protected static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	private static final String PREF_STATUS = "STATUS";

	public static final String EXTRA_FILENAME = "com.mivorio.dev653890.app655689.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev653890.app655689.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev653890.app655689.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * These two extras are put only on the service's outgoing broadcasts; EXTRA_STATUS carries a
	 * PlaylistStatus name.
	 */
	protected static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev653890.app655689.PlaylistManager.extra.PLAYLIST_ID";
	protected static final String EXTRA_STATUS = "com.mivorio.dev653890.app655689.PlaylistManager.extra.STATUS";

	// Resource ids of the string arrays used to expand the playlist
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev653890.app655689.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev653890.app655689.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev653890.app655689.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev653890.app655689.PlaylistManager.extra.TRACK_TYPES_RES_ID";
			
	private static Playlist currentPlaylist; // Playlist currently being managed
    private LocalBroadcastManager broadcastManager;

	/**
	 * Holds the file object of the latest load or save; it is written on the worker thread and
	 * read by onStartCommand and onDestroy on the main thread.
	 */
	private volatile Playlist.PlaylistFile playlistLoader;
	/**
	 * Kept in a field so a CANCEL can reach the builder while addTracks and build run.
	 */
	private volatile Playlist.PlaylistBuilder playlistBuilder;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Nothing clears it, so once set it holds for the rest of this service instance's life.
	 */
	private volatile boolean cancelled; // indicates that request to cancel any on-going/pending request has been received
	
	public Audio181416_PlaylistManager() {
		super("Audio181416_PlaylistManager");
	} 

	/**
	 * Lets other components hand in the playlist that EXPAND and SAVE will work on.
	 */
	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio181416_PlaylistManager.currentPlaylist = currentPlaylist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Created before any intent is handled, so every broadcast helper can rely on it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}


	/**
	 * playlistLoader also holds the file object of a save (see savePlaylist), so the load cancel
	 * is skipped while status is SAVING.
	 */
	@Override
	public void onDestroy() {
        // Stop any file load in progress, unless a save is under way
    	if (status != PlaylistStatus.SAVING) {
	        if ((playlistLoader != null) 
	        		&& (playlistLoader.isPending() || playlistLoader.isRunning())) {
	        	playlistLoader.loadState = Playlist.PlaylistFile.LoadState.CANCELLED;
	        }
    	}
        
        // Also stop any playlist expansion that may be in progress
        if ((playlistBuilder != null) 
        		&& (playlistBuilder.isPending() || playlistBuilder.isRunning())) {
        	playlistBuilder.cancel();
        }

        super.onDestroy();
	}
	
	/**
	 * Runs on the main thread as each intent arrives, before it is queued, so a CANCEL reaches the
	 * loader and builder while onHandleIntent is still busy with an earlier request.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
	    
	    if (intent != null) {
	        String action = intent.getAction();
	        
	        if (ACTION_CANCEL.equals(action)) {
	            cancelled = true;
	            
	            // Stop any on-going file load process
	            if (playlistLoader != null) {
	                playlistLoader.loadState = Playlist.PlaylistFile.LoadState.CANCELLED;
	            }
	            
	            // Also stop any playlist expansion that may be in progress
                if (playlistBuilder != null) {
                	playlistBuilder.cancel();
                }

                stopSelf();
	        }
	        
        }
	           
		// The cancel intent is still passed on and queued; onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Runs on the single worker thread, one intent at a time in arrival order, so LOAD, EXPAND and
	 * SAVE never overlap. Each branch sets a status before working; EXPAND with saving can send
	 * two outcome broadcasts.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) {
		        setStatus(PlaylistStatus.LOADING);
	            String filename = intent.getStringExtra(EXTRA_FILENAME);
	            // Without the extra the limit is 86,400,000 ms, one day; createLoadIntent sends 0,
	            // which turns the age check off.
	            long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
	            
	            // Do the file name validity check here because a bad file name would never be ok
	            if ((filename == null) || "".equals(filename)) {
	                // broadcastError reads the status field, so setStatus must come first, as in
	                // every error path here.
	                setStatus(PlaylistStatus.ERROR_LOADING);
			        broadcastError(filename, null);
	            }
	            else {
	                Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

	                //-- If the load was cancelled then an error situation is reported
	                if (cancelled 
	                		|| ((playlistLoader != null) && playlistLoader.isCancelled())
	                		|| ((playlistBuilder != null) && playlistBuilder.isCancelled())) {
	                    // A cancel that arrives while loadPlaylist runs is caught here, after it
	                    // returns, and wins over any playlist it returned.
	                    setStatus(PlaylistStatus.CANCELLED_LOADING);
	                    broadcastError(filename, null);
	                }
	                else if (playlist != null) {
		                // sendLoadedBroadcast also publishes the playlist as currentPlaylist.
		                sendLoadedBroadcast(playlist, filename);
	                }
	                else {
	                    // Reached for a stale, missing or failed file; status still holds what
	                    // loadPlaylist set, such as STALE or NOT_FOUND, so receivers can tell the
	                    // cases apart.
	                    Intent notLoadedIntent = new Intent();
	                    notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
	                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                    notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
	                    notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
	                    broadcastManager.sendBroadcast(notLoadedIntent);
	                }
	            }
			}
			else if (ACTION_EXPAND.equals(action)) {
		        setStatus(PlaylistStatus.EXPANDING);
		        // Copied to a local so the whole expansion works on one playlist even if
		        // currentPlaylist is replaced meanwhile.
		        Playlist input = currentPlaylist;

		        if (input == null) {
		            setStatus(PlaylistStatus.ERROR_EXPANDING);
		            broadcastError(null, null);
		        }
		        else {
			        Playlist playlist = null;
			        // The id is kept for the error broadcasts sent after the build.
			        String inputId = input.id;

			        int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			        int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			        int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			        int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

			        String saveFileName = intent.getStringExtra(EXTRA_FILENAME);
			        boolean saveAfterExpanding = ((!"".equals(saveFileName)) 
			        								&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

			        // A cancellation is reported here, and nothing more is reported after it
			        if (cancelled) {
			            // Only a cancel received before this point is seen here; one that arrives
			            // during the build goes to playlistBuilder and is caught after it.
			            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			            broadcastError(null, input.id);
			            return;
			        }
			        else {
		                Resources resources = getResources();
		                if (resources != null) {
		    	            // Assigned to the field before the arrays are read, so a CANCEL from
		    	            // onStartCommand can reach it during addTracks and build.
		    	            playlistBuilder = new Playlist.PlaylistBuilder(input.id, input.title);
		    	            if (playlistBuilder != null) {
		    	                String[] files = resources.getStringArray(filesResId);
		    	                String[] titles = resources.getStringArray(titlesResId);
		    	                String[] descriptions = resources.getStringArray(descriptionsResId);
		    	                String[] trackTypes = resources.getStringArray(trackTypesResId);

		    	                Playlist.PlaylistBuilder builder = playlistBuilder;
		    	                // Embedding options are copied from the input so the expanded
		    	                // playlist keeps them.
		    	                builder.embedAlbumArtwork = input.embedAlbumArtwork;
		    	                builder.embedAlbumArtworkMaxDimensionPixels = input.embedAlbumArtworkMaxDimensionPixels;
		    	                builder.embedID3Pictures = input.embedID3Pictures;
		    	                builder.embedThumbnails = input.embedThumbnails;
		                        
								playlist = builder.addTracks(files, titles, descriptions, trackTypes).build();
			                }
		                }
			        }
		            
                    //-- If the expand was cancelled then an error situation is reported
                    if ((playlistBuilder != null) && playlistBuilder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, inputId);
                    }
                    else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        
                		// The AudioService hook runs before receivers get the expanded broadcast.
                		AudioService.onPlaylistExpanded(playlist);
                		
    	                // The playlist is expanded in memory even if saving it afterwards fails
    	                sendExpandedBroadcast(playlist);

    	                // When saving is requested, its SAVED or error broadcast follows the
    	                // expanded one, and status moves from EXPANDED to SAVING and then SAVED or
    	                // ERROR_SAVING.
    	                if (saveAfterExpanding) {
    	                    savePlaylist(playlist, saveFileName);
    	                }
		            } 
		            else {
			            // Reached when resources is null or no playlist was built.
			            setStatus(PlaylistStatus.ERROR_EXPANDING);
			            broadcastError(null, inputId);
		            }
		        }
			}
			else if (ACTION_SAVE.equals(action)) {
		        setStatus(PlaylistStatus.SAVING);
	            String filename = intent.getStringExtra(EXTRA_FILENAME);
	            // With no current playlist, savePlaylist reports ERROR_SAVING together with the
	            // file name.
	            savePlaylist(currentPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
			    // Don't do anything since we've already processed the cancellation
			}
		}
	}

	/**
	 * Returns a playlist only when it is fresh, and sets status to FRESH, STALE, NOT_FOUND or
	 * ERROR_LOADING. If the loader is cancelled, it returns null and status stays LOADING; a
	 * loader that has failed sets ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		// Replaces any earlier loader, so a CANCEL arriving now targets this load.
		playlistLoader = new Playlist.PlaylistFile();
		
		if (playlistLoader != null) {
			try {
				// A stale playlist is treated as one that hasn't been loaded
				long now = System.currentTimeMillis();
				// now is taken before the load, so the time spent reading the file does not count
				// toward the age.
				playlistLoader.load(this, filename);
				
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
		            // Example: with a max age of 86,400,000 ms, a file stamped 90,000,000 ms
		            // before now is STALE and null is returned; a timestamp after now gives a
		            // negative age and is also STALE; a max age of 0 or less skips the check.
		            long ageMillisecs = now - playlistLoader.timestampMillis;
		            if ((maxAgeMillisecs > 0) 
		            		&& ((ageMillisecs < 0) || (ageMillisecs > maxAgeMillisecs))) {
		                setStatus(PlaylistStatus.STALE);
		            }
		            else {
		                playlist = playlistLoader.getPlaylist(this);
		                setStatus(PlaylistStatus.FRESH);
		                // AudioService is notified only for a fresh playlist.
		                AudioService.onPlaylistLoaded(playlist);
		            }					
				}
				else if (playlistLoader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException fnfe) { 
				// Caught before IOException because FileNotFoundException is its subclass, so a
				// missing file gets NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	private void savePlaylist(Playlist playlist, String fileName) {
	    // A null playlist or a null or empty file name fails before any file object is made.
	    if ((playlist == null) || (fileName == null) || ("".equals(fileName))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
	    }
	    else {
            setStatus(PlaylistStatus.SAVING);
            
	        // Reuses the playlistLoader field, so a CANCEL in onStartCommand and the check in
	        // onDestroy see this save object.
	        playlistLoader = new Playlist.PlaylistFile(playlist);
	        
	        if (playlistLoader != null) {
	            try {
	                playlistLoader.save(this, fileName);
	                // SAVED is set only when save returns without an IOException.
	                setStatus(PlaylistStatus.SAVED);
	                sendSavedBroadcast(fileName);
	            }
	            catch (IOException ioe) {
	                ioe.printStackTrace();
		            setStatus(PlaylistStatus.ERROR_SAVING);
		            broadcastError(fileName, null);
	            }
	        }
	    }
	}
	
	/**
	 * Updates both the volatile field, read by broadcastError and onDestroy, and the stored
	 * preference, read by readStatus from other components.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		storeStatus(PREF_STATUS, status);
	}
	
	private void storeStatus(String key, PlaylistStatus status) {
		SharedPreferences preferences = getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
		
		if (preferences != null) {
			SharedPreferences.Editor edit = preferences.edit();
			if (edit != null) {
				edit.putString(key, status.name());
				// commit blocks until the write finishes; setStatus is only reached from
				// onHandleIntent, so this runs on the worker thread.
				edit.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences preferences = contextWrapper.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
		
		if (preferences != null) {
        	status = preferences.contains(PREF_STATUS)
        			? PlaylistStatus.valueOf(preferences.getString(PREF_STATUS, 
        															PlaylistStatus.UNKNOWN.name()))
					: PlaylistStatus.UNKNOWN;
		}
		
		return status;
	}

	/**
	 * Reads the stored status, so it works from any component without a reference to the service.
	 */
	static boolean isExpanding(ContextWrapper wrapper) {
		return readStatus(wrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING)) 
				? true 
				: false;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING)) 
				? true 
				: false;
	}
	
	/**
	 * Targets this service class, so starting it queues a LOAD; the max age of 0 means a file of
	 * any age is treated as fresh.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio181416_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // Don't bother checking for stale

        return intent;
	}
	
	/*
	 * Broadcast the fact that a playlist loading operation has completed so that
	 * other components can choose to act accordingly
	 */
	private void sendLoadedBroadcast(Playlist playlist, String playlistFileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Assigned before sendBroadcast, so receivers that call getCurrentPlaylist get this
        // playlist.
        currentPlaylist = playlist; // The loaded playlist is passed on via the static member
        intent.putExtra(EXTRA_FILENAME, playlistFileName);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(intent);
	}
	
	/*
	 * Broadcast the fact that a playlist expansion operation has completed so that
	 * other components can choose to act accordingly
	 */
	private void sendExpandedBroadcast(Playlist playlist) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        currentPlaylist = playlist; // The expanded playlist is passed on via the static member
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Carries only the file name; the saved playlist is the one passed to savePlaylist.
	 */
	private void sendSavedBroadcast(String playlistFileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, playlistFileName);
        broadcastManager.sendBroadcast(intent);
	}
	
    /**
     * Sends the current status name with whichever of file name and id is non-null; EXPAND errors
     * pass an id, while load and save errors pass a file name.
     */
    private void broadcastError(String playlistFileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());

        if (playlistFileName != null) {
            intent.putExtra(EXTRA_FILENAME, playlistFileName);
        }

        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }

	/**
	 * Returns the prefix shared by the action and broadcast names above.
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
}
