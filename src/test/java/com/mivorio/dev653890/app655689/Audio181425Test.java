/*
 * Tests the Audio181425 screen under Robolectric as a user would drive it, against an AudioService
 * instance the test creates and registers as the bind target. Each test taps rows, buttons, option
 * items or context-menu entries, then calls settle(). settle() passes any intent the screen
 * started for AudioService straight to the service's onStartCommand and stores every other intent
 * in started. Assertions then read the service's state, the screen's views, toasts, dialogs and
 * the stored intents.
 */
package com.mivorio.dev653890.app655689;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Audio181425 driven as a user drives it, with a real AudioService behind the binding. */
@RunWith(RobolectricTestRunner.class)
public class Audio181425Test {
    /**
     * Prefix for action names and extra keys, which are built by concatenation, e.g. P +
     * "SetRingtoneService.RINGTONE_TYPE".
     */
    private static final String P = "com.mivorio.dev653890.app655689.";
    private static final String STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE";

    /**
     * Intents for services other than AudioService, in the order settle() drained them; tests read
     * the first or the last entry.
     */
    private final List<Intent> started = new ArrayList<>();
    private Application app;
    private AudioService service;
    private ActivityController<Audio181425> controller;
    private Audio181425 activity;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Every media source reports a 5000 ms duration with no preparation delay, which is where
        // the seek bar's maximum of 5000 and the total time "0:05" come from.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        Intent bind = new Intent(P + "audio.action.START", null, app, AudioService.class);
        // The service is created here rather than by the framework, so the test can query the same
        // instance the screen talks to.
        service = Robolectric.buildService(AudioService.class, bind).create().get();
        // Makes the screen's bindService for AudioService connect to this instance's binder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service.onBind(bind));
        start();
    }

    private void start() {
        controller = Robolectric.buildActivity(Audio181425.class).setup();
        activity = controller.get();
        // Delivers the start commands and bind callbacks that setup() queued, so every test begins
        // with a connected screen.
        settle();
    }

    /** Hands the intents the screen started to AudioService (others are kept) and runs the main looper. */
    private void settle() {
        // Repeats the drain-then-idle step five times, so an intent started while looper tasks run
        // is still delivered in a later round.
        for (int round = 0; round < 5; round++) {
            Intent next;
            while ((next = shadowOf(app).getNextStartedService()) != null) {
                if (AudioService.class.getName().equals(next.getComponent().getClassName())) {
                    // Hands the intent over with flags 0 and start id 1.
                    service.onStartCommand(next, 0, 1);
                } else {
                    started.add(next);
                }
            }
            // Runs the main-looper tasks due now without moving the clock, so tasks posted with a
            // delay stay queued.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        settle();
    }

    /** Picks a context-menu entry as the screen adds it: group = action, item id = playlist index. */
    private void select(int group, int index) {
        // The item id carries the playlist index and the group id carries the action, e.g.
        // select(4, 2) shares track 2 and select(6, 2) asks for its info.
        RoboMenuItem item = new RoboMenuItem(index);
        item.setGroupId(group);
        activity.onContextItemSelected(item);
        settle();
    }

    private AudioItem item(int index) {
        // Tests assign fields such as uri or type on the returned item before the action that uses
        // them.
        return ((PlaylistAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter()).getItem(index);
    }

    private String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void listsItsTracksAndPlaysATappedOne() {
        RecyclerView list = activity.findViewById(R.id.recycler);
        // The screen's playlist has four tracks.
        assertEquals(4, list.getAdapter().getItemCount());
        // Tapping row 1 plays the second track, "Hush Two".
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        settle();
        assertTrue(service.isPlaying());
        assertEquals("Hush Two", service.getCurrentItem().title);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        // While playing, the pause button replaces the play button.
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void controlsPauseResumeSkipAndStop() {
        click(R.id.play);
        assertEquals("Hush One", service.getCurrentItem().title);
        click(R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        assertTrue(service.isPlaying());
        click(R.id.next);
        assertEquals("Hush Two", service.getCurrentItem().title);
        click(R.id.prev);
        assertEquals("Hush One", service.getCurrentItem().title);
        // Stop is an options-menu item, not a button, so it goes through the activity's menu
        // handling.
        shadowOf(activity).clickMenuItem(R.id.stop);
        settle();
        assertTrue(service.isStopped());
    }

    @Test
    public void seekBarSeeksWithTimesAndTimeBlinksWhilePaused() {
        click(R.id.play);
        SeekBar bar = activity.findViewById(R.id.seekbar);
        assertEquals(5000, bar.getMax());
        // 5000 ms formatted as minutes and seconds gives "0:05".
        assertEquals("0:05", text(activity.getWindow().getDecorView(), R.id.time_total));
        // fromUser = true makes this count as a user drag to 2000 ms.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 2000, true);
        settle();
        // At least 2000, because playback may have moved on after the seek.
        assertTrue(service.getCurrentPosition() >= 2000);
        assertEquals("0:02", text(activity.getWindow().getDecorView(), R.id.time_current));
        click(R.id.pause);
        View time = activity.findViewById(R.id.time_current);
        // The current time blinks while paused: hidden after 500 ms, shown again after another 500
        // ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.INVISIBLE, time.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.VISIBLE, time.getVisibility());
    }

    @Test
    public void shuffleAndRepeatAreRememberedAcrossARestart() {
        click(R.id.indicator_shuffle);
        assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals(activity.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        // The full teardown and a fresh activity check that both modes outlive the screen
        // instance.
        controller.pause().stop().destroy();
        start();
        Menu menu = shadowOf(activity).getOptionsMenu();
        // Called explicitly so the check marks reflect the restored shuffle and repeat modes.
        activity.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
        assertFalse(menu.findItem(R.id.repeat_mode_off).isChecked());
    }

    @Test
    public void sharesThePlayingTrackAndOneTrack() {
        click(R.id.play);
        shadowOf(activity).clickMenuItem(R.id.share);
        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(activity.getString(R.string.listening_to, service.getNowPlayingText()), send.getStringExtra(Intent.EXTRA_TEXT));
        // Group 4 shares track 2, the live stream; the shared text includes its URL.
        select(4, 2);
        send = shadowOf(activity).getNextStartedActivity();
        assertEquals(activity.getString(R.string.listening_to, "Example live radio http://example.com:8000/live"),
                send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void trackInfoOfALiveStreamShowsItsStatusPage() throws Exception {
        try (TestHttpServer server = new TestHttpServer()) {
            // A comma-separated status line; the last field becomes the song shown under the
            // title, and the sixth field (128) is the bitrate.
            server.serve("/7.html", "text/html", "<html><body>5,1,9,100,4,128,Soft Song</body></html>");
            item(2).uri = server.url("/live");
            select(6, 2);
            // The status page is read on a background thread; the dialog shows once it answered.
            Dialog dialog = null;
            // Polls for up to 200 × 50 ms = 10 s until the answer dialog appears.
            for (int i = 0; i < 200 && !(dialog instanceof AlertDialog); i++) {
                Thread.sleep(50);
                settle();
                dialog = ShadowDialog.getLatestDialog();
            }
            View view = dialog.getWindow().getDecorView();
            String sep = System.lineSeparator();
            // Station title, a blank line, then the current song.
            assertEquals("Example live radio" + sep + sep + "Soft Song", text(view, R.id.title_text));
            String status = text(view, R.id.shoutcast_text);
            assertTrue(status, status.startsWith(activity.getString(R.string.metadata_status_online)));
            assertTrue(status, status.endsWith(activity.getString(R.string.metadata_bitrate, 128)));
        }
    }

    @Test
    public void setAsRingtoneAsksThroughTheDialogThenHandsTheTrackOn() {
        // Storage must be mounted for the ringtone path to be taken.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // With a rationale due, the screen first explains itself in a dialog before asking for the
        // permission.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        // Group 1 on track 0 sets the first track as the phone ringtone.
        select(1, 0);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.file_save_permission_request), text(dialog.getWindow().getDecorView(), android.R.id.message));
        // Accepting the dialog makes the screen request the permission with request code 1.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(STORAGE);
        // Feeds the grant back as the system would, which lets the screen hand the track to
        // SetRingtoneService.
        activity.onRequestPermissionsResult(1, new String[]{STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        settle();
        Intent set = started.get(started.size() - 1);
        assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
        assertEquals(RingtoneManager.TYPE_RINGTONE, set.getIntExtra(P + "SetRingtoneService.RINGTONE_TYPE", 0));
        assertNotNull(set.getParcelableExtra(P + "SetRingtoneService.AUDIO_ITEM"));
        // Group 2 asks for a notification sound from the live stream, which the screen refuses
        // with a toast.
        select(2, 2);
        assertEquals(activity.getString(R.string.unable_to_set_live_stream, activity.getString(R.string.notification_sound)),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cacheActionsGoToTheCacheServiceAndItsAutoPlayFindsThisPlaylist() {
        // Marks track 0 as remote so the download action has something to fetch.
        item(0).type = AudioItem.Type.REMOTE;
        // Group 11 downloads track 0 through the cache service.
        select(11, 0);
        Intent download = started.get(0);
        assertEquals(P + "AudioCache.action.DOWNLOAD", download.getAction());
        assertEquals(item(0).uri, download.getStringExtra(P + "extra.FROM_URI"));
        // The download carries a PendingIntent; its saved intent names this screen's playlist
        // manager by prefix, so the service can rebuild the playlist when that intent is
        // delivered.
        Intent play = shadowOf((PendingIntent) download.getParcelableExtra(P + "extra.AUTOPLAY_INTENT")).getSavedIntent();
        assertEquals(Audio181425_PlaylistManager.getActionPrefix(), play.getStringExtra(P + "extra.PLAYLIST_MANAGER_PREFIX"));
        service.onStartCommand(play, 0, 1);
        settle();
        assertEquals("Hush One", service.getCurrentItem().title);
        // Group 19 on track 1 asks the cache service to delete it.
        select(19, 1);
        assertEquals(P + "AudioCache.action.DELETE", started.get(1).getAction());
    }
}
