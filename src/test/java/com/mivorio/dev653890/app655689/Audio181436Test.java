/*
 * Exercises the Audio181436 screen, launched with an explicit intent, against one real
 * AudioService and its playlist manager under Robolectric. Every media source reports a 90000 ms
 * duration, and binds to AudioService return the created instance. run drains the recorded service
 * starts: AudioService's go to that instance, the playlist manager's are handled at once by a
 * fresh Audio181436_PlaylistManager on the test thread, and the rest are kept in otherServices;
 * then the main looper's clock is advanced. Tests cover playback controls, the paused-time blink,
 * carry-over of repeat and shuffle, sharing, a playlist refresh, the properties dialog for asset,
 * stream and failing sources, and a ringtone request.
 */
package com.mivorio.dev653890.app655689;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class Audio181436Test {
    /**
     * Package prefix of the app's intent actions and extra keys.
     */
    private static final String P = "com.mivorio.dev653890.app655689.";

    /**
     * Starts for services that run() does not handle, in order; tests read the newest one.
     */
    private final List<Intent> otherServices = new ArrayList<>();
    private Application app;
    private AudioService service;
    /**
     * The screen of the latest start(); every helper acts on it.
     */
    private Audio181436 screen;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // A 90000 ms duration for every source, shown as the total 1:30 and used as the seek
        // range.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(90000, 10));
        service = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                service.onBind(new Intent()));
    }

    private void start() {
        // An explicit intent, so the screen starts as if launched by one; setup() takes it through
        // create, start and resume.
        screen = Robolectric.buildActivity(Audio181436.class, new Intent(app, Audio181436.class)).setup().get();
        run(100);
    }

    /** Hands AudioService and the playlist manager what the screen started, then runs the main looper for ms. */
    private void run(long ms) {
        Intent started;
        // Each call pops one recorded start, so the loop also takes starts made while a request is
        // being handled.
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            String target = started.getComponent().getClassName();
            if (target.equals(AudioService.class.getName())) {
                service.onStartCommand(started, 0, 0);
            } else if (target.equals(Audio181436_PlaylistManager.class.getName())) {
                // Each manager request gets its own service built with that intent, and
                // onHandleIntent runs synchronously here, so its work is done before the loop goes
                // on.
                Robolectric.buildIntentService(Audio181436_PlaylistManager.class, started).create().get().onHandleIntent(started);
            } else {
                otherServices.add(started);
            }
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private RecyclerView list() {
        return screen.findViewById(R.id.recycler);
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        run(100);
    }

    /** Long-presses the row for its context menu and selects the entry of the group. */
    private void select(int group, int index) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        // Rows that are not laid out have no holder and fail here with NullPointerException; the
        // stream test scrolls to row 3 before selecting it.
        list().findViewHolderForAdapterPosition(index).itemView.createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getGroupId() == group) {
                screen.onContextItemSelected(item);
                run(100);
                return;
            }
        }
        throw new AssertionError("no context entry of group " + group);
    }

    private void awaitInfo() throws Exception {
        // The screen's running lookup; a null task skips the wait.
        MetadataTask task = screen.metadataTask;
        if (task != null) {
            // Up to 10 seconds for the background work; only the following run(100) runs what it
            // posted back to the main thread.
            task.get(10, TimeUnit.SECONDS);
        }
        run(100);
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void startedByAnIntentListsItsTracksAndPlaysTheTappedOne() {
        start();
        // Row 2 is the remote example file; tapping it loads this screen's playlist_5 into the
        // service and plays that item.
        assertEquals(4, list().getAdapter().getItemCount());
        list().findViewHolderForAdapterPosition(2).itemView.performClick();
        run(100);
        assertTrue(service.isPlaying());
        assertEquals("Audio181436/playlist_5", service.getPlaylist().id);
        assertEquals("http://example.com/audio/remote.wav", service.getCurrentItem().uri);
        assertEquals("Example file", text(R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void timeBlinksWhilePaused() {
        start();
        click(R.id.play);
        click(R.id.pause);
        View time = screen.findViewById(R.id.time_current);
        // Pausing shows the play button again, and the sampled time view then alternates every 500
        // ms step.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        run(500);
        assertEquals(View.INVISIBLE, time.getVisibility());
        run(500);
        assertEquals(View.VISIBLE, time.getVisibility());
        // Playing again ends the blink: after 1500 ms more the view is still visible.
        click(R.id.play);
        run(1500);
        assertEquals(View.VISIBLE, time.getVisibility());
        assertTrue(service.isPlaying());
    }

    @Test
    public void nextPreviousStopAndSeek() {
        start();
        click(R.id.play);
        click(R.id.next);
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        click(R.id.prev);
        assertEquals(0, service.getPlaylist().getCurrentIndex());
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // 90000 ms prints as 1:30; a drag to 61000 ms is 61 s, shown as 1:01.
        assertEquals("1:30", text(R.id.time_total));
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 61000, true);
        run(10);
        // >= because playback may have moved on during the 10 ms run.
        assertTrue(service.getCurrentPosition() >= 61000);
        assertEquals("1:01", text(R.id.time_current));
        shadowOf(screen).clickMenuItem(R.id.stop);
        run(100);
        assertTrue(service.isStopped());
        // Stopping clears the header to No track.
        assertEquals("No track", text(R.id.track_title));
    }

    @Test
    public void repeatAndShuffleAreRememberedByTheNextScreen() {
        start();
        // Two repeat clicks on a fresh service reach ALL_TRACKS; shuffle is switched on through
        // the options menu instead of the indicator.
        click(R.id.indicator_repeat);
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());

        // A second screen on the same service: one more repeat click turns repeat off and the
        // shuffle indicator turns shuffle off, so both modes carried over.
        start();
        click(R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sharesWhatPlaysAndOneTrack() {
        start();
        click(R.id.play);
        shadowOf(screen).clickMenuItem(R.id.share);
        // With track 0 playing the share names Hush One; group 4 on row 2 then shares that row
        // along with its address.
        assertEquals("Listening to Hush One", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        select(4, 2);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Example file http://example.com/audio/remote.wav", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void refreshExpandsTheListThroughItsManager() {
        start();
        // The playlist object before the refresh, which the refresh must replace.
        Playlist before = service.getPlaylist();
        // Refresh goes through the playlist manager that run(100) executes; afterwards the service
        // holds a new playlist object with the same id and four rows, and a JSON file named after
        // the screen sits in the app's files directory.
        shadowOf(screen).clickMenuItem(R.id.refresh);
        run(100);
        assertNotSame(before, service.getPlaylist());
        assertEquals("Audio181436/playlist_5", service.getPlaylist().id);
        assertEquals(4, list().getAdapter().getItemCount());
        assertTrue(new File(app.getFilesDir(), "Audio181436_playlist.json").exists());
    }

    /** Asset tags reach the properties dialog through TrackInfoHandler; playback pauses while it shows. */
    @Test
    public void propertiesDialogShowsAnAssetsTagsAndPausesPlayback() throws Exception {
        // Maps any file descriptor and offset to "asset@" followed by the offset, so an asset
        // opened by descriptor matches a source built from that string.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // Built from the start offset of audio181436_silence_2.wav, so the tags below answer a
        // lookup of that asset by descriptor.
        DataSource tagged = DataSource.toDataSource("asset@" + app.getAssets().openFd("audio181436_silence_2.wav").getStartOffset());
        ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_TITLE, "Quiet Song");
        ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Nobody");
        ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Blank Pages");
        // The tags are registered before start, so they are in place for the first lookup.
        start();
        click(R.id.play);
        // Group 6 on row 1 asks for the properties of that asset track while track 0 plays.
        select(6, 1);
        awaitInfo();
        run(100);
        // Playback is paused while the dialog shows.
        assertTrue(service.isPaused());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("audio181436_silence_2.wav", text(dialog, R.id.properties_url));
        assertEquals("Quiet Song", text(dialog, R.id.properties_title));
        assertEquals("Nobody", text(dialog, R.id.properties_artist));
        assertEquals("Blank Pages", text(dialog, R.id.properties_album));
        // Genre was not registered, so its field reads empty.
        assertEquals("", text(dialog, R.id.properties_genre));
        // The name field holds Hush Two, which none of the registered tags supply.
        assertEquals("Hush Two", text(dialog, R.id.properties_name));
    }

    @Test
    public void liveStreamPropertiesShowItsSongAndAFailedStatusPageSetsStatusMessage() throws Exception {
        start();
        AudioItem stream = ((PlaylistAdapter) list().getAdapter()).getItem(3);
        // Two loopback servers: one serves a status page, the other has no pages, so the same
        // request fails there.
        try (TestHttpServer server = new TestHttpServer(); TestHttpServer broken = new TestHttpServer()) {
            // A comma-separated status line whose last field, Live Song, is what the dialog shows
            // as the title.
            server.serve("/7.html", "text/html", "<html><body>3,1,5,50,2,64,Live Song</body></html>");
            // Only the stream's address is set; the status page is found on that same server.
            stream.uri = server.url("/stream");
            // Scrolls row 3 into view and lays it out, so select can reach its holder.
            list().scrollToPosition(3);
            run(100);
            select(6, 3);
            awaitInfo();
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertEquals("Live Song", text(dialog, R.id.properties_title));
            assertEquals("Example radio", text(dialog, R.id.properties_name));
            // lastBad7Html stays null after a page that was read.
            assertNull(screen.lastBad7Html);

            stream.uri = broken.url("/stream");
            select(6, 3);
            awaitInfo();
            // A failed status page records the stream's address in lastBad7Html and leaves the
            // title empty.
            assertEquals(stream.uri, screen.lastBad7Html);
            assertEquals("", text(ShadowDialog.getLatestDialog(), R.id.properties_title));
        }
    }

    @Test
    public void unreadableInfoShowsTheFailureToast() throws Exception {
        // Registered for row 2's address with an empty header map before start; the lookup of that
        // source fails, and the screen shows its failure toast.
        ShadowMediaMetadataRetriever.addException(
                DataSource.toDataSource("http://example.com/audio/remote.wav", new HashMap<String, String>()),
                new IllegalArgumentException("unreadable"));
        start();
        select(6, 2);
        awaitInfo();
        assertEquals("Unable to get the track info", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void notificationSoundGoesToTheRingtoneService() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Granted up front, so the test never has to answer a permission request.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        start();
        // Group 2 on row 0; the run(100) inside select moves the resulting start into
        // otherServices.
        select(2, 0);
        Intent set = otherServices.get(otherServices.size() - 1);
        assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
        // Type 2 and the item of row 0, whose address is the bundled audio181436_silence_1.wav.
        assertEquals(2, set.getIntExtra(P + "SetRingtoneService.RINGTONE_TYPE", -1));
        assertEquals("audio181436_silence_1.wav", ((AudioItem) set.getParcelableExtra(P + "SetRingtoneService.AUDIO_ITEM")).uri);
    }
}
