/*
 * Robolectric tests of the Audio181419 screen, whose playlist comes from
 * Audio181419_PlaylistManager: the manager LOADs a saved file, EXPANDs .m3u entries it fetches,
 * and SAVEs the result. setUp serves two .m3u files from a local TestHttpServer, and the
 * M3uAddress shadow puts the server's address into the screen's string arrays. A single
 * AudioService is created per test and registered as the bind target, so each open() of the screen
 * binds to that same instance. run() drains every service intent the screen starts: manager
 * intents run through a new intent service, with their action suffix recorded in managerActions,
 * AudioService intents go to onStartCommand, and the main looper idles between them.
 */
package com.mivorio.dev653890.app655689;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAppOpsManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Audio181419Test.M3uAddress.class)
public class Audio181419Test {
    private static final String P = "com.mivorio.dev653890.app655689.";
    /**
     * Manager actions carry this prefix; removing it leaves "LOAD", "EXPAND" or "SAVE".
     */
    private static final String PM = P + "Audio181419.PlaylistManager.action.";

    /** Hands the screen's arrays, and so the manager, the test's .m3u address for the example.com placeholder. */
    @Implements(Resources.class)
    public static class M3uAddress extends ShadowResources {
        /**
         * Static because Robolectric creates the shadow instances; tests set it before the screen
         * reads its arrays, and refreshExpandsAgain changes it mid-test.
         */
        static String address;
        @RealObject Resources real;

        @Implementation
        protected String[] getStringArray(int id) {
            // A @Direct call reaches Resources' own getStringArray, so the shadow does not call
            // itself.
            String[] array = reflector(Real.class, real).getStringArray(id);
            for (int i = 0; i < array.length; i++) {
                if (array[i].startsWith("http://example.com/")) array[i] = address;
            }
            return array;
        }

        @ForType(Resources.class)
        interface Real {
            @Direct String[] getStringArray(int id);
        }
    }

