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
 * Runs LOAD, EXPAND and SAVE one at a time on a single worker thread. Each step stores its status
 * in shared preferences and reports the outcome as a local broadcast.
 */
public class Audio181430_PlaylistManager extends IntentService {
    //------- Actions accepted by this service ---------------
    private static final String ACTION_LOAD =
            "com.mivorio.dev653890.app655689.Audio181430.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE =
            "com.mivorio.dev653890.app655689.Audio181430.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND =
            "com.mivorio.dev653890.app655689.Audio181430.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL =
            "com.mivorio.dev653890.app655689.Audio181430.PlaylistManager.action.CANCEL";

    //-------- Broadcasts sent by this Service -------------------
    private static final String ACTION_PLAYLIST_LOADED =
            "com.mivorio.dev653890.app655689.Audio181430.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED =
            "com.mivorio.dev653890.app655689.Audio181430.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_SAVED =
            "com.mivorio.dev653890.app655689.Audio181430.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_PLAYLIST_EXPANDED =
            "com.mivorio.dev653890.app655689.Audio181430.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_ERROR =
            "com.mivorio.dev653890.app655689.Audio181430.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_FILENAME =
            "com.mivorio.dev653890.app655689.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.mivorio.dev653890.app655689.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID =
            "com.mivorio.dev653890.app655689.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "com.mivorio.dev653890.app655689.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.mivorio.dev653890.app655689.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.mivorio.dev653890.app655689.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.mivorio.dev653890.app655689.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS =
            "com.mivorio.dev653890.app655689.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID =
            "com.mivorio.dev653890.app655689.PlaylistManager.extra.PLAYLIST_ID";

    // Name of SharedPreferences instance to use for storing info about this service
    private static final String PREFS_NAME = "com.mivorio.dev653890.app655689.Audio181430.PlaylistManager";
    //---------- Key under which the service status is stored --------------
    private static final String KEY_STATUS = "STATUS";

