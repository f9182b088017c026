/*
 * Shows one audio playlist with a control bar and drives playback through a bound AudioService.
 * The playlist is built directly from resource arrays, or, when the tracks are expandable, loaded
 * or expanded by the Audio181419_PlaylistManager service, which reports back through local
 * broadcasts. onStart binds the service and registers three broadcast receivers, and onStop undoes
 * both, so every service reference and UI update depends on that pairing. currentPlaylist is
 * shared with the service: on connect it is replaced by the service's own instance when both
 * describe the same playlist. Track rows offer context actions such as setting a ringtone after
 * permission checks, sharing, cache control and a track info dialog filled by background metadata
 * tasks. Shuffle and repeat modes persist in SharedPreferences.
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
import android.graphics.Color;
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

/**
 * Serves as the click listener for the control bar and as the item-click and context-menu listener
 * for PlaylistAdapter, so all input from the list rows and the playback controls is handled in
 * this class.
 */
public class Audio181419 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Managed dialog ids. A track info request first shows DIALOG_TRACK_INFO_PROGRESS, whose
     * onPrepareDialog starts the metadata lookup; the lookup callback then removes it and shows
     * DIALOG_TRACK_INFO.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_TRACK_INFO_PROGRESS = 3;

    private static boolean firstLaunch = true;
    /**
     * -1 means not fetched yet; onCreate fills it from AppUtils.getThemeColor, and it is later
     * passed to AppUtils.getAppName when share text falls back to the app name.
     */
    int themeColor = -1;
    /**
     * Static, so one helper serves every instance of this activity; isParentReachable passes it
     * this activity and a fixed key.
     */
    private static MivorioActivity.ParentActivityHelper parentChecker = new MivorioActivity.ParentActivityHelper();

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isParentReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() { return "Audio"; }

    @Override
    protected String getActivityTitleForAnalytics() { return getString(R.string.Audio181419_activity_title); }

    // UI Items
    private TextView trackTitleView;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView totalTimeView;
    private TextView currentTimeView;
    private View trackInfoView;
    /**
     * Set in onCreate. Each receiver field below is null exactly when that receiver is not
     * registered: onStart registers only null ones and onStop unregisters and nulls them again,
     * which keeps repeated start and stop cycles from registering twice.
     */
    private LocalBroadcastManager broadcastManager = null;
    private AudioServiceReceiver audioReceiver = null;
    private SetRingtoneReceiver ringtoneReceiver = null;
    private PlaylistManagerReceiver playlistReceiver = null;

    // Playing status
    private int pendingRingtoneType = -1;
    /**
     * pendingRingtoneType holds the context-menu group (1 ringtone, 2 notification, 3 alarm) and
     * pendingTrackIndex the row while a permission dialog, settings screen or permission request
     * is open; -1 in both means nothing is pending.
     */
    private int pendingTrackIndex = -1;
    /**
     * Text last passed to setTrackTitle, kept even when the title view is missing; it is saved in
     * the instance state and compared with the no_track string to decide whether the service's
     * title should replace it.
     */
    private String statusText;
    /**
     * Re-read from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    // Playlist info
    private Playlist currentPlaylist;
    /**
     * Any running sync task is cancelled and dropped in onStop.
     */
    private Audio181419.CacheSyncTask cacheSyncTask;
    private CacheStatusListener cacheListener;

    // Track info
    AudioItem trackInfoItem;
    /**
     * trackInfoItem is non-null while a metadata lookup is wanted or running; it is saved across
     * recreation, and a restored value makes onCreate load the playlist with a zero maximum age.
     * trackInfoTask is the running lookup, cancelled from the progress dialog or in onDestroy.
     */
    MetadataTask trackInfoTask;
    /**
     * Vertical scroll of the info dialog, saved in onSaveInstanceState only while the dialog is
     * showing and reset to 0 for each new lookup.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    /**
     * Multi-line stream status text built by fillTrackInfo; an empty value hides the whole stream
     * section of the dialog.
     */
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True while the info dialog is on screen; both ways of closing it clear the flag, and
     * onPrepareDialog fills the views only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * URI of the last live stream whose lookup returned no result; isUsableUrl rejects it so the
     * same stream is not queried again. volatile makes a write from another thread visible to the
     * main thread.
     */
    volatile String lastBadHtml;

    // UI state
    private Toast toast = null;
    /**
     * Colours for active controls (primary) and inactive indicators (secondary);
     * applyToolbarColors replaces these defaults once the theme or toolbar swatch is known.
     */
    private int primaryColor = 0xDFFFFFFF;
    private int secondaryColor = 0xDFFFFFFF;
    /**
     * serviceBinding is set when bindService is called and serviceBound when the connection
     * arrives; onStart binds only when both are false, and onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Set when a refresh spinner was requested before the options menu existed;
     * onCreateOptionsMenu calls showRefresh again once refreshItem is available.
     */
    private boolean startProgressWhenReady;
    private boolean playlistExpandable;
    /**
     * Whether the refresh action stays in the options menu; it follows playlistExpandable and is
     * saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Forced to false in onCreate; when true, setupPlaylistView or onServiceConnected starts track
     * 0 and then clears it.
     */
    private boolean autoPlayOnLoad;
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean showShareAction = true;
    /**
     * Toggled by each blinkTimer tick to flash the current-time label while playback is paused.
     */
    private boolean blinkVisible = false;
    /**
     * Created during construction on the main thread, so runnables posted to it can touch dialogs
     * and views.
     */
    private final Handler mainHandler = new Handler();
    private int displayRotation = -1;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1; it is consumed once by
     * setupPlaylistView or onServiceConnected and then reset to -1.
     */
    private int autoPlayTrack = -1;

    // Menu items
    private MenuItem refreshItem;

    // background service
    private AudioService audioService;
    /**
     * Set by cacheServiceConnection; every cache action falls back to a startService intent while
     * it is null.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;

    /**
     * Derives primaryColor and secondaryColor and tints the control bar with them. A colour of
     * Color.WHITE means take the control colour from the toolbar theme; any other value is used as
     * is. The secondary colour is then the theme's inactive variant of the primary, or equal to it
     * when no toolbar theme is set.
     */
    private void applyToolbarColors(int color) {
        // White means no explicit colour: the text colour is taken from the toolbar theme's
        // style. Without a toolbar theme, primaryColor keeps its previous value.
        if (color == Color.WHITE) {
            int toolbarThemeStyle = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeStyle != 0) {
                android.content.res.TypedArray c = ThemeUtils.obtainThemeAttributes(this, toolbarThemeStyle);
                primaryColor = ThemeUtils.getControlColor(c);
            }
        }
        else {
            primaryColor = color;
        }
        secondaryColor = primaryColor;

        // Looked up again here because this step also runs for non-white colours, where the first
        // lookup is skipped.
        int toolbarThemeStyle = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeStyle != 0) {
            android.content.res.TypedArray c = ThemeUtils.obtainThemeAttributes(this, toolbarThemeStyle);
            secondaryColor = ThemeUtils.getInactiveControlColor(c, primaryColor);
        }
        // Buttons and time labels get the primary colour; the shuffle and repeat indicators start
        // with the secondary colour until updateShuffleIndicator and updateRepeatIndicator pick
        // one per mode.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) textView.setTextColor(primaryColor);
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) textView.setTextColor(primaryColor);
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) textView.setTextColor(primaryColor);
    }

    private int swatchColor;
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        if (swatchColor != Color.WHITE) {
            this.swatchColor = swatchColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) layout.setBackgroundColor(this.swatchColor);
        }
        applyToolbarColors(textColor);
    }

    private static String getEventName() {
        // Lowercases "Audio" and appends "_event", giving "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio181419_activity_title);

        // The stub is replaced by the music_controls layout; if inflation yields no view, the stub
        // is hidden so it takes no space.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated controls keep the id from their own layout
            // instead of taking the stub's id.
            stub.setInflatedId(View.NO_ID);
            View v = stub.inflate();
            if (v == null) stub.setVisibility(View.GONE);
        }

        // The fields are null on a fresh instance; they are looked up once here and reused by
        // updatePlayButtons.
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);
        View button = findViewById(R.id.prev);
        if (button != null) button.setOnClickListener(this);
        button = findViewById(R.id.next);
        if (button != null) button.setOnClickListener(this);
        button = findViewById(R.id.indicator_shuffle);
        if (button != null) button.setOnClickListener(this);
        button = findViewById(R.id.indicator_repeat);
        if (button != null) button.setOnClickListener(this);

        // The layout must contain the recycler view, since it is dereferenced without a null check
        // here and in later list refreshes.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1) themeColor = AppUtils.getThemeColor(this);

        boolean fetchTrack = false;
        // Restores the track info and refresh state written in onSaveInstanceState; the keys must
        // match those strings exactly.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A lookup that was pending when the activity was destroyed makes the playlist reload
            // below skip its cache.
            if (trackInfoItem != null) fetchTrack = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The control views were inflated above, so the restored title can be shown at once.
            if (statusText != null)
                setTrackTitle(statusText);

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // AutoPlayTrack defaults to -1, which means start nothing.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayOnLoad = false;

        // When the manager is idle, an expandable playlist is loaded in the background with a
        // 24-hour maximum age (24 * 60 * 60 * 1000 = 86,400,000 ms), or age 0 when track info is
        // pending or showing; a plain playlist is built right here from the resource arrays and
        // shown at once.
        if (!Audio181419_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio181419_track_types, R.array.Audio181419_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist(fetchTrack || showingTrackInfo ? 0 : 24 * 60 * 60 * 1000);
            }
            else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // The same id is used by startPlaylistExpansion, so isSameAs can match this
                // playlist with one the service already holds.
                builder.id = "Audio181419/playlist_1";
                builder = builder.addTracks(this, R.array.Audio181419_track_files, R.array.Audio181419_track_titles,
                        R.array.Audio181419_track_descriptions, R.array.Audio181419_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();
                currentPlaylist = builder.build();
                setupPlaylistView();
            }
        }
        else {
            // The manager is already loading or expanding. A fresh start works out the flags
            // itself, while a recreated instance keeps the restored ones; an expansion in progress
            // shows the spinner, deferred via startProgressWhenReady because the menu does not
            // exist yet.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio181419_track_types, R.array.Audio181419_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio181419_PlaylistManager.isExpanding(this)) showRefresh();
        }

        // Hardware volume keys then change the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) displayRotation = display.getRotation();

        // White means derive the control colours from the toolbar theme until onToolbarSwatchReady
        // supplies real ones.
        applyToolbarColors(Color.WHITE);
    }

    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // bind to the audio service
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent bindIntent = new Intent("com.mivorio.dev653890.app655689.audio.action.START", null, this,
                    AudioService.class);
            bindIntent.putExtra("com.mivorio.dev653890.app655689.extra.PLAYER_TYPE", 0);
            bindService(bindIntent, serviceConnection, BIND_AUTO_CREATE);
        }

        // register for broadcast messages
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev653890.app655689.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev653890.app655689.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev653890.app655689.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev653890.app655689.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev653890.app655689.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) broadcastManager.registerReceiver(audioReceiver, filter);
        }
        // Gets completion and error broadcasts from SetRingtoneService.
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev653890.app655689.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev653890.app655689.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }
        // Gets load, save, expand and error results from the playlist manager; loadPlaylist and
        // startPlaylistExpansion depend on these to show their results.
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev653890.app655689.Audio181419.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev653890.app655689.Audio181419.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev653890.app655689.Audio181419.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev653890.app655689.Audio181419.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev653890.app655689.Audio181419.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) broadcastManager.registerReceiver(playlistReceiver, filter);
        }
        // update the UI
        updatePlaybackUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus playlistStatus = Audio181419_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                startPlaylistExpansion();
            }
            else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000);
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
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio181419_PlaylistManager.isSavingOrExpanding(this)) sendSaveIntent();

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        stopBlink();

        // Both flags are reset so the next onStart binds again. A bind still pending is released
        // as well.
        if (serviceBound || serviceBinding) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Cleared so updatePlaybackUi and setTrackTitle look the views up again after the next
        // start; a null seekBar also ends the progressUpdater chain.
        trackTitleView = null;
        seekBar = null;
        hideRefresh();
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration change; onPause clears the flag again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) outState.putParcelable("GettingTrackInfo", trackInfoItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Starts a background expansion. The manager's current playlist is first set to an empty
     * playlist carrying this playlist's id, modes and owner, then the EXPAND request passes the
     * four resource-array ids, the save file name and a save-after-expanding flag. The result
     * arrives as PLAYLIST_EXPANDED or ERROR in PlaylistManagerReceiver.
     */
    private void startPlaylistExpansion() {
        Intent eintent = new Intent("com.mivorio.dev653890.app655689.Audio181419.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio181419_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio181419/playlist_1";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio181419_PlaylistManager.setCurrentPlaylist(builder.build());
        eintent.putExtra("com.mivorio.dev653890.app655689.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio181419_track_files);
        eintent.putExtra("com.mivorio.dev653890.app655689.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio181419_track_titles);
        eintent.putExtra("com.mivorio.dev653890.app655689.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio181419_track_descriptions);
        eintent.putExtra("com.mivorio.dev653890.app655689.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio181419_track_types);
        eintent.putExtra("com.mivorio.dev653890.app655689.PlaylistManager.extra.FILENAME", "Audio181419_playlist.json");
        eintent.putExtra("com.mivorio.dev653890.app655689.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(eintent);
        showRefresh();
    }

    /**
     * Attaches currentPlaylist to the list, creating the adapter on first use, then restores the
     * scroll position. With a bound service it may start playback: a pending autoPlayTrack, or
     * track 0 when autoPlayOnLoad is set, plays only if the service is stopped, or paused on a
     * different playlist, so a paused track of this playlist is not restarted.
     */
    private void setupPlaylistView() {
        if (recyclerView == null) return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, currentPlaylist, R.layout.audio_list_row_audio181419));
        }
        else {
            PlaylistAdapter myAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (myAdapter != null) myAdapter.setPlaylist(currentPlaylist);
        }

        restoreListPosition();

        // Without a service the autoplay request stays pending; onServiceConnected handles it
        // later.
        if (currentPlaylist == null || audioService == null) return;
        if (autoPlayTrack >= 0) {
            boolean playingCurrentPlaylist = currentPlaylist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !playingCurrentPlaylist)) playTrack(autoPlayTrack);
            autoPlayTrack = -1;
        }
        else {
            if (!autoPlayOnLoad) return;
            boolean playingCurrentPlaylist = currentPlaylist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !playingCurrentPlaylist)) playTrack(0);
        }
        autoPlayOnLoad = false;
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) return;
        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Moves the playlist cursor to index, then hands the playlist to the service and starts it
     * with the play action and TRACK_INDEX extra. Nothing is sent when the adapter has no item at
     * index or the service is not bound. Retries are reset and autoplay turned off before each
     * play request.
     */
    private void playTrack(int index) {
        if (currentPlaylist != null) currentPlaylist.setCurrentIndex(index);
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null) audioItem = adapter.getItem(index);
        if (audioItem == null || audioService == null) return;

        audioService.setPlaylist(currentPlaylist);
        audioService.retryCount = 0;
        audioService.setAutoPlay(false);
        Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        startIntent.putExtra("com.mivorio.dev653890.app655689.extra.TRACK_INDEX", index);
        startService(startIntent);
        // Clearing the cached view makes updatePlaybackUi reload the title from the service.
        trackTitleView = null;
        // If the service is not bound, bind with the same intent; onServiceConnected then
        // refreshes the UI, so the direct refresh is only needed when already bound.
        if (!serviceBound) {
            serviceBinding = true;
            bindService(startIntent, serviceConnection, BIND_AUTO_CREATE);
        } else updatePlaybackUi();
    }

    private SharedPreferences getPrefs() {
        // A named preference file holding the shuffle and repeat modes; the list position goes to
        // the activity's own getPreferences file instead.
        return getSharedPreferences("com.mivorio.dev653890.app655689.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Applies the repeat mode to the service, the playlist and the indicator, and stores its enum
     * name with a synchronous commit so getSavedRepeatMode sees it at once. A null or empty
     * message shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) audioService.setRepeatMode(repeatMode);
        if (currentPlaylist != null) currentPlaylist.repeatMode = repeatMode;
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    /**
     * Sets the shuffle mode on both playlists and reshuffles when switching to SHUFFLE. The
     * service's playlist is shuffled again only when hasSameOrder reports a different order from
     * currentPlaylist, or when there is no currentPlaylist. The mode is stored under
     * PLAYLIST_MODE.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) currentPlaylist.shuffle();
        }
        Playlist servicePlaylist = null;
        if (audioService != null) servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
                    (currentPlaylist != null ? !servicePlaylist.hasSameOrder(currentPlaylist) : true))
                servicePlaylist.shuffle();
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    /**
     * The stored mode always comes first. Since getSavedRepeatMode falls back to OFF when the key
     * is absent, the playlist and service fallbacks apply only when getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        if (repeatMode == null) {
            if (currentPlaylist != null) repeatMode = currentPlaylist.repeatMode;
            else if (audioService != null) repeatMode = audioService.getRepeatMode();
            else repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Same precedence as getRepeatMode: a stored value, defaulting to SEQUENTIAL, wins whenever
     * preferences are available.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
        if (shuffleMode == null) {
            if (currentPlaylist != null) shuffleMode = currentPlaylist.shuffleMode;
            else if (audioService != null) shuffleMode = audioService.getShuffleMode();
            else shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * valueOf throws IllegalArgumentException if the stored text is not a RepeatMode name;
     * setRepeatMode writes only name() values.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences prefs = getPrefs();
        return (prefs != null) ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
                Playlist.RepeatMode.OFF.name())) : null;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences prefs = getPrefs();
        return (prefs != null) ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    /**
     * Scrolls to the stored first-visible row, or row 0 when nothing has been stored.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) layoutManager.scrollToPosition(listIndex);
        }
    }

    /**
     * Stores the first fully visible row, with NO_POSITION mapped to 0 so an empty or
     * scrolled-away list restores to the top, plus the playlist state name and current index when
     * a playlist exists.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) listIndex = 0;

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (currentPlaylist != null) {
                        editor.putString("playerState", currentPlaylist.state.name());
                        editor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else menu.removeItem(R.id.share);

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) showRefresh();
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu submenu = menuItem.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int id = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem subItem = submenu.findItem(id);
                if (subItem != null) subItem.setChecked(true);
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu submenu = menuItem.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }
                MenuItem subItem = submenu.findItem(id);
                if (subItem != null) subItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        boolean handled = false;

        switch (id) {
            // Shows a fixed message only.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                handled = true;
                break;
            // Repeat entries act only when a playlist exists; otherwise they fall through to the
            // superclass.
            case R.id.repeat_mode_off:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            // The list position is saved first so the reloaded list can scroll back to it.
            case R.id.refresh:
                saveListPosition();
                startPlaylistExpansion();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // Share text precedence: with a loaded track, the service's title (unless it is the
            // no_track text) plus its URI when isShareableUrl holds; otherwise getListeningText
            // for the playlist's current item; and if still empty, the listening_to text with the
            // app name.
            case R.id.share:
                String shareText = "";
                if (audioService != null && audioService.isTrackLoaded()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 &&
                            !trackTitle.equals(getString(R.string.no_track)))
                        shareText = getString(R.string.listening_to, trackTitle);

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (audioItem.isShareableUrl()) {
                            if (shareText.length() > 0) shareText = shareText + " ";
                            shareText = shareText + audioItem.uri;
                        }
                    }
                } else if (currentPlaylist != null) {
                    int currentTrack = currentPlaylist.getCurrentIndex();
                    if (currentTrack != -1) shareText = getListeningText(currentPlaylist.getCurrentItem());
                }
                if (shareText.length() == 0)
                    shareText = getString(R.string.listening_to,
                            AppUtils.getAppName(this, themeColor));

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(sendIntent);
                handled = true;
                break;
        }

        if (handled) return true;
        return super.onOptionsItemSelected(item);
    }

    @Override
    public final void populateContextMenu(ContextMenu menu, int index) {
        if (currentPlaylist == null || !currentPlaylist.isValidIndex(index)) return;
        AudioItem audioItem = currentPlaylist.getItem(index);
        if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);
            menu.add(6, index, 0, R.string.audio_context_menu_track_info);
        } else menu.setHeaderTitle(R.string.audio_context_menu_title);
        if (ringtoneMenuEnabled && hasTelephony())
            menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
        if (notificationMenuEnabled)
            menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
        if (alarmMenuEnabled)
            menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
        if (shareMenuEnabled)
            menu.add(4, index, 0, R.string.audio_context_menu_share);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index == -1) return super.onContextItemSelected(item);

        switch (item.getGroupId()) {
            // Sound entries need the system write-settings permission first; without it the
            // settings screen is opened, and onActivityResult resumes with the storage check.
            case 1:
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) checkStoragePermission(1, index);
                    else checkWriteSettingsPermission(1, index);
                }
                break;

            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) checkStoragePermission(2, index);
                    else checkWriteSettingsPermission(2, index);
                }
                break;

            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) checkStoragePermission(3, index);
                    else checkWriteSettingsPermission(3, index);
                }
                break;

            // Shares getListeningText for that row, or the app-name text if that is empty; a
            // missing item or playlist shows an error toast instead.
            case 4:
                if (shareMenuEnabled) {
                    String shareText;
                    Intent sendIntent = null;
                    if (currentPlaylist != null) {
                        AudioItem audioItem = currentPlaylist.getItem(index);
                        if (audioItem != null) {
                            shareText = getListeningText(audioItem);
                            if (shareText.length() == 0)
                                shareText = getString(R.string.listening_to,
                                        AppUtils.getAppName(this, themeColor));

                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                    } else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                    if (sendIntent != null) startActivity(sendIntent);
                }
                break;

            // Download then play. A PLAY intent for AudioService carrying index, player type 0,
            // playlist id, manager prefix, title and a PendingIntent that reloads the saved
            // playlist is wrapped in a PendingIntent and handed to the cache service as the action
            // to fire after download. Fresh IdGenerator request codes keep each PendingIntent
            // distinct from earlier ones. Live streams and non-downloadable items are skipped.
            case 11:
                if (currentPlaylist != null) {
                    AudioItem audioItem = currentPlaylist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        int requestCode = IdGenerator.next();
                        Playlist playlist = currentPlaylist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev653890.app655689.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev653890.app655689.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.mivorio.dev653890.app655689.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            playIntent.putExtra("com.mivorio.dev653890.app655689.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev653890.app655689.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio181419_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev653890.app655689.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio181419_PlaylistManager.createLoadIntent(this,
                                "Audio181419_playlist.json");
                        playIntent.putExtra("com.mivorio.dev653890.app655689.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pendingIntent != null) {
                            // A bound cache service gets the request directly; otherwise a
                            // DOWNLOAD intent with AUTOPLAY true and the same PendingIntent starts
                            // it.
                            if (audioCacheService != null) audioCacheService.startDownload(audioItem.uri, false, true, pendingIntent);
                            else {
                                // pass intent to audio cache service, to cache the track, then start playback
                                Intent eintent = new Intent("com.mivorio.dev653890.app655689.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                eintent.putExtra("com.mivorio.dev653890.app655689.extra.FROM_URI", audioItem.uri);
                                eintent.putExtra("com.mivorio.dev653890.app655689.extra.AUTOPLAY", true);
                                eintent.putExtra("com.mivorio.dev653890.app655689.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(eintent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                    }
                }
                break;

            // Queues a download without playback, with the same downloadable and non-live checks
            // as group 11.
            case 12:
                if (currentPlaylist != null) {
                    AudioItem audioItem = currentPlaylist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) audioCacheService.requestDownload(audioItem.uri);
                        else {
                            // pass intent to audio cache service
                            Intent eintent = new Intent("com.mivorio.dev653890.app655689.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            eintent.putExtra("com.mivorio.dev653890.app655689.extra.FROM_URI", audioItem.uri);
                            eintent.putExtra("com.mivorio.dev653890.app655689.extra.AUTOPLAY", false);
                            startService(eintent);
                        }
                    }
                }
                break;

            // Cancelling needs a bound cache service; otherwise nothing happens.
            case 13:
                if (currentPlaylist != null && audioCacheService != null) {
                    AudioItem audioItem = currentPlaylist.getItem(index);
                    if (audioItem != null) audioCacheService.cancelDownload(audioItem.uri);
                }
                break;

            case 14:
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case 15:
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            // Pause applies only when the service holds this playlist and the row is its current
            // track; other rows are ignored.
            case 16:
                if (audioService != null && currentPlaylist != null) {
                    boolean playingCurrentPlaylist = currentPlaylist.isSameAs(audioService.getPlaylist())
                            && currentPlaylist.isCurrentIndex(index);
                    if (playingCurrentPlaylist) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                }
                break;

            // Stop, with the same current-track check as pause.
            case 17:
                if (audioService != null && currentPlaylist != null) {
                    boolean playingCurrentPlaylist = currentPlaylist.isSameAs(audioService.getPlaylist())
                            && currentPlaylist.isCurrentIndex(index);
                    if (playingCurrentPlaylist) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                }
                break;

            // Rewinds the row to the start. The playing track is also sought to 0, and the cache
            // service's stored progress for that URI is set to 0; the list is refreshed only if
            // one of these happened.
            case 18:
                if (audioService != null && currentPlaylist != null) {
                    boolean playingCurrentPlaylist = currentPlaylist.isSameAs(audioService.getPlaylist())
                            && currentPlaylist.isCurrentIndex(index);
                    boolean positionReset = false;
                    if (playingCurrentPlaylist) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(currentPlaylist.getUriAt(index), 0);
                        }
                        positionReset = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(currentPlaylist.getUriAt(index), 0);
                        positionReset = true;
                    }
                    if (positionReset) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                }
                break;

            // Deletes the row's cached file through the bound cache service, or through a DELETE
            // intent otherwise.
            case 19:
                if (currentPlaylist != null) {
                    AudioItem audioItem = currentPlaylist.getItem(index);
                    if (audioItem != null) {
                        if (audioCacheService != null) audioCacheService.deleteCachedFile(audioItem.uri);
                        else {
                            // pass intent to audio cache service
                            Intent eintent = new Intent("com.mivorio.dev653890.app655689.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            eintent.putExtra("com.mivorio.dev653890.app655689.extra.FROM_URI", audioItem.uri);
                            startService(eintent);
                        }
                    }
                }
                break;

            // Records the item and shows the progress dialog; onPrepareDialog for that dialog
            // starts the lookup.
            case 6:
                if (currentPlaylist != null) {
                    AudioItem audioItem = currentPlaylist.getItem(index);
                    if (audioItem != null) {
                        trackInfoItem = audioItem;
                        showDialog(DIALOG_TRACK_INFO_PROGRESS);
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Runs the sound action once external-storage write permission is granted. The pending fields
     * survive the permission flow, and the menu group (1 to 3) doubles as the request code, so
     * onRequestPermissionsResult maps it back: 1 gives TYPE_RINGTONE, 2 TYPE_NOTIFICATION, 3
     * TYPE_ALARM. Declining or cancelling the rationale dialog clears the pending fields.
     */
    private void checkStoragePermission(int ringtoneType, int trackIndex) {
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRingtoneType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio181419.this,
                                                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRingtoneType);
                                        break;
                                    default:
                                        pendingRingtoneType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            } else ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
        }
        else {
            // Permission already held: act at once and clear the pending state.
            switch (ringtoneType) {
                case 1:
                    setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; dismissing
     * outside the buttons goes to the cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks the user to allow system-settings writes. Confirming opens the system settings screen
     * for a fixed package name with request code 50; onActivityResult checks the outcome and
     * continues with the pending action.
     */
    private void checkWriteSettingsPermission(int ringtoneType, int trackIndex) {
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = trackIndex;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev653890.app655689"));
                                startActivityForResult(intent, 50);
                                break;
                            default:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    /**
     * Write-settings permission exists only from API 23 (M); earlier versions report it as
     * granted.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);
        else return true;
    }

    /**
     * Called from the lookup callbacks. The task and item are cleared first, so the progress
     * dialog's cancel handler finds no task; the dialog swap is posted to the main thread with the
     * scroll reset to the top.
     */
    private void showTrackInfo(final AudioItem audioItem, final StreamInfo result) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (mainHandler == null) return;

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                fillTrackInfo(audioItem, result);
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(DIALOG_TRACK_INFO);
                isUsableUrl(audioItem.uri);
            }
        });
    }

    /**
     * Fills the dialog fields from a lookup result. Example: item title "Radio" with song title
     * "Live" gives "Radio", two line separators, then "Live"; the stream section lists online
     * status, current and unique listeners, peak, maximum and bitrate, one per line. Artist, album
     * and year are always emptied, which hides those sections.
     */
    private void fillTrackInfo(AudioItem audioItem, StreamInfo result) {
        // StreamInfo.empty() is compared by reference and handled like null: title only, and
        // an empty shoutcast text that hides that section.
        if (result != null && result != StreamInfo.empty()) {
            String eol = System.getProperty("line.separator");
            if (result.getSongTitle().length() > 0)
                trackInfoTitle = audioItem.title + eol + eol + result.getSongTitle();
            else trackInfoTitle = audioItem.title;

            trackInfoShoutcast = getString(result.status != 0
                    ? R.string.metadata_status_online : R.string.metadata_status_offline);
            trackInfoShoutcast = trackInfoShoutcast +
                    eol + getString(R.string.metadata_current_listeners,
                            result.currentListeners, result.uniqueListeners);
            trackInfoShoutcast = trackInfoShoutcast +
                    eol + getString(R.string.metadata_peak_listeners, result.peakListeners);
            trackInfoShoutcast = trackInfoShoutcast +
                    eol + getString(R.string.metadata_max_listeners, result.maxListeners);
            trackInfoShoutcast = trackInfoShoutcast +
                    eol + getString(R.string.metadata_bitrate, result.bitrate);
        }
        else {
            trackInfoTitle = audioItem.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    // false for the URL whose metadata lookup last failed
    private boolean isUsableUrl(String url) {
        // A null URL also counts as unusable.
        if (url == null || url.equals(lastBadHtml)) return false;
        return true;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title).setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                dialog = builder.create();
                break;

            case DIALOG_TRACK_INFO_PROGRESS:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the spinner stops a running lookup and drops the dialog; with no task
                // running, the cancel only dismisses it.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                });
                dialog = progressDialog;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // An empty or missing title shows the track_has_no_title text instead.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                            textView.setText(trackInfoTitle);
                        else textView.setText(getString(R.string.track_has_no_title));
                    }

                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // The saved scroll is applied in a posted runnable so it runs after
                            // layout, when the content height is known; it is restored only when a
                            // description is shown.
                            final ScrollView scroller = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scroller != null) {
                                scroller.post(new Runnable() {
                                    @Override
                                    public void run() { scroller.scrollTo(0, trackInfoScrollY); }
                                });
                            }
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }
                }
                break;

            case DIALOG_TRACK_INFO_PROGRESS:
                // Chooses the lookup. Live streams use StreamInfoTask unless the URL is the last
                // bad one, which shows title-only info at once. Other items read asset metadata
                // with AssetTask, or fetch it over HTTP with HttpMetadataTask. With no item, the
                // spinner is simply removed.
                final AudioItem audioItem = trackInfoItem;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        if (isUsableUrl(audioItem.uri)) {
                            trackInfoItem = audioItem;
                            ItemCallback streamListener = new ItemCallback() {
                                @Override
                                public void onInfoReady(AudioItem item, StreamInfo result) {
                                    // A missing result marks this stream as bad, so later requests
                                    // skip the network lookup.
                                    if (result == null) lastBadHtml = audioItem.uri;
                                    showTrackInfo(audioItem, result);
                                }
                                // A failure goes through the same path as a null result.
                                @Override public void onInfoFailed() { onInfoReady(audioItem, null); }
                            };
                            StreamInfoTask streamTask = new StreamInfoTask(streamListener);
                            trackInfoTask = streamTask;
                            streamTask.execute(new String[]{audioItem.uri});
                            return;
                        }
                        showTrackInfo(audioItem, StreamInfo.empty());
                        return;
                    }

                    trackInfoItem = audioItem;
                    ItemCallback downloadListener = new ItemCallback() {
                        @Override
                        public void onInfoReady(AudioItem item, StreamInfo result) {
                            showTrackInfo(audioItem, result);
                        }
                        @Override public void onInfoFailed() { onInfoReady(audioItem, null); }
                    };

                    if (audioItem.isAsset()) {
                        AssetTask assetTask = new AssetTask(downloadListener);
                        trackInfoTask = assetTask;
                        try {
                            String url = audioItem.uri;
                            String playlistFolder = currentPlaylist != null ? currentPlaylist.folder : null;
                            // Assets live under the playlist folder when one is set: folder
                            // "music" and URI "a.mp3" open "music/a.mp3"; with no folder, or an
                            // empty one, the URI is used as is.
                            String path = playlistFolder != null && !"".equals(playlistFolder)
                                    ? playlistFolder + "/" + url : url;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            return;
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (mainHandler != null) {
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(audioItem, null);
                                    }
                                });
                            }
                            return;
                        }
                    }

                    HttpMetadataTask httpTask = new HttpMetadataTask(downloadListener);
                    trackInfoTask = httpTask;
                    httpTask.execute(new String[]{audioItem.uri});
                    return;
                }
                // With no item to look up, the spinner is removed on the next main-thread pass.
                if (mainHandler != null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    });
                }
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRingtoneType != -1 && pendingTrackIndex != -1)
                    checkStoragePermission(pendingRingtoneType, pendingTrackIndex);
            } else {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean hasTelephony() {
        // A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE reports
        // none.
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null) return true;
        if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) return false;
        return true;
    }

    /**
     * Checks, in order, that external storage is mounted, a playlist exists, the index is valid,
     * the item is not a live stream, and telephony exists for ringtones; each failure shows a
     * toast naming the problem. It then hands the item, playlist folder and RingtoneManager type
     * to SetRingtoneService, which reports back through SetRingtoneReceiver.
     */
    private void setRingtoneOrSound(int trackIndex, int ringtoneType) {
        if (isStorageMounted()) {
            if (currentPlaylist != null) {
                AudioItem audioItem = null;
                if (currentPlaylist.isValidIndex(trackIndex)) audioItem = currentPlaylist.getItem(trackIndex);
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev653890.app655689.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.mivorio.dev653890.app655689.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
                    intent.putExtra("com.mivorio.dev653890.app655689.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                } else Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            } else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    /**
     * Accepts only the three RingtoneManager types passed by setRingtoneOrSound; any other value
     * throws IllegalArgumentException.
     */
    private String getTypeLabel(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
        }
        throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
    }

    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Builds "title (album, artist, year)" from whichever parts are present, then appends the URI
     * when shareable. Example: title "Song", album "A", no artist, year "1999" gives "Song (A,
     * 1999)". With no title the URI alone is used, and a null item gives empty text. The result is
     * always wrapped in the listening_to format.
     */
    private String getListeningText(AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            text = audioItem.title;
            if (text != null && text.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveYear = (year != null && year.length() > 0);

                if (haveAlbum || haveArtist || haveYear) {
                    text = text + " (";
                    if (haveAlbum) {
                        text = text + album;
                        if (haveArtist) {
                            text = text + ", " + artist;
                            if (haveYear) text = text + ", " + year;
                        } else if (haveYear) text = text + ", " + year;
                    } else if (haveArtist) {
                        text = text + artist;
                        if (haveYear) text = text + ", " + year;
                    } else if (haveYear) text = text + year;
                    text = text + ")";
                }
                if (audioItem.isShareableUrl()) {
                    if (text.length() > 0) text = text + " ";
                    text = text + audioItem.uri;
                }
            } else {
                text = audioItem.uri;
                if (text == null || text.length() <= 0)
                    text = "";
                else
                    text = audioItem.uri;
            }
        }
        text = getString(R.string.listening_to, text);
        return text;
    }

    @Override
    public void onClick(View view) {
        if (view == null) return;
        int id = view.getId();
        Intent intent;

        if (id == R.id.play) {
            if (audioService == null) return;

            // The playlist is handed over first so the TRACK_INDEX extra refers to this playlist's
            // order.
            audioService.setPlaylist(currentPlaylist);
            audioService.retryCount = 0;
            intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            int trackIndex = 0;
            if (currentPlaylist != null) trackIndex = currentPlaylist.getCurrentIndex();
            intent.putExtra("com.mivorio.dev653890.app655689.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("com.mivorio.dev653890.app655689.extra.PLAYER_TYPE", 0);
            startService(intent);
            getEventName();
            getActivityTitleForAnalytics();
        }
        else if (id == R.id.pause) {
            if (audioService == null) return;

            intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            startService(intent);
        }
        else if (id == R.id.stop) {
            if (audioService == null) return;

            intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(intent);
        }
        else if (id == R.id.prev) {
            if (isPlayingCurrentPlaylist()) {
                intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else {
                if (currentPlaylist != null) {
                    currentPlaylist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else {
                if (currentPlaylist != null) {
                    currentPlaylist.next(Playlist.TrackAdvance.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle) {
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
        else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    /**
     * Expands the refresh item's action view as a progress indicator; if the menu is not built
     * yet, the request is kept in startProgressWhenReady for onCreateOptionsMenu.
     */
    private void showRefresh() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void hideRefresh() {
        if (refreshItem != null) android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        startProgressWhenReady = false;
    }

    /**
     * Rebuilds the control bar from the service. Without a seek bar nothing happens. When the
     * service does not play this playlist, everything resets to the idle "no track" state.
     * Otherwise it sets the seek range and position from the loaded track, shows the service's
     * title if none is shown, and schedules progressUpdater every 1000 ms while playing.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) return;

        if (audioService == null || !isPlayingCurrentPlaylist()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlink();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
        else {
            int duration = -1;
            seekBar.setEnabled(true);
            if (audioService.isTrackLoaded()) {
                int position;
                seekBar.setMax(audioService.getDuration());
                // The service's title replaces the current one only when the view must be looked
                // up again, nothing was shown yet, or the no_track text is showing, so an error
                // message set by a broadcast is kept.
                if (trackTitleView == null || statusText == null ||
                        statusText.equals(getString(R.string.no_track)))
                    setTrackTitle(audioService.getNowPlayingText());

                position = audioService.getCurrentPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
                duration = audioService.getDuration();
                if (duration != -1) setTotalTime(TimeFormat.format(duration));
                else setTotalTime("0:00");

                if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000);
            }
            else seekBar.setProgress(0);
            // Only user drags seek, and only while this playlist is playing; the time label
            // follows the drag either way.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        if (isPlayingCurrentPlaylist()) audioService.seekTo(progress);
                        setCurrentTime(TimeFormat.format(progress));
                    }
                }
                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {}
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {}
            });
            updatePlayButtons(audioService.isPlaying());
        }
    }

    /**
     * Asks the manager to load the saved playlist file; maxAge is in milliseconds, so 24 * 60 * 60
     * * 1000 = 86,400,000 is one day and 0 is the value onCreate passes while track info is
     * pending. The result arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev653890.app655689.Audio181419.PlaylistManager.action.LOAD", null, this,
                Audio181419_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev653890.app655689.PlaylistManager.extra.FILENAME", "Audio181419_playlist.json");
        intent.putExtra("com.mivorio.dev653890.app655689.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * The manager's current playlist must be set before the SAVE request starts, since that is the
     * instance the request refers to.
     */
    private void sendSaveIntent() {
        Intent sintent = new Intent("com.mivorio.dev653890.app655689.Audio181419.PlaylistManager.action.SAVE", null,
                this, Audio181419_PlaylistManager.class);
        sintent.putExtra("com.mivorio.dev653890.app655689.PlaylistManager.extra.FILENAME", "Audio181419_playlist.json");
        Audio181419_PlaylistManager.setCurrentPlaylist(currentPlaylist);
        startService(sintent);
    }

    /**
     * Moves the seek bar once a second. It reposts itself only while the service is playing, so
     * the chain stops on pause, on stop, or once onStop clears seekBar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * The pause button is shown only when playing and the service holds this playlist; in every
     * other case the play button is shown.
     */
    private void updatePlayButtons(boolean isPlaying) {
        if (isPlaying && isPlayingCurrentPlaylist()) isPlaying = true;
        else isPlaying = false;

        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (isPlaying) playButton.setVisibility(View.GONE);
            else playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (isPlaying) pauseButton.setVisibility(View.VISIBLE);
            else pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Shuffle on uses the primary colour and the existing icon; off and any other mode restore the
     * shuffle icon in the secondary colour.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageView == null) return;

        switch (shuffleMode) {
            case SEQUENTIAL:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                break;

            case SHUFFLE:
                imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;

            default:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                break;
        }
    }
    /**
     * ONE_TRACK switches to the repeat-one icon. ONE_TRACK and ALL_TRACKS end with the primary
     * colour, while OFF and unknown modes use the secondary colour.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView == null) return;

        switch (repeatMode) {
            case OFF:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                break;

            case ONE_TRACK:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;

            case ALL_TRACKS:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;

            default:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    /**
     * One Toast is reused and its text replaced, so quick repeated toggles update a single
     * message; null or empty text shows nothing.
     */
    private void showToast(String message) {
        if (message == null || message.length() <= 0) return;
        if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }

    private void setTotalTime(String totalTime) {
        if (totalTimeView == null) totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) totalTimeView.setText(totalTime);
    }

    private void setCurrentTime(String currentTime) {
        if (currentTimeView == null) currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) currentTimeView.setText(currentTime);
    }

    /**
     * statusText is stored even when the view cannot be found, so saved state and later
     * comparisons still see the latest title.
     */
    private void setTrackTitle(String trackTitle) {
        statusText = trackTitle;
        if (trackTitleView == null) trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) trackTitleView.setText(trackTitle);
    }

    /**
     * Identity is decided by Playlist.isSameAs, not by object equality; with no service or
     * playlist the answer is false.
     */
    private boolean isPlayingCurrentPlaylist() {
        if (audioService == null || currentPlaylist == null) return false;
        return currentPlaylist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Each tick flips the current-time label between visible and invisible; the timer runs while
     * playback is paused.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) currentTimeView.setVisibility(View.VISIBLE);
                else currentTimeView.setVisibility(View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Leaves the label visible after stopping, so a stop during a hidden phase does not leave it
     * blank.
     */
    private void stopBlink() {
        if (blinkTimer == null || currentTimeView == null) return;

        blinkTimer.stop();
        currentTimeView.setVisibility(View.VISIBLE);
    }

    private void startBlink() {
        if (blinkTimer != null) blinkTimer.start();
    }

    private void resetSeekBar() {
        if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) seekBar.setProgress(0);
        setCurrentTime("0:00");
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    // keeps the current track of the service's playlist when the same playlist is reloaded
    private void syncServicePlaylist(Playlist playlist) {
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.syncShuffle();
                if (!servicePlaylist.isEqualTo(currentPlaylist)) {
                    if (!servicePlaylist.isSameAs(playlist)) return;
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.sameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = playlist.indexOf(currentItem);
                            if (index == -1) index = playlist.indexOfUri(currentItem.uri);
                        } else {
                            index = -1;
                        }
                    }
                    if (playlist.isValidIndex(index)) playlist.setCurrentIndex(index);
                }
                playlist.state = audioService.getState();
            }
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
        }
    }

    /**
     * True only when a cache service is bound, the name is non-empty, and the file at the cache
     * path exists on disk.
     */
    private boolean isCached(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getCachePath(path)).exists();
    }

    /**
     * On connect this takes the service from the binder, refreshes the control bar, starts
     * blinking if this playlist is paused, and aligns playlists. A non-empty service playlist of
     * the same identity becomes currentPlaylist; an empty or missing one is replaced by
     * currentPlaylist. Pending autoplay then starts, with autoPlayTrack taking precedence over
     * autoPlayOnLoad.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlink();
            }

            if (currentPlaylist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (currentPlaylist.isSameAs(servicePlaylist)) {
                        currentPlaylist = servicePlaylist;

                        // The retry count is set to 0 and autoplay turned off before any play
                        // request from here on.
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) adapter.setPlaylist(servicePlaylist);
                    }
                } else {
                    audioService.setPlaylist(currentPlaylist);
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                }

                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayOnLoad = false;
                }
                else if (autoPlayOnLoad) {
                    playTrack(0);
                    autoPlayOnLoad = false;
                }
            }

            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is cleared; audioService keeps its last reference until a new
            // connection replaces it.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        // Selects the shared cache file and folds this activity's own cache file into it once
        // connected.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio181419_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // cacheListener is dropped with the connection.
            cacheListener = null;
        }
    };

    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() { }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // ignore broadcasts while another playlist is playing
            if (!isPlayingCurrentPlaylist()) return;

            if ("com.mivorio.dev653890.app655689.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.dev653890.app655689.extra.STATE");
                intent.getIntExtra("com.mivorio.dev653890.app655689.extra.PLAYER_TYPE", 0);
                // valueOf throws if the STATE extra is missing or not a PlaybackState name.
                AudioService.PlaybackState playerState = AudioService.PlaybackState.valueOf(stateString);

                switch (playerState) {
                    // Preparing already shows the pause button and the new title, with the
                    // position reset, before the track is loaded.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayButtons(true);
                        stopBlink();
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;

                    case Stopped:
                        resetSeekBar();
                        updatePlayButtons(false);
                        stopBlink();
                        // On stop, any real title is blanked, while the no_track text is kept.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;

                    case Playing:
                        updatePlaybackUi();
                        updatePlayButtons(true);
                        stopBlink();
                        break;

                    case Paused:
                        updatePlayButtons(false);
                        startBlink();
                        break;
                }
                // Every state change redraws the list so the rows can reflect the playing track.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev653890.app655689.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev653890.app655689.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                }
            }
            else if ("com.mivorio.dev653890.app655689.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty title becomes the no_track text; a real title arriving while the
                // service is stopped blanks the label instead, unless no_track is showing.
                String trackTitle = intent.getStringExtra("com.mivorio.dev653890.app655689.extra.NOW_PLAYING_TEXT");
                if (trackTitle == null || trackTitle.length() == 0)
                    trackTitle = getString(R.string.no_track);
                else if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track)))
                    trackTitle = "";
                setTrackTitle(trackTitle);
            }
            else if ("com.mivorio.dev653890.app655689.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.mivorio.dev653890.app655689.broadcast.ERROR".equals(action)) {
                // Errors are shown in the title line and stay there until the next title update.
                String errorMessage = intent.getStringExtra("com.mivorio.dev653890.app655689.extra.ERROR_MESSAGE");
                if (errorMessage != null) setTrackTitle(errorMessage);
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() { }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.mivorio.dev653890.app655689.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev653890.app655689.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() { }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev653890.app655689.Audio181419.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean updateServicePlaylist = true;
                // Decided before currentPlaylist is replaced: the service gets the new playlist
                // only if it holds none or holds the old one of the same identity, so a different
                // playlist already playing is left alone.
                if (audioService == null || (audioService.getPlaylist() != null &&
                        !audioService.getPlaylist().isSameAs(currentPlaylist)))
                    updateServicePlaylist = false;

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio181419_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    // The loaded playlist takes the stored shuffle and repeat modes, so the user's
                    // choice overrides what was in the file.
                    currentPlaylist = loadedPlaylist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;
                    syncServicePlaylist(currentPlaylist);
                    setupPlaylistView();
                    updateModeIndicators();
                    // Saves right away so the manager's file reflects the modes just applied.
                    sendSaveIntent();

                    if (updateServicePlaylist) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.retryCount = 0;
                    }
                    updatePlaybackUi();
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlink();
                    }
                }
            }
            else if ("com.mivorio.dev653890.app655689.Audio181419.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no usable saved file, the playlist is rebuilt by expansion.
                startPlaylistExpansion();
            }
            else if ("com.mivorio.dev653890.app655689.Audio181419.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as a load without a save request, since the expansion request already
                // carried SAVE_AFTER_EXPANDING; the spinner is hidden whether or not a playlist
                // arrived.
                boolean updateServicePlaylist = true;
                if (audioService == null || (audioService.getPlaylist() != null &&
                        !audioService.getPlaylist().isSameAs(currentPlaylist)))
                    updateServicePlaylist = false;

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio181419_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    currentPlaylist = loadedPlaylist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;
                    syncServicePlaylist(currentPlaylist);
                    setupPlaylistView();
                    updateModeIndicators();

                    if (updateServicePlaylist) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.retryCount = 0;
                    }
                }

                hideRefresh();
            }
            else if ("com.mivorio.dev653890.app655689.Audio181419.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // do nothing
            }
            else if ("com.mivorio.dev653890.app655689.Audio181419.PlaylistManager.broadcast.ERROR".equals(action)) {
                // A missing STATUS extra is ignored; only an expansion error changes the UI, by
                // hiding the spinner.
                String status = intent.getStringExtra("com.mivorio.dev653890.app655689.PlaylistManager.extra.STATUS");
                if (status == null) return;
                PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                switch (playlistStatus) {
                    case ERROR_SAVING:
                        break;
                    case ERROR_LOADING:
                        break;
                    case ERROR_EXPANDING:
                        hideRefresh();
                        break;
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() { }

        @Override
        public void onReceive(Context context, Intent intent) {}
    }

    /**
     * Reconciles cache records with the disk and with playback, off the main thread. Cached flags
     * are cleared when the file or storage is gone; finished downloads become cached or fall back
     * to NONE. Queued items start downloading when allowed, and PLAYING or STREAMING marks move to
     * STOPPED for anything that is not the current track. The current track is marked STREAMING,
     * PLAYING or PAUSED.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio181419 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean playingCurrentPlaylist;
            boolean storageReady;
            boolean canDownload;
            boolean updated = false;
            String url;

            Playlist playlist = activity.currentPlaylist;
            if (playlist != null && activity.audioCacheService != null) {
                storageReady = CachePolicy.isStorageReady();
                canDownload = CachePolicy.canDownload();
                // Without a service only the file-based checks run, with no playback marks.
                if (activity.audioService != null) {
                    AudioItem currentAudioItem;
                    playingCurrentPlaylist = activity.currentPlaylist.isSameAs(activity.audioService.getPlaylist());
                    // AudioItem.empty() stands for no current track when another playlist is
                    // playing, so no row matches it.
                    if (playingCurrentPlaylist) currentAudioItem = activity.audioService.getCurrentItem();
                    else currentAudioItem = AudioItem.empty();

                    int count = activity.currentPlaylist.size();
                    // The loop checks isCancelled between items so a cancel from onStop ends it
                    // early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.currentPlaylist.getItem(i);
                        if (audioItem == null) continue;

                        url = audioItem.uri;
                        boolean isCurrentAudioItem = audioItem.matches(currentAudioItem);
                        if (activity.audioCacheService.hasItem(url)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                            if (cacheItem.cached) {
                                // The cached flag stays set only while CachePolicy finds storage
                                // ready and the file still exists on disk.
                                if (!storageReady || !activity.isCached(cacheItem.fileName)) {
                                    activity.audioCacheService.setItemFlag(url, false);
                                    updated = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // A finished download becomes cached if the file exists and the
                                // storage is ready; otherwise its record drops back to NONE.
                                if (storageReady && activity.isCached(cacheItem.fileName))
                                    activity.audioCacheService.setItemFlag(url, true);
                                else activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                updated = true;
                            }

                            CacheItem.CacheState cacheState = cacheItem.state;
                            if (canDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                    activity.audioCacheService.requestDownload(audioItem.uri);
                                }
                            }
                            else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                // A stale playing or streaming mark is cleared from every item
                                // except the current track of this playlist.
                                if (!playingCurrentPlaylist || !isCurrentAudioItem) {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }
                        }
                        if (playingCurrentPlaylist && isCurrentAudioItem) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming())
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                else
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                updated = true;
                            }
                            else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                updated = true;
                            }
                        }
                    }
                } else {
                    int count = activity.currentPlaylist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.currentPlaylist.getItem(i);
                        if (audioItem == null) continue;

                        url = audioItem.uri;
                        if (activity.audioCacheService.hasItem(url)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                            if (cacheItem.cached) {
                                if (!storageReady || !activity.isCached(cacheItem.fileName)) {
                                    activity.audioCacheService.setItemFlag(url, false);
                                    updated = true;
                                }
                            } else {
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageReady && activity.isCached(cacheItem.fileName))
                                        activity.audioCacheService.setItemFlag(url, true);
                                    else activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    updated = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.currentPlaylist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return Boolean.valueOf(updated);
        }

        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Object result) {
            Boolean updated = (Boolean) result;
            if (isCancelled()) return;
            if (updated && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }
}
