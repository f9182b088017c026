/*
 * Robolectric tests of the Audio181416 playlist screen driven the way a user drives it. setUp
 * binds a new AudioService through bindNewService and then builds the activity with start(), so
 * the screen's bindService receives that service. Every action ends in run(), which hands intents
 * aimed at AudioService to service.onStartCommand, keeps all other started intents in started for
 * the test to deliver itself, and idles the main looper. The helpers row, item, text, select and
 * sent reach the list rows, the adapter's AudioItems, the context menu and the activities the
 * screen starts.
 */
package com.mivorio.dev653890.app655689;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.IBinder;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The first playlist screen: what the user does on it, with AudioService (on ShadowMediaPlayer)
 * bound as the screen binds it and the intents the screen starts delivered to their services.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio181416Test {
    /**
     * Prefix of the package's action and extra names, as in P + "AudioCache.action.DOWNLOAD".
     */
    private static final String P = "com.mivorio.dev653890.app655689.";

    private Application app;
    private AudioService service;
    private Audio181416 screen;
    /** Started intents for services other than AudioService, oldest first. */
    private final List<Intent> started = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Every source the player opens reports a 5000 ms duration, which TimeFormat.format shows
        // as "0:05" in time_total.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        // Makes StorageUtils.isStorageAvailable return true for the screen.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Must come before start(), so the binder is already registered when the screen calls
        // bindService.
        bindNewService();
        start();
    }

    /** A new AudioService, given to the screen's bindService as its binder. */
    private void bindNewService() {
        Intent bind = new Intent(P + "audio.action.START", null, app, AudioService.class);
        IBinder binder = Robolectric.buildService(AudioService.class, bind).create().get().onBind(bind);
        // The binder is a ServiceBinder whose serviceRef leads back to the service, so the test
        // drives the same instance the screen talks to.
        service = (AudioService) ((ServiceBinder) binder).serviceRef.get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), binder);
    }

    private ActivityController<Audio181416> start() {
        // setup() takes the activity through create, start and resume; run() then delivers
        // whatever the screen started while coming up.
        ActivityController<Audio181416> controller = Robolectric.buildActivity(Audio181416.class).setup();
        screen = controller.get();
        run();
        return controller;
    }

    /** Delivers what was sent to AudioService, keeps the rest in started, runs the main looper. */
    private void run() {
        // Up to three rounds, because delivering an intent or idling the looper can start further
        // intents.
        for (int i = 0; i < 3; i++) {
            for (Intent intent : shadowOf(app).getAllStartedServices()) {
                if (AudioService.class.getName().equals(intent.getComponent().getClassName())) {
                    service.onStartCommand(intent, 0, 1);
                } else {
                    started.add(intent);
                }
            }
            // Cleared so the next round does not deliver the same intents a second time.
            shadowOf(app).clearStartedServices();
            ShadowLooper.idleMainLooper();
        }
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        run();
    }

    private View row(int index) {
        RecyclerView recycler = screen.findViewById(R.id.recycler);
        // Throws NullPointerException for a position that has no laid-out view holder.
        return recycler.findViewHolderForAdapterPosition(index).itemView;
    }

    private AudioItem item(int index) {
        // Returns the adapter's own AudioItem, so tests that set its uri or type change the item
        // the screen and service act on.
        return ((PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).getItem(index);
    }

    private String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** Long-presses a row as the context menu does, then selects the item of that group. */
    private void select(int group, int index) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        // Lets the row fill a real context menu, as a long-press would.
        row(index).createContextMenu(menu);
        MenuItem chosen = menu.findItem(index);
        for (int i = 0; i < menu.size(); i++) {
            // The last menu entry of the requested group wins; its id is left as the menu set it.
            if (menu.getItem(i).getGroupId() == group) {
                chosen = menu.getItem(i);
            }
        }
        if (chosen == null || chosen.getGroupId() != group) {
            // Groups 11 to 19 are handled by the screen but no menu adds them.
            chosen = menu.add(group, index, 0, "group " + group);
        }
        // The screen reads the group as the action and the item id as the track index.
        screen.onContextItemSelected(chosen);
        run();
    }

    private Intent sent(String action) {
        // Pops the oldest activity the screen started; the action must match.
        Intent shared = shadowOf(screen).getNextStartedActivity();
        assertEquals(action, shared.getAction());
        return shared;
    }

    @Test
    public void listsThePlaylistAndHandsItToTheService() {
        assertEquals("Playlist 1", screen.getTitle().toString());
        assertEquals("Quiet Two", text(row(1), R.id.row_title));
        // The screen hands the service a playlist with this id and four tracks.
        assertEquals("Audio181416/playlist_0", service.getPlaylist().id);
        assertEquals(4, service.getPlaylist().size());
    }

    @Test
    public void tapOnATrackPlaysIt() {
        row(1).performClick();
        run();
        assertTrue(service.isPlaying());
        assertEquals("Quiet Two", service.getCurrentItem().title);
        // The track title and times sit in the control bar, so they are looked up in the whole
        // window, not in a row.
        assertEquals("Quiet Two", text(screen.getWindow().getDecorView(), R.id.track_title));
        assertEquals("0:05", text(screen.getWindow().getDecorView(), R.id.time_total));
    }

    @Test
    public void pauseBlinksTheTimeAndPlayResumes() {
        row(0).performClick();
        run();
        click(R.id.pause);
        assertTrue(service.isPaused());
        View time = screen.findViewById(R.id.time_current);
        // While paused the current time toggles every 500 ms: hidden after the first step, shown
        // again after the second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.INVISIBLE, time.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.VISIBLE, time.getVisibility());
        click(R.id.play);
        assertTrue(service.isPlaying());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void nextPreviousAndStop() {
        row(0).performClick();
        run();
        click(R.id.next);
        assertEquals("Quiet Two", service.getCurrentItem().title);
        click(R.id.prev);
        assertEquals("Quiet One", service.getCurrentItem().title);
        shadowOf(screen).clickMenuItem(R.id.stop);
        run();
        assertTrue(service.isStopped());
    }

    @Test
    public void seekBarSeeksThePlayer() {
        row(0).performClick();
        run();
        SeekBar bar = screen.findViewById(R.id.seekbar);
        // fromUser true makes this count as a drag by the user, so the screen seeks: 2000 ms gives
        // position 2 s and "0:02".
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 2000, true);
        run();
        assertEquals(2, service.getCurrentPosition() / 1000);
        assertEquals("0:02", text(screen.getWindow().getDecorView(), R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatSurviveARestart() {
        // One shuffle click turns shuffle on; two repeat clicks reach "Repeating all songs".
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        click(R.id.indicator_repeat);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        screen.finish();
        // A new service and screen: the modes must come back from outside the old service
        // instance.
        bindNewService();
        start();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getPlaylist().shuffleMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getPlaylist().repeatMode);
    }

    @Test
    public void shareSendsWhatIsPlaying() {
        row(2).performClick();
        run();
        shadowOf(screen).clickMenuItem(R.id.share);
        // For this track the shared text is the title, a space and the stream's address.
        assertEquals("Listening to Example radio " + item(2).uri,
                sent(Intent.ACTION_SEND).getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void shareOneTrackFromItsContextMenu() {
        // Group 4 shares the chosen row's track, here row 1, and the text holds just its title.
        select(4, 1);
        assertEquals("Listening to Quiet Two", sent(Intent.ACTION_SEND).getStringExtra(Intent.EXTRA_TEXT));
    }

    /** Waits for the lookup running on another thread, then shows the info dialog. */
    private View trackInfo(int index) throws InterruptedException {
        // Group 6 asks for track info; the poll then waits up to 500 × 10 ms, calling run() each
        // time so results posted to the main looper reach the screen.
        select(6, index);
        for (int i = 0; i < 500 && screen.trackInfoView == null; i++) {
            Thread.sleep(10);
            run();
        }
        assertNotNull("no track info dialog", screen.trackInfoView);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        return screen.trackInfoView;
    }

    @Test
    public void trackInfoOfAnAssetTrackShowsItsTags() throws Exception {
        // Every file descriptor source maps to the key "asset", so the title registered under that
        // key is what the retriever returns for the asset track.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_TITLE, "Tagged Quiet");
        View info = trackInfo(0);
        assertEquals("Tagged Quiet", text(info, R.id.title_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void trackInfoOfALiveStreamReadsItsStatusPage() throws Exception {
        try (TestHttpServer server = new TestHttpServer()) {
            // Fields in StreamInfoTask's order: 12 current, status 1, peak 30, max 100, 9 unique,
            // bitrate 128, then the song title.
            server.serve("/7.html", "text/html", "<html><body>12,1,30,100,9,128,Some Song</body></html>");
            // StreamInfoTask resolves "/7.html" against this address, so the request reaches the
            // page served above.
            item(2).uri = server.url("/stream");
            String shown = text(trackInfo(2), R.id.shoutcast_text);
            assertTrue(shown, shown.contains("Listeners: 12 (9 unique)"));
            assertTrue(shown, shown.contains("Bitrate: 128 kbps"));
            String sep = System.getProperty("line.separator");
            // The title shows the station name, a blank line, then the current song.
            assertEquals("Example radio" + sep + sep + "Some Song", text(screen.trackInfoView, R.id.title_text));
        }
    }

    @Test
    public void trackInfoThatCannotBeReadShowsTheTrackAlone() throws Exception {
        try (TestHttpServer server = new TestHttpServer()) {
            // The 404 makes reading the page fail, so the loader reports the address through
            // onError and follows with StreamInfo.empty().
            server.serve("/7.html", 404, "text/html", new byte[0]);
            item(2).uri = server.url("/stream");
            View info = trackInfo(2);
            assertEquals("Example radio", text(info, R.id.title_text));
            assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
            // The screen records the address whose status page could not be read.
            assertEquals(item(2).uri, screen.lastBadHtml);
        }
    }

    @Test
    public void setsTheRingtoneAfterAskingForStorage() {
        // Registers TrackInfoTest.MediaStoreProvider under the "media" authority, so content calls
        // there reach it.
        Robolectric.setupContentProvider(TrackInfoTest.MediaStoreProvider.class, "media");
        // Group 1 on row 0 sets the ringtone; the screen first asks for WRITE_EXTERNAL_STORAGE.
        select(1, 0);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        run();
        // The screen starts SetRingtoneService, which run() keeps in started instead of
        // delivering; the test runs onHandleIntent itself.
        Intent set = started.get(0);
        assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
        Robolectric.setupService(SetRingtoneService.class).onHandleIntent(set);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void nextWithoutAPlaylistShowsErrorNoPlaylist() throws Exception {
        // Clears the screen's private playlist field so the next button meets the no-playlist
        // case.
        java.lang.reflect.Field playlist = Audio181416.class.getDeclaredField("playlist");
        playlist.setAccessible(true);
        playlist.set(screen, null);
        click(R.id.next);
        assertEquals("No playlist", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void downloadAndPlayThenDeleteTheCachedFile() throws Exception {
        try (TestHttpServer server = new TestHttpServer()) {
            server.serve("/a.mp3", "audio/mpeg", "ID3 audio");
            AudioItem remote = item(1);
            remote.uri = server.url("/a.mp3");
            // Only a REMOTE track goes through the download path of group 11.
            remote.type = AudioItem.Type.REMOTE;
            select(11, 1);
            // Group 11 sends AudioCacheService a DOWNLOAD; the cache service in turn starts
            // FileDownloader, which the test also runs by hand.
            Intent download = started.remove(0);
            assertEquals(P + "AudioCache.action.DOWNLOAD", download.getAction());
            AudioCacheService cache = Robolectric.setupService(AudioCacheService.class);
            cache.onStartCommand(download, 0, 1);
            run();
            Intent fetch = started.remove(0);
            Robolectric.buildService(FileDownloader.class, fetch).create().get().onHandleIntent(fetch);
            run();
            File file = new File(cache.getItemFilePath(remote.uri));
            assertTrue(file.exists());
            // After the download the service plays the cached track, and the current item is that
            // same AudioItem.
            assertTrue(service.isPlaying());
            assertEquals(remote, service.getCurrentItem());

            // Group 19 deletes the cached file; the wait polls up to 200 × 10 ms because the file
            // does not disappear at once.
            select(19, 1);
            cache.onStartCommand(started.remove(0), 0, 2);
            for (int i = 0; i < 200 && file.exists(); i++) {
                Thread.sleep(10);
                run();
            }
            assertFalse(file.exists());
        }
    }

    @Test
    public void queueForCachingSendsADownloadWithoutAutoplay() {
        item(0).type = AudioItem.Type.REMOTE;
        select(12, 0);
        Intent queue = started.remove(0);
        assertEquals(P + "AudioCache.action.DOWNLOAD", queue.getAction());
        assertEquals(item(0).uri, queue.getStringExtra(P + "extra.FROM_URI"));
        // The default true means an intent without the extra would fail here too.
        assertFalse(queue.getBooleanExtra(P + "extra.AUTOPLAY", true));
    }

    @Test
    public void playPauseRewindAndStopGroupsDriveTheCurrentTrack() {
        // Groups on row 1: 14 plays the track, 18 rewinds to 0, 16 pauses, 15 resumes and 17
        // stops.
        select(14, 1);
        assertEquals("Quiet Two", service.getCurrentItem().title);
        service.seekTo(3000);
        select(18, 1);
        assertEquals(0, service.getCurrentPosition() / 1000);
        select(16, 1);
        assertTrue(service.isPaused());
        select(15, 1);
        assertTrue(service.isPlaying());
        select(17, 1);
        assertTrue(service.isStopped());
    }
}
