/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. A load reads a playlist file and accepts it only
 * if its timestamp falls within the requested age. An expand rebuilds the current playlist from
 * four string-array resources, keeping its id, title and colours, and can then save it; a save
 * writes the current playlist to a named file. Every step records its status in a volatile field
 * and in private shared preferences, so other components can query progress through the static
 * readers. Cancel intents are handled on the main thread in onStartCommand, setting flags and
 * cancelling objects that the worker checks after loading and around expanding.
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

/**
 * An IntentService subclass for handling asynchronous playlist loading, expanding and saving requests
 * and broadcasting the results obtained from the service.
 */
public class Audio181419_PlaylistManager extends IntentService {

    /**
     * Action and broadcast names share this prefix, which getActionPrefix exposes to other
     * classes.
     */
    private static final String ACTION_PREFIX = "com.mivorio.dev653890.app655689.Audio181419.PlaylistManager.";

    private static final String ACTION_BASE = ACTION_PREFIX + "action.";

    private static final String BROADCAST_BASE = ACTION_PREFIX + "broadcast.";

    private static final String ACTION_LOAD = ACTION_BASE + "LOAD";
    private static final String ACTION_SAVE = ACTION_BASE + "SAVE";
    private static final String ACTION_EXPAND = ACTION_BASE + "EXPAND";
    private static final String ACTION_CANCEL = ACTION_BASE + "CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_BASE + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_BASE + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_BASE + "PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = BROADCAST_BASE + "ERROR";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_BASE + "PLAYLIST_NOT_LOADED";

    /**
     * Extra keys use their own base rather than ACTION_PREFIX, so senders and receivers must use
     * these exact constants.
     */
    private static final String EXTRA_BASE = "com.mivorio.dev653890.app655689.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_BASE + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE + "MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = EXTRA_BASE + "STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_BASE + "PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_BASE + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_BASE + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE + "SAVE_AFTER_EXPANDING";

    /**
     * readStatus reads the same file and key, so the two names must change together.
     */
    private static final String STATUS_PREFS_NAME = "com.mivorio.dev653890.app655689.Audio181419.PlaylistManager";
    private static final String STATUS_PREFS_KEY = "STATUS";
    /**
     * Written on the worker thread and read on the main thread in onDestroy; its name is also sent
     * in error and not-loaded broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * These hold the load, save or expand operation in progress so that onStartCommand and
     * onDestroy, running on the main thread, can cancel it.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile Playlist.PlaylistBuilder playlistExpander;

    /**
     * Set only by a cancel intent; nothing in this class clears it, so it holds until this service
     * instance is destroyed.
     */
    private volatile boolean cancelled;

