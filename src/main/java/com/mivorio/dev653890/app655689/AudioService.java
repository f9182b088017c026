/*
 * The service holds one Playlist and one MediaPlayer; the player is created on the first track and
 * reused with reset() until stop or onDestroy releases it. Control goes from onStartCommand
 * through play or requestPlaylist into playTrack, which prepares asynchronously; onPrepared starts
 * playback, onCompletion advances the playlist, and onError or a setup exception goes through
 * trackFailed. setState keeps the playlist's own state in step and broadcasts every change with
 * the player type. Playlist managers reach the running instance through the static hooks, which
 * post to the main-thread handler so takePlaylist runs there.
 */
package com.mivorio.dev653890.app655689;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Plays the tracks of one playlist on a MediaPlayer: asset tracks from the APK's assets (the
 * playlist's folder plus the track's uri), other tracks from their address. The screens bind to it
 * for its state and start it with the PLAY, PAUSE, STOP, NEXT and PREVIOUS actions; every change
 * is sent as a local broadcast.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener {

    /**
     * setState sends name() as the STATE extra, so renaming a constant changes what receivers
     * read.
     */
    public enum PlaybackState {Preparing, Playing, Paused, Stopped}

    /**
     * The actions, extras and broadcast names all start with this prefix;
     * broadcast("STATE_CHANGED") gives the prefix plus "broadcast.STATE_CHANGED".
     */
    private static final String PREFIX = "com.mivorio.dev653890.app655689.";
    private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    private static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";

    /**
     * Read on PLAY, where -1 means no index was given, and written on TRACK_CHANGED with the index
     * being prepared.
     */
    private static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    /**
     * When a PLAY intent lacks this extra, playerType keeps the value from the previous one.
     */
    private static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = PREFIX + "extra.PLAYLIST_MANAGER_PREFIX";
    private static final String EXTRA_TITLE = PREFIX + "extra.TITLE";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";

    /** A streamed track that fails is prepared again this many times before ERROR is sent. */
    private static final int MAX_RETRIES = 3;

    /** The running instance, for the playlist managers' static hooks. */
    private static volatile AudioService instance;

    /** Reset by the screens on every user action or playlist handover. */
    public int retryCount;

    /**
     * Bound to the main looper, so runnables posted from the managers' threads run where
     * onStartCommand and the other callbacks change the same fields.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcastManager;
    private MediaPlayer player;
    /**
     * True only from onPrepared until the next playTrack or releasePlayer; the duration, position
     * and seek methods check it.
     */
    private boolean prepared;
    private PlaybackState state = PlaybackState.Stopped;
    private Playlist playlist;
    private AudioItem currentItem;
    private String nowPlayingText;
    private int playerType;

    /** A play request by playlist id that waits for its manager to load the playlist. */
    private boolean autoPlay;
    /**
     * Non-null while a request waits; takePlaylist clears it on a match and playlistNotLoaded
     * clears it on failure. pendingIndex goes to playTrack unchanged, not through play's -1
     * handling.
     */
    private String pendingPlaylistId;
    private int pendingIndex;
    /**
     * At most one receiver is registered, because registerManagerReceiver drops the previous one
     * first.
     */
    private BroadcastReceiver managerReceiver;

    /**
     * Both hooks do the same; nothing happens when no service is running or the playlist is null.
     */
    static void onPlaylistLoaded(Playlist playlist) {
        followPlaylist(playlist);
    }

    static void onPlaylistExpanded(Playlist playlist) {
        followPlaylist(playlist);
    }

    /** The managers call from their worker thread; the service takes the playlist on its own. */
    private static void followPlaylist(final Playlist playlist) {
        // The volatile field is read once, so the check and the post use the same service even if
        // onDestroy clears it meanwhile.
        final AudioService service = instance;
        if ((service != null) && (playlist != null)) {
            // Posting instead of calling directly moves takePlaylist off the caller's thread onto
            // the main thread.
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.takePlaylist(playlist);
                }
            });
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // onDestroy clears this only while it still points at this instance.
        instance = this;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent gives a null action, which matches no branch and only returns.
        String action = (intent != null) ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            // Example: with playlist "a" held, PLAY with id "b" asks a manager for "b"; with id
            // "a" or no id, the held playlist plays.
            if ((playlistId != null) && ((playlist == null) || !playlistId.equals(playlist.id))) {
                requestPlaylist(intent, playlistId, index);
            } else {
                play(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            // PAUSE is ignored while Preparing, Paused or Stopped; Playing is only set while a
            // player exists.
            if (state == PlaybackState.Playing) {
                player.pause();
                setState(PlaybackState.Paused);
            }
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null) {
                // The playlist moves its own index; playTrack then plays whatever index it reports
                // and stops when there is no item there.
                playlist.next(Playlist.TrackAdvance.MANUAL);
                playTrack(playlist.getCurrentIndex());
            }
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null) {
                playlist.previous();
                playTrack(playlist.getCurrentIndex());
            }
        }
        // Not sticky: after the process is killed the system does not restart the service with a
        // null intent.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Unregistering the receiver here keeps a waiting request from calling into a destroyed
        // service.
        releasePlayer();
        unregisterManagerReceiver();
        // A newer instance may already have replaced this one in the field.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    /** Plays the track at index (-1: the current or first); if it is loaded, a pause resumes and playing goes on. */
    private void play(int index) {
        if (playlist == null) {
            return;
        }
        // Example: index -1 with current index 3 plays 3; with current index -1 it plays 0.
        int target = (index != -1) ? index : Math.max(playlist.getCurrentIndex(), 0);
        // Loaded means the service is not stopped and the target is already the current track;
        // then Paused resumes, Playing or Preparing is left alone, and otherwise playTrack starts
        // it.
        boolean loaded = !isStopped() && AudioItem.sameTrack(currentItem, playlist.getItem(target));
        if (loaded && (state == PlaybackState.Paused)) {
            player.start();
            setState(PlaybackState.Playing);
        } else if (!loaded) {
            playTrack(target);
        }
    }

    /**
     * Asks the manager named by the PLAYLIST_MANAGER_PREFIX extra for the playlist, through the
     * PLAYLIST_LOAD_INTENT extra; it plays once the manager hands it over (takePlaylist).
     */
    private void requestPlaylist(Intent intent, String playlistId, int index) {
        // Without a load intent the request fails at once with ERROR.
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        String managerPrefix = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX);
        String title = intent.getStringExtra(EXTRA_TITLE);
        // The title shows as now-playing text while the playlist loads.
        if (title != null) {
            setNowPlayingText(title);
        }
        pendingPlaylistId = playlistId;
        pendingIndex = index;
        // Setting autoPlay here lets a new request override an earlier setAutoPlay(false).
        autoPlay = true;
        if (loadIntent == null) {
            playlistNotLoaded();
            return;
        }
        // Without a prefix no receiver listens, so only a cancelled intent or a handover ends the
        // wait.
        if (managerPrefix != null) {
            registerManagerReceiver(managerPrefix);
        }
        try {
            // A cancelled PendingIntent throws CanceledException, handled like a failed load.
            loadIntent.send();
        } catch (PendingIntent.CanceledException e) {
            playlistNotLoaded();
        }
    }

    /** Listens for the manager's PLAYLIST_NOT_LOADED, which drops the waiting play request. */
    private void registerManagerReceiver(String managerPrefix) {
        unregisterManagerReceiver();
        managerReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A late notice after the request was fulfilled or dropped is ignored.
                if (pendingPlaylistId != null) {
                    playlistNotLoaded();
                }
            }
        };
        // The filter carries CATEGORY_DEFAULT so intents sent with that category, as this
        // service's own broadcasts are, still match.
        IntentFilter filter = new IntentFilter(managerPrefix + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.registerReceiver(managerReceiver, filter);
    }

    private void unregisterManagerReceiver() {
        if (managerReceiver != null) {
            broadcastManager.unregisterReceiver(managerReceiver);
            managerReceiver = null;
        }
    }

    /**
     * autoPlay is left as it is, but with no pending id takePlaylist no longer plays anything.
     */
    private void playlistNotLoaded() {
        pendingPlaylistId = null;
        unregisterManagerReceiver();
        sendError(getString(R.string.error_loading_playlist));
    }

    /**
     * A playlist a manager loaded or expanded: it fulfils a waiting play request by its id unless
     * setAutoPlay(false) dropped it, or replaces the same playlist held here, keeping the current
     * track.
     */
    private void takePlaylist(Playlist loaded) {
        // With autoPlay false the matched request is dropped and the playlist falls through to the
        // same-playlist check.
        if ((loaded.id != null) && loaded.id.equals(pendingPlaylistId)) {
            pendingPlaylistId = null;
            unregisterManagerReceiver();
            if (autoPlay) {
                setPlaylist(loaded);
                playTrack(pendingIndex);
                return;
            }
        }
        // Only a different object that isSameAs the held playlist replaces it; the object already
        // held is skipped.
        if ((loaded != playlist) && loaded.isSameAs(playlist)) {
            // The current track is sought first as an item, then by the uri at the old current
            // index, so an expanded playlist keeps the track that is playing.
            int index = loaded.indexOf(currentItem);
            loaded.setCurrentIndex((index != -1) ? index : loaded.indexOfUri(playlist.getUriAt(playlist.getCurrentIndex())));
            setPlaylist(loaded);
        }
    }

    /** Loads the track at index and starts it once prepared; an index that is not valid stops. */
    private void playTrack(int index) {
        // No playlist, or no item at the index, stops the service.
        AudioItem item = (playlist != null) ? playlist.getItem(index) : null;
        if (item == null) {
            stop();
            return;
        }
        // The index and item are set before preparing so TRACK_CHANGED and any retry refer to this
        // track.
        playlist.setCurrentIndex(index);
        currentItem = item;
        prepared = false;
        // The listeners are set once on the new player; reset() returns an existing one to idle so
        // setDataSource may be called again.
        if (player == null) {
            player = new MediaPlayer();
            player.setOnPreparedListener(this);
            player.setOnCompletionListener(this);
            player.setOnErrorListener(this);
            player.setOnSeekCompleteListener(this);
        } else {
            player.reset();
        }
        setNowPlayingText(item.title);
        setState(PlaybackState.Preparing);
        // Order of broadcasts: the now-playing text, then Preparing, then TRACK_CHANGED with the
        // index.
        broadcastManager.sendBroadcast(broadcast("TRACK_CHANGED").putExtra(EXTRA_TRACK_INDEX, index));
        try {
            if (item.isAsset()) {
                String folder = playlist.folder;
                // Example: folder "music" and uri "a.mp3" give "music/a.mp3"; a null or empty
                // folder uses the uri alone.
                String path = ((folder != null) && !folder.isEmpty()) ? folder + "/" + item.uri : item.uri;
                // openFd opens only assets stored uncompressed in the APK; anything else throws
                // and goes to trackFailed.
                AssetFileDescriptor afd = getAssets().openFd(path);
                try {
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                } finally {
                    // MediaPlayer leaves closing the descriptor to the caller, which may do so
                    // once setDataSource returns.
                    afd.close();
                }
            } else {
                player.setDataSource(item.uri);
            }
            // prepareAsync returns at once; onPrepared or onError follows on the player's callback
            // thread.
            player.prepareAsync();
        } catch (Exception e) {
            trackFailed();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Set before start so duration and position are readable from here on.
        prepared = true;
        mp.start();
        setState(PlaybackState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // With no playlist there is no next track to play.
        if (playlist == null) {
            stop();
            return;
        }
        // The playlist picks the next index; playTrack stops when it has no item there.
        playlist.next(Playlist.TrackAdvance.AUTOMATIC);
        playTrack(playlist.getCurrentIndex());
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Returning true marks the error handled, so MediaPlayer does not also call onCompletion.
        trackFailed();
        return true;
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        // The position, in milliseconds, is read after the seek has finished.
        broadcastManager.sendBroadcast(broadcast("POSITION_CHANGED").putExtra(PREFIX + "extra.SEEK_POSITION", mp.getCurrentPosition()));
    }

    /** A streamed track is tried again MAX_RETRIES times; otherwise playback stops with ERROR. */
    private void trackFailed() {
        // Asset tracks are never retried. Example: failures with retryCount 0, 1 and 2 retry; the
        // fourth, at 3, sends ERROR. Nothing here resets the count.
        if (isStreaming() && (retryCount < MAX_RETRIES)) {
            retryCount++;
            playTrack(playlist.getCurrentIndex());
            return;
        }
        // The title is taken before stop and becomes "" when unknown, to fill the message's format
        // argument.
        String title = (currentItem != null) ? currentItem.title : null;
        stop();
        sendError(getString(R.string.error_playing_track, (title != null) ? title : ""));
    }

    private void stop() {
        releasePlayer();
        setState(PlaybackState.Stopped);
        // stopSelf ends the started service; clients still bound keep it alive until they unbind.
        stopSelf();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        // Cleared even when there was no player, so prepared never outlives the player.
        prepared = false;
    }

    private void setState(PlaybackState newState) {
        state = newState;
        // The playlist keeps its own copy of the state; setPlaylist hands a new playlist the
        // current one.
        if (playlist != null) {
            playlist.state = newState;
        }
        // Sent on every call, even when the state is unchanged.
        broadcastManager.sendBroadcast(broadcast("STATE_CHANGED").putExtra(PREFIX + "extra.STATE", newState.name())
                .putExtra(EXTRA_PLAYER_TYPE, playerType));
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = text;
        broadcastManager.sendBroadcast(broadcast("NOW_PLAYING_TEXT_CHANGED").putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", text));
    }

    private void sendError(String message) {
        broadcastManager.sendBroadcast(broadcast("ERROR").putExtra(PREFIX + "extra.ERROR_MESSAGE", message));
    }

    private static Intent broadcast(String name) {
        // Every broadcast carries CATEGORY_DEFAULT.
        return new Intent(PREFIX + "broadcast." + name).addCategory(Intent.CATEGORY_DEFAULT);
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public PlaybackState getState() {
        return state;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** The playlist to play from; a screen hands over its own. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (playlist != null) {
            // The old playlist's state field keeps its last value.
            playlist.state = state;
        }
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** The current track plays from its address, not from the APK. */
    public boolean isStreaming() {
        // No current item counts as not streaming, so trackFailed does not retry.
        return (currentItem != null) && !currentItem.isAsset();
    }

    /** Duration and position are known. */
    public boolean isTrackLoaded() {
        return prepared;
    }

    public int getDuration() {
        // Both getters give -1 until onPrepared.
        return prepared ? player.getDuration() : -1;
    }

    public int getCurrentPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    public void seekTo(int ms) {
        if (prepared) {
            // onSeekComplete then broadcasts POSITION_CHANGED; before preparation the seek is
            // dropped.
            player.seekTo(ms);
        }
    }

    /** False drops a play request that waits for its playlist to load. */
    public void setAutoPlay(boolean autoPlay) {
        // Only matters while a request waits; requestPlaylist sets it back to true.
        this.autoPlay = autoPlay;
    }

    /**
     * These getters let screens build start intents without seeing the private constants.
     */
    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    /**
     * With no playlist the mode is dropped, and the getters fall back to OFF and SEQUENTIAL.
     */
    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }
}
