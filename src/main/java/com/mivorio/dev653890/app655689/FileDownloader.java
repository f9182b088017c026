package com.mivorio.dev653890.app655689;

import android.app.IntentService;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Downloads a file and reports start, progress, completion, cancellation and errors as local broadcasts.
 */
public class FileDownloader extends IntentService {

    private static final String ACTION_CANCEL =
            "com.mivorio.dev653890.app655689.FileDownloader.action.CANCEL";

    public static final String BROADCAST_DOWNLOADING = "com.mivorio.dev653890.app655689.FileDownloader.broadcast.DOWNLOADING";
    public static final String BROADCAST_PROGRESS = "com.mivorio.dev653890.app655689.FileDownloader.broadcast.PROGRESS";
    public static final String BROADCAST_DOWNLOADED = "com.mivorio.dev653890.app655689.FileDownloader.broadcast.DOWNLOADED";
    public static final String BROADCAST_ERROR = "com.mivorio.dev653890.app655689.FileDownloader.broadcast.ERROR";
    public static final String BROADCAST_CANCELLED = "com.mivorio.dev653890.app655689.FileDownloader.broadcast.CANCELLED";

    public static final String EXTRA_FROM_URI = "com.mivorio.dev653890.app655689.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "com.mivorio.dev653890.app655689.extra.TO_PATH";
    public static final String EXTRA_PROGRESS_BYTES = "com.mivorio.dev653890.app655689.extra.PROGRESS_BYTES";
    public static final String EXTRA_TOTAL_BYTES = "com.mivorio.dev653890.app655689.extra.TOTAL_BYTES";
    public static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev653890.app655689.extra.ACCEPT_HEADER";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev653890.app655689.extra.UNACCEPTABLE_MIME_TYPES";
    public static final String EXTRA_OVERWRITE = "com.mivorio.dev653890.app655689.extra.OVERWRITE";
    public static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev653890.app655689.extra.ERROR_MESSAGE";
    public static final String EXTRA_TIMESTAMP = "com.mivorio.dev653890.app655689.extra.TIMESTAMP";

    LocalBroadcastManager broadcastManager;
    /**
     * cancelled, fromUri and timestamp are read by onStartCommand on the main thread while
     * onHandleIntent writes them on the worker thread, hence volatile.
     */
    private volatile boolean cancelled;
    private volatile String fromUri;
    private volatile long timestamp;
    volatile ProgressListener progressListener;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Flags both the service and the listener, so publishProgress reports cancellation to the
        // running download when the service is torn down.
        cancelled = true;
        if (progressListener != null) {
            progressListener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancel is handled here rather than in onHandleIntent, because intents there run one at a
        // time and would wait behind the download being cancelled.
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null && action.equals(ACTION_CANCEL)) {
                final String cancelFromUri = intent.getStringExtra(EXTRA_FROM_URI);
                final long cancelTimestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                boolean match = false;
                // if cancel timestamp is older than download, ignore it
                if (cancelTimestamp == 0 || timestamp == 0 || cancelTimestamp >= timestamp) {
                    match = true;
                }
                // A null URI cancels whatever is running regardless of timestamp. An empty URI
                // never matches. Otherwise both the URI and the timestamp must match.
                if (cancelFromUri == null || (cancelFromUri.length() > 0 && cancelFromUri.equals(fromUri) && match)) {
                    cancelled = true;
                    if (progressListener != null) {
                        progressListener.cancelled = true;
                    }
                    // Reports the URI of the current download, not the one in the cancel intent;
                    // this may be null if nothing has started.
                    sendCancelled(fromUri, intent);
                    stopSelf();
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel was handled in onStartCommand; queued behind a download, it is no download.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        // Stored in fields before validation so a concurrent cancel can match against this
        // download.
        fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        final String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        final ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Missing extra means overwrite.
        final boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);
        if (fromUri == null || toPath == null) {
            sendError(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        final File toFile = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
        // Checked before the result, so a cancelled download reports CANCELLED even if a file came
        // back.
        if (cancelled) {
            sendCancelled(fromUri, intent);
            return;
        }
        if (toFile != null) {
            final String downloadedPath = toFile.getAbsolutePath();
            // broadcast that the download is complete
            final Intent complete = new Intent();
            complete.setAction(BROADCAST_DOWNLOADED);
            complete.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null) {
                // forward any extras through, in case the caller has put anything useful in here
                complete.putExtras(intent.getExtras());
            }
            complete.putExtra(EXTRA_FROM_URI, fromUri);
            complete.putExtra(EXTRA_TO_PATH, downloadedPath);
            broadcastManager.sendBroadcast(complete);
        }
    }

    /**
     * Downloads a file from the specified URI and returns its new file object
     *
     * @return the downloaded (or already existing) file, or null if the download failed
     */
    private File downloadFile(final String fromUri, final String toPath, final String acceptHeader, final Collection<String> unacceptableMimeTypes, final boolean overwrite, final Intent intent) {
        if (fromUri == null || toPath == null) {
            return null;
        }
        File toFile = new File(toPath);
        if (toFile.isDirectory()) {
            // a directory is passed in, let's guess a filename
            final String guessed = URLUtil.guessFileName(fromUri, null, null);
            if (guessed == null) {
                // Not an IOException, so no error broadcast is sent; it propagates out of
                // onHandleIntent.
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            toFile = new File(toFile, guessed);
        }
        // An existing file is returned without downloading and without a DOWNLOADING broadcast;
        // the caller still broadcasts DOWNLOADED for it.
        if (!overwrite && toFile.exists()) {
            return toFile;
        }
        // hold a WifiLock while downloading
        final WifiManager wm = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
        final WifiManager.WifiLock wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
        try {
            if (wifiLock != null) {
                // Not reference counted, so the single release in finally frees it however often
                // it was acquired.
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                }
                catch (UnsupportedOperationException ignore) {
                    ignore.printStackTrace();
                }
            }
            // notify the start of the download
            final String toFilePath = toFile.getAbsolutePath();
            final Intent start = new Intent();
            start.setAction(BROADCAST_DOWNLOADING);
            start.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null) {
                // forward any extras through, in case the caller has put anything useful in here
                start.putExtras(intent.getExtras());
            }
            start.putExtra(EXTRA_FROM_URI, fromUri);
            start.putExtra(EXTRA_TO_PATH, toFilePath);
            broadcastManager.sendBroadcast(start);
            // do the actual work of downloading
            progressListener = new ProgressListener(fromUri, new Intent(intent));
            HttpDownloader.download(fromUri, toFile, acceptHeader, unacceptableMimeTypes, progressListener);
            return toFile;
        }
        catch (IOException e) {
            e.printStackTrace();
            sendError(fromUri, e.getMessage(), intent);
        }
        finally {
            // isHeld guards the release, since acquire may have failed or been skipped.
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }
        return null;
    }

