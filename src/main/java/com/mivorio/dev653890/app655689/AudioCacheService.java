/*
 * Keeps one named audio cache map in memory, starts downloads of URIs into it, and reports every
 * outcome to the rest of the app as local broadcasts. The work itself is done by four helper
 * services (downloader, saver, loader, updater). This service starts them with intents and handles
 * their replies in four inner receivers registered in onCreate. Shared state is the current map
 * and its name, the pending save and load names, the set of pending download URIs, and a counter
 * that keeps the download notification in the foreground while jobs remain. When the last job
 * ends, or the service is destroyed, the map is saved if it changed since the last completed save.
 */
package com.mivorio.dev653890.app655689;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service
    implements CacheStatusListener {
  /**
   * SharedPreferences file and key prefix that record cache names known to have no file; the full
   * key is the prefix followed by the cache name.
   */
  private static final String NOT_FOUND_PREFS_NAME = "AudioCacheService";
  private static final String NOT_FOUND_PREFS_KEY = "notfound_";

  /**
   * Returns the text after the last separator, so "a/b/c.mp3" gives "c.mp3". Backslashes are
   * searched only when there is no forward slash. A path without separators is returned whole, and
   * null gives "".
   */
  private static String getFileName(String path) {
    if (path == null) return "";
    int pos = path.lastIndexOf('/');
    if (pos < 0) pos = path.lastIndexOf('\\');
    if (pos >= 0) {
      return path.substring(pos + 1);
    }
    return path;
  }

  /**
   * Handles replies from the downloader service. A reply is used only when it carries the current
   * cache name, or when its URI is already an item in the current map. Each terminal reply
   * (DOWNLOADED, CANCELLED, ERROR) for a tracked download drops it from the pending set and
   * releases one foreground count.
   */
  public class FileDownloaderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      String name = intent.getStringExtra("com.mivorio.dev653890.app655689.extra.AUDIO_CACHE_FILENAME");
      // A null cache name never matches, so such replies fall through to the map lookup by URI.
      boolean isMainDownload = (name != null && name.equals(currentCacheName));
      if ("com.mivorio.dev653890.app655689.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
        // Downloading notice (update the audio cache status)
        String uri = intent.getStringExtra("com.mivorio.dev653890.app655689.extra.FROM_URI");
        if (uri != null && uri.length() > 0) {
          if (isMainDownload || cacheMap.hasItem(uri)) {
            String path = intent.getStringExtra("com.mivorio.dev653890.app655689.extra.TO_PATH");
            cacheMap.setItemStatus(uri, CacheItem.CacheState.DOWNLOADING);
            // Recording the URI as pending here lets the terminal reply release the foreground
            // count. The set ignores duplicates of URIs that startDownload already added.
            addPendingDownload(uri);
            broadcastDownloading(uri, path);
          }
        }
      }
      if ("com.mivorio.dev653890.app655689.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
        // Downloaded notice (update the flag and status)
        String uri = intent.getStringExtra("com.mivorio.dev653890.app655689.extra.FROM_URI");
        if (uri != null && uri.length() > 0) {
          if (isMainDownload || cacheMap.hasItem(uri)) {
            String path = intent.getStringExtra("com.mivorio.dev653890.app655689.extra.TO_PATH");
            // The cached flag is set before the status, so listeners told of DOWNLOADED can
            // already see the item as cached.
            cacheMap.setItemFlag(uri, true);
            cacheMap.setItemStatus(uri, CacheItem.CacheState.DOWNLOADED);
            if (intent.getBooleanExtra("com.mivorio.dev653890.app655689.extra.AUTOPLAY", false)) {
              PendingIntent pi = intent.getParcelableExtra("com.mivorio.dev653890.app655689.extra.AUTOPLAY_INTENT");
              if (pi != null) {
                try {
                  pi.send();
                } catch (PendingIntent.CanceledException e) {
                  // Ignore
                }
              }
            }
            // Read before removePendingDownload, because after the removal isPendingDownload would
            // report false for this URI.
            boolean isStillPending = isMainDownload || isPendingDownload(uri);
            removePendingDownload(uri);
            broadcastDownloaded(uri, path);
            if (isStillPending) {
              releaseForeground();
            }
          }
          // Replies tagged with another cache name go to the updater service with the reply's
          // extras. This runs even when the URI also matched the current map above. startUpdater
          // does nothing when the name, URI or path is empty.
          if (!isMainDownload) {
            String path = intent.getStringExtra("com.mivorio.dev653890.app655689.extra.TO_PATH");
            startUpdater(name, uri, path, intent);
          }
        }
      } else
      if ("com.mivorio.dev653890.app655689.FileDownloader.broadcast.PROGRESS".equals(action)) {
        // Progress
        String uri = intent.getStringExtra("com.mivorio.dev653890.app655689.extra.FROM_URI");
        if (uri != null && uri.length() > 0) {
          if (isMainDownload || cacheMap.hasItem(uri)) {
            long bytesDone = intent.getLongExtra("com.mivorio.dev653890.app655689.extra.PROGRESS_BYTES", 0);
            long bytesTotal = intent.getLongExtra("com.mivorio.dev653890.app655689.extra.TOTAL_BYTES", 0);
            String path = intent.getStringExtra("com.mivorio.dev653890.app655689.extra.TO_PATH");
            String fileName = "";
            if (path != null) {
              fileName = getFileName(path);
            }
            // Reuses the shared builder, so the text set here stays on it until the next
            // setContentText. The long byte counts are cast to int, so totals beyond
            // Integer.MAX_VALUE wrap. A total and done of 0 make Android hide the progress bar.
            Notification notification = getNotificationBuilder()
                .setContentText(fileName)
                .setProgress((int) bytesTotal, (int) bytesDone, false)
                .build();
            // Posted under the same id that startForeground uses, so it updates the foreground
            // notification in place rather than adding a second one.
            notificationManager.notify(R.id.audio_download_notification, notification);
          }
        }
      } else
      if ("com.mivorio.dev653890.app655689.FileDownloader.broadcast.CANCELLED".equals(action)) {
        // Cancel
        String uri = intent.getStringExtra("com.mivorio.dev653890.app655689.extra.FROM_URI");
        if (uri != null && uri.length() > 0) {
          if (isMainDownload || cacheMap.hasItem(uri)) {
            // The status is set for any matched URI, but the foreground count is released only
            // when the download was tracked.
            cacheMap.setItemStatus(uri, CacheItem.CacheState.CANCELLED);
            if (isMainDownload || isPendingDownload(uri)) {
              removePendingDownload(uri);
              releaseForeground();
            }
          }
        }
      } else
      if ("com.mivorio.dev653890.app655689.FileDownloader.broadcast.ERROR".equals(action)) {
        // Error
        String uri = intent.getStringExtra("com.mivorio.dev653890.app655689.extra.FROM_URI");
        if (uri != null && uri.length() > 0) {
          if (isMainDownload || cacheMap.hasItem(uri)) {
            cacheMap.setItemStatus(uri, CacheItem.CacheState.ERROR);
            String message = intent.getStringExtra("com.mivorio.dev653890.app655689.extra.ERROR_MESSAGE");
            // A message from the downloader is passed on under the cache's own ERROR action.
            // Without one, broadcastError sends an empty FILE extra instead.
            if (message != null && message.length() > 0) {
              // We have an error message: broadcast that
              Intent errorIntent = new Intent();
              errorIntent.setAction("com.mivorio.dev653890.app655689.AudioCache.broadcast.ERROR");
              errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
              errorIntent.putExtra("com.mivorio.dev653890.app655689.extra.ERROR_MESSAGE", message);
              localBroadcastManager.sendBroadcast(errorIntent);
            } else {
              // Generic error message
              broadcastError();
            }
            if (isMainDownload || isPendingDownload(uri)) {
              removePendingDownload(uri);
              releaseForeground();
            }
          }
        }
      }
    }
  }

  /**
   * Handles replies from the saver service. Only a reply whose file name equals pendingSaveName
   * counts, so replies for a save that a later save has replaced are ignored. Each outcome clears
   * pendingSaveName, so another save of that name can start, and then starts any queued load. Only
   * SAVED advances the saved time, so a cancelled or failed save leaves the map dirty.
   */
  public class AudioCacheSaverReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.mivorio.dev653890.app655689.AudioCacheSaver.broadcast.SAVED".equals(action)) {
        String name = intent.getStringExtra("com.mivorio.dev653890.app655689.extra.FILENAME");
        if (name != null && name.equals(pendingSaveName)) {
          // markSaved stamps the time this save started, not now, so changes that arrived while it
          // ran still count as unsaved.
          markSaved();
          broadcastSaved(name);
          pendingSaveName = "";
          // Initiate loading if there's a cache waiting to be loaded.
          if (queuedLoadName != null && queuedLoadName.length() > 0) {
            // startLoading clears queuedLoadName itself only when it starts that name. The reset
            // below also covers a load it skipped because the name was already pending.
            startLoading(queuedLoadName);
            queuedLoadName = "";
          }
        }
      } else
      if ("com.mivorio.dev653890.app655689.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
        String name = intent.getStringExtra("com.mivorio.dev653890.app655689.extra.FILENAME");
        if (name != null && name.equals(pendingSaveName)) {
          broadcastCancelled(name);
          pendingSaveName = "";
          // Initiate loading if there's a cache waiting to be loaded.
          if (queuedLoadName != null && queuedLoadName.length() > 0) {
            startLoading(queuedLoadName);
            queuedLoadName = "";
          }
        }
      } else
      if ("com.mivorio.dev653890.app655689.AudioCacheSaver.broadcast.ERROR".equals(action)) {
        String name = intent.getStringExtra("com.mivorio.dev653890.app655689.extra.FILENAME");
        if (name != null && name.equals(pendingSaveName)) {
          broadcastError();
          pendingSaveName = "";
          // Initiate loading if there's a cache waiting to be loaded.
          if (queuedLoadName != null && queuedLoadName.length() > 0) {
            startLoading(queuedLoadName);
            queuedLoadName = "";
          }
        }
      }
    }
  }

  /**
   * Handles replies from the loader service. A LOADED reply with the merge flag merges that cache
   * into the current one. Without the flag, the loaded map is adopted only if its name is still
   * the current cache name, so a reply for a cache the user has since left is ignored. Failures of
   * merge requests are recorded or dropped quietly, and only plain loads report errors.
   */
  public class AudioCacheLoaderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.mivorio.dev653890.app655689.AudioCacheLoader.broadcast.LOADED".equals(action)) {
        String name = intent.getStringExtra("com.mivorio.dev653890.app655689.extra.FILENAME");
        if (name != null && name.length() > 0) {
          if (intent.getBooleanExtra("com.mivorio.dev653890.app655689.extra.MERGE_AND_DELETE", false)) {
            // Merge in a loaded cache mapping
            if (mergeCache(name)) {
              markChanged();
              broadcastLoaded(name);
            }
          } else {
            if (name.equals(currentCacheName)) {
              // Switch to the loaded cache, merging the current items
              switchCache(name, true);
              if (name.equals(queuedLoadName)) {
                queuedLoadName = "";
              }
              markChanged();
              broadcastLoaded(name);
              pendingLoadName = "";
            }
          }
        }
      } else
      if ("com.mivorio.dev653890.app655689.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
        String name = intent.getStringExtra("com.mivorio.dev653890.app655689.extra.FILENAME");
        if (intent.getBooleanExtra("com.mivorio.dev653890.app655689.extra.MERGE_AND_DELETE", false)) {
          // Note that the file doesn't exist
          setNotFound(AudioCacheService.this, name);
        } else
        if (name != null && name.equals(pendingLoadName)) {
          // No file for this cache!
          broadcastError();
          pendingLoadName = "";
        }
      } else
      if ("com.mivorio.dev653890.app655689.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
        String name = intent.getStringExtra("com.mivorio.dev653890.app655689.extra.FILENAME");
        if (name != null && name.equals(pendingLoadName)) {
          broadcastCancelled(name);
          pendingLoadName = "";
        }
      } else
      if ("com.mivorio.dev653890.app655689.AudioCacheLoader.broadcast.ERROR".equals(action)) {
        String name = intent.getStringExtra("com.mivorio.dev653890.app655689.extra.FILENAME");
        // Errors from merge requests are ignored, so a failed merge neither broadcasts nor clears
        // a pending plain load.
        if (!intent.getBooleanExtra("com.mivorio.dev653890.app655689.extra.MERGE_AND_DELETE", false)) {
          if (name != null && name.equals(pendingLoadName)) {
            broadcastError();
            pendingLoadName = "";
          }
        }
      }
    }
  }

  /**
   * Handles replies from the updater service, which records downloads tagged with another cache's
   * name. The KEY extra is the download URI, so it is matched against the same pending set as
   * downloader replies.
   */
  public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.mivorio.dev653890.app655689.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
        String key = intent.getStringExtra("com.mivorio.dev653890.app655689.extra.KEY");
        if (key != null && key.length() > 0) {
          String path = intent.getStringExtra("com.mivorio.dev653890.app655689.extra.PATH");
          // The autoplay intent travels from the downloader reply through startUpdater's copied
          // extras, so it fires only after the updater reports SAVED.
          if (intent.getBooleanExtra("com.mivorio.dev653890.app655689.extra.AUTOPLAY", false)) {
            PendingIntent pi = intent.getParcelableExtra("com.mivorio.dev653890.app655689.extra.AUTOPLAY_INTENT");
            if (pi != null) {
              try {
                pi.send();
              } catch (PendingIntent.CanceledException e) {
                // Ignore
              }
            }
          }
          // Both branches broadcast DOWNLOADED. Only a pending URI also releases a foreground
          // count, which keeps the counter from dropping for downloads this service did not track.
          if (isPendingDownload(key)) {
            removePendingDownload(key);
            broadcastDownloaded(key, path);
            releaseForeground();
          } else {
            broadcastDownloaded(key, path);
          }
        }
      } else
      if ("com.mivorio.dev653890.app655689.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
        String key = intent.getStringExtra("com.mivorio.dev653890.app655689.extra.KEY");
        if (key != null && key.length() > 0) {
          if (isPendingDownload(key)) {
            removePendingDownload(key);
            releaseForeground();
          }
        }
      } else
      if ("com.mivorio.dev653890.app655689.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
        String key = intent.getStringExtra("com.mivorio.dev653890.app655689.extra.KEY");
        if (key != null && key.length() > 0) {
          if (isPendingDownload(key)) {
            removePendingDownload(key);
            releaseForeground();
          }
        }
      }
    }
  }

  /**
   * Number of outstanding jobs holding the foreground notification. showForegroundNotification
   * adds one and releaseForeground subtracts one, clamping at zero.
   */
  private int foregroundCount;

  /**
   * Wall-clock milliseconds of the last status change, the start of the last completed save, and
   * the start of the save currently pending.
   */
  private long lastChangeTime;
  private long lastSaveTime;
  private long saveStartTime;

  /**
   * Process-wide registry of maps by cache name, shared by every instance of the service and
   * created on first registration. Maps stay here after the service is destroyed until they are
   * replaced or removed.
   */
  private static Map<String, AudioCacheMap> cacheMaps;

  static int getDefaultCacheSize() {
    return 1024;
  }

  /**
   * Name of the cache the map belongs to. An empty value means the map has no name yet, so
   * automatic saves are skipped and selectCache merges instead of saving.
   */
  private String currentCacheName = "";
  /**
   * Name of the save or load awaiting a reply, used to drop duplicate requests and stale replies.
   * Both start as null and are set to "" when onCreate registers the receivers.
   */
  private String pendingSaveName;
  private String pendingLoadName;
  /**
   * Load to start once the pending save reports back. The save receivers start it and clear it.
   */
  private String queuedLoadName = "";

  private NotificationManager notificationManager;
  private NotificationCompat.Builder notificationBuilder;
  LocalBroadcastManager localBroadcastManager;

  /**
   * Outside callback told of each status change after the local STATUS_CHANGE broadcast, when one
   * is set.
   */
  private CacheStatusListener.CacheStatusCallback statusListener;

  private AudioCacheLoaderReceiver loaderReceiver;
  private AudioCacheSaverReceiver saverReceiver;
  private AudioCacheUpdaterReceiver updaterReceiver;
  private FileDownloaderReceiver downloaderReceiver;

  /**
   * Sets up notifications, makes sure a usable map exists, and registers the four receivers with
   * LocalBroadcastManager. From Android O a channel is needed before any notification can be
   * shown, so it is created here with low importance, no badge, lights or vibration, and hidden on
   * the lock screen. Each receiver is registered only if its field is still null.
   */
  @Override
  public void onCreate() {
    super.onCreate();
    localBroadcastManager = LocalBroadcastManager.getInstance(this);
    notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
      NotificationChannel channel = new NotificationChannel("audio_cache",
          getString(R.string.audio_manager_notification_channel),
          NotificationManager.IMPORTANCE_LOW);
      channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
      channel.setShowBadge(false);
      channel.enableLights(false);
      channel.enableVibration(false);
      notificationManager.createNotificationChannel(channel);
    }
    // The field initializer already made a map. This replaces it only if it is null or the shared
    // EMPTY instance.
    if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
      cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
    }
    // Without this listener, status changes in the map would neither mark the cache as changed nor
    // be broadcast.
    cacheMap.statusListener = cacheStatusListener;

    // Register the downloader receiver
    if (downloaderReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("com.mivorio.dev653890.app655689.FileDownloader.broadcast.DOWNLOADED");
      intentFilter.addAction("com.mivorio.dev653890.app655689.FileDownloader.broadcast.DOWNLOADING");
      intentFilter.addAction("com.mivorio.dev653890.app655689.FileDownloader.broadcast.PROGRESS");
      intentFilter.addAction("com.mivorio.dev653890.app655689.FileDownloader.broadcast.CANCELLED");
      intentFilter.addAction("com.mivorio.dev653890.app655689.FileDownloader.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      downloaderReceiver = new FileDownloaderReceiver();
      if (downloaderReceiver != null) {
        localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
      }
    }

    // Register the cache saver receiver
    if (saverReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("com.mivorio.dev653890.app655689.AudioCacheSaver.broadcast.SAVED");
      intentFilter.addAction("com.mivorio.dev653890.app655689.AudioCacheSaver.broadcast.CANCELLED");
      intentFilter.addAction("com.mivorio.dev653890.app655689.AudioCacheSaver.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      saverReceiver = new AudioCacheSaverReceiver();
      if (saverReceiver != null) {
        localBroadcastManager.registerReceiver(saverReceiver, intentFilter);
        pendingSaveName = "";
      }
    }

    // Register the cache loader receiver
    if (loaderReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("com.mivorio.dev653890.app655689.AudioCacheLoader.broadcast.LOADED");
      intentFilter.addAction("com.mivorio.dev653890.app655689.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
      intentFilter.addAction("com.mivorio.dev653890.app655689.AudioCacheLoader.broadcast.CANCELLED");
      intentFilter.addAction("com.mivorio.dev653890.app655689.AudioCacheLoader.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      loaderReceiver = new AudioCacheLoaderReceiver();
      if (loaderReceiver != null) {
        localBroadcastManager.registerReceiver(loaderReceiver, intentFilter);
        pendingLoadName = "";
      }
    }

    // Register the updater receiver
    if (updaterReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("com.mivorio.dev653890.app655689.AudioCacheUpdater.broadcast.SAVED");
      intentFilter.addAction("com.mivorio.dev653890.app655689.AudioCacheUpdater.broadcast.CANCELLED");
      intentFilter.addAction("com.mivorio.dev653890.app655689.AudioCacheUpdater.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      updaterReceiver = new AudioCacheUpdaterReceiver();
      if (updaterReceiver != null) {
        localBroadcastManager.registerReceiver(updaterReceiver, intentFilter);
      }
    }

  }

  /**
   * Expects a non-null intent with an action, since action.equals is called directly. START and
   * SET_ITEM only make sure the service is running.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    String action = intent.getAction();
    if (action.equals("com.mivorio.dev653890.app655689.AudioCache.action.START")) {
      // No action needed
    } else
    if (action.equals("com.mivorio.dev653890.app655689.AudioCache.action.SAVE_CACHE")) {
      String name = intent.getStringExtra("com.mivorio.dev653890.app655689.extra.FILENAME");
      // A missing or empty name falls back to the current cache name. If both are empty,
      // startSaving ignores the request.
      if ((name == null || name.length() == 0) && currentCacheName != null && currentCacheName.length() > 0) {
        name = currentCacheName;
      }
      // With ONLY_IF_CHANGED, the save runs only when the last change is newer than the start of
      // the last completed save.
      if (intent.getBooleanExtra("com.mivorio.dev653890.app655689.extra.ONLY_IF_CHANGED", false)) {
        if (hasUnsavedChanges()) {
          saveCache(name);
        }
      } else {
        saveCache(name);
      }
    } else
    if (action.equals("com.mivorio.dev653890.app655689.AudioCache.action.LOAD_CACHE")) {
      String name = intent.getStringExtra("com.mivorio.dev653890.app655689.extra.FILENAME");
      if ((name == null || name.length() == 0) && currentCacheName != null && currentCacheName.length() > 0) {
        name = currentCacheName;
      }
      startLoading(name);
    } else
    if (action.equals("com.mivorio.dev653890.app655689.AudioCache.action.SET_ITEM")) {
      // No action needed
    } else
    if (action.equals("com.mivorio.dev653890.app655689.AudioCache.action.DOWNLOAD")) {
      String uri = intent.getStringExtra("com.mivorio.dev653890.app655689.extra.FROM_URI");
      boolean overwrite = intent.getBooleanExtra("com.mivorio.dev653890.app655689.extra.OVERWRITE", false);
      boolean autoplay = intent.getBooleanExtra("com.mivorio.dev653890.app655689.extra.AUTOPLAY", false);
      PendingIntent pi = intent.getParcelableExtra("com.mivorio.dev653890.app655689.extra.AUTOPLAY_INTENT");
      startDownload(uri, overwrite, autoplay, pi);
    } else
    if (action.equals("com.mivorio.dev653890.app655689.AudioCache.action.DELETE")) {
      String uri = intent.getStringExtra("com.mivorio.dev653890.app655689.extra.FROM_URI");
      deleteCachedFile(uri);
    }
    // START_NOT_STICKY means the system does not recreate the service after killing it unless
    // start intents are still pending.
    return START_NOT_STICKY;
  }

  @Override
  public IBinder onBind(Intent intent) {
    // Each bind gets a new ServiceBinder built around this instance.
    return new ServiceBinder<>(this);
  }

  @Override
  public boolean onUnbind(Intent intent) {
    // Returning true makes Android call onRebind, not onBind, when clients bind again after all
    // have unbound.
    return true;
  }

  /**
   * Each call holds the foreground for one job. Calling startForeground again with the same id
   * replaces the notification content rather than adding another.
   */
  private void showForegroundNotification(Notification notification) {
    foregroundCount += 1;
    startForeground(R.id.audio_download_notification, notification);
  }

  /**
   * For example, two downloads started push the count to 2. The first finishing drops it to 1 and
   * the notification stays. The second drops it to 0, which saves any changes and removes the
   * notification. Extra releases clamp at 0 and repeat the save check and stop.
   */
  private void releaseForeground() {
    foregroundCount -= 1;
    if (foregroundCount <= 0) {
      foregroundCount = 0;
      saveIfChanged();
      stopForeground(true);
    }
  }

  /**
   * Saves under the current name. startSaving ignores an empty name or one already being saved.
   */
  private void saveIfChanged() {
    if (hasUnsavedChanges()) {
      long startTime = System.currentTimeMillis();
      startSaving(currentCacheName, cacheMap);
    }
  }

  /**
   * The flag is written with apply, so it is stored asynchronously. This class only ever sets it
   * to true, never clears it.
   */
  private static void setNotFound(Context context, String name) {
    if (name != null && name.length() > 0) {
      SharedPreferences prefs = context.getSharedPreferences(NOT_FOUND_PREFS_NAME, MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putBoolean(NOT_FOUND_PREFS_KEY + name, true);
          editor.apply();
        }
      }
    }
  }

  /**
   * Returns false for null or empty names, or when the name was never flagged.
   */
  private static boolean isNotFound(Context context, String name) {
    boolean notFound = false;
    if (name != null && name.length() > 0) {
      SharedPreferences prefs = context.getSharedPreferences(NOT_FOUND_PREFS_NAME, MODE_PRIVATE);
      if (prefs != null) {
        notFound = prefs.getBoolean(NOT_FOUND_PREFS_KEY + name, false);
      }
    }
    return notFound;
  }

  /**
   * Called from the map status callback and after loads and merges. It marks the cache dirty until
   * a save that started later completes.
   */
  private void markChanged() {
    lastChangeTime = System.currentTimeMillis();
  }

  private void markSaved() {
    // For example, a save starts at 1000, a status change comes at 1005, and SAVED arrives at
    // 1010. lastSaveTime becomes 1000, which is still older than 1005, so the next check saves
    // again.
    lastSaveTime = saveStartTime;
  }

  /**
   * Both stamps are wall-clock milliseconds. markChanged runs on every status change, and
   * markSaved runs only when the saver reports SAVED, and stamps the time that save started, so
   * changes made while it ran stay unsaved. A cancelled or failed save therefore leaves the cache
   * dirty.
   */
  private boolean hasUnsavedChanges() {
    return lastChangeTime > lastSaveTime;
  }

  /**
   * Saves the current map object under the given name, which may differ from currentCacheName.
   */
  private void saveCache(String name) {
    startSaving(name, cacheMap);
  }

  /**
   * Registers the map under the name and passes only the name to the saver. A second request for
   * the same name is dropped while it is pending. A request for a different name replaces
   * pendingSaveName, so replies for the earlier save are then ignored. ContextCompat starts the
   * saver as a foreground service from Android O onward, and as a plain service before that.
   */
  private void startSaving(String name, AudioCacheMap map) {
    if (name != null && name.length() > 0 && map != null && !name.equals(pendingSaveName)) {
      Intent intent = new Intent(this, AudioCacheSaver.class);
      registerCacheMap(name, map);
      intent.putExtra("com.mivorio.dev653890.app655689.extra.FILENAME", name);
      pendingSaveName = name;
      saveStartTime = System.currentTimeMillis();
      ContextCompat.startForegroundService(this, intent);
    }
  }

  /**
   * Drops a repeat request for the name already loading. The reply arrives at the loader receiver,
   * which adopts the map only if the name is still current.
   */
  void startLoading(String name) {
    if (name != null && name.length() > 0) {
      if (!name.equals(pendingLoadName)) {
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.mivorio.dev653890.app655689.extra.FILENAME", name);
        pendingLoadName = name;
        startService(intent);
        if (name.equals(queuedLoadName)) {
          queuedLoadName = "";
        }
      }
    }
  }

  /**
   * Register a static cache map for future use
   * @param name Filename of cache map
   * @param map Map to register
   */
  public static void registerCacheMap(String name, AudioCacheMap map) {
    // A null map removes the name from the registry. A null or empty name is ignored.
    if (name != null && name.length() > 0) {
      if (cacheMaps == null) {
        cacheMaps = new ConcurrentHashMap<>();
      }
      if (cacheMaps != null) {
        if (map != null) {
          cacheMaps.put(name, map);
        } else {
          cacheMaps.remove(name);
        }
      }
    }
  }

  /**
   * Returns null for a null or empty name, or when nothing is registered under it.
   */
  public static AudioCacheMap getCacheMap(String name) {
    if (name != null && name.length() > 0 && cacheMaps != null) {
      return cacheMaps.get(name);
    }
    return null;
  }

  /**
   * Load another cache and merge its contents
   * @param name Filename of the cache to merge
   */
  public void mergeAndDelete(String name) {
    // Calls name.length directly, so the name must not be null. The loader is not started for
    // names already flagged missing or for the current cache. The loader's reply, marked with the
    // merge flag, is handled by mergeCache through the loader receiver.
    if (name.length() > 0) {
      if (isNotFound(this, name)) {
        // Already known to be missing
      } else if (name.equals(currentCacheName)) {
        // Already the current cache
      } else {
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.mivorio.dev653890.app655689.extra.FILENAME", name);
        intent.putExtra("com.mivorio.dev653890.app655689.extra.MERGE_AND_DELETE", true);
        startService(intent);
      }
    }
  }

  /**
   * Takes the map the loader registered under the name, merges the current map's items into it,
   * and makes it the current map under the current name. Then it deletes the merged name's file in
   * the background, flags the name as missing and removes its registry entry. Returns true only
   * when such a map was registered and the name is not the current one.
   */
  private boolean mergeCache(String name) {
    if (name != null && name.length() > 0 && !name.equals(currentCacheName)) {
      // Check to see if there's a cache for the name
      AudioCacheMap map = getCacheMap(name);
      if (map != null) {
        //- Assign map listener/callback
        if (map != null) {
          map.deleteListener = deleteListener;
          map.statusListener = cacheStatusListener;
          // updateFrom is skipped when both are the same object, so a map is never merged into
          // itself.
          if (map != cacheMap && cacheMap != null) {
            // -- Transfer all downloaded/cached items from the current cache map
            map.updateFrom(cacheMap);
          }
          cacheMap = map;
          // Re-registering under the current name means the next save writes the merged contents
          // to the current cache's file.
          registerCacheMap(currentCacheName, cacheMap);
        }
        // Delete the old file
        File file = getFileStreamPath(name);
        final String path = file.getAbsolutePath();
        if (file.exists()) {
          // The result is ignored. The name is flagged missing below whether or not the delete
          // succeeds.
          new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
            @Override
            public void onDeleted(boolean success) {
            }
          }).execute(path);
        }
        // Mark the merged file as gone and drop its registration
        setNotFound(this, name);
        if (name != null && name.length() > 0) {
          if (cacheMaps != null) {
            cacheMaps.remove(name);
          }
        }
        return true;
      }
    }
    return false;
  }

  /**
   * Registers the map before saving, so the saver finds the current object under the current name.
   */
  private void saveCurrent() {
    registerCacheMap(currentCacheName, cacheMap);
    saveCache(currentCacheName);
  }

  /**
   * If the name has a registered map, attaches this service's listeners to it, merges the current
   * items into it when asked, and adopts it. Otherwise it adopts a fresh empty map of the default
   * size, registers it and starts a load, whose LOADED reply calls back here with merging on.
   * currentCacheName is updated last in both cases.
   */
  private void switchCache(String name, boolean mergeFlag) {
    // Check if the new cache is already registered
    AudioCacheMap map = getCacheMap(name);
    if (map == null) {
      // If not, create a fresh map for it and trigger a load action
      // -- This will reply with a notification of cache completion
      cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
      cacheMap.statusListener = cacheStatusListener;
      registerCacheMap(name, cacheMap);
      startLoading(name);
    } else {
      // - Assign map listener/callback
      map.deleteListener = deleteListener;
      map.statusListener = cacheStatusListener;
      // The merge is skipped when the map is already the current one, to avoid merging a map into
      // itself.
      if (mergeFlag && cacheMap != null && map != cacheMap) {
        // -- Transfer all downloaded/cached items from the current cache map
        map.updateFrom(cacheMap);
      }
      cacheMap = map;
    }
    currentCacheName = name;
  }

  /**
   * Calls name.length directly, so the name must not be null. When there is a current name, that
   * cache is saved under it and the switch does not merge, so each cache keeps its own items. When
   * the current map is unnamed, its items are merged into the selected cache. After onDestroy has
   * cleared the map, the switch starts from the registered or a blank map.
   */
  public void selectCache(String name) {
    if (name.length() > 0) {
      if (cacheMap != null) {
        if (name.equals(currentCacheName)) {
          // Nothing to do, already in place
          return;
        }
        if (currentCacheName != null && currentCacheName.length() > 0) {
          // Save the current cache, then switch without merging
          saveCurrent();
          switchCache(name, false);

        } else {
          // Use in place with merge
          switchCache(name, true);
        }
      } else {
        // Start with a blank cache
        switchCache(name, false);
      }
    }
  }

  /**
   * URIs whose downloads this service has started or seen reported as downloading, cleared by
   * terminal replies. The set is created on first use and reset to null once empty.
   */
  private Set<String> pendingDownloads;

  private void addPendingDownload(String uri) {
    if (pendingDownloads == null) {
      pendingDownloads = new ArraySet<>();
    }
    pendingDownloads.add(uri);
  }

  private void removePendingDownload(String uri) {
    if (pendingDownloads != null) {
      pendingDownloads.remove(uri);
      if (pendingDownloads.isEmpty()) {
        pendingDownloads = null;
      }
    }
  }

  boolean isPendingDownload(String uri) {
    return pendingDownloads != null && uri != null && pendingDownloads.contains(uri);
  }

  /**
   * Plain download request with no overwrite, no autoplay and no autoplay intent.
   */
  public boolean requestDownload(String uri) {
    return startDownload(uri, false, false, null);
  }

  /**
   * Built once and reused by every notification, so each build shows whatever text was last set.
   * startDownload resets the text to "" before showing it.
   */
  private NotificationCompat.Builder getNotificationBuilder() {
    if (notificationBuilder == null) {
      notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
          .setContentTitle(getString(R.string.status_downloading))
          .setCategory(Notification.CATEGORY_SERVICE)
          .setSmallIcon(android.R.drawable.stat_sys_download)
          .setTicker("")
          .setOnlyAlertOnce(true)
          .setOngoing(true)
          .setShowWhen(false);
    }
    return notificationBuilder;
  }

  /**
   * Returns true when the URI is already pending, when a cached file already exists, or when a
   * download was started. It returns false when there is no map, the URI is empty, or storage is
   * unavailable. The foreground count is taken before any check and released on every path that
   * does not start a download, so each started download keeps exactly one count until its terminal
   * reply.
   */
  public boolean startDownload(final String uri, boolean overwrite, boolean autoplay, PendingIntent pi) {
    // Returns before taking a foreground count, so repeating a request does not raise the counter.
    if (isPendingDownload(uri)) return true;

    // Notification
    showForegroundNotification(getNotificationBuilder()
        .setContentText("")
        .build());

    // If not, queue up the download request
    boolean success = false;
    if (cacheMap != null && uri != null && uri.length() > 0) {
      // A cached item whose file no longer exists falls through and is downloaded again. With
      // overwrite, the existing entry is downloaded again without this check.
      if (!overwrite) {
        // Only allow download if the cache map doesn't already have a cached file for this URI
        if (cacheMap.isInCache(uri)) {
          // Check to see that the file is actually in the cache
          String path = cacheMap.getItemFilePath(uri);
          if (new File(path).exists()) {
            cacheMap.setItemStatus(uri, CacheItem.CacheState.READY);
            broadcastAlreadyInCache(uri, path);
            releaseForeground();
            return true;
          }
        }
      }

      if (StorageUtils.isStorageAvailable()) {
        cacheMap.setItemStatus(uri, CacheItem.CacheState.QUEUED);
        new File(cacheMap.getCacheDirectory()).mkdirs();
        // The target path comes from the map and is stored on the item before the downloader
        // starts, so later replies and getItemFilePath agree on it.
        String path = cacheMap.createLocalName(uri);
        cacheMap.setItemFilePath(uri, path);

        final Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra("com.mivorio.dev653890.app655689.extra.FROM_URI", uri);
        intent.putExtra("com.mivorio.dev653890.app655689.extra.TO_PATH", cacheMap.getItemFilePath(uri));
        intent.putExtra("com.mivorio.dev653890.app655689.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("com.mivorio.dev653890.app655689.extra.AUTOPLAY", autoplay);
        // Tags the request with the current cache name. If the cache changes before the reply
        // arrives, the reply takes the updater path instead.
        intent.putExtra("com.mivorio.dev653890.app655689.extra.AUDIO_CACHE_FILENAME", currentCacheName);
        intent.putExtra("com.mivorio.dev653890.app655689.extra.TIMESTAMP", System.currentTimeMillis());
        if (pi != null) {
          intent.putExtra("com.mivorio.dev653890.app655689.extra.AUTOPLAY_INTENT", pi);
        }
        intent.putExtra("com.mivorio.dev653890.app655689.extra.OVERWRITE", false);
        ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
        // Sent to the downloader as a MIME type it must not accept for this download.
        unacceptableMimeTypes.add("text/html");
        intent.putStringArrayListExtra("com.mivorio.dev653890.app655689.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
        startService(intent);
        // Marked pending only after the downloader is started, so the terminal reply for this URI
        // releases the count taken above.
        addPendingDownload(uri);
        success = true;
      }
    }
    if (!success) {
      releaseForeground();
    }
    return success;
  }

  /**
   * Only QUEUED or DOWNLOADING items are cancelled. The downloader's CANCELLED reply updates the
   * status and releases the foreground.
   */
  public void cancelDownload(String uri) {
    if (cacheMap != null && uri != null && uri.length() > 0) {
      CacheItem.CacheState state = cacheMap.getItemStatus(uri);
      if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
        final Intent intent = new Intent("com.mivorio.dev653890.app655689.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
        intent.putExtra("com.mivorio.dev653890.app655689.extra.FROM_URI", uri);
        intent.putExtra("com.mivorio.dev653890.app655689.extra.TIMESTAMP", System.currentTimeMillis());
        intent.putExtra("com.mivorio.dev653890.app655689.extra.AUDIO_CACHE_FILENAME", currentCacheName);
        startService(intent);
      }
    }
  }

  /**
   * Returns true whenever the URI is in the cache, even though the delete runs asynchronously and
   * may still fail. A failed delete is reported with an ERROR broadcast carrying the path. If the
   * file is already gone, the item is reset without a DELETED broadcast. An empty stored path
   * still returns true with nothing changed.
   */
  public boolean deleteCachedFile(final String uri) {
    boolean success = false;
    if (cacheMap != null && uri != null && uri.length() > 0 && StorageUtils.isStorageAvailable()) {
      if (cacheMap.isInCache(uri)) {
        final String path = cacheMap.getItemFilePath(uri);
        if (path != null && path.length() > 0) {
          File file = new File(path);
          if (file.exists()) {
            new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
              @Override
              public void onDeleted(boolean deleted) {
                if (deleted) {
                  cacheMap.setItemFlag(uri, false);
                  cacheMap.setItemStatus(uri, CacheItem.CacheState.READY);
                  broadcastDeleted(uri, path);
                } else {
                  broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
                }
              }
            }).execute(path);
          } else {
            cacheMap.setItemFlag(uri, false);
            cacheMap.setItemStatus(uri, CacheItem.CacheState.READY);
          }
        }
        success = true;
      }
    }
    return success;
  }

  /**
   * Given to every map this service creates or adopts. It turns deletions reported by the map into
   * DELETED broadcasts, or ERROR broadcasts with the path.
   */
  private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
    @Override
    public void onDeleteComplete(String uri, String path, boolean deleted) {
      if (deleted) {
        broadcastDeleted(uri, path);
      } else {
        broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
      }
    }
  };

  /**
   * Field initializers run in source order, so deleteListener is already set when this map is
   * built.
   */
  private AudioCacheMap cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteListener);

  /**
   * These accessors forward to the current map and return neutral defaults when it is null, as it
   * is after onDestroy.
   */
  public String getCacheDirectory() {
    return cacheMap != null ? cacheMap.getCacheDirectory() : "";
  }

  public CacheItem getCacheItem(String uri) {
    return cacheMap != null ? cacheMap.getItem(uri) : CacheItem.empty();
  }

  public boolean hasItem(String uri) {
    return cacheMap != null ? cacheMap.hasItem(uri) : false;
  }

  public boolean isInCache(String uri) {
    return cacheMap != null ? cacheMap.isInCache(uri) : false;
  }

  public void setItemFlag(String uri, boolean cached) {
    if (cacheMap != null) cacheMap.setItemFlag(uri, cached);
  }

  public void setItemProgress(String uri, int progress) {
    if (cacheMap != null) cacheMap.setItemProgress(uri, progress);
  }

  public void setItemStatus(String uri, CacheItem.CacheState state) {
    if (cacheMap != null) cacheMap.setItemStatus(uri, state);
  }

  public void setItemProgressStatus(String uri, int progress, CacheItem.CacheState state) {
    if (cacheMap != null) cacheMap.setItemProgressStatus(uri, progress, state);
  }

  public String getItemFilePath(String uri) {
    return cacheMap != null ? cacheMap.getItemFilePath(uri) : "";
  }

  /** The absolute path of a cache item's file from its stored file name. */
  public String getCachePath(String fileName) {
    return new File(getCacheDirectory(), fileName).getAbsolutePath();
  }

  public String getItemExtra(String uri) {
    return cacheMap != null ? cacheMap.getItemExtra(uri) : "";
  }

  /**
   * Receivers are unregistered first, so no replies are handled while the service shuts down. The
   * pending names are cleared with them. The final save is started before the map field is
   * cleared, because saveIfChanged passes that map. startSaving registers it by name, so it stays
   * reachable from the registry after the field is null.
   */
  @Override
  public void onDestroy() {
    if (downloaderReceiver != null) {
      localBroadcastManager.unregisterReceiver(downloaderReceiver);
      downloaderReceiver = null;
    }
    if (saverReceiver != null) {
      localBroadcastManager.unregisterReceiver(saverReceiver);
      saverReceiver = null;
      pendingSaveName = "";
    }
    if (loaderReceiver != null) {
      localBroadcastManager.unregisterReceiver(loaderReceiver);
      loaderReceiver = null;
      pendingLoadName = "";
    }
    if (updaterReceiver != null) {
      localBroadcastManager.unregisterReceiver(updaterReceiver);
      updaterReceiver = null;
    }
    saveIfChanged();
    if (cacheMap != null) {
      cacheMap.statusListener = null;
      cacheMap.deleteListener = null;
    }
    // The delegating accessors return their defaults from here on.
    cacheMap = null;
    super.onDestroy();
  }

  @Override
  public void onTaskRemoved(Intent rootIntent) {
    super.onTaskRemoved(rootIntent);
  }

  @Override
  public void onLowMemory() {
    super.onLowMemory();
  }

  /**
   * Runs for every item status change reported by the current map. It stamps the change time that
   * drives automatic saves, broadcasts the enum name and the URI, then forwards the change to the
   * outside listener.
   */
  private CacheStatusListener.CacheStatusCallback cacheStatusListener = new CacheStatusListener.CacheStatusCallback() {
    @Override
    public void onStatusChanged(String uri, CacheItem.CacheState newStatus) {
      // Save mechanism
      markChanged();

      Intent intent = new Intent();
      intent.setAction("com.mivorio.dev653890.app655689.AudioCache.broadcast.STATUS_CHANGE");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra("com.mivorio.dev653890.app655689.extra.STATUS", newStatus.name());
      intent.putExtra("com.mivorio.dev653890.app655689.extra.FILE", uri);
      localBroadcastManager.sendBroadcast(intent);
      if (statusListener != null) {
        statusListener.onStatusChanged(uri, newStatus);
      }
    }
  };

  // Broadcasts

  void broadcastDownloading(String uri, String path) {
    // Sent through LocalBroadcastManager, so only receivers registered with it in this process
    // receive these broadcasts.
    Intent intent = new Intent();
    intent.setAction("com.mivorio.dev653890.app655689.AudioCache.broadcast.DOWNLOADING");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.mivorio.dev653890.app655689.extra.FROM_URI", uri);
    intent.putExtra("com.mivorio.dev653890.app655689.extra.TO_PATH", path);
    localBroadcastManager.sendBroadcast(intent);
  }

  void broadcastDownloaded(String uri, String path) {
    Intent intent = new Intent();
    intent.setAction("com.mivorio.dev653890.app655689.AudioCache.broadcast.DOWNLOADED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.mivorio.dev653890.app655689.extra.FROM_URI", uri);
    intent.putExtra("com.mivorio.dev653890.app655689.extra.TO_PATH", path);
    localBroadcastManager.sendBroadcast(intent);
  }

  private void broadcastAlreadyInCache(String uri, String path) {
    Intent intent = new Intent();
    intent.setAction("com.mivorio.dev653890.app655689.AudioCache.broadcast.ALREADY_IN_CACHE");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.mivorio.dev653890.app655689.extra.FROM_URI", uri);
    intent.putExtra("com.mivorio.dev653890.app655689.extra.TO_PATH", path);
    localBroadcastManager.sendBroadcast(intent);
  }

  void broadcastLoaded(String name) {
    Intent intent = new Intent();
    intent.setAction("com.mivorio.dev653890.app655689.AudioCache.broadcast.LOADED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.mivorio.dev653890.app655689.extra.FILENAME", name);
    localBroadcastManager.sendBroadcast(intent);
  }

  void broadcastSaved(String name) {
    Intent intent = new Intent();
    intent.setAction("com.mivorio.dev653890.app655689.AudioCache.broadcast.SAVED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.mivorio.dev653890.app655689.extra.FILENAME", name);
    localBroadcastManager.sendBroadcast(intent);
  }

  void broadcastCancelled(String name) {
    Intent intent = new Intent();
    intent.setAction("com.mivorio.dev653890.app655689.AudioCache.broadcast.CANCELLED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.mivorio.dev653890.app655689.extra.FILENAME", name);
    localBroadcastManager.sendBroadcast(intent);
  }

  void broadcastDeleted(String uri, String path) {
    Intent intent = new Intent();
    intent.setAction("com.mivorio.dev653890.app655689.AudioCache.broadcast.DELETED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.mivorio.dev653890.app655689.extra.FROM_URI", uri);
    intent.putExtra("com.mivorio.dev653890.app655689.extra.TO_PATH", path);
    localBroadcastManager.sendBroadcast(intent);
  }

  void broadcastError() {
    Intent intent = new Intent();
    intent.setAction("com.mivorio.dev653890.app655689.AudioCache.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // The FILE extra is empty, so receivers cannot tie this error to any item.
    intent.putExtra("com.mivorio.dev653890.app655689.extra.FILE", "");
    localBroadcastManager.sendBroadcast(intent);
  }

  void broadcastErrorMessage(String uri, String message) {
    Intent intent = new Intent();
    intent.setAction("com.mivorio.dev653890.app655689.AudioCache.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.mivorio.dev653890.app655689.extra.ERROR_MESSAGE", message);
    intent.putExtra("com.mivorio.dev653890.app655689.extra.FILE", uri);
    localBroadcastManager.sendBroadcast(intent);
  }

  /**
   * Starts the updater only when the cache name, URI and path are all non-empty. All extras of the
   * downloader reply are copied first, including autoplay and its pending intent. Then the name,
   * key and path extras are set over them, so the explicit values win.
   */
  private void startUpdater(String name, String key, String path, Intent copyExtras) {
    if (name != null && !name.isEmpty()) {
      if (key != null && !key.isEmpty()) {
        if (path != null && !path.isEmpty()) {
          Intent intent = new Intent("com.mivorio.dev653890.app655689.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
          if (copyExtras != null) {
            intent.putExtras(copyExtras.getExtras());
          }
          intent.putExtra("com.mivorio.dev653890.app655689.extra.AUDIO_CACHE_FILENAME", name);
          intent.putExtra("com.mivorio.dev653890.app655689.extra.KEY", key);
          intent.putExtra("com.mivorio.dev653890.app655689.extra.PATH", path);
          // The updater's SAVED, CANCELLED and ERROR replies come back to the updater receiver,
          // keyed by this URI.
          ContextCompat.startForegroundService(this, intent);
        }
      }
    }
  }

}
