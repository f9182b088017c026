/*
 * Drives an audio playlist screen: it builds or loads a playlist, shows it in a RecyclerView, and
 * plays it through a bound AudioService, with transport buttons, a seek bar, and shuffle and
 * repeat controls. Playlist loading, expansion and saving are handed to
 * Audio181433_PlaylistManager by intent; its results return as local broadcasts, which replace the
 * playlist field and may pass it on to the service. Player state also returns as local broadcasts
 * and drives the title, time and seek bar views. onStart binds the service and registers the
 * receivers, and onStop undoes both, so every service-dependent path checks audioService for null.
 * Context-menu actions cover track info, setting a ringtone, notification or alarm sound after
 * permission checks, sharing, and cache downloads.
 */
package com.mivorio.dev653890.app655689;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio181433 extends MivorioActivity implements View.OnClickListener,
    PlaylistAdapter.ItemClickListener,
    PlaylistAdapter.ContextMenuListener {
  private static boolean defaultEnabled = true;
  /**
   * Static, so one helper serves every instance of this activity; isParentReachable asks it with
   * the "material" key.
   */
  private static MivorioActivity.ParentActivityHelper dialogHelper = new MivorioActivity.ParentActivityHelper();

  //context menu groups
  private static final int MENU_GROUP_RINGTONE = 1;
  /**
   * These request codes are stored in pendingRequestCode while a permission or settings round trip
   * is in progress, and are also passed to requestPermissions, so onRequestPermissionsResult can
   * tell which sound type the grant was for.
   */
  private static final int MENU_GROUP_NOTIFICATION_SOUND = 2;
  private static final int MENU_GROUP_ALARM_SOUND = 3;
  private static final int MENU_GROUP_SHARE = 4;
  /**
   * onContextItemSelected matches on these group ids. Each menu entry's item id carries the track
   * position, so the group picks the action and the item id picks the track. populateContextMenu
   * adds only TRACK_INFO, RINGTONE, NOTIFICATION_SOUND, ALARM_SOUND and SHARE entries.
   */
  private static final int MENU_GROUP_TRACK_INFO = 6;
  private static final int MENU_GROUP_CACHE_AND_PLAY = 11;
  private static final int MENU_GROUP_DOWNLOAD = 12;
  private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
  private static final int MENU_GROUP_PLAY = 14;
  private static final int MENU_GROUP_PLAY_SECONDARY = 15;
  private static final int MENU_GROUP_PAUSE = 16;
  private static final int MENU_GROUP_STOP = 17;
  private static final int MENU_GROUP_REWIND = 18;
  private static final int MENU_GROUP_DELETE_CACHED = 19;

  //permission request codes
  private static final int REQUEST_STORAGE_FOR_RINGTONE = 1;
  private static final int REQUEST_STORAGE_FOR_NOTIFICATION = 2;
  private static final int REQUEST_STORAGE_FOR_ALARM = 3;
  /**
   * Request code for the system write-settings screen started by requestWriteSettings;
   * onActivityResult looks for it and then goes on to the storage permission step.
   */
  private static final int REQUEST_WRITE_SETTINGS = 50;

  //sound types passed to SetRingtoneService
  private static final int TYPE_RINGTONE = 1;
  /**
   * Sent to SetRingtoneService as the RINGTONE_TYPE extra by playTrackToSetting; getSettingLabel
   * turns each one into a user-facing label and throws for any other value.
   */
  private static final int TYPE_NOTIFICATION = 2;
  private static final int TYPE_ALARM = 4;

  //dialog ids
  private static final int AUDIO_INFO_DIALOG = 2;
  /**
   * Ids for the managed dialogs. GET_AUDIO_INFO is the progress dialog, and preparing it starts
   * the metadata fetch; AUDIO_INFO_DIALOG shows the trackInfo fields once the fetch ends.
   */
  private static final int GET_AUDIO_INFO = 3;

  /**
   * Both are created in onCreate. playTrack and several receivers read recyclerView's adapter
   * without a null check, so they rely on onCreate having run.
   */
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;

  /**
   * Set from onToolbarSwatchReady and used only as the background colour of the music controls
   * bar.
   */
  private int toolbarColor;
  /**
   * Last text passed to setTrackTitle, stored even when the title view is missing. Code elsewhere
   * compares it with the no_track string to decide whether to clear or replace the title. It is
   * saved and restored across recreation.
   */
  private String statusText;
  /**
   * -1 means the theme colour has not been resolved yet; onCreate fills it from AppUtils only in
   * that case.
   */
  int themeColor = -1;

  /**
   * The receivers are created and registered in onStart and unregistered and set to null in
   * onStop. The null checks in onStart use that to avoid registering twice.
   */
  private SetRingtoneReceiver setRingtoneReceiver;
  private AudioServiceReceiver audioServiceReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private LocalBroadcastManager localBroadcastManager;
  private CacheSyncTask cacheSyncTask;

  /**
   * The playlist the screen shows. When the bound service already holds a playlist that isSameAs
   * this one, this field is pointed at the service's object, so both sides share one current index
   * and state.
   */
  private Playlist playlist;
  private PlayerType playerType = PlayerType.STREAM;
  private CacheStatusListener pendingTrackInfo;

  MetadataTask pendingTask; //if null, not doing anything and not waiting for extra data
  AudioItem pendingItem; //kept around in case of save/restore
  /**
   * True while the track info dialog is open. It is saved in the bundle, and when it is true on
   * restart onCreate asks for a playlist load with a max age of 0.
   */
  boolean showingTrackInfo;
  /**
   * Filled by fillTrackInfo or by the metadata callback, and read by onPrepareDialog to fill the
   * info dialog. All six are saved to and restored from the instance state, so the dialog can be
   * rebuilt after a configuration change.
   */
  String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
  /**
   * Scroll offset of the info dialog's ScrollView. It is captured in onSaveInstanceState,
   * reapplied in onPrepareDialog, and reset to 0 whenever fresh info is shown.
   */
  int trackInfoScrollY;
  /**
   * Read by isNewHtml, which compares a live stream's uri with this value; when they match, no
   * stream info task starts and an empty StreamInfo is shown. Volatile because fetch callbacks may
   * run off the UI thread.
   */
  volatile String lastBad7Html;
  /**
   * Together these ask for one automatic playback. autoPlayTrack comes from the launching intent's
   * AutoPlayTrack extra, -1 when absent. autoPlayPending asks for track 0. onServiceConnected or
   * refreshPlaylistView uses the request once and then resets both.
   */
  private boolean autoPlayPending;
  private int autoPlayTrack = -1;
  /**
   * Set true in onRetainCustomNonConfigurationInstance and back to false in onPause.
   */
  private boolean retainingConfig;
  /**
   * Whether the playlist is built by the playlist manager from resource arrays rather than
   * directly in onCreate. It decides whether onRestart reloads and whether onStop saves.
   */
  private boolean playlistExpandable;

  /**
   * Present only when needRefreshAction is true. startProgressWhenReady records a
   * showRefreshAction call made before the options menu existed, so onCreateOptionsMenu can replay
   * it.
   */
  private MenuItem refreshMenuItem;
  private boolean startProgressWhenReady;
  private boolean needRefreshAction;

  /**
   * The inflated info dialog content, kept so onPrepareDialog can fill it and onSaveInstanceState
   * can read its scroll position.
   */
  private View trackInfoView;
  /**
   * These views are found lazily by their setters. onStop sets trackTitleText and seekBar to null,
   * so they are looked up again after a restart.
   */
  private TextView currentTimeText, totalTimeText, trackTitleText;
  private SeekBar seekBar;
  private ImageButton playButton;
  private ImageButton pauseButton;

  /**
   * -1 means no request is pending. Both are set together before a permission or settings round
   * trip and cleared together when it ends, so the track index survives the trip to the system
   * dialog or screen.
   */
  private int pendingRequestCode = -1;
  private int pendingTrackIndex = -1;

  /**
   * Starting values only. applyToolbarColors replaces both from the toolbar theme or from a swatch
   * colour, and secondaryColor tints the inactive shuffle and repeat icons.
   */
  private int primaryColor = 0xDFFFFFFF;
  private int secondaryColor = 0xDFFFFFFF;

  private AudioService audioService;
  private AudioCacheService audioCacheService;
  /**
   * serviceBound is set by the connection callback. bindPending covers the gap between bindService
   * and that callback, so onStart and playTrack do not bind twice, and onStop still unbinds a bind
   * that never connected.
   */
  private boolean serviceBound = false;
  private boolean cacheBound;
  private boolean bindPending = false;
  /**
   * These flags gate both the context-menu entries and their handlers in onContextItemSelected.
   */
  private boolean ringtoneAllowed = true;
  private boolean notificationAllowed = true;
  private boolean alarmAllowed = true;
  private boolean shareAllowed = true;
  private boolean shareInMenu = true;

  private boolean blinkOn = false;
  private Toast toast = null;
  /**
   * Created during construction on the main thread, so runnables posted from the metadata tasks'
   * callbacks run on the UI thread, where dialogs and toasts are allowed.
   */
  private final Handler handler = new Handler();
  /**
   * Rotation of the default display, captured in onCreate.
   */
  private int lastRotation = -1;

  /**
   * Adopts the service once bound. The player UI is refreshed first. The activity's playlist is
   * then reconciled with the service's, and any pending autoplay request runs last, once the
   * service holds the right playlist.
   */
  private ServiceConnection serviceConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
      // The service is reached through the binder's serviceRef, and the result may still be null;
      // the checks below allow for that.
      audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
      serviceBound = true;

      updatePlayerUi();

      // A service already paused on this playlist gets the blinking time display right away,
      // matching what the Paused broadcast would do.
      if (audioService != null && isPlayingPlaylist() &&
          audioService.getState() == AudioService.PlaybackState.Paused) {
        if (blinker != null) {
          blinker.start();
        }
      }

      // Three cases. If the service has a non-empty playlist that isSameAs ours, ours is replaced
      // by the service's object and the adapter is repointed. If the service has a different
      // non-empty playlist, nothing changes, so playback of another list is not taken over. If the
      // service has no playlist or an empty one, it is given ours.
      if (playlist != null && audioService != null) {
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null && servicePlaylist.size() != 0) {
          if (playlist.isSameAs(servicePlaylist)) {
            playlist = servicePlaylist;
            // Each time a playlist is handed to or adopted from the service, the retry count is
            // reset and autoplay is turned off.
            audioService.retryCount = 0;
            audioService.setAutoPlay(false);

            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(servicePlaylist);
            }
          }
        } else {
          audioService.setPlaylist(playlist);
          audioService.retryCount = 0;
          audioService.setAutoPlay(false);
        }

        // A specific track from the launch intent wins over the generic request for track 0. Both
        // flags are cleared so the request runs once.
        if (autoPlayTrack >= 0) {
          playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          autoPlayPending = false;
        } else if (autoPlayPending) {
          playTrack(0);
          autoPlayPending = false;
        }
      }

      // Icons are refreshed after the service is known, because getShuffleMode and getRepeatMode
      // may fall back to the service's modes.
      updateShuffleIcon(getShuffleMode());
      updateRepeatIcon(getRepeatMode());
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      // Only the flag is cleared; audioService keeps its reference until onDestroy.
      serviceBound = false;
    }
  };

  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
      // The cache file is selected before mergeAndDelete is called with the activity-specific file
      // name; both calls repeat each time the connection is established.
      audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
      cacheBound = true;

      audioCacheService.selectCache("audio_cache.dat");
      audioCacheService.mergeAndDelete("Audio181433_cache.dat");
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      cacheBound = false;
      // Pending track info is dropped with the connection.
      pendingTrackInfo = null;
    }
  };

  /**
   * Each tick flips blinkOn and applies the old value, so successive ticks alternate between
   * hiding and showing the current time. Starting from false, the first tick hides it.
   * resetTimeBlink stops the timer and makes the text visible again.
   */
  private BlinkTimer blinker = new BlinkTimer(new Runnable() {
    @Override
    public void run() {
      if (currentTimeText != null) {
        if (blinkOn) {
          currentTimeText.setVisibility(View.VISIBLE);
        } else {
          currentTimeText.setVisibility(View.INVISIBLE);
        }
        blinkOn = !blinkOn;
      }
    }
  });

  /**
   * Polls the service once a second and reschedules itself only while isPlaying is true, so the
   * loop ends by itself on pause or stop. updatePlayerUi starts it.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public void run() {
      if (audioService == null) {
        return;
      }
      if (seekBar == null) {
        return;
      }

      // -1 means the service has no position. The bar gets -1 and the label shows 0:00; otherwise
      // both take the position, for example 65000 becomes TimeFormat.format(65000) on the label.
      int position = audioService.getCurrentPosition();
      if (position != -1) {
        seekBar.setProgress(position);
        setCurrentTime(TimeFormat.format(position));
      } else {
        seekBar.setProgress(position);
        setCurrentTime("0:00");
      }

      if (audioService.isPlaying()) {
        seekBar.postDelayed(Audio181433.this.progressUpdater, 1000L);
      }
    }
  };

  @Override
  protected boolean isParentReachable() {
    // The parent check goes through the shared static helper with the "material" key.
    return dialogHelper.isParentReachable(this, "material");
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return this.getString(R.string.Audio181433_activity_title);
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  /**
   * Overridden with an empty body, so no superclass handling of the leave hint runs for this
   * screen.
   */
  @Override
  protected void onUserLeaveHint() {
  }

  /**
   * Player broadcasts are ignored unless the service is playing this activity's playlist, so
   * another screen's playback never changes these views.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (!Audio181433.this.isPlayingPlaylist()) {
        return;
      }

      if ("com.mivorio.dev653890.app655689.broadcast.STATE_CHANGED".equals(action)) {
        String stateString = intent.getStringExtra("com.mivorio.dev653890.app655689.extra.STATE");
        intent.getIntExtra("com.mivorio.dev653890.app655689.extra.PLAYER_TYPE", 0);
        // The STATE extra must be a PlaybackState name; a missing or unknown value makes valueOf
        // throw.
        switch (AudioService.PlaybackState.valueOf(stateString)) {
          // A new track is loading. The service's now-playing text becomes the title, the pause
          // button shows, blinking stops and the time resets to 0:00.
          case Preparing:
            if (Audio181433.this.audioService != null) {
              Audio181433.this.setTrackTitle(Audio181433.this.audioService.getNowPlayingText());
            }
            Audio181433.this.setPlayPauseVisible(true);
            Audio181433.this.resetTimeBlink();
            if (Audio181433.this.seekBar != null) {
              Audio181433.this.seekBar.setProgress(0);
            }
            Audio181433.this.setCurrentTime("0:00");
            break;

          case Stopped:
            if (Audio181433.this.seekBar == null) {
              // seekBar may have been set to null in onStop, so it is looked up again before being
              // reset.
              Audio181433.this.seekBar = (SeekBar) Audio181433.this.findViewById(R.id.seekbar);
            }
            if (Audio181433.this.seekBar != null) {
              Audio181433.this.seekBar.setProgress(0);
            }
            Audio181433.this.setCurrentTime("0:00");
            Audio181433.this.setPlayPauseVisible(false); //show the play button
            Audio181433.this.resetTimeBlink();
            // The title is cleared after a stop unless it already shows the no_track text.
            if (Audio181433.this.statusText != null && !Audio181433.this.statusText.equals(Audio181433.this.getString(R.string.no_track))) {
              Audio181433.this.setTrackTitle("");
            }
            break;

          case Playing:
            // updatePlayerUi resets the seek bar range and restarts the progressUpdater loop,
            // which ends when playback stops.
            Audio181433.this.updatePlayerUi();
            Audio181433.this.setPlayPauseVisible(true);
            Audio181433.this.resetTimeBlink(); //don't blink the time while playing
            break;

          case Paused:
            // Shows the play button and starts blinking the time, the paused indicator that the
            // Playing and Stopped cases turn off through resetTimeBlink.
            Audio181433.this.setPlayPauseVisible(false);
            if (Audio181433.this.blinker != null) {
              Audio181433.this.blinker.start();
            }
            break;

          default:
            break;
        }

        // Every state change redraws all rows so each row's playing indicator follows the new
        // state.
        RecyclerView.Adapter adapter = Audio181433.this.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if ("com.mivorio.dev653890.app655689.broadcast.POSITION_CHANGED".equals(action)) {
        if (Audio181433.this.seekBar != null) {
          // The service pushes positions directly here; a missing extra reads as 0 and shows 0:00.
          int position = intent.getIntExtra("com.mivorio.dev653890.app655689.extra.SEEK_POSITION", 0);
          Audio181433.this.seekBar.setProgress(position);
          Audio181433.this.setCurrentTime(TimeFormat.format(position));
        }
      } else if ("com.mivorio.dev653890.app655689.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String text = intent.getStringExtra("com.mivorio.dev653890.app655689.extra.NOW_PLAYING_TEXT");
        // Empty or missing text becomes the no_track string. If the service is stopped and the
        // title shows something other than no_track, the title is blanked instead, which matches
        // the Stopped case.
        if (text == null || text.length() == 0) {
          text = Audio181433.this.getString(R.string.no_track);
        } else if (Audio181433.this.audioService != null &&
            Audio181433.this.audioService.getState() == AudioService.PlaybackState.Stopped &&
            Audio181433.this.statusText != null &&
            !Audio181433.this.statusText.equals(Audio181433.this.getString(R.string.no_track))) {
          text = "";
        }
        Audio181433.this.setTrackTitle(text);
      } else if ("com.mivorio.dev653890.app655689.broadcast.TRACK_CHANGED".equals(action)) {

      } else if ("com.mivorio.dev653890.app655689.broadcast.ERROR".equals(action)) {
        // A missing message leaves the current title unchanged.
        String errorMessage = intent.getStringExtra("com.mivorio.dev653890.app655689.extra.ERROR_MESSAGE");
        if (errorMessage != null) {
          Audio181433.this.setTrackTitle(errorMessage);
        }
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  /**
   * Handles the playlist manager's results for load, expansion and errors. On load and on
   * expansion the manager's current playlist replaces this.playlist, and the new playlist keeps
   * the old repeat and shuffle modes.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.mivorio.dev653890.app655689.Audio181433.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        //only hand the new playlist to the player if it has none or is playing this one
        boolean handToPlayer = true;
        // This check must run before this.playlist is replaced below, because it compares the
        // player's playlist with the old one. A null service leaves handToPlayer false, so the
        // setPlaylist call further down never runs on a null service.
        if (Audio181433.this.audioService == null ||
            Audio181433.this.audioService.getPlaylist() != null &&
                !Audio181433.this.audioService.getPlaylist().isSameAs(Audio181433.this.playlist)) {
          handToPlayer = false;
        }

        //keep the repeat and shuffle modes of the previous playlist
        Playlist.RepeatMode repeatMode = Audio181433.this.getRepeatMode();
        Playlist.ShuffleMode shuffleMode = Audio181433.this.getShuffleMode();

        // The manager publishes its result through this static slot rather than in the intent; a
        // null result leaves the current playlist and views untouched.
        Playlist playlist = Audio181433_PlaylistManager.getCurrentPlaylist();
        if (playlist != null) {
          Audio181433.this.playlist = playlist;
          Audio181433.this.playlist.repeatMode = repeatMode;
          Audio181433.this.playlist.shuffleMode = shuffleMode;

          //keep the track the player is on as the current track of the new playlist
          Audio181433.this.mergeServicePlaylist(Audio181433.this.playlist);

          // The view is refreshed before savePlaylist, which also sets the manager's current
          // playlist to this object.
          Audio181433.this.refreshPlaylistView();
          Audio181433.this.updateShuffleIcon(Audio181433.this.getShuffleMode());
          Audio181433.this.updateRepeatIcon(Audio181433.this.getRepeatMode());
          Audio181433.this.savePlaylist();

          if (handToPlayer) {
            Audio181433.this.audioService.setPlaylist(Audio181433.this.playlist);
            Audio181433.this.audioService.retryCount = 0;
          }

          // Same paused-blink check as in onServiceConnected, now against the new playlist.
          Audio181433.this.updatePlayerUi();
          if (Audio181433.this.audioService != null && Audio181433.this.isPlayingPlaylist() &&
              Audio181433.this.audioService.getState() == AudioService.PlaybackState.Paused) {
            if (Audio181433.this.blinker != null) {
              Audio181433.this.blinker.start();
            }
          }
        }
      } else if ("com.mivorio.dev653890.app655689.Audio181433.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // No saved playlist was found, so one is rebuilt from the resource arrays; the result
        // comes back as PLAYLIST_EXPANDED.
        Audio181433.this.expandPlaylist();
      } else if ("com.mivorio.dev653890.app655689.Audio181433.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        //only hand the new playlist to the player if it has none or is playing this one
        boolean handToPlayer = true;
        if (Audio181433.this.audioService == null ||
            Audio181433.this.audioService.getPlaylist() != null &&
                !Audio181433.this.audioService.getPlaylist().isSameAs(Audio181433.this.playlist)) {
          handToPlayer = false;
        }

        //keep the repeat and shuffle modes of the previous playlist
        Playlist.RepeatMode repeatMode = Audio181433.this.getRepeatMode();
        Playlist.ShuffleMode shuffleMode = Audio181433.this.getShuffleMode();

        Playlist playlist = Audio181433_PlaylistManager.getCurrentPlaylist();
        if (playlist != null) {
          Audio181433.this.playlist = playlist;
          Audio181433.this.playlist.repeatMode = repeatMode;
          Audio181433.this.playlist.shuffleMode = shuffleMode;

          //keep the track the player is on as the current track of the new playlist
          Audio181433.this.mergeServicePlaylist(Audio181433.this.playlist);

          Audio181433.this.refreshPlaylistView();
          Audio181433.this.updateShuffleIcon(Audio181433.this.getShuffleMode());
          Audio181433.this.updateRepeatIcon(Audio181433.this.getRepeatMode());
          if (handToPlayer) {
            Audio181433.this.audioService.setPlaylist(Audio181433.this.playlist);
            Audio181433.this.audioService.retryCount = 0;
          }
        }

        // The refresh progress is hidden even when no playlist came back, so the spinner cannot
        // stay up after an expansion.
        Audio181433.this.hideRefreshAction();
      } else if ("com.mivorio.dev653890.app655689.Audio181433.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
      } else if ("com.mivorio.dev653890.app655689.Audio181433.PlaylistManager.broadcast.ERROR".equals(action)) {
        // The status extra uses the shared PlaylistManager prefix, not the Audio181433-prefixed
        // action names. Its value must be a PlaylistStatus name or valueOf throws.
        String statusString = intent.getStringExtra("com.mivorio.dev653890.app655689.PlaylistManager.extra.STATUS");
        if (statusString != null) {
          PlaylistStatus status = PlaylistStatus.valueOf(statusString);
          switch (status) {
            case ERROR_SAVING:
              break;

            case ERROR_LOADING:
              break;

            case ERROR_EXPANDING:
              // Only a failed expansion needs a reaction here, since that is what
              // showRefreshAction was waiting on.
              Audio181433.this.hideRefreshAction();
              break;

            default:
              break;
          }
        }
      }
    }
  }

  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.mivorio.dev653890.app655689.SetRingtoneService.RINGTONE_SET".equals(action)) {
      } else if ("com.mivorio.dev653890.app655689.SetRingtoneService.ERROR".equals(action)) {
      }
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Kept for registering and unregistering the receivers in onStart and onStop.
    this.localBroadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Audio181433_activity_title);

    //allow the music controls to load with minimal impact on app startup time
    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    // The music controls are inflated at once. If inflate returns null the stub is hidden, and the
    // later lookups of the control views find nothing and are skipped.
    if (stub != null) {
      stub.setLayoutResource(R.layout.music_controls);
      // With NO_ID the inflated root keeps the id from its own layout, which onToolbarSwatchReady
      // later finds as R.id.music_controls.
      stub.setInflatedId(View.NO_ID);
      if (stub.inflate() == null) {
        stub.setVisibility(View.GONE);
      }
    }

    // Only play and pause are kept in fields, because setPlayPauseVisible swaps their visibility
    // repeatedly.
    if (this.playButton == null) {
      this.playButton = (ImageButton) findViewById(R.id.play);
    }
    if (this.playButton != null) {
      this.playButton.setOnClickListener(this);
    }
    if (this.pauseButton == null) {
      this.pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (this.pauseButton != null) {
      this.pauseButton.setOnClickListener(this);
    }
    //no need to cache the following; only the play and pause buttons get replaced at runtime
    ImageButton button = (ImageButton) findViewById(R.id.prev);
    if (button != null) {
      button.setOnClickListener(this);
    }
    button = (ImageButton) findViewById(R.id.next);
    if (button != null) {
      button.setOnClickListener(this);
    }
    button = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (button != null) {
      button.setOnClickListener(this);
    }
    button = (ImageButton) findViewById(R.id.indicator_repeat);
    if (button != null) {
      button.setOnClickListener(this);
    }

    this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
    // The list's size does not change with its contents, which lets RecyclerView skip some layout
    // passes.
    this.recyclerView.setHasFixedSize(true);

    //use a linear layout manager
    this.layoutManager = new LinearLayoutManager(Audio181433.this);
    this.recyclerView.setLayoutManager(this.layoutManager);

    if (this.themeColor == -1) {
      this.themeColor = AppUtils.getThemeColor(this);
    }

    // A pending track-info item restored from the bundle forces a fresh playlist load, so the
    // GET_AUDIO_INFO dialog restored with it works against current data.
    boolean needPlaylistRefresh = false;
    if (savedInstanceState != null) {
      this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      this.lastBad7Html = savedInstanceState.getString("LastBad7Html");
      this.pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
      needPlaylistRefresh =
          needPlaylistRefresh ||
              (pendingItem != null);
      this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

      this.statusText = savedInstanceState.getString("StatusText");
      if (this.statusText != null) {
        this.setTrackTitle(this.statusText);
      }

      // Restores the refresh progress state so onCreateOptionsMenu can show the spinner again
      // after recreation.
      this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

      this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    final Intent intent = getIntent();
    if (intent != null) {
      // -1 when the extra is absent, which turns autoplay off.
      this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }
    this.autoPlayPending = false;

    // When the manager is idle, this decides between loading and building. An expandable playlist
    // is requested from the manager; otherwise it is built from resource arrays here and shown at
    // once.
    if (!Audio181433_PlaylistManager.isLoadingOrExpanding(this)) {
      this.playlistExpandable = Playlist.isExpandable(this,
          R.array.Audio181433_track_types, R.array.Audio181433_track_files);
      if (this.playlistExpandable) {
        this.needRefreshAction = true;
        // Max age in milliseconds: 0 forces a fresh load when track info is showing or pending,
        // otherwise 86400000 ms, which is 24 hours, lets a saved playlist that recent be used.
        requestPlaylistLoad(this.showingTrackInfo || needPlaylistRefresh ? 0 : 86400000L);
      } else {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        // This id must match the id used in expandPlaylist, so both builders describe the same
        // playlist.
        builder.id = "Audio181433/playlist_4";
        builder = builder.
            addTracks(this,
                R.array.Audio181433_track_files,
                R.array.Audio181433_track_titles,
                R.array.Audio181433_track_descriptions,
                R.array.Audio181433_track_types);

        // Modes come from getShuffleMode and getRepeatMode, so the stored preferences carry over
        // to the built playlist.
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = this.getShuffleMode();
        builder.repeatMode = this.getRepeatMode();
        // The class name is kept as the playlist's owner; the id above is sent as PLAYLIST_ID with the
        // cache-and-play intent.
        builder.ownerClassName = this.getClass().getName();
        this.playlist = builder.build();
        this.refreshPlaylistView();
      }
    } else {
      // The manager is already busy. On a fresh start the two flags are computed here; after
      // recreation they were already restored from the bundle.
      if (savedInstanceState == null) {
        this.playlistExpandable =
            this.needRefreshAction =
                Playlist.isExpandable(this,
                    R.array.Audio181433_track_types, R.array.Audio181433_track_files);
      }
      // An expansion already running shows the refresh progress, since its PLAYLIST_EXPANDED
      // broadcast will hide it.
      if (Audio181433_PlaylistManager.isExpanding(this)) {
        this.showRefreshAction();
      }
    }

    // Volume keys on this screen change the music stream.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));

    Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      // Rotation is recorded only when a default display is returned.
      this.lastRotation = display.getRotation();
    }

    // -1 makes applyToolbarColors read the control colour from the toolbar theme.
    applyToolbarColors(-1);
  }

  /**
   * Tints the music controls. primaryColor of -1 means the toolbar theme's control colour, if the
   * theme attribute resolves; secondaryColor is the theme's inactive colour derived from primary,
   * or primary itself when no theme is found. Shuffle and repeat take the secondary tint and
   * everything else the primary; updateShuffleIcon and updateRepeatIcon later retint those two by
   * mode.
   */
  private void applyToolbarColors(int primaryColor) {
    if (primaryColor == -1) {
      int toolbarThemeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if (toolbarThemeResId != 0) {
        this.primaryColor = ThemeUtils.getControlColor(ThemeUtils.obtainThemeAttributes(this, toolbarThemeResId));
      }
    } else {
      this.primaryColor = primaryColor;
    }
    this.secondaryColor = this.primaryColor;
    int toolbarThemeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
    if (toolbarThemeResId != 0) {
      this.secondaryColor = ThemeUtils.getInactiveControlColor(ThemeUtils.obtainThemeAttributes(this, toolbarThemeResId),
          this.primaryColor);
    }

    ImageView imageView = (ImageView) findViewById(R.id.play);
    if (imageView != null) {
      imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
    }
    imageView = (ImageView) findViewById(R.id.pause);
    if (imageView != null) {
      imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
    }

    TextView textView = (TextView) findViewById(R.id.track_title);
    if (textView != null) {
      textView.setTextColor(this.primaryColor);
    }
    textView = (TextView) findViewById(R.id.time_current);
    if (textView != null) {
      textView.setTextColor(this.primaryColor);
    }

    imageView = (ImageView) findViewById(R.id.prev);
    if (imageView != null) {
      imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
    }
    imageView = (ImageView) findViewById(R.id.next);
    if (imageView != null) {
      imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
    }
    imageView = (ImageView) findViewById(R.id.indicator_shuffle);
    if (imageView != null) {
      imageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
    }
    imageView = (ImageView) findViewById(R.id.indicator_repeat);
    if (imageView != null) {
      imageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
    }
    textView = (TextView) findViewById(R.id.time_total);
    if (textView != null) {
      textView.setTextColor(this.primaryColor);
    }
  }

  @Override
  protected void onToolbarSwatchReady(int primaryColor, int compatColor) {
    // -1 means no swatch colour, so the bar background is left as it is.
    if (primaryColor != -1) {
      this.toolbarColor = primaryColor;

      LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
      if (musicControls != null) {
        musicControls.setBackgroundColor(this.toolbarColor);
      }
    }

    // compatColor may also be -1, in which case the theme colours are used again.
    applyToolbarColors(compatColor);
  }

  private static String getEventName() {
    // Gives "audio_event": "Audio" lower-cased is "audio", followed by "_event".
    return "Audio".toLowerCase() + "_event";
  }

  @Override
  public void onStart() {
    super.onStart();

    // The player type is read from preferences on every start.
    this.playerType = PodcastPreferences.getPlayerType(this);
    // Binding is skipped while a bind is connected or in flight. The START intent both creates the
    // service and is used for binding.
    if (!this.serviceBound && !this.bindPending) {
      this.bindPending = true;
      Intent intent = new Intent("com.mivorio.dev653890.app655689.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.mivorio.dev653890.app655689.extra.PLAYER_TYPE", 0);
      this.bindService(intent, this.serviceConnection, BIND_AUTO_CREATE);
    }

    // Each receiver is registered only if onStop has cleared it, so repeated onStart calls do not
    // register duplicates.
    if (this.audioServiceReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev653890.app655689.broadcast.STATE_CHANGED");
      filter.addAction("com.mivorio.dev653890.app655689.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.mivorio.dev653890.app655689.broadcast.POSITION_CHANGED");
      filter.addAction("com.mivorio.dev653890.app655689.broadcast.TRACK_CHANGED");
      filter.addAction("com.mivorio.dev653890.app655689.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      this.audioServiceReceiver = new AudioServiceReceiver();
      if (this.audioServiceReceiver != null) {
        this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
      }
    }

    if (this.setRingtoneReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev653890.app655689.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.mivorio.dev653890.app655689.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      this.setRingtoneReceiver = new SetRingtoneReceiver();
      if (this.setRingtoneReceiver != null) {
        this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
      }
    }

    if (this.playlistManagerReceiver == null) {
      IntentFilter filter =
          new IntentFilter("com.mivorio.dev653890.app655689.Audio181433.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.mivorio.dev653890.app655689.Audio181433.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.mivorio.dev653890.app655689.Audio181433.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.mivorio.dev653890.app655689.Audio181433.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.mivorio.dev653890.app655689.Audio181433.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      this.playlistManagerReceiver = new PlaylistManagerReceiver();
      if (this.playlistManagerReceiver != null) {
        this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
      }
    }

    // Refreshes the views right away; the binding may connect later and refresh them again.
    this.updatePlayerUi();
  }

  @Override
  protected void onRestart() {
    super.onRestart();

    // Only manager-built playlists are refreshed on restart. An EXPANDED status repeats the
    // expansion, and a SAVED status loads the file if it is no older than 24 hours.
    if (playlistExpandable) {
      AdManager.refresh();
      PlaylistStatus status = Audio181433_PlaylistManager.getStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        this.expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        this.requestPlaylistLoad(86400000L);
      }
    }
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  public void onPause() {
    super.onPause();

    // Each pause stores the scroll position, playlist state and current track, so
    // restoreListPosition can return to the same row.
    this.saveListPosition();
    this.retainingConfig = false;
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
  }

  @Override
  public void onStop() {
    super.onStop();

    if (this.playlistExpandable) {
      // Saving is skipped while the manager is saving or expanding, so a second save does not
      // overlap the work in progress.
      if (!Audio181433_PlaylistManager.isSavingOrExpanding(this)) {
        savePlaylist();
      }
    }

    if (this.cacheSyncTask != null) {
      // Cancelling lets its loop stop at the next isCancelled check and keeps onPostExecute from
      // touching the adapter.
      this.cacheSyncTask.cancel(true);
      this.cacheSyncTask = null;
    }
    // Stops the blink timer before the screen goes away, so it does not keep running while
    // stopped.
    resetTimeBlink();

    // Unbinding clears bindPending so the next onStart binds again. A bind still pending is
    // released as well.
    if (this.serviceBound || this.bindPending) {
      this.unbindService(this.serviceConnection);
      this.serviceBound = false;
      this.bindPending = false;
    }

    // Unregistered here and set to null, so onStart registers new receivers next time.
    if (this.audioServiceReceiver != null) {
      this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
      this.audioServiceReceiver = null;
    }
    if (this.setRingtoneReceiver != null) {
      this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
      this.setRingtoneReceiver = null;
    }
    if (this.playlistManagerReceiver != null) {
      this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
      this.playlistManagerReceiver = null;
    }

    // These views are looked up again after restart, because setters check for null.
    this.trackTitleText = null;
    this.seekBar = null;

    // Collapses the refresh action, which onCreateOptionsMenu may restore from
    // startProgressWhenReady.
    hideRefreshAction();
  }

  @Override
  public void onDestroy() {
    // The metadata task is cancelled before super.onDestroy so it does not deliver into a
    // destroyed activity; pendingItem is dropped with it.
    if (this.pendingTask != null) {
      this.pendingTask.cancel(true);
      this.pendingTask = null;
    }
    this.pendingItem = null;

    this.audioService = null;

    super.onDestroy();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    // Records that the instance is being kept across a configuration change; onPause resets it.
    this.retainingConfig = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    // Saved only when a fetch is pending, so onCreate sees a null item otherwise and skips the
    // forced refresh.
    if (this.pendingItem != null) {
      outState.putParcelable("GettingTrackInfo", this.pendingItem);
    }
    outState.putString("LastBad7Html", this.lastBad7Html);

    outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
    // The scroll offset is read from the live ScrollView only while the dialog is showing;
    // otherwise the stored value is kept.
    if (this.showingTrackInfo && this.trackInfoView != null) {
      View v = this.trackInfoView.findViewById(R.id.scrollview);
      if (v != null) {
        this.trackInfoScrollY = v.getScrollY();
        outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
      }
    }
    outState.putString("TrackInfoTitle", this.trackInfoTitle);
    outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
    outState.putString("TrackInfoArtist", this.trackInfoArtist);
    outState.putString("TrackInfoYear", this.trackInfoYear);
    outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
    outState.putString("TrackInfoDescription", this.trackInfoDescription);
    outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
    outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);

    outState.putString("StatusText", this.statusText);
  }

  @Override
  protected void onRestoreInstanceState(Bundle state) {
    super.onRestoreInstanceState(state);
  }

  /**
   * Expansion works through shared state. A playlist with only id, source, modes and owner is set
   * as the manager's current playlist before the service starts. The intent then names the
   * resource arrays, the file to save to and a save-after-expanding flag, and the result comes
   * back as PLAYLIST_EXPANDED.
   */
  private void expandPlaylist() {
    Intent intent = new Intent("com.mivorio.dev653890.app655689.Audio181433.PlaylistManager.action.EXPAND", null,
        this.getApplicationContext(), Audio181433_PlaylistManager.class);
    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
    // Same id as the builder in onCreate, so isSameAs can match the expanded playlist with the one
    // the service is playing.
    builder.id = "Audio181433/playlist_4";
    builder.source = Playlist.PlaylistSource.AUTOMATIC;
    builder.shuffleMode = this.getShuffleMode();
    builder.repeatMode = this.getRepeatMode();
    builder.ownerClassName = this.getClass().getName();
    Audio181433_PlaylistManager.setCurrentPlaylist(builder.build());
    intent.putExtra("com.mivorio.dev653890.app655689.PlaylistManager.extra.FILES_RES_ID",
        R.array.Audio181433_track_files);
    intent.putExtra("com.mivorio.dev653890.app655689.PlaylistManager.extra.TITLES_RES_ID",
        R.array.Audio181433_track_titles);
    intent.putExtra("com.mivorio.dev653890.app655689.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        R.array.Audio181433_track_descriptions);
    intent.putExtra("com.mivorio.dev653890.app655689.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        R.array.Audio181433_track_types);
    intent.putExtra("com.mivorio.dev653890.app655689.PlaylistManager.extra.FILENAME", "Audio181433_playlist.json");
    intent.putExtra("com.mivorio.dev653890.app655689.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    this.startService(intent);

    this.showRefreshAction();
  }

  /**
   * Creates the adapter on the first call and repoints it later, then restores the scroll
   * position. A pending autoplay starts only when the service is stopped, or paused on another
   * playlist, so playback in progress is never replaced. For example, a service paused on this
   * same playlist ignores autoPlayTrack, and the request is still cleared.
   */
  private void refreshPlaylistView() {
    if (this.recyclerView == null) return;

    if (this.recyclerView.getAdapter() == null) {
      this.recyclerView.setAdapter(new PlaylistAdapter(this,
          this,
          this,
          this.playlist,
          R.layout.audio_list_row_audio181433));
    } else {
      PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(this.playlist);
      }
    }

    this.restoreListPosition();

    if (this.playlist != null && this.audioService != null) {
      if (this.autoPlayTrack >= 0) {
        boolean servicePlaylistIsThis = this.playlist.isSameAs(this.audioService.getPlaylist());
        if (this.audioService.isStopped() || (this.audioService.isPaused() && !servicePlaylistIsThis)) {
          this.playTrack(this.autoPlayTrack);
        }
        this.autoPlayTrack = -1;
        this.autoPlayPending = false;
      } else if (this.autoPlayPending) {
        boolean servicePlaylistIsThis = this.playlist.isSameAs(this.audioService.getPlaylist());
        if (this.audioService.isStopped() || (this.audioService.isPaused() && !servicePlaylistIsThis)) {
          this.playTrack(0);
        }
        this.autoPlayPending = false;
      }
    }
  }

  @Override
  public final void onItemClick(int position) {
    // Negative positions are ignored.
    if (position < 0) return;

    this.playTrack(position);

    getEventName();
    this.getActivityTitleForAnalytics();
  }

  @Override
  public final void populateContextMenu(ContextMenu menu, int position) {
    // Invalid positions add nothing, so no group in the menu carries a bad index.
    if (this.playlist == null) return;
    if (!this.playlist.isValidIndex(position)) return;

    AudioItem item = this.playlist.getItem(position);

    if (item != null) {
      // The header shows the track's title, and the track info entry is added only when an item
      // exists.
      menu.setHeaderTitle(item.title);
      menu.add(MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
    } else {
      menu.setHeaderTitle(R.string.audio_context_menu_title);
    }

    // The ringtone entry needs telephony; hasPhoneService is false only when the device reports
    // PHONE_TYPE_NONE.
    if (this.ringtoneAllowed && hasPhoneService()) {
      menu.add(MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
    }
    if (this.notificationAllowed) {
      menu.add(MENU_GROUP_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
    }
    if (this.alarmAllowed) {
      menu.add(MENU_GROUP_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
    }
    if (this.shareAllowed) {
      menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    // The item id is the track position; -1 marks entries not built by populateContextMenu, which
    // go to the superclass.
    int position = item.getItemId();
    if (position == -1) {
      return super.onContextItemSelected(item);
    }
    int groupId = item.getGroupId();

    switch (groupId) {
      case MENU_GROUP_TRACK_INFO:
        if (this.playlist != null) {
          AudioItem audioItem = this.playlist.getItem(position);
          if (audioItem != null) {
            // pendingItem must be set before showDialog, because onPrepareDialog for
            // GET_AUDIO_INFO reads it to start the fetch.
            this.pendingItem = audioItem;
            this.showDialog(GET_AUDIO_INFO);
          }
        }
        break;

      case MENU_GROUP_RINGTONE:
        if (this.ringtoneAllowed) {
          // Two permission steps. Write-settings access comes first, through the system screen if
          // it is missing, and the storage permission follows; onActivityResult goes on to the
          // storage step when the settings screen returns.
          if (this.canWriteSettings()) {
            requestStoragePermission(REQUEST_STORAGE_FOR_RINGTONE, position);
          } else {
            requestWriteSettings(REQUEST_STORAGE_FOR_RINGTONE, position);
          }
        }
        break;

      case MENU_GROUP_NOTIFICATION_SOUND:
        if (this.notificationAllowed) {
          if (this.canWriteSettings()) {
            requestStoragePermission(REQUEST_STORAGE_FOR_NOTIFICATION, position);
          } else {
            requestWriteSettings(REQUEST_STORAGE_FOR_NOTIFICATION, position);
          }
        }
        break;

      case MENU_GROUP_ALARM_SOUND:
        if (this.alarmAllowed) {
          if (this.canWriteSettings()) {
            requestStoragePermission(REQUEST_STORAGE_FOR_ALARM, position);
          } else {
            requestWriteSettings(REQUEST_STORAGE_FOR_ALARM, position);
          }
        }
        break;

      case MENU_GROUP_SHARE:
        if (this.shareAllowed) {
          Intent shareIntent = null;
          if (this.playlist != null) {
            AudioItem audioItem = this.playlist.getItem(position);
            if (audioItem != null) {
              // describeItem already wraps the text in listening_to; the app-name message is used
              // only if the result is empty.
              String content = this.describeItem(audioItem);
              if (content.length() == 0) {
                content = this.getString(R.string.listening_to,
                    AppUtils.getAppName(this, this.themeColor));
              }
              shareIntent = new Intent(Intent.ACTION_SEND);
              shareIntent.setType("text/plain");
              shareIntent.putExtra(Intent.EXTRA_TEXT, content);
            } else {
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
          if (shareIntent != null) {
            this.startActivity(shareIntent);
          }
        }
        break;

      // Download, then play. A PLAY PendingIntent for AudioService carries the track index,
      // playlist id, manager prefix, title and a nested PendingIntent that loads the saved
      // playlist file; the cache service gets it to fire after downloading. Each PendingIntent
      // gets its own IdGenerator request code, so the system does not merge them with earlier ones
      // built from matching intents.
      case MENU_GROUP_CACHE_AND_PLAY:
        if (this.playlist != null) {
          AudioItem audioItem = this.playlist.getItem(position);
          // Live streams and items that are not downloadable get no entry in the cache.
          if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
            int intentRequestCode = IdGenerator.next();
            Playlist playlist = this.playlist; //save so we can embed in intent for autoplay
            String title = audioItem.title; //save so we can embed in intent for autoplay
            Intent autoPlayIntent = new Intent("com.mivorio.dev653890.app655689.audio.action.PLAY",
                null, this,
                AudioService.class);
            autoPlayIntent.putExtra("com.mivorio.dev653890.app655689.extra.TRACK_INDEX", position);
            autoPlayIntent.putExtra("com.mivorio.dev653890.app655689.extra.PLAYER_TYPE", 0);
            if (playlist != null) {
              autoPlayIntent.putExtra("com.mivorio.dev653890.app655689.extra.PLAYLIST_ID", playlist.id);
            }
            autoPlayIntent.putExtra("com.mivorio.dev653890.app655689.extra.PLAYLIST_MANAGER_PREFIX",
                Audio181433_PlaylistManager.getActionPrefix());
            if (title != null && !title.isEmpty()) {
              autoPlayIntent.putExtra("com.mivorio.dev653890.app655689.extra.TITLE", title);
            }
            Intent playlistLoadIntent =
                Audio181433_PlaylistManager.createLoadIntent(this, "Audio181433_playlist.json");
            PendingIntent loadPlaylistTask =
                PendingIntent.getService(this,
                    IdGenerator.next(),
                    playlistLoadIntent,
                    0);
            autoPlayIntent.putExtra("com.mivorio.dev653890.app655689.extra.PLAYLIST_LOAD_INTENT", loadPlaylistTask);
            PendingIntent autoPlayTask =
                PendingIntent.getService(this,
                    intentRequestCode,
                    autoPlayIntent,
                    0);
            if (autoPlayTask != null) {
              // Goes directly through the bound cache service when there is one; otherwise a
              // DOWNLOAD intent with the same URI and PendingIntent starts the service.
              if (this.audioCacheService != null) {
                this.audioCacheService.startDownload(audioItem.uri,
                    false,
                    true,
                    autoPlayTask);
              } else {
                Intent cacheIntent = new Intent("com.mivorio.dev653890.app655689.AudioCache.action.DOWNLOAD",
                    null, this.getApplicationContext(),
                    AudioCacheService.class);
                cacheIntent.putExtra("com.mivorio.dev653890.app655689.extra.FROM_URI", audioItem.uri);
                cacheIntent.putExtra("com.mivorio.dev653890.app655689.extra.AUTOPLAY", true);
                cacheIntent.putExtra("com.mivorio.dev653890.app655689.extra.AUTOPLAY_INTENT", autoPlayTask);
                this.startService(cacheIntent);
              }

              getEventName();
              this.getActivityTitleForAnalytics();
            } else {
              Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
            }
          }
        }
        break;

      case MENU_GROUP_DOWNLOAD:
        if (this.playlist != null) {
          AudioItem audioItem = this.playlist.getItem(position);
          if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
            // Plain download with autoplay off, again through the bound service or a service
            // intent.
            if (this.audioCacheService != null) {
              this.audioCacheService.requestDownload(audioItem.uri);
            } else {
              Intent cacheIntent = new Intent("com.mivorio.dev653890.app655689.AudioCache.action.DOWNLOAD",
                  null, this.getApplicationContext(),
                  AudioCacheService.class);
              cacheIntent.putExtra("com.mivorio.dev653890.app655689.extra.FROM_URI", audioItem.uri);
              cacheIntent.putExtra("com.mivorio.dev653890.app655689.extra.AUTOPLAY", false);
              this.startService(cacheIntent);
            }
          }
        }
        break;

      case MENU_GROUP_CANCEL_DOWNLOAD:
        // Cancelling needs the bound cache service; without it nothing happens.
        if (this.playlist != null && this.audioCacheService != null) {
          AudioItem audioItem = this.playlist.getItem(position);
          if (audioItem != null) {
            this.audioCacheService.cancelDownload(audioItem.uri);
          }
        }
        break;

      case MENU_GROUP_PLAY:
        playTrack(position);

        getEventName();
        this.getActivityTitleForAnalytics();
        break;

      case MENU_GROUP_PLAY_SECONDARY:
        playTrack(position);

        getEventName();
        this.getActivityTitleForAnalytics();
        break;

      case MENU_GROUP_PAUSE:
        // Pause and stop act only when the service is playing this playlist and the menu's track
        // is its current one, so another track's menu cannot stop playback.
        if (this.audioService != null && this.playlist != null &&
            this.playlist.isSameAs(this.audioService.getPlaylist()) &&
            this.playlist.isCurrentIndex(position)) {
          this.audioService.retryCount = 0;
          this.audioService.setAutoPlay(false);
          startService(new Intent(this.audioService.getPauseAction(),
              null, this, this.audioService.getClass()));
        }
        break;

      case MENU_GROUP_STOP:
        if (this.audioService != null && this.playlist != null &&
            this.playlist.isSameAs(this.audioService.getPlaylist()) &&
            this.playlist.isCurrentIndex(position)) {
          this.audioService.retryCount = 0;
          this.audioService.setAutoPlay(false);
          startService(new Intent(this.audioService.getStopAction(),
              null, this, this.audioService.getClass()));
        }
        break;

      // For the current playing track, this seeks to 0 and resets saved progress. For any other
      // track, it resets only the saved progress, which needs the cache service. Rows are redrawn
      // only when something changed.
      case MENU_GROUP_REWIND:
        if (this.audioService != null && this.playlist != null) {
          boolean changed = false;
          if (this.playlist.isSameAs(this.audioService.getPlaylist()) &&
              this.playlist.isCurrentIndex(position)) {
            this.audioService.retryCount = 0;
            this.audioService.setAutoPlay(false);
            this.audioService.seekTo(0);
            if (this.audioCacheService != null) {
              this.audioCacheService.setItemProgress(this.playlist.getUriAt(position), 0);
            }
            changed = true;
          } else if (this.audioCacheService != null) {
            this.audioCacheService.setItemProgress(this.playlist.getUriAt(position), 0);
            changed = true;
          }
          if (changed) {
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
        break;

      case MENU_GROUP_DELETE_CACHED:
        if (this.playlist != null) {
          AudioItem audioItem = this.playlist.getItem(position);
          if (audioItem != null) {
            if (this.audioCacheService != null) {
              // Deletes through the bound cache service when there is one; otherwise a DELETE
              // intent carries the URI to the service.
              this.audioCacheService.deleteCachedFile(audioItem.uri);
            } else {
              Intent cacheIntent = new Intent("com.mivorio.dev653890.app655689.AudioCache.action.DELETE",
                  null, this.getApplicationContext(),
                  AudioCacheService.class);
              cacheIntent.putExtra("com.mivorio.dev653890.app655689.extra.FROM_URI", audioItem.uri);
              this.startService(cacheIntent);
            }
          }
        }
        break;

      default:
        return super.onContextItemSelected(item);
    }

    // Every group handled above consumes the event, even when its checks skipped all work.
    return true;
  }

  /**
   * The second argument is the track position; it travels in pendingTrackIndex. With storage
   * permission already granted, the setting is applied at once and the pending codes are cleared.
   * Otherwise the answer arrives in onRequestPermissionsResult, after an explanation dialog when
   * Android asks for one.
   */
  private void requestStoragePermission(int requestCode, int trackIndex) {
    this.pendingRequestCode = requestCode;
    this.pendingTrackIndex = trackIndex;

    if (ContextCompat.checkSelfPermission(this,
        Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
        PackageManager.PERMISSION_GRANTED) {

      // When Android asks for an explanation, it is shown first. The request is made from the OK
      // button using pendingRequestCode, and Cancel or dismissal clears both pending fields.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
          Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        this.showPermissionDialog(this.getString(R.string.file_save_permission_request),
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                  case DialogInterface.BUTTON_POSITIVE:
                    ActivityCompat.requestPermissions(Audio181433.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        Audio181433.this.pendingRequestCode);
                    break;

                  case DialogInterface.BUTTON_NEGATIVE:
                  default:
                    Audio181433.this.pendingRequestCode = -1;
                    Audio181433.this.pendingTrackIndex = -1;
                    break;
                }
              }
            },
            new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                Audio181433.this.pendingRequestCode = -1;
                Audio181433.this.pendingTrackIndex = -1;
              }
            });
        return;
      }
      // Without an explanation, the system request starts at once and the pending fields stay set
      // for onRequestPermissionsResult.
      ActivityCompat.requestPermissions(this,
          new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
          requestCode);
      return;
    }

    switch (requestCode) {
      case REQUEST_STORAGE_FOR_RINGTONE:
        playTrackToSetting(trackIndex, TYPE_RINGTONE);
        break;

      case REQUEST_STORAGE_FOR_NOTIFICATION:
        playTrackToSetting(trackIndex, TYPE_NOTIFICATION);
        break;

      case REQUEST_STORAGE_FOR_ALARM:
        playTrackToSetting(trackIndex, TYPE_ALARM);
        break;

      default:
        break;
    }
    this.pendingRequestCode = -1;
    this.pendingTrackIndex = -1;
  }

  private void showPermissionDialog(String message,
                                    DialogInterface.OnClickListener listener,
                                    DialogInterface.OnCancelListener cancelListener) {
    // One listener serves both buttons and tells them apart by the which argument; dismissing the
    // dialog goes to cancelListener instead.
    new AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, listener)
        .setNegativeButton(android.R.string.cancel, listener)
        .setOnCancelListener(cancelListener)
        .create()
        .show();
  }

  /**
   * An empty grantResults array means the request was cancelled. The position comes from
   * pendingTrackIndex, which is cleared afterwards in every case.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode,
                                         String permissions[], int[] grantResults) {
    switch (requestCode) {
      case REQUEST_STORAGE_FOR_RINGTONE:
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          playTrackToSetting(pendingTrackIndex, TYPE_RINGTONE);
        }
        break;

      case REQUEST_STORAGE_FOR_NOTIFICATION:
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          playTrackToSetting(pendingTrackIndex, TYPE_NOTIFICATION);
        }
        break;

      case REQUEST_STORAGE_FOR_ALARM:
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          playTrackToSetting(pendingTrackIndex, TYPE_ALARM);
        }
        break;

      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    this.pendingRequestCode = -1;
    this.pendingTrackIndex = -1;
  }

  /**
   * Shows an explanation, and OK opens the system write-settings screen for this package. The
   * pending codes are kept until onActivityResult decides whether to continue; Cancel or dismissal
   * clears them.
   */
  private void requestWriteSettings(int requestCode, int trackIndex) {
    this.pendingRequestCode = requestCode;
    this.pendingTrackIndex = trackIndex;

    this.showPermissionDialog(this.getString(R.string.write_settings_permission_request),
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE:
                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                intent.setData(Uri.parse("package:com.mivorio.dev653890.app655689"));
                Audio181433.this.startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                break;

              case DialogInterface.BUTTON_NEGATIVE:
              default:
                Audio181433.this.pendingRequestCode = -1;
                Audio181433.this.pendingTrackIndex = -1;
                break;
            }
          }
        },
        new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            Audio181433.this.pendingRequestCode = -1;
            Audio181433.this.pendingTrackIndex = -1;
          }
        });
  }

  private boolean canWriteSettings() {
    // Write-settings access needs a runtime check only from API 23 on; earlier versions grant it
    // with the manifest.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      return Settings.System.canWrite(Audio181433.this);
    } else {
      return true; // always allowed in older Android versions
    }
  }

  /**
   * Runs from a fetch callback. Pending state is cleared first, then the dialog swap is posted to
   * the UI thread. fillTrackInfo must run before showDialog, because onPrepareDialog reads the
   * fields it sets.
   */
  private void startTrackInfo(final AudioItem item,
                              final StreamInfo streamInfo) {
    Audio181433.this.pendingTask = null;
    Audio181433.this.pendingItem = null;
    if (Audio181433.this.handler != null) {
      //finalize the callback on the UI thread
      Audio181433.this.handler.post(new Runnable() {
        @Override
        public void run() {
          Audio181433.this.removeDialog(GET_AUDIO_INFO);
          Audio181433.this.fillTrackInfo(item, streamInfo);
          Audio181433.this.trackInfoScrollY = 0;
          Audio181433.this.showingTrackInfo = true;
          Audio181433.this.showDialog(AUDIO_INFO_DIALOG);
          Audio181433.this.isNewHtml(item.uri);
        }
      });
    }
  }

  private boolean isNewHtml(String html) {
    // True for a non-null uri that differs from lastBad7Html; while lastBad7Html is null, any
    // non-null uri counts as new.
    return html != null && !html.equals(this.lastBad7Html);
  }

  /**
   * Managed dialogs are created once per id and reused; removeDialog discards one, so the next
   * showDialog creates it again. onPrepareDialog runs on every show.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    ProgressDialog pd;
    Dialog dialog;
    switch (id) {
      case AUDIO_INFO_DIALOG: {
        // Inflated here and kept in a field, so onPrepareDialog can fill it and
        // onSaveInstanceState can read its scroll position.
        this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        dialog = new AlertDialog.Builder(Audio181433.this).
            setTitle(R.string.track_info_dialog_title).
            setView(this.trackInfoView).
            setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                // Closing by OK or by cancel both clear showingTrackInfo, so the dialog is not
                // treated as open on the next save.
                Audio181433.this.showingTrackInfo = false;
              }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                Audio181433.this.showingTrackInfo = false;
              }
            }).create();
      }
      break;

      case GET_AUDIO_INFO:
        pd = new ProgressDialog(Audio181433.this);
        dialog = pd;
        pd.setMessage(Audio181433.this.getString(R.string.getting_track_info));
        pd.setIndeterminate(true);
        // Cancelling the progress dialog stops the fetch and removes the dialog, so the next tap
        // starts a new fetch.
        pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            //give up on the pending task; the user can tap again to retry
            if (Audio181433.this.pendingTask != null) {
              Audio181433.this.pendingTask.cancel(true);
              Audio181433.this.pendingTask = null;
              Audio181433.this.pendingItem = null; //for savedState
              Audio181433.this.removeDialog(GET_AUDIO_INFO);
            }
          }
        });
        break;

      default:
        dialog = super.onCreateDialog(id);
        break;
    }
    return dialog;
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);

    TextView textView;
    View view;
    // Stops early unless the info dialog is meant to be showing and its view exists. The title row
    // always shows, falling back to track_has_no_title; each other field hides its heading,
    // divider and text when empty.
    if (id == AUDIO_INFO_DIALOG) {
      if (!this.showingTrackInfo || this.trackInfoView == null) {
        return;
      }

      textView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
      if (textView != null) {
        if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
          textView.setText(this.trackInfoTitle);
        } else {
          textView.setText(this.getString(R.string.track_has_no_title));
        }
      }

      view = this.trackInfoView.findViewById(R.id.artist_heading);
      View line = this.trackInfoView.findViewById(R.id.artist_line);
      textView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
      if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
        if (view != null) view.setVisibility(View.VISIBLE);
        if (line != null) line.setVisibility(View.VISIBLE);
        if (textView != null) {
          textView.setText(this.trackInfoArtist);
          textView.setVisibility(View.VISIBLE);
        }
      } else {
        if (view != null) view.setVisibility(View.GONE);
        if (line != null) line.setVisibility(View.GONE);
        if (textView != null) {
          textView.setVisibility(View.GONE);
        }
      }

      view = this.trackInfoView.findViewById(R.id.album_heading);
      line = this.trackInfoView.findViewById(R.id.album_line);
      textView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
      if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
        if (view != null) view.setVisibility(View.VISIBLE);
        if (line != null) line.setVisibility(View.VISIBLE);
        if (textView != null) {
          textView.setText(this.trackInfoAlbum);
          textView.setVisibility(View.VISIBLE);
        }
      } else {
        if (view != null) view.setVisibility(View.GONE);
        if (line != null) line.setVisibility(View.GONE);
        if (textView != null) {
          textView.setVisibility(View.GONE);
        }
      }

      view = this.trackInfoView.findViewById(R.id.year_heading);
      line = this.trackInfoView.findViewById(R.id.year_line);
      textView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
      if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
        if (view != null) view.setVisibility(View.VISIBLE);
        if (line != null) line.setVisibility(View.VISIBLE);
        if (textView != null) {
          textView.setText(this.trackInfoYear);
          textView.setVisibility(View.VISIBLE);
        }
      } else {
        if (view != null) view.setVisibility(View.GONE);
        if (line != null) line.setVisibility(View.GONE);
        if (textView != null) {
          textView.setVisibility(View.GONE);
        }
      }

      view = this.trackInfoView.findViewById(R.id.shoutcast_heading);
      line = this.trackInfoView.findViewById(R.id.shoutcast_line);
      textView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
      if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
        if (view != null) view.setVisibility(View.VISIBLE);
        if (line != null) line.setVisibility(View.VISIBLE);
        if (textView != null) {
          textView.setText(this.trackInfoShoutcast);
          textView.setVisibility(View.VISIBLE);
        }
      } else {
        if (view != null) view.setVisibility(View.GONE);
        if (line != null) line.setVisibility(View.GONE);
        if (textView != null) {
          textView.setVisibility(View.GONE);
        }
      }

      view = this.trackInfoView.findViewById(R.id.description_heading);
      line = this.trackInfoView.findViewById(R.id.description_line);
      textView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
      if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
        if (view != null) view.setVisibility(View.VISIBLE);
        if (line != null) line.setVisibility(View.VISIBLE);
        if (textView != null) {
          textView.setText(this.trackInfoDescription);
          textView.setVisibility(View.VISIBLE);

          // The scroll is posted so it runs after the text has been laid out; before that the
          // ScrollView has no content height to scroll through.
          final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
          if (scrollView != null) {
            scrollView.post(new Runnable() {
              @Override
              public void run() {
                scrollView.scrollTo(0, Audio181433.this.trackInfoScrollY);
              }
            });
          }
        }
      } else {
        if (view != null) view.setVisibility(View.GONE);
        if (line != null) line.setVisibility(View.GONE);
        if (textView != null) {
          textView.setVisibility(View.GONE);
        }
      }
    } else if (id == GET_AUDIO_INFO) {
      final AudioItem item = this.pendingItem;
      if (item != null) {
        // Stream info is fetched only when the uri differs from lastBad7Html. Otherwise an empty
        // StreamInfo is shown at once.
        if (item.type.isLiveStream()) {
          if (isNewHtml(item.uri)) {
            this.pendingItem = item;
            // A live stream's result goes through startTrackInfo, which fills the stream fields;
            // failure clears the pending state and shows a toast on the UI thread.
            ItemCallback callback = new ItemCallback() {

              @Override
              public void onInfoReady(final AudioItem infoItem, final StreamInfo streamInfo) {
                Audio181433.this.startTrackInfo(item, streamInfo);
              }

              @Override
              public void onInfoFailed() {
                Audio181433.this.pendingTask = null;
                Audio181433.this.pendingItem = null;
                if (Audio181433.this.handler != null) {
                  Audio181433.this.handler.post(new Runnable() {
                    @Override
                    public void run() {
                      Audio181433.this.removeDialog(GET_AUDIO_INFO);
                      Toast.makeText(Audio181433.this, R.string.error_unable_to_get_track_info, Toast.LENGTH_LONG).show();
                    }
                  });
                }
              }
            };
            StreamInfoTask task = new StreamInfoTask(callback);
            // Stored so onDestroy or a cancel of the progress dialog can cancel it.
            this.pendingTask = task;

            //noinspection unchecked
            task.execute(new String[]{item.uri});
            return;
          }
          startTrackInfo(item, StreamInfo.empty());
          return;
        }

        this.pendingItem = item;
        // Files and assets use a metadata callback instead. Title, album, artist and year come
        // from the file's metadata, but the description comes from the playlist item, and the
        // stream field is blanked so that row hides.
        ItemCallback callback = new ItemCallback() {

          @Override
          public void onInfoReady(final AudioItem audioInfo, final StreamInfo streamInfo) {
            Audio181433.this.pendingTask = null;
            Audio181433.this.pendingItem = null;
            if (Audio181433.this.handler != null) {
              Audio181433.this.handler.post(new Runnable() {
                @Override
                public void run() {
                  Audio181433.this.removeDialog(GET_AUDIO_INFO);
                  if (audioInfo != null) {
                    Audio181433.this.trackInfoTitle = audioInfo.title;
                    Audio181433.this.trackInfoAlbum = audioInfo.album;
                    Audio181433.this.trackInfoArtist = audioInfo.artist;
                    Audio181433.this.trackInfoYear = audioInfo.year;
                    Audio181433.this.trackInfoShoutcast = "";
                    Audio181433.this.trackInfoDescription = item.description;
                    Audio181433.this.trackInfoScrollY = 0;
                    Audio181433.this.showingTrackInfo = true;
                    Audio181433.this.showDialog(AUDIO_INFO_DIALOG);
                  } else {
                    Toast.makeText(Audio181433.this, R.string.error_unable_to_get_track_info, Toast.LENGTH_LONG).show();
                  }
                }
              });
            }
          }

          @Override
          public void onInfoFailed() {
            Audio181433.this.pendingTask = null;
            Audio181433.this.pendingItem = null;
            if (Audio181433.this.handler != null) {
              Audio181433.this.handler.post(new Runnable() {
                @Override
                public void run() {
                  Audio181433.this.removeDialog(GET_AUDIO_INFO);
                  Toast.makeText(Audio181433.this, R.string.error_unable_to_get_track_info, Toast.LENGTH_LONG).show();
                }
              });
            }
          }
        };
        // An asset path is prefixed with the playlist folder when one is set; for example folder
        // "audio" and uri "a.mp3" open "audio/a.mp3". openFd throws IOException when the asset
        // can't be opened, which ends in the same cleanup and toast as a failed fetch.
        if (item.isAsset()) {
          AssetTask assetTask = new AssetTask(callback);
          this.pendingTask = assetTask;

          try {
            String asset = item.uri;
            String folder = (this.playlist != null) ? this.playlist.folder : null;
            if (folder != null && !"".equals(folder)) {
              asset = folder + "/" + asset;
            }
            //noinspection unchecked
            assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(asset)});
          } catch (IOException ex) {
            ex.printStackTrace();

            Audio181433.this.pendingTask = null;
            Audio181433.this.pendingItem = null;
            if (Audio181433.this.handler != null) {
              Audio181433.this.handler.post(new Runnable() {
                @Override
                public void run() {
                  Audio181433.this.removeDialog(GET_AUDIO_INFO);
                  Toast.makeText(Audio181433.this, R.string.error_unable_to_get_track_info, Toast.LENGTH_LONG).show();
                }
              });
            }
          }
          return;
        }
        // Anything that is neither a live stream nor an asset is fetched by URL.
        HttpMetadataTask httpTask = new HttpMetadataTask(callback);
        this.pendingTask = httpTask;
        //noinspection unchecked
        httpTask.execute(new String[]{item.uri});
      } else {
        if (Audio181433.this.handler != null) {
          Audio181433.this.handler.post(new Runnable() {
            @Override
            public void run() {
              Audio181433.this.removeDialog(GET_AUDIO_INFO);
              Toast.makeText(Audio181433.this, R.string.error_unable_to_get_track_info, Toast.LENGTH_LONG).show();
            }
          });
        }
      }
    }
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Continues the chain after the settings screen. If access was granted and both pending values
    // are set, the storage step runs with them; otherwise they are cleared.
    if (requestCode == REQUEST_WRITE_SETTINGS) {
      if (this.canWriteSettings()) {
        if (this.pendingRequestCode != -1 && this.pendingTrackIndex != -1) {
          requestStoragePermission(this.pendingRequestCode, this.pendingTrackIndex);
        }
      } else {
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  private void fillTrackInfo(final AudioItem item,
                             final StreamInfo streamInfo) {
    // Stream details are used only when the info is not null and is not the object returned by
    // StreamInfo.empty(). The song title goes under the item title after a blank line, and the
    // stream block lists online status, listeners, peak, maximum and bitrate, one per line.
    if (streamInfo != null && streamInfo != StreamInfo.empty()) {
      String newLine = System.getProperty("line.separator");
      if (streamInfo.getSongTitle().length() > 0) {
        this.trackInfoTitle = item.title + newLine + newLine + streamInfo.getSongTitle();
      } else {
        this.trackInfoTitle = item.title;
      }
      this.trackInfoShoutcast = this.getString(streamInfo.status != 0 ?
          R.string.metadata_status_online : R.string.metadata_status_offline) + newLine +
          this.getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners) + newLine +
          this.getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) + newLine +
          this.getString(R.string.metadata_max_listeners, streamInfo.maxListeners) + newLine +
          this.getString(R.string.metadata_bitrate, streamInfo.bitrate);
    } else {
      this.trackInfoTitle = item.title;
      this.trackInfoShoutcast = "";
    }
    // Stream items have no file tags, so these rows are blanked and hidden by onPrepareDialog.
    this.trackInfoArtist = "";
    this.trackInfoAlbum = "";
    this.trackInfoYear = "";
    this.trackInfoDescription = item.description;
  }

  private boolean hasPhoneService() {
    TelephonyManager telephonyManager =
        (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    // A missing telephony manager counts as having phone service; only PHONE_TYPE_NONE returns
    // false.
    if (telephonyManager == null) {
      return true;
    }
    int phoneType = telephonyManager.getPhoneType();
    return (phoneType != TelephonyManager.PHONE_TYPE_NONE);
  }

  /**
   * Checks run in this order: external storage mounted, playlist present, valid index, not a live
   * stream, and phone service for ringtones only. The first failure shows its own toast; success
   * hands the item, folder and sound type to SetRingtoneService.
   */
  private void playTrackToSetting(int index, int type) {
    if (!isExternalStorageMounted()) {
      Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage,
          this.getSettingLabel(type)), Toast.LENGTH_LONG).show();
      return;
    }

    if (this.playlist != null) {
      AudioItem audioItem = null;
      if (this.playlist.isValidIndex(index)) {
        audioItem = this.playlist.getItem(index);
      }
      if (audioItem != null) {
        if (!audioItem.type.isLiveStream()) {
          if (this.hasPhoneService() || type != TYPE_RINGTONE) {
            Intent intent = new Intent(Audio181433.this, SetRingtoneService.class);
            intent.putExtra("com.mivorio.dev653890.app655689.SetRingtoneService.AUDIO_ITEM", audioItem);
            intent.putExtra("com.mivorio.dev653890.app655689.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
            intent.putExtra("com.mivorio.dev653890.app655689.SetRingtoneService.RINGTONE_TYPE", type);
            Audio181433.this.startService(intent);
          } else {
            Toast.makeText(Audio181433.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
          }
        } else {
          Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream,
              getSettingLabel(type)), Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(Audio181433.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(Audio181433.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }
  }

  private String getSettingLabel(int type) {
    switch (type) {
      case TYPE_RINGTONE:
        return this.getString(R.string.ringtone);

      case TYPE_NOTIFICATION:
        return this.getString(R.string.notification_sound);

      case TYPE_ALARM:
        return this.getString(R.string.alarm_sound);

      default:
        // Only the three TYPE_ values are accepted.
        throw new IllegalArgumentException("Invalid type: " + type);
    }
  }

  private static boolean isExternalStorageMounted() {
    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
  }

  /**
   * Builds share text. The title comes first, then any of album, artist and year in brackets,
   * comma-separated, then the URI when it can be shared. Without a title, the URI alone is used.
   * For example title "Song", album "A", artist "" and year "2001" give "Song (A, 2001)". The
   * result is wrapped in listening_to even when empty.
   */
  private String describeItem(AudioItem audioItem) {
    String result = "";
    if (audioItem != null) {
      String title = audioItem.title;
      if (title != null && title.length() > 0) {
        String album = audioItem.album;
        String artist = audioItem.artist;
        String year = audioItem.year;
        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasYear = year != null && year.length() > 0;
        if (hasAlbum || hasArtist || hasYear) {
          title += " (";
          if (hasAlbum) {
            title += album;
            if (hasArtist) {
              title += ", " + artist;
              if (hasYear) title += ", " + year;
            } else {
              if (hasYear) title += ", " + year;
            }
          } else {
            if (hasArtist) {
              title += artist;
              if (hasYear) title += ", " + year;
            } else {
              if (hasYear) title += year;
            }
          }
          title += ")";
        }
        result = title;
        if (audioItem.isShareableUrl()) {
          if (result.length() > 0) {
            result += " ";
          }
          result += audioItem.uri;
        }
      } else {
        String uri = audioItem.uri;
        if (uri != null && uri.length() > 0) {
          result = audioItem.uri;
        }
      }
    }

    result = this.getString(R.string.listening_to, result);
    return result;
  }

  @Override
  public void onClick(View v) {
    if (v == null) return;
    int id = v.getId();

    // The service gets this playlist and plays from its current index, or index 0 when there is no
    // playlist.
    if (id == R.id.play) {
      if (this.audioService != null) {
        this.audioService.setPlaylist(this.playlist);
        this.audioService.retryCount = 0;
        Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
        intent.putExtra("com.mivorio.dev653890.app655689.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
        intent.putExtra("com.mivorio.dev653890.app655689.extra.PLAYER_TYPE", 0);
        startService(intent);

        getEventName();
        this.getActivityTitleForAnalytics();
      }
    } else if (id == R.id.pause) {
      if (this.audioService != null) {
        Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
        startService(intent);
      }
    } else if (id == R.id.stop) {
      if (this.audioService != null) {
        Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
        this.startService(intent);
      }
    } else if (id == R.id.prev) {
      // When the service plays this playlist, previous and next go to the service. Otherwise only
      // the local current index moves, and the rows are redrawn to show it.
      if (this.isPlayingPlaylist()) {
        Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
        startService(prevIntent);
      } else {
        if (this.playlist != null) {
          this.playlist.previous();
          RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
    } else if (id == R.id.next) {
      if (this.isPlayingPlaylist()) {
        Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
        startService(nextIntent);
      } else {
        if (this.playlist != null) {
          this.playlist.next(Playlist.TrackAdvance.MANUAL);
          RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
    } else if (id == R.id.indicator_shuffle) {
      // Toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL turns shuffle off.
      Playlist.ShuffleMode shuffleMode = this.getShuffleMode();

      String message = "";
      if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
        shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        message = this.getString(R.string.audio_shuffle_is_on);
      } else {
        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        message = this.getString(R.string.audio_shuffle_is_off);
      }

      this.setShuffleMode(shuffleMode, message);
    } else if (id == R.id.indicator_repeat) {
      Playlist.RepeatMode repeatMode = this.getRepeatMode();
      // Steps OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each new mode.
      switch (repeatMode) {
        case OFF:
          this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
              this.getString(R.string.repeating_current_song));
          break;

        case ONE_TRACK:
          this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
              this.getString(R.string.repeating_all_songs));
          break;

        case ALL_TRACKS:
          this.setRepeatMode(Playlist.RepeatMode.OFF,
              this.getString(R.string.repeat_is_off));
          break;

        default:
          break;
      }
    }
  }

  private void playTrack(int position) {
    if (this.playlist != null) {
      // The index is set before the service gets the playlist, so the service receives it with the
      // chosen track current.
      this.playlist.setCurrentIndex(position);
    }

    PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
    AudioItem item = null;
    if (adapter != null) {
      // The item comes from the adapter; with no adapter or no item at that position, nothing is
      // sent to the service.
      item = adapter.getItem(position);
    }
    if (item != null && this.audioService != null) {
      this.audioService.setPlaylist(this.playlist);
      this.audioService.retryCount = 0;
      this.audioService.setAutoPlay(false);
      Intent intent = new Intent(this.audioService.getPlayAction(),
          null, this, this.audioService.getClass());
      intent.putExtra("com.mivorio.dev653890.app655689.extra.TRACK_INDEX", position);
      startService(intent);
      // Cleared so the next setTrackTitle looks the view up again.
      this.trackTitleText = null;
      // If not yet bound, the same PLAY intent is used to bind; onServiceConnected refreshes the
      // UI once it connects.
      if (!this.serviceBound) {
        this.bindPending = true;
        this.bindService(intent, this.serviceConnection, BIND_AUTO_CREATE);
        return;
      }
      this.updatePlayerUi();
    }
  }

  private void showRefreshAction() {
    // Expands the refresh item into its progress view when the menu exists; otherwise it records
    // the request for onCreateOptionsMenu to replay.
    if (this.refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
      this.startProgressWhenReady = false;
    } else {
      this.startProgressWhenReady = true;
    }
  }

  private void hideRefreshAction() {
    if (this.refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
    }
    this.startProgressWhenReady = false;
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);
    if (this.shareInMenu) {
      MenuItem menuItem = menu.findItem(R.id.share);
      if (menuItem != null) {
        menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        // Share is kept only when shareInMenu is set and is then forced into the action bar with
        // its icon.
        if (menuItem != null) {
          menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          menuItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }
    // The refresh item exists only for expandable playlists and is removed otherwise, so
    // showRefreshAction and hideRefreshAction see a null item.
    if (this.needRefreshAction) {
      this.refreshMenuItem = menu.findItem(R.id.refresh);
      if (this.startProgressWhenReady) {
        this.showRefreshAction();
      }
    } else {
      this.refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
    if (menuItem != null) {
      SubMenu shuffleMenu = menuItem.getSubMenu();
      if (shuffleMenu != null) {
        int shuffleResId;
        Playlist.ShuffleMode shuffleMode = this.getShuffleMode();

        // Marks the submenu entry that matches the current mode; the menu groups are expected to
        // be single-choice.
        if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
          shuffleResId = R.id.shuffle_mode_off;
        else
          shuffleResId = R.id.shuffle_mode_on;
        menuItem = shuffleMenu.findItem(shuffleResId);
        if (menuItem != null) {
          menuItem.setChecked(true);
        }
      }
    }

    menuItem = menu.findItem(R.id.repeat_mode);
    if (menuItem != null) {
      SubMenu repeatMenu = menuItem.getSubMenu();
      if (repeatMenu != null) {
        int repeatResId = R.id.repeat_mode_off;
        Playlist.RepeatMode repeatMode = this.getRepeatMode();
        switch (repeatMode) {
          case ALL_TRACKS:
            repeatResId = R.id.repeat_mode_all;
            break;
          case ONE_TRACK:
            repeatResId = R.id.repeat_mode_single;
            break;
          case OFF:
          default:
            repeatResId = R.id.repeat_mode_off;
            break;
        }
        menuItem = repeatMenu.findItem(repeatResId);
        if (menuItem != null) {
          menuItem.setChecked(true);
        }
      }
    }

    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean result = true;
    switch (item.getItemId()) {
      case R.id.share: {
        String content = "";
        // The service's current track is preferred. Otherwise the playlist's current item is used,
        // and finally the app name.
        if (audioService != null && audioService.isTrackLoaded()) {
          String title = audioService.getNowPlayingText();
          if (title != null && title.length() > 0 &&
              !title.equals(this.getString(R.string.no_track))) {
            content = this.getString(R.string.listening_to, title);
          }
          AudioItem audioItem = audioService.getCurrentItem();
          if (audioItem != null && audioItem.isShareableUrl()) {
            if (content.length() > 0) content = content + " ";
            content = content + audioItem.uri;
          }
        } else {
          if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
            content = this.describeItem(this.playlist.getCurrentItem());
          }
        }
        if (content.length() == 0) {
          content = this.getString(R.string.listening_to,
              AppUtils.getAppName(this, this.themeColor));
        }
        Intent i = new Intent(Intent.ACTION_SEND);
        i.setType("text/plain");
        i.putExtra(Intent.EXTRA_TEXT, content);
        startActivity(i);
      }
      break;

      case R.id.refresh: {
        // The scroll position is saved before the playlist is rebuilt, so the list can return to
        // it.
        this.saveListPosition();
        this.expandPlaylist();

        getEventName();
        this.getActivityTitleForAnalytics();
      }
      break;

      case R.id.stop: {
        if (audioService != null) {
          Intent intent = new Intent(this.audioService.getStopAction(),
              null, this, this.audioService.getClass());
          startService(intent);
        }
      }
      break;

      case R.id.shuffle_mode_off:
        // Menu choices pass no message, so no toast is shown.
        this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        result = super.onOptionsItemSelected(item);
        break;

      case R.id.shuffle_mode_on:
        this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        result = super.onOptionsItemSelected(item);
        break;

      case R.id.repeat_mode_off:
        // Menu repeat changes need a playlist; without one the item goes to the superclass
        // instead.
        if (this.playlist != null) {
          this.setRepeatMode(Playlist.RepeatMode.OFF, null);
        } else {
          result = super.onOptionsItemSelected(item);
        }
        break;

      case R.id.repeat_mode_single:
        if (this.playlist != null) {
          this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        } else {
          result = super.onOptionsItemSelected(item);
        }
        break;

      case R.id.repeat_mode_all:
        if (this.playlist != null) {
          this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        } else {
          result = super.onOptionsItemSelected(item);
        }
        break;

      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        break;

      default:
        result = super.onOptionsItemSelected(item);
        break;
    }
    return result;
  }

  private boolean isPlayingPlaylist() {
    // True only when the service is bound and holds a playlist that isSameAs this one; most
    // player-dependent code checks this.
    return
        (this.audioService != null &&
            this.playlist != null &&
            this.playlist.isSameAs(this.audioService.getPlaylist()));
  }

  private SharedPreferences getActivityPrefs() {
    // One named preferences file holds the shuffle and repeat modes, separate from getPreferences,
    // which holds the list position.
    return this.getSharedPreferences("com.mivorio.dev653890.app655689.AudioActivity", Context.MODE_PRIVATE);
  }

  /**
   * Applies the mode to the service and the playlist, updates the icon and stores the mode name.
   * commit writes synchronously on the UI thread. The toast shows only for a non-empty message.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String message) {
    if (this.audioService != null) {
      this.audioService.setRepeatMode(mode);
    }
    if (playlist != null) {
      playlist.repeatMode = mode;
    }
    this.updateRepeatIcon(mode);

    SharedPreferences prefs = this.getActivityPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }

    if (message != null && message.length() > 0) {
      this.showToast(message);
    }
  }

  /**
   * The activity's playlist is reshuffled. The service's playlist is shuffled separately only when
   * hasSameOrder reports that it differs from the one shuffled above.
   */
  private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
    // The activity's playlist is reshuffled on each switch to SHUFFLE, even if it was already
    // shuffled.
    if (this.playlist != null) {
      this.playlist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE) {
        this.playlist.shuffle();
      }
    }
    Playlist servicePlaylist = null;
    if (this.audioService != null) {
      servicePlaylist = this.audioService.getPlaylist();
    }
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE) {
        if (this.playlist == null || !servicePlaylist.hasSameOrder(this.playlist)) {
          servicePlaylist.shuffle();
        }
      }
    }
    this.updateShuffleIcon(mode);

    SharedPreferences prefs = this.getActivityPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", mode.name());
        editor.commit();
      }
    }

    if (message != null && message.length() > 0) {
      this.showToast(message);
    }
  }

  private Playlist.RepeatMode getRepeatMode() {
    // The saved lookup falls back to OFF, so it returns null only when getActivityPrefs returns
    // null; only then is the playlist's or the service's mode used.
    Playlist.RepeatMode desiredState = getSavedRepeatMode();
    if (desiredState == null) {
      if (this.playlist != null) {
        desiredState = this.playlist.repeatMode;
      } else {
        if (this.audioService != null) {
          desiredState = this.audioService.getRepeatMode();
        } else {
          desiredState = Playlist.RepeatMode.OFF;
        }
      }
    }
    return desiredState;
  }

  private Playlist.ShuffleMode getShuffleMode() {
    // Same order as getRepeatMode, with SEQUENTIAL as the stored default.
    Playlist.ShuffleMode desiredState = getSavedShuffleMode();
    if (desiredState == null) {
      if (this.playlist != null) {
        desiredState = this.playlist.shuffleMode;
      } else {
        if (this.audioService != null) {
          desiredState = this.audioService.getShuffleMode();
        } else {
          desiredState = Playlist.ShuffleMode.SEQUENTIAL;
        }
      }
    }
    return desiredState;
  }

  private Playlist.RepeatMode getSavedRepeatMode() {
    SharedPreferences prefs = this.getActivityPrefs();
    Playlist.RepeatMode desiredState = null;
    if (prefs != null) {
      // A stored name that is not a RepeatMode constant makes valueOf throw.
      desiredState = Playlist.RepeatMode.valueOf(prefs.
          getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }
    return desiredState;
  }

  private Playlist.ShuffleMode getSavedShuffleMode() {
    SharedPreferences prefs = this.getActivityPrefs();
    Playlist.ShuffleMode desiredState = null;
    if (prefs != null) {
      // Stored under PLAYLIST_MODE; a name that is not a ShuffleMode constant makes valueOf throw.
      desiredState = Playlist.ShuffleMode.valueOf(prefs.
          getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
    }
    return desiredState;
  }

  /**
   * Scrolls to the row saved by saveListPosition, or to row 0 when none was saved.
   */
  private void restoreListPosition() {
    int listIndex = 0;
    SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
    if (prefs != null) {
      listIndex = prefs.getInt("listIndex", 0);
      if (this.layoutManager != null) {
        this.layoutManager.scrollToPosition(listIndex);
      }
    }
  }

  private void saveListPosition() {
    if (this.layoutManager != null) {
      // Stores the first fully visible row, or 0 when none is fully visible, along with the
      // playlist's state name and current index.
      int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
      if (listIndex == RecyclerView.NO_POSITION) {
        listIndex = 0;
      }
      SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putInt("listIndex", listIndex);
          if (this.playlist != null) {
            editor.putString("playerState", this.playlist.state.name());
            editor.putInt("currentTrack", this.playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  private void showToast(String message) {
    if (message != null && message.length() > 0) {
      // One Toast is reused, so a new message replaces the one showing instead of queuing behind
      // it.
      if (this.toast == null) {
        this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (this.toast != null) {
        this.toast.setText(message);
        this.toast.show();
      }
    }
  }

  private void setTotalTime(String time) {
    if (totalTimeText == null) {
      totalTimeText = (TextView) findViewById(R.id.time_total);
    }
    if (totalTimeText != null) {
      totalTimeText.setText(time);
    }
  }

  private void setCurrentTime(String time) {
    if (this.currentTimeText == null) {
      this.currentTimeText = (TextView) this.findViewById(R.id.time_current);
    }
    if (this.currentTimeText != null) {
      this.currentTimeText.setText(time);
    }
  }

  /**
   * statusText is updated even when the view is missing, so the saved state and the comparisons
   * with no_track stay correct.
   */
  private void setTrackTitle(String title) {
    this.statusText = title;
    if (this.trackTitleText == null) {
      this.trackTitleText = (TextView) this.findViewById(R.id.track_title);
    }
    if (this.trackTitleText != null) {
      this.trackTitleText.setText(title);
    }
  }

  private void resetTimeBlink() {
    // Does nothing until currentTimeText has been found, because only then can it be made visible
    // again.
    if (this.blinker != null && this.currentTimeText != null) {
      this.blinker.stop();
      this.currentTimeText.setVisibility(View.VISIBLE);
    }
  }

  private boolean isCachedFileAvailable(String urlString) {
    // True only with a bound cache service, a non-empty URL and an existing file at the path the
    // service maps it to.
    return
        this.audioCacheService != null &&
            urlString != null && urlString.length() > 0 &&
            new File(this.audioCacheService.getItemFilePath(urlString)).exists();
  }

  private void updatePlayerUi() {
    // The seek bar is looked up on every call, because onStop sets the field to null.
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar == null) {
      return;
    }

    // Enabled only while the service plays this playlist; otherwise everything resets to the idle
    // state with the no_track title.
    if (this.audioService != null && this.isPlayingPlaylist()) {
      seekBar.setEnabled(true);
      if (audioService.isTrackLoaded()) {
        int duration = audioService.getDuration();
        // The seek bar's maximum is the duration, in the same units that getCurrentPosition and seekTo
        // use.
        seekBar.setMax(duration);
        // The service title is applied only when no title view was found yet or the title shows
        // no_track, so an error message stays visible.
        if (this.trackTitleText == null || this.statusText == null ||
            this.statusText.equals(this.getString(R.string.no_track))) {
          this.setTrackTitle(audioService.getNowPlayingText());
        }
        int position = audioService.getCurrentPosition();
        if (position != -1) {
          seekBar.setProgress(position);
          setCurrentTime(TimeFormat.format(position));
        } else {
          seekBar.setProgress(0);
          setCurrentTime("0:00");
        }
        duration = audioService.getDuration();
        if (duration != -1) {
          setTotalTime(TimeFormat.format(duration));
        } else {
          setTotalTime("0:00");
        }
        if (audioService.isPlaying()) {
          seekBar.postDelayed(progressUpdater, 1000L);
        }
      } else {
        seekBar.setProgress(0);
      }
      // A fresh listener is set on each refresh. Only user drags seek, and only while the service
      // plays this playlist.
      seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar sb, int progress, boolean fromTouch) {
          if (fromTouch && audioService != null) {
            if (isPlayingPlaylist()) {
              audioService.seekTo(progress);
            }
            setCurrentTime(TimeFormat.format(progress));
          }
        }

        @Override
        public void onStartTrackingTouch(SeekBar sb) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar sb) {
        }
      });
      // Play and pause visibility follow the service's isPlaying.
      setPlayPauseVisible(this.audioService.isPlaying());
    } else {
      seekBar.setEnabled(false);
      seekBar.setProgress(0);
      setPlayPauseVisible(false);
      setCurrentTime("0:00");
      setTotalTime("0:00");
      this.setTrackTitle(this.getString(R.string.no_track));
      this.resetTimeBlink();
      RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
      if (adapter != null) {
        adapter.notifyDataSetChanged();
      }
    }
  }

  /**
   * Asks the manager to load the saved file if it is no older than maxAge milliseconds; the result
   * arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
   */
  private void requestPlaylistLoad(long maxAge) {
    Intent intent = new Intent("com.mivorio.dev653890.app655689.Audio181433.PlaylistManager.action.LOAD", null,
        this, Audio181433_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev653890.app655689.PlaylistManager.extra.FILENAME", "Audio181433_playlist.json");
    intent.putExtra("com.mivorio.dev653890.app655689.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
    startService(intent);
  }

  private void savePlaylist() {
    Intent intent = new Intent("com.mivorio.dev653890.app655689.Audio181433.PlaylistManager.action.SAVE",
        null, this, Audio181433_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev653890.app655689.PlaylistManager.extra.FILENAME", "Audio181433_playlist.json");
    // The manager reads what to save from its static current playlist, so that slot is set before
    // the service starts.
    Audio181433_PlaylistManager.setCurrentPlaylist(this.playlist);
    startService(intent);
  }

  /**
   * The pause button shows only when playing is true and the service is on this playlist;
   * otherwise the play button shows. For example playing true with another playlist in the service
   * shows play.
   */
  private void setPlayPauseVisible(boolean playing) {
    int playPauseState;
    if (playing && this.isPlayingPlaylist()) {
      playPauseState = View.VISIBLE;
    } else {
      playPauseState = View.GONE;
    }
    if (this.playButton == null) this.playButton = (ImageButton) this.findViewById(R.id.play);
    if (this.playButton != null) {
      if (playPauseState == View.VISIBLE) {
        this.playButton.setVisibility(View.GONE);
      } else {
        this.playButton.setVisibility(View.VISIBLE);
      }
    }
    if (this.pauseButton == null) this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
    if (this.pauseButton != null) {
      if (playPauseState == View.VISIBLE) {
        this.pauseButton.setVisibility(View.VISIBLE);
      } else {
        this.pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * Any mode other than SHUFFLE is drawn as SEQUENTIAL, with the plain icon in the inactive tint.
   * SHUFFLE keeps the current image and takes the active tint.
   */
  private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
    ImageButton shuffleButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null) {
      switch (shuffleMode) {
        default:
        case SEQUENTIAL:
          shuffleButton.setImageDrawable(this.getResources().
              getDrawable(R.drawable.ic_shuffle_black_24dp));
          shuffleButton.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
          break;
        case SHUFFLE:
          shuffleButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  /**
   * OFF, and any unlisted mode, takes the plain icon with the inactive tint. ONE_TRACK takes the
   * repeat-one icon and ALL_TRACKS the plain icon, both with the active tint.
   */
  private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
    ImageView repeatButton = (ImageView) this.findViewById(R.id.indicator_repeat);
    if (repeatButton != null) {
      switch (repeatMode) {
        default:
        case OFF:
          repeatButton.setImageDrawable(this.getResources().
              getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatButton.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
          break;

        case ONE_TRACK:
          repeatButton.setImageDrawable(this.getResources().
              getDrawable(R.drawable.ic_repeat_one_black_24dp));
          repeatButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
          break;

        case ALL_TRACKS:
          repeatButton.setImageDrawable(this.getResources().
              getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
          repeatButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  /**
   * Keeps the player's track current in a newly loaded playlist. If the service's playlist
   * isSameAs the target but not isEqualTo this.playlist, the track is found in the target, first
   * by item and then by URI, and made current when found. The service state is then copied to the
   * target.
   */
  private void mergeServicePlaylist(Playlist targetPlaylist) {
    if (this.audioService == null || targetPlaylist == null) {
      return;
    }

    Playlist servicePlaylist = this.audioService.getPlaylist();
    if (servicePlaylist != null) {
      Playlist.syncShuffle();
      // Callers pass this.playlist as the target, so an equal service playlist leaves the current
      // index as it is and only the state is copied.
      if (!servicePlaylist.isEqualTo(this.playlist)) {
        if (!servicePlaylist.isSameAs(targetPlaylist)) {
          return;
        }
        // The service's own index is kept when its item matches the track being played; otherwise
        // the track is searched for in the target.
        int newIndex = servicePlaylist.getCurrentIndex();
        if (newIndex == -1 ||
            !AudioItem.sameTrack(servicePlaylist.
                    getItem(newIndex),
                this.audioService.getCurrentItem())) {
          //look for the track the player is on in the new playlist
          AudioItem currentItem = this.audioService.getCurrentItem();
          if (currentItem != null) {
            newIndex = targetPlaylist.indexOf(currentItem);
            if (newIndex == -1) {
              newIndex = targetPlaylist.indexOfUri(currentItem.uri);
            }
          } else {
            newIndex = -1;
          }
        }
        if (targetPlaylist.isValidIndex(newIndex)) {
          targetPlaylist.setCurrentIndex(newIndex);
        }
      }
      targetPlaylist.state = this.audioService.getState();
    }
    // Always runs when the service is present, so after a load or an expansion the service holds
    // the new playlist object, whatever handToPlayer decided.
    this.audioService.setPlaylist(targetPlaylist);
    this.audioService.retryCount = 0;
  }

  //brings the cache state of the playlist items in line with the cache and the player
  final class CacheSyncTask extends AsyncTask {
    /**
     * Every read in the task goes through this field, not through the enclosing instance.
     */
    Audio181433 activity;

    @Override
    protected final void onPostExecute(Object result) {
      // The adapter is redrawn only when the background pass changed an entry and the task was not
      // cancelled.
      Boolean changed = (Boolean) result;
      if (!isCancelled() && changed && activity.recyclerView != null) {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }

    @Override
    protected final Object doInBackground(Object[] params) {
      Playlist playlist = activity.playlist;
      boolean changed = false;
      if (playlist != null && activity.audioCacheService != null) {
        // Storage and download policy are read once per run and applied to every item.
        boolean storageAvailable = CachePolicy.isStorageReady();
        boolean downloadAllowed = CachePolicy.canDownload();
        if (activity.audioService != null) {
          boolean playingThis = activity.playlist.isSameAs(activity.audioService.getPlaylist());
          // When the service is on another playlist, AudioItem.empty() is passed to matches as the
          // current item.
          AudioItem currentItem = playingThis ? activity.audioService.getCurrentItem() : AudioItem.empty();
          int size = activity.playlist.size();
          changed = false;
          for (int i = 0; i < size && !isCancelled(); i++) {
            AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              String uri = item.uri;
              boolean isCurrent = item.matches(currentItem);
              if (activity.audioCacheService.hasItem(uri)) {
                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                if (cacheItem.cached) {
                  if (!(storageAvailable && activity.isCachedFileAvailable(uri))) {
                    activity.audioCacheService.setItemFlag(uri, false);
                    changed = true;
                  }
                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  if (storageAvailable && activity.isCachedFileAvailable(uri)) {
                    activity.audioCacheService.setItemFlag(uri, true);
                  } else {
                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                  }
                  changed = true;
                }
                CacheItem.CacheState status = cacheItem.state;
                // Queued items start downloading only when policy allows it and the item can be
                // downloaded at all.
                if (downloadAllowed && status == CacheItem.CacheState.QUEUED) {
                  if (item.isDownloadable() && !item.type.isLiveStream()) {
                    activity.audioCacheService.requestDownload(item.uri);
                  }
                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) &&
                    (!playingThis || !isCurrent)) {
                  activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                  changed = true;
                }
              }
              if (playingThis && isCurrent) {
                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming()) {
                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                  } else {
                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                  }
                } else {
                  // A current track that is neither playing nor paused is skipped without marking
                  // a change.
                  if (!activity.audioService.isPaused()) {
                    continue;
                  }
                  activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                }
                changed = true;
              }
            }
          }
        } else {
          // Without a service there is no player state, so only the cached flags are reconciled
          // with the files.
          int size = activity.playlist.size();
          changed = false;
          for (int i = 0; i < size && !isCancelled(); i++) {
            AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              String uri = item.uri;
              if (activity.audioCacheService.hasItem(uri)) {
                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                if (cacheItem.cached) {
                  if (storageAvailable && activity.isCachedFileAvailable(uri)) {
                    continue;
                  }
                  activity.audioCacheService.setItemFlag(uri, false);
                } else {
                  if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                    continue;
                  }
                  if (storageAvailable && activity.isCachedFileAvailable(uri)) {
                    activity.audioCacheService.setItemFlag(uri, true);
                  } else {
                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                  }
                }
                changed = true;
              }
            }
          }
        }
      } else if (activity.playlist != null) {
        AudioCacheService service = activity.audioCacheService;
      }
      return changed;
    }

    @Override
    protected final void onCancelled() {
    }
  }

}
