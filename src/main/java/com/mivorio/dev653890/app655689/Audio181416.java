/*
 * Runs an audio playlist screen: it loads, expands or builds a playlist, shows it in a
 * RecyclerView and binds to AudioService to play it, keeping the play/pause buttons, seek bar,
 * times and title in step with playback. Playback and playlist results arrive as local broadcasts
 * handled by the inner receivers, which onStart registers and onStop unregisters along with the
 * service binding. Loading, expanding and saving the playlist are requests sent to
 * Audio181416_PlaylistManager, which shares the playlist through its static current playlist and
 * replies with broadcasts. A per-track context menu adds a track info dialog, sharing, cache
 * actions and setting a track as ringtone, notification or alarm sound once write-settings and
 * storage permissions are granted. Repeat and shuffle modes are stored in shared preferences so
 * they survive playlist reloads.
 */
package com.mivorio.dev653890.app655689;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio181416 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Turns the playback broadcasts registered in onStart into control updates. Each branch checks
     * its views for null, because onStop clears seekBar and titleView and the setters look views
     * up again lazily.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Ignore updates when the service is playing another playlist
            if (!Audio181416.this.isPlayingCurrentPlaylist())
                return;

            // The state travels as the enum constant's name; Enum.valueOf throws
            // IllegalArgumentException on an unknown name and NullPointerException when the extra
            // is missing, so every sender must include a valid PlaybackState name.
            if ("com.mivorio.dev653890.app655689.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("com.mivorio.dev653890.app655689.extra.STATE");
                intent.getIntExtra("com.mivorio.dev653890.app655689.extra.PLAYER_TYPE", 0);

                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
                switch (state) {
                    // A new track is starting: the title comes from the service, the pause button
                    // is shown, blinking left over from a pause stops, and progress drops to 0:00
                    // before the first position broadcast arrives.
                    case Preparing:
                        if (Audio181416.this.audioService != null) {
                            setTrackTitle(Audio181416.this.audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");

                        break;
                    // updateProgressUi re-reads duration and position and, while the service is
                    // playing, schedules progressRunnable; stopBlink makes the current time
                    // steadily visible again after a pause.
                    case Playing:
                        updateProgressUi();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;
                    // The play button returns and blinkTimer starts toggling the current time
                    // until a Preparing, Playing or Stopped state calls stopBlink.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlink();
                        break;
                    // The title is blanked only when it is not already the no-track string, so a
                    // no-track text set by updateProgressUi is kept after a stop.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlink();
                        if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }

                // Every state change redraws the whole list, so rows can show the new state of the
                // current track.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev653890.app655689.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek bar and the current time move to the position extra; a missing extra
                // counts as 0, shown as the result of formatTime(0).
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev653890.app655689.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(formatTime(position));
                }
            } else if ("com.mivorio.dev653890.app655689.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // A missing or empty text shows the no-track string. While the service is stopped,
                // any non-empty text becomes an empty title unless the title already shows the
                // no-track string, in which case that string stays.
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev653890.app655689.extra.NOW_PLAYING_TEXT");

                if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                    nowPlayingText = Audio181416.this.getString(R.string.no_track);
                } else {
                    // Ignore the text of an active stream after the user stopped playback
                    if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)) {
                        if ((statusText != null) && (!statusText.equals(Audio181416.this.getString(R.string.no_track)))) {
                            nowPlayingText = "";
                        }
                    }
                }

                setTrackTitle(nowPlayingText);
            } else if (!"com.mivorio.dev653890.app655689.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev653890.app655689.broadcast.ERROR".equals(action)) {
                // The error message, when present, replaces the track title until the next title
                // update.
                String msg = intent.getStringExtra("com.mivorio.dev653890.app655689.extra.ERROR_MESSAGE");
                if (msg != null) {
                    setTrackTitle(msg);
                }
            }
        }
    }

    /**
     * Reconciles each track's cache entry with the files on disk and with what the service is
     * playing, off the UI thread, and returns whether any entry changed so onPostExecute redraws
     * the list at most once per run.
     */
    final class RefreshCacheTask extends AsyncTask {
        /**
         * Must be assigned before execute, because doInBackground and onPostExecute dereference it
         * without a null check.
         */
        Audio181416 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            // Without a playlist or a connected cache service there is nothing to reconcile and
            // the result is false.
            if ((currentPlaylist != null) && (activity.cacheService != null)) {
                // Storage readiness and the download permission are read once per run, so a change
                // during the loop is only seen by the next run.
                boolean storageReady = CachePolicy.isStorageReady();
                boolean canDownload = CachePolicy.canDownload();
                if (activity.audioService != null) {
                    // The service's current item only counts when the service plays this same
                    // playlist; otherwise AudioItem.empty() stands in so matches returns the
                    // comparison against an empty item.
                    boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int itemCount = activity.playlist.size();
                    // isCancelled is checked before each track, so cancel(true) from onStop ends
                    // the loop between tracks; entries already rewritten stay rewritten.
                    for (int i = 0; (i < itemCount) && (!isCancelled()); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track == null) {
                            continue;
                        }

                        String path = track.uri;
                        boolean isCurrentTrack = track.matches(currentItem);
                        if (activity.cacheService.hasItem(path)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(path);

                            // A cached entry whose file is gone, or whose storage is not ready,
                            // loses its cached flag. A DOWNLOADED entry not yet flagged is flagged
                            // when its file exists and falls back to NONE otherwise; for example
                            // DOWNLOADED, cached false, file present gives setItemFlag(path, true)
                            // and changed true.
                            if (cacheItem.cached) {
                                if (!(storageReady && activity.cachedFileExists(cacheItem.fileName))) {
                                    activity.cacheService.setItemFlag(path, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (storageReady && activity.cachedFileExists(cacheItem.fileName)) {
                                    activity.cacheService.setItemFlag(path, true);
                                } else {
                                    activity.cacheService.setItemStatus(path, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }

                            CacheItem.CacheState state = cacheItem.state;
                            // Queued tracks are handed to the cache service only while downloading
                            // is allowed, and only when the item is downloadable and not a live
                            // stream.
                            if (canDownload && state == CacheItem.CacheState.QUEUED) {
                                if (track.isDownloadable() && !(track.type.isLiveStream())) {
                                    activity.cacheService.requestDownload(track.uri);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) {
                                // A playing item that is no longer the current one is marked stopped
                                if ((!isCurrentPlaylist) || (!isCurrentTrack)) {
                                    activity.cacheService.setItemStatus(path, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }

                        // The current track gets the live state: STREAMING or PLAYING while
                        // playing, PAUSED while paused. When the service is neither playing nor
                        // paused, continue skips changed, so a stopped service leaves the entry as
                        // it was.
                        if (isCurrentPlaylist && isCurrentTrack) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setItemStatus(path, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.cacheService.setItemStatus(path, CacheItem.CacheState.PLAYING);
                                }
                            } else {
                                if (!activity.audioService.isPaused()) {
                                    continue;
                                }
                                activity.cacheService.setItemStatus(path, CacheItem.CacheState.PAUSED);
                            }
                            changed = true;
                        }
                    }
                } else {
                    // With no audio service, only the file checks run: entries whose cached file
                    // still exists, and uncached entries in any state other than DOWNLOADED, hit
                    // continue, so changed is set only when a flag or status was actually
                    // rewritten.
                    int itemCount = activity.playlist.size();
                    for (int j = 0; (j < itemCount) && (!isCancelled()); j++) {
                        AudioItem track = activity.playlist.getItem(j);
                        if (track == null) {
                            continue;
                        }
                        String path = track.uri;
                        if (activity.cacheService.hasItem(path)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(path);

                            if (cacheItem.cached) {
                                if (storageReady && activity.cachedFileExists(cacheItem.fileName)) {
                                    continue;
                                }
                                activity.cacheService.setItemFlag(path, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (storageReady && activity.cachedFileExists(cacheItem.fileName)) {
                                    activity.cacheService.setItemFlag(path, true);
                                } else {
                                    activity.cacheService.setItemStatus(path, CacheItem.CacheState.NONE);
                                }
                            }
                            changed = true;
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected void onPostExecute(Object result) {
            // doInBackground always returns a Boolean, so the cast holds; a cancelled task or an
            // unchanged cache leaves the list alone.
            Boolean changed = (Boolean) result;
            if ((!isCancelled()) && (changed.booleanValue()) && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev653890.app655689.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else {
                if ("com.mivorio.dev653890.app655689.SetRingtoneService.ERROR".equals(action)) {
                }
            }
        }
    }

    /**
     * Handles the replies to the LOAD, EXPAND and SAVE requests sent to
     * Audio181416_PlaylistManager. LOADED and EXPANDED both adopt the manager's current playlist;
     * NOT_LOADED falls back to expanding from the resource arrays; an ERROR with ERROR_EXPANDING
     * stops the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev653890.app655689.Audio181416.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // wasPlaying must be decided before this.playlist is replaced, because it compares
                // the service playlist with the playlist shown so far; it is also true when the
                // service has no playlist at all.
                boolean wasPlaying = false;

                // Audio service is playing the current playlist (or none)
                if ((Audio181416.this.audioService != null)
                        && ((Audio181416.this.audioService.getPlaylist() == null) || (Audio181416.this.audioService.getPlaylist().isSameAs(Audio181416.this.playlist))))
                    wasPlaying = true;

                // Keep repeat/shuffle mode across playlist reloads
                Playlist.RepeatMode repeatMode = Audio181416.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio181416.this.getShuffleMode();

                // The manager hands over its playlist through static state; null means nothing was
                // loaded and the screen stays as it was.
                Playlist playlist = Audio181416_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio181416.this.playlist = playlist;

                    // Repeat/shuffle mode is persisted separately from the playlist
                    Audio181416.this.playlist.repeatMode = repeatMode;
                    Audio181416.this.playlist.shuffleMode = shuffleMode;

                    // The new playlist first takes the service's current track and state through
                    // syncServicePlaylist, then the list and indicators redraw, and savePlaylist
                    // writes it back through the manager.
                    Audio181416.this.syncServicePlaylist(Audio181416.this.playlist);
                    Audio181416.this.refreshPlaylistView();
                    Audio181416.this.updateIndicators();

                    Audio181416.this.savePlaylist();

                    // When the service was on this playlist or on none, it now plays from the new
                    // object and its retry counter restarts at 0.
                    if (wasPlaying) {
                        Audio181416.this.audioService.setPlaylist(Audio181416.this.playlist);
                        Audio181416.this.audioService.retryCount = 0;
                    }

                    // updateProgressUi refreshes the seek bar and title for the new playlist; it
                    // never starts the blink, so a paused service has it restarted here.
                    Audio181416.this.updateProgressUi();
                    if ((Audio181416.this.audioService != null) && (Audio181416.this.isPlayingCurrentPlaylist())
                            && (Audio181416.this.audioService.getState() == AudioService.PlaybackState.Paused)) {
                        Audio181416.this.startBlink();
                    }
                }
            } else if ("com.mivorio.dev653890.app655689.Audio181416.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist was usable, so expandPlaylist asks the manager to build one
                // from the resource arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev653890.app655689.Audio181416.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption as PLAYLIST_LOADED, except that nothing is saved here, since
                // expandPlaylist already asked the manager to save after expanding, and the
                // refresh action collapses even when no playlist came back.
                boolean wasPlaying = false;

                // Audio service is playing the current playlist (or none)
                if ((Audio181416.this.audioService != null)
                        && ((Audio181416.this.audioService.getPlaylist() == null) || (Audio181416.this.audioService.getPlaylist().isSameAs(Audio181416.this.playlist)))) {
                    wasPlaying = true;
                }

                // Keep repeat/shuffle mode across playlist reloads
                Playlist.RepeatMode repeatMode = Audio181416.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio181416.this.getShuffleMode();

                Playlist playlist = Audio181416_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio181416.this.playlist = playlist;
                    // Repeat/shuffle mode is persisted separately from the playlist
                    Audio181416.this.playlist.repeatMode = repeatMode;
                    Audio181416.this.playlist.shuffleMode = shuffleMode;

                    Audio181416.this.syncServicePlaylist(Audio181416.this.playlist);
                    Audio181416.this.refreshPlaylistView();
                    Audio181416.this.updateIndicators();
                    if (wasPlaying) {
                        Audio181416.this.audioService.setPlaylist(Audio181416.this.playlist);
                        Audio181416.this.audioService.retryCount = 0;
                    }
                }
                // Collapsing here ends the spinner that expandPlaylist or onCreate started for the
                // expansion.
                collapseRefreshAction();
            } else if ("com.mivorio.dev653890.app655689.Audio181416.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev653890.app655689.Audio181416.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status travels as a PlaylistStatus name, so valueOf throws on an unknown
                // name. Only ERROR_EXPANDING needs action: the spinner started for the expansion
                // is collapsed.
                String statusStr = intent.getStringExtra("com.mivorio.dev653890.app655689.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            collapseRefreshAction();
                        }
                        break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    @Override
    protected boolean isParentReachable() {
        return adHelper.isParentReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() { return false; }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    @Override
    protected String getActivityTitleForAnalytics() { return getString(R.string.Audio181416_activity_title); }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * -1 marks the theme color as not yet read; onCreate fills it from AppUtils.getThemeColor and
     * the share texts pass it to AppUtils.getAppName.
     */
    int themeColor = -1;
    /**
     * Both pending fields hold -1 when no ringtone, notification or alarm request is in progress.
     * pendingRequestCode holds the context menu group (1 to 3) and pendingTrackIndex holds the
     * playlist index.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    private AudioServiceReceiver audioReceiver;
    private LocalBroadcastManager broadcastManager;

    /**
     * Set only by cacheConnection. While it is null, the download and delete context actions fall
     * back to starting AudioCacheService with intents, and the dequeue action does nothing.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;

    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    private Playlist playlist;

    /**
     * Re-read from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    private Toast toast = null;

    private TextView titleView;

    /**
     * Both colors start with the same ARGB value and are replaced by applyColorScheme; active
     * controls use playColor, while the shuffle and repeat indicators in their off state use
     * inactiveColor.
     */
    private int playColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Non-null only after onCreateOptionsMenu kept the refresh item; expandRefreshAction and
     * collapseRefreshAction act on it when it exists.
     */
    private MenuItem refreshMenuItem;

    /**
     * Cancelled and cleared in onStop, since the task reads the activity's services and playlist.
     */
    private RefreshCacheTask refreshTask;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Cleared when the cache service disconnects.
     */
    private CacheStatusListener progressTracker;

    /**
     * Records that the refresh spinner was requested before the options menu existed;
     * onCreateOptionsMenu expands it then. It is saved across recreation.
     */
    private boolean startProgressWhenReady;

    /**
     * True only for an expandable playlist, and decides whether onCreateOptionsMenu keeps the
     * refresh item.
     */
    private boolean needRefreshAction;

    /**
     * When true, refreshPlaylistView or onServiceConnected starts track 0 and clears it; onCreate
     * always starts it as false.
     */
    private boolean playOnLoad;

    /**
     * Each BlinkTimer tick sets the current time view to this flag's value and then flips the
     * flag, so successive ticks alternate visible and invisible.
     */
    private boolean blinkVisible = false;

    /**
     * Computed by Playlist.isExpandable over the track type and file arrays and saved in the
     * bundle; onRestart and onStop only act for expandable playlists.
     */
    private boolean playlistExpandable;
    private boolean configChanging;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;

    // Blinks the current time while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (Audio181416.this.currentTimeView != null) {
                if (Audio181416.this.blinkVisible) {
                    Audio181416.this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    Audio181416.this.currentTimeView.setVisibility(View.INVISIBLE);
                }
                Audio181416.this.blinkVisible = (!Audio181416.this.blinkVisible);
            }
        }
    });

    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Switches for the context menu entries and the share action; all start enabled and each is
     * checked again when its menu action runs.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    View trackInfoView;

    private static boolean ready = true;

    int trackInfoScrollY;
    private int toolbarColor;

    /**
     * Mirrors the last text passed to setTrackTitle and is saved in the bundle; several places
     * compare it with the no-track string to decide whether a title should be replaced.
     */
    private String statusText;
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched for the progress dialog; onSaveInstanceState saves it
     * so a recreated activity can run the lookup again.
     */
    AudioItem pendingTrack;
    /**
     * The running info lookup, kept so cancelling the progress dialog or destroying the activity
     * can cancel it.
     */
    MetadataTask metadataTask;
    /**
     * The display rotation read once in onCreate; -1 when no display was returned.
     */
    private int savedRotation = -1;
    /**
     * The address of the last live stream whose status lookup failed; hasNewHtml returns false for
     * it so the info dialog does not repeat the same lookup.
     */
    volatile String lastBadHtml;

    /**
     * The index from the launching intent's AutoPlayTrack extra, -1 for none; refreshPlaylistView
     * or onServiceConnected consumes it once and resets it to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Static, so one helper is shared by every instance of this activity.
     */
    private static MivorioActivity.ParentActivityHelper adHelper = new MivorioActivity.ParentActivityHelper();

    /**
     * Sets up the broadcast manager, controls and list first, restores saved state, then loads,
     * waits for, or builds the playlist, and finally loads the content ad, reads the display
     * rotation and applies the color scheme.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio181416_activity_title);

        // Inflate the music controls if the layout has a placeholder for them
        final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated layout's own root id in place instead of replacing it.
            stub.setInflatedId(View.NO_ID);
            View inflatedView = stub.inflate();
            if (inflatedView == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Buttons are looked up only when still null, the same lazy lookup updatePlayPauseButtons
        // uses.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton tempButton = (ImageButton) findViewById(R.id.prev);
        if (tempButton != null) {
            tempButton.setOnClickListener(this);
        }

        tempButton = (ImageButton) findViewById(R.id.next);
        if (tempButton != null) {
            tempButton.setOnClickListener(this);
        }

        tempButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (tempButton != null) {
            tempButton.setOnClickListener(this);
        }

        tempButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (tempButton != null) {
            tempButton.setOnClickListener(this);
        }

        // recyclerView is dereferenced without null checks here and in playTrackAt and the
        // receivers, so audio_main must contain R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (themeColor == -1) {
            themeColor = AppUtils.getThemeColor(this);
        }
        boolean restoringTrackInfo;
        // restoringTrackInfo becomes true when the info dialog was showing or when a track's info
        // was still being fetched at save time.
        if (bundle != null) {
            restoringTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restoringTrackInfo;

            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.pendingTrack = (AudioItem) bundle.getParcelable("GettingTrackInfo");

            if (this.pendingTrack != null) {
                restoringTrackInfo = true;
            }

            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);

            // setTrackTitle stores the text into statusText again and shows it as soon as the
            // title view exists.
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }

            this.startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is missing, which leaves auto-play off.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // Auto-play of track 0 is off for every new instance.
        this.playOnLoad = false;

        // A manager that is already loading or expanding gets no new request; its broadcast will
        // deliver the playlist. Otherwise an expandable playlist is requested from the manager and
        // any other one is built at once from the resource arrays.
        if (!Audio181416_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio181416_track_types, R.array.Audio181416_track_files);

            if (this.playlistExpandable) {
                // The playlist is expanded at runtime, so the refresh action is needed
                this.needRefreshAction = true;

                // Accept a playlist of any age while track info is being restored, else one day
                requestPlaylistLoad(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                // Create from local content arrays instead
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // Same id string that expandPlaylist gives its playlist.
                builder.id = "Audio181416/playlist_0";
                // The four resource arrays are the same ones expandPlaylist passes to the manager
                // as extras, so both paths describe the same tracks.
                Playlist.PlaylistBuilder tracksBuilder = builder.addTracks(this, R.array.Audio181416_track_files, R.array.Audio181416_track_titles,
                        R.array.Audio181416_track_descriptions, R.array.Audio181416_track_types);
                tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = getRepeatMode();
                tracksBuilder.ownerClassName = getClass().getName();
                this.playlist = tracksBuilder.build();
                refreshPlaylistView();
            }
        } else {
            // Playlist manager is already busy (maybe expanding in background)
            if (bundle == null) {
                // On a fresh start nothing was restored, so both flags are recomputed from the
                // arrays; after recreation the saved values stand.
                this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio181416_track_types, R.array.Audio181416_track_files);
            }

            // Shows the refresh spinner now, or via startProgressWhenReady once the options menu
            // exists.
            if (Audio181416_PlaylistManager.isExpanding(this)) {
                expandRefreshAction();
            }
        }

        // Volume keys control the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The same ad container is filled again in onDelayedAdLoad.
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            savedRotation = display.getRotation();
        }

        // -1 makes applyColorScheme take the play color from the toolbar theme.
        applyColorScheme(-1);
    }

    /**
     * A color of -1 reads the play color from the toolbar_theme attribute and keeps the current
     * playColor when that attribute resolves to 0; any other value is used as the play color
     * directly. inactiveColor is derived from the same theme with playColor as input, and equals
     * playColor when no theme is found.
     */
    private void applyColorScheme(int color) {
        if (color == -1) {
            int toolbarThemeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeResId != 0) {
                this.playColor = ThemeUtils.getControlColor(ThemeUtils.obtainThemeAttributes(this, toolbarThemeResId));
            }
        } else {
            this.playColor = color;
        }

        // Keeps inactiveColor defined when the toolbar theme cannot be resolved.
        this.inactiveColor = this.playColor;

        int inactiveThemeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (inactiveThemeResId != 0) {
            this.inactiveColor = ThemeUtils.getInactiveControlColor(ThemeUtils.obtainThemeAttributes(this, inactiveThemeResId), this.playColor);
        }

        // Play, pause, previous, next, title and both times are tinted with playColor; the shuffle
        // and repeat indicators get inactiveColor until updateShuffleIndicator or
        // updateRepeatIndicator tints them for their mode.
        ImageView tempIcon = (ImageView) findViewById(R.id.play);
        if (tempIcon != null)
            tempIcon.setColorFilter(this.playColor, PorterDuff.Mode.SRC_IN);

        tempIcon = (ImageView) findViewById(R.id.pause);
        if (tempIcon != null)
            tempIcon.setColorFilter(this.playColor, PorterDuff.Mode.SRC_IN);

        TextView tempText = (TextView) findViewById(R.id.track_title);
        if (tempText != null)
            tempText.setTextColor(this.playColor);

        tempText = (TextView) findViewById(R.id.time_current);
        if (tempText != null)
            tempText.setTextColor(this.playColor);

        tempIcon = (ImageView) findViewById(R.id.prev);
        if (tempIcon != null)
            tempIcon.setColorFilter(this.playColor, PorterDuff.Mode.SRC_IN);

        tempIcon = (ImageView) findViewById(R.id.next);
        if (tempIcon != null)
            tempIcon.setColorFilter(this.playColor, PorterDuff.Mode.SRC_IN);

        tempIcon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (tempIcon != null)
            tempIcon.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);

        tempIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (tempIcon != null)
            tempIcon.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);

        tempText = (TextView) findViewById(R.id.time_total);
        if (tempText != null)
            tempText.setTextColor(this.playColor);
    }

    /**
     * background == -1 leaves the music controls background unchanged; color is handed on as is.
     */
    @Override
    protected void onToolbarSwatchReady(int background, int color) {
        // toolbarColor is only written here and paints the music controls background.
        if (background != -1) {
            this.toolbarColor = background;
            LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlsLayout != null) {
                musicControlsLayout.setBackgroundColor(this.toolbarColor);
            }
        }

        applyColorScheme(color);
    }

    /**
     * Lower-cases the literal, giving "audio_event".
     */
    private static String getEventKey() {
        return (("Audio").toLowerCase() + "_event");
    }

    @Override
    public void onStart() {
        super.onStart();

        // Re-read on each start, so a preference change made elsewhere applies the next time the
        // screen becomes visible.
        this.playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service
        if (!this.serviceBound && !this.bindPending) {
            this.bindPending = true;
            Intent intent = new Intent("com.mivorio.dev653890.app655689.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev653890.app655689.extra.PLAYER_TYPE", 0);
            bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when its field is null, and onStop
        // unregisters and nulls it, so each start and stop pair registers it once.
        // LocalBroadcastManager delivers only broadcasts sent within this process.
        if (this.audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev653890.app655689.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev653890.app655689.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev653890.app655689.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev653890.app655689.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev653890.app655689.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null)
                this.broadcastManager.registerReceiver(this.audioReceiver, intentFilter);
        }

        if (this.ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev653890.app655689.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev653890.app655689.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null)
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, intentFilter);
        }

        if (this.playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev653890.app655689.Audio181416.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev653890.app655689.Audio181416.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev653890.app655689.Audio181416.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev653890.app655689.Audio181416.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev653890.app655689.Audio181416.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null)
                this.broadcastManager.registerReceiver(this.playlistReceiver, intentFilter);
        }

        // Draws the controls from whatever service reference is held now; onServiceConnected draws
        // them again once binding completes.
        updateProgressUi();
    }

    /**
     * For an expandable playlist, returning to the screen re-checks the manager's stored status:
     * EXPANDED starts another expansion and returns, SAVED reloads with a one-day age limit, and
     * any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus playlistStatus = Audio181416_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (playlistStatus == PlaylistStatus.SAVED) {
                requestPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Saves the scroll position and playlist state on every pause so restoreListPosition can
        // return to the same row.
        saveListPosition();

        this.configChanging = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);
    }

    @Override
    public void onStop() {
        super.onStop();

        // Only expandable playlists go through the manager, so only they are saved here.
        if (this.playlistExpandable) {
            if (!Audio181416_PlaylistManager.isSavingOrExpanding(this)) {
                // Save the current playlist while it is in a stable state
                savePlaylist();
            }
        }

        // Cancelled before the service is unbound, since the task reads audioService and
        // cacheService.
        if (this.refreshTask != null) {
            this.refreshTask.cancel(true);
            this.refreshTask = null;
        }
        stopBlink();
        // Both flags are cleared together so the next onStart binds again. A bind still pending is
        // released as well.
        if (this.serviceBound || this.bindPending) {
            // Clearing both flags lets the next onStart bind again.
            this.unbindService(this.serviceConnection);
            this.serviceBound = false;
            this.bindPending = false;
        }

        if (this.audioReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        // Nulling titleView makes setTrackTitle look the view up again and makes updateProgressUi
        // take the title from the service on its next run.
        this.titleView = null;
        this.seekBar = null;
        collapseRefreshAction();
    }

    @Override
    public void onDestroy() {
        // The lookup is cancelled and the pending track dropped so no info dialog is shown for a
        // destroyed activity.
        if (this.metadataTask != null) {
            this.metadataTask.cancel(true);
            this.metadataTask = null;
        }
        this.pendingTrack = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks the teardown as a configuration change before delegating to the parent.
        this.configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outBundle) {
        super.onSaveInstanceState(outBundle);

        // Saved only when set, because onCreate treats any saved pending track as an info lookup
        // still in progress.
        if (this.pendingTrack != null)
            outBundle.putParcelable("GettingTrackInfo", this.pendingTrack);

        outBundle.putString("LastBad7Html", this.lastBadHtml);

        outBundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The dialog's scroll offset is read only while it is showing; otherwise no offset is
        // saved and onCreate restores 0.
        if ((this.showingTrackInfo) && (this.trackInfoView != null)) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outBundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outBundle.putString("TrackInfoTitle", this.trackInfoTitle);
        outBundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outBundle.putString("TrackInfoArtist", this.trackInfoArtist);
        outBundle.putString("TrackInfoYear", this.trackInfoYear);
        outBundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outBundle.putString("TrackInfoDescription", this.trackInfoDescription);

        outBundle.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        outBundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outBundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);

        outBundle.putString("StatusText", this.statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);
    }

    /**
     * Seeds the manager with a playlist that has the id, owner and current modes but no tracks
     * added, then asks it to fill it from the four resource arrays and to save it to the json file
     * afterwards. The result returns as PLAYLIST_EXPANDED to PlaylistManagerReceiver, and the
     * refresh spinner runs until then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev653890.app655689.Audio181416.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio181416_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio181416/playlist_0";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();

        // The manager reads the playlist to fill from its static current playlist, so it is set
        // before the service starts.
        Audio181416_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev653890.app655689.PlaylistManager.extra.FILES_RES_ID", R.array.Audio181416_track_files);
        intent.putExtra("com.mivorio.dev653890.app655689.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio181416_track_titles);
        intent.putExtra("com.mivorio.dev653890.app655689.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio181416_track_descriptions);
        intent.putExtra("com.mivorio.dev653890.app655689.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio181416_track_types);
        intent.putExtra("com.mivorio.dev653890.app655689.PlaylistManager.extra.FILENAME", "Audio181416_playlist.json");
        intent.putExtra("com.mivorio.dev653890.app655689.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        expandRefreshAction();
    }

    /**
     * The first call creates the adapter and later calls swap in the current playlist; the scroll
     * position is then restored and a pending auto-play is started.
     */
    private void refreshPlaylistView() {
        if (this.recyclerView == null)
            return;

        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio181416));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(this.playlist);
        }
        // Restores the row saved by saveListPosition, 0 when none was saved.
        restoreListPosition();

        // Start a pending auto-play once the playlist is available
        if ((this.playlist != null) && (this.audioService != null)) {
            // A requested track plays only when the service is stopped, or paused on another
            // playlist, so this playlist's own paused or playing track is not interrupted. For
            // example, autoPlayTrack 2 while the service plays another playlist skips playback,
            // yet autoPlayTrack is still reset to -1.
            if (this.autoPlayTrack >= 0) {
                boolean isCurrent = this.playlist.isSameAs(this.audioService.getPlaylist());
                if ((this.audioService.isStopped()) || ((this.audioService.isPaused()) && (!isCurrent))) {
                    playTrackAt(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else {
                // Without a requested track or playOnLoad there is nothing to start.
                if (!this.playOnLoad) {
                    return;
                }
                boolean isCurrent = this.playlist.isSameAs(this.audioService.getPlaylist());
                if ((this.audioService.isStopped()) || ((this.audioService.isPaused()) && (!isCurrent))) {
                    playTrackAt(0);
                }
            }

            this.playOnLoad = false;
        }
    }

    /**
     * Negative indices, such as -1 for a row without a position, are ignored.
     */
    @Override
    public final void onItemClick(int index) {
        if (index < 0) {
            return;
        }

        playTrackAt(index);

        getEventKey();
        getActivityTitleForAnalytics();
    }

    /**
     * Moves the playlist's current index even when no track or service is available, then hands
     * the playlist to the service and starts it with the index as an extra. When the service is
     * not bound yet, the same intent also binds it and the controls are refreshed by
     * onServiceConnected instead.
     */
    private void playTrackAt(int index) {
        if (this.playlist != null)
            this.playlist.setCurrentIndex(index);

        // The track is taken through the adapter, so the adapter must have been created by
        // refreshPlaylistView first.
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;

        if ((item != null) && (this.audioService != null)) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.retryCount = 0;
            this.audioService.setAutoPlay(false);

            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.mivorio.dev653890.app655689.extra.TRACK_INDEX", index);

            startService(intent);
            // Nulling titleView lets updateProgressUi refresh the title from the service.
            this.titleView = null;

            // bindPending is set before bindService so onStart does not bind a second time before
            // the connection arrives.
            if (!this.serviceBound) {
                this.bindPending = true;
                bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateProgressUi();
        }
    }

    /**
     * Holds the repeat and shuffle modes; the list position lives in the activity's own
     * getPreferences file instead.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev653890.app655689.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service, the playlist and the indicator, then stores it; commit
     * writes synchronously. The toast appears only for non-empty text, so menu choices, which pass
     * null, stay silent while the repeat button shows one.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        // The stored mode wins in getRepeatMode, so a reloaded playlist takes it back.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREFS_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        if ((toastText != null) && (toastText.length() > 0)) {
            showToast(toastText);
        }
    }

    /**
     * PREFS_PLAYLIST_MODE holds the shuffle mode, PREFS_REPEAT_MODE the repeat mode; both store
     * enum names.
     */
    private final String PREFS_PLAYLIST_MODE = "PLAYLIST_MODE";
    private final String PREFS_REPEAT_MODE = "REPEAT_MODE";

    /**
     * Turning shuffle on reshuffles the local playlist and then the service's playlist, and the
     * mode is stored and shown on the indicator; turning it off only sets the mode without
     * restoring any order.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // Reshuffle the service playlist only if its order differs from ours
                boolean orderChanged = true;
                // With no local playlist, orderChanged stays true and the service's playlist is
                // always reshuffled.
                if (playlist != null) {
                    orderChanged = !servicePlaylist.hasSameOrder(playlist);
                }
                if (orderChanged)
                    servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREFS_PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }

        if ((toastText != null) && (toastText.length() > 0)) {
            showToast(toastText);
        }
    }

    /**
     * The stored mode comes first. readRepeatMode only returns null when getPrefs returns null,
     * because a missing key already defaults to OFF, so the playlist and service fallbacks apply
     * only in that case.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = readRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return (mode);
    }

    /**
     * Same order as getRepeatMode, with SEQUENTIAL as the stored and final default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = readShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return (mode);
    }

    /**
     * valueOf throws IllegalArgumentException when the stored string is not a RepeatMode name.
     */
    private Playlist.RepeatMode readRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeStr = prefs.getString(PREFS_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeStr);
        }
        return (mode);
    }

    private Playlist.ShuffleMode readShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeStr = prefs.getString(PREFS_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeStr);
        }
        return (mode);
    }

    /**
     * Reads the row stored by saveListPosition from the activity's private preferences, 0 when
     * none was stored.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = null;

        int scrollTo = 0;
        prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            scrollTo = prefs.getInt("listIndex", 0);

            if (this.layoutManager != null)
                this.layoutManager.scrollToPosition(scrollTo);
        }
    }

    /**
     * Stores the first fully visible row together with the playlist's state name and current
     * index.
     */
    private void saveListPosition() {
        int pos = 0;
        if (this.layoutManager != null) {
            pos = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for
            // example with an empty list, and that case is stored as row 0.
            if (pos == -1) {
                pos = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", pos);

                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.state.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Before API 23 the write-settings permission is granted at install time, so the check is
     * true.
     */
    private boolean canWriteSettings() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? (Settings.System.canWrite(this)) : (true));
    }

    /**
     * The share item is shown as an always-visible action; the refresh item is kept only for
     * expandable playlists, and a spinner requested before the menu existed starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady) {
                expandRefreshAction();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Calls the parent's own overload, which takes the inflater and a flag.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Every time the menu opens, the submenu entries for the current shuffle and repeat modes are
     * checked; a mode without a matching entry falls back to the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = null;
        SubMenu subMenu = null;
        MenuItem subItem = null;

        item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            subMenu = item.getSubMenu();
            if (subMenu != null) {
                subItem = null;
                Playlist.ShuffleMode mode = getShuffleMode();
                switch (mode) {
                    case SHUFFLE:
                        subItem = subMenu.findItem(R.id.shuffle_mode_on);
                        break;
                    case SEQUENTIAL:
                    default:
                        subItem = subMenu.findItem(R.id.shuffle_mode_off);
                        break;
                }
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            subMenu = item.getSubMenu();
            if (subMenu != null) {
                subItem = null;
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case ALL_TRACKS:
                        subItem = subMenu.findItem(R.id.repeat_mode_all);
                        break;
                    case ONE_TRACK:
                        subItem = subMenu.findItem(R.id.repeat_mode_single);
                        break;
                    case OFF:
                    default:
                        subItem = subMenu.findItem(R.id.repeat_mode_off);
                        break;
                }
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // Saves the scroll position before expandPlaylist so restoreListPosition can return to
            // it once the expanded playlist is shown.
            case R.id.refresh: // Expands the playlist again
                handled = true;
                saveListPosition();
                expandPlaylist();

                getEventKey();
                getActivityTitleForAnalytics();
                break;
            case R.id.goto_current_track:
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            // When the service has a track loaded, the text is the listening_to string around the
            // now-playing title, followed by a space and the item URL when isShareableUrl is true.
            // Without a loaded track the playlist's current item goes through buildShareText, and
            // an empty result falls back to the app name.
            case R.id.share:
                String shareText = "";

                if ((this.audioService != null) && (this.audioService.isTrackLoaded())) {
                    String trackTitle = this.audioService.getNowPlayingText();
                    if ((trackTitle != null) && (trackTitle.length() > 0)) {
                        if (!trackTitle.equals(getString(R.string.no_track))) {
                            shareText = getString(R.string.listening_to, trackTitle);
                        }
                    }

                    AudioItem currentAudioItem = this.audioService.getCurrentItem();
                    if ((currentAudioItem != null) && (currentAudioItem.isShareableUrl())) {
                        String separator = "";
                        if ((shareText.length() > 0))
                            separator = " ";
                        shareText += separator + currentAudioItem.uri;
                    }
                } else {
                    // A current index of -1 means no track is current, so no item text is built.
                    if ((this.playlist != null) && (this.playlist.getCurrentIndex() != -1)) {
                        shareText = buildShareText(this.playlist.getCurrentItem());
                    }
                }

                // Covers a loaded track whose title is empty or the no-track string and whose URL
                // is not shareable.
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppUtils.getAppName(this, this.themeColor));
                }

                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);

                startActivity(shareIntent);

                handled = true;
                break;
            // The shuffle choices leave handled false, so after applying the mode they also reach
            // super.onOptionsItemSelected.
            case R.id.shuffle_mode_off:
                Playlist.ShuffleMode smOff = Playlist.ShuffleMode.SEQUENTIAL;
                String smOffText = null;
                setShuffleMode(smOff, smOffText);
                break;
            case R.id.shuffle_mode_on:
                Playlist.ShuffleMode smOn = Playlist.ShuffleMode.SHUFFLE;
                String smOnText = null;
                setShuffleMode(smOn, smOnText);
                break;
            case R.id.repeat_mode_off:
                Playlist.RepeatMode rmOff = Playlist.RepeatMode.OFF;
                String rmOffText = null;
                // Repeat choices need a playlist and only then count as handled.
                if ((this.playlist != null)) {
                    setRepeatMode(rmOff, rmOffText);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                Playlist.RepeatMode rmSingle = Playlist.RepeatMode.ONE_TRACK;
                String rmSingleText = null;
                if ((this.playlist != null)) {
                    setRepeatMode(rmSingle, rmSingleText);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                Playlist.RepeatMode rmAll = Playlist.RepeatMode.ALL_TRACKS;
                String rmAllText = null;
                if ((this.playlist != null)) {
                    setRepeatMode(rmAll, rmAllText);
                    handled = true;
                }
                break;
            // The stop request goes through startService with the service's own stop action.
            case R.id.stop:
                if ((this.audioService != null)) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            default:
                break;
        }

        if (handled) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * True only when both a service and a playlist exist and the service plays the same playlist
     * as judged by isSameAs.
     */
    private boolean isPlayingCurrentPlaylist() {
        return ((this.audioService != null) && (this.playlist != null) && (this.playlist.isSameAs(this.audioService.getPlaylist())));
    }

    /**
     * The item id carries the playlist index and the group id the action, and
     * onContextItemSelected reads both back. The info entry is added only for a non-null item, and
     * the ringtone entry only on devices with a phone radio.
     */
    @Override
    public final void populateContextMenu(ContextMenu menu, int contextIndex) {
        if ((this.playlist != null) && (this.playlist.isValidIndex(contextIndex))) {
            AudioItem item = this.playlist.getItem(contextIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Group 6 opens the track info dialog.
                menu.add(6, contextIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // A ringtone needs a telephony device; setSound checks this again before starting
            // SetRingtoneService.
            if ((this.ringtoneEnabled) && (hasCellularPhone())) {
                menu.add(1, contextIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationEnabled) {
                menu.add(2, contextIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmEnabled) {
                menu.add(3, contextIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                menu.add(4, contextIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The item id is the playlist index from populateContextMenu, and the group picks the action.
     * Any group handled here returns true; unknown groups and an item id of -1 go to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int contextIndex = item.getItemId();
        if (contextIndex != -1) {
            switch (item.getGroupId()) {
                // pendingTrack is set before showDialog(3), because onPrepareDialog for the
                // progress dialog reads it to start the lookup.
                case 6: // track info
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(contextIndex);
                        if (audioItem != null) {
                            this.pendingTrack = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                // On API 23 and later, write-settings access is requested first and
                // onActivityResult continues with requestSoundPermission; earlier versions go
                // straight to the storage permission.
                case 1: // ringtone
                    if (this.ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestSoundPermission(1, contextIndex);
                        } else {
                            requestSettingsPermission(1, contextIndex);
                        }
                    }
                    break;
                case 2: // notification sound
                    if (this.notificationEnabled) {
                        if (canWriteSettings()) {
                            requestSoundPermission(2, contextIndex);
                        } else {
                            requestSettingsPermission(2, contextIndex);
                        }
                    }
                    break;
                case 3: // alarm sound
                    if (this.alarmEnabled) {
                        if (canWriteSettings()) {
                            requestSoundPermission(3, contextIndex);
                        } else {
                            requestSettingsPermission(3, contextIndex);
                        }
                    }
                    break;
                case 4: // share
                    if (this.shareEnabled) {
                        Intent intent = null;

                        if (this.playlist != null) {
                            AudioItem audioItem = this.playlist.getItem(contextIndex);
                            if (audioItem != null) {
                                String shareText = buildShareText(audioItem);
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to, AppUtils.getAppName(this, this.themeColor));
                                }
                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                // Builds a play intent for the track and wraps it in a PendingIntent that the
                // cache service fires once the download finishes. A second PendingIntent carries a
                // playlist load request so the service can reload the playlist; each PendingIntent
                // gets its own request code from IdGenerator.next.
                case 11: // download and play now
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(contextIndex);
                        if ((audioItem != null) && (audioItem.isDownloadable()) && !(audioItem.type.isLiveStream())) {
                            int requestCode = IdGenerator.next();
                            Playlist playlist = this.playlist;
                            String trackTitle = audioItem.title;

                            Intent intent = new Intent("com.mivorio.dev653890.app655689.audio.action.PLAY", null, this, AudioService.class);
                            intent.putExtra("com.mivorio.dev653890.app655689.extra.TRACK_INDEX", contextIndex);
                            intent.putExtra("com.mivorio.dev653890.app655689.extra.PLAYER_TYPE", 0);
                            if (playlist != null) {
                                intent.putExtra("com.mivorio.dev653890.app655689.extra.PLAYLIST_ID", playlist.id);
                            }
                            intent.putExtra("com.mivorio.dev653890.app655689.extra.PLAYLIST_MANAGER_PREFIX", Audio181416_PlaylistManager.getActionPrefix());
                            if ((trackTitle != null) && (!trackTitle.isEmpty())) {
                                intent.putExtra("com.mivorio.dev653890.app655689.extra.TITLE", trackTitle);
                            }

                            // Lets the service reload the playlist if needed
                            Intent refreshIntent = Audio181416_PlaylistManager.createLoadIntent(this, "Audio181416_playlist.json");
                            // The load request names the same json file that requestPlaylistLoad
                            // and savePlaylist use.
                            intent.putExtra("com.mivorio.dev653890.app655689.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), refreshIntent, 0));

                            PendingIntent pendingServiceIntent = PendingIntent.getService(this, requestCode, intent, 0);

                            if (pendingServiceIntent != null) {
                                // A connected cache service is called directly; otherwise the same
                                // download with autoplay is requested by intent.
                                if (this.cacheService != null) {
                                    this.cacheService.startDownload(audioItem.uri, false, true, pendingServiceIntent);
                                } else {
                                    Intent downloadIntent = new Intent("com.mivorio.dev653890.app655689.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev653890.app655689.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.mivorio.dev653890.app655689.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.mivorio.dev653890.app655689.extra.AUTOPLAY_INTENT", pendingServiceIntent);
                                    startService(downloadIntent);
                                }
                                getEventKey();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                // Uses the same downloadable and non-live checks as the download-and-play action,
                // but with autoplay off.
                case 12: // queue for caching
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(contextIndex);
                        if ((audioItem != null) && (audioItem.isDownloadable()) && !(audioItem.type.isLiveStream())) {
                            if (this.cacheService != null) {
                                this.cacheService.requestDownload(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev653890.app655689.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev653890.app655689.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev653890.app655689.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Dequeuing needs a connected cache service; there is no intent fallback.
                case 13: // dequeue from caching
                    if ((this.playlist != null) && (this.cacheService != null)) {
                        AudioItem audioItem = this.playlist.getItem(contextIndex);
                        if (audioItem != null) {
                            this.cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                // Both groups start playback of the chosen track.
                case 14:
                case 15: // play
                    playTrackAt(contextIndex);

                    getEventKey();
                    getActivityTitleForAnalytics();
                    break;
                // Pause acts only when the chosen row is the current track of the playlist the
                // service plays; the retry counter and auto-play are reset before the request.
                case 16: // pause
                    if ((this.audioService != null) && (this.playlist != null)) {
                        if ((this.playlist.isSameAs(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(contextIndex))) {
                            this.audioService.retryCount = 0;
                            this.audioService.setAutoPlay(false);
                            Intent pause = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                            startService(pause);
                        }
                    }
                    break;
                case 17: // stop
                    if ((this.audioService != null) && (this.playlist != null)) {
                        if ((this.playlist.isSameAs(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(contextIndex))) {
                            this.audioService.retryCount = 0;
                            this.audioService.setAutoPlay(false);
                            Intent stop = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                            startService(stop);
                        }
                    }
                    break;
                // For the service's current track, playback seeks to 0 and the stored progress is
                // reset; for any other track only the stored progress is reset, which needs a
                // connected cache service. The list redraws only when something was reset.
                case 18: // rewind the cached position
                    if ((this.audioService != null) && (this.playlist != null)) {
                        boolean invalidate = false;

                        if ((this.playlist.isSameAs(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(contextIndex))) {
                            this.audioService.retryCount = 0;
                            this.audioService.setAutoPlay(false);
                            this.audioService.seekTo(0);

                            if (this.cacheService != null) {
                                this.cacheService.setItemProgress(this.playlist.getUriAt(contextIndex), 0);
                            }

                            invalidate = true;
                        } else if (this.cacheService != null) {
                            this.cacheService.setItemProgress(this.playlist.getUriAt(contextIndex), 0);
                            invalidate = true;
                        }

                        if (invalidate) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                // Deletes through the connected cache service, or by intent when it is not
                // connected.
                case 19: // delete cached file
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(contextIndex);
                        if ((audioItem != null)) {
                            if (this.cacheService != null) {
                                this.cacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev653890.app655689.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev653890.app655689.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Unknown groups keep the parent's handling.
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Stores the request first so the permission callbacks can find the track. Without storage
     * permission it either explains first or asks directly, using the group id as the request
     * code, and returns; with permission it sets the sound now and clears the pending request. For
     * example, group 2 with index 5 and permission granted gives setSound(5, TYPE_NOTIFICATION).
     */
    private void requestSoundPermission(int groupId, int itemId) {
        this.pendingRequestCode = groupId;
        this.pendingTrackIndex = itemId;

        if ((ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)) {
            // Explain first if the user has already declined
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Confirming asks the system for the permission with pendingRequestCode as the
                // request code, so onRequestPermissionsResult receives 1, 2 or 3; declining or
                // cancelling clears the pending request.
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio181416.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,}, Audio181416.this.pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                Audio181416.this.pendingRequestCode = -1;
                                Audio181416.this.pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Audio181416.this.pendingRequestCode = -1;
                        Audio181416.this.pendingTrackIndex = -1;
                    }
                });
            } else {
                // Request code equals the group id, which onRequestPermissionsResult maps back to
                // a sound type.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,}, groupId);
            }
            return;
        }

        // Groups other than 1 to 3 do nothing and just clear the pending request.
        switch (groupId) {
            case 1: // Ringtone
                setSound(itemId, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2: // Notification
                setSound(itemId, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3: // Alarm
                setSound(itemId, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Both buttons share one listener that tells them apart by which; the cancel listener covers
     * dismissal by back press or an outside touch.
     */
    private void showPermissionDialog(String msg, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(msg).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Request codes 1 to 3 are the context menu groups; only one permission is requested, so the
     * first result decides. The pending request is cleared in every case, including codes passed
     * to the parent.
     */
    @Override
    public void onRequestPermissionsResult(int code, String[] permissions, int[] results) {
        switch (code) {
            case 1: // Ringtone
                if ((results.length > 0) && (results[0] == PackageManager.PERMISSION_GRANTED)) {
                    setSound(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2: // Notification
                if ((results.length > 0) && (results[0] == PackageManager.PERMISSION_GRANTED)) {
                    setSound(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3: // Alarm
                if ((results.length > 0) && (results[0] == PackageManager.PERMISSION_GRANTED)) {
                    setSound(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(code, permissions, results);
                break;
        }
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Shows an explanation and, on confirm, opens the system page for granting this package
     * write-settings access with request code 50, which onActivityResult handles by retrying
     * requestSoundPermission with the pending values.
     */
    private void requestSettingsPermission(int groupId, int itemId) {
        this.pendingRequestCode = groupId;
        this.pendingTrackIndex = itemId;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        // Open the system page for granting the write settings permission
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI selects this app on the system settings page.
                        intent.setData(Uri.parse("package:com.mivorio.dev653890.app655689"));
                        Audio181416.this.startActivityForResult(intent, 50);
                    }
                    break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default: {
                        Audio181416.this.pendingRequestCode = -1;
                        Audio181416.this.pendingTrackIndex = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                Audio181416.this.pendingRequestCode = -1;
                Audio181416.this.pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Dialog work is posted to the main-thread handler, so the callbacks that call this need not
     * run on the UI thread. The task and pending track are cleared first, so a later recreation
     * does not start the lookup again.
     */
    private void showTrackInfo(final AudioItem track, final StreamInfo si) {
        this.metadataTask = null;
        this.pendingTrack = null;

        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed rather than dismissed, so the next
                    // showDialog(3) creates a fresh one and runs onPrepareDialog again.
                    Audio181416.this.removeDialog(3);
                    Audio181416.this.fillTrackInfo(track, si);
                    Audio181416.this.trackInfoScrollY = 0;
                    Audio181416.this.showingTrackInfo = true;
                    Audio181416.this.showDialog(2);
                    Audio181416.this.hasNewHtml(track.uri);
                }
            });
        }
    }

    /**
     * Fills the fields that onPrepareDialog shows. With stream info that is not StreamInfo.empty
     * by reference, the song title is appended below the track title after two line separators,
     * and the status block lists online or offline state, listeners, peak, maximum and bitrate,
     * one per line. Otherwise only the title and description are set.
     */
    private void fillTrackInfo(AudioItem track, StreamInfo si) {
        if ((si != null) && (si != StreamInfo.empty())) {
            String lineSep = System.getProperty("line.separator");
            if (si.getSongTitle().length() > 0) {
                this.trackInfoTitle = track.title + lineSep + lineSep + si.getSongTitle();
            } else {
                this.trackInfoTitle = track.title;
            }

            String statusStr = null;
            // A non-zero status counts as online and zero as offline.
            if (si.status != 0) {
                statusStr = getString(R.string.metadata_status_online);
            } else {
                statusStr = getString(R.string.metadata_status_offline);
            }

            this.trackInfoShoutcast = statusStr + lineSep
                    + getString(R.string.metadata_current_listeners, si.currentListeners, si.uniqueListeners) + lineSep
                    + getString(R.string.metadata_peak_listeners, si.peakListeners) + lineSep
                    + getString(R.string.metadata_max_listeners, si.maxListeners) + lineSep
                    + getString(R.string.metadata_bitrate, si.bitrate);
        } else {
            this.trackInfoTitle = track.title;
            this.trackInfoShoutcast = "";
        }

        // Artist, album and year are always empty here, so onPrepareDialog hides those rows.
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = track.description;
    }

    /**
     * False for a null address or for the address whose lookup last failed.
     */
    private boolean hasNewHtml(String addr) {
        boolean canLoad = false;

        if (addr != null) {
            canLoad = !(addr.equals(this.lastBadHtml));
        }

        return (canLoad);
    }

    /**
     * Id 2 is the info dialog and id 3 the progress dialog shown while info is fetched; other ids
     * go to the parent.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        if (id == 2) {
            // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState can
            // read its scroll offset.
            this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Audio181416.this.showingTrackInfo = false;
                }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    Audio181416.this.showingTrackInfo = false;
                }
            }).create();
        } else if (id == 3) {
            // Cancelling the progress dialog cancels the running lookup, clears pendingTrack and
            // removes the dialog so a later open starts fresh.
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (Audio181416.this.metadataTask != null) {
                        Audio181416.this.metadataTask.cancel(true);
                        Audio181416.this.metadataTask = null;
                        Audio181416.this.pendingTrack = null;
                        Audio181416.this.removeDialog(3);
                    }
                }
            });
        } else {
            dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * For the info dialog, fills each row from the trackInfo fields; for the progress dialog,
     * starts the lookup that fits the pending track.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Each section of artist, album, year, stream status and description shows its heading,
        // line and text only when its field is non-empty; otherwise all three are GONE. An empty
        // title shows the no-title string instead.
        if (id == 2) {
            if ((this.showingTrackInfo) && (this.trackInfoView != null)) {
                TextView valueTextView = null;
                valueTextView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (valueTextView != null) {
                    if ((this.trackInfoTitle != null) && (this.trackInfoTitle.length() > 0)) {
                        valueTextView.setText(this.trackInfoTitle);
                    } else {
                        String itemStr = getString(R.string.track_has_no_title);
                        valueTextView.setText(itemStr);
                    }
                }

                // The local view references are reset before each section so a missing view is
                // never confused with the previous section's.
                View prefixView = null;
                View separatorView = null;
                valueTextView = null;

                prefixView = this.trackInfoView.findViewById(R.id.artist_heading);
                separatorView = this.trackInfoView.findViewById(R.id.artist_line);
                valueTextView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if ((this.trackInfoArtist != null) && (this.trackInfoArtist.length() > 0)) {
                    if (prefixView != null) {
                        prefixView.setVisibility(View.VISIBLE);
                    }
                    if (separatorView != null) {
                        separatorView.setVisibility(View.VISIBLE);
                    }
                    if (valueTextView != null) {
                        valueTextView.setText(this.trackInfoArtist);
                        valueTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (prefixView != null) {
                        prefixView.setVisibility(View.GONE);
                    }
                    if (separatorView != null) {
                        separatorView.setVisibility(View.GONE);
                    }
                    if (valueTextView != null) {
                        valueTextView.setVisibility(View.GONE);
                    }
                }

                prefixView = null;
                separatorView = null;
                valueTextView = null;

                prefixView = this.trackInfoView.findViewById(R.id.album_heading);
                separatorView = this.trackInfoView.findViewById(R.id.album_line);
                valueTextView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if ((this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0)) {
                    if (prefixView != null) {
                        prefixView.setVisibility(View.VISIBLE);
                    }
                    if (separatorView != null) {
                        separatorView.setVisibility(View.VISIBLE);
                    }
                    if (valueTextView != null) {
                        valueTextView.setText(this.trackInfoAlbum);
                        valueTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (prefixView != null) {
                        prefixView.setVisibility(View.GONE);
                    }
                    if (separatorView != null) {
                        separatorView.setVisibility(View.GONE);
                    }
                    if (valueTextView != null) {
                        valueTextView.setVisibility(View.GONE);
                    }
                }

                prefixView = null;
                separatorView = null;
                valueTextView = null;

                prefixView = this.trackInfoView.findViewById(R.id.year_heading);
                separatorView = this.trackInfoView.findViewById(R.id.year_line);
                valueTextView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if ((this.trackInfoYear != null) && (this.trackInfoYear.length() > 0)) {
                    if (prefixView != null) {
                        prefixView.setVisibility(View.VISIBLE);
                    }
                    if (separatorView != null) {
                        separatorView.setVisibility(View.VISIBLE);
                    }
                    if (valueTextView != null) {
                        valueTextView.setText(this.trackInfoYear);
                        valueTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (prefixView != null) {
                        prefixView.setVisibility(View.GONE);
                    }
                    if (separatorView != null) {
                        separatorView.setVisibility(View.GONE);
                    }
                    if (valueTextView != null) {
                        valueTextView.setVisibility(View.GONE);
                    }
                }

                prefixView = null;
                separatorView = null;
                valueTextView = null;

                prefixView = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                separatorView = this.trackInfoView.findViewById(R.id.shoutcast_line);
                valueTextView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if ((this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0)) {
                    if (prefixView != null) {
                        prefixView.setVisibility(View.VISIBLE);
                    }
                    if (separatorView != null) {
                        separatorView.setVisibility(View.VISIBLE);
                    }
                    if (valueTextView != null) {
                        valueTextView.setText(this.trackInfoShoutcast);
                        valueTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (prefixView != null) {
                        prefixView.setVisibility(View.GONE);
                    }
                    if (separatorView != null) {
                        separatorView.setVisibility(View.GONE);
                    }
                    if (valueTextView != null) {
                        valueTextView.setVisibility(View.GONE);
                    }
                }

                prefixView = null;
                separatorView = null;
                valueTextView = null;

                prefixView = this.trackInfoView.findViewById(R.id.description_heading);
                separatorView = this.trackInfoView.findViewById(R.id.description_line);
                valueTextView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if ((this.trackInfoDescription != null) && (this.trackInfoDescription.length() > 0)) {
                    if (prefixView != null) {
                        prefixView.setVisibility(View.VISIBLE);
                    }
                    if (separatorView != null) {
                        separatorView.setVisibility(View.VISIBLE);
                    }
                    if (valueTextView != null) {
                        valueTextView.setText(this.trackInfoDescription);
                        valueTextView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Restore the scroll position once the layout is done
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, Audio181416.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (prefixView != null) {
                        prefixView.setVisibility(View.GONE);
                    }
                    if (separatorView != null) {
                        separatorView.setVisibility(View.GONE);
                    }
                    if (valueTextView != null) {
                        valueTextView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // A null pending track, for example when the dialog is restored after the lookup
            // already finished, just removes the progress dialog through the handler.
            final AudioItem track = this.pendingTrack;
            if (track != null) {
                // Live streams query the stream status unless the address failed before, in which
                // case the dialog opens right away with empty stream info.
                if (track.type.isLiveStream()) {
                    // Read the stream status unless this address failed before
                    if (hasNewHtml(track.uri)) {
                        this.pendingTrack = track;
                        ItemCallback callback = new ItemCallback() {
                            @Override
                            public void onInfoReady(AudioItem item, StreamInfo info) {
                                Audio181416.this.showTrackInfo(track, info);
                            }

                            @Override
                            public void onInfoFailed() {
                                Audio181416.this.lastBadHtml = track.uri;
                                Audio181416.this.showTrackInfo(track, StreamInfo.empty());
                            }
                        };

                        StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
                        this.metadataTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{track.uri});
                        return;
                    }
                    showTrackInfo(track, StreamInfo.empty());
                    return;
                }

                this.pendingTrack = track;
                ItemCallback callback = new ItemCallback() {
                    @Override
                    public void onInfoReady(AudioItem item, StreamInfo info) {
                        Audio181416.this.showTrackInfo(item, info);
                    }

                    @Override
                    public void onInfoFailed() {
                        Audio181416.this.showTrackInfo(track, null);
                    }
                };
                // Asset tracks are read from the app's assets; any other track goes to
                // HttpMetadataTask with its URI.
                if (track.isAsset()) {
                    AssetTask assetTask = new AssetTask(callback);
                    this.metadataTask = assetTask;
                    try {
                        String fileName = track.uri;
                        String folderName = (playlist != null) ? playlist.folder : null;
                        // The playlist folder prefixes the file name: folder music and file a.mp3
                        // give music/a.mp3, while a null or empty folder leaves a.mp3.
                        String assetPath = (folderName != null) && (!"".equals(folderName)) ? folderName + "/" + fileName : fileName;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();

                        this.metadataTask = null;
                        this.pendingTrack = null;

                        if (this.handler != null) {
                            this.handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Audio181416.this.showTrackInfo(track, null);
                                }
                            });
                        }
                        return;
                    }
                }
                // Every non-asset, non-live track falls through to the HTTP lookup.
                HttpMetadataTask httpTask = new HttpMetadataTask(callback);
                this.metadataTask = httpTask;
                httpTask.execute(new String[]{track.uri});
                return;
            }
            // Posted so the dialog is removed after onPrepareDialog returns.
            if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Audio181416.this.removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Request code 50 returns from the write-settings page: with access granted and a request
     * pending, requestSoundPermission continues with the storage permission; without access the
     * pending request is cleared. Other codes only go to the parent.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            // Returning from the write settings page
            if (canWriteSettings()) {
                if ((this.pendingRequestCode != -1) && (this.pendingTrackIndex != -1)) {
                    requestSoundPermission(this.pendingRequestCode, this.pendingTrackIndex);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Defaults to true when no TelephonyManager is available; otherwise a phone type of NONE means
     * no phone radio.
     */
    private boolean hasCellularPhone() {
        boolean hasPhone = true;

        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            int phoneType = telephonyManager.getPhoneType();
            hasPhone = (phoneType != TelephonyManager.PHONE_TYPE_NONE);
        }

        return hasPhone;
    }

    /**
     * Checks in order that external storage is mounted, that a playlist exists, that the index is
     * valid, that the track is not a live stream and, for ringtones only, that the device has a
     * phone radio; each failure shows its own toast. On success SetRingtoneService receives the
     * item, playlist folder and sound type.
     */
    private void setSound(int playlistIndex, int type) {
        if (Audio181416.isStorageMounted()) {
            if (this.playlist != null) {
                AudioItem item = null;
                if (this.playlist.isValidIndex(playlistIndex))
                    item = this.playlist.getItem(playlistIndex);

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String toastText = getString(R.string.unable_to_set_live_stream, getSoundTypeName(type));
                        Toast.makeText(this, toastText, Toast.LENGTH_LONG).show();
                    } else {
                        boolean hasPhone = this.hasCellularPhone();
                        // Notification and alarm sounds need no phone radio.
                        if ((hasPhone) || (type != RingtoneManager.TYPE_RINGTONE)) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev653890.app655689.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev653890.app655689.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                            intent.putExtra("com.mivorio.dev653890.app655689.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String typeName = getSoundTypeName(type);

            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeName), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Throws IllegalArgumentException for any type other than ringtone, notification or alarm;
     * setSound only passes these three.
     */
    private String getSoundTypeName(int type) {
        String name = null;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return name;
    }

    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Builds the title with the artist, album and year present in parentheses, comma-separated,
     * then appends the URI when isShareableUrl is true; without a title only the URI is used. The
     * result is always wrapped in the listening_to string.
     */
    private String buildShareText(AudioItem item) {
        String shareText = "";

        if (item != null) {
            String trackTitle = item.title;
            if ((trackTitle != null) && (trackTitle.length() > 0)) {
                String trackArtist = item.artist;
                String trackAlbum = item.album;
                String trackYear = item.year;
                boolean hasArtist = ((trackArtist != null) && (trackArtist.length() > 0));
                boolean hasAlbum = ((trackAlbum != null) && (trackAlbum.length() > 0));
                boolean hasYear = ((trackYear != null) && (trackYear.length() > 0));

                String artistAlbumYear = "";
                // For example a title T with no artist, album A and year 1999 gives T (A, 1999);
                // with none of the three the title stays as it is.
                if ((hasArtist) || (hasAlbum) || (hasYear)) {
                    artistAlbumYear = " (";
                    if (hasArtist) {
                        artistAlbumYear += trackArtist;
                        if (hasAlbum) {
                            artistAlbumYear += ", " + trackAlbum;
                        }
                        if (hasYear) {
                            artistAlbumYear += ", " + trackYear;
                        }
                    } else if (hasAlbum) {
                        artistAlbumYear += trackAlbum;
                        if (hasYear) {
                            artistAlbumYear += ", " + trackYear;
                        }
                    } else if (hasYear) {
                        artistAlbumYear += trackYear;
                    }
                    artistAlbumYear += ")";

                    trackTitle += artistAlbumYear;
                }

                shareText += trackTitle;

                // The URI follows the title after a single space.
                if (item.isShareableUrl()) {
                    String separator = "";

                    if (shareText.length() > 0)
                        separator = " ";

                    shareText += separator + item.uri;
                }
            } else {
                // A track without a title is shared by its URI alone, and nothing at all when that
                // is empty.
                String trackUri = item.uri;
                if ((trackUri != null) && (trackUri.length() > 0)) {
                    shareText = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, shareText);
    }

    /**
     * Play hands the playlist to the service and plays its current index, 0 without a playlist.
     * Previous and next go to the service only when it plays this playlist; otherwise they just
     * move the local current index and redraw. Shuffle toggles, and repeat cycles OFF to ONE_TRACK
     * to ALL_TRACKS and back to OFF, each with a toast.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            // Does nothing until the service is connected.
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.retryCount = 0;

                    Intent intent = new Intent(this.audioService.getPlayAction(), null, Audio181416.this, this.audioService.getClass());
                    intent.putExtra("com.mivorio.dev653890.app655689.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev653890.app655689.extra.PLAYER_TYPE", 0);

                    startService(intent);

                    getEventKey();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    Intent pause = new Intent(this.audioService.getPauseAction(), null, Audio181416.this, this.audioService.getClass());
                    startService(pause);
                }
            } else if (id == R.id.stop) {
                if ((this.audioService != null)) {
                    startService(new Intent(this.audioService.getStopAction(), null, Audio181416.this, this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // With the service on another playlist, only the highlighted row moves and nothing
                // starts playing.
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(this.audioService.getPreviousAction(), null, Audio181416.this, this.audioService.getClass());
                    startService(intent);
                } else {
                    if (this.playlist != null) {
                        this.playlist.previous();

                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(this.audioService.getNextAction(), null, Audio181416.this, this.audioService.getClass());
                    startService(intent);
                } else {
                    if (this.playlist != null) {
                        this.playlist.next(Playlist.TrackAdvance.MANUAL);

                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Anything other than SEQUENTIAL counts as on, so the toggle turns it off.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    String shuffleToggleText = getString(R.string.audio_shuffle_is_on);
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, shuffleToggleText);
                } else {
                    String shuffleToggleText = getString(R.string.audio_shuffle_is_off);
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, shuffleToggleText);
                }
            } else if (id == R.id.indicator_repeat) {
                // Each press moves to the next mode in the cycle and names the new mode in the
                // toast.
                Playlist.RepeatMode repeatMode = getRepeatMode();

                switch (repeatMode) {
                    case ALL_TRACKS: {
                        String repeatToggleText = getString(R.string.repeat_is_off);
                        setRepeatMode(Playlist.RepeatMode.OFF, repeatToggleText);
                    }
                    break;
                    case OFF: {
                        String repeatToggleText = getString(R.string.repeating_current_song);
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, repeatToggleText);
                    }
                    break;
                    case ONE_TRACK: {
                        String repeatToggleText = getString(R.string.repeating_all_songs);
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, repeatToggleText);
                    }
                    break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * With no refresh item yet, startProgressWhenReady remembers the request so
     * onCreateOptionsMenu can expand it later.
     */
    private void expandRefreshAction() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.startProgressWhenReady = false;
        } else {
            this.startProgressWhenReady = true;
        }
    }

    /**
     * Always clears startProgressWhenReady, so a collapse before the menu exists cancels a
     * remembered request too.
     */
    private void collapseRefreshAction() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.startProgressWhenReady = false;
    }

    /**
     * Looks the seek bar up on every call. Enabled only when the service plays this playlist: the
     * maximum and total come from the duration, a position or duration of -1 shows 0:00, and
     * progress ticks are scheduled only while playing. Otherwise every control resets and the
     * title shows the no-track string.
     */
    private void updateProgressUi() {
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if ((this.audioService != null) && (isPlayingCurrentPlaylist())) {
                this.seekBar.setEnabled(true);
                if (this.audioService.isTrackLoaded()) {

                    int max = this.audioService.getDuration();
                    this.seekBar.setMax(max);

                    // The title is taken from the service only when the view was not yet looked up
                    // or no real title is shown, so a title already on screen is kept.
                    if ((this.titleView == null) || (this.statusText == null) || (this.statusText.equals(getString(R.string.no_track)))) {
                        setTrackTitle(this.audioService.getNowPlayingText());
                    }

                    // -1 from the service means no position yet, shown as 0 and 0:00.
                    int pos = audioService.getCurrentPosition();
                    if (pos != -1) {
                        this.seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormat.format(pos));
                    } else {
                        this.seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormat.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    // Starts the once-a-second chain of progressRunnable, which stops itself when
                    // playback stops.
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressRunnable, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                // Each call installs a new listener; only user drags seek, and only while the
                // service plays this playlist, while the time text follows the drag either way.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if ((fromUser) && (audioService != null)) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTimeText(formatTime(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(this.audioService.isPlaying());
            } else {
                // Disabled so the user cannot drag a seek bar that belongs to no playing track.
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");

                setTrackTitle(getString(R.string.no_track));
                stopBlink();

                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    // Updates the seek bar once a second while playing
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            // Fields are read on every tick, so a seek bar nulled by onStop ends the chain, and
            // the chain reschedules itself only while the service reports playing.
            if ((audioService != null) && (seekBar != null)) {
                int pos = audioService.getCurrentPosition();
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    setCurrentTimeText(formatTime(pos));
                } else {
                    seekBar.setProgress(pos);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000L);
                }
            }
        }
    };
    /**
     * Set only in onServiceConnected from the binder's service reference, and cleared in
     * onDestroy.
     */
    private AudioService audioService;
    private boolean serviceBound = false;
    private boolean bindPending = false;
    /**
     * On connection the controls redraw and the blink restarts for a paused service. The two
     * playlists are then reconciled: when the service holds the same non-empty playlist this
     * screen adopts the service's copy, and when the service's playlist is null or empty it
     * receives this one. A pending auto-play starts last.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference to the service; get may return null, which the checks
            // below allow for.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = ((AudioService) binder.serviceRef.get());
            serviceBound = true;
            updateProgressUi();

            if ((audioService != null) && (isPlayingCurrentPlaylist()) && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                startBlink();
            }
            // Reconciling needs both a local playlist and a service; without a local playlist only
            // the indicators update.
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        // Share the service's copy of the same playlist
                        playlist = servicePlaylist;
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // Audio service has no playlist yet - hand it ours
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                }

                // A requested track takes priority over playOnLoad, and both are cleared after one
                // use.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    playOnLoad = false;
                } else if (playOnLoad) {
                    playTrackAt(0);
                    playOnLoad = false;
                }
            }

            updateIndicators();
        }

        // Only the bound flag is cleared; the service reference is kept.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };
    /**
     * On connection selects the shared cache file and merges this screen's own cache file into it
     * through mergeAndDelete; on disconnection drops the bound flag and the progress tracker.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = ((AudioCacheService) binder.serviceRef.get());
            cacheBound = true;
            // Both file names are passed as literal names; the cache service resolves where they
            // live.
            cacheService.selectCache("audio_cache.dat");
            cacheService.mergeAndDelete("Audio181416_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            progressTracker = null;
        }
    };

    /**
     * The manager loads the json file and replies with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the
     * age limit in milliseconds is passed as an extra.
     */
    private void requestPlaylistLoad(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev653890.app655689.Audio181416.PlaylistManager.action.LOAD", null, this, Audio181416_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev653890.app655689.PlaylistManager.extra.FILENAME", "Audio181416_playlist.json");
        intent.putExtra("com.mivorio.dev653890.app655689.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * The intent carries only the file name, so the playlist to save is passed through the
     * manager's static current playlist, which must be set before the service starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev653890.app655689.Audio181416.PlaylistManager.action.SAVE", null, this, Audio181416_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev653890.app655689.PlaylistManager.extra.FILENAME", "Audio181416_playlist.json");
        Audio181416_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    /**
     * Exactly one of the two buttons is visible: pause only when playing is true and the service
     * plays this playlist, play in every other case.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPauseButton = false;

        if ((playing) && (isPlayingCurrentPlaylist()))
            showPauseButton = true;

        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPauseButton) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPauseButton) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Shuffle on keeps the current drawable and tints it with playColor; any other mode resets the
     * drawable and tints it with inactiveColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton itemView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (itemView != null) {
            switch (mode) {
                case SHUFFLE:
                    itemView.setColorFilter(this.playColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                default:
                    itemView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    itemView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one drawable; ALL_TRACKS and OFF both use the plain repeat
     * drawable, tinted with playColor or inactiveColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView itemView = (ImageView) findViewById(R.id.indicator_repeat);
        if (itemView != null) {
            switch (mode) {
                case ALL_TRACKS:
                    itemView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    itemView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    itemView.setColorFilter(this.playColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    itemView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    itemView.setColorFilter(this.playColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                default:
                    itemView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    itemView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Reads both modes through their getters, so the stored preferences decide the indicators.
     */
    private void updateIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    // Hands the loaded playlist to the audio service, keeping its current track where possible
    private void syncServicePlaylist(Playlist playlist) {
        // A service without a playlist simply receives this one. When the service's playlist
        // differs from the current one but is the same playlist, the new one takes the service's
        // current track and state; when it is a different playlist, the method returns without
        // handing anything over.
        if ((this.audioService != null) && (playlist != null)) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Playlist.syncShuffle runs before the comparison so the shuffle state is settled
                // first.
                Playlist.syncShuffle();
                if (!servicePlaylist.isEqualTo(this.playlist)) {
                    if (!servicePlaylist.isSameAs(playlist)) {
                        return;
                    }
                    // The service's own index is kept when it still points at the playing item;
                    // otherwise the item is searched in the new playlist, then its URI. For
                    // example, service index 3 holding another item, with the playing item at 5,
                    // sets index 5; when neither search finds it, the index stays unchanged.
                    int servicePlaylistIndex = servicePlaylist.getCurrentIndex();
                    if ((servicePlaylistIndex == -1) || (!AudioItem.sameTrack(servicePlaylist.getItem(servicePlaylistIndex), this.audioService.getCurrentItem()))) {
                        AudioItem currentAudioItem = this.audioService.getCurrentItem();
                        if (currentAudioItem != null) {
                            servicePlaylistIndex = playlist.indexOf(currentAudioItem);
                            if (servicePlaylistIndex == -1)
                                servicePlaylistIndex = playlist.indexOfUri(currentAudioItem.uri);
                        } else {
                            servicePlaylistIndex = -1;
                        }
                    }

                    if (playlist.isValidIndex(servicePlaylistIndex))
                        playlist.setCurrentIndex(servicePlaylistIndex);
                }
                // The playlist's state follows the service whenever the service has a playlist.
                playlist.state = this.audioService.getState();
            }

            // Each handover also restarts the service's retry counter at 0.
            this.audioService.setPlaylist(playlist);
            this.audioService.retryCount = 0;
        }
    }

    /**
     * False without a connected cache service or for a null or empty name; otherwise the cache
     * service maps the name to a path that is checked on disk.
     */
    private boolean cachedFileExists(String fileName) {
        return (this.cacheService != null) && (fileName != null) && (fileName.length() > 0)
                && new File(this.cacheService.getCachePath(fileName)).exists();
    }

    private static String formatTime(int millis) {
        return TimeFormat.format(millis);
    }

    /**
     * Looks the seek bar up again when onStop nulled it.
     */
    private void resetProgress() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * A single Toast is reused, so quick toggles replace the shown text instead of queuing new
     * toasts; null or empty text shows nothing.
     */
    private void showToast(String text) {
        if ((text != null) && (text.length() > 0)) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }

    private void setTotalTimeText(String timeText) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(timeText);
        }
    }

    private void setCurrentTimeText(String timeText) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(timeText);
        }
    }

    /**
     * statusText is updated even when the view is missing, so saved state and the no-track
     * comparisons still see the latest title.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;

        if (this.titleView == null) {
            this.titleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.titleView != null) {
            this.titleView.setText(title);
        }
    }

    /**
     * Needs the blink timer; the first tick makes the time visible, since blinkVisible starts
     * false only after a toggle.
     */
    private void startBlink() {
        if (this.blinkTimer != null) {
            this.blinkTimer.start();
        }
    }

    /**
     * Runs only once the current time view has been found, and leaves the time visible when the
     * blinking stops.
     */
    private void stopBlink() {
        if ((this.blinkTimer != null) && (this.currentTimeView != null)) {
            this.blinkTimer.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }
}
