/*
 * Tests two paths: StreamInfoTask reading a stream server's status page, and SetRingtoneService
 * turning a track into a default sound. lookUp serves one page on a loopback server and runs the
 * task against a stream address. It then drains the main looper so the callback lands in info or
 * failed. setSound registers MediaStoreProvider under the "media" authority and listens on
 * LocalBroadcastManager for the service's two reply actions. It then calls onHandleIntent directly
 * and drains the looper so the broadcasts are recorded.
 */
package com.mivorio.dev653890.app655689;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * Every action and extra name the service uses is this prefix plus a suffix.
     */
    private static final String P = "com.mivorio.dev653890.app655689.SetRingtoneService.";

    /**
     * Set only by the callbacks and reset at the start of each lookUp, so an assert sees the
     * result of the latest call alone.
     */
    private StreamInfo info;
    private boolean failed;

    /** Runs a StreamInfoTask for a stream whose server answers page as its 7.html (404 if null). */
    private void lookUp(String page) throws Exception {
        info = null;
        failed = false;
        try (TestHttpServer server = new TestHttpServer()) {
            if (page != null) {
                // The task is given the stream address "/;stream.mp3", not this path; the tests
                // expect it to fetch /7.html from the same host and port.
                server.serve("/7.html", "text/html", page);
            }
            StreamInfoTask task = new StreamInfoTask(new ItemCallback() {
                @Override
                public void onInfoReady(AudioItem item, StreamInfo streamInfo) {
                    info = streamInfo;
                }

                @Override
                public void onInfoFailed() {
                    failed = true;
                }
            });
            task.execute(server.url("/;stream.mp3"));
            // Waits up to 10 seconds for the background work and throws TimeoutException past
            // that.
            task.get(10, TimeUnit.SECONDS);
            // Runs the work posted to the main thread, so the callback has set info or failed
            // before the asserts.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void statusLineGivesStatusListenersBitrateAndSong() throws Exception {
        // Worked example: the fields map in order to current listeners 5, status 1, peak 12, max
        // 100, unique 4 and bitrate 128. Everything after the sixth comma is the song, keeping its
        // own commas and decoding &amp; to &.
        lookUp("<html><body>5,1,12,100,4,128,Band - Song, live &amp; loud</body></html>");
        assertEquals(1, info.status);
        assertEquals(5, info.currentListeners);
        assertEquals(12, info.peakListeners);
        assertEquals(100, info.maxListeners);
        assertEquals(4, info.uniqueListeners);
        assertEquals(128, info.bitrate);
        assertEquals("Band - Song, live & loud", info.getSongTitle());

        // Nothing after the sixth comma gives an empty title, not null.
        lookUp("<html><body>0,0,3,100,0,0,</body></html>");
        assertEquals(0, info.status);
        assertEquals("", info.getSongTitle());
    }

    @Test
    public void pageWithoutStatusLineFails() throws Exception {
        lookUp("<html><body>SHOUTcast Administrator</body></html>");
        assertTrue(failed);
        // A non-numeric field such as the bitrate "fast" fails the whole line.
        lookUp("<html><body>5,1,12,100,4,fast,Song</body></html>");
        assertTrue(failed);
        // With no page the server answers 404, which also ends in onInfoFailed.
        lookUp(null);
        assertTrue(failed);
    }

    /** Stands in for the media store: each insert gives row 7, and rows are audio. */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * Static because the provider instance is created by Robolectric; each insert overwrites
         * it, so it holds the latest insert's values.
         */
        static ContentValues inserted;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            inserted = values;
            return ContentUris.withAppendedId(uri, 7);
        }

        @Override
        public String getType(Uri uri) {
            return "audio/x-wav";
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** Sends the intent a screen sends for item as the given sound type; returns the replies. */
    private List<String> setSound(AudioItem item, int type) {
        Context context = RuntimeEnvironment.getApplication();
        // Registered under the media store's authority, so the service's inserts reach this class.
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        final List<String> replies = new ArrayList<>();
        IntentFilter filter = new IntentFilter(P + "RINGTONE_SET");
        filter.addAction(P + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                // Replies are kept in arrival order, so the tests can check both which replies
                // came and how many.
                replies.add(intent.getAction());
            }
        }, filter);
        Intent intent = new Intent(context, SetRingtoneService.class);
        intent.putExtra(P + "AUDIO_ITEM", item);
        intent.putExtra(P + "AUDIO_FOLDER", "");
        intent.putExtra(P + "RINGTONE_TYPE", type);
        // Calling onHandleIntent directly runs the whole job on the test thread; only the local
        // broadcasts wait for the looper idle below.
        Robolectric.setupService(SetRingtoneService.class).onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
        return replies;
    }

    @Test
    public void assetBecomesDefaultNotificationSound() {
        Context context = RuntimeEnvironment.getApplication();
        List<String> replies = setSound(new AudioItem("audio181430_silence_1.wav", "Silence One", null, AudioItem.Type.ASSET),
                RingtoneManager.TYPE_NOTIFICATION);

        // Exactly one reply: a success with no error alongside it.
        assertEquals(List.of(P + "RINGTONE_SET"), replies);
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION);
        // The default notification sound is the row the provider returned: id 7 under the "media"
        // authority.
        assertEquals(7, ContentUris.parseId(sound));
        assertEquals("media", sound.getAuthority());
        // Setting one sound type leaves the other defaults unset.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE));
        assertTrue(MediaStoreProvider.inserted.getAsBoolean("is_notification"));
        // The row's _data path names a copied file, whose size must be exactly 4044 bytes.
        assertEquals(4044, new File(MediaStoreProvider.inserted.getAsString("_data")).length());
    }

    @Test
    public void remoteTrackBecomesDefaultAlarmSoundAndA404ReportsError() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        byte[] tone = {1, 2, 3, 4, 5, 6};
        try (TestHttpServer server = new TestHttpServer().serve("/tone.mp3", 200, "audio/mpeg", tone)) {
            // "/gone.mp3" has no handler on the server, so the download gets a 404, the service
            // replies ERROR and no alarm default is set.
            assertEquals(List.of(P + "ERROR"), setSound(new AudioItem(server.url("/gone.mp3"), "Gone", null,
                    AudioItem.Type.REMOTE), RingtoneManager.TYPE_ALARM));
            assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM));

            assertEquals(List.of(P + "RINGTONE_SET"), setSound(new AudioItem(server.url("/tone.mp3"), "Tone", null,
                    AudioItem.Type.REMOTE), RingtoneManager.TYPE_ALARM));
        }
        // Checked after the server is closed: the track was copied into a local file before the
        // insert.
        assertEquals(7, ContentUris.parseId(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM)));
        assertTrue(MediaStoreProvider.inserted.getAsBoolean("is_alarm"));
        // The copied file holds exactly the six bytes the server sent.
        assertArrayEquals(tone, Files.readAllBytes(new File(MediaStoreProvider.inserted.getAsString("_data")).toPath()));
    }

    @Test
    public void missingAssetLeavesDefaultAndReportsError() {
        List<String> replies = setSound(new AudioItem("no_such_track.wav", "None", null, AudioItem.Type.ASSET),
                RingtoneManager.TYPE_RINGTONE);

        // An asset name with no matching asset gives ERROR and leaves the ringtone default unset.
        assertEquals(List.of(P + "ERROR"), replies);
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(RuntimeEnvironment.getApplication(), RingtoneManager.TYPE_RINGTONE));
    }
}
