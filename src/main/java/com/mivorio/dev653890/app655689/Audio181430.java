/*
 * Shows one playlist (id Audio181430/playlist_3) as a list with music controls, and drives a bound
 * AudioService for it: it sends commands as start intents and reads state directly from the bound
 * instance. The playlist is either built straight from resource arrays or, when expandable,
 * loaded, expanded and saved by Audio181430_PlaylistManager, which answers by local broadcast;
 * onPlaylistManagerBroadcast then adopts the loaded copy and hands it to the service. Service
 * broadcasts only reach the UI while the service holds a playlist that isSameAs this one. Shuffle
 * and repeat modes are kept in shared preferences and pushed into both playlist copies. Context
 * menu actions set system sounds through SetRingtoneService after a settings and storage
 * permission chain, and show track info through dialogs 3 (progress) and 2 (result).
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
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

/**
 * The fifth playlist screen: lists playlist_3 and drives AudioService for it. Its track info
 * lookups report to the Audio181430_ handlers and runnables.
 */
public class Audio181430 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Prefix of the action, extra and preference names used with AudioService, SetRingtoneService
     * and the preferences file.
     */
    private static final String P = "com.mivorio.dev653890.app655689.";
    /**
     * Extras for the playlist manager are named MANAGER_EXTRA plus a key, for example
     * MANAGER_EXTRA + "FILENAME".
     */
    private static final String MANAGER_EXTRA = P + "PlaylistManager.extra.";
    /**
     * File that the manager loads the playlist from and saves it to; it goes with every load, save
     * and expand intent.
     */
    private static final String PLAYLIST_FILE = "Audio181430_playlist.json";
    /**
     * Maximum age of 24 hours passed with ordinary load requests.
     */
    private static final long ONE_DAY_MILLIS = 86400000L;
    /** RingtoneManager type of context menu groups 1 (ringtone), 2 (notification) and 3 (alarm). */
    private static final int[] SOUND_TYPES = {0, RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
    /**
     * Indexed by context menu group like SOUND_TYPES; index 0 is a placeholder because the sound
     * groups start at 1.
     */
    private static final int[] SOUND_NAMES = {0, R.string.ringtone, R.string.notification_sound, R.string.alarm_sound};
    /**
     * Request code of the write-settings screen, checked in onActivityResult; permission requests
     * use the group number 1 to 3 as their code, so the two never coincide.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Static, so every instance of this screen shares the one helper.
     */
    private static final MivorioActivity.ParentActivityHelper parentHelper = new MivorioActivity.ParentActivityHelper();

    /**
     * Created on the main thread; used to post dialog changes so that they run after
     * onPrepareDialog returns rather than inside it.
     */
    private final Handler handler = new Handler();
    private LocalBroadcastManager broadcastManager;
    private AudioService audioService;
    /**
     * True from bindService in onStart until unbindService in onStop, so the service is bound at
     * most once at a time.
     */
    private boolean bound;
    private Playlist playlist;
    /**
     * Set in onCreate; chooses between a manager-loaded playlist and one built directly, and
     * whether the refresh menu item exists.
     */
    private boolean playlistExpandable;
    private MenuItem refreshMenuItem;
    /**
     * Remembers that expansion started before the options menu existed, so onCreateOptionsMenu can
     * show the refresh progress then.
     */
    private boolean startProgressWhenReady;
    private RecyclerView recyclerView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    /**
     * Colours used until applyColorScheme replaces them; with no toolbar theme and no swatch
     * colour they stay as they are.
     */
    private int playColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;
    /**
     * Flipped on each blink tick, so the current time alternates between visible and invisible.
     */
    private boolean blinkVisible;
    /** Context menu group and playlist index of a sound request waiting for a permission; -1 if none. */
    private int pendingGroup = -1;
    /**
     * Index paired with pendingGroup; only meaningful while pendingGroup is not -1.
     */
    private int pendingIndex = -1;

    /**
     * These fields are package-private so the Audio181430_ handler and runnable classes can fill
     * them; all but the view survive recreation through onSaveInstanceState.
     */
    View trackInfoView;
    int trackInfoScrollY;
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being looked up; restored from the bundle so a recreated dialog 3
     * restarts the lookup for it.
     */
    AudioItem pendingTrack;
    /**
     * The running lookup, cancelled when the screen is destroyed or the progress dialog is
     * cancelled.
     */
    MetadataTask metadataTask;
    /** The last live stream address whose status page could not be read; not asked again. */
    volatile String lastBad7Html;

    /**
     * Flashes the current time while playback is paused; updateProgressUi starts it and stopBlink
     * stops it and leaves the time visible.
     */
    private final BlinkTimer blinkTimer = new BlinkTimer(() -> {
        if (currentTimeView != null) {
            currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
            blinkVisible = !blinkVisible;
        }
    });

    /**
     * Refreshes the position once a second and reposts itself only while the service is playing,
     * so the chain ends by itself on pause or stop.
     */
    private final Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if ((audioService != null) && (seekBar != null)) {
                showPosition(audioService.getCurrentPosition());
                if (audioService.isPlaying()) {
                    // Posting on the seek bar lets updateProgressUi remove any pending run with
                    // removeCallbacks before starting a new one.
                    seekBar.postDelayed(this, 1000L);
                }
            }
        }
    };

    /**
     * Action names are reduced to the part after the last dot, for example a service action ending
     * in ".broadcast.STATE_CHANGED" becomes "STATE_CHANGED".
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The manager's prefix is tested first because both the manager and the service send
            // an "ERROR" action.
            if (action.startsWith(Audio181430_PlaylistManager.getPrefix())) {
                onPlaylistManagerBroadcast(action.substring(action.lastIndexOf('.') + 1), intent);
            } else if (isPlayingCurrentPlaylist()) {
                onAudioServiceBroadcast(action.substring(action.lastIndexOf('.') + 1), intent);
            }
        }
    };

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder holds the service through serviceRef, whose get can return null, hence
            // the null check below.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            if ((playlist != null) && (audioService != null)) {
                Playlist served = audioService.getPlaylist();
                // An idle service with no tracks takes this playlist without starting playback,
                // with its retry count reset.
                if ((served == null) || (served.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(served)) {
                    // Share the service's copy, which knows the track playing.
                    playlist = served;
                    ((PlaylistAdapter) recyclerView.getAdapter()).setPlaylist(served);
                }
            }
            // The controls are refreshed whichever branch ran, since the service's state is now
            // known.
            updateProgressUi();
            updateIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Drops the reference so no calls go to a service that is gone.
            audioService = null;
        }
    };

    @Override
    protected boolean isParentReachable() {
        return parentHelper.isParentReachable(this, "material");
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
        return getString(R.string.Audio181430_activity_title);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio181430_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated controls with the id given in their own layout.
            stub.setInflatedId(View.NO_ID);
            stub.inflate();
        }
        // Six control buttons share onClick; any missing from the layout is skipped.
        for (int id : new int[]{R.id.play, R.id.pause, R.id.prev, R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat}) {
            View button = findViewById(id);
            if (button != null) {
                button.setOnClickListener(this);
            }
        }
        currentTimeView = (TextView) findViewById(R.id.time_current);
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                    // Only a user's drag seeks, and only when the service plays this playlist; the
                    // time text is set at once rather than waiting for POSITION_CHANGED.
                    if (fromUser && isPlayingCurrentPlaylist()) {
                        audioService.seekTo(progress);
                        setText(R.id.time_current, TimeFormat.format(progress));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar bar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar bar) {
                }
            });
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        // Restores the track info state saved by onSaveInstanceState, so an open or loading info
        // dialog can be rebuilt.
        if (bundle != null) {
            lastBad7Html = bundle.getString("LastBad7Html");
            pendingTrack = bundle.getParcelable("GettingTrackInfo");
            showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY");
        }

        playlistExpandable = Playlist.isExpandable(this, R.array.Audio181430_track_types, R.array.Audio181430_track_files);
        // While the manager is already loading or expanding, no new request is made because its
        // broadcast will bring the playlist; during expansion the refresh progress is shown.
        if (Audio181430_PlaylistManager.isLoadingOrExpanding(this)) {
            // The manager's broadcast brings the playlist.
            if (Audio181430_PlaylistManager.isExpanding(this)) {
                expandRefreshAction();
            }
        } else if (playlistExpandable) {
            // When the info dialog was open or its lookup running before recreation, the load asks
            // with max age 0 rather than one day.
            requestPlaylistLoad((showingTrackInfo || (pendingTrack != null)) ? 0L : ONE_DAY_MILLIS);
        } else {
            // A playlist that cannot be expanded is built from the resource arrays here, with no
            // manager, loading or saving.
            playlist = newPlaylistBuilder().addTracks(this, R.array.Audio181430_track_files, R.array.Audio181430_track_titles,
                    R.array.Audio181430_track_descriptions, R.array.Audio181430_track_types).build();
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio181430));
        }

        // The hardware volume keys then change the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // -1 means the control colours come from the toolbar theme.
        applyColorScheme(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onToolbarSwatchReady(int background, int foreground) {
        // A background of -1 leaves the controls' background as it is; the foreground colour goes
        // on to applyColorScheme, where -1 again means the theme.
        View controls = findViewById(R.id.music_controls);
        if ((background != -1) && (controls != null)) {
            controls.setBackgroundColor(background);
        }
        applyColorScheme(foreground);
    }

    /** color -1 takes the control colours from the toolbar theme. */
    private void applyColorScheme(int color) {
        // 0 means no toolbar theme: then the play colour only changes for an explicit colour and
        // the inactive colour equals the play colour.
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (color != -1) {
            playColor = color;
        } else if (toolbarTheme != 0) {
            playColor = ThemeUtils.getControlColor(ThemeUtils.obtainThemeAttributes(this, toolbarTheme));
        }
        inactiveColor = (toolbarTheme != 0)
                ? ThemeUtils.getInactiveControlColor(ThemeUtils.obtainThemeAttributes(this, toolbarTheme), playColor) : playColor;
        // Only the four playback buttons take the play colour here; updateIndicators tints the
        // shuffle and repeat indicators by their mode.
        for (int id : new int[]{R.id.play, R.id.pause, R.id.prev, R.id.next}) {
            tint(id, playColor);
        }
        for (int id : new int[]{R.id.track_title, R.id.time_current, R.id.time_total}) {
            TextView text = (TextView) findViewById(id);
            if (text != null) {
                text.setTextColor(playColor);
            }
        }
        updateIndicators();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Binds once per start; onStop clears bound again, so each visible period holds one
        // binding.
        if (!bound) {
            bound = true;
            // BIND_AUTO_CREATE creates the service if it is not running; PLAYER_TYPE 0 is the same
            // value sent with track commands.
            Intent intent = new Intent(P + "audio.action.START", null, this, AudioService.class);
            intent.putExtra(P + "extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        IntentFilter filter = new IntentFilter();
        // Four service actions and four manager actions are registered; the two sets differ only
        // in their prefix.
        for (String name : new String[]{"STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "ERROR"}) {
            filter.addAction(P + "broadcast." + name);
        }
        for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "ERROR"}) {
            filter.addAction(Audio181430_PlaylistManager.getPrefix() + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.registerReceiver(receiver, filter);
        // audioService is still null until onServiceConnected, so this shows the idle state; the
        // connection callback refreshes again.
        updateProgressUi();
    }

    /** An expandable playlist may have been expanded or saved while the screen was away. */
    @Override
    protected void onRestart() {
        super.onRestart();
        // An expandable playlist may have changed while the screen was stopped: an EXPANDED status
        // expands it again here, a SAVED status loads it with a one-day max age.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio181430_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                requestPlaylistLoad(ONE_DAY_MILLIS);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // The current copy, with its order and current index, is saved unless the manager is
        // already saving or expanding.
        if (playlistExpandable && !Audio181430_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (bound) {
            unbindService(serviceConnection);
            // Cleared with the binding so nothing calls the service until the next connection.
            audioService = null;
            bound = false;
        }
        // Unregistered here because onStart registers the receiver again each time.
        broadcastManager.unregisterReceiver(receiver);
        stopBlink();
        collapseRefreshAction();
    }

    @Override
    public void onDestroy() {
        // A lookup still running is cancelled, and its state cleared, so no handler reaches a
        // destroyed screen.
        if (metadataTask != null) {
            metadataTask.cancel(true);
        }
        releaseTrackInfoTask();
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        // The scroll position is read from the view only while the info dialog shows; otherwise
        // the last stored value is saved.
        if (showingTrackInfo && (trackInfoView != null)) {
            trackInfoScrollY = trackInfoView.findViewById(R.id.scrollview).getScrollY();
        }
        out.putString("LastBad7Html", lastBad7Html);
        out.putParcelable("GettingTrackInfo", pendingTrack);
        out.putBoolean("ShowingTrackInfo", showingTrackInfo);
        out.putString("TrackInfoTitle", trackInfoTitle);
        out.putString("TrackInfoArtist", trackInfoArtist);
        out.putString("TrackInfoAlbum", trackInfoAlbum);
        out.putString("TrackInfoYear", trackInfoYear);
        out.putString("TrackInfoShoutcast", trackInfoShoutcast);
        out.putString("TrackInfoDescription", trackInfoDescription);
        out.putInt("TrackInfoScrollY", trackInfoScrollY);
    }

    private Playlist.PlaylistBuilder newPlaylistBuilder() {
        // Every playlist built here has the same id, source and owner class plus the shuffle and
        // repeat modes stored in preferences.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio181430/playlist_3";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        return builder;
    }

    private void requestPlaylistLoad(long maxAgeMillis) {
        // The max age goes with the load intent; callers pass a day, or 0 to restore an info
        // dialog.
        startService(Audio181430_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE).putExtra(MANAGER_EXTRA + "MAX_AGE_MILLISECS", maxAgeMillis));
    }

    private Intent managerIntent(String action) {
        // The action is the manager's prefix plus "action." and a name such as "SAVE", and always
        // names PLAYLIST_FILE.
        return new Intent(Audio181430_PlaylistManager.getPrefix() + "action." + action, null, this, Audio181430_PlaylistManager.class)
                .putExtra(MANAGER_EXTRA + "FILENAME", PLAYLIST_FILE);
    }

    private void savePlaylist() {
        // The playlist goes to the manager through its static slot, not inside the intent.
        Audio181430_PlaylistManager.setLoadedPlaylist(playlist);
        startService(managerIntent("SAVE"));
    }

    /** Has the manager build the playlist again from the track arrays, and save it. */
    private void expandPlaylist() {
        // The playlist handed over has no tracks; the manager adds them from the four resource
        // arrays and saves the result.
        Audio181430_PlaylistManager.setLoadedPlaylist(newPlaylistBuilder().build());
        startService(managerIntent("EXPAND")
                .putExtra(MANAGER_EXTRA + "FILES_RES_ID", R.array.Audio181430_track_files)
                .putExtra(MANAGER_EXTRA + "TITLES_RES_ID", R.array.Audio181430_track_titles)
                .putExtra(MANAGER_EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio181430_track_descriptions)
                .putExtra(MANAGER_EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio181430_track_types)
                .putExtra(MANAGER_EXTRA + "SAVE_AFTER_EXPANDING", true));
        // Shows progress on the refresh item, or remembers to once the menu exists.
        expandRefreshAction();
    }

    private void onPlaylistManagerBroadcast(String name, Intent intent) {
        // When nothing could be loaded, the playlist is built by expansion instead.
        if ("PLAYLIST_NOT_LOADED".equals(name)) {
            expandPlaylist();
        } else if ("ERROR".equals(name)) {
            // Only an expansion error ends the refresh progress; other manager errors leave the
            // screen unchanged.
            if (PlaylistStatus.ERROR_EXPANDING.name().equals(intent.getStringExtra(MANAGER_EXTRA + "STATUS"))) {
                collapseRefreshAction();
            }
        } else {
            // PLAYLIST_LOADED and PLAYLIST_EXPANDED both arrive here and take the playlist from
            // the manager's static slot.
            Playlist loaded = Audio181430_PlaylistManager.getLoadedPlaylist();
            if (loaded != null) {
                // Repeat and shuffle are kept in preferences, not in the playlist file.
                loaded.repeatMode = getRepeatMode();
                loaded.shuffleMode = getShuffleMode();
                playlist = loaded;
                syncServicePlaylist();
                // The first playlist creates the adapter; later ones replace the adapter's
                // playlist.
                if (recyclerView.getAdapter() == null) {
                    recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio181430));
                } else {
                    ((PlaylistAdapter) recyclerView.getAdapter()).setPlaylist(playlist);
                }
                updateIndicators();
                updateProgressUi();
            }
            if ("PLAYLIST_EXPANDED".equals(name)) {
                collapseRefreshAction();
            }
        }
    }

    /** A service playing this playlist (or none) takes the new copy, at the track it plays. */
    private void syncServicePlaylist() {
        // With no service nothing is synced; onServiceConnected hands the playlist over once the
        // connection arrives.
        if (audioService == null) {
            return;
        }
        Playlist served = audioService.getPlaylist();
        if (served != null) {
            // A service playing another playlist keeps it.
            if (!served.isSameAs(playlist)) {
                return;
            }
            // The new copy continues at the service's track: if the service plays an item that is
            // now at index 6, the copy's current index becomes 6; an item not found leaves the
            // copy's index as it was.
            int index = playlist.indexOf(audioService.getCurrentItem());
            if (playlist.isValidIndex(index)) {
                playlist.setCurrentIndex(index);
            }
        }
        audioService.setPlaylist(playlist);
        audioService.retryCount = 0;
    }

    private void onAudioServiceBroadcast(String name, Intent intent) {
        if ("STATE_CHANGED".equals(name)) {
            // The state extra holds the enum constant's name, which valueOf turns back into a
            // PlaybackState.
            AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(intent.getStringExtra(P + "extra.STATE"));
            // A track being prepared shows its title and position 0; a stop resets the position to
            // 0.
            if (state == AudioService.PlaybackState.Preparing) {
                setTrackTitle(audioService.getNowPlayingText());
                showPosition(0);
            } else if (state == AudioService.PlaybackState.Stopped) {
                showPosition(0);
            }
            updateProgressUi();
            // The rows are redrawn so the list follows the new state.
            recyclerView.getAdapter().notifyDataSetChanged();
        } else if ("POSITION_CHANGED".equals(name)) {
            showPosition(intent.getIntExtra(P + "extra.SEEK_POSITION", 0));
        } else if ("NOW_PLAYING_TEXT_CHANGED".equals(name)) {
            String text = intent.getStringExtra(P + "extra.NOW_PLAYING_TEXT");
            // An empty now-playing text falls back to the no-track label.
            setTrackTitle(TextUtils.isEmpty(text) ? getString(R.string.no_track) : text);
        } else if ("ERROR".equals(name)) {
            String message = intent.getStringExtra(P + "extra.ERROR_MESSAGE");
            // A null message leaves the title unchanged.
            if (message != null) {
                setTrackTitle(message);
            }
        }
    }

    private boolean isPlayingCurrentPlaylist() {
        // True whenever the service holds a playlist that isSameAs this one, whether it is
        // playing, paused or stopped.
        return (audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist());
    }

    /** Brings the seek bar, times, title, buttons and blinking in line with the service. */
    private void updateProgressUi() {
        // current means the service holds this playlist; loaded additionally needs a loaded track,
        // and only then do duration and position come from the service.
        if (seekBar == null) {
            return;
        }
        boolean current = isPlayingCurrentPlaylist();
        boolean loaded = current && audioService.isTrackLoaded();
        seekBar.setEnabled(current);
        seekBar.setMax(loaded ? audioService.getDuration() : 0);
        showPosition(loaded ? audioService.getCurrentPosition() : 0);
        // A negative duration is shown as 0.
        setText(R.id.time_total, TimeFormat.format(loaded ? Math.max(audioService.getDuration(), 0) : 0));
        if (loaded) {
            setTrackTitle(audioService.getNowPlayingText());
        } else if (!current || audioService.isStopped()) {
            setTrackTitle(getString(R.string.no_track));
        }
        // Preparing counts as playing, so the pause button shows while a track is still loading.
        boolean playing = current && (audioService.isPlaying() || (audioService.getState() == AudioService.PlaybackState.Preparing));
        findViewById(R.id.play).setVisibility(playing ? View.GONE : View.VISIBLE);
        findViewById(R.id.pause).setVisibility(playing ? View.VISIBLE : View.GONE);
        // Removing before posting keeps at most one progress chain running.
        seekBar.removeCallbacks(progressRunnable);
        if (current && audioService.isPlaying()) {
            seekBar.postDelayed(progressRunnable, 1000L);
        }
        // Blinking marks a pause; any other state shows the time steadily.
        if (current && audioService.isPaused()) {
            blinkTimer.start();
        } else {
            stopBlink();
        }
    }

    private void showPosition(int millis) {
        if (seekBar != null) {
            // Negative positions are clamped to 0 both on the bar and in the text, so -1 shows 0.
            seekBar.setProgress(Math.max(millis, 0));
        }
        setText(R.id.time_current, TimeFormat.format(Math.max(millis, 0)));
    }

    private void stopBlink() {
        blinkTimer.stop();
        // The time is left visible so a stop never strands it in the hidden phase.
        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void setTrackTitle(String title) {
        setText(R.id.track_title, title);
    }

    private void setText(int viewId, String text) {
        TextView view = (TextView) findViewById(viewId);
        if (view != null) {
            view.setText(text);
        }
    }

    private void tint(int viewId, int color) {
        ImageButton button = (ImageButton) findViewById(viewId);
        if (button != null) {
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    public final void onItemClick(int index) {
        // The item comes from the adapter and is checked for null; a click does nothing until the
        // service is connected.
        AudioItem item = ((PlaylistAdapter) recyclerView.getAdapter()).getItem(index);
        if ((item != null) && (audioService != null)) {
            // The clicked index becomes current before the playlist is handed over, and autoplay
            // is turned off before the play action with that index is sent.
            playlist.setCurrentIndex(index);
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoPlay(false);
            sendToAudioService(audioService.getPlayAction(), index);
            updateProgressUi();
        }
    }

    /** Starts AudioService with action; a trackIndex of -1 sends no track. */
    private void sendToAudioService(String action, int trackIndex) {
        Intent intent = new Intent(action, null, this, AudioService.class);
        // The player type goes only with a track index; pause, stop, next and previous send
        // neither.
        if (trackIndex != -1) {
            intent.putExtra(P + "extra.TRACK_INDEX", trackIndex);
            intent.putExtra(P + "extra.PLAYER_TYPE", 0);
        }
        startService(intent);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if ((id == R.id.play) && (audioService != null) && (playlist != null)) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            // A current index of -1 starts playback at the first track.
            sendToAudioService(audioService.getPlayAction(), Math.max(playlist.getCurrentIndex(), 0));
        } else if ((id == R.id.pause) && (audioService != null)) {
            sendToAudioService(audioService.getPauseAction(), -1);
        } else if ((id == R.id.prev) || (id == R.id.next)) {
            // While the service plays this playlist it moves the track; otherwise only the
            // playlist's own current index moves and the rows are redrawn.
            if (isPlayingCurrentPlaylist()) {
                sendToAudioService(id == R.id.prev ? audioService.getPreviousAction() : audioService.getNextAction(), -1);
            } else if (playlist != null) {
                if (id == R.id.prev) {
                    playlist.previous();
                } else {
                    playlist.next(Playlist.TrackAdvance.MANUAL);
                }
                recyclerView.getAdapter().notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // SEQUENTIAL switches to SHUFFLE; any other stored mode switches to SEQUENTIAL.
            boolean on = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL;
            setShuffleMode(on ? Playlist.ShuffleMode.SHUFFLE : Playlist.ShuffleMode.SEQUENTIAL,
                    on ? R.string.audio_shuffle_is_on : R.string.audio_shuffle_is_off);
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; the default branch
            // covers ALL_TRACKS.
            switch (getRepeatMode()) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, R.string.repeating_current_song);
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, R.string.repeating_all_songs);
                    break;
                default:
                    setRepeatMode(Playlist.RepeatMode.OFF, R.string.repeat_is_off);
                    break;
            }
        }
    }

    private SharedPreferences getPrefs() {
        // Private preferences holding REPEAT_MODE and PLAYLIST_MODE as enum constant names.
        return getSharedPreferences(P + "AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.RepeatMode getRepeatMode() {
        // Returns OFF when nothing has been stored yet.
        return Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // Returns SEQUENTIAL when nothing has been stored yet.
        return Playlist.ShuffleMode.valueOf(getPrefs().getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
    }

    /** toastRes 0 shows no toast. */
    private void setRepeatMode(Playlist.RepeatMode mode, int toastRes) {
        // The mode goes to the service, this playlist and preferences; commit writes before
        // returning, and updateIndicators then reads the new value back from preferences.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        getPrefs().edit().putString("REPEAT_MODE", mode.name()).commit();
        updateIndicators();
        if (toastRes != 0) {
            Toast.makeText(this, toastRes, Toast.LENGTH_SHORT).show();
        }
    }

    /** toastRes 0 shows no toast. */
    private void setShuffleMode(Playlist.ShuffleMode mode, int toastRes) {
        // Turning shuffle on reshuffles this playlist; turning it off only records the mode.
        boolean shuffle = mode == Playlist.ShuffleMode.SHUFFLE;
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (shuffle) {
                playlist.shuffle();
            }
        }
        Playlist served = (audioService != null) ? audioService.getPlaylist() : null;
        // The service's copy is changed separately only when it is a different object; after it
        // was shared in onServiceConnected, it was already changed above.
        if ((served != null) && (served != playlist)) {
            served.shuffleMode = mode;
            // The service's copy is only reshuffled if its order differs from this playlist's.
            if (shuffle && !served.hasSameOrder(playlist)) {
                served.shuffle();
            }
        }
        getPrefs().edit().putString("PLAYLIST_MODE", mode.name()).commit();
        updateIndicators();
        if (toastRes != 0) {
            Toast.makeText(this, toastRes, Toast.LENGTH_SHORT).show();
        }
    }

    private void updateIndicators() {
        // Shuffle shows the play colour when on and the inactive colour when off.
        tint(R.id.indicator_shuffle, getShuffleMode() == Playlist.ShuffleMode.SHUFFLE ? playColor : inactiveColor);
        Playlist.RepeatMode repeat = getRepeatMode();
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            // ONE_TRACK uses the repeat-one icon; OFF and ALL_TRACKS share the plain icon and
            // differ only by tint.
            repeatButton.setImageResource(repeat == Playlist.RepeatMode.ONE_TRACK ? R.drawable.ic_repeat_one_black_24dp : R.drawable.ic_repeat_black_24dp);
        }
        tint(R.id.indicator_repeat, repeat == Playlist.RepeatMode.OFF ? inactiveColor : playColor);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.audio_list_options_menu, menu);
        MenuItem share = menu.findItem(R.id.share);
        // Share is always shown in the toolbar with its own icon.
        share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        share.setIcon(R.drawable.ic_share_black_24dp);
        // The refresh item exists only for expandable playlists; progress requested before the
        // menu existed is shown now.
        if (playlistExpandable) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                expandRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(getMenuInflater(), menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The radio items are checked from preferences each time the menu opens, so they follow
        // changes made by the indicator buttons.
        menu.findItem(getShuffleMode() == Playlist.ShuffleMode.SHUFFLE ? R.id.shuffle_mode_on : R.id.shuffle_mode_off).setChecked(true);
        Playlist.RepeatMode repeat = getRepeatMode();
        menu.findItem(repeat == Playlist.RepeatMode.OFF ? R.id.repeat_mode_off
                : repeat == Playlist.RepeatMode.ONE_TRACK ? R.id.repeat_mode_single : R.id.repeat_mode_all).setChecked(true);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.refresh) {
            expandPlaylist();
        } else if (id == R.id.goto_current_track) {
            if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                recyclerView.scrollToPosition(playlist.getCurrentIndex());
            } else {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.share) {
            // Shares the service's loaded item first, otherwise this playlist's current item,
            // otherwise null, which shares the app's name.
            boolean playing = (audioService != null) && audioService.isTrackLoaded();
            share(playing ? audioService.getCurrentItem() : (playlist != null) ? playlist.getCurrentItem() : null);
        } else if ((id == R.id.shuffle_mode_off) || (id == R.id.shuffle_mode_on)) {
            setShuffleMode(id == R.id.shuffle_mode_on ? Playlist.ShuffleMode.SHUFFLE : Playlist.ShuffleMode.SEQUENTIAL, 0);
        } else if (id == R.id.repeat_mode_off) {
            setRepeatMode(Playlist.RepeatMode.OFF, 0);
        } else if (id == R.id.repeat_mode_single) {
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, 0);
        } else if (id == R.id.repeat_mode_all) {
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, 0);
        } else if ((id == R.id.stop) && (audioService != null)) {
            sendToAudioService(audioService.getStopAction(), -1);
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    private void expandRefreshAction() {
        // Without a refresh item yet, only the wish is stored for onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void collapseRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // Cleared in both cases, so a later menu creation does not show stale progress.
        startProgressWhenReady = false;
    }

    /** Shares "listening to" the item: title (artist, album, year) and its address if public. */
    private void share(AudioItem item) {
        String text;
        // The app name is looked up with the theme colour; the result is then wrapped in the
        // listening_to text like any track.
        if (item == null) {
            text = AppUtils.getAppName(this, AppUtils.getThemeColor(this));
        } else {
            StringBuilder tags = new StringBuilder();
            // Non-empty tags are joined with ", ": artist "A", empty album and year "1999" give
            // "A, 1999".
            for (String tag : new String[]{item.artist, item.album, item.year}) {
                if (!TextUtils.isEmpty(tag)) {
                    tags.append(tags.length() > 0 ? ", " : "").append(tag);
                }
            }
            // Title "Song" with those tags gives "Song (A, 1999)"; with no tags just "Song"; with
            // no title an empty string.
            text = TextUtils.isEmpty(item.title) ? "" : (tags.length() > 0) ? item.title + " (" + tags + ")" : item.title;
            // The address is appended when the title is empty or the item reports a shareable
            // address, so an untitled item shares its address alone after trim.
            if (text.isEmpty() || item.isShareableUrl()) {
                text = (text + " " + item.uri).trim();
            }
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, text));
        startActivity(intent);
    }

    /** Item ids carry the playlist index, groups the action. */
    @Override
    public final void populateContextMenu(ContextMenu menu, int index) {
        // No menu is built for an index without an item.
        AudioItem item = (playlist != null) ? playlist.getItem(index) : null;
        if (item == null) {
            return;
        }
        menu.setHeaderTitle(item.title);
        // Groups 6 (info), 1 (ringtone, only on a device with a phone), 2 (notification), 3
        // (alarm) and 4 (share) are added; each item's id is the playlist index.
        menu.add(6, index, 0, R.string.audio_context_menu_track_info);
        if (hasCellularPhone()) {
            menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
        }
        menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
        menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
        menu.add(4, index, 0, R.string.audio_context_menu_share);
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int group = menuItem.getGroupId();
        AudioItem item = (playlist != null) ? playlist.getItem(menuItem.getItemId()) : null;
        // Groups outside 1 to 6, and group 5, belong to other menus and go to the superclass.
        if ((group < 1) || (group > 6) || (group == 5)) {
            return super.onContextItemSelected(menuItem);
        }
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        } else if (group == 6) {
            pendingTrack = item;
            showDialog(3);
        } else if (group == 4) {
            share(item);
        } else {
            // Groups 1 to 3 first need the write-settings right, then storage permission; the
            // request is kept in pendingGroup and pendingIndex across both steps.
            pendingGroup = group;
            pendingIndex = menuItem.getItemId();
            if (canWriteSettings()) {
                requestSoundPermission();
            } else {
                // After the user agrees, the system settings screen for this package opens, and
                // its result returns to onActivityResult with REQUEST_WRITE_SETTINGS.
                confirm(R.string.write_settings_permission_request, () -> startActivityForResult(
                        new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, Uri.parse("package:" + getPackageName())), REQUEST_WRITE_SETTINGS));
            }
        }
        return true;
    }

    private boolean hasCellularPhone() {
        TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A device with no TelephonyManager is treated as having a phone, so the ringtone entry
        // still appears.
        return (telephony == null) || (telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private boolean canWriteSettings() {
        // Before Android M no runtime check exists, so writing settings counts as allowed.
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) || Settings.System.canWrite(this);
    }

    /** OK runs onOk; Cancel or back drops the pending sound request. */
    private void confirm(int messageRes, final Runnable onOk) {
        // Cancel and back both clear pendingGroup, which ends the pending request; pendingIndex is
        // then ignored.
        new AlertDialog.Builder(this).setMessage(messageRes)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> onOk.run())
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> pendingGroup = -1)
                .setOnCancelListener(dialog -> pendingGroup = -1)
                .show();
    }

    /** Sets the pending sound once external storage may be written, asking for it first. */
    private void requestSoundPermission() {
        final String[] permission = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // With storage permission granted the sound is set at once; otherwise a rationale is shown
        // first when the system asks for one, then permission is requested.
        if (ContextCompat.checkSelfPermission(this, permission[0]) == PackageManager.PERMISSION_GRANTED) {
            setSound(pendingIndex, pendingGroup);
        } else if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission[0])) {
            // The pending group (1 to 3) is the request code, so the result can be matched to the
            // request that asked.
            confirm(R.string.file_save_permission_request, () -> ActivityCompat.requestPermissions(this, permission, pendingGroup));
        } else {
            ActivityCompat.requestPermissions(this, permission, pendingGroup);
        }
    }

    @Override
    public void onRequestPermissionsResult(int code, String[] permissions, int[] results) {
        // Only a granted result whose code equals the pending group sets the sound, for example
        // code 2 for a notification sound; any result ends the pending request.
        if ((code == pendingGroup) && (results.length > 0) && (results[0] == PackageManager.PERMISSION_GRANTED)) {
            setSound(pendingIndex, pendingGroup);
        }
        pendingGroup = -1;
        super.onRequestPermissionsResult(code, permissions, results);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the settings screen continues to the storage permission if writing
        // settings is now allowed, and drops the request if not.
        if ((requestCode == REQUEST_WRITE_SETTINGS) && (pendingGroup != -1)) {
            if (canWriteSettings()) {
                requestSoundPermission();
            } else {
                pendingGroup = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /** Has SetRingtoneService make the track at index the sound of context menu group 1, 2 or 3. */
    private void setSound(int index, int group) {
        // The request is cleared first, so every outcome below ends it.
        pendingGroup = -1;
        AudioItem item = playlist.getItem(index);
        // The group picks both the label and the ringtone type, so group 3 gives the alarm sound
        // label and TYPE_ALARM.
        String soundName = getString(SOUND_NAMES[group]);
        if (!StorageUtils.isStorageAvailable()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundName), Toast.LENGTH_LONG).show();
        } else if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        } else if (item.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundName), Toast.LENGTH_LONG).show();
        } else {
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra(P + "SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra(P + "SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra(P + "SetRingtoneService.RINGTONE_TYPE", SOUND_TYPES[group]);
            startService(intent);
        }
    }

    /** Dialog 2 shows the track info, dialog 3 is the cancellable progress while it is looked up. */
    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 keeps its inflated view in trackInfoView for fillTrackInfoViews; OK or cancel
        // clears showingTrackInfo so a recreated screen does not show it again.
        if (id == 2) {
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, (dialog, which) -> showingTrackInfo = false)
                    .setOnCancelListener(dialog -> showingTrackInfo = false)
                    .create();
        } else if (id == 3) {
            ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.getting_track_info));
            progress.setIndeterminate(true);
            // Cancelling the progress stops the lookup, forgets it, and removes the dialog so a
            // later showDialog(3) builds a fresh one.
            progress.setOnCancelListener(dialog -> {
                if (metadataTask != null) {
                    metadataTask.cancel(true);
                }
                releaseTrackInfoTask();
                removeDialog(3);
            });
            return progress;
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            fillTrackInfoViews();
        } else if (id == 3) {
            startTrackInfo(pendingTrack);
        }
    }

    /**
     * Looks up a live stream's status page (unless it failed before) or a file's tags; the
     * lookup reports to the Audio181430_ handlers and runnables.
     */
    private void startTrackInfo(final AudioItem track) {
        // With no track the progress dialog is removed, posted so it happens after onPrepareDialog
        // returns.
        if (track == null) {
            handler.post(() -> removeDialog(3));
        } else if (track.type.isLiveStream()) {
            // A live stream whose status page failed before is shown at once with empty stream
            // info instead of being asked again.
            if (track.uri.equals(lastBad7Html)) {
                handler.post(() -> showTrackInfo(track, StreamInfo.empty()));
            } else {
                metadataTask = StreamInfoLoader.load(track.uri, new Audio181430_AudioLoadHandler(this, track));
            }
        } else {
            // Success goes to Audio181430_TrackInfoHandler; failure clears the lookup and runs
            // Audio181430_TrackInfoErrorRunnable.
            ItemCallback callback = TrackDetails.reportTo(new Audio181430_TrackInfoHandler(this, track), () -> {
                releaseTrackInfoTask();
                new Audio181430_TrackInfoErrorRunnable(this).run();
            });
            if (track.isAsset()) {
                try {
                    String folder = (playlist != null) ? playlist.folder : null;
                    AssetTask task = new AssetTask(callback);
                    // The asset path is the playlist folder joined with the track address, for
                    // example folder "music" and "a.mp3" give "music/a.mp3"; an empty folder uses
                    // the address alone.
                    task.execute(getAssets().openFd(TextUtils.isEmpty(folder) ? track.uri : folder + "/" + track.uri));
                    metadataTask = task;
                } catch (IOException e) {
                    // An asset that cannot be opened still gets an info dialog through
                    // Audio181430_TrackInfoRunnable.
                    handler.post(new Audio181430_TrackInfoRunnable(this, track));
                }
            } else {
                // Tracks that are neither live streams nor assets have their address read by
                // HttpMetadataTask.
                HttpMetadataTask task = new HttpMetadataTask(callback);
                task.execute(track.uri);
                metadataTask = task;
            }
        }
    }

    /** Shows the live stream's status (or none) in the info dialog. */
    void showTrackInfo(AudioItem track, StreamInfo si) {
        // The progress dialog and the lookup are ended before the result dialog shows.
        removeDialog(3);
        releaseTrackInfoTask();
        String lineSep = System.getProperty("line.separator");
        trackInfoTitle = track.title;
        trackInfoShoutcast = "";
        // Stream info is used only when it is not null and not, by reference, the
        // StreamInfo.empty() value.
        if ((si != null) && (si != StreamInfo.empty())) {
            if (si.getSongTitle().length() > 0) {
                // A song title is added below the track's title after a blank line.
                trackInfoTitle = track.title + lineSep + lineSep + si.getSongTitle();
            }
            // A nonzero status shows as online; the listener counts and bitrate fill one line
            // each.
            trackInfoShoutcast = getString(si.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSep
                    + getString(R.string.metadata_current_listeners, si.currentListeners, si.uniqueListeners) + lineSep
                    + getString(R.string.metadata_peak_listeners, si.peakListeners) + lineSep
                    + getString(R.string.metadata_max_listeners, si.maxListeners) + lineSep
                    + getString(R.string.metadata_bitrate, si.bitrate);
        }
        // Artist, album and year are cleared so tags from an earlier file lookup do not show for a
        // stream.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = track.description;
        // The scroll resets so a new result starts at the top.
        resetTrackInfoScroll();
        showingTrackInfo = true;
        showDialog(2);
    }

    /** The lookup is over (or dropped). */
    void releaseTrackInfoTask() {
        // Clearing pendingTrack as well means a recreated screen no longer restarts the lookup.
        metadataTask = null;
        pendingTrack = null;
    }

    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    /** Fills the info dialog's views from the trackInfo fields; an empty section is hidden. */
    void fillTrackInfoViews() {
        // Nothing happens before dialog 2 has been created.
        if (trackInfoView == null) {
            return;
        }
        ((TextView) trackInfoView.findViewById(R.id.title_text))
                .setText(TextUtils.isEmpty(trackInfoTitle) ? getString(R.string.track_has_no_title) : trackInfoTitle);
        showSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
        showSection(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
        showSection(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
        showSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
        showSection(R.id.description_heading, R.id.description_line, R.id.description_text, trackInfoDescription);
        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
        // The scroll is posted so it applies after layout, restoring the position kept across
        // recreation.
        scrollView.post(() -> scrollView.scrollTo(0, trackInfoScrollY));
    }

    private void showSection(int headingId, int lineId, int textId, String value) {
        // A null or empty value hides its heading, line and text together.
        int visibility = TextUtils.isEmpty(value) ? View.GONE : View.VISIBLE;
        trackInfoView.findViewById(headingId).setVisibility(visibility);
        trackInfoView.findViewById(lineId).setVisibility(visibility);
        TextView text = (TextView) trackInfoView.findViewById(textId);
        text.setText(value);
        text.setVisibility(visibility);
    }
}