    /**
     * Static, so it is shared by every instance; expand and save read it, and the loaded and
     * expanded broadcasts replace it.
     */
    private static Playlist currentPlaylist;


    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }


    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    private LocalBroadcastManager broadcastManager;


    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained before any intent is handled, so every broadcast helper can rely on it being
        // set.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }


    @Override
    public void onDestroy() {
        // While saving, playlistFile is the file being written by savePlaylist, so only a load is
        // marked cancelled here.
        if (status != PlaylistStatus.SAVING && playlistFile != null) {
            if (playlistFile.isPending() || playlistFile.isRunning()) {
                playlistFile.loadState = Playlist.PlaylistFile.LoadState.CANCELLED;
            }
        }
        // Stops an expansion that is still pending or running when the service goes away.
        if (playlistExpander != null) {
            if (playlistExpander.isPending() || playlistExpander.isRunning()) {
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // onStartCommand runs on the main thread before the intent is queued, so a cancel
            // takes effect while the worker is still busy with an earlier request.
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                if (playlistFile != null) {
                    playlistFile.loadState = Playlist.PlaylistFile.LoadState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // This service has no other work to do so we can stop it now
                stopSelf();
            }
        }
        // The cancel intent is still queued by the superclass; onHandleIntent then returns without
        // doing anything for it.
        return super.onStartCommand(intent, flags, startId);
    }


    public Audio181419_PlaylistManager() {
        // The superclass uses this string as the name of its worker thread.
        super("Audio181419_PlaylistManager");
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra the limit is 86400000 ms, that is 24 hours; createLoadIntent
                // always sends 0, which loadPlaylist treats as no age limit.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Checked after loading returns, so a cancel that arrived mid-load reports
                    // CANCELLED_LOADING even if a playlist was read and AudioService was already
                    // told of it.
                    if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        // A null result means not found, stale or failed; the status set by
                        // loadPlaylist travels in the not-loaded broadcast so receivers can tell
                        // which.
                        if (playlist != null) {
                            broadcastPlaylistLoaded(playlist, filename);
                        } else {
                            broadcastPlaylistNotLoaded(filename);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Takes one snapshot of the shared playlist so that a later setCurrentPlaylist
                // cannot change which list is expanded partway through.
                Playlist originalList = currentPlaylist;
                if (originalList == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    String playlistId = originalList.id;
                    // All four ids must name string-array resources; each defaults to 0 when the
                    // extra is absent.
                    int fileResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titleResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int typeResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs a non-empty filename: "" gives false whatever the extra says,
                    // while a null filename lets the extra through and savePlaylist then reports
                    // ERROR_SAVING.
                    boolean save = !"".equals(filename) ? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false;
                    Playlist playlist = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalList.id);
                        return;
                    } else if (originalList != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The builder keeps the original id and title, and the style fields
                            // below are copied so the expanded list looks the same as the
                            // original.
                            playlistExpander = new Playlist.PlaylistBuilder(originalList.id, originalList.title);
                            if (playlistExpander != null) {
                                String[] fileList = resources.getStringArray(fileResourceId);
                                String[] titleList = resources.getStringArray(titleResourceId);
                                String[] descriptionList = resources.getStringArray(descriptionResourceId);
                                String[] typeList = resources.getStringArray(typeResourceId);
                                Playlist.PlaylistBuilder builder = playlistExpander;
                                builder.backgroundColour = originalList.backgroundColour;
                                builder.listBackgroundColour = originalList.listBackgroundColour;
                                builder.listColour = originalList.listColour;
                                builder.titleStyle = originalList.titleStyle;
                                // The four arrays are passed together to addTracks as parallel
                                // lists of file, title, description and type.
                                playlist = builder.addTracks(fileList, titleList, descriptionList, typeList).build();
                            }
                        }
                    }
                    // Checked after building, so a cancel that arrived during the build discards
                    // the result instead of publishing it.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // Order: AudioService gets the expanded list first, then the broadcast
                        // publishes it, then it is saved.
                        AudioService.onPlaylistExpanded(playlist);
                        broadcastPlaylistExpanded(playlist);
                        if (save) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves the shared current playlist rather than one carried in the intent; a null
                // playlist or empty filename ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                Playlist list = currentPlaylist;
                savePlaylist(list, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
                return;
            }
        }
    }


    /**
     * Returns the playlist only when the file was read, was neither cancelled nor failed, and is
     * young enough; every other outcome returns null and leaves its reason in status.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        playlistFile = new Playlist.PlaylistFile();
        if (playlistFile != null) {
            try {
                // The time is taken before loading, so time spent reading does not count toward
                // the file's age.
                long now = System.currentTimeMillis();
                playlistFile.load(this, filename);
                // A cancel without failure leaves status at LOADING; onHandleIntent then sees
                // isCancelled and reports CANCELLED_LOADING.
                if (playlistFile.isCancelled() || playlistFile.hasFailed()) {
                    // Loading was cancelled or the playlist file could not be read
                    if (playlistFile.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
                } else {
                    // Example: with maxAge 86400000 and a file stamped two hours ago, age is
                    // 7200000, which passes; a timestamp in the future gives a negative age, which
                    // is stale unless maxAge is 0 or less.
                    long age = now - playlistFile.timestampMillis;
                    if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
                        playlist = playlistFile.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService receives the playlist here, before onHandleIntent
                        // broadcasts it.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }


    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Replaces playlistFile with the save wrapper, which is why onDestroy skips it while
            // status is SAVING.
            playlistFile = new Playlist.PlaylistFile(playlist);
            if (playlistFile != null) {
                try {
                    playlistFile.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }


    /**
     * Every status change is persisted at once, so the static readers see it even from another
     * context.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        storeStatus(STATUS_PREFS_KEY, status);
    }


    private void storeStatus(String key, PlaylistStatus status) {
        SharedPreferences sp = getSharedPreferences(STATUS_PREFS_NAME, MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously on the worker thread, so the stored status is
                // current before the next step or broadcast runs.
                editor.commit();
            }
        }
    }


    /**
     * Returns UNKNOWN when no status has been stored; otherwise it returns the last name written
     * by storeStatus.
     */
    static PlaylistStatus readStatus(ContextWrapper wrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = wrapper.getSharedPreferences(STATUS_PREFS_NAME, MODE_PRIVATE);
        if (sp != null && sp.contains(STATUS_PREFS_KEY)) {
            status = PlaylistStatus.valueOf(sp.getString(STATUS_PREFS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }


    /**
     * The stored status outlives the service, so a value such as EXPANDING remains until the next
     * setStatus call.
     */
    static boolean isExpanding(ContextWrapper wrapper) {
        return readStatus(wrapper) == PlaylistStatus.EXPANDING;
    }


    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }


    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }


    /**
     * A max age of 0 makes loadPlaylist accept the file however old its timestamp is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio181419_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }


    /**
     * currentPlaylist is replaced before sending, so receivers that call getCurrentPlaylist see
     * the new list; the intent itself carries only filename and id.
     */
    private void broadcastPlaylistLoaded(Playlist list, String filename) {
        if (list != null) {
            Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = list;
            broadcast.putExtra(EXTRA_FILENAME, filename);
            broadcast.putExtra(EXTRA_PLAYLIST_ID, list.id);
            broadcastManager.sendBroadcast(broadcast);
        }
    }


    /**
     * Carries the status name so that receivers can distinguish NOT_FOUND, STALE and
     * ERROR_LOADING.
     */
    private void broadcastPlaylistNotLoaded(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }


    /**
     * Like the loaded broadcast, it swaps the shared playlist before sending and carries only the
     * id.
     */
    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(broadcast);
        }
    }


    private void broadcastSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }


    /**
     * Load and save errors pass a filename and expand errors pass a playlist id, and each extra is
     * added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }


    /**
     * Gives other classes the prefix shared by the action and broadcast names; extra keys do not
     * use it.
     */
    static public String getActionPrefix() {
        return ACTION_PREFIX;
    }
}
