/*
 * Drives the Audio181433 screen under Robolectric against one real AudioService instance, covering
 * playback controls, the paused-time blink, seeking, repeat and shuffle, sharing, track info, and
 * the ringtone and cache actions. setUp creates the service and makes any bind to AudioService
 * return its binder, so the screen and the assertions see the same player. Robolectric only
 * records started services, so run drains that queue after each action: AudioService's intents are
 * fed to the same instance, the rest are kept in otherServices, and then the main looper's clock
 * is advanced. Helpers click views, pick context-menu entries of a row and wait for the background
 * info lookup.
 */
package com.mivorio.dev653890.app655689;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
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

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class Audio181433Test {
    /**
     * Package prefix the app puts in front of its intent actions and extra keys, e.g. P +
     * "extra.FROM_URI".
     */
    private static final String P = "com.mivorio.dev653890.app655689.";

    /**
     * Start requests for services other than AudioService, in arrival order; tests read the last
     * entry to see what an action launched. It is never cleared, so it spans every screen a test
     * starts.
     */
    private final List<Intent> otherServices = new ArrayList<>();
    private Application app;
    private AudioService service;
    /**
     * The screen of the latest start(); all helpers act on it, so a second start() leaves the
     * first screen out of their reach.
     */
    private Audio181433 screen;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Every data source reports a 60000 ms duration with a 10 ms preparation delay, so any
        // track can be prepared and the seek bar's maximum comes out as 60000.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 10));
        // Created but not started by Robolectric; run() delivers its start intents by hand.
        service = Robolectric.buildService(AudioService.class).create().get();
        // Binding to AudioService returns this instance's binder, so the screen controls the very
        // player the assertions query.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                service.onBind(new Intent()));
    }

    private Audio181433 start() {
        // setup() takes the activity through create, start and resume and makes it visible;
        // run(100) then delivers any service starts made along the way.
        screen = Robolectric.buildActivity(Audio181433.class).setup().get();
        run(100);
        return screen;
    }

    /** Hands AudioService what the screen started (keeping the other services' intents), then runs the main looper for ms. */
    private void run(long ms) {
        Intent started;
        // Drains every recorded start, including those queued before this call; a start made while
        // onStartCommand runs here is taken by the same loop.
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            if (started.getComponent().getClassName().equals(AudioService.class.getName())) {
                service.onStartCommand(started, 0, 0);
            } else {
                otherServices.add(started);
            }
        }
        // Advancing the paused main looper's clock runs everything posted to fire within ms, such
        // as delayed updates the screen schedules; run(0) only runs what is already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private View row(int index) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // A holder exists only for rows the RecyclerView has laid out; for any other row this is
        // null and the call throws NullPointerException.
        return list.findViewHolderForAdapterPosition(index).itemView;
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        run(100);
    }

    /** Long-presses the row for its context menu and selects the entry of the group. */
    private void select(int group, int index) {
        // A standalone menu: filling it through the row's createContextMenu runs the same
        // context-menu setup a long press would, with no real gesture.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(index).createContextMenu(menu);
        // Takes the first entry whose group matches; index only picks the row, and the entry's id
        // is whatever the screen assigned.
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getGroupId() == group) {
                screen.onContextItemSelected(item);
                run(100);
                return;
            }
        }
        // Reached when the row's menu has no entry of that group.
        throw new AssertionError("no context entry of group " + group);
    }

    /** Waits for the running info lookup, if it has not reported yet, and lets it report. */
    private void awaitInfo() throws Exception {
        // The screen's running lookup; a null task skips the wait.
        MetadataTask task = screen.pendingTask;
        if (task != null) {
            // Blocks up to 10 seconds on the background work, and a slower lookup fails the test
            // with a TimeoutException. Waiting first matters: whatever the lookup posts back to
            // the main thread only runs in the following run(100).
            task.get(10, TimeUnit.SECONDS);
        }
        run(100);
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void listsItsTracksAndPlaysTheTappedOne() {
        start();
        RecyclerView list = screen.findViewById(R.id.recycler);
        // The screen supplies its four tracks itself; no playlist is handed in.
        assertEquals(4, list.getAdapter().getItemCount());
        // Tapping row 1 must start that exact index, not the first track, and the header and
        // play/pause buttons follow the service.
        row(1).performClick();
        run(100);
        assertTrue(service.isPlaying());
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertEquals("Still Two", text(R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void timeBlinksWhilePausedAndStaysWhenPlayingAgain() {
        start();
        click(R.id.play);
        click(R.id.pause);
        assertTrue(service.isPaused());
        View time = screen.findViewById(R.id.time_current);
        // click(pause) already ran the clock 100 ms, so the samples fall at 600, 1100 and 1600 ms
        // after pausing, and the time view alternates between them.
        run(500);
        assertEquals(View.INVISIBLE, time.getVisibility());
        run(500);
        assertEquals(View.VISIBLE, time.getVisibility());
        run(500);
        assertEquals(View.INVISIBLE, time.getVisibility());

        // Playing again must show the view at once and end the alternation: after a further 1000
        // ms it is still visible.
        click(R.id.play);
        assertTrue(service.isPlaying());
        assertEquals(View.VISIBLE, time.getVisibility());
        run(1000);
        assertEquals(View.VISIBLE, time.getVisibility());
    }

    @Test
    public void nextPreviousAndStopDriveTheService() {
        start();
        click(R.id.play);
        // Play on a fresh screen starts index 0; next and prev then move one track each way.
        assertEquals(0, service.getPlaylist().getCurrentIndex());
        click(R.id.next);
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertEquals("Still Two", text(R.id.track_title));
        click(R.id.prev);
        assertEquals(0, service.getPlaylist().getCurrentIndex());
        // Stop is an options-menu entry, not a button; afterwards play shows again and the elapsed
        // time reads 0:00.
        shadowOf(screen).clickMenuItem(R.id.stop);
        run(100);
        assertTrue(service.isStopped());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void draggingTheSeekBarSeeks() {
        start();
        click(R.id.play);
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        assertEquals(60000, seekBar.getMax());
        // Calls the listener as a user drag would (fromUser true), to 42000 ms; 42000 ms is 42 s,
        // shown as 0:42.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 42000, true);
        run(10);
        // >= because playback may already have moved past the seek point during the 10 ms run.
        assertTrue(service.getCurrentPosition() >= 42000);
        assertEquals("0:42", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatAreRememberedByTheNextScreen() {
        start();
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());

        // A second screen on the same service: its first repeat click goes from ONE_TRACK to
        // repeating all songs, and its shuffle click turns shuffle off, so both modes carried over
        // to the new screen.
        start();
        click(R.id.indicator_repeat);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sharesWhatPlaysAndOneTrack() {
        start();
        click(R.id.play);
        // With track 0 playing, the options-menu share sends ACTION_SEND naming the current
        // track's title.
        shadowOf(screen).clickMenuItem(R.id.share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Still One", share.getStringExtra(Intent.EXTRA_TEXT));

        // The group 4 context entry on row 2 shares that row instead, adding its address after the
        // title.
        select(4, 2);
        share = shadowOf(screen).getNextStartedActivity();
        assertEquals("Listening to Example download http://example.com/audio/tagged.wav",
                share.getStringExtra(Intent.EXTRA_TEXT));
    }

    /**
     * The remote track's tags are read from its address: shown in the dialog, or the failure toast.
     * Under Robolectric the platform's tag reader is ShadowMediaMetadataRetriever: it gives the tags
     * registered for the address (a loopback server's) rather than reading the file.
     */
    @Test
    public void trackInfoOfTheRemoteFileComesFromItsAddress() throws Exception {
        start();
        // Row 2's item is repointed at the loopback server after the list was built; the dialog
        // showing the tags keyed by the new address shows that the lookup uses it.
        AudioItem remote = ((PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).getItem(2);
        try (TestHttpServer server = new TestHttpServer()) {
            remote.uri = server.url("/tagged.wav");
            // The tags are keyed by the address with an empty header map, and only a lookup for
            // that same source finds them.
            DataSource source = DataSource.toDataSource(remote.uri, new HashMap<String, String>());
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tagged Song");
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Testers");
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
            select(6, 2);
            awaitInfo();
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            assertEquals("Tagged Song", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
            assertEquals("The Testers", ((TextView) dialog.findViewById(R.id.artist_text)).getText().toString());
            // No album tag was registered, so the album line is hidden.
            assertEquals(View.GONE, dialog.findViewById(R.id.album_text).getVisibility());
            // The description text is none of the registered tags.
            assertEquals("A file on a web server.", ((TextView) dialog.findViewById(R.id.description_text)).getText().toString());
            dialog.dismiss();

            remote.uri = server.url("/missing.wav");
            // A new path gives a new source key, and the exception registered for it makes the
            // lookup fail, which the screen reports with a toast.
            ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(remote.uri, new HashMap<String, String>()),
                    new IllegalArgumentException("no such file"));
            select(6, 2);
            awaitInfo();
            assertEquals("Unable to get the track info", ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void alarmSoundAsksForStorageThenStartsTheRingtoneService() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        start();
        select(3, 1);
        // Group 3 on row 1 first asks for WRITE_EXTERNAL_STORAGE.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Robolectric does not answer permission requests itself: the grant is recorded and the
        // callback is invoked by hand with the request code the screen used.
        screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        // run(0) hands over the started services without advancing the clock.
        run(0);
        // The newest non-AudioService start is the ringtone request, carrying type 4 and row 1's
        // item, titled Still Two.
        Intent set = otherServices.get(otherServices.size() - 1);
        assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
        assertEquals(4, set.getIntExtra(P + "SetRingtoneService.RINGTONE_TYPE", -1));
        assertEquals("Still Two", ((AudioItem) set.getParcelableExtra(P + "SetRingtoneService.AUDIO_ITEM")).title);
    }

    /** Groups 11 and 19 (no menu adds them) reach AudioCacheService by intent. */
    @Test
    public void cacheActionsGoToTheCacheService() throws Exception {
        start();
        // No row is long-pressed here: the item's id, 2, is the only number handed in, and the
        // intents that follow name row 2's address and track index 2.
        MenuItem download = new org.robolectric.fakes.RoboMenuItem(2);
        ((org.robolectric.fakes.RoboMenuItem) download).setGroupId(11);
        screen.onContextItemSelected(download);
        run(0);
        Intent cache = otherServices.get(otherServices.size() - 1);
        assertEquals(P + "AudioCache.action.DOWNLOAD", cache.getAction());
        assertEquals("http://example.com/audio/tagged.wav", cache.getStringExtra(P + "extra.FROM_URI"));
        assertTrue(cache.getBooleanExtra(P + "extra.AUTOPLAY", false));
        // The cache service gets a PendingIntent for later playback, and its saved intent shows
        // what that will send.
        PendingIntent autoPlay = cache.getParcelableExtra(P + "extra.AUTOPLAY_INTENT");
        Intent play = shadowOf(autoPlay).getSavedIntent();
        assertEquals(P + "audio.action.PLAY", play.getAction());
        // The playback intent names this screen's playlist by id and carries track index 2 and a
        // non-null playlist load intent.
        assertEquals("Audio181433/playlist_4", play.getStringExtra(P + "extra.PLAYLIST_ID"));
        assertEquals(2, play.getIntExtra(P + "extra.TRACK_INDEX", -1));
        assertNotNull(play.getParcelableExtra(P + "extra.PLAYLIST_LOAD_INTENT"));

        MenuItem delete = new org.robolectric.fakes.RoboMenuItem(2);
        ((org.robolectric.fakes.RoboMenuItem) delete).setGroupId(19);
        screen.onContextItemSelected(delete);
        run(0);
        cache = otherServices.get(otherServices.size() - 1);
        // Group 19 on the same item asks the cache to delete that address.
        assertEquals(P + "AudioCache.action.DELETE", cache.getAction());
        assertEquals("http://example.com/audio/tagged.wav", cache.getStringExtra(P + "extra.FROM_URI"));
    }
}