    /**
     * Static, so it outlives service instances. It is replaced only after a successful load or
     * expand, before the matching broadcast goes out.
     */
    private static Playlist loadedPlaylist;
    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }
    static Playlist getLoadedPlaylist() { return loadedPlaylist; }

    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because the worker thread writes it while onDestroy and onStartCommand read it on
     * the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private volatile Playlist.PlaylistFile playlistLoader;
    private volatile Playlist.PlaylistBuilder playlistBuilder;
    /**
     * Set only by CANCEL and never cleared, so any LOAD or EXPAND that this instance handles
     * afterwards ends as cancelled.
     */
    private volatile boolean cancelled;

    public Audio181430_PlaylistManager() {
        super("Audio181430_PlaylistManager");
    }

    public static String getPrefix() { return "com.mivorio.dev653890.app655689.Audio181430.PlaylistManager."; }
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish. Only a read or write started outside SAVING is
        // marked cancelled when the service is torn down.
        if (status != PlaylistStatus.SAVING && playlistLoader != null)
            if (playlistLoader.isPending() || playlistLoader.isRunning())
                playlistLoader.loadState = Playlist.PlaylistFile.LoadState.CANCELLED;
        if (playlistBuilder != null)
            if (playlistBuilder.isPending() || playlistBuilder.isRunning())
                playlistBuilder.cancel();

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // CANCEL is acted on here, on the main thread, because a queued intent would only
            // reach onHandleIntent after the running job had finished.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader != null) playlistLoader.loadState = Playlist.PlaylistFile.LoadState.CANCELLED;
                if (playlistBuilder != null) playlistBuilder.cancel();
                stopSelf();
            }
        }

        // The CANCEL intent is still queued by the superclass; onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default is 24 hours (86400000 ms). A value of 0 or less turns the age check
                // in loadPlaylist off.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        86400000L);
                Playlist plist = null;
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                plist = loadPlaylist(filename, maxAge);
                // Any of the three cancel signals wins, even when a playlist was read, so
                // listeners never receive a result after a cancel.
                if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) ||
                    (playlistBuilder != null && playlistBuilder.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (plist != null) {
                    if (plist != null) {
                        // Notify listeners and update cache using new playlist
                        final Intent bcastIntent = new Intent();
                        bcastIntent.setAction(ACTION_PLAYLIST_LOADED);
                        bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The cache is set before sending, so receivers calling getLoadedPlaylist
                        // see the new playlist.
                        loadedPlaylist = plist;
                        bcastIntent.putExtra(EXTRA_FILENAME, filename);
                        bcastIntent.putExtra(EXTRA_PLAYLIST_ID, plist.id);
                        broadcastManager.sendBroadcast(bcastIntent);
                    }
                }
                else {
                    // Tell listeners the playlist could not be loaded
                    final Intent bcastIntent = new Intent();
                    bcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Status here is STALE, NOT_FOUND or ERROR_LOADING, also if the reader failed
                    // without throwing.
                    bcastIntent.putExtra(EXTRA_STATUS, status.name());
                    bcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(bcastIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works from this local copy, so a later change to the cache does not
                // alter the base mid-build.
                final Playlist saved = loadedPlaylist;
                if (saved == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String playlistId = saved.id;
                // All four array ids must be supplied, because a missing extra reads as 0 and 0 is
                // not a valid resource id.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                // A null filename passes this test. savePlaylist then rejects it and reports
                // ERROR_SAVING.
                boolean saveAfterExpanding = (!"".equals(filename) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                Playlist plist = null;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, saved.id);
                    return;
                }
                else {
                    final Resources res = getResources();
                    if (res != null) {
                        playlistBuilder = new Playlist.PlaylistBuilder(saved.id, saved.title);
                        if (playlistBuilder != null) {
                            final String[] files = res.getStringArray(filesResId);
                            final String[] titles = res.getStringArray(titlesResId);
                            final String[] descriptions = res.getStringArray(descriptionsResId);
                            final String[] trackTypes = res.getStringArray(trackTypesResId);
                            playlistBuilder.description = saved.description;
                            playlistBuilder.link = saved.link;
                            playlistBuilder.artwork = saved.artwork;
                            playlistBuilder.author = saved.author;
                            plist = playlistBuilder.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // cancel() may be called from the main thread while addTracks or build is running.
                if (playlistBuilder != null && playlistBuilder.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (plist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(plist);

                    if (plist != null) {
                        // Notify listeners and update cache using new playlist
                        final Intent bcastIntent = new Intent();
                        bcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                        bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        loadedPlaylist = plist;
                        bcastIntent.putExtra(EXTRA_PLAYLIST_ID, plist.id);
                        broadcastManager.sendBroadcast(bcastIntent);
                    }
                    // The save runs only after the EXPANDED broadcast, so status then moves on to
                    // SAVING and then SAVED or ERROR_SAVING.
                    if (saveAfterExpanding)
                        savePlaylist(plist, filename);
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // This saves whatever is cached. A null cache, or a null or empty filename, ends
                // in ERROR_SAVING.
                savePlaylist(loadedPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand()
            }
        }
    }

    /**
     * Returns null when the file is stale, missing, unreadable, failed or cancelled; status
     * records which case applied.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;

        playlistLoader = new Playlist.PlaylistFile();
        if (playlistLoader != null) {
            try {
                // The clock is read before the read starts, so time spent reading does not count
                // toward the file's age.
                final long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    final long age = (now - playlistLoader.timestampMillis);
                    // A negative age (saved time in the future) counts as stale. Example: maxAge
                    // 86400000 with a file saved 25 hours earlier gives an age of 90000000, which
                    // is STALE.
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis))
                        setStatus(PlaylistStatus.STALE);
                    else {
                        playlist = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears of the playlist before the LOADED broadcast is sent.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (playlistLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException ex) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Always ends with either a SAVED broadcast or an error broadcast carrying ERROR_SAVING.
     */
    private void savePlaylist(Playlist saved, String filename) {
        if (saved != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The writer replaces the reader in playlistLoader, so CANCEL and onDestroy act on the
            // write in progress.
            playlistLoader = new Playlist.PlaylistFile(saved);
            if (playlistLoader == null) {
                return;
            }
            try {
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                return;
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The status is persisted so that other components can query it through readStatus without
     * binding to the service.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatus(KEY_STATUS, newStatus);
    }

    private void saveStatus(String specificKey, PlaylistStatus newStatus) {
        final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(specificKey, newStatus.name());
                // commit writes synchronously, so the stored status is current before the
                // broadcast that follows it.
                prefsEditor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN if no status was ever stored. valueOf throws if the stored name is not a
     * current enum constant.
     */
    static PlaylistStatus readStatus(ContextWrapper ctx) {
        PlaylistStatus ret = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains(KEY_STATUS))
            ret = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS,
                    PlaylistStatus.UNKNOWN.name()));
        return ret;
    }

    static boolean isExpanding(ContextWrapper ctx) {
        return (readStatus(ctx) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * A max age of 0 disables the staleness check, so a saved file loads however old it is.
     */
    static Intent createLoadIntent(Context ctx, String filename) {
        final Intent ret = new Intent(ACTION_LOAD, null, ctx, Audio181430_PlaylistManager.class);
        ret.putExtra(EXTRA_FILENAME, filename);
        ret.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return ret;
    }

    private void broadcastSaved(String filename) {
        final Intent bcastIntent = new Intent();
        bcastIntent.setAction(ACTION_PLAYLIST_SAVED);
        bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        bcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(bcastIntent);
    }

    /**
     * EXTRA_STATUS carries the reason. Filename and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent bcastIntent = new Intent();
        bcastIntent.setAction(ACTION_ERROR);
        bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        bcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) bcastIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) bcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(bcastIntent);
    }
}
