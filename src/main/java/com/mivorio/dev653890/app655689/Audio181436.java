/*
 * Shows one playlist in a RecyclerView and drives AudioService playback of it, both through the
 * bound service and through started-service intents. The playlist is built straight from resource
 * arrays, or, when the track list is expandable, it comes from Audio181436_PlaylistManager, which
 * loads, expands and saves it and reports back through local broadcasts that onManagerBroadcast
 * handles. The service's own broadcasts update the seek bar, times, title and play/pause buttons,
 * but only while isPlayingThis holds, that is, while the bound service plays this same playlist.
 * Each track's context menu can start a track-info lookup, share the track, or set it as a system
 * sound after a chain of write-settings and storage permission steps. Shuffle and repeat modes
 * live in shared preferences and are copied onto both the shown and the served playlist.
 */
package com.mivorio.dev653890.app655689;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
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
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

/**
 * The sixth playlist screen: lists playlist_5 through Audio181436_PlaylistManager and plays it with
 * AudioService. Its track info is a properties dialog that AudioLoadHandler, TrackInfoHandler,
 * TrackInfoRunnable and TrackInfoErrorRunnable fill; playback pauses while it shows.
 */
public class Audio181436 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Prefix for every action, extra and preference name this class builds, such as P +
     * "extra.TRACK_INDEX".
     */
    private static final String P = "com.mivorio.dev653890.app655689.";
    /**
     * Prefix for the extras sent to Audio181436_PlaylistManager.
     */
    private static final String MANAGER_EXTRA = P + "PlaylistManager.extra.";
    /**
     * Sent as the FILENAME extra of every manager request, so load, save and expand all use the
     * same file.
     */
    private static final String PLAYLIST_FILE = "Audio181436_playlist.json";
    /**
     * 24 * 60 * 60 * 1000, one day; passed as MAX_AGE_MILLISECS on ordinary loads.
     */
    private static final long MAX_AGE_MILLIS = 86400000L;
    /**
     * Managed dialog ids for showDialog and removeDialog; onCreateDialog and onPrepareDialog
     * switch on them.
     */
    private static final int PROPERTIES_DIALOG = 2;
    private static final int PROGRESS_DIALOG = 3;
    /**
     * Request code for the system write-settings screen. It differs from the permission request
     * codes, which are the sound groups 1 to 3.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /** Indexed by context menu group: 1 ringtone, 2 notification sound, 3 alarm. */
    private static final int[] SOUND_TYPES = {0, RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
    /**
     * Toast names for the same groups as SOUND_TYPES, used by setSound.
     */
    private static final int[] SOUND_NAMES = {0, R.string.ringtone, R.string.notification_sound, R.string.alarm_sound};
    /** Indexed by RepeatMode ordinal. */
    private static final int[] REPEAT_TOASTS = {R.string.repeat_is_off, R.string.repeating_current_song, R.string.repeating_all_songs};
    /**
     * Same order as the fields in refreshProperties and in the saved "Properties" array, so index
     * i of one matches index i of the others.
     */
    private static final int[] PROPERTY_VIEWS = {R.id.properties_url, R.id.properties_title, R.id.properties_artist,
            R.id.properties_album, R.id.properties_genre, R.id.properties_name};

    /**
     * Lets startTrackInfo post work to run after the current call returns.
     */
    private final Handler handler = new Handler();
    private LocalBroadcastManager broadcastManager;
    private AudioService audioService;
    /**
     * Guards against binding twice; onStop clears it together with audioService.
     */
    private boolean bound;
    private Playlist playlist;
    /**
     * True when the resource arrays allow expansion. It decides whether the manager is used at all
     * and whether the refresh menu item exists.
     */
    private boolean expandable;
    private MenuItem refreshItem;
    /**
     * Remembers the spinner state, so onCreateOptionsMenu can reapply it when the menu is built
     * after a refresh has already started.
     */
    private boolean refreshing;
    private RecyclerView list;
    private SeekBar seekBar;
    private TextView timeView;
    /**
     * Toggled by blinkTimer; stopBlink resets it to true so the time is not left hidden.
     */
    private boolean timeShown = true;
    /**
     * These defaults are kept when the theme has no toolbar_theme attribute; otherwise onCreate
     * reads both colours from that theme.
     */
    private int controlColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;
    /** A sound request waiting for permissions: its context menu group (-1: none) and track. */
    private int soundGroup = -1;
    /**
     * Playlist index of the track the sound request is for; it is meaningful only while soundGroup
     * is not -1.
     */
    private int soundIndex;

    /**
     * Track whose info the progress dialog is looking up. It is saved as "GettingTrackInfo" and
     * cleared by stopBackgroundTask.
     */
    AudioItem pendingTrack;
    /**
     * The running lookup, which stopBackgroundTask cancels.
     */
    MetadataTask metadataTask;
    /** The live stream address whose status page could not be read; it is not asked again. */
    String lastBad7Html;
    /**
     * Content view of the properties dialog; it stays null until onCreateDialog builds it.
     */
    View propertiesView;
    /**
     * Set when the properties dialog's fields are restored and cleared by its OK and cancel; its
     * fields are saved only while it is true.
     */
    boolean propertiesShown;
    String propertiesUrl, propertiesTitle, propertiesArtist, propertiesAlbum, propertiesGenre, propertiesName;

    /**
     * Each tick flips the current-time view between visible and invisible; updatePlayer starts the
     * timer only while paused.
     */
    private final BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            timeShown = !timeShown;
            timeView.setVisibility(timeShown ? View.VISIBLE : View.INVISIBLE);
        }
    });

    /**
     * Updates the position once a second and reposts itself only while this playlist is playing,
     * so it stops on its own after a pause or a switch of playlist.
     */
    private final Runnable positionPoller = new Runnable() {
        @Override
        public void run() {
            if (isPlayingThis() && audioService.isPlaying()) {
                showPosition(audioService.getCurrentPosition());
                seekBar.postDelayed(this, 1000L);
            }
        }
    };

    /**
     * Handles both the service and the manager broadcasts registered in onStart. The name is the
     * text after the last dot, so both sources share names such as ERROR.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String name = action.substring(action.lastIndexOf('.') + 1);
            // This test comes first, so a manager ERROR never reaches the service branches, and
            // manager broadcasts are handled whether or not this playlist plays.
            if (action.startsWith(Audio181436_PlaylistManager.getActionPrefix())) {
                onManagerBroadcast(name, intent);
            } else if (!isPlayingThis()) {
                // Service broadcasts about another playlist are ignored and leave this screen's
                // controls alone.
                return;
            } else if ("POSITION_CHANGED".equals(name)) {
                showPosition(intent.getIntExtra(P + "extra.SEEK_POSITION", 0));
            } else if ("NOW_PLAYING_TEXT_CHANGED".equals(name)) {
                String text = intent.getStringExtra(P + "extra.NOW_PLAYING_TEXT");
                // An empty now-playing text shows the no_track string instead.
                setText(R.id.track_title, TextUtils.isEmpty(text) ? getString(R.string.no_track) : text);
            } else if ("ERROR".equals(name)) {
                // An ERROR without a message keeps the current title.
                if (intent.hasExtra(P + "extra.ERROR_MESSAGE")) {
                    setText(R.id.track_title, intent.getStringExtra(P + "extra.ERROR_MESSAGE"));
                }
            } else {
                // Any other name, such as STATE_CHANGED, refreshes all player controls and redraws
                // the rows.
                updatePlayer();
                list.getAdapter().notifyDataSetChanged();
            }
        }
    };

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder holds a reference to the service; onStop sets audioService back to null
            // when it unbinds.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            if (playlist != null) {
                Playlist served = audioService.getPlaylist();
                // A service with no playlist or an empty one is given this playlist without
                // auto-play, so binding alone starts nothing.
                if ((served == null) || (served.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(served)) {
                    showPlaylist(served);
                }
            }
            updatePlayer();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioService = null;
        }
    };

    @Override
    protected boolean isParentReachable() {
        return new MivorioActivity.ParentActivityHelper().isParentReachable(this, "material");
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
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio181436_activity_title);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio181436_activity_title);
        // The controls are inflated from a stub; NO_ID leaves the inflated root with the id from
        // its own layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        stub.setLayoutResource(R.layout.music_controls);
        stub.setInflatedId(View.NO_ID);
        stub.inflate();
        for (int id : new int[]{R.id.play, R.id.pause, R.id.prev, R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat}) {
            findViewById(id).setOnClickListener(this);
        }
        timeView = (TextView) findViewById(R.id.time_current);
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        // Only a user drag seeks, and only while this playlist plays. setProgress calls from
        // showPosition arrive with fromUser false.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                if (fromUser && isPlayingThis()) {
                    audioService.seekTo(progress);
                    showPosition(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
            }
        });
        list = (RecyclerView) findViewById(R.id.recycler);
        list.setLayoutManager(new LinearLayoutManager(this));
        // A toolbar theme, when present, supplies the active and inactive tints for the shuffle
        // and repeat indicators.
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            controlColor = ThemeUtils.getControlColor(ThemeUtils.obtainThemeAttributes(this, toolbarTheme));
            inactiveColor = ThemeUtils.getInactiveControlColor(ThemeUtils.obtainThemeAttributes(this, toolbarTheme), controlColor);
        }

        // Restores an unfinished lookup, the failed stream address and the properties dialog's
        // fields. A saved "Properties" array means the dialog was showing.
        if (state != null) {
            pendingTrack = state.getParcelable("GettingTrackInfo");
            lastBad7Html = state.getString("StatusMessage");
            String[] properties = state.getStringArray("Properties");
            if (properties != null) {
                propertiesUrl = properties[0];
                propertiesTitle = properties[1];
                propertiesArtist = properties[2];
                propertiesAlbum = properties[3];
                propertiesGenre = properties[4];
                propertiesName = properties[5];
                propertiesShown = true;
            }
        }
        // There are three cases. If the manager is already busy, only its expanding state is
        // mirrored and a broadcast will deliver the playlist. An expandable list is loaded through
        // the manager. Otherwise the playlist is built here from the resource arrays.
        expandable = Playlist.isExpandable(this, R.array.Audio181436_track_types, R.array.Audio181436_track_files);
        if (Audio181436_PlaylistManager.isLoadingOrExpanding(this)) {
            refreshing = Audio181436_PlaylistManager.isExpanding(this);
        } else if (expandable) {
            // Max age 0 is passed instead of one day when a lookup or the properties dialog was
            // open before the activity was recreated.
            requestLoad((pendingTrack != null) || propertiesShown ? 0L : MAX_AGE_MILLIS);
        } else {
            showPlaylist(newBuilder().addTracks(this, R.array.Audio181436_track_files, R.array.Audio181436_track_titles,
                    R.array.Audio181436_track_descriptions, R.array.Audio181436_track_types).build());
        }
        // Volume keys adjust the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onStart() {
        super.onStart();
        // BIND_AUTO_CREATE creates the service if it is not running; the intent carries player
        // type 0.
        if (!bound) {
            bound = true;
            bindService(new Intent(P + "audio.action.START", null, this, AudioService.class).putExtra(P + "extra.PLAYER_TYPE", 0),
                    connection, Context.BIND_AUTO_CREATE);
        }
        // Four service broadcasts under P + "broadcast." and four manager broadcasts under the
        // manager's prefix. They are registered here and unregistered in onStop, so nothing is
        // received while the screen is stopped.
        IntentFilter filter = new IntentFilter();
        for (String name : new String[]{"STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "ERROR"}) {
            filter.addAction(P + "broadcast." + name);
        }
        for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "ERROR"}) {
            filter.addAction(Audio181436_PlaylistManager.getActionPrefix() + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.registerReceiver(receiver, filter);
        // Refreshes the controls now, because broadcasts sent while the screen was stopped were
        // not received.
        updatePlayer();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // On return to a stopped screen, an EXPANDED manager status triggers a new expansion and a
        // SAVED one triggers a load with the one-day limit; any other status does nothing.
        if (expandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio181436_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                requestLoad(MAX_AGE_MILLIS);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // The shown playlist is handed to the manager and saved, unless the manager is already
        // saving or expanding.
        if (expandable && !Audio181436_PlaylistManager.isSavingOrExpanding(this)) {
            Audio181436_PlaylistManager.setCurrentPlaylist(playlist);
            startService(managerIntent("SAVE"));
        }
        // Unbinding and nulling audioService make isPlayingThis false until the next connection.
        if (bound) {
            unbindService(connection);
            audioService = null;
            bound = false;
        }
        broadcastManager.unregisterReceiver(receiver);
        // Stops the blinking and collapses the refresh view, so neither outlives the visible
        // screen.
        stopBlink();
        showRefreshing(false);
    }

    @Override
    public void onDestroy() {
        // Cancels any track-info lookup before the activity is destroyed.
        stopBackgroundTask();
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        // These key names match the reads in onCreate.
        out.putParcelable("GettingTrackInfo", pendingTrack);
        out.putString("StatusMessage", lastBad7Html);
        // The fields are saved only while the dialog shows, which is how onCreate knows to set
        // propertiesShown again.
        if (propertiesShown) {
            out.putStringArray("Properties", new String[]{propertiesUrl, propertiesTitle, propertiesArtist,
                    propertiesAlbum, propertiesGenre, propertiesName});
        }
    }

    /**
     * Base for every playlist of this screen: the fixed id playlist_5, this class as owner, and
     * the stored shuffle and repeat modes.
     */
    private Playlist.PlaylistBuilder newBuilder() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio181436/playlist_5";
        builder.ownerClassName = getClass().getName();
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        return builder;
    }

    /**
     * The adapter is created once; later playlists are passed to the existing adapter.
     */
    private void showPlaylist(Playlist shown) {
        playlist = shown;
        if (list.getAdapter() == null) {
            list.setAdapter(new PlaylistAdapter(this, this, this, shown, R.layout.audio_list_row_audio181436));
        } else {
            ((PlaylistAdapter) list.getAdapter()).setPlaylist(shown);
        }
        updateIndicators();
    }

    /**
     * Every manager request names this screen's playlist file.
     */
    private Intent managerIntent(String action) {
        return new Intent(Audio181436_PlaylistManager.getActionPrefix() + "action." + action, null, this, Audio181436_PlaylistManager.class)
                .putExtra(MANAGER_EXTRA + "FILENAME", PLAYLIST_FILE);
    }

    private void requestLoad(long maxAgeMillis) {
        startService(managerIntent("LOAD").putExtra(MANAGER_EXTRA + "MAX_AGE_MILLISECS", maxAgeMillis));
    }

    private void expandPlaylist() {
        // The manager starts from an empty playlist that carries the stored modes, then expands it
        // from the four resource arrays and saves the result.
        Audio181436_PlaylistManager.setCurrentPlaylist(newBuilder().build());
        startService(managerIntent("EXPAND")
                .putExtra(MANAGER_EXTRA + "FILES_RES_ID", R.array.Audio181436_track_files)
                .putExtra(MANAGER_EXTRA + "TITLES_RES_ID", R.array.Audio181436_track_titles)
                .putExtra(MANAGER_EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio181436_track_descriptions)
                .putExtra(MANAGER_EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio181436_track_types)
                .putExtra(MANAGER_EXTRA + "SAVE_AFTER_EXPANDING", true));
        // The spinner stays until PLAYLIST_EXPANDED, or an ERROR with status ERROR_EXPANDING,
        // arrives.
        showRefreshing(true);
    }

    /** A loaded or expanded playlist replaces the shown one, and the service's copy if it plays this one. */
    private void onManagerBroadcast(String name, Intent intent) {
        // No saved playlist means it must be built, so expansion starts.
        if ("PLAYLIST_NOT_LOADED".equals(name)) {
            expandPlaylist();
            return;
        }
        if ("ERROR".equals(name)) {
            // Only an expansion error ends the spinner; other manager errors change nothing.
            if (PlaylistStatus.ERROR_EXPANDING.name().equals(intent.getStringExtra(MANAGER_EXTRA + "STATUS"))) {
                showRefreshing(false);
            }
            return;
        }
        // PLAYLIST_LOADED and PLAYLIST_EXPANDED both read the manager's current playlist; a null
        // one leaves the screen as it is.
        Playlist loaded = Audio181436_PlaylistManager.getCurrentPlaylist();
        if (loaded != null) {
            // The stored modes win over whatever the saved playlist held.
            loaded.repeatMode = getRepeatMode();
            loaded.shuffleMode = getShuffleMode();
            Playlist served = (audioService != null) ? audioService.getPlaylist() : null;
            // The service gets the new copy when it has no playlist or already plays this one. The
            // item it is on is looked up in the copy so playback keeps its place: for example, a
            // current item found at index 4 makes index 4 current. An index that is not valid
            // leaves the copy's own index.
            if ((audioService != null) && ((served == null) || served.isSameAs(loaded))) {
                int index = loaded.indexOf(audioService.getCurrentItem());
                if (loaded.isValidIndex(index)) {
                    loaded.setCurrentIndex(index);
                }
                audioService.setPlaylist(loaded);
                audioService.retryCount = 0;
            }
            showPlaylist(loaded);
            updatePlayer();
        }
        if ("PLAYLIST_EXPANDED".equals(name)) {
            showRefreshing(false);
        }
    }

    private void showRefreshing(boolean on) {
        refreshing = on;
        if (refreshItem != null) {
            if (on) {
                MenuItemCompat.expandActionView(refreshItem);
            } else {
                MenuItemCompat.collapseActionView(refreshItem);
            }
        }
    }

    private boolean isPlayingThis() {
        // True only when the service is bound, a playlist is shown and the service serves that
        // same playlist; most controls check this first.
        return (audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist());
    }

    /** Shows the service's track, times and state; the current time blinks while paused. */
    private void updatePlayer() {
        boolean current = isPlayingThis();
        boolean loaded = current && audioService.isTrackLoaded();
        // Preparing counts as playing, so the pause button shows while a track is still loading.
        boolean playing = current && (audioService.isPlaying() || (audioService.getState() == AudioService.PlaybackState.Preparing));
        seekBar.setEnabled(current);
        // Without a loaded track of this playlist, the maximum, the position and the total time
        // are all 0.
        seekBar.setMax(loaded ? audioService.getDuration() : 0);
        showPosition(loaded ? audioService.getCurrentPosition() : 0);
        setText(R.id.time_total, TimeFormat.format(loaded ? audioService.getDuration() : 0));
        // A stopped service, or one playing another playlist, shows the no_track text.
        setText(R.id.track_title, (current && !audioService.isStopped()) ? audioService.getNowPlayingText() : getString(R.string.no_track));
        findViewById(R.id.play).setVisibility(playing ? View.GONE : View.VISIBLE);
        findViewById(R.id.pause).setVisibility(playing ? View.VISIBLE : View.GONE);
        // Removing the poller first keeps a single one scheduled, however often updatePlayer runs.
        seekBar.removeCallbacks(positionPoller);
        if (current && audioService.isPlaying()) {
            seekBar.postDelayed(positionPoller, 1000L);
        }
        // The time blinks only while paused; every other state stops the blinking and leaves the
        // time visible.
        if (current && audioService.isPaused()) {
            blinkTimer.start();
        } else {
            stopBlink();
        }
    }

    private void stopBlink() {
        blinkTimer.stop();
        timeShown = true;
        timeView.setVisibility(View.VISIBLE);
    }

    private void showPosition(int millis) {
        // Negative positions are clamped to 0 for both the bar and the text.
        seekBar.setProgress(Math.max(millis, 0));
        setText(R.id.time_current, TimeFormat.format(Math.max(millis, 0)));
    }

    private void setText(int viewId, String text) {
        ((TextView) findViewById(viewId)).setText(text);
    }

    private void tint(int viewId, int color) {
        ((ImageButton) findViewById(viewId)).setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /** Starts AudioService with action, for the track at index unless it is -1. */
    private void send(String action, int index) {
        Intent intent = new Intent(action, null, this, AudioService.class);
        // With index -1 only the action is sent, as for pause, stop, previous and next.
        if (index != -1) {
            intent.putExtra(P + "extra.TRACK_INDEX", index).putExtra(P + "extra.PLAYER_TYPE", 0);
        }
        startService(intent);
    }

    @Override
    public final void onItemClick(int index) {
        // Needs a bound service and a real row item. The clicked index becomes current, and the
        // service gets this playlist without auto-play before the play action is sent.
        if ((audioService != null) && (((PlaylistAdapter) list.getAdapter()).getItem(index) != null)) {
            playlist.setCurrentIndex(index);
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoPlay(false);
            send(audioService.getPlayAction(), index);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.play) {
            // Play hands this playlist to the service; a current index of -1 starts at track 0.
            if ((audioService != null) && (playlist != null)) {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                send(audioService.getPlayAction(), Math.max(playlist.getCurrentIndex(), 0));
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                send(audioService.getPauseAction(), -1);
            }
        } else if ((id == R.id.prev) || (id == R.id.next)) {
            // If this playlist plays, the service moves to the other track. Otherwise only the
            // shown playlist's index moves and the rows are redrawn.
            if (isPlayingThis()) {
                send((id == R.id.prev) ? audioService.getPreviousAction() : audioService.getNextAction(), -1);
            } else if (playlist != null) {
                if (id == R.id.prev) {
                    playlist.previous();
                } else {
                    playlist.next(Playlist.TrackAdvance.MANUAL);
                }
                list.getAdapter().notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // on is true when the current mode is sequential, so the click switches to shuffle.
            boolean on = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL;
            setShuffleMode(on ? Playlist.ShuffleMode.SHUFFLE : Playlist.ShuffleMode.SEQUENTIAL);
            Toast.makeText(this, on ? R.string.audio_shuffle_is_on : R.string.audio_shuffle_is_off, Toast.LENGTH_SHORT).show();
        } else if (id == R.id.indicator_repeat) {
            // Steps to the next RepeatMode by ordinal and wraps from the last mode to the first;
            // REPEAT_TOASTS is indexed by the new ordinal.
            Playlist.RepeatMode mode = Playlist.RepeatMode.values()[(getRepeatMode().ordinal() + 1) % Playlist.RepeatMode.values().length];
            setRepeatMode(mode);
            Toast.makeText(this, REPEAT_TOASTS[mode.ordinal()], Toast.LENGTH_SHORT).show();
        }
    }

    private SharedPreferences getPrefs() {
        // Preferences named P + "AudioActivity" hold REPEAT_MODE and PLAYLIST_MODE.
        return getSharedPreferences(P + "AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.RepeatMode getRepeatMode() {
        // A missing key defaults to OFF, or SEQUENTIAL for shuffle. valueOf throws
        // IllegalArgumentException for a stored name that matches no constant.
        return Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }

    private Playlist.ShuffleMode getShuffleMode() {
        return Playlist.ShuffleMode.valueOf(getPrefs().getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
    }

    /**
     * The mode goes to the service, the shown playlist and the preferences. commit writes
     * synchronously, before updateIndicators reads the preferences back.
     */
    private void setRepeatMode(Playlist.RepeatMode mode) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        getPrefs().edit().putString("REPEAT_MODE", mode.name()).commit();
        updateIndicators();
    }

    private void setShuffleMode(Playlist.ShuffleMode mode) {
        Playlist served = (audioService != null) ? audioService.getPlaylist() : null;
        // The served playlist is changed too only when it is a different object, so one playlist
        // is never shuffled twice. shuffle runs only when switching to SHUFFLE.
        for (Playlist changed : new Playlist[]{playlist, (served != playlist) ? served : null}) {
            if (changed != null) {
                changed.shuffleMode = mode;
                if (mode == Playlist.ShuffleMode.SHUFFLE) {
                    changed.shuffle();
                }
            }
        }
        getPrefs().edit().putString("PLAYLIST_MODE", mode.name()).commit();
        updateIndicators();
    }

    private void updateIndicators() {
        Playlist.RepeatMode repeat = getRepeatMode();
        // Shuffle takes the active tint only in SHUFFLE. Repeat shows the single-track icon for
        // ONE_TRACK and takes the inactive tint only when OFF.
        tint(R.id.indicator_shuffle, (getShuffleMode() == Playlist.ShuffleMode.SHUFFLE) ? controlColor : inactiveColor);
        ((ImageButton) findViewById(R.id.indicator_repeat)).setImageResource(
                (repeat == Playlist.RepeatMode.ONE_TRACK) ? R.drawable.ic_repeat_one_black_24dp : R.drawable.ic_repeat_black_24dp);
        tint(R.id.indicator_repeat, (repeat == Playlist.RepeatMode.OFF) ? inactiveColor : controlColor);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.audio_list_options_menu, menu);
        MenuItem share = menu.findItem(R.id.share);
        share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        share.setIcon(R.drawable.ic_share_black_24dp);
        // The refresh item exists only for an expandable playlist, and it is given the remembered
        // spinner state.
        if (expandable) {
            refreshItem = menu.findItem(R.id.refresh);
            showRefreshing(refreshing);
        } else {
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(getMenuInflater(), menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Each time the menu opens, the radio items that match the stored modes are checked;
        // repeatItems is indexed by RepeatMode ordinal.
        menu.findItem((getShuffleMode() == Playlist.ShuffleMode.SHUFFLE) ? R.id.shuffle_mode_on : R.id.shuffle_mode_off).setChecked(true);
        int[] repeatItems = {R.id.repeat_mode_off, R.id.repeat_mode_single, R.id.repeat_mode_all};
        menu.findItem(repeatItems[getRepeatMode().ordinal()]).setChecked(true);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.share) {
            // Shares the service's current item when it plays this playlist with a track loaded.
            // Otherwise it shares the shown playlist's current item, or null when there is no
            // playlist.
            if (isPlayingThis() && audioService.isTrackLoaded()) {
                share(audioService.getCurrentItem());
            } else {
                share((playlist != null) ? playlist.getCurrentItem() : null);
            }
        } else if (id == R.id.refresh) {
            expandPlaylist();
        } else if (id == R.id.stop) {
            if (audioService != null) {
                send(audioService.getStopAction(), -1);
            }
        } else if (id == R.id.goto_current_track) {
            // Scrolls only to a valid current index; otherwise a toast is shown.
            if ((playlist != null) && playlist.isValidIndex(playlist.getCurrentIndex())) {
                list.scrollToPosition(playlist.getCurrentIndex());
            } else {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            }
        } else if ((id == R.id.shuffle_mode_off) || (id == R.id.shuffle_mode_on)) {
            setShuffleMode((id == R.id.shuffle_mode_on) ? Playlist.ShuffleMode.SHUFFLE : Playlist.ShuffleMode.SEQUENTIAL);
        } else if (id == R.id.repeat_mode_off) {
            setRepeatMode(Playlist.RepeatMode.OFF);
        } else if (id == R.id.repeat_mode_single) {
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        } else if (id == R.id.repeat_mode_all) {
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /** Shares "listening to" the title (artist, album, year), with the address when it is public; the app's name without a track. */
    private void share(AudioItem item) {
        String text = AppUtils.getAppName(this, AppUtils.getThemeColor(this));
        if (item != null) {
            StringBuilder tags = new StringBuilder();
            // Non-empty tags are joined: the first opens with " (" and later ones add ", ". For
            // title "Song", artist "A", an empty album and year "2001", the text becomes "Song (A,
            // 2001)".
            for (String tag : new String[]{item.artist, item.album, item.year}) {
                if (!TextUtils.isEmpty(tag)) {
                    tags.append((tags.length() > 0) ? ", " : " (").append(tag);
                }
            }
            text = TextUtils.isEmpty(item.title) ? "" : item.title + ((tags.length() > 0) ? tags + ")" : "");
            // An empty title drops the tags and shares only the address; otherwise the address is
            // appended only for shareable items.
            if (text.isEmpty() || item.isShareableUrl()) {
                text = (text + " " + item.uri).trim();
            }
        }
        startActivity(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, text)));
    }

    /** The item id is the track's index, the group the action. */
    @Override
    public final void populateContextMenu(ContextMenu menu, int index) {
        // Groups: 6 is track info, 1 ringtone, 2 notification sound, 3 alarm and 4 share.
        AudioItem item = (playlist != null) ? playlist.getItem(index) : null;
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            // The ringtone entry is offered unless the device reports no phone type; a missing
            // telephony service still offers it.
            if ((telephony == null) || (telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            menu.add(4, index, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int group = menuItem.getGroupId();
        // Groups outside 1 to 4 and 6 go to the superclass.
        if ((group < 1) || (group > 6) || (group == 5)) {
            return super.onContextItemSelected(menuItem);
        }
        // The item id is the playlist index set in populateContextMenu.
        AudioItem item = (playlist != null) ? playlist.getItem(menuItem.getItemId()) : null;
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        } else if (group == 6) {
            // Showing the progress dialog makes onPrepareDialog start the lookup for pendingTrack.
            pendingTrack = item;
            showDialog(PROGRESS_DIALOG);
        } else if (group == 4) {
            share(item);
        } else {
            // Sound groups 1 to 3: the request is kept in soundGroup and soundIndex across the
            // write-settings screen and the permission prompt.
            soundGroup = group;
            soundIndex = menuItem.getItemId();
            // Before API 23, or when writing settings is already allowed, the flow goes straight
            // to the storage permission. Otherwise it asks to open the system screen, whose result
            // arrives in onActivityResult.
            if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.M) || Settings.System.canWrite(this)) {
                requestStoragePermission();
            } else {
                confirm(R.string.write_settings_permission_request, new Runnable() {
                    @Override
                    public void run() {
                        startActivityForResult(new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, Uri.parse("package:" + getPackageName())),
                                REQUEST_WRITE_SETTINGS);
                    }
                });
            }
        }
        return true;
    }

    /** OK runs onOk; cancelling drops the waiting sound request. */
    private void confirm(int messageRes, final Runnable onOk) {
        // Both cancel paths reset soundGroup, so a later permission result that carries the old
        // code is ignored.
        new AlertDialog.Builder(this).setMessage(messageRes)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> onOk.run())
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> soundGroup = -1)
                .setOnCancelListener(dialog -> soundGroup = -1)
                .show();
    }

    private void requestStoragePermission() {
        final String[] permission = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // If the permission is already granted, the sound is set now. Otherwise a rationale dialog
        // or a direct request follows, using soundGroup as the request code so
        // onRequestPermissionsResult can match it.
        if (ContextCompat.checkSelfPermission(this, permission[0]) == PackageManager.PERMISSION_GRANTED) {
            setSound();
        } else if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission[0])) {
            confirm(R.string.file_save_permission_request, new Runnable() {
                @Override
                public void run() {
                    ActivityCompat.requestPermissions(Audio181436.this, permission, soundGroup);
                }
            });
        } else {
            ActivityCompat.requestPermissions(this, permission, soundGroup);
        }
    }

    @Override
    public void onRequestPermissionsResult(int code, String[] permissions, int[] results) {
        // Only a grant for the current group sets the sound; every result ends the request.
        if ((code == soundGroup) && (results.length > 0) && (results[0] == PackageManager.PERMISSION_GRANTED)) {
            setSound();
        }
        soundGroup = -1;
        super.onRequestPermissionsResult(code, permissions, results);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Writing settings may still be refused on return, which drops the request; when it is
        // allowed, the storage permission step follows.
        if ((requestCode == REQUEST_WRITE_SETTINGS) && (soundGroup != -1)) {
            if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.M) || Settings.System.canWrite(this)) {
                requestStoragePermission();
            } else {
                soundGroup = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /** Has SetRingtoneService make the waiting track the sound of its group. */
    private void setSound() {
        // SOUND_NAMES and SOUND_TYPES are indexed by group 1 to 3, and index 0 is unused; for
        // example, group 2 picks TYPE_NOTIFICATION.
        AudioItem item = playlist.getItem(soundIndex);
        String soundName = getString(SOUND_NAMES[soundGroup]);
        // No external storage, or a live stream, shows a toast instead; in every case the request
        // is cleared afterwards.
        if (!StorageUtils.isStorageAvailable()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundName), Toast.LENGTH_LONG).show();
        } else if (item.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundName), Toast.LENGTH_LONG).show();
        } else {
            startService(new Intent(this, SetRingtoneService.class)
                    .putExtra(P + "SetRingtoneService.AUDIO_ITEM", item)
                    .putExtra(P + "SetRingtoneService.AUDIO_FOLDER", playlist.folder)
                    .putExtra(P + "SetRingtoneService.RINGTONE_TYPE", SOUND_TYPES[soundGroup]));
        }
        soundGroup = -1;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == PROPERTIES_DIALOG) {
            // The view is kept so refreshProperties can fill it later. OK and cancel clear
            // propertiesShown, so the dialog is not restored after that.
            propertiesView = LayoutInflater.from(this).inflate(R.layout.audio_properties_audio181436, null);
            return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(propertiesView)
                    .setPositiveButton(android.R.string.ok, (dialog, which) -> propertiesShown = false)
                    .setOnCancelListener(dialog -> propertiesShown = false)
                    .create();
        }
        if (id == PROGRESS_DIALOG) {
            ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.getting_track_info));
            progress.setIndeterminate(true);
            // Cancelling stops the lookup and removes the dialog, so the next showDialog builds it
            // again and onPrepareDialog runs a new lookup.
            progress.setOnCancelListener(dialog -> {
                stopBackgroundTask();
                removeDialog(PROGRESS_DIALOG);
            });
            return progress;
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == PROPERTIES_DIALOG) {
            // Runs before each show, filling the fields or starting the lookup for pendingTrack.
            refreshProperties();
        } else if (id == PROGRESS_DIALOG) {
            startTrackInfo(pendingTrack);
        }
    }

    /** Reads a live stream's status page (unless it failed before) or a file's tags for the properties dialog. */
    private void startTrackInfo(final AudioItem track) {
        if (track == null) {
            // With no pending track, the progress dialog is removed on a later pass of the
            // handler.
            handler.post(() -> removeDialog(PROGRESS_DIALOG));
        } else if (track.type.isLiveStream()) {
            // An address that failed before is not read again; only the title and description are
            // shown.
            if (track.uri.equals(lastBad7Html)) {
                handler.post(new TrackInfoRunnable(this, track));
            } else {
                metadataTask = StreamInfoLoader.load(track.uri, new AudioLoadHandler(this, track));
            }
        } else {
            // The callback reports tags to TrackInfoHandler. On failure the lookup is stopped
            // before the error runnable closes the dialog.
            ItemCallback callback = TrackDetails.reportTo(new TrackInfoHandler(this, track), () -> {
                stopBackgroundTask();
                new TrackInfoErrorRunnable(this).run();
            });
            // Items that are not assets are read over HTTP from their uri; assets are opened from
            // the app's assets.
            if (!track.isAsset()) {
                HttpMetadataTask task = new HttpMetadataTask(callback);
                task.execute(track.uri);
                metadataTask = task;
                return;
            }
            try {
                AssetTask task = new AssetTask(callback);
                // The asset path is the uri alone when there is no playlist or its folder is
                // empty, and folder/uri otherwise: folder "audio" and uri "a.mp3" give
                // "audio/a.mp3". An IOException from openFd falls back to the title and
                // description only.
                task.execute(getAssets().openFd((playlist == null) || TextUtils.isEmpty(playlist.folder) ? track.uri : playlist.folder + "/" + track.uri));
                metadataTask = task;
            } catch (IOException e) {
                handler.post(new TrackInfoRunnable(this, track));
            }
        }
    }

    /** A live stream's answer: the song playing as its title, blank when the status page could not be read. */
    void handleStreamInfo(AudioItem item, StreamInfo info) {
        // The runnable fills and shows the dialog first; the song title then replaces the title
        // and the views are refreshed.
        new TrackInfoRunnable(this, item).run();
        propertiesTitle = info.getSongTitle();
        refreshProperties();
    }

    /** Ends the running lookup, if any. */
    void stopBackgroundTask() {
        if (metadataTask != null) {
            // pendingTrack is cleared as well, so onSaveInstanceState no longer saves it.
            metadataTask.cancel(true);
        }
        metadataTask = null;
        pendingTrack = null;
    }

    void pausePlayback() {
        // Sends pause only while the service plays this playlist.
        if (isPlayingThis() && audioService.isPlaying()) {
            send(audioService.getPauseAction(), -1);
        }
    }

    /** Shows the properties fields in the dialog's views, once the dialog exists. */
    void refreshProperties() {
        // Does nothing before onCreateDialog has built the view; onPrepareDialog calls this method
        // again once it exists.
        if (propertiesView != null) {
            String[] values = {propertiesUrl, propertiesTitle, propertiesArtist, propertiesAlbum, propertiesGenre, propertiesName};
            for (int i = 0; i < PROPERTY_VIEWS.length; i++) {
                ((TextView) propertiesView.findViewById(PROPERTY_VIEWS[i])).setText(values[i]);
            }
        }
    }
}
