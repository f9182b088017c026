/*
 * Tests the playlist managers by running single intents through onHandleIntent and reading back
 * their local broadcasts, the status readStatus returns, the JSON file in app storage and the
 * manager's static current playlist. Audio181416_PlaylistManager gets the fullest coverage: save,
 * load with its stale, missing, empty-name and corrupt cases, expansion of string arrays into
 * tracks, expansion of M3U entries fetched from TestHttpServer, and cancellation. ArraysManager
 * keeps the manager's code but serves string arrays set by the test, with a hook that runs while
 * the types array is read. The other screens' managers are checked for a save and load round trip
 * and for handing expanded tracks to AudioService. Static state such as the current playlists and
 * ArraysManager's arrays outlives each call, so each test sets it before use.
 */
package com.mivorio.dev653890.app655689;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String P = "com.mivorio.dev653890.app655689.";
    private static final String EXTRA = P + "PlaylistManager.extra.";
    private static final String FILE = "Audio181416_playlist.json";
    /**
     * Resource ids that only ArraysManager understands; each maps to arrays[id - 1], so FILES is
     * entry 0 and TYPES entry 3.
     */
    private static final int FILES = 1, TITLES = 2, DESCRIPTIONS = 3, TYPES = 4;

    private Application app;
    private final List<Intent> broadcasts = new ArrayList<>();

    /** The real manager; only its arrays come from the test, as the screen's arrays would. */
    public static class ArraysManager extends Audio181416_PlaylistManager {
        /**
         * Rows in order: files, titles, descriptions, track types.
         */
        static String[][] arrays;
        /**
         * Run each time the types array is read, so a test can act in the middle of an expansion.
         */
        static Runnable whileExpanding;

        @Override
        public Resources getResources() {
            Resources base = super.getResources();
            // Only getStringArray is overridden; any other lookup goes through the wrapped assets,
            // metrics and configuration.
            return new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
                @Override
                public String[] getStringArray(int id) {
                    if ((id == TYPES) && (whileExpanding != null)) {
                        whileExpanding.run();
                    }
                    // Only ids 1 to 4 map to a row; TYPES runs the hook before its row is
                    // returned.
                    return arrays[id - 1];
                }
            };
        }
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Static fields outlive each test, so the hook is cleared here; arrays is reassigned by
        // each test that uses it.
        ArraysManager.whileExpanding = null;
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        };
        IntentFilter filter = new IntentFilter();
        // One receiver hears all five broadcasts of all six screens, so any manager's result ends
        // up in the same list.
        for (String screen : new String[]{"16", "19", "25", "30", "33", "36"}) {
            for (String b : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
                filter.addAction(P + "Audio1814" + screen + ".PlaylistManager.broadcast." + b);
            }
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    private static Intent intent(String screen, String action, String fileName) {
        // For screen "16" and "LOAD" the action is the prefix followed by
        // "Audio181416.PlaylistManager.action.LOAD".
        Intent intent = new Intent(P + "Audio1814" + screen + ".PlaylistManager.action." + action);
        intent.putExtra(EXTRA + "FILENAME", fileName);
        return intent;
    }

    /** EXPAND as the screen sends it: its four arrays, save afterwards. */
    private static Intent expandIntent(int files, int titles, int descriptions, int types) {
        // Always screen 16 and FILE; other screens replace only the action with setAction.
        Intent intent = intent("16", "EXPAND", FILE);
        intent.putExtra(EXTRA + "FILES_RES_ID", files);
        intent.putExtra(EXTRA + "TITLES_RES_ID", titles);
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", descriptions);
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", types);
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        return intent;
    }

    /** Runs one intent through a new manager, as the IntentService's worker would, and returns the last broadcast. */
    private Intent handle(Class<? extends IntentService> manager, Intent intent) throws Exception {
        // A new service per call, so no manager state is shared between intents except its static
        // fields and files.
        IntentService service = Robolectric.buildIntentService(manager).create().get();
        // onHandleIntent is protected in IntentService, so it is reached by reflection and runs on
        // the test thread instead of a worker thread.
        Method onHandleIntent = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        onHandleIntent.setAccessible(true);
        onHandleIntent.invoke(service, intent);
        // Local broadcasts are delivered from the main looper, so it is run before the list is
        // read.
        ShadowLooper.idleMainLooper();
        // The list is not cleared between calls, so after a call that sends nothing this returns
        // an earlier broadcast.
        return broadcasts.isEmpty() ? null : broadcasts.get(broadcasts.size() - 1);
    }

    private static String action(Intent broadcast) {
        // Keeps the text after the last dot, so a broadcast ending in ".broadcast.PLAYLIST_SAVED"
        // gives "PLAYLIST_SAVED".
        return broadcast.getAction().substring(broadcast.getAction().lastIndexOf('.') + 1);
    }

    /** A track-less template, as a screen hands it to the manager before EXPAND. */
    private static Playlist template() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(RuntimeEnvironment.getApplication());
        builder.id = "Audio181416/playlist_0";
        return builder.build();
    }

    private static Playlist twoTracks(String id) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(id, "Two");
        // Non-default repeat and shuffle modes let the round trip show that both are written to
        // the file and read back.
        builder.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        builder.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        return builder.addTracks(new String[]{"a.wav", "http://example.com/b.mp3"}, new String[]{"A", "B"},
                new String[]{"first", "second"}, new String[]{"ASSET", "REMOTE"}).build();
    }

    @Test
    public void saveWritesAFileThatLoadReadsBackFresh() throws Exception {
        Audio181416_PlaylistManager.setCurrentPlaylist(twoTracks("Audio181416/playlist_0"));
        Intent saved = handle(Audio181416_PlaylistManager.class, intent("16", "SAVE", FILE));
        assertEquals("PLAYLIST_SAVED", action(saved));
        assertEquals(PlaylistStatus.SAVED, Audio181416_PlaylistManager.readStatus(app));
        assertTrue(app.getFileStreamPath(FILE).isFile());

        // Clearing the static playlist makes the later checks depend on what LOAD read from the
        // file.
        Audio181416_PlaylistManager.setCurrentPlaylist(null);
        Intent loaded = handle(Audio181416_PlaylistManager.class, intent("16", "LOAD", FILE));
        assertEquals("PLAYLIST_LOADED", action(loaded));
        assertEquals("Audio181416/playlist_0", loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        // A successful save leaves SAVED, and loading the file back leaves FRESH.
        assertEquals(PlaylistStatus.FRESH, Audio181416_PlaylistManager.readStatus(app));
        Playlist playlist = Audio181416_PlaylistManager.getCurrentPlaylist();
        assertEquals(2, playlist.size());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, playlist.repeatMode);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, playlist.shuffleMode);
        AudioItem b = playlist.getItem(1);
        assertEquals("http://example.com/b.mp3", b.uri);
        assertEquals("B", b.title);
        assertEquals("second", b.description);
        // The REMOTE track counts as downloadable and the ASSET track as an asset.
        assertTrue(b.isDownloadable());
        assertTrue(playlist.getItem(0).isAsset());
    }

    @Test
    public void loadReportsStaleNotFoundAndRefusesAnEmptyName() throws Exception {
        Audio181416_PlaylistManager.setCurrentPlaylist(twoTracks("Audio181416/playlist_0"));
        handle(Audio181416_PlaylistManager.class, intent("16", "SAVE", FILE));
        // Saved 25 hours ago: older than the default maximum age of a day
        File file = app.getFileStreamPath(FILE);
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        // 90,000,000 ms is 25 hours.
        json.put("savedTimeMillis", System.currentTimeMillis() - 90000000L);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(json.toString().getBytes(StandardCharsets.UTF_8));
        }
        Intent stale = handle(Audio181416_PlaylistManager.class, intent("16", "LOAD", FILE));
        assertEquals("PLAYLIST_NOT_LOADED", action(stale));
        assertEquals("STALE", stale.getStringExtra(EXTRA + "STATUS"));
        // A maximum age of 0 takes the file however old it is
        Intent anyAge = Audio181416_PlaylistManager.createLoadIntent(app, FILE);
        assertEquals("PLAYLIST_LOADED", action(handle(Audio181416_PlaylistManager.class, anyAge)));

        // A name with no file behind it is NOT_LOADED with NOT_FOUND, not an error.
        Intent missing = handle(Audio181416_PlaylistManager.class, intent("16", "LOAD", "none.json"));
        assertEquals("PLAYLIST_NOT_LOADED", action(missing));
        assertEquals("NOT_FOUND", missing.getStringExtra(EXTRA + "STATUS"));

        Intent empty = handle(Audio181416_PlaylistManager.class, intent("16", "LOAD", ""));
        // An empty name, unlike a missing file, sends ERROR and records ERROR_LOADING as the
        // status.
        assertEquals("ERROR", action(empty));
        assertEquals("ERROR_LOADING", empty.getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.ERROR_LOADING, Audio181416_PlaylistManager.readStatus(app));
    }

    @Test
    public void loadOfACorruptFileIsAnError() throws Exception {
        try (FileOutputStream out = app.openFileOutput(FILE, Context.MODE_PRIVATE)) {
            out.write("not json".getBytes(StandardCharsets.UTF_8));
        }
        Intent broken = handle(Audio181416_PlaylistManager.class, intent("16", "LOAD", FILE));
        // A file that is not JSON is reported as NOT_LOADED with status ERROR_LOADING, not as
        // ERROR.
        assertEquals("PLAYLIST_NOT_LOADED", action(broken));
        assertEquals("ERROR_LOADING", broken.getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void expandTurnsTheScreensArraysIntoTracksAndSavesThem() throws Exception {
        Audio181416_PlaylistManager.setCurrentPlaylist(template());
        handle(Audio181416_PlaylistManager.class, expandIntent(R.array.Audio181416_track_files,
                R.array.Audio181416_track_titles, R.array.Audio181416_track_descriptions, R.array.Audio181416_track_types));

        // The list is empty at the start of each test, so index 0 is EXPANDED and index 1 is the
        // SAVED sent because SAVE_AFTER_EXPANDING is true.
        assertEquals("PLAYLIST_EXPANDED", action(broadcasts.get(0)));
        assertEquals("PLAYLIST_SAVED", action(broadcasts.get(1)));
        Playlist expanded = Audio181416_PlaylistManager.getCurrentPlaylist();
        assertEquals("Audio181416/playlist_0", expanded.id);
        String[] files = app.getResources().getStringArray(R.array.Audio181416_track_files);
        String[] titles = app.getResources().getStringArray(R.array.Audio181416_track_titles);
        String[] types = app.getResources().getStringArray(R.array.Audio181416_track_types);
        assertEquals(files.length, expanded.size());
        for (int i = 0; i < files.length; i++) {
            assertEquals(files[i], expanded.getItem(i).uri);
            assertEquals(titles[i], expanded.getItem(i).title);
            assertEquals(AudioItem.Type.valueOf(types[i]), expanded.getItem(i).type);
        }

        Audio181416_PlaylistManager.setCurrentPlaylist(null);
        // Loading the saved file gives the same track count, which shows that the expanded tracks
        // were written.
        handle(Audio181416_PlaylistManager.class, intent("16", "LOAD", FILE));
        assertEquals(files.length, Audio181416_PlaylistManager.getCurrentPlaylist().size());
    }

    @Test
    public void anExpandableEntryBecomesTheTracksItsAddressLists() throws Exception {
        try (TestHttpServer server = new TestHttpServer()) {
            // The list has an EXTINF-titled relative entry and an untitled absolute one; "one.mp3"
            // resolves against the list's own address.
            server.serve("/list.m3u", "audio/x-mpegurl",
                    "#EXTM3U\n#EXTINF:5,One\none.mp3\n\n" + server.url("/two.mp3") + "\n");
            String[] types = {"ASSET", "M3U"};
            String[] files = {"a.wav", server.url("/list.m3u")};
            ArraysManager.arrays = new String[][]{files, {"A", "List"}, {"first", "listed"}, types};
            // True because the types row holds an M3U entry.
            assertTrue(Playlist.isExpandable(Robolectric.buildIntentService(ArraysManager.class).create().get(), TYPES, FILES));

            Audio181416_PlaylistManager.setCurrentPlaylist(template());
            handle(ArraysManager.class, expandIntent(FILES, TITLES, DESCRIPTIONS, TYPES));
            Playlist expanded = Audio181416_PlaylistManager.getCurrentPlaylist();
            // One asset plus the two listed tracks gives 3; the untitled entry keeps the title
            // "List" from the arrays.
            assertEquals(3, expanded.size());
            assertEquals(server.url("/one.mp3"), expanded.getItem(1).uri);
            assertEquals("One", expanded.getItem(1).title);
            assertEquals(server.url("/two.mp3"), expanded.getItem(2).uri);
            assertEquals("List", expanded.getItem(2).title);
            assertTrue(expanded.getItem(2).isDownloadable());

            // An address that cannot be read fails the expansion
            Audio181416_PlaylistManager.setCurrentPlaylist(template());
            // arrays still holds this same files array, so changing it here changes what the next
            // expansion reads.
            files[1] = server.url("/missing.m3u");
            Intent error = handle(ArraysManager.class, expandIntent(FILES, TITLES, DESCRIPTIONS, TYPES));
            assertEquals("ERROR_EXPANDING", error.getStringExtra(EXTRA + "STATUS"));
        }
    }

    @Test
    public void cancelStopsARunningExpansion() throws Exception {
        ArraysManager.arrays = new String[][]{{"a.wav"}, {"A"}, {"first"}, {"ASSET"}};
        Audio181416_PlaylistManager.setCurrentPlaylist(template());
        // One instance receives both the CANCEL and the expansion, so the cancel reaches the
        // running job.
        ArraysManager manager = Robolectric.buildIntentService(ArraysManager.class).create().get();
        // CANCEL arrives from the main thread while the manager reads the arrays
        ArraysManager.whileExpanding = () -> manager.onStartCommand(
                new Intent(P + "Audio181416.PlaylistManager.action.CANCEL"), 0, 1);
        manager.onHandleIntent(expandIntent(FILES, TITLES, DESCRIPTIONS, TYPES));
        ShadowLooper.idleMainLooper();

        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio181416_PlaylistManager.readStatus(app));
        assertEquals("ERROR", action(broadcasts.get(broadcasts.size() - 1)));
        // The cancelled expansion leaves the template without tracks and saves nothing, even
        // though SAVE_AFTER_EXPANDING was set.
        assertEquals(0, Audio181416_PlaylistManager.getCurrentPlaylist().size());
        assertFalse(app.getFileStreamPath(FILE).exists());
    }

    private void loadsWhatItSaved(String screen, Class<? extends IntentService> manager,
                                  Consumer<Playlist> set, Supplier<Playlist> get) throws Exception {
        // Each screen uses its own playlist id and file, for example "Audio181419/playlist" in
        // "Audio181419_playlist.json".
        set.accept(twoTracks("Audio1814" + screen + "/playlist"));
        String file = "Audio1814" + screen + "_playlist.json";
        assertEquals("PLAYLIST_SAVED", action(handle(manager, intent(screen, "SAVE", file))));
        // Cleared through the same setter so that the id and size checked below come from the
        // file.
        set.accept(null);
        assertEquals("PLAYLIST_LOADED", action(handle(manager, intent(screen, "LOAD", file))));
        assertEquals("Audio1814" + screen + "/playlist", get.get().id);
        assertEquals(2, get.get().size());
    }

    /** EXPAND while AudioService holds the track-less playlist: the service takes the expanded tracks. */
    private void expandReachesAudioService(AudioService service, String screen, Class<? extends IntentService> manager,
                                           Consumer<Playlist> set) throws Exception {
        // A track-less playlist with the screen's id is given to both the service and the manager,
        // as a screen does before EXPAND.
        Playlist base = new Playlist.PlaylistBuilder("Audio1814" + screen + "/playlist", "Base").build();
        service.setPlaylist(base);
        set.accept(base);
        Intent expand = expandIntent(R.array.Audio181416_track_files, R.array.Audio181416_track_titles,
                R.array.Audio181416_track_descriptions, R.array.Audio181416_track_types);
        handle(manager, expand.setAction(P + "Audio1814" + screen + ".PlaylistManager.action.EXPAND"));
        // The four tracks come from the Audio181416 arrays used for every screen; the screen is
        // the message, so a failure names it.
        assertEquals(screen, 4, service.getPlaylist().size());
    }

    @Test
    public void everyManagerHandsTheExpandedPlaylistToAudioService() throws Exception {
        // One service serves all six screens; each call replaces its playlist before expanding.
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        expandReachesAudioService(service, "16", Audio181416_PlaylistManager.class, Audio181416_PlaylistManager::setCurrentPlaylist);
        expandReachesAudioService(service, "19", Audio181419_PlaylistManager.class, Audio181419_PlaylistManager::setCurrentPlaylist);
        expandReachesAudioService(service, "25", Audio181425_PlaylistManager.class, Audio181425_PlaylistManager::setCurrentPlaylist);
        // Screen 30's manager exposes setLoadedPlaylist and getLoadedPlaylist where the others
        // have setCurrentPlaylist and getCurrentPlaylist.
        expandReachesAudioService(service, "30", Audio181430_PlaylistManager.class, Audio181430_PlaylistManager::setLoadedPlaylist);
        expandReachesAudioService(service, "33", Audio181433_PlaylistManager.class, Audio181433_PlaylistManager::setCurrentPlaylist);
        expandReachesAudioService(service, "36", Audio181436_PlaylistManager.class, Audio181436_PlaylistManager::setCurrentPlaylist);
    }

    @Test
    public void everyOtherManagerLoadsWhatItSaved() throws Exception {
        loadsWhatItSaved("19", Audio181419_PlaylistManager.class,
                Audio181419_PlaylistManager::setCurrentPlaylist, Audio181419_PlaylistManager::getCurrentPlaylist);
        loadsWhatItSaved("25", Audio181425_PlaylistManager.class,
                Audio181425_PlaylistManager::setCurrentPlaylist, Audio181425_PlaylistManager::getCurrentPlaylist);
        loadsWhatItSaved("30", Audio181430_PlaylistManager.class,
                Audio181430_PlaylistManager::setLoadedPlaylist, Audio181430_PlaylistManager::getLoadedPlaylist);
        loadsWhatItSaved("33", Audio181433_PlaylistManager.class,
                Audio181433_PlaylistManager::setCurrentPlaylist, Audio181433_PlaylistManager::getCurrentPlaylist);
        loadsWhatItSaved("36", Audio181436_PlaylistManager.class,
                Audio181436_PlaylistManager::setCurrentPlaylist, Audio181436_PlaylistManager::getCurrentPlaylist);
    }
}
