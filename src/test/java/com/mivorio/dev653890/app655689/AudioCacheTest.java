/*
 * Tests the app's download cache from outside. Each service is built with Robolectric and its work
 * is run synchronously on the test thread, and the results are observed as local broadcasts
 * collected in received. A DOWNLOAD sent to AudioCacheService yields a FileDownloader request,
 * which the test takes from the recorded service starts and runs itself; saving, loading and late
 * updates go the same way through AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater. The
 * loopback server from setUp serves one small audio file and one HTML page under an .mp3 name.
 * LocalBroadcastManager hands out broadcasts on the main looper, so each step that sends them is
 * followed by idling it.
 */
package com.mivorio.dev653890.app655689;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** AudioCacheService with FileDownloader and its loader and saver, against a loopback HTTP server. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Package prefix of the app's actions and extra keys.
     */
    private static final String P = "com.mivorio.dev653890.app655689.";
    /**
     * Every broadcast action the receiver listens for, from both the cache service and the
     * downloader, written without P.
     */
    private static final String[] ACTIONS = {"AudioCache.broadcast.DOWNLOADED", "AudioCache.broadcast.ERROR",
            "AudioCache.broadcast.DELETED", "AudioCache.broadcast.SAVED", "FileDownloader.broadcast.PROGRESS",
            "FileDownloader.broadcast.DOWNLOADED", "FileDownloader.broadcast.CANCELLED", "FileDownloader.broadcast.ERROR"};

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every broadcast delivered so far, in order; only a test that clears it empties it.
     */
    private final List<Intent> received = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };
    private TestHttpServer server;

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // /a.mp3 answers with the 9 bytes of "ID3 audio" as audio/mpeg, while /page.mp3 returns
        // HTML, which the refusal test expects to end in an error.
        server = new TestHttpServer().serve("/a.mp3", "audio/mpeg", "ID3 audio")
                .serve("/page.mp3", "text/html; charset=utf-8", "<html></html>");
        IntentFilter filter = new IntentFilter();
        // With the default category in the filter, broadcasts that carry it still match; one with
        // no categories matches either way.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String action : ACTIONS) {
            filter.addAction(P + action);
        }
        // Registered with the app-wide manager.
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        server.close();
    }

    private List<Intent> all(String action, String uri) {
        List<Intent> found = new ArrayList<>();
        for (Intent intent : received) {
            // A null uri matches any FROM_URI, including a missing one.
            if ((P + action).equals(intent.getAction()) && (uri == null || uri.equals(intent.getStringExtra(P + "extra.FROM_URI")))) {
                found.add(intent);
            }
        }
        return found;
    }

    private Intent find(String action, String uri) {
        List<Intent> found = all(action, uri);
        // The earliest match, or null if none arrived.
        return found.isEmpty() ? null : found.get(0);
    }

    /** Runs the main looper until n such broadcasts arrived: work on other threads posts its replies there. */
    private int await(String action, String uri, int n) throws InterruptedException {
        // At most 1000 rounds of idling plus a 5 ms sleep, about 5 s of sleeping in all; the sleep
        // lets other threads post their broadcasts between idles.
        for (int i = 0; i < 1000 && all(action, uri).size() < n; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        // Can be below n if they never came, so callers compare the count.
        return all(action, uri).size();
    }

    /** The next request started for the service class, passing over those for others. */
    private Intent nextStarted(Class<?> service) {
        // Each call pops an intent, so starts for other classes are dropped, not kept for later.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (service.getName().equals(intent.getComponent().getClassName())) {
                return intent;
            }
        }
        // Also thrown when an earlier call already consumed the wanted start.
        throw new AssertionError(service.getSimpleName() + " not started");
    }

    private static Intent cacheAction(String action, String uri) {
        // Action-only: the test hands it to onStartCommand directly, so no component is needed.
        return new Intent(P + "AudioCache.action." + action).putExtra(P + "extra.FROM_URI", uri);
    }

    /** Sends DOWNLOAD for the address and returns the FileDownloader request that the service starts. */
    private Intent requestDownload(AudioCacheService cache, String uri, PendingIntent autoplay) {
        // AUTOPLAY is true exactly when a PendingIntent is given; the start id is 1.
        cache.onStartCommand(cacheAction("DOWNLOAD", uri).putExtra(P + "extra.AUTOPLAY", autoplay != null)
                .putExtra(P + "extra.AUTOPLAY_INTENT", autoplay), 0, 1);
        return nextStarted(FileDownloader.class);
    }

    private void runDownloader(Intent request) {
        // onHandleIntent runs on the test thread, so the download is over when it returns; idling
        // then delivers the broadcasts it sent.
        Robolectric.buildService(FileDownloader.class, request).create().get().onHandleIntent(request);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void downloadStoresReportsAndAutoplaysThenDeleteRemovesTheFile() throws Exception {
        AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
        String uri = server.url("/a.mp3");
        // The PendingIntent starts an activity with action test.PLAY, which shows up as the next
        // started activity once the download is done.
        runDownloader(requestDownload(cache, uri, PendingIntent.getActivity(app, 0, new Intent("test.PLAY"), 0)));

        // The stored file lies in the cache directory, at a path the service derives from the
        // address.
        File file = new File(cache.getItemFilePath(uri));
        assertEquals(new File(cache.getCacheDirectory()), file.getParentFile());
        // The file holds exactly the served body.
        assertEquals("ID3 audio", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        CacheItem item = cache.getCacheItem(uri);
        assertTrue(item.cached);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        // getCachePath of the item's file name resolves to the same file that the broadcast
        // reports.
        assertEquals(file.getPath(), cache.getCachePath(item.fileName));
        assertEquals(file.getPath(), find("AudioCache.broadcast.DOWNLOADED", uri).getStringExtra(P + "extra.TO_PATH"));
        assertEquals("test.PLAY", shadowOf(app).getNextStartedActivity().getAction());
        // Asked again, the cached file is reported at once and the service leaves the foreground.
        cache.onStartCommand(cacheAction("DOWNLOAD", uri), 0, 2);
        assertTrue(shadowOf(cache).isForegroundStopped());

        cache.onStartCommand(cacheAction("DELETE", uri), 0, 2);
        // The delete reports back through the main looper, so it is idled until the DELETED
        // broadcast arrives.
        assertEquals(1, await("AudioCache.broadcast.DELETED", uri, 1));
        assertFalse(file.exists());
        assertFalse(cache.getCacheItem(uri).cached);
    }

    @Test
    public void refusedTypeAndMissingFileReportError() {
        AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
        // Both an HTML response and a missing page must leave the item in ERROR, broadcast an
        // error and leave no file.
        for (String path : new String[] {"/page.mp3", "/missing.mp3"}) {
            String uri = server.url(path);
            // Cleared each round, so the address-free find below sees only this round's
            // broadcasts.
            received.clear();
            runDownloader(requestDownload(cache, uri, null));
            // The path is the assertion message, naming the failing case.
            assertEquals(path, CacheItem.CacheState.ERROR, cache.getCacheItem(uri).state);
            assertNotNull(path, find("AudioCache.broadcast.ERROR", null));
            assertFalse(path, new File(cache.getItemFilePath(uri)).exists());
        }
    }

    @Test
    public void downloadEndingAfterACacheSwitchIsSavedToItsOwnCacheByTheUpdater() throws Exception {
        AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
        // The download is requested while first.dat is the cache in use.
        cache.selectCache("first.dat");
        String uri = server.url("/a.mp3");
        Intent request = requestDownload(cache, uri, PendingIntent.getActivity(app, 0, new Intent("test.PLAY"), 0));
        // Switched before the download runs, so its result no longer belongs to the current cache.
        cache.selectCache("second.dat");
        runDownloader(request);
        // The current cache, second.dat, does not gain the item.
        assertFalse(cache.hasItem(uri));

        // The result is handed to AudioCacheUpdater instead, which runs here on the test thread.
        Intent update = nextStarted(AudioCacheUpdater.class);
        Robolectric.buildService(AudioCacheUpdater.class, update).create().get().onHandleIntent(update);
        shadowOf(Looper.getMainLooper()).idle();
        // The updater still reports the download and fires the autoplay intent.
        assertNotNull(find("AudioCache.broadcast.DOWNLOADED", uri));
        assertEquals("test.PLAY", shadowOf(app).getNextStartedActivity().getAction());
        // first.dat is read back into a fresh map, showing that the item was saved to the cache
        // that asked for it and that its file exists.
        AudioCacheMap saved = new AudioCacheMap(10, null);
        saved.readFrom(app.getFileStreamPath("first.dat"));
        assertTrue(saved.isInCache(uri));
        assertTrue(new File(saved.getItemFilePath(uri)).exists());
    }

    @Test
    public void savedCacheLoadsInAFreshService() {
        String name = "test_cache.dat";
        String queued = "http://127.0.0.1/queued.mp3";
        String cached = "http://127.0.0.1/cached.mp3";
        AudioCacheService first = Robolectric.buildService(AudioCacheService.class).create().get();
        // A queued item that is not cached, and a cached item marked DOWNLOADED with progress
        // 1500.
        first.setItemStatus(queued, CacheItem.CacheState.QUEUED);
        first.setItemFlag(cached, true);
        first.setItemProgressStatus(cached, 1500, CacheItem.CacheState.DOWNLOADED);
        // SAVE_CACHE starts AudioCacheSaver with the file name; the saver runs here and reports
        // SAVED under that name.
        first.onStartCommand(new Intent(P + "AudioCache.action.SAVE_CACHE").putExtra(P + "extra.FILENAME", name), 0, 1);
        Intent save = nextStarted(AudioCacheSaver.class);
        Robolectric.buildService(AudioCacheSaver.class, save).create().get().onHandleIntent(save);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(name, find("AudioCache.broadcast.SAVED", null).getStringExtra(P + "extra.FILENAME"));

        // The registration outlives a service: drop it, so the new service has only the file.
        AudioCacheService.registerCacheMap(name, null);
        AudioCacheService second = Robolectric.buildService(AudioCacheService.class).create().get();
        second.onStartCommand(new Intent(P + "AudioCache.action.LOAD_CACHE").putExtra(P + "extra.FILENAME", name), 0, 1);
        // A load is applied to the cache in use only, which selectCache names.
        second.selectCache(name);
        Intent load = nextStarted(AudioCacheLoader.class);
        Robolectric.buildService(AudioCacheLoader.class, load).create().get().onHandleIntent(load);
        shadowOf(Looper.getMainLooper()).idle();

        // Both states and cached flags survive the round trip through the file.
        assertEquals(CacheItem.CacheState.QUEUED, second.getCacheItem(queued).state);
        assertFalse(second.getCacheItem(queued).cached);
        assertEquals(CacheItem.CacheState.DOWNLOADED, second.getCacheItem(cached).state);
        assertTrue(second.getCacheItem(cached).cached);
    }

    @Test
    public void fileDownloaderReportsProgressAndHonoursCancel() throws Exception {
        // The app's cache directory serves as the target folder.
        File dir = app.getCacheDir();
        String uri = server.url("/a.mp3");
        // A folder as target: the file takes the name the address suggests.
        Intent get = new Intent(app, FileDownloader.class).putExtra(FileDownloader.EXTRA_FROM_URI, uri)
                .putExtra(FileDownloader.EXTRA_TO_PATH, dir.getPath());
        Robolectric.buildService(FileDownloader.class, get).create().get().onHandleIntent(get);
        shadowOf(Looper.getMainLooper()).idle();
        Intent progress = find("FileDownloader.broadcast.PROGRESS", uri);
        // The first progress report already counts all 9 bytes of "ID3 audio", and its total
        // equals that.
        assertEquals(9, progress.getLongExtra(FileDownloader.EXTRA_PROGRESS_BYTES, 0));
        assertEquals(9, progress.getLongExtra(FileDownloader.EXTRA_TOTAL_BYTES, 0));
        File file = new File(dir, "a.mp3");
        // Saved as a.mp3, the last segment of the address.
        assertEquals(file.getPath(), find("FileDownloader.broadcast.DOWNLOADED", uri).getStringExtra(FileDownloader.EXTRA_TO_PATH));
        assertTrue(file.exists());

        // A large file runs on the service's own worker; CANCEL comes in while it downloads.
        String big = server.serve("/big.mp3", 200, "audio/mpeg", new byte[24 << 20]).url("/big.mp3");
        File bigFile = new File(dir, "big.mp3");
        Intent getBig = new Intent(app, FileDownloader.class).putExtra(FileDownloader.EXTRA_FROM_URI, big)
                .putExtra(FileDownloader.EXTRA_TO_PATH, bigFile.getPath());
        // startCommand hands the request to the service's worker thread instead of running it
        // here.
        ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class, getBig).create().startCommand(0, 1);
        // Polls for up to about 5 s until the worker has set progressListener, a sign that the
        // download is under way.
        for (int i = 0; i < 5000 && downloader.get().progressListener == null; i++) {
            Thread.sleep(1);
        }
        // The CANCEL goes through onStartCommand on the test thread while the worker is busy.
        downloader.get().onStartCommand(new Intent(P + "FileDownloader.action.CANCEL")
                .putExtra(FileDownloader.EXTRA_FROM_URI, big), 0, 2);
        // Told at once, and again by the worker once the download has stopped.
        assertEquals(2, await("FileDownloader.broadcast.CANCELLED", big, 2));
        // The cancelled download neither reports completion nor leaves its target file.
        assertEquals(null, find("FileDownloader.broadcast.DOWNLOADED", big));
        assertFalse(bigFile.exists());

        // A cancel for another address is queued; the worker takes it for no download.
        Intent other = new Intent(P + "FileDownloader.action.CANCEL").putExtra(FileDownloader.EXTRA_FROM_URI, uri);
        Robolectric.buildService(FileDownloader.class, other).create().get().onHandleIntent(other);
        shadowOf(Looper.getMainLooper()).idle();
        // The unmatched cancel is followed by no ERROR broadcast at all.
        assertEquals(null, find("FileDownloader.broadcast.ERROR", null));
    }
}
