/*
 * Runs playlist jobs on the IntentService worker thread: LOAD reads a saved playlist, checks its
 * age and makes it current; EXPAND rebuilds the current playlist with tracks from four
 * string-array resources; SAVE writes the current playlist to a file. The current playlist is held
 * in a static field, so an EXPAND or SAVE works on whatever the last LOAD or EXPAND left there.
 * Each step records a PlaylistStatus in a private preferences file, which other components poll
 * through the static read helpers. Results go out as local broadcasts. A CANCEL intent is caught
 * on the main thread in onStartCommand and sets flags that the worker checks between steps.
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

public class Audio181436_PlaylistManager extends IntentService {
    public Audio181436_PlaylistManager() {
        // The name is given to the worker thread that runs onHandleIntent.
        super("Audio181436_PlaylistManager");
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    // Actions, broadcasts and the preferences file use this prefix; extras use EXTRA_PREFIX.
    private static final String ACTION_PREFIX = "com.mivorio.dev653890.app655689.Audio181436.PlaylistManager.";
    /**
     * Extra keys are built from this prefix, not from ACTION_PREFIX, so senders must use the same
     * prefix when they put extras.
     */
    private static final String EXTRA_PREFIX = "com.mivorio.dev653890.app655689.PlaylistManager.";
    private static final String KEY_STATUS = "STATUS";

    private LocalBroadcastManager broadcaster;
    /**
     * Static, so the playlist outlives this service instance and is shared with the static
     * accessors and every later instance.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because the worker thread assigns these fields while onStartCommand and onDestroy
     * read them on the main thread to cancel work.
     */
    private volatile Playlist.PlaylistFile store;
    private volatile Playlist.PlaylistBuilder builder;
    /**
     * Kept in step with the preferences file by setStatus; the broadcasts read this field for
     * their status extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;

    static void setCurrentPlaylist(Playlist playlist) { Audio181436_PlaylistManager.currentPlaylist = playlist; }
    static Playlist getCurrentPlaylist() { return Audio181436_PlaylistManager.currentPlaylist; }

    @Override public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override public void onDestroy() {
        // A file that is being written is left to finish, so a save is not cut off when the
        // service stops; only a load in progress is marked cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (store != null && (store.isPending() || store.isRunning())) {
                store.loadState = Playlist.PlaylistFile.LoadState.CANCELLED;
            }
        }
        if (builder != null && (builder.isPending() || builder.isRunning())) {
            builder.cancel();
        }

        super.onDestroy();
    }

    /**
     * Runs on the main thread before the intent is queued, so a CANCEL takes effect at once
     * instead of waiting behind the job the worker is running.
     */
    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null && (ACTION_PREFIX + "action.CANCEL").equals(action)) {
                // Nothing in this class clears the flag, so it holds for the remaining intents
                // this instance handles.
                cancelled = true;
                if (store != null) {
                    store.loadState = Playlist.PlaylistFile.LoadState.CANCELLED;
                }
                if (builder != null) {
                    builder.cancel();
                }

                stopSelf();
            }
        }

        // The CANCEL intent is still queued here; onHandleIntent receives it and does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null) {
                if ((ACTION_PREFIX + "action.LOAD").equals(action)) {
                    setStatus(PlaylistStatus.LOADING);
                    final String filename = intent.getStringExtra(EXTRA_PREFIX + "extra.FILENAME");
                    // When the extra is absent the limit is 86400000 ms, that is 24 hours;
                    // createLoadIntent sends 0, which turns the age check off.
                    final long maxAge = intent.getLongExtra(EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS", 86400000L);
                    // A missing or empty name fails at once, without touching the file store.
                    if (filename == null || "".equals(filename)) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                        broadcastError(filename, null);
                    }
                    else {
                        final Playlist playlist = loadPlaylist(filename, maxAge);
                        // The cancel check comes before the result check, so a playlist that
                        // loaded fully is still dropped if a cancel arrived meanwhile.
                        if (cancelled || (store != null && store.isCancelled()) || (builder != null && builder.isCancelled())) {
                            setStatus(PlaylistStatus.CANCELLED_LOADING);
                            broadcastError(filename, null);
                        }
                        else if (playlist != null) {
                            setCurrentPlaylist(playlist);
                            broadcastLoaded(filename, playlist.id);
                        }
                        else {
                            // The status extra tells listeners why: STALE, NOT_FOUND,
                            // or ERROR_LOADING, also when the read failed.
                            broadcastNotLoaded(filename, null);
                        }
                    }
                }
                else if ((ACTION_PREFIX + "action.EXPAND").equals(action)) {
                    setStatus(PlaylistStatus.EXPANDING);
                    final Playlist playlist = getCurrentPlaylist();
                    if (playlist == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, null);
                    }
                    else {
                        final String playlistId = playlist.id;
                        // Each id defaults to 0 when its extra is missing, and getStringArray
                        // throws Resources.NotFoundException for an id that does not exist, so
                        // callers must supply all four.
                        final int filesResId = intent.getIntExtra(EXTRA_PREFIX + "extra.FILES_RES_ID", 0);
                        final int titlesResId = intent.getIntExtra(EXTRA_PREFIX + "extra.TITLES_RES_ID", 0);
                        final int descriptionsResId = intent.getIntExtra(EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID", 0);
                        final int trackTypesResId = intent.getIntExtra(EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID", 0);
                        final String filename = intent.getStringExtra(EXTRA_PREFIX + "extra.FILENAME");
                        // A null filename passes this test; savePlaylist then rejects it and
                        // reports ERROR_SAVING. Example: filename null and SAVE_AFTER_EXPANDING
                        // true gives doSave true, and the save step broadcasts an error.
                        final boolean doSave = !"".equals(filename) && intent.getBooleanExtra(EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING", false);

                        Playlist newPlaylist = null;
                        // Checked before the builder is created so an early cancel skips reading
                        // the resources.
                        if (cancelled) {
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, playlist.id);
                            return;
                        }
                        else {
                            if (playlist == null) {
                            } else {
                                final Resources res = this.getResources();
                                if (res == null) {

                                } else {
                                    // The builder is stored in the field so a CANCEL or onDestroy
                                    // on the main thread can reach it while the tracks are added.
                                    builder = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
                                    if (builder == null) {
                                    } else {
                                        final String[] files = res.getStringArray(filesResId);
                                        final String[] titles = res.getStringArray(titlesResId);
                                        final String[] descriptions = res.getStringArray(descriptionsResId);
                                        final String[] types = res.getStringArray(trackTypesResId);
                                        // Reads the volatile field once, so all the calls below
                                        // use the same builder.
                                        final Playlist.PlaylistBuilder currentBuilder = builder;
                                        currentBuilder.artist = playlist.artist;
                                        currentBuilder.artwork = playlist.artwork;
                                        currentBuilder.album = playlist.album;
                                        currentBuilder.genre = playlist.genre;
                                        // The arrays are passed in the order files, titles,
                                        // descriptions, types.
                                        newPlaylist = currentBuilder.addTracks(files, titles, descriptions, types).build();
                                    }
                                }
                            }
                        }
                        // The builder may have been cancelled from onStartCommand or onDestroy
                        // while build ran; that takes priority over a built result.
                        if (builder != null && builder.isCancelled()) {
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                        else if (newPlaylist == null) {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                        else {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService gets the expanded playlist before it becomes current
                            // here.
                            AudioService.onPlaylistExpanded(newPlaylist);
                            if (newPlaylist != null) {
                                setCurrentPlaylist(newPlaylist);
                                broadcastExpanded(newPlaylist.id);
                            }
                            if (doSave) {
                                // Saving moves the status on to SAVING and then SAVED or
                                // ERROR_SAVING, so EXPANDED stays in the preferences file only
                                // briefly.
                                savePlaylist(newPlaylist, filename);
                            }
                        }
                    }
                }
                else if ((ACTION_PREFIX + "action.SAVE").equals(action)) {
                    setStatus(PlaylistStatus.SAVING);
                    // With no current playlist or no filename, savePlaylist reports ERROR_SAVING.
                    savePlaylist(
                            getCurrentPlaylist(),
                            intent.getStringExtra(EXTRA_PREFIX + "extra.FILENAME"));
                }
                else if ((ACTION_PREFIX + "action.CANCEL").equals(action)) {
                    // cancelling is handled in onStartCommand
                }
            }
        }
    }

    /**
     * Returns the playlist only when it is read and fresh; in every other case it returns null and
     * leaves the reason in the status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        // Kept in the field so a cancel on the main thread can mark this load cancelled.
        store = new Playlist.PlaylistFile();
        if (store == null) return playlist;

                try {
                    // Taken before the read so the time spent loading does not add to the file's
                    // age.
                    final long now = System.currentTimeMillis();
                    store.load(this, filename);
                    if (store.isCancelled() || store.hasFailed()) {
                        // cancelled: the status is left unchanged; failed: ERROR_LOADING
                        if (store.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    else {
                        final long age = now - store.timestampMillis;
                        // A limit of 0 or less accepts any age. Otherwise the age must lie between
                        // 0 and the limit: saved at 1000, now 5000, limit 3000 gives age 4000, so
                        // STALE; a timestamp later than now gives a negative age and is also
                        // STALE.
                        if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs)) {
                            playlist = store.getPlaylist(this);
                            setStatus(PlaylistStatus.FRESH);
                            // AudioService is told before onHandleIntent makes the playlist
                            // current.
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
        return playlist;
    }

    /**
     * A null playlist, a null or empty name, or an IOException all fall through to the
     * ERROR_SAVING report at the end; only success returns early.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the field with a store for writing; because the status is SAVING, onDestroy
            // leaves it to finish.
            store = new Playlist.PlaylistFile(playlist);
            if (store == null) return;

                    try {
                        store.save(this, filename);
                        setStatus(PlaylistStatus.SAVED);
                        broadcastSaved(filename);
                        return;

                    } catch (IOException e) {
                        e.printStackTrace();
                    }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The field and the preferences entry are written together so in-process broadcasts and
     * readStatus callers see the same value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        writeStatusPref(KEY_STATUS, status);
    }

    private void writeStatusPref(String key, PlaylistStatus status) {
        // The preferences file is named after ACTION_PREFIX without its trailing dot; readStatus
        // must derive the same name.
        final android.content.SharedPreferences pref = getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), Context.MODE_PRIVATE);
        if (pref == null) return;
        final SharedPreferences.Editor editor = pref.edit();
        if (editor != null) {
            editor.putString(key, status.name());
            // commit writes synchronously, so the stored status is on disk before the broadcast
            // that follows it is sent.
            editor.commit();
        }
    }

    /**
     * Gives UNKNOWN when no status has been stored yet; valueOf throws IllegalArgumentException if
     * the stored string is not a PlaylistStatus name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        final android.content.SharedPreferences pref = context.getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), Context.MODE_PRIVATE);
        if (pref != null) {
            if (pref.contains(KEY_STATUS)) {
                status = PlaylistStatus.valueOf(pref.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * These checks read the stored status, so they reflect the last value any instance wrote, even
     * after the service has stopped.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Sets the age limit to 0 so the saved playlist is accepted however old it is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        final Intent i = new Intent(ACTION_PREFIX + "action.LOAD", null, context, Audio181436_PlaylistManager.class);
        i.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);
        i.putExtra(EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS", 0L);
        return i;
    }

    /**
     * Broadcasts go through LocalBroadcastManager, so only receivers registered in this process
     * see them.
     */
    private void broadcastSaved(String filename) {
        final Intent intent = new Intent();
        intent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastLoaded(String filename, String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);
        intent.putExtra(EXTRA_PREFIX + "extra.PLAYLIST_ID", playlistId);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastNotLoaded(String filename, String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status extra carries why nothing was loaded, such as STALE or NOT_FOUND.
        intent.putExtra(EXTRA_PREFIX + "extra.STATUS", status.name());
        intent.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastExpanded(String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_PREFIX + "extra.PLAYLIST_ID", playlistId);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * The status extra comes from the field at the moment of sending; the filename and playlist id
     * extras are added only when they are not null.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(ACTION_PREFIX + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_PREFIX + "extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PREFIX + "extra.PLAYLIST_ID", playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }
}
