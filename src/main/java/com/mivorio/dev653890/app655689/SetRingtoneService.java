/*
 * Runs on the IntentService worker thread, one intent at a time. It reads three prefixed extras,
 * copies the track's bytes into a public folder, replaces any media store row for that file, sets
 * the new row as the default sound, and then sends one local broadcast. The result stays ERROR
 * unless the insert returns a Uri, and any exception is logged and still ends in the broadcast.
 */
package com.mivorio.dev653890.app655689;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Copies a track (an asset, or any other track from its address) to the public Ringtones,
 * Notifications or Alarms folder, adds it to the media store and makes it the default sound of
 * its RingtoneManager type. Broadcasts RINGTONE_SET when done, ERROR when not.
 */
public class SetRingtoneService extends IntentService {

    /**
     * Extras are read as PREFIX plus AUDIO_ITEM, AUDIO_FOLDER or RINGTONE_TYPE, and the broadcast
     * action is PREFIX plus RINGTONE_SET or ERROR.
     */
    private static final String PREFIX = "com.mivorio.dev653890.app655689.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String result = PREFIX + "ERROR";
        try {
            AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
            String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
            // A missing type means TYPE_RINGTONE.
            int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
            // Used only for assets: folder "tones" with uri "bell.mp3" gives "tones/bell.mp3", and
            // a null or empty folder gives "bell.mp3".
            String asset = ((folder != null) && !folder.isEmpty()) ? folder + "/" + item.uri : item.uri;

            // Any type that is not alarm or notification goes to the Ringtones folder.
            File dir = Environment.getExternalStoragePublicDirectory(type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                    : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES);
            dir.mkdirs();
            // Only the last path segment of the uri names the file, so two tracks whose uris end
            // in the same name share one file and the later copy overwrites it.
            File file = new File(dir, new File(item.uri).getName());
            InputStream in = item.isAsset() ? getAssets().open(asset) : new URL(item.uri).openStream();
            OutputStream out = new FileOutputStream(file);
            // The finally closes both streams even when the copy fails partway.
            try {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                }
            } finally {
                in.close();
                out.close();
            }

            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            // Guessed from the file extension, and null when the extension is not known.
            values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(file.getName()));
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            Uri table = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());
            // A file set before is in the store already; its old row is replaced.
            getContentResolver().delete(table, MediaStore.MediaColumns.DATA + "=?", new String[]{file.getAbsolutePath()});
            Uri uri = getContentResolver().insert(table, values);
            // A null Uri means the insert failed: no default is set and ERROR is broadcast.
            if (uri != null) {
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                result = PREFIX + "RINGTONE_SET";
            }
        } catch (Exception e) {
            Log.w("SetRingtoneService", e);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(result).addCategory(Intent.CATEGORY_DEFAULT));
    }
}