    private Application app;
    private AudioService audio;
    private TestHttpServer server;
    private ActivityController<Audio181419> controller;
    private Audio181419 screen;
    /** Manager actions (LOAD, EXPAND, SAVE) in the order the screen sent them. */
    private final List<String> managerActions = new ArrayList<>();
    /** Every service intent the screen started. */
    private final List<Intent> started = new ArrayList<>();

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        // list.m3u holds two entries with #EXTINF titles One and Two; new.m3u holds one bare
        // entry.
        server = new TestHttpServer()
                .serve("/list.m3u", "audio/x-mpegurl", "#EXTM3U\n#EXTINF:1,One\none.mp3\n#EXTINF:1,Two\ntwo.mp3\n")
                .serve("/new.m3u", "audio/x-mpegurl", "three.mp3\n");
        M3uAddress.address = server.url("/list.m3u");
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        // One service object for the whole test, so state set in one visit can be read after
        // close() and open().
        audio = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                audio.onBind(new Intent()));
    }

    @After
    public void tearDown() {
        // Stopped, so its receivers leave the process-wide LocalBroadcastManager.
        if (controller != null) close();
        server.close();
    }

    private void open() {
        // Cleared so each visit's manager actions are checked on their own.
        managerActions.clear();
        controller = Robolectric.buildActivity(Audio181419.class).setup();
        screen = controller.get();
        run();
    }

    private void close() {
        // Runs the screen through pause, stop and destroy.
        controller.pause().stop().destroy();
        controller = null;
        run();
    }

    /** Runs what the screen started: the manager's intents through the manager, the player's through AudioService. */
    private void run() {
        // Idles first, so intents the screen posts before starting them are queued before the loop
        // reads them.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        // getNextStartedService removes the intent it returns, so each one is handled once;
        // handling can start more, and the loop keeps going until none are left.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            started.add(intent);
            String service = intent.getComponent().getClassName();
            if (service.equals(Audio181419_PlaylistManager.class.getName())) {
                managerActions.add(intent.getAction().substring(PM.length()));
                // handleIntent runs the manager's work on this thread, so its reply is queued
                // before the next idle.
                Robolectric.buildIntentService(Audio181419_PlaylistManager.class, intent).create().handleIntent();
            } else if (service.equals(AudioService.class.getName())) {
                audio.onStartCommand(intent, 0, 0);
            }
            // Lets the screen react to each reply before the next intent is handled.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private List<String> titles() {
        RecyclerView list = screen.findViewById(R.id.recycler);
        PlaylistAdapter adapter = (PlaylistAdapter) list.getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) titles.add(adapter.getItem(i).title);
        return titles;
    }

    private View row(int index) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        return list.findViewHolderForAdapterPosition(index).itemView;
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        run();
    }

    /** Selects a context-menu entry as the row menu gives it: group = action, id = track index. */
    private void select(int group, int index) {
        // Skips the real context menu: the item carries only the track index as id and the action
        // as group.
        RoboMenuItem item = new RoboMenuItem(index);
        item.setGroupId(group);
        screen.onContextItemSelected(item);
        run();
    }

    private String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private List<Intent> startedFor(Class<?> service) {
        List<Intent> intents = new ArrayList<>();
        for (Intent intent : started) {
            if (intent.getComponent().getClassName().equals(service.getName())) intents.add(intent);
        }
        return intents;
    }

    @Test
    public void firstVisitExpandsTheM3uAndSavesIt() {
        open();
        // A first visit finds no saved file, so LOAD is followed by EXPAND, which puts the entries
        // of list.m3u between the screen's own tracks.
        assertEquals(List.of("LOAD", "EXPAND"), managerActions);
        assertEquals(List.of("Silence", "One", "Two", "Example radio"), titles());
        // After expanding, the manager records SAVED and writes the JSON file.
        assertEquals(PlaylistStatus.SAVED, Audio181419_PlaylistManager.readStatus(app));
        assertTrue(app.getFileStreamPath("Audio181419_playlist.json").exists());
    }

    @Test
    public void secondVisitWithinADayLoadsTheSavedFile() {
        open();
        close();
        open();
        // A second visit loads the saved file and saves again, without an EXPAND.
        assertEquals(List.of("LOAD", "SAVE"), managerActions);
        assertEquals(List.of("Silence", "One", "Two", "Example radio"), titles());
    }

    @Test
    public void refreshExpandsAgain() {
        open();
        // Swapped before the refresh so the new expansion reads new.m3u.
        M3uAddress.address = server.url("/new.m3u");
        MenuItem refresh = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        shadowOf(screen).clickMenuItem(R.id.refresh);
        // The refresh item's action view stays expanded while the manager works and collapses once
        // run() has delivered its reply.
        assertTrue(refresh.isActionViewExpanded());
        run();
        assertFalse(refresh.isActionViewExpanded());
        // The first two actions came from open(); the refresh adds just one EXPAND.
        assertEquals(List.of("EXPAND"), managerActions.subList(2, managerActions.size()));
        assertEquals(List.of("Silence", "Example playlist", "Example radio"), titles());
    }

    @Test
    public void tapPlaysTheTrackThroughTheService() {
        open();
        row(0).performClick();
        run();
        assertTrue(audio.isPlaying());
        assertEquals(0, audio.getPlaylist().getCurrentIndex());
        assertEquals("Silence", text(screen.getWindow().getDecorView(), R.id.track_title));
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void playPauseStopPreviousAndNextDriveTheService() {
        open();
        // With no track chosen, play starts the first track, Silence; next then moves to One and
        // previous back to Silence.
        click(R.id.play);
        assertTrue(audio.isPlaying());
        click(R.id.next);
        assertEquals("One", audio.getCurrentItem().title);
        click(R.id.prev);
        assertEquals("Silence", audio.getCurrentItem().title);
        click(R.id.pause);
        assertTrue(audio.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        assertTrue(audio.isPlaying());
        shadowOf(screen).clickMenuItem(R.id.stop);
        run();
        assertTrue(audio.isStopped());
    }

    @Test
    public void seekShowsTheTimesAndTheTimeBlinksWhilePaused() {
        open();
        row(0).performClick();
        run();
        assertEquals("0:05", text(screen.getWindow().getDecorView(), R.id.time_total));
        SeekBar bar = screen.findViewById(R.id.seekbar);
        // fromUser true makes the screen seek: 2000 ms gives position 2 s and "0:02".
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 2000, true);
        run();
        assertEquals(2, audio.getCurrentPosition() / 1000);
        assertEquals("0:02", text(screen.getWindow().getDecorView(), R.id.time_current));

        click(R.id.pause);
        View time = screen.findViewById(R.id.time_current);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.INVISIBLE, time.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.VISIBLE, time.getVisibility());

        // Out of sight the blink stops; back again, the paused track blinks once more.
        controller.pause().stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.VISIBLE, time.getVisibility());
        // Back in sight the blink starts again; run() first delivers what the screen sends on
        // coming back.
        controller.start().resume();
        run();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.INVISIBLE, time.getVisibility());
    }

    @Test
    public void shuffleAndRepeatAreRememberedOverAVisit() {
        open();
        // One repeat click gives ONE_TRACK; the modes are read back after a new visit on the same
        // service.
        click(R.id.indicator_repeat);
        assertEquals(app.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_shuffle);
        assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getRepeatMode());
        close();
        open();
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getPlaylist().repeatMode);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getPlaylist().shuffleMode);
    }

    @Test
    public void shareSendsWhatIsPlayingOrTheChosenTrack() {
        // No run() yet, so the manager has not answered and the screen has no playlist.
        controller = Robolectric.buildActivity(Audio181419.class).setup();
        screen = controller.get();
        // Before the manager has answered there is no playlist to share from.
        select(4, 0);
        assertEquals(app.getString(R.string.error_no_playlist), ShadowToast.getTextOfLatestToast());

        row(0).performClick();
        run();
        shadowOf(screen).clickMenuItem(R.id.share);
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(app.getString(R.string.listening_to, "Silence"), send.getStringExtra(Intent.EXTRA_TEXT));
        select(4, 1);
        send = shadowOf(screen).getNextStartedActivity();
        // Track 1's address is one.mp3 resolved on the server that served list.m3u, and the shared
        // text is its title, a space and that address.
        assertEquals(app.getString(R.string.listening_to, "One " + server.url("/one.mp3")), send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void contextMenuOffersTrackInfoSoundsAndShare() {
        open();
        List<Object> groups = new ArrayList<>();
        // A proxy menu that records the group, the first argument, of every add call and answers
        // every call with null.
        ContextMenu menu = (ContextMenu) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{ContextMenu.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("add")) groups.add(args[0]);
                    return null;
                });
        screen.populateContextMenu(menu, 0);
        // The order of the groups the screen adds: track info, the three sound settings, then
        // share.
        assertEquals(List.of(6, 1, 2, 3, 4), groups);
    }

    @Test
    public void trackInfoOfAnExpandedRemoteTrackShowsItsDialog() throws Exception {
        open();
        RoboMenuItem item = new RoboMenuItem(1);
        item.setGroupId(6);
        screen.onContextItemSelected(item);
        // Track 1 came from the .m3u over HTTP, so its info lookup is an HttpMetadataTask.
        assertTrue(screen.trackInfoTask instanceof HttpMetadataTask);
        // Waits up to 10 s for the lookup on its own thread; run() then delivers the result to the
        // screen.
        screen.trackInfoTask.get(10, TimeUnit.SECONDS);
        run();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        View info = dialog.getWindow().getDecorView();
        assertEquals("One", text(info, R.id.title_text));
        // The description is entry 1 of the screen's track descriptions.
        assertEquals(app.getResources().getStringArray(R.array.Audio181419_track_descriptions)[1], text(info, R.id.description_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void assetTrackInfoSurvivesRecreationWhileTheManagerLoads() throws Exception {
        open();
        RoboMenuItem item = new RoboMenuItem(0);
        item.setGroupId(6);
        screen.onContextItemSelected(item);
        Bundle state = new Bundle();
        controller.saveInstanceState(state);
        close();
        // Recreated while the manager is loading: the screen has no playlist until it answers.
        app.getSharedPreferences(P + "Audio181419.PlaylistManager", 0).edit().putString("STATUS", "LOADING").commit();
        controller = Robolectric.buildActivity(Audio181419.class).setup(state);
        screen = controller.get();
        // Android restores the progress dialog, preparing it again; Robolectric's shadow keeps no
        // dialogs in the saved state, so the test shows it as the restore would.
        screen.showDialog(3);
        // Restored from the saved state as an AssetTask, since track 0 is an asset.
        assertTrue(screen.trackInfoTask instanceof AssetTask);
        screen.trackInfoTask.get(10, TimeUnit.SECONDS);
        run();
        assertEquals("Silence", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.title_text));
    }

    @Test
    public void ringtoneNotificationAndAlarmGoToSetRingtoneServiceOnceAllowed() {
        open();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowAppOpsManager ops = shadowOf(app.getSystemService(AppOpsManager.class));
        // Write-settings access is refused first, so setting a sound starts with the screen's
        // dialog.
        ops.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        select(1, 0);
        // First the system's write-settings screen, then the storage permission, then the ringtone.
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        run();
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        ops.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        // The storage permission is asked with request code 1 once write-settings access is back.
        assertEquals(1, request.requestCode);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(1, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        run();
        // Groups 2 and 3 on the same track set the notification and alarm sounds.
        select(2, 0);
        select(3, 0);
        List<Intent> intents = startedFor(SetRingtoneService.class);
        assertEquals(3, intents.size());
        // Groups 1, 2 and 3 send types 1, 2 and 4, all for the Silence track.
        int[] types = {1, 2, 4};
        for (int i = 0; i < 3; i++) {
            assertEquals(types[i], intents.get(i).getIntExtra(P + "SetRingtoneService.RINGTONE_TYPE", 0));
            AudioItem item = intents.get(i).getParcelableExtra(P + "SetRingtoneService.AUDIO_ITEM");
            assertEquals("Silence", item.title);
        }
    }

    @Test
    public void cacheActionsReachTheCacheServiceAndThePlayer() throws Exception {
        open();
        // Group 11 downloads with autoplay, group 12 downloads without, and group 19 deletes, each
        // carrying the track's address.
        select(11, 1);
        select(12, 2);
        select(19, 1);
        List<Intent> cache = startedFor(AudioCacheService.class);
        assertEquals(P + "AudioCache.action.DOWNLOAD", cache.get(0).getAction());
        assertEquals(server.url("/one.mp3"), cache.get(0).getStringExtra(P + "extra.FROM_URI"));
        assertTrue(cache.get(0).getBooleanExtra(P + "extra.AUTOPLAY", false));
        assertEquals(P + "AudioCache.action.DOWNLOAD", cache.get(1).getAction());
        assertFalse(cache.get(1).getBooleanExtra(P + "extra.AUTOPLAY", true));
        assertEquals(P + "AudioCache.action.DELETE", cache.get(2).getAction());
        assertEquals(server.url("/one.mp3"), cache.get(2).getStringExtra(P + "extra.FROM_URI"));

        // The cache fires the autoplay intent once the track is downloaded: the player plays it.
        ((PendingIntent) cache.get(0).getParcelableExtra(P + "extra.AUTOPLAY_INTENT")).send();
        run();
        assertTrue(audio.isPlaying());
        assertEquals("One", audio.getCurrentItem().title);

        // Groups on track 1: 16 pauses, 18 rewinds the position to 0 and 17 stops; group 14 on
        // track 0 then plays Silence.
        select(16, 1);
        assertTrue(audio.isPaused());
        audio.seekTo(3000);
        run();
        select(18, 1);
        assertEquals(0, audio.getCurrentPosition());
        select(17, 1);
        assertTrue(audio.isStopped());
        select(14, 0);
        assertTrue(audio.isPlaying());
        assertEquals("Silence", audio.getCurrentItem().title);
    }
}

