/*
 * Drives AudioService under Robolectric the way the screens do. setUp binds the service and keeps
 * it; each test hands it a Playlist, then feeds play, pause, next, previous and stop intents
 * straight into onStartCommand and runs the main looper so that posted work and local broadcasts
 * finish. A local receiver appends every state, position, now-playing-text, track-change and error
 * broadcast to a shared list, and assertions read the latest broadcast of one kind.
 * ShadowMediaPlayer reports a 5000 ms duration for every source and makes STREAM fail with
 * IOException, so error and retry paths run without a network.
 */
package com.mivorio.dev653890.app655689;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Prefix that every action, extra and broadcast name in these tests is built from by
     * concatenation.
     */
    private static final String P = "com.mivorio.dev653890.app655689.";
    /**
     * Duration in milliseconds that the shadow player reports for every source; the end-of-track
     * test idles 100 ms past it so that a track completes.
     */
    private static final int DURATION = 5000;
    /**
     * setUp registers an IOException for this address, so setting it as a data source always
     * fails.
     */
    private static final String STREAM = "http://127.0.0.1:9/failing-stream";

    /**
     * Filled in arrival order by the receiver registered in setUp; last() scans it for the newest
     * match.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private Context context;
    private AudioService service;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // MediaInfo takes a duration and a preparation delay, so every source prepares at once and
        // lasts DURATION.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(DURATION, 0));
        ShadowMediaPlayer.addException(DataSource.toDataSource(STREAM), new IOException("unreachable"));
        IntentFilter filter = new IntentFilter();
        for (String name : new String[]{"STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction(P + "broadcast." + name);
        }
        // LocalBroadcastManager matches an intent's categories against the filter, so broadcasts
        // carrying CATEGORY_DEFAULT reach this receiver only because the filter lists it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        // Bound as the screens bind: START action, the binder's serviceRef gives the service.
        Intent bind = new Intent(P + "audio.action.START", null, context, AudioService.class);
        // onBind is called on the created and bound service to get the same binder a screen would
        // receive.
        ServiceBinder binder = (ServiceBinder) Robolectric.buildService(AudioService.class, bind).create().bind().get().onBind(bind);
        service = (AudioService) binder.serviceRef.get();
    }

    /**
     * Gives track i the title "Track i" and every track the same type, with no descriptions; for
     * two files the titles are "Track 0" and "Track 1", which the error messages later quote.
     */
    private static Playlist playlist(String id, String[] files, String types) {
        String[] titles = new String[files.length];
        String[] kinds = new String[files.length];
        for (int i = 0; i < files.length; i++) {
            titles[i] = "Track " + i;
            kinds[i] = types;
        }
        return new Playlist.PlaylistBuilder(id, "Test").addTracks(files, titles, new String[0], kinds).build();
    }

    private static Playlist assets() {
        return playlist("Audio181416/playlist_0", new String[]{"audio181416_silence_1.wav", "audio181416_silence_2.wav"}, "ASSET");
    }

    /** Sends an action as the screens do (startService of the service's own action) and runs the looper. */
    private void send(String action, int index) {
        // The TRACK_INDEX extra is added only for an index of 0 or more, so -1 sends the action
        // with no index, as the pause, next, previous and stop buttons do.
        Intent intent = new Intent(action, null, context, AudioService.class);
        if (index >= 0) {
            intent.putExtra(P + "extra.TRACK_INDEX", index);
        }
        intent.putExtra(P + "extra.PLAYER_TYPE", 0);
        // Called directly with start id 1, so the intent is handled at once and idle() then runs
        // whatever it posted.
        service.onStartCommand(intent, 0, 1);
        idle();
    }

    private static void assertNear(int expected, int actual) {
        // Accepts values from expected up to but not including expected + 500; for 3000 that is
        // 3000 to 3499.
        assertTrue("expected about " + expected + " but was " + actual, actual >= expected && actual < expected + 500);
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The loop keeps overwriting found, so the newest matching broadcast wins; null means none
     * arrived since the last clear.
     */
    private Intent last(String name) {
        Intent found = null;
        for (Intent intent : broadcasts) {
            if ((P + "broadcast." + name).equals(intent.getAction())) {
                found = intent;
            }
        }
        return found;
    }

    private String lastState() {
        // Throws NullPointerException if no STATE_CHANGED has been received yet.
        return last("STATE_CHANGED").getStringExtra(P + "extra.STATE");
    }

    @Test
    public void playsPausesResumesSeeksSkipsAndStops() {
        Playlist playlist = assets();
        service.setPlaylist(playlist);
        send(service.getPlayAction(), 0);
        assertEquals("Playing", lastState());
        assertTrue(last("STATE_CHANGED").hasExtra(P + "extra.PLAYER_TYPE"));
        assertTrue(service.isPlaying() && service.isTrackLoaded());
        assertEquals(DURATION, service.getDuration());
        assertEquals("Track 0", last("NOW_PLAYING_TEXT_CHANGED").getStringExtra(P + "extra.NOW_PLAYING_TEXT"));
        assertEquals("Track 0", service.getNowPlayingText());
        assertNotNull(last("TRACK_CHANGED"));
        assertSame(playlist.getItem(0), service.getCurrentItem());
        assertEquals(AudioService.PlaybackState.Playing, playlist.state);

        // An index of -1 sends pause without TRACK_INDEX.
        send(service.getPauseAction(), -1);
        assertEquals("Paused", lastState());
        assertTrue(service.isPaused());
        // Clearing here lets the next step prove that resuming sends no TRACK_CHANGED.
        broadcasts.clear();
        // The play button sends the playlist's current index: the paused track resumes.
        send(service.getPlayAction(), playlist.getCurrentIndex());
        assertEquals("Playing", lastState());
        assertEquals(null, last("TRACK_CHANGED"));

        // seekTo is called directly rather than through an intent, so the looper must run before
        // its POSITION_CHANGED is seen.
        service.seekTo(3000);
        idle();
        // The track plays on while the looper runs, so the position may have moved a little past 3000.
        assertNear(3000, last("POSITION_CHANGED").getIntExtra(P + "extra.SEEK_POSITION", -1));
        assertNear(3000, service.getCurrentPosition());

        // From track 0 next moves to 1, and previous then brings track 0 back.
        send(service.getNextAction(), -1);
        assertEquals(1, playlist.getCurrentIndex());
        assertSame(playlist.getItem(1), service.getCurrentItem());
        assertEquals("Playing", lastState());
        send(service.getPreviousAction(), -1);
        assertSame(playlist.getItem(0), service.getCurrentItem());

        send(service.getStopAction(), -1);
        assertEquals("Stopped", lastState());
        assertTrue(service.isStopped());
        assertFalse(service.isTrackLoaded());
        // A stopped service with no track loaded reports -1 as its duration.
        assertEquals(-1, service.getDuration());
    }

    @Test
    public void endOfTrackFollowsRepeatMode() {
        Playlist playlist = assets();
        service.setPlaylist(playlist);
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send(service.getPlayAction(), 1);
        broadcasts.clear();
        // Advancing the clock 5100 ms lets track 1 reach its 5000 ms end; ONE_TRACK replays it, so
        // TRACK_CHANGED is sent yet the index stays 1.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(DURATION + 100));
        assertNotNull(last("TRACK_CHANGED"));
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals("Playing", lastState());

        // Set while track 1 replays, so its next end stops playback and clears the current index
        // to -1.
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(DURATION + 100));
        assertEquals("Stopped", lastState());
        assertEquals(-1, playlist.getCurrentIndex());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // Starting at index 1, the last of two tracks, lets ALL_TRACKS show its wrap back to index
        // 0.
        send(service.getPlayAction(), 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(DURATION + 100));
        assertEquals(0, playlist.getCurrentIndex());
        assertEquals("Playing", lastState());
    }

    @Test
    public void failingTracksAreReportedByError() {
        // A missing asset fails at once; a stream is tried again before it is reported.
        Playlist playlist = playlist("broken", new String[]{"no_such_file.wav", STREAM}, "ASSET");
        service.setPlaylist(playlist);
        send(service.getPlayAction(), 0);
        // The message quotes the failing track's title, here "Track 0".
        assertEquals("Unable to play Track 0", last("ERROR").getStringExtra(P + "extra.ERROR_MESSAGE"));
        assertEquals("Stopped", lastState());

        // One REMOTE track at STREAM; the playlist id is the same address.
        service.setPlaylist(playlist(STREAM, new String[]{STREAM}, "REMOTE"));
        broadcasts.clear();
        send(service.getPlayAction(), 0);
        // The three retries are counted before ERROR is sent and the service stops.
        assertEquals(3, service.retryCount);
        assertEquals("Unable to play Track 0", last("ERROR").getStringExtra(P + "extra.ERROR_MESSAGE"));
        assertTrue(service.isStopped());
    }

    @Test
    public void playByPlaylistIdLoadsThroughTheManager() {
        String prefix = Audio181416_PlaylistManager.getActionPrefix();
        Intent load = Audio181416_PlaylistManager.createLoadIntent(context, "Audio181416_playlist.json");
        // The service does not hold playlist "Audio181416/playlist_0", so this intent also carries
        // the manager's prefix, the title to show while waiting and a PendingIntent that asks the
        // manager to load the file.
        Intent play = new Intent(service.getPlayAction(), null, context, AudioService.class)
                .putExtra(P + "extra.TRACK_INDEX", 1)
                .putExtra(P + "extra.PLAYLIST_ID", "Audio181416/playlist_0")
                .putExtra(P + "extra.PLAYLIST_MANAGER_PREFIX", prefix)
                .putExtra(P + "extra.TITLE", "Track 1")
                .putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, 1, load, 0));
        service.onStartCommand(play, 0, 1);
        idle();
        // The next started service is the manager's LOAD intent, sent through the PendingIntent.
        assertEquals(load.getAction(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getAction());
        // The TITLE extra is shown before any playlist has arrived.
        assertEquals("Track 1", service.getNowPlayingText());

        Playlist loaded = assets();
        // Delivering the playlist through the static callback makes the service adopt it and play
        // the requested index 1.
        AudioService.onPlaylistLoaded(loaded);
        idle();
        assertSame(loaded, service.getPlaylist());
        assertSame(loaded.getItem(1), service.getCurrentItem());
        assertTrue(service.isPlaying());

        // A user action (setAutoPlay(false)) drops a waiting request: the playlist comes, nothing plays.
        Playlist other = playlist("other", new String[]{"audio181416_silence_1.wav"}, "ASSET");
        // putExtra changes the play intent in place, so from here on it asks for playlist "other".
        service.onStartCommand(play.putExtra(P + "extra.PLAYLIST_ID", "other"), 0, 2);
        service.setAutoPlay(false);
        AudioService.onPlaylistLoaded(other);
        idle();
        assertSame(loaded, service.getPlaylist());

        // A playlist the manager cannot load is reported by ERROR.
        service.onStartCommand(play, 0, 3);
        // play still asks for "other", and the manager's NOT_LOADED broadcast is sent with its own
        // prefix and the default category.
        LocalBroadcastManager.getInstance(context).sendBroadcast(
                new Intent(prefix + "broadcast.PLAYLIST_NOT_LOADED").addCategory(Intent.CATEGORY_DEFAULT));
        idle();
        assertEquals("Unable to load the playlist", last("ERROR").getStringExtra(P + "extra.ERROR_MESSAGE"));
    }

    @Test
    public void reloadedPlaylistKeepsTheCurrentTrack() {
        Playlist playlist = assets();
        service.setPlaylist(playlist);
        send(service.getPlayAction(), 1);
        Playlist reloaded = assets();
        // A new object with the same id and tracks; the service moves its current index 1 and
        // Playing state onto it.
        AudioService.onPlaylistExpanded(reloaded);
        idle();
        assertSame(reloaded, service.getPlaylist());
        assertEquals(1, reloaded.getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Playing, reloaded.state);
    }
}
