package com.mivorio.dev653890.app655689;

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
 * Playlist Manager service to manage playlist loading, expanding and saving on a background thread.
 */
public class Audio181433_PlaylistManager extends IntentService
{
	/**
	 * Action names carry the Audio181433 segment and the extra keys below do not. Receivers must
	 * use these constants rather than rebuild the strings.
	 */
	private static final String ACTION_PREFIX = "com.mivorio.dev653890.app655689.Audio181433.PlaylistManager."; 
	// Actions to which this intent service responds:
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	// Standard information to be passed up to all potential broadcast receivers:
	public static final String EXTRA_STATUS = "com.mivorio.dev653890.app655689.PlaylistManager.extra.STATUS";
	public static final String EXTRA_FILENAME = "com.mivorio.dev653890.app655689.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev653890.app655689.PlaylistManager.extra.PLAYLIST_ID";

	// Extra information read by the onHandleIntent() method:
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev653890.app655689.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev653890.app655689.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev653890.app655689.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev653890.app655689.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev653890.app655689.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev653890.app655689.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// Broadcasts intents returned by this class:
	private static String BROADCAST_PREFIX = "com.mivorio.dev653890.app655689.Audio181433.PlaylistManager.broadcast."; 
	public static final String ACTION_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String ACTION_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String ACTION_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String ACTION_ERROR = BROADCAST_PREFIX + "ERROR";

	// Name of the shared preferences file holding the status:
	private static final String PREFS_NAME = "com.mivorio.dev653890.app655689.Audio181433.PlaylistManager";

	//////////////////////////////////////////////////////

	/// Additional data structures used within this object:
	private LocalBroadcastManager broadcaster;			// Used to broadcast back intents to the calling
														// object.
	
	private static Playlist currentPlaylist;			// Holds the current playlist.
	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread. Cancel requests write them from the main thread,
	 * and the worker must see the change.
	 */
	private volatile Playlist.PlaylistFile loader;
	private volatile
			Playlist.PlaylistBuilder expander;
	/**
	 * In-memory copy of the status. setStatus also persists it so the static getters can read it
	 * without a service instance.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Only ever set to true. Once a cancel arrives, every later LOAD or EXPAND handled by this
	 * service instance takes its cancelled path.
	 */
	private volatile boolean cancelled;

	public Audio181433_PlaylistManager() 
	{
		super("Audio181433_PlaylistManager");
	}

	// Helper method to set the current playlist:
	static void setCurrentPlaylist(Playlist pl)
	{
		currentPlaylist = pl;
	}
	