    private void sendCancelled(final String fromUri, final Intent intent) {
        final Intent cancelled = new Intent();
        cancelled.setAction(BROADCAST_CANCELLED);
        cancelled.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null && intent.getExtras() != null) {
            // forward any extras through, in case the caller has put anything useful in here
            cancelled.putExtras(intent.getExtras());
        }
        cancelled.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastManager.sendBroadcast(cancelled);
    }

    /**
     * Sends an error broadcast intent
     *
     * @param fromUri the original URI
     * @param error   the error message
     * @param intent  if non-null, extras from this are added to the broadcast intent automatically
     */
    private void sendError(final String fromUri, final String error, final Intent intent) {
        final Intent ko = new Intent();
        ko.setAction(BROADCAST_ERROR);
        ko.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null && intent.getExtras() != null) {
            // forward any extras through, in case the caller has put anything useful in here
            ko.putExtras(intent.getExtras());
        }
        ko.putExtra(EXTRA_FROM_URI, fromUri);
        ko.putExtra(EXTRA_ERROR_MESSAGE, error);
        broadcastManager.sendBroadcast(ko);
    }

    /**
     * Broadcasts download progress and reports whether the download was cancelled
     */
    final class ProgressListener implements HttpDownloader.DownloadProgressListener {

        volatile boolean cancelled;
        private String fromUri;
        private Intent originalIntent;
        private long totalBytes;

        ProgressListener(final String fromUri, final Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        @Override
        public int getBufferSize() {
            // 5% of total, but at least 2MB
            return Math.max((int) (0.05 * totalBytes), 2097152);
        }

        @Override
        public void setTotalBytes(final long totalBytes) {
            this.totalBytes = totalBytes;
        }

        @Override
        public boolean publishProgress(final long progressBytes) {
            // Once cancelled, no more progress is broadcast; the return value reports the
            // cancellation to the downloader.
            if (!cancelled) {
                final Intent progress = new Intent();
                progress.setAction(BROADCAST_PROGRESS);
                progress.addCategory(Intent.CATEGORY_DEFAULT);
                if (originalIntent != null) {
                    // forward any extras through, in case the caller has put anything useful in here
                    progress.putExtras(originalIntent.getExtras());
                }
                progress.putExtra(EXTRA_FROM_URI, fromUri);
                progress.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
                progress.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
                broadcastManager.sendBroadcast(progress);
            }
            return cancelled;
        }
    }
}
