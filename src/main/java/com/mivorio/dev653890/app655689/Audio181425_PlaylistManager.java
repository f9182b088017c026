/*
 * Runs playlist jobs on the IntentService worker thread, one at a time: loading a playlist file
 * under an age limit, expanding the current playlist with tracks from string-array resources, and
 * saving it to a file. Results go out as local broadcasts. Each status change is also written to
 * SharedPreferences, so other components can query it through the static status checks. The loaded
 * or expanded playlist is kept in a static field that expand and save read, so a load or
 * setCurrentPlaylist must come before either of them. Cancel requests skip the work queue through
 * onStartCommand and flag the active loader or builder.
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

public class Audio181425_PlaylistManager extends IntentService {

    private static final String PACKAGE_NAME = "com.mivorio.dev653890.app655689";
    private static final String ACTION_PREFIX = PACKAGE_NAME + ".Audio181425.PlaylistManager.";
    /**
     * Callers put these actions on intents sent to startService. onHandleIntent matches each one
     * by exact string, except CANCEL, which takes effect in onStartCommand.
     */
    static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    /**
     * Name of the private SharedPreferences file that holds the last status under the STATUS key,
     * stored as PlaylistStatus.name().
     */
    static final String PLAYLIST_MANAGER_PREFS = PACKAGE_NAME + ".Audio181425.PlaylistManager";
    static final String PLAYLIST_MANAGER_PREFS_KEY_STATUS = "STATUS";

    private static final String EXTRA_PREFIX = PACKAGE_NAME + ".PlaylistManager.extra.";
    static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    /**
     * Read in milliseconds; a value of 0 or less turns off the age check in loadPlaylist.
     */
    static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    private static final String BROADCAST_PREFIX = PACKAGE_NAME + ".Audio181425.PlaylistManager.";
    /**
     * These are sent through LocalBroadcastManager, so only receivers registered with that manager
     * in this app process get them.
     */
    static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_ERROR = BROADCAST_PREFIX + "broadcast.ERROR";


    /**
     * Written by setStatus on the worker thread and read in onDestroy on the main thread; volatile
     * makes the latest value visible to both threads.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds the PlaylistFile of the latest load or save, so that onStartCommand and onDestroy can
     * reach it from the main thread to cancel it.
     */
    private volatile Playlist.PlaylistFile fileLoader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set by a CANCEL intent and kept for the life of this instance. A later LOAD then ends as
     * CANCELLED_LOADING and a later EXPAND as CANCELLED_EXPANDING.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it outlives this service instance within the process. It is replaced after a
     * successful load or expand, or through setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * Created in onCreate, which runs before any onHandleIntent call, so the broadcast helpers use
     * it without a null check.
     */
    private LocalBroadcastManager broadcastManager;

    public Audio181425_PlaylistManager() {
        super("Audio181425_PlaylistManager");
    }


    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    @Override public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        
    }

    /**
     * A pending or running load is marked cancelled and an active builder is cancelled. While the
     * status is SAVING, the loader is not marked, so a save in progress is not interrupted.
     */
    @Override public void onDestroy() {
        if (status!=PlaylistStatus.SAVING  && fileLoader!=null &&
                (fileLoader.isPending() || fileLoader.isRunning())) {
            fileLoader.loadState = Playlist.PlaylistFile.LoadState.CANCELLED;
        }
        if (expander!=null &&
                (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the main thread, unlike onHandleIntent, so a CANCEL request takes effect at once
     * instead of waiting behind the current job. CANCEL is still passed to super, so it is queued
     * too and later ignored by onHandleIntent.
     */
    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (fileLoader!=null) {
                fileLoader.loadState = Playlist.PlaylistFile.LoadState.CANCELLED;
            }
            if (expander!=null) {
                expander.cancel();
            }
            // Asks the service to stop, which leads to onDestroy and its cancellation of any
            // loader or builder still active.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // default maximum age: one day
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                Playlist p = null;
                // A null or empty filename is rejected before any loader is created, and the error
                // broadcast carries ERROR_LOADING.
                if (filename!=null && !"".equals(filename)) {
                    p = loadPlaylist(filename, maxAgeMillis);
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // Checked before p because a cancelled load returns null without setting a status
                // of its own, which leaves LOADING; this branch gives it CANCELLED_LOADING.
                if (cancelled || (fileLoader != null && fileLoader.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                else if (p!=null) {
                    // success - broadcast
                    if (p != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before the broadcast goes out, so a receiver that calls
                        // getCurrentPlaylist sees the new playlist.
                        currentPlaylist = p;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, p.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
                else {
                    // broadcast failure
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Receivers learn the reason from status: STALE, NOT_FOUND or ERROR_LOADING,
                    // also when the loader failed without throwing.
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }

            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Copied once into a local, so the whole expansion uses one playlist even if the
                // static field is replaced meanwhile.
                final Playlist src = currentPlaylist;
                if (src == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String srcId = src.id;
                final int files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptions_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this check; savePlaylist then refuses it and reports
                // ERROR_SAVING.
                final boolean saveAfterExpanding = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                Playlist p = null;

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, src.id);
                    return;
                }

                else if (src != null) {
                    final Resources res = getResources();
                    if (res != null) {
                        String[] files;
                        String[] titles;
                        String[] descriptions;
                        String[] types;
                        // Starts from the source's id and title. It is kept in expander so that a
                        // CANCEL or onDestroy on the main thread can cancel it during addTracks or
                        // build.
                        expander = new Playlist.PlaylistBuilder(src.id, src.title);
                        if (expander != null) {
                            files = res.getStringArray(files_res_id);
                            titles = res.getStringArray(titles_res_id);
                            descriptions = res.getStringArray(descriptions_res_id);
                            types = res.getStringArray(types_res_id);
                            Playlist.PlaylistBuilder builder = expander;
                            builder.path = src.path;
                            builder.folder = src.folder;
                            builder.url = src.url;
                            builder.extra = src.extra;
                            p = builder
                                    .addTracks(files, titles, descriptions, types)
                                    .build();
                        }
                    }
                }

                // Tested before p, so a builder cancelled during the build ends as
                // CANCELLED_EXPANDING whatever build returned.
                if ((expander != null) && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, srcId);
                }
                else if (p != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives p, the expanded playlist, before currentPlaylist is
                    // replaced by p.
                    AudioService.onPlaylistExpanded(p);

                    if (p != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = p;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, p.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }

                    // Runs on the same worker thread right after the expanded broadcast, so the
                    // status moves from EXPANDED to SAVING and then SAVED, or straight to
                    // ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(p, filename);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, srcId);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // When no playlist is current or the filename is null or empty, savePlaylist ends
                // in ERROR_SAVING with an error broadcast.
                setStatus(PlaylistStatus.SAVING);
                final Playlist src = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(src, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Returns the playlist only when the file loaded without cancel or failure and is within
     * maxAgeMillis. Otherwise it returns null with status STALE, ERROR_LOADING or NOT_FOUND, or
     * with the status unchanged on cancel.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist dst = null;
        fileLoader = new Playlist.PlaylistFile();
        if (fileLoader != null) {
            try {
                // The time is taken before load, so the age is measured from when the request
                // started and load time does not count.
                long curTime = System.currentTimeMillis();
                fileLoader.load(this, filename);
                if (! (fileLoader.isCancelled() || fileLoader.hasFailed()) ) {
                    // With maxAgeMillis 0, as createLoadIntent sets it, the staleness condition
                    // below is false for any age, so the file is accepted as FRESH.
                    long age = curTime - fileLoader.timestampMillis;
                    // A negative age means the stored time is in the future, and it is treated as
                    // stale. Example: with a max of 86400000 and a timestampMillis 25 h ago, age is
                    // 90000000, so the result is STALE and null is returned.
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        dst = fileLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService gets the playlist here, before onHandleIntent stores it in
                        // currentPlaylist and broadcasts it.
                        AudioService.onPlaylistLoaded(dst);
                    }
                }
                else if (fileLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch(FileNotFoundException fnf) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch(IOException ioex) {
                ioex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return dst;
    }

    /**
     * Wraps p in a new PlaylistFile kept in fileLoader. success becomes true only after save
     * returns without an IOException, so a null p or a null or empty filename ends in
     * ERROR_SAVING.
     */
    private void savePlaylist(Playlist p, String filename) {
        boolean success = false;
        if (p != null && filename!=null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            fileLoader = new Playlist.PlaylistFile(p);
            if (fileLoader != null) {
                try {
                    fileLoader.save(this, filename);
                    // SAVED is set before the broadcast, so a receiver that reads the status sees
                    // SAVED.
                    setStatus(PlaylistStatus.SAVED);
                    success = true;
                    broadcastSaved(filename);
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        if (!success) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Each state change goes through here so the field and the stored copy agree. commit writes
     * synchronously, so readStatus sees the new value once this returns.
     */
    private void setStatus(PlaylistStatus st) {
        status = st;
        persistStatus(PLAYLIST_MANAGER_PREFS_KEY_STATUS, status);
    }

    private void persistStatus(String key, PlaylistStatus st) {
        SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFS, MODE_PRIVATE);
        if (prefs!=null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, st.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet; otherwise valueOf turns the stored name
     * back into the enum.
     */
    static PlaylistStatus readStatus(ContextWrapper current) {
        PlaylistStatus st = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = current.getSharedPreferences(PLAYLIST_MANAGER_PREFS, MODE_PRIVATE);
        if (prefs != null && prefs.contains(PLAYLIST_MANAGER_PREFS_KEY_STATUS)) {
            String statusName = prefs.getString(PLAYLIST_MANAGER_PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
            st = PlaylistStatus.valueOf(statusName);
        }
        return st;
    }

    /**
     * These checks read the stored status, so they reflect the last setStatus even after the
     * service instance is gone.
     */
    static boolean isExpanding(ContextWrapper current) {
        return (readStatus(current) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper current) {
        PlaylistStatus status = readStatus(current);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper current) {
        PlaylistStatus status = readStatus(current);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Sets a max age of 0, which turns off the staleness check, so a load from this intent accepts
     * a file of any age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent i = new Intent(ACTION_LOAD, null, context, Audio181425_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return i;
    }

    private void broadcastSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * EXTRA_STATUS carries the current status, so callers must set the status first. A null
     * filename or id is left out of the intent.
     */
    private void broadcastError(String filename, String id) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename!=null)
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        if (id!=null)
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, id);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

}