	// Helper method to get the current playlist:
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	@Override
	public void onCreate() 
	{
		super.onCreate();

		//  Get the LocalBroadcastManager instance to allow broadcasting local intents:
		this.broadcaster = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * The loader field is reused for saving, so it is only cancelled when the status is not
	 * SAVING. A save in progress is left to finish.
	 */
	@Override
	public void onDestroy() 
	{
		// If a playlist is currently being loaded, cancel it:
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
		{
			// cancel any playlist load in progress
			loader.loadState = Playlist.PlaylistFile.LoadState.CANCELLED;
		}

		// If a playlist is currently being expanded, cancel it:
		if (expander != null && (expander.isPending() || expander.isRunning()))
		{
			// cancel any playlist expansion in progress
			expander.cancel();
		}
	
		super.onDestroy();
	}
	
	/**
	 * Cancel must be handled here rather than in onHandleIntent. IntentService runs queued intents
	 * one at a time, so a cancel queued behind a running load or expansion would only be seen
	 * after that work ended.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Look for and handle the cancel request:
		if (intent != null)
		{
			final String action = intent.getAction();
			
			if (ACTION_CANCEL.equals(action))
			{
				// handle cancel
				this.cancelled = true;
				
				if (loader != null)
					loader.loadState = Playlist.PlaylistFile.LoadState.CANCELLED;
				if (expander != null)
					expander.cancel();
				
				this.stopSelf();
				
				// The cancel intent is still queued by the superclass, and onHandleIntent ignores
				// it.
				return super.onStartCommand(intent, flags, startId);			
			}
		}
	
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Runs on the worker thread, one intent at a time, in arrival order. Each branch sets a status
	 * before reporting.
	 */
	@Override
	protected void onHandleIntent(Intent intent) 
	{
		if (intent != null) 
		{
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) 
			{
				this.setStatus(PlaylistStatus.LOADING);
				
				// Extract the playlist filename and maximum allowed age information from the received intent:
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day when the extra is absent. createLoadIntent always passes 0,
				// which disables the age check.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				
				// Handle the attempt to load a playlist:
				if (filename != null && !"".equals(filename))
				{
					Playlist newPlaylist = loadPlaylist(filename, maxAge);
					
					// Cancellation can show up three ways: the flag, the loader state or the
					// expander. Any one of them suppresses the result broadcast.
					if (!this.cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled()))
					{
						// A null result covers stale, not found, I/O error and aborted loads. The
						// not-loaded broadcast carries the status so receivers can tell these
						// apart.
						if (newPlaylist != null)
						{
							// Send a broadcast message to all potential receivers to let them know the load was
							// successful.
							broadcastLoaded(filename, newPlaylist);
						}
						else
						{
							// Make sure any listeners know it all went wrong:
							broadcastNotLoaded(filename);
						}
					}
					else
					{
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);				
					}
				}
				else
				{
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);				
				}
			}
			else if (ACTION_EXPAND.equals(action)) 
			{
				this.setStatus(PlaylistStatus.EXPANDING);
				
				// Extract the template playlist information from the current playlist:
				// Local cache it reduces the potential timeframe when the current playlist could 
				// conceivably change:
				Playlist template = currentPlaylist;
				// The template is read once into a local so a concurrent setCurrentPlaylist cannot
				// swap it mid-expansion. With none set there is nothing to expand.
				if (template == null)
				{
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String templatePlaylistId = template.id;
				
				// Extract the required res ids from the received intent:
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				
				// Extract the playlist filename to save to from the received intent:
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				// Extract information on whether the expanded playlist should be saved:
				final boolean saveList = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false); 
				
				// saveList is also true for a null filename, because only the empty string is
				// excluded. savePlaylist then rejects null and reports ERROR_SAVING.
				Playlist newPlaylist = null;
				if (this.cancelled)
				{
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);											
					broadcastError(null, template.id);				
					return;
				}
				else if (template != null)
				{
					// Attempt to load the raw resource contents:
					Resources res = this.getResources();
					if (res != null)
					{
						// Use the information extracted above to donate the template playlist
						// to a new Playlist.PlaylistBuilder instance and expand it:
						expander = new Playlist.PlaylistBuilder(template.id, template.title);
						if (expander != null)
						{
							String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descriptionsResId);
							String[] trackTypes = res.getStringArray(trackTypesResId);
							expander.description = template.description;
							expander.imageUrl = template.imageUrl;
							expander.author = template.author;
							expander.copyright = template.copyright;
							
							newPlaylist = expander.addTracks(files, titles, descriptions, trackTypes)
														   .build();
						}						
					}
				}
				
				// Make sure the expansion wasn't abandoned along the way.				
				// If cancel was requested, reset the status and tell any listeners the update was
				// abandoned, then return:
				if (expander != null && expander.isCancelled())
				{
					// Cancel is checked before success, so a build that finished after a cancel
					// request is not published.
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);											
					broadcastError(null, templatePlaylistId);				
				}
				// Otherwise send a broadcast message to all potential receivers to let them know the expansion was
				// successful.
				else if (newPlaylist != null ) 
				{
					this.setStatus(PlaylistStatus.EXPANDED);											

					AudioService.onPlaylistExpanded(newPlaylist);
					
					if (newPlaylist != null)
					{
						Intent localIntent = new Intent();
						localIntent.setAction(ACTION_PLAYLIST_EXPANDED);
						localIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The current playlist is replaced before broadcasting, so receivers
						// calling getCurrentPlaylist see the expanded list.
						setCurrentPlaylist(newPlaylist);
						localIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
					
						// And broadcast the intent to let all local listeners know the playlist was expanded.
						broadcaster.sendBroadcast(localIntent);
					}

					// Save the expanded playlist if required:
					if (saveList)
					{
						// Saving happens after the EXPANDED broadcast. It moves the status on to
						// SAVING, then to SAVED or ERROR_SAVING.
						savePlaylist(newPlaylist, filename);
					}
				}
				else
				{
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);																
					broadcastError(null, templatePlaylistId);				
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				this.setStatus(PlaylistStatus.SAVING);
								
				// Extract information on which playlist to save:
				Playlist playlist = currentPlaylist;
								
				// Extract information on the filename to save to:
				String filename = intent.getStringExtra(EXTRA_FILENAME);

				// A null current playlist, or a null or empty filename, ends in ERROR_SAVING.
				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// handled in onStartCommand()
			}
		} 
	}	

	/**
	 * Loads a playlist from the specified filename.
	 * 
	 * @param filename The file to load the playlist from
	 * @param maxAge The maximum allowed age of the saved playlist, or 0 for no limit
	 * @return a fully-loaded Playlist object, or null if the operation fails.
	 */
	private Playlist loadPlaylist(String filename, long maxAge)
	{
		Playlist pl = null;
		
		loader = new Playlist.PlaylistFile();
		if (loader == null)
			return pl;
		
		try {
			// The time is taken before the load, so time spent reading the file does not add to
			// the playlist's age.
			long now = System.currentTimeMillis();

			loader.load(this, filename);
			// A cancelled load returns null without changing the status, and onHandleIntent then
			// reports CANCELLED_LOADING. An aborted load goes out as not-loaded with ERROR_LOADING.
			if (loader.isCancelled() || loader.hasFailed())
			{
				// we've been cancelled or aborted along the way so just return null
				if (loader.hasFailed()) this.setStatus(PlaylistStatus.ERROR_LOADING);
				return pl;
			}
			
			long diff = now - loader.timestampMillis;
			// A timestamp in the future (diff < 0) also counts as stale. With maxAge 86,400,000
			// (one day) and a file saved two days ago, diff is 172,800,000, so the status becomes
			// STALE and null is returned.
			if (maxAge > 0 && (diff < 0 || diff > maxAge))
			{
				this.setStatus(PlaylistStatus.STALE);
			}
			else
			{
				pl = loader.getPlaylist(this);
				this.setStatus(PlaylistStatus.FRESH);

				// Listeners are told only about a fresh playlist; a stale one is never handed on.
				AudioService.onPlaylistLoaded(pl);
			}
		} 
		catch (FileNotFoundException ex) 
		{
			// FileNotFoundException is an IOException, so this catch must stay before the general
			// one for NOT_FOUND to be reported.
			this.setStatus(PlaylistStatus.NOT_FOUND);
		} 
		catch (IOException e) 
		{
			e.printStackTrace();			
			this.setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return pl;
	}
	
	/**
	 * Saves the specified playlist to the specified filename.
	 * 
	 * @param playlist The playlist to save
	 * @param filename The file to save the playlist to
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		// Handle the attempt to save a playlist:
		if (playlist != null && filename != null && !"".equals(filename))	
		{
			this.setStatus(PlaylistStatus.SAVING);
			
			// Initialise the playlist file saver:
			loader = new Playlist.PlaylistFile(playlist);
			// loader now holds the saver, which is why onDestroy leaves it alone while SAVING.
			if (loader == null)
			{
				return;
			}
	
			// Save the loaded playlist.
			try 
			{
				loader.save(this, filename);
				this.setStatus(PlaylistStatus.SAVED);
		
				broadcastSaved(filename);
				return;
			} 
			catch (IOException e) 
			{
				e.printStackTrace();
			}
		}
		
		// Make sure any listeners know it all went wrong somewhere:
		this.setStatus(PlaylistStatus.ERROR_SAVING);				
		// Reached for a null playlist, a null or empty filename, or a failed write.
		broadcastError(filename, null);				
	}

	private void setStatus(PlaylistStatus newStatus)
	{
		this.status = newStatus;
		// Persisted synchronously with commit(). Every caller runs on the worker thread.
		saveStatus("STATUS", newStatus);		
	}
	
	private void saveStatus(String prefName, PlaylistStatus newStatus)
	{
		SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(prefName, newStatus.name());
				editor.commit();				
			}
		}
	}

	/**
	 * Reads the persisted status, so it works without a running service. valueOf throws
	 * IllegalArgumentException if the stored name matches no PlaylistStatus constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus thisStatus = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS"))
		{
			thisStatus = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		
		return thisStatus;
	}
	
	static boolean isExpanding(ContextWrapper context)
	{
		return (getStatus(context) == PlaylistStatus.EXPANDING);		
	}

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus thisStatus = getStatus(context); 
		return (thisStatus == PlaylistStatus.LOADING || thisStatus == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus thisStatus = getStatus(context); 
		return (thisStatus == PlaylistStatus.SAVING || thisStatus == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Creates an intent to tell the Audio181433_PlaylistManager to load the 
	 * specified playlist.
	 * 
	 * @param context The context to which to attach the playlist manager
	 * @param filename The filename whose playlist should be loaded
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		// Set the generic intent info:
		Intent thisIntent = new Intent(ACTION_LOAD, null, context, Audio181433_PlaylistManager.class);

		// Store the load intent information:
		thisIntent.putExtra(EXTRA_FILENAME, filename);
		// 0 means no age limit, so a load requested this way accepts a saved playlist of any age.
		thisIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);		

		return thisIntent;
	}
		
	/**
	 * This method broadcasts that the playlist was loaded.
	 * 
	 * @param filename - The file containing the playlist which was loaded
	 * @param playlist - The loaded playlist
	 */
	private void broadcastLoaded(String filename, Playlist playlist) 
	{
		Intent localIntent = new Intent();
		localIntent.setAction(ACTION_PLAYLIST_LOADED);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Set before broadcasting so receivers calling getCurrentPlaylist see the loaded list.
		setCurrentPlaylist(playlist);
		localIntent.putExtra(EXTRA_FILENAME, filename);
		localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		
		// And broadcast the intent to let all local listeners know we've loaded information.
		broadcaster.sendBroadcast(localIntent);
	}

	/**
	 * This method broadcasts that the playlist was not loaded.
	 * 
	 * @param filename - The file containing the playlist which was not loaded
	 */
	private void broadcastNotLoaded(String filename) 
	{
		Intent localIntent = new Intent();
		localIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status here is whatever loadPlaylist left, such as STALE or NOT_FOUND.
		localIntent.putExtra(EXTRA_STATUS, status.name());
		localIntent.putExtra(EXTRA_FILENAME, filename);
		
		// And broadcast the intent to let all local listeners know the load failed.
		broadcaster.sendBroadcast(localIntent);
	}
	
	/**
	 * This method broadcasts that the playlist was saved.
	 * 
	 * @param filename - The file the playlist was saved to
	 */
	private void broadcastSaved(String filename) 
	{
		Intent localIntent = new Intent();
		localIntent.setAction(ACTION_PLAYLIST_SAVED);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra(EXTRA_FILENAME, filename);
		
		// And broadcast the intent to let all local listeners know the playlist was saved.
		broadcaster.sendBroadcast(localIntent);
	}	
	
	/**
	 * This method broadcasts an error along with the current status.
	 */
	private void broadcastError(String filename, String playlistId) 
	{
		Intent localIntent = new Intent();
		localIntent.setAction(ACTION_ERROR);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The filename and playlist id are only added when known, so receivers must allow either
		// to be absent.
		localIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			localIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		
		// And broadcast the intent to let all local listeners know something went wrong.
		broadcaster.sendBroadcast(localIntent);
	}	

	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}
}
