package com.mivorio.dev653890.app655689;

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
import android.media.RingtoneManager;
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

public class Audio181425 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	private static boolean initialState = true;
	/**
	 * One helper shared by every instance; isParentReachable passes it this activity and a fixed
	 * key string.
	 */
	private static MivorioActivity.ParentActivityHelper parentChecker = new MivorioActivity.ParentActivityHelper();

	private LocalBroadcastManager localBroadcastManager;
	// type of player used to display audio assets
	private PlayerType playerType = PlayerType.STREAM;

	/*
		serviceBound -- audioService bound to this activity
		bindRequested -- audioService bind has been requested and is waiting to connect
	*/
	private boolean serviceBound = false;
	private boolean bindRequested = false;

	private AudioService audioService;
	private boolean cacheBound;
	private AudioCacheService audioCacheService;

	private ServiceConnection playerConnection = new ServiceConnection() {
		// Takes the service out of the binder's serviceRef and then settles which Playlist object
		// both sides use. If the service already holds a non-empty playlist that isSameAs ours,
		// the activity adopts the service's instance so the current index and state shown in the
		// list are the service's. If the service holds none or an empty one, ours is handed over.
		// Pending auto-play runs only after that step, so playTrack sees the final playlist.
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;
			updatePlayerUi();

			// The activity may have been away while the service was paused, so the paused-time
			// blinking is restarted here.
			if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}

			if (playlist != null && audioService != null) {
				Playlist p = audioService.getPlaylist();
				if (p != null && p.size() != 0) {
					// Adopting the service's object means later index changes made on either side
					// are seen by both, and the adapter is rebound so rows show the service's
					// current track.
					if (playlist.isSameAs(p)) {
						playlist = p;
						audioService.retryCount = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(p);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					audioService.setAutoPlay(false);
				}
				// An explicit AutoPlayTrack index from the launch intent wins over the generic
				// pending flag. Both are reset after use so a later reconnect does not start
				// playback again; for example a launch with AutoPlayTrack 2 plays track 2 once and
				// sets autoPlayTrack back to -1.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}

			// Runs on every connection so the shuffle and repeat indicators match the modes the
			// service now reports.
			updateFromPlaylistState();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		// Takes the cache service from the binder, selects the shared cache file by name and only
		// then passes the activity-specific cache file name to mergeAndDelete, so the merge has a
		// selected cache to go into.
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;

			String cacheName = "audio_cache.dat";
			audioCacheService.selectCache(cacheName);
			cacheName = "Audio181425_cache.dat";
			audioCacheService.mergeAndDelete(cacheName);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			// cacheTask is dropped with the connection so nothing keeps listening to a cache
			// service that is gone.
			cacheTask = null;
		}
	};

	/**
	 * Holds the playlist rows; many methods cast its adapter to PlaylistAdapter or call
	 * notifyDataSetChanged on it, so it must be set in onCreate before any of them run.
	 */
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * True when the resource arrays describe a playlist the manager must expand; it selects the
	 * load, expand and save paths in onCreate, onRestart and onStop and is kept across
	 * re-creation.
	 */
	private boolean playlistExpandable;

	// keys for saving instance state
	private static final String AUDIO_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String AUDIO_LAST_BAD7_HTML = "LastBad7Html";
	/**
	 * Key for pendingTrack; the key is written only while a track-info fetch is in progress, so
	 * its presence on restore means a fetch was running.
	 */
	private static final String AUDIO_GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String AUDIO_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String AUDIO_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String AUDIO_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String AUDIO_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String AUDIO_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String AUDIO_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String AUDIO_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String AUDIO_STATUS_TEXT = "StatusText";
	private static final String AUDIO_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
	private static final String AUDIO_NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String AUDIO_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

	private MenuItem refreshItem;
	/**
	 * Set by showRefreshItem when the refresh menu item does not exist yet, so onCreateOptionsMenu
	 * can start the progress view once the menu is built.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it is true whenever the playlist
	 * is expandable.
	 */
	private boolean needRefreshAction;
	/**
	 * True from showTrackInfo until the info dialog is dismissed or cancelled; saved so a
	 * re-created activity knows the dialog was up.
	 */
	boolean showingTrackInfo;
	private boolean autoPlayPending;
	/**
	 * Set in {@link #onRetainCustomNonConfigurationInstance} to indicate that the activity will be reused immediately
	 * (e.g. for screen rotation). Cleared in {@link #onPause}.
	 */
	private boolean configChanging;

	private Audio181425.CacheSyncTask cacheSyncTask;
	private String statusText;

	/**
	 * Index of a track to play once both playlist and service are ready; -1 means no request.
	 */
	private int autoPlayTrack = -1;
	private int originalRotation = -1;
	private SeekBar seekBar;
	private TextView timeTotal;
	private TextView timeCurrent;
	private TextView trackTitle;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View trackInfoView;
	/**
	 * -1 marks the color as not yet read; onCreate fills it from the theme once.
	 */
	int defaultColor = -1;
	/**
	 * Vertical scroll offset of the track-info description, saved with the instance state and
	 * reapplied when the dialog is prepared.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose info the progress dialog is fetching; null when no fetch is running.
	 */
	AudioItem pendingTrack;
	/**
	 * The running metadata task, kept so it can be cancelled from onDestroy or when the progress
	 * dialog is cancelled.
	 */
	MetadataTask trackInfoTask;
	/**
	 * Holds the last live-stream URI whose metadata query failed; hasNewNowPlayingText compares
	 * against it so that address is not queried again. Being volatile, a write made on one thread
	 * is seen by the others.
	 */
	volatile String lastBad7Html;

	private Playlist playlist;
	private CacheStatusListener cacheTask;
	/**
	 * Ringtone type (1 ringtone, 2 notification, 3 alarm) and playlist index waiting for a
	 * permission result; both are -1 when nothing is pending. They carry the request across the
	 * permission dialog and the system settings screen.
	 */
	private int pendingRingtoneType = -1;
	private int pendingTrackIndex = -1;
	private Toast toast = null;
	private int toolbarColor;
	/**
	 * Tints for the control bar; applyToolbarColors overwrites both, and the secondary one marks
	 * an indicator whose mode is off.
	 */
	private int primaryColor = 0xDFFFFFFF;
	private int secondaryColor = 0xDFFFFFFF;

	/**
	 * Each flag controls whether the matching context-menu entry or the share option is offered.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareOptionEnabled = true;
	/**
	 * Next visibility the blink runnable applies; it flips on every tick.
	 */
	private boolean blinkOn = false;
	private final Handler handler = new Handler();

	// Toggles the visibility of the current time text while playback is paused
	private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			// The time label may not be looked up yet; in that case a tick changes nothing and
			// blinkOn does not flip.
			if (timeCurrent != null) {
				if (blinkOn) {
					timeCurrent.setVisibility(View.VISIBLE);
				} else {
					timeCurrent.setVisibility(View.INVISIBLE);
				}
				blinkOn = !blinkOn;
			}
		}
	});

	/**
	 * Reads the playback position once a second. It reposts itself only while the service is
	 * playing, so the loop ends by itself on pause or stop. A position of -1 means none is known;
	 * SeekBar clamps that to its minimum and the label shows 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int currentPosition = audioService.getCurrentPosition();
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						setCurrentTimeText(TimeFormat.format(currentPosition));
					} else {
						seekBar.setProgress(currentPosition);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(this, 1000);
					}
				}
			}
		}
	};

	// BroadcastReceivers
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Each receiver field is non-null only between onStart and onStop, which lets those methods
	 * register and unregister exactly once.
	 */
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	@Override
	protected boolean isParentReachable() {
		// Delegates to the shared helper with this activity and a fixed key.
		return parentChecker.isParentReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		// The parent activity class names come from a string array resource rather than from code.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio181425_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Order matters here: the controls stub is inflated before buttons are looked up, the
		// RecyclerView is set up before any playlist is assigned, and saved state is read before
		// deciding how the playlist is loaded.
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio181425_activity_title);

		// The stub is present only the first time; once inflated it is replaced in the layout, so
		// findViewById returns null and this block is skipped.
		ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.music_controls);
			// With View.NO_ID, the inflated root keeps the id from its own layout instead of
			// taking a new one.
			viewStub.setInflatedId(View.NO_ID);
			View result = viewStub.inflate();
			if (result == null) {
				viewStub.setVisibility(View.GONE);
			}
		}

		// Buttons are cached in fields so setPlayButtonsVisible and applyToolbarColors do not have
		// to search again; they may already be set if another path looked them up.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton prev = (ImageButton) findViewById(R.id.prev);
		if (prev != null) {
			prev.setOnClickListener(this);
		}
		ImageButton next = (ImageButton) findViewById(R.id.next);
		if (next != null) {
			next.setOnClickListener(this);
		}
		ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			shuffle.setOnClickListener(this);
		}
		ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			repeat.setOnClickListener(this);
		}

		// A RecyclerView with this id is required; later code calls methods on recyclerView
		// without null checks.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Get the default playlist text color.
		if (defaultColor == -1) {
			defaultColor = AppUtils.getThemeColor(this);
		}

		// startPlaying becomes true when a track-info fetch was in progress at save time, which
		// makes the playlist load immediately instead of only when stale.
		boolean startPlaying = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean(AUDIO_SHOWING_TRACK_INFO);
			lastBad7Html = savedInstanceState.getString(AUDIO_LAST_BAD7_HTML);
			pendingTrack = savedInstanceState.getParcelable(AUDIO_GETTING_TRACK_INFO);
			startPlaying = pendingTrack != null;
			trackInfoTitle = savedInstanceState.getString(AUDIO_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(AUDIO_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(AUDIO_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(AUDIO_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(AUDIO_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(AUDIO_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(AUDIO_TRACK_INFO_SCROLL_Y, 0);
			statusText = savedInstanceState.getString(AUDIO_STATUS_TEXT);
			// Only a saved non-null status is pushed back into the control bar; otherwise
			// updatePlayerUi sets the text later.
			if (statusText != null) {
				setStatusText(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean(AUDIO_START_PROGRESS_WHEN_READY);
			needRefreshAction = savedInstanceState.getBoolean(AUDIO_NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(AUDIO_PLAYLIST_IS_EXPANDABLE);
		}

		Intent intent = getIntent();
		if (intent != null) {
			// -1 when the launch intent carries no AutoPlayTrack extra.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;

		// When the manager is not already loading or expanding, this activity decides what to do;
		// otherwise it only restores flags and the progress indicator.
		if (!Audio181425_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio181425_track_types,
					R.array.Audio181425_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// Queue up a load of the expanded playlist. Load it immediately when the activity
				// was re-created while showing or fetching track info.
				long maxAge = 0; // load playlist immediately
				// With no dialog or fetch to restore, the saved playlist is reloaded only if older
				// than 24 hours: 1000 * 60 * 60 * 24 = 86,400,000 ms. Otherwise a max age of 0
				// loads it at once.
				if (!showingTrackInfo && !startPlaying) {
					maxAge = 1000L * 60L * 60L * 24L; // load playlists that are older than this
				}
				loadPlaylistWithMaxAge(maxAge);
			} else {
				// A non-expandable playlist is built on the spot from the files, titles,
				// descriptions and types arrays, in that order, and takes the saved shuffle and
				// repeat modes.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.id = "Audio181425/playlist_2";
				builder = builder.addTracks(this, R.array.Audio181425_track_files,
						R.array.Audio181425_track_titles,
						R.array.Audio181425_track_descriptions,
						R.array.Audio181425_track_types);
				builder.source = Playlist.PlaylistSource.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.ownerClassName = getClass().getName();

				playlist = builder.build();
				refreshPlaylistAdapter();
			}
		} else {
			// On a fresh start the expandable flag is computed again; after re-creation the value
			// restored from the bundle is kept.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio181425_track_types,
						R.array.Audio181425_track_files);
				needRefreshAction = playlistExpandable;
			}
			// This activity may be re-created during the load/expand playlist cycle. If so, ensure
			// that the refresh action is displayed.
			if (Audio181425_PlaylistManager.isExpanding(this)) {
				showRefreshItem();
			}
		}

		// Set the volume control stream type.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, layout);

		// The display rotation at creation time is stored in originalRotation.
		Display d = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (d != null) {
			originalRotation = d.getRotation();
		}
		// -1 asks for the tint to come from the toolbar theme, since no swatch has arrived yet.
		applyToolbarColors(-1);
	}

	/**
	 * Tints the music controls. A color of -1 takes the color from the toolbar theme.
	 */
	private void applyToolbarColors(int color) {
		// With -1, the control color of the toolbar theme becomes primary when that theme
		// resolves; if it does not, the previous primaryColor stays.
		if (color == -1) {
			int style = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (style != 0) {
				primaryColor = ThemeUtils.getControlColor(ThemeUtils.obtainThemeAttributes(this, style));
			}
		} else {
			primaryColor = color;
		}
		// Secondary starts equal to primary and, when the toolbar theme resolves, becomes the
		// theme's inactive shade of primary. Shuffle and repeat use it so an off mode looks dimmed
		// next to the play, pause and skip buttons.
		secondaryColor = primaryColor;
		int style = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (style != 0) {
			secondaryColor = ThemeUtils.getInactiveControlColor(ThemeUtils.obtainThemeAttributes(this, style), primaryColor);
		}

		// Set the toolbar text color primary/secondary
		ImageView view = (ImageView) findViewById(R.id.play);
		if (view != null) {
			view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		view = (ImageView) findViewById(R.id.pause);
		if (view != null) {
			view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(primaryColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(primaryColor);
		}
		view = (ImageView) findViewById(R.id.prev);
		if (view != null) {
			view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		view = (ImageView) findViewById(R.id.next);
		if (view != null) {
			view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		view = (ImageView) findViewById(R.id.indicator_shuffle);
		if (view != null) {
			view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		view = (ImageView) findViewById(R.id.indicator_repeat);
		if (view != null) {
			view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(primaryColor);
		}
	}

	/**
	 * Applies the toolbar swatch to the music controls.
	 * @param bg the background color, or -1 for none
	 * @param fg the color for text and icons
	 */
	@Override
	protected void onToolbarSwatchReady(int bg, int fg) {
		// A background of -1 leaves the control bar background alone; the foreground is always
		// applied, and a foreground of -1 falls back to the theme color inside applyToolbarColors.
		if (bg != -1) {
			toolbarColor = bg;
			LinearLayout workLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (workLayout != null) {
				workLayout.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColors(fg);
	}

	/**
	 * Lowercases the activity type name and appends a suffix: "Audio" gives "audio_event".
	 */
	private static String getEventName() {
		String activityTypeName = "Audio";
		return activityTypeName.toLowerCase() + "_event";
	}

	@Override
	public void onStart() {
		// The player type is re-read from preferences on each start, so a change made elsewhere
		// takes effect when the activity returns.
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// bindRequested stops a second bind while the first is still waiting to connect; onStop
		// clears both flags so the next start binds again.
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent intent = new Intent("com.mivorio.dev653890.app655689.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev653890.app655689.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		// Registration happens only when the field is null, and onStop nulls it after
		// unregistering, so each onStart registers each receiver once.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev653890.app655689.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev653890.app655689.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev653890.app655689.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev653890.app655689.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev653890.app655689.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev653890.app655689.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev653890.app655689.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev653890.app655689.Audio181425.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev653890.app655689.Audio181425.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev653890.app655689.Audio181425.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev653890.app655689.Audio181425.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev653890.app655689.Audio181425.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				localBroadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		// If audioService is still null this shows the idle state; the connection callback
		// refreshes the UI again once the service arrives.
		updatePlayerUi();
	}

	@Override
	protected void onRestart() {
		// Only expandable playlists need work on return. An EXPANDED status starts a new expansion
		// and skips the load; a SAVED status reloads the saved file if it is at least 24 hours
		// old; other statuses do nothing here.
		super.onRestart();

		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus playlistStatus = Audio181425_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (playlistStatus == PlaylistStatus.SAVED) {
				loadPlaylistWithMaxAge(1000L * 60L * 60L * 24L); // load the playlist if at least this old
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

		// The first fully visible row is stored on every pause so restoreListPosition can return
		// to it; configChanging is reset because the retained-instance call, if any, has already
		// happened.
		saveListPosition();
		configChanging = false;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, layout);
	}

	@Override
	public void onStop() {
		// Teardown mirrors onStart: save, stop background work and blinking, unbind, unregister,
		// then drop cached views.
		super.onStop();

		// Ensure the playlist gets saved
		if (playlistExpandable && !Audio181425_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		stopBlinking();

		// Both flags are reset so the next onStart binds again. A bind still pending is released
		// as well.
		if (serviceBound || bindRequested) {
			unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
		}

		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Nulling these makes setStatusText and updatePlayerUi look the views up again. A null
		// trackTitle also lets updatePlayerUi rewrite the status text from the service.
		trackTitle = null;
		seekBar = null;

		hideRefreshItem();
	}

	@Override
	public void onDestroy() {
		// Cancels an in-flight metadata fetch so its callback does not post dialog work into a
		// destroyed activity.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrack = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the activity is being re-created right away; onPause clears the flag.
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// pendingTrack is stored only when non-null, so getParcelable on restore returns null
		// exactly when no fetch was running.
		super.onSaveInstanceState(outState);
		if (pendingTrack != null) {
			outState.putParcelable(AUDIO_GETTING_TRACK_INFO, pendingTrack);
		}
		outState.putString(AUDIO_LAST_BAD7_HTML, lastBad7Html);

		outState.putBoolean(AUDIO_SHOWING_TRACK_INFO, showingTrackInfo);
		// The scroll offset is read from the live view only while the info dialog is showing;
		// otherwise the key is left out and restore falls back to 0.
		if (showingTrackInfo && trackInfoView != null) {
			View s = trackInfoView.findViewById(R.id.scrollview);
			if (s != null) {
				trackInfoScrollY = s.getScrollY();
				outState.putInt(AUDIO_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}
		outState.putString(AUDIO_TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(AUDIO_TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(AUDIO_TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(AUDIO_TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(AUDIO_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(AUDIO_TRACK_INFO_DESCRIPTION, trackInfoDescription);
		outState.putBoolean(AUDIO_START_PROGRESS_WHEN_READY, startProgressWhenReady);
		outState.putBoolean(AUDIO_NEED_REFRESH_ACTION, needRefreshAction);
		outState.putBoolean(AUDIO_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		outState.putString(AUDIO_STATUS_TEXT, statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Builds a playlist carrying only id, source and modes, with no tracks, and places it in the
	 * manager's current-playlist slot before starting the EXPAND request. The intent passes the
	 * four resource array ids, the file name and a save-after-expanding flag, and the refresh
	 * progress view is shown until PlaylistManagerReceiver hears PLAYLIST_EXPANDED or an expanding
	 * error.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev653890.app655689.Audio181425.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio181425_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.id = "Audio181425/playlist_2";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		Playlist nameOnly = builder.build();
		Audio181425_PlaylistManager.setCurrentPlaylist(nameOnly);
		intent.putExtra("com.mivorio.dev653890.app655689.PlaylistManager.extra.FILES_RES_ID", R.array.Audio181425_track_files);
		intent.putExtra("com.mivorio.dev653890.app655689.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio181425_track_titles);
		intent.putExtra("com.mivorio.dev653890.app655689.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio181425_track_descriptions);
		intent.putExtra("com.mivorio.dev653890.app655689.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio181425_track_types);
		intent.putExtra("com.mivorio.dev653890.app655689.PlaylistManager.extra.FILENAME", "Audio181425_playlist.json");
		intent.putExtra("com.mivorio.dev653890.app655689.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		showRefreshItem();
	}

	/**
	 * Creates the adapter on first use, with this activity as item-click and context-menu
	 * listener, or else swaps the playlist into the existing adapter. It then restores the saved
	 * scroll position and starts any pending auto-play.
	 */
	private void refreshPlaylistAdapter() {

		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			PlaylistAdapter adapter = new PlaylistAdapter(this,
					this, this, playlist, R.layout.audio_list_row_audio181425);
			recyclerView.setAdapter(adapter);
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreListPosition();

		// Start playing a requested track once the playlist is available.
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (autoPlayPending) {
				boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
					playTrack(0);
				}
			} else {
				// Nothing was requested, so the method ends before the flag reset below.
				return;
			}
			autoPlayPending = false;
		}

	}

	@Override
	public final void onItemClick(int position) {

		// Negative positions, such as a row with no adapter position, are ignored.
		if (position < 0) {
			return;
		}

		playTrack(position);

		getEventName();
		getActivityTitleForAnalytics();
	}


	/**
	 * The local current index changes first so the list can highlight the row even without a
	 * service. A play request is sent only when the adapter has an item at that index and the
	 * service is connected: the service gets this Playlist object, its retry count and auto-play
	 * are reset, and a play intent carries the index. If the service is not bound yet, the same
	 * intent is used to bind and the connection callback refreshes the UI.
	 */
	private void playTrack(int track) {
		if (playlist != null) {
			playlist.setCurrentIndex(track);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(track) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.retryCount = 0;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev653890.app655689.extra.TRACK_INDEX", track);
			startService(intent);

			// Cleared so the next updatePlayerUi rewrites the status text with the new track.
			trackTitle = null;

			if (!serviceBound) {
				bindRequested = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			updatePlayerUi();
		}
	}

	/**
	 * A named preferences file for shuffle and repeat modes, separate from the activity's own
	 * preferences that hold the list position.
	 */
	private SharedPreferences getAudioPreferences() {
		return getSharedPreferences("com.mivorio.dev653890.app655689.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Applies the mode to the service, the local playlist and the indicator, then stores its enum
	 * name under REPEAT_MODE with a synchronous commit. A null or empty message shows no toast,
	 * which is how the menu choices stay silent.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);
		SharedPreferences preferences = getAudioPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * SHUFFLE reorders the local playlist. The service's playlist is shuffled too, but only when
	 * its order differs from the local one or there is no local playlist, so a list already in the
	 * local order is not shuffled a second time. The mode is stored under PLAYLIST_MODE.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
				servicePlaylist.shuffle();
			}
		}
		updateShuffleIndicator(mode);
		SharedPreferences preferences = getAudioPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * The saved mode comes first. getSavedRepeatMode returns null only when no preferences object
	 * is available; otherwise it gives the stored mode or OFF, so the playlist, service and OFF
	 * fallbacks apply only in that case.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = getSavedRepeatMode();
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

	/**
	 * Same order as getRepeatMode: saved preference, then playlist, then service, then SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = getSavedShuffleMode();
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * valueOf throws IllegalArgumentException for a string that is not an enum name; the stored
	 * strings are written with mode.name(), so they match.
	 */
	private Playlist.RepeatMode getSavedRepeatMode() {
		SharedPreferences preferences = getAudioPreferences();
		return preferences != null ? Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
				: null;
	}

	private Playlist.ShuffleMode getSavedShuffleMode() {
		SharedPreferences preferences = getAudioPreferences();
		return preferences != null
				? Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
	}

	/**
	 * Scrolls to the row stored by saveListPosition in the activity's private preferences, or to
	 * row 0 when none was stored.
	 */
	private void restoreListPosition() {
		SharedPreferences p = getPreferences(MODE_PRIVATE);
		if (p != null) {
			int restore = p.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(restore);
			}
		}
	}

	/**
	 * findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, and that is
	 * stored as 0. The playlist state name and current index are stored alongside the list index
	 * in the same commit.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			int store = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (store == -1) store = 0;
			SharedPreferences p = getPreferences(MODE_PRIVATE);
			if (p != null) {
				SharedPreferences.Editor e = p.edit();
				if (e != null) {
					e.putInt("listIndex", store);
					if (playlist != null) {
						e.putString("playerState", playlist.state.name());
						e.putInt("currentTrack", playlist.getCurrentIndex());
					}
					e.commit();
				}
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The share item is forced into the action bar or removed; the refresh item is kept only
		// while a load or expansion may need its progress view.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		MenuItem item;

		if (shareOptionEnabled) {
			item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			// The playlist may be loading or expanding
			refreshItem = menu.findItem(R.id.refresh);
			// showRefreshItem may have run before the menu existed and left startProgressWhenReady
			// set; the progress view is started now that refreshItem is known.
			if (startProgressWhenReady) {
				showRefreshItem();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the submenu entries that match the current modes. Any shuffle mode other than
		// SEQUENTIAL marks "on", and a repeat mode the switch does not list falls back to "off".
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu sub = item.getSubMenu();
			if (sub != null) {
				Playlist.ShuffleMode mode = getShuffleMode();
				item = sub.findItem(mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu sub = item.getSubMenu();
			if (sub != null) {
				int id;
				Playlist.RepeatMode mode = getRepeatMode();
				switch (mode) {
					case OFF:
					default:
						id = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
				}
				item = sub.findItem(id);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// didSomething decides whether the item is passed to the superclass. The shuffle cases
		// leave it false, so those items reach super as well.
		boolean didSomething = false;
			switch (item.getItemId()) {
				case R.id.goto_current_track:
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					didSomething = true;
					break;
				case R.id.refresh:
					// The list position is saved before the expansion so restoreListPosition can
					// return to it once the new playlist arrives.
					saveListPosition();
					expandPlaylist();
					getEventName();
					getActivityTitleForAnalytics();
					didSomething = true;
					break;
				case R.id.repeat_mode_off:
					if (playlist != null) {
						setRepeatMode(Playlist.RepeatMode.OFF, null);
						didSomething = true;
					}
					break;
				case R.id.repeat_mode_single:
					if (playlist != null) {
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
						didSomething = true;
					}
					break;
				case R.id.repeat_mode_all:
					if (playlist != null) {
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
						didSomething = true;
					}
					break;
				case R.id.shuffle_mode_off:
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
					break;
				case R.id.shuffle_mode_on:
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
					break;
				case R.id.stop:
					if (audioService != null) {
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
					didSomething = true;
					break;
				case R.id.share:
					// The share text is built in order of preference: the service's now-playing
					// text plus the item URI when shareable, then the local current item, then a
					// line naming the app.
					String listeningText = "";
					if (audioService != null && audioService.isTrackLoaded()) {
						String trackTitle = audioService.getNowPlayingText();
						if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
							listeningText = getString(R.string.listening_to, trackTitle);
						}
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null && currentItem.isShareableUrl()) {
							if (listeningText.length() > 0) {
								listeningText = listeningText + " ";
							}
							listeningText = listeningText + currentItem.uri;
						}
					} else if (playlist != null && playlist.getCurrentIndex() != -1) {
						listeningText = getNowPlayingText(playlist.getCurrentItem());
					}
					if (listeningText.length() == 0) {
						listeningText = getString(R.string.listening_to, AppUtils.getAppName(this, defaultColor));
					}

					Intent intent = new Intent(Intent.ACTION_SEND);
					intent.setType("text/plain");
					intent.putExtra(Intent.EXTRA_TEXT, listeningText);
					startActivity(intent);

					didSomething = true;
					break;
				default:
					break;
			}
			return didSomething || super.onOptionsItemSelected(item);
	}

	/**
	 * The gate used by the receivers and the UI: the service counts as playing this list only when
	 * its playlist isSameAs the local one.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Builds the context menu for a playlist entry: track info, 'set as' ringtone, notification
	 * or alarm sound, and share.
	 *
	 * @param id  playlist index
	 */
	@Override
	public final void populateContextMenu(ContextMenu menu, int id) {
		// Each item added here uses the playlist index as its item id, so onContextItemSelected
		// can find the track; the group id picks the action (6 info, 1 ringtone, 2 notification, 3
		// alarm, 4 share).
		if (playlist == null || !playlist.isValidIndex(id)) {
			return;
		}
		AudioItem item = playlist.getItem(id);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(6, id, 0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		// The ringtone entry is offered only on devices that report a phone type.
		if (ringtoneMenuEnabled && hasTelephony()) {
			menu.add(1, id, 0, R.string.audio_context_menu_ringtone);
		}
		if (notificationMenuEnabled) {
			menu.add(2, id, 0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmMenuEnabled) {
			menu.add(3, id, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (shareMenuEnabled) {
			menu.add(4, id, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the playlist index; an id of -1 belongs to some other menu and goes
		// straight to the superclass.
		int id = item.getItemId();
		if (id == -1) {
			return super.onContextItemSelected(item);
		}
		int groupId = item.getGroupId();
		switch (groupId) {
			case 6: // Track info
				// Stores the track and shows the progress dialog; onPrepareDialog for dialog 3
				// starts the actual fetch using pendingTrack.
				if (playlist != null) {
					AudioItem contextItem = playlist.getItem(id);
					if (contextItem != null) {
						pendingTrack = contextItem;
						showDialog(3);
					}
				}
				break;
			case 1:	// Set as ringtone
				if (ringtoneMenuEnabled) {
					// Each ringtone-type case needs the system write-settings permission first;
					// without it the user is sent to the settings screen and the request resumes
					// in onActivityResult with code 50.
					if (canWriteSettings()) {
						requestRingtoneSetting(1, id);
					} else {
						requestWriteSettingsAndSet(1, id);
					}
				}
				break;
			case 2: // Set as notification sound
				if (notificationMenuEnabled) {
					if (canWriteSettings()) {
						requestRingtoneSetting(2, id);
					} else {
						requestWriteSettingsAndSet(2, id);
					}
				}
				break;
			case 3: // Set as alarm sound
				if (alarmMenuEnabled) {
					if (canWriteSettings()) {
						requestRingtoneSetting(3, id);
					} else {
						requestWriteSettingsAndSet(3, id);
					}
				}
				break;
			case 4: // Share
				if (shareMenuEnabled) {
					Intent intent = null;
					if (playlist != null) {
						AudioItem contextItem = playlist.getItem(id);
						if (contextItem != null) {
							String nowPlaying = getNowPlayingText(contextItem);
							if (nowPlaying.length() == 0) {
								nowPlaying = getString(R.string.listening_to, AppUtils.getAppName(this, defaultColor));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			case 11: // download to the cache and play
				// Downloads the track to the cache and plays it afterwards. The play intent is
				// wrapped in a PendingIntent along with a second PendingIntent that loads the
				// saved playlist, so the service can start playback after the download. Each
				// PendingIntent gets a fresh request code from IdGenerator so one does not replace
				// the other, since PendingIntents whose intents differ only in extras are
				// otherwise matched.
				if (playlist != null) {
					AudioItem contextItem = playlist.getItem(id);
					if (contextItem != null && contextItem.isDownloadable() && !contextItem.type.isLiveStream()) {
						int requestCode = IdGenerator.next();
						Playlist list = playlist;
						String title = contextItem.title;
						Intent intent = new Intent("com.mivorio.dev653890.app655689.audio.action.PLAY", null, this, AudioService.class);
						intent.putExtra("com.mivorio.dev653890.app655689.extra.TRACK_INDEX", id);
						intent.putExtra("com.mivorio.dev653890.app655689.extra.PLAYER_TYPE", 0);
						if (list != null) {
							intent.putExtra("com.mivorio.dev653890.app655689.extra.PLAYLIST_ID", list.id);
						}
						intent.putExtra("com.mivorio.dev653890.app655689.extra.PLAYLIST_MANAGER_PREFIX", Audio181425_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							intent.putExtra("com.mivorio.dev653890.app655689.extra.TITLE", title);
						}
						Intent getPlaylistIntent = Audio181425_PlaylistManager.createLoadIntent(this, "Audio181425_playlist.json");
						intent.putExtra("com.mivorio.dev653890.app655689.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.next(), getPlaylistIntent, 0));
						PendingIntent autoPlay = PendingIntent.getService(this, requestCode, intent, 0);
						if (autoPlay != null) {
							// When the cache service is bound it is called directly; otherwise an
							// equivalent DOWNLOAD intent starts it with the same URI and auto-play
							// intent.
							if (audioCacheService != null) {
								audioCacheService.startDownload(contextItem.uri, false, true, autoPlay);
							} else {
								Intent downloadIntent = new Intent("com.mivorio.dev653890.app655689.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.mivorio.dev653890.app655689.extra.FROM_URI", contextItem.uri);
								downloadIntent.putExtra("com.mivorio.dev653890.app655689.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.mivorio.dev653890.app655689.extra.AUTOPLAY_INTENT", autoPlay);
								startService(downloadIntent);
							}
							getEventName();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			case 12: // cache
				// Queues the track for caching with auto-play off; live streams and
				// non-downloadable items are skipped.
				if (playlist != null) {
					AudioItem contextItem = playlist.getItem(id);
					if (contextItem != null && contextItem.isDownloadable() && !contextItem.type.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.requestDownload(contextItem.uri);
						} else {
							Intent intent = new Intent("com.mivorio.dev653890.app655689.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev653890.app655689.extra.FROM_URI", contextItem.uri);
							intent.putExtra("com.mivorio.dev653890.app655689.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;
			case 13: // cancel caching
				// Cancelling needs the bound cache service; without it nothing happens.
				if (playlist != null && audioCacheService != null) {
					AudioItem contextItem = playlist.getItem(id);
					if (contextItem != null) {
						audioCacheService.cancelDownload(contextItem.uri);
					}
				}
				break;
			case 14: // play
				playTrack(id);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			case 15: // auto play
				playTrack(id);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			case 16: // pause
				// Pause and stop act only when the chosen row is the current track of the playlist
				// the service is playing, so another list's audio is not touched.
				if (audioService != null && playlist != null) {
					boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
					if (samePlaylist && playlist.isCurrentIndex(id)) {
						audioService.retryCount = 0;
						audioService.setAutoPlay(false);
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			case 17: // stop
				if (audioService != null && playlist != null) {
					boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
					if (samePlaylist && playlist.isCurrentIndex(id)) {
						audioService.retryCount = 0;
						audioService.setAutoPlay(false);
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			case 18: // reset progress
				// For the current track of the playing list, playback seeks to 0 and the stored
				// progress is cleared; for any other track only the cached progress is cleared,
				// which needs the cache service. The list is redrawn only when something changed.
				if (audioService != null && playlist != null) {
					boolean changed = false;
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
						audioService.retryCount = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setItemProgress(playlist.getUriAt(id), 0);
						}
						changed = true;
					} else if (audioCacheService != null) {
						audioCacheService.setItemProgress(playlist.getUriAt(id), 0);
						changed = true;
					}
					if (changed) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case 19: // delete cached file
				if (playlist != null) {
					AudioItem contextItem = playlist.getItem(id);
					if (contextItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCachedFile(contextItem.uri);
						} else {
							Intent intent = new Intent("com.mivorio.dev653890.app655689.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev653890.app655689.extra.FROM_URI", contextItem.uri);
							startService(intent);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}

	/**
	 * The pending type and index are stored first so the permission callbacks can find them. The
	 * request code passed to requestPermissions is the type itself (1, 2 or 3), which
	 * onRequestPermissionsResult switches on. With the permission already granted the type maps
	 * straight to a RingtoneManager type, for example 2 to TYPE_NOTIFICATION, and the pending
	 * values are cleared.
	 */
	private void requestRingtoneSetting(int type, int trackIndex) {
		pendingRingtoneType = type;
		pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio181425.this,
										new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingRingtoneType);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								Audio181425.this.pendingRingtoneType = -1;
								Audio181425.this.pendingTrackIndex = -1;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						Audio181425.this.pendingRingtoneType = -1;
						Audio181425.this.pendingTrackIndex = -1;
					}
				});
			} else {
				// No explanation needed; request the permission
				ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, type);
			}
		} else {
			switch (type) {
				case 1:
					setAudioAsType(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAudioAsType(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAudioAsType(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingRingtoneType = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Both buttons share one click listener, which tells them apart by the which argument;
	 * cancelling through back or outside touch goes to the separate cancel listener.
	 */
	private void showConfirmDialog(String text, DialogInterface.OnClickListener onClickListener,
			DialogInterface.OnCancelListener onCancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(text)
			.setPositiveButton(android.R.string.ok, onClickListener)
			.setNegativeButton(android.R.string.cancel, onClickListener)
			.setOnCancelListener(onCancelListener)
			.create()
			.show();
	}

	/** Test if this application currently has permission to modify system settings. */
	private boolean canWriteSettings() {
		// Below API 23 there is no runtime check for this permission, so the answer is always true
		// there.
		return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Request codes 1 to 3 are the ringtone types from requestRingtoneSetting. The pending
		// values are cleared after every result, granted or not, so a later grant cannot act on a
		// stale request.
		switch (requestCode) {
			case 1:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAudioAsType(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAudioAsType(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAudioAsType(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRingtoneType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Keeps the pending request, then asks the user before opening the system write-settings
	 * screen for this package with request code 50. Declining or cancelling clears the pending
	 * values.
	 */
	private void requestWriteSettingsAndSet(int type, int trackIndex) {
		pendingRingtoneType = type;
		pendingTrackIndex = trackIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						// request the write settings permission. The result is
						// received in #onActivityResult.
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev653890.app655689"));
						Audio181425.this.startActivityForResult(intent, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						Audio181425.this.pendingRingtoneType = -1;
						Audio181425.this.pendingTrackIndex = -1;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				Audio181425.this.pendingRingtoneType = -1;
				Audio181425.this.pendingTrackIndex = -1;
			}
		});
	}

	/**
	 * Clears the task and pendingTrack at once, then posts the dialog work to the handler, which
	 * was created with the activity on the main thread, so views and dialogs are touched there
	 * whatever thread calls this.
	 */
	private void showTrackInfo(final AudioItem item, final StreamInfo info) {
		trackInfoTask = null;
		pendingTrack = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					// Remove the progress dialog before showing the track info
					removeDialog(3);
					if (info != null && info != StreamInfo.empty()) {
						String lineSep = System.getProperty("line.separator");
						String infoText = "";
						// When the stream reports a song, the title becomes the item title, two
						// line separators and the song title; an item titled "Radio" playing
						// "Song" gives "Radio", a blank line, then "Song".
						if (info.getSongTitle().length() > 0) {
							infoText = info.getSongTitle();
							trackInfoTitle = item.title + lineSep + lineSep + infoText;
						} else {
							trackInfoTitle = item.title;
						}
						// A non-zero status counts as online. The block then lists current and
						// unique listeners, peak, maximum and bitrate, one per line, with no
						// separator after the last.
						infoText = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
						trackInfoShoutcast = infoText + lineSep;
						infoText = getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
						trackInfoShoutcast += infoText + lineSep;
						infoText = getString(R.string.metadata_peak_listeners, info.peakListeners);
						trackInfoShoutcast += infoText + lineSep;
						infoText = getString(R.string.metadata_max_listeners, info.maxListeners);
						trackInfoShoutcast += infoText + lineSep;
						infoText = getString(R.string.metadata_bitrate, info.bitrate);
						trackInfoShoutcast += infoText;
					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					// The scroll offset is reset because this is new content; only a restore after
					// re-creation brings back an older offset.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					hasNewNowPlayingText(item.uri);
				}
			});
		}
	}

	/**
	 * Compares 'url' with the last stored value.
	 *
	 * @param url the value to compare
	 * @return true if this is a new value
	 */
	private boolean hasNewNowPlayingText(String url) {
		// Returns false for a null URL or for the last URL that failed; for example, after a
		// failed query of one stream address, asking about that same address again returns false.
		return url != null && !url.equals(lastBad7Html);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			// The inflated view is kept in trackInfoView because onPrepareDialog fills it and
			// onSaveInstanceState reads its scroll offset. Both dismissal paths clear
			// showingTrackInfo.
			case 2:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				}).create();
				break;
			case 3:
				ProgressDialog progress = new ProgressDialog(this);
				dialog = progress;
				String message = getString(R.string.getting_track_info);
				progress.setMessage(message);
				progress.setIndeterminate(true);
				// Cancelling aborts the fetch and removes the dialog so the next showDialog(3)
				// creates a fresh one.
				progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrack = null;
							removeDialog(3);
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
	protected void onPrepareDialog(int dlgId, Dialog dialog) {
		super.onPrepareDialog(dlgId, dialog);
		if (dlgId == 2) {
			// Each section's heading, divider and text are shown only when its string is non-empty
			// and hidden with GONE otherwise, so empty fields leave no gaps.
			if (showingTrackInfo && trackInfoView != null) {
				TextView view = (TextView) trackInfoView.findViewById(R.id.title_text);
				View child;
				View line;
				TextView text;
				if (view != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						view.setText(trackInfoTitle);
					} else {
						view.setText(getString(R.string.track_has_no_title));
					}
				}
				child = trackInfoView.findViewById(R.id.artist_heading);
				line = trackInfoView.findViewById(R.id.artist_line);
				text = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (child != null) {
						child.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoArtist);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (child != null) {
						child.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
				child = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				text = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (child != null) {
						child.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoAlbum);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (child != null) {
						child.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
				child = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				text = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (child != null) {
						child.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoYear);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (child != null) {
						child.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
				child = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (child != null) {
						child.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoShoutcast);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (child != null) {
						child.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
				child = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				text = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (child != null) {
						child.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoDescription);
						text.setVisibility(View.VISIBLE);
						final ScrollView s = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (s != null) {
							// The scroll is posted so it runs after the text is laid out;
							// scrolling earlier would be clamped against the old content height.
							s.post(new Runnable() {
								@Override
								public void run() {
									s.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (child != null) {
						child.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
			}
		} else if (dlgId == 3) {
			// Chooses the fetch by source. Live streams query Shoutcast metadata, assets are read
			// through an AssetFileDescriptor, and everything else goes through HttpMetadataTask.
			// Each listener ends in showTrackInfo.
			final AudioItem item = pendingTrack;
			if (item != null) {
				if (item.type.isLiveStream()) {
					// A live stream whose address has not failed before is queried with
					// StreamInfoTask; one that failed before skips the query and shows empty info
					// at once.
					if (hasNewNowPlayingText(item.uri)) {
						pendingTrack = item;
						ItemCallback listener = new ItemCallback() {
							@Override
							public void onInfoReady(AudioItem infoItem, StreamInfo info) {
								showTrackInfo(item, info);
							}
							@Override
							public void onInfoFailed() {
								// The failed address is not queried again (see hasNewNowPlayingText).
								lastBad7Html = item.uri;
								showTrackInfo(item, StreamInfo.empty());
							}
						};
						StreamInfoTask task = new StreamInfoTask(listener);
						trackInfoTask = task;
						task.execute(new String[] { item.uri });
						return;
					}
					showTrackInfo(item, StreamInfo.empty());
					return;
				}
				// Non-stream items share one listener that turns failure into empty info; only the
				// live-stream listener records a failed address.
				pendingTrack = item;
				ItemCallback listener = new ItemCallback() {
					@Override
					public void onInfoReady(AudioItem infoItem, StreamInfo info) {
						showTrackInfo(item, info);
					}
					@Override
					public void onInfoFailed() {
						showTrackInfo(item, StreamInfo.empty());
					}
				};
				if (item.isAsset()) {
					AssetTask assetTask = new AssetTask(listener);
					trackInfoTask = assetTask;
					try {
						String uri = item.uri;
						// Assets are opened relative to the playlist folder when it is non-empty;
						// with no folder the URI is used as the asset path as is.
						String folder = playlist != null ? playlist.folder : null;
						String localPath = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
						assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(localPath) });
						return;
					} catch (IOException e) {
						e.printStackTrace();
						trackInfoTask = null;
						pendingTrack = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									showTrackInfo(item, StreamInfo.empty());
								}
							});
						}
						return;
					}
				}
				HttpMetadataTask remoteTask = new HttpMetadataTask(listener);
				trackInfoTask = remoteTask;
				remoteTask.execute(new String[] { item.uri });
				return;
			}
			// Without a pending track there is nothing to fetch, so the progress dialog is
			// removed.
			if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						removeDialog(3);
					}
				});
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The settings screen returns no grant result, so canWriteSettings is checked again. If
		// granted, the pending request continues into the storage-permission step; if not, it is
		// dropped.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
					requestRingtoneSetting(pendingRingtoneType, pendingTrackIndex);
				}
			} else {
				pendingRingtoneType = -1;
				pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * A missing TelephonyManager counts as telephony being present; only a reported
	 * PHONE_TYPE_NONE counts as absent.
	 */
	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// Tablets and Chromebooks return PHONE_TYPE_NONE
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Checks in order: external storage mounted, a playlist, a valid index, not a live stream, and
	 * telephony when the type is ringtone. Each failure shows its own toast and stops. On success
	 * SetRingtoneService receives the item, the playlist folder and the RingtoneManager type.
	 */
	private void setAudioAsType(int trackIndex, int type) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item;
				if (playlist.isValidIndex(trackIndex)) {
					item = playlist.getItem(trackIndex);
				} else {
					item = null;
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
						return;
					}
					if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.mivorio.dev653890.app655689.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.mivorio.dev653890.app655689.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.mivorio.dev653890.app655689.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
					return;
				}
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
	}

	/**
	 * TYPE_ALARM is handled before the switch; the switch covers ringtone and notification and
	 * throws for any other value, so only those three types may be passed.
	 */
	private String getRingtoneTypeName(int type) {
		if (type != RingtoneManager.TYPE_ALARM) {
			switch (type) {
				case RingtoneManager.TYPE_RINGTONE:
					return getString(R.string.ringtone);
				case RingtoneManager.TYPE_NOTIFICATION:
					return getString(R.string.notification_sound);
				default:
					throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
			}
		}
		return getString(R.string.alarm_sound);
	}

	private static boolean isExternalStorageMounted() {
		// "mounted" is the value of Environment.MEDIA_MOUNTED, so this is true only when external
		// storage is mounted read-write.
		return "mounted".equals(Environment.getExternalStorageState());
	}

	/**
	 * Receives the AudioService's local broadcasts. Every broadcast is ignored unless the service
	 * is playing this activity's playlist, so another list's playback never changes this screen.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingThisPlaylist()) {
				return;
			}
			if ("com.mivorio.dev653890.app655689.broadcast.STATE_CHANGED".equals(action)) {
				String s = intent.getStringExtra("com.mivorio.dev653890.app655689.extra.STATE");
				intent.getIntExtra("com.mivorio.dev653890.app655689.extra.PLAYER_TYPE", 0);
				// The state arrives as an enum name and is parsed with valueOf. Preparing shows
				// the pause button and resets time to 0:00, Playing refreshes the whole bar,
				// Paused shows play and starts blinking, and Stopped clears the seek bar and
				// status.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(s);
				switch (state) {
					case Preparing:
						if (audioService != null) {
							setStatusText(audioService.getNowPlayingText());
						}
						setPlayButtonsVisible(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					case Playing:
						updatePlayerUi();
						setPlayButtonsVisible(true);
						stopBlinking();
						break;
					case Paused:
						setPlayButtonsVisible(false);
						startBlinking();
						break;
					case Stopped:
						resetSeekBar();
						setPlayButtonsVisible(false);
						stopBlinking();
						// The status is blanked on stop unless it already reads the no-track text.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setStatusText("");
						}
						break;
					default:
						break;
				}
				// Every state change redraws the list so row indicators follow the playback state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev653890.app655689.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra("com.mivorio.dev653890.app655689.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormat.format(seekPosition));
				}
			} else if ("com.mivorio.dev653890.app655689.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String s = intent.getStringExtra("com.mivorio.dev653890.app655689.extra.NOW_PLAYING_TEXT");
				// An empty text becomes the no-track string. When the service is stopped and the
				// status already shows something other than no-track, the text is blanked instead,
				// matching the Stopped handling above.
				if (s == null || s.length() == 0) {
					s = getString(R.string.no_track);
				} else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
					s = "";
				}
				setStatusText(s);
			} else if ("com.mivorio.dev653890.app655689.broadcast.TRACK_CHANGED".equals(action)) {
				// nothing to do
			} else if ("com.mivorio.dev653890.app655689.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.mivorio.dev653890.app655689.extra.ERROR_MESSAGE");
				if (message != null) {
					setStatusText(message);
				}
			}
		}

	}

	/**
	 * Listens for the ringtone service's success and error broadcasts; neither changes the UI.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev653890.app655689.SetRingtoneService.RINGTONE_SET".equals(action)) {
				// nothing to do
			} else if ("com.mivorio.dev653890.app655689.SetRingtoneService.ERROR".equals(action)) {
				// nothing to do
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Asks the manager to load the saved playlist file if it is older than the given age; replies
	 * are handled in PlaylistManagerReceiver, where PLAYLIST_NOT_LOADED leads to an expansion.
	 */
	private void loadPlaylistWithMaxAge(long maxAgeMillisecs) {
		Intent intent = new Intent("com.mivorio.dev653890.app655689.Audio181425.PlaylistManager.action.LOAD", null, this, Audio181425_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev653890.app655689.PlaylistManager.extra.FILENAME", "Audio181425_playlist.json");
		// A maximum age of 0 means that the playlist will always be loaded if it exists.
		intent.putExtra("com.mivorio.dev653890.app655689.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
		startService(intent);
	}

	/**
	 * Handles the manager's replies. A loaded or expanded playlist replaces the local one, keeps
	 * the current shuffle and repeat modes and is passed to the service; a failed load starts an
	 * expansion; an expansion error stops the refresh progress view.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev653890.app655689.Audio181425.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist field is replaced, so it compares with the old
				// playlist: the service is updated only if it had no playlist or was playing the
				// previous version of this one.
				boolean shouldUpdateService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				// Modes are read before the swap so the user's current settings carry over onto
				// the loaded playlist.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist p = Audio181425_PlaylistManager.getCurrentPlaylist();
				if (p != null) {
					playlist = p;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					setPlaylistFromManager(playlist);
					refreshPlaylistAdapter();
					updateFromPlaylistState();
					// A loaded playlist is saved again right away; the expanded path below does
					// not save, because the expand request asked the manager to save after
					// expanding.
					savePlaylist();
					if (shouldUpdateService) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
					updatePlayerUi();
					if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
			} else if ("com.mivorio.dev653890.app655689.Audio181425.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.mivorio.dev653890.app655689.Audio181425.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean shouldUpdateService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist p = Audio181425_PlaylistManager.getCurrentPlaylist();
				if (p != null) {
					playlist = p;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					setPlaylistFromManager(playlist);
					refreshPlaylistAdapter();
					updateFromPlaylistState();
					if (shouldUpdateService) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
				}
				hideRefreshItem();
			} else if ("com.mivorio.dev653890.app655689.Audio181425.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev653890.app655689.Audio181425.PlaylistManager.broadcast.ERROR".equals(action)) {
				String errorString = intent.getStringExtra("com.mivorio.dev653890.app655689.PlaylistManager.extra.STATUS");
				if (errorString != null) {
					PlaylistStatus error = PlaylistStatus.valueOf(errorString);
					switch (error) {
						case ERROR_SAVING:
							return;
						case ERROR_LOADING:
							return;
						case ERROR_EXPANDING:
							hideRefreshItem();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * No playlist travels in the intent; it is placed in the manager's current-playlist slot
	 * before the SAVE request starts.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev653890.app655689.Audio181425.PlaylistManager.action.SAVE", null, this, Audio181425_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev653890.app655689.PlaylistManager.extra.FILENAME", "Audio181425_playlist.json");
		Audio181425_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Hands the given playlist to the audio service, keeping the current track and player state
	 * when the service is already playing the same playlist.
	 */
	private void setPlaylistFromManager(Playlist newPlaylist) {
		// Callers pass the playlist field itself, so the isEqualTo check compares the service's
		// list with the new one. A different list that is not isSameAs means the service is busy
		// with another playlist and is left alone. For the same list with changed contents the
		// current track carries over: the service's index if it still names the playing item,
		// otherwise the playing item looked up in the new list by item and then by URI. For
		// example, if the playing track moved from index 4 to 6, the new list's index becomes 6.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.syncShuffle();
				if (!servicePlaylist.isEqualTo(playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.sameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem current = audioService.getCurrentItem();
						if (current != null) {
							index = newPlaylist.indexOf(current);
							if (index == -1) {
								index = newPlaylist.indexOfUri(current.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new playlist takes the service's playback state before the service receives
				// it.
				newPlaylist.state = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.retryCount = 0;
		}
	}

	private void updateFromPlaylistState() {
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	/**
	 * The seek bar is looked up again on every call because onStop clears it. It is enabled only
	 * while the service plays this playlist; its maximum is the track duration and -1 positions
	 * show as 0. The progress loop is started when playing, and user drags seek only when this
	 * playlist is the one playing.
	 */
	private void updatePlayerUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.isTrackLoaded()) {
					seekBar.setMax(audioService.getDuration());
					// The status is rewritten from the service when the title view was reset, no
					// status exists yet, or it still reads no-track.
					if (trackTitle == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setStatusText(audioService.getNowPlayingText());
					}
					int progress = audioService.getCurrentPosition();
					if (progress != -1) {
						seekBar.setProgress(progress);
						setCurrentTimeText(TimeFormat.format(progress));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					progress = audioService.getDuration();
					if (progress != -1) {
						setTotalTimeText(TimeFormat.format(progress));
					} else {
						setTotalTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingThisPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormat.format(progress));
						}
					}
				});
				setPlayButtonsVisible(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				setPlayButtonsVisible(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setStatusText(getString(R.string.no_track));
				stopBlinking();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Title first, then whatever of album, artist and year exist in parentheses, then the URI when
	 * shareable, all wrapped in the listening_to string. A title "Song" with album "A" and year
	 * "1999" gives "Song (A, 1999)"; an item with no title falls back to its URI.
	 */
	private String getNowPlayingText(AudioItem item) {
		String s = "";
		if (item != null) {
			String title = item.title;
			String album = item.album;
			String artist = item.artist;
			String year = item.year;
			if (title != null && title.length() > 0) {
				boolean hasAlbumInfo = album != null && album.length() > 0;
				boolean hasArtistInfo = artist != null && artist.length() > 0;
				boolean hasYearInfo = year != null && year.length() > 0;
				if (hasAlbumInfo || hasArtistInfo || hasYearInfo) {
					s = title + " (";
					if (hasAlbumInfo)
					{
						s = s + album;
						if (hasArtistInfo) {
							s = s + ", " + artist;
						}
						if (hasYearInfo) {
							s = s + ", " + year;
						}
					} else if (hasArtistInfo) {
						s = s + artist;
						if (hasYearInfo) {
							s = s + ", " + year;
						}
					} else if (hasYearInfo) {
						s = s + year;
					}

					s = s + ")";
				} else {
					s = title;
				}
				if (item.isShareableUrl()) {
					if (s.length() > 0) {
						s = s + " ";
					}
					s = s + item.uri;
				}
			} else {
				if (item.uri != null && item.uri.length() > 0) {
					s = item.uri;
				}
			}
		}

		return getString(R.string.listening_to, s);
	}

	/**
	 * statusText is stored even when the view cannot be found, so it is still saved with the
	 * instance state and compared by the receivers.
	 */
	private void setStatusText(String message) {
		statusText = message;
		if (trackTitle == null) {
			trackTitle = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitle != null) {
			trackTitle.setText(message);
		}
	}

	private void setTotalTimeText(String message) {
		if (timeTotal == null) {
			timeTotal = (TextView) findViewById(R.id.time_total);
		}
		if (timeTotal != null) {
			timeTotal.setText(message);
		}
	}

	private void setCurrentTimeText(String message) {
		if (timeCurrent == null) {
			timeCurrent = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrent != null) {
			timeCurrent.setText(message);
		}
	}

	/**
	 * The pause button shows only while playing this playlist and the play button otherwise, so
	 * exactly one of them is visible when both exist.
	 */
	private void setPlayButtonsVisible(boolean isPlaying) {
		boolean isPlayingThisList = isPlaying && isPlayingThisPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlayingThisList) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlayingThisList) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * SHUFFLE keeps the current drawable and takes the primary tint; SEQUENTIAL and any other mode
	 * restore the shuffle drawable with the dimmed secondary tint.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			switch (mode) {
				case SEQUENTIAL:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					return;
				case SHUFFLE:
					button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					return;
				default:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
		if (view != null) {
			switch (mode) {
				case OFF:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					return;
				case ONE_TRACK:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					return;
				case ALL_TRACKS:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					// The last setColorFilter call wins, so the repeat-all icon ends up tinted
					// with primaryColor in SRC_IN mode.
					view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					return;
				default:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * One Toast instance is created lazily and reused, with its text replaced on each call.
	 */
	private void showToast(String message) {
		if (message == null || message.length() <= 0) {
			return;
		}
		if (toast == null) {
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		}
		if (toast != null) {
			toast.setText(message);
			toast.show();
		}
	}

	/**
	 * Expanding the refresh item's action view shows the progress indicator. Without a menu yet,
	 * the request is deferred through startProgressWhenReady until onCreateOptionsMenu.
	 */
	private void showRefreshItem() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * The deferred request is cleared as well, so a menu built later does not start the progress
	 * view.
	 */
	private void hideRefreshItem() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		startProgressWhenReady = false;
	}

	private void startBlinking() {
		if (blinkTask != null) {
			blinkTask.start();
		}
	}

	/**
	 * Stops only when the time label exists, and then forces it visible so it is not left hidden
	 * midway through a blink.
	 */
	private void stopBlinking() {
		if (blinkTask != null && timeCurrent != null) {
			blinkTask.stop();
			timeCurrent.setVisibility(View.VISIBLE);
		}
	}

	private void resetSeekBar() {
		// Uses the cached seek bar or looks it up, since onStop may have cleared the field.
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/**
	 * Needs the bound cache service to turn the stored file name into a full cache path; without
	 * it, or for a null or empty name, the file counts as absent.
	 */
	private boolean pathHasFile(String path) {
		return audioCacheService != null && path != null && path.length() > 0 && new File(audioCacheService.getCachePath(path)).exists();
	}

	@Override
	public void onClick(View v) {
		if (v == null) {
			return;
		}
		int viewId = v.getId();
		// Play sends the playlist's current index, or 0 without a playlist, after handing the
		// playlist to the service.
		if (viewId == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.retryCount = 0;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.mivorio.dev653890.app655689.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.mivorio.dev653890.app655689.extra.PLAYER_TYPE", 0);
				startService(intent);

				getEventName();
				getActivityTitleForAnalytics();
			}
		} else if (viewId == R.id.pause) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (viewId == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (viewId == R.id.prev) {
			// Previous and next go to the service when it plays this playlist; otherwise only the
			// local current index moves and the list is redrawn, without starting playback.
			if (isPlayingThisPlaylist()) {
				Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(intent);
			} else {
				if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (viewId == R.id.next) {
			if (isPlayingThisPlaylist()) {
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			} else {
				if (playlist != null) {
					playlist.next(Playlist.TrackAdvance.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (viewId == R.id.indicator_shuffle) {
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (viewId == R.id.indicator_repeat) {
			// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
			// step.
			Playlist.RepeatMode m = getRepeatMode();
			switch (m) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Reconciles the cache records of every playlist item with the files on disk and with the
	 * player's state, off the main thread. The activity field must be set before execute, as
	 * doInBackground dereferences it. The Boolean result reports whether any record changed.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

		Audio181425 activity;

		@Override
		protected void onCancelled() {
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			// Work happens only with both a playlist and a bound cache service. With the player
			// service known, playback states are reconciled too; without it only the cached flags
			// are checked against the files.
			Playlist list = activity.playlist;
			boolean status = false;
			if (list != null && activity.audioCacheService != null) {
				boolean cacheEnabled = CachePolicy.isStorageReady();
				boolean autoDownload = CachePolicy.canDownload();
				if (activity.audioService != null) {
					boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// When the service plays another list, an empty item stands in as current, so
					// no row here matches it.
					AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if (item == null) {
							continue;
						}
						String fromUri = item.uri;
						boolean isCurrentItem = item.matches(currentItem);
						if (activity.audioCacheService.hasItem(fromUri)) {
							CacheItem cacheItem = activity.audioCacheService.getCacheItem(fromUri);
							// A record flagged cached whose file is gone loses the flag. A
							// DOWNLOADED record without the flag gains it if the file exists, or
							// drops back to NONE if not.
							if (cacheItem.cached) {
								boolean isFilePresent = cacheEnabled && activity.pathHasFile(cacheItem.fileName);
								if (!isFilePresent) {
									activity.audioCacheService.setItemFlag(fromUri, false);
									status = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								boolean isFilePresent = cacheEnabled && activity.pathHasFile(cacheItem.fileName);
								if (isFilePresent) {
									activity.audioCacheService.setItemFlag(fromUri, true);
								} else {
									activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
								}
								status = true;
							}
							CacheItem.CacheState state = cacheItem.state;
							// QUEUED items are downloaded when the policy allows it, skipping live
							// streams and non-downloadable items. A PLAYING or STREAMING mark on
							// any row other than the current track of the playing list becomes
							// STOPPED.
							if (autoDownload && state == CacheItem.CacheState.QUEUED) {
								if (item.isDownloadable() && !item.type.isLiveStream()) {
									activity.audioCacheService.requestDownload(item.uri);
								}
							} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isCurrentItem)) {
								// Only the current track of the playing playlist can be playing or streaming
								activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.STOPPED);
								status = true;
							}
						}
						// The current track's record follows the player: STREAMING or PLAYING
						// while playing, PAUSED while paused. A stopped player leaves it unchanged
						// and does not count as a change.
						if (samePlaylist && isCurrentItem) {
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.STREAMING);
								} else {
									activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.PLAYING);
								}
							} else {
								if (!activity.audioService.isPaused()) {
									continue;
								}
								activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.PAUSED);
							}
							status = true;
						}
					}
				}
				else {
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if (item == null) {
							continue;
						}
						String fromUri = item.uri;
						if (!activity.audioCacheService.hasItem(fromUri)) {
							continue;
						}
						CacheItem cacheItem = activity.audioCacheService.getCacheItem(fromUri);
						if (cacheItem.cached) {
							boolean isFilePresent = cacheEnabled && activity.pathHasFile(cacheItem.fileName);
							if (isFilePresent) {
								continue;
							}
							activity.audioCacheService.setItemFlag(fromUri, false);
						} else {
							if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
								continue;
							}
							boolean isFilePresent = cacheEnabled && activity.pathHasFile(cacheItem.fileName);
							if (isFilePresent) {
								activity.audioCacheService.setItemFlag(fromUri, true);
							} else {
								activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
							}
						}
						status = true;
					}
				}
			}
			else if (activity.playlist != null) {
				AudioCacheService service = activity.audioCacheService;
			}
			return status;
		}

		@Override
		protected void onPostExecute(Boolean status) {
			// A cancelled task does nothing; otherwise the list is redrawn only when a record
			// changed.
			if (isCancelled()) {
			}
			else if (status && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}

}
