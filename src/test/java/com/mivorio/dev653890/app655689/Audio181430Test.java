/*
 * Tests the Audio181430 screen under Robolectric against a test-built AudioService, in the same
 * way as a user. Each test calls start() itself, so it can first stub metadata or storage state.
 * run(millis) hands AudioService the intents the screen started and keeps the rest in started. It
 * also moves the main-looper clock, which lets delayed work such as the paused-time blink run.
 * Context-menu entries are picked by their label from the menu the screen builds for a row.
 * Track-info lookups are waited for through the screen's metadataTask before assertions read its
 * track-info view.
 */
package com.mivorio.dev653890.app655689;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class Audio181430Test {
    private static final String P = "com.mivorio.dev653890.app655689.";

    /**
     * Non-AudioService intents, in the order run() found them.
     */
    private final List<Intent> started = new ArrayList<>();
    private Application app;
    private AudioService service;
    private ActivityController<Audio181430> controller;
    private Audio181430 screen;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // A 60000 ms duration, shown as "1:00", with a 10 ms preparation delay that run(100)
        // covers.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 10));
        // Every asset opened for its tags is the data source "asset".
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        service = Robolectric.buildService(AudioService.class).create().get();
        // Any bindService from the screen to AudioService connects to this test's instance.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service.onBind(new Intent()));
    }

    @After
    public void tearDown() {
        // Removes the descriptor transform so it does not carry into other tests.
        DataSource.reset();
    }

    private void start() {
        controller = Robolectric.buildActivity(Audio181430.class, new Intent(app, Audio181430.class)).setup();
        screen = controller.get();
        // Lets the bind and the first start commands settle before the test acts.
        run(100);
    }

    /** Hands AudioService the intents the screen started (keeping the others) and runs the main looper. */
    private void run(long millis) {
        // Two passes, so intents started during the first clock advance are still delivered.
        for (int pass = 0; pass < 2; pass++) {
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
                if (intent.getComponent().getClassName().equals(AudioService.class.getName())) {
                    service.onStartCommand(intent, 0, 0);
                } else {
                    started.add(intent);
                }
            }
            // Unlike a plain idle, this moves the clock by millis, so tasks posted with a delay
            // become due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        }
    }

    private View row(int index) {
        return ((RecyclerView) screen.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(index).itemView;
    }

    private AudioItem track(int index) {
        return ((PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).getItem(index);
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        run(100);
    }

    private void menu(int id) {
        // The item is passed straight to the handler, so only its id matters.
        screen.onOptionsItemSelected(new RoboMenuItem(id));
        run(100);
    }

    /** Picks an entry of a track's context menu, as a long press on its row offers it. */
    private void contextMenu(int index, int labelRes) {
        // Builds the real context menu for that row, so an entry the screen does not offer for
        // this track fails the test.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        screen.populateContextMenu(menu, index);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(screen.getString(labelRes))) {
                screen.onContextItemSelected(menu.getItem(i));
                return;
            }
        }
        fail("no context menu entry " + screen.getString(labelRes));
    }

    /** Asks for a track's info and waits for its lookup to report. */
    private void trackInfo(int index) throws Exception {
        contextMenu(index, R.string.audio_context_menu_track_info);
        // metadataTask stays null when the screen skips the lookup; otherwise get waits up to 10 s
        // and throws on a timeout or a failed lookup.
        if (screen.metadataTask != null) {
            screen.metadataTask.get(10, TimeUnit.SECONDS);
        }
        run(100);
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private String info(int id) {
        TextView view = (TextView) screen.trackInfoView.findViewById(id);
        // A hidden field reads as null, so assertNull means the screen did not show that field.
        return (view.getVisibility() == View.VISIBLE) ? view.getText().toString() : null;
    }

    @Test
    public void listsItsPlaylistAndPlaysTheTappedTrack() {
        start();
        assertEquals(4, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals("Silence Two", ((TextView) row(1).findViewById(R.id.row_title)).getText().toString());

        row(1).performClick();
        run(100);
        assertTrue(service.isPlaying());
        // The service is playing this screen's playlist at index 1, the tapped row.
        assertEquals("Audio181430/playlist_3", service.getPlaylist().id);
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertEquals("1:00", text(R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void buttonsAndStopMenuDriveTheService() {
        start();
        click(R.id.play);
        assertTrue(service.isPlaying());
        assertEquals(0, service.getPlaylist().getCurrentIndex());
        click(R.id.next);
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        click(R.id.prev);
        assertEquals(0, service.getPlaylist().getCurrentIndex());
        click(R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        menu(R.id.stop);
        assertTrue(service.isStopped());
        // Once stopped, the title falls back to the no-track text.
        assertEquals(screen.getString(R.string.no_track), text(R.id.track_title));
    }

    @Test
    public void seekingShowsTheTimeWhichBlinksWhilePaused() {
        start();
        row(0).performClick();
        run(100);
        SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
        // A user drag to 30000 ms; dividing the position by 1000 tolerates the milliseconds played
        // since.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 30000, true);
        run(100);
        assertEquals(30, service.getCurrentPosition() / 1000);
        assertEquals("0:30", text(R.id.time_current));

        click(R.id.pause);
        Set<Integer> shown = new HashSet<>();
        // Four 300 ms steps span 1200 ms; seeing both visibilities proves the time blinks without
        // tying the test to its period.
        for (int i = 0; i < 4; i++) {
            run(300);
            shown.add(screen.findViewById(R.id.time_current).getVisibility());
        }
        assertEquals(2, shown.size());
        click(R.id.play);
        // After resuming, the time stays visible.
        run(1000);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.time_current).getVisibility());
    }

    @Test
    public void shuffleAndRepeatAreRememberedAcrossARestart() {
        start();
        click(R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        // The repeat indicator's first click selects single-track repeat.
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        controller.pause().stop().destroy();

        start();
        Menu menu = shadowOf(screen).getOptionsMenu();
        screen.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
        click(R.id.indicator_repeat);
        // After the restart, clicking repeat moves from single-track repeat on to all tracks, so
        // the restored mode is the service's current one.
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
    }

    @Test
    public void sharesATrackAndWhatIsPlaying() {
        start();
        contextMenu(2, R.string.audio_context_menu_share);
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // Sharing a stream includes its URL after the title.
        assertEquals("Listening to Example radio http://example.com:8000/stream", send.getStringExtra(Intent.EXTRA_TEXT));

        row(0).performClick();
        run(100);
        menu(R.id.share);
        // The options-menu share names the playing track, here track 0.
        assertEquals("Listening to Silence One", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void refreshHasItsManagerBuildAndSaveThePlaylistAgain() {
        start();
        menu(R.id.refresh);
        // Refresh sends an EXPAND action to the playlist manager, named with the manager's prefix.
        Intent expand = started.get(started.size() - 1);
        assertEquals(Audio181430_PlaylistManager.getPrefix() + "action.EXPAND", expand.getAction());

        // The test runs the expansion on the calling thread by invoking onHandleIntent on a
        // freshly built manager.
        Robolectric.buildService(Audio181430_PlaylistManager.class).create().get().onHandleIntent(expand);
        run(100);
        Playlist expanded = Audio181430_PlaylistManager.getLoadedPlaylist();
        assertEquals("Audio181430/playlist_3", expanded.id);
        assertEquals(expanded.getItem(2), track(2));
        // Expansion also writes the playlist to this file in the app's files directory.
        assertTrue(new File(app.getFilesDir(), "Audio181430_playlist.json").exists());
    }

    @Test
    public void trackInfoShowsALiveStreamsStatusPage() throws Exception {
        try (TestHttpServer server = new TestHttpServer()) {
            // The asserts below map the fields as 5 listeners, 12 peak, 100 maximum, 4 unique and
            // a 128 kbps bitrate, with the song last.
            server.serve("/7.html", "text/html", "<html><body>5,1,12,100,4,128,Band - Song</body></html>");
            start();
            track(2).uri = server.url("/stream");
            trackInfo(2);
        }
        // Station title, blank line, current song.
        assertEquals("Example radio\n\nBand - Song", info(R.id.title_text));
        assertEquals("Online\nListeners: 5 (4 unique)\nPeak listeners: 12\nMaximum listeners: 100\nBitrate: 128 kbps",
                info(R.id.shoutcast_text));
        // A stream has no artist, so that field stays hidden.
        assertNull(info(R.id.artist_text));
        assertEquals("A live stream.", info(R.id.description_text));
    }

    @Test
    public void aStreamWhoseStatusPageFailsIsShownBareAndNotAskedAgain() throws Exception {
        try (TestHttpServer server = new TestHttpServer()) {
            // A body without the comma list counts as a failed status page.
            server.serve("/7.html", "text/html", "<html><body>Not a status page</body></html>");
            start();
            track(2).uri = server.url("/stream");
            trackInfo(2);
            // The screen remembers the stream whose status page failed.
            assertEquals(track(2).uri, screen.lastBad7Html);
            assertEquals("Example radio", info(R.id.title_text));
            assertNull(info(R.id.shoutcast_text));

            // Cleared so that the title checked below has to come from the second request.
            screen.trackInfoTitle = null;
            contextMenu(2, R.string.audio_context_menu_track_info);
            // For the remembered stream no lookup is started, and the bare title is shown again.
            assertNull(screen.metadataTask);
            run(100);
            assertEquals("Example radio", info(R.id.title_text));
        }
    }

    @Test
    public void trackInfoShowsAnAssetsTags() throws Exception {
        // Stubbed under "asset", the source every asset descriptor maps to, so the tags apply to
        // whichever asset the screen opens.
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Nobody");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ALBUM, "Quiet");
        start();
        trackInfo(0);
        assertEquals("Silence One", info(R.id.title_text));
        assertEquals("Nobody", info(R.id.artist_text));
        assertEquals("Quiet", info(R.id.album_text));
        // No year was stubbed, so the year field stays hidden.
        assertNull(info(R.id.year_text));
        assertEquals("Half a second of silence, shipped with the app.", info(R.id.description_text));
    }

    @Test
    public void unreadableTagsShowTheFailureToast() throws Exception {
        // Every asset read throws, so the lookup fails and the screen shows a toast instead of the
        // info view.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("asset"), new IllegalArgumentException("unreadable"));
        start();
        trackInfo(1);
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertFalse(screen.showingTrackInfo);
    }

    @Test
    public void soundsAskForStorageThenGoToSetRingtoneService() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        start();
        // Asking for track 1 as the alarm sound requests storage access with request code 3.
        contextMenu(1, R.string.audio_context_menu_alarm_sound);
        assertEquals(3, shadowOf(screen).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Delivers the grant as the system would, which sends the track to SetRingtoneService.
        screen.onRequestPermissionsResult(3, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        run(100);
        Intent set = started.get(started.size() - 1);
        assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
        assertEquals(RingtoneManager.TYPE_ALARM, set.getIntExtra(P + "SetRingtoneService.RINGTONE_TYPE", 0));
        // The item extra carries the chosen track, row 1.
        assertEquals("Silence Two", ((AudioItem) set.getParcelableExtra(P + "SetRingtoneService.AUDIO_ITEM")).title);

        // A live stream cannot become a notification sound; the screen answers with a toast.
        contextMenu(2, R.string.audio_context_menu_notification_sound);
        assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.notification_sound)),
                ShadowToast.getTextOfLatestToast());
    }
}
