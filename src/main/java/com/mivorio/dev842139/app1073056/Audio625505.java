/*
 * Shows an audio playlist in a RecyclerView and drives a bound playback service and a bound cache
 * service from it. The playlist is either built at once from four resource arrays or, when the
 * track list can be expanded, requested from a playlist manager service; the manager's broadcasts
 * then replace the shown playlist and hand it to the playback service. Broadcasts from the
 * playback service, plus a one-second poll while playing, keep the seek bar, times, title and
 * play/pause buttons in step, and the time blinks while paused. Services are bound and receivers
 * registered in onStart and released in onStop. Row context menus lead to a track-info dialog
 * filled by background tasks, to setting a system sound after the needed permissions, to sharing,
 * and to cache download, cancel and delete.
 */
package com.mivorio.dev842139.app1073056;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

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

import com.mivorio.dev842139.app1073056.Playlist.AdvanceMode;
import com.mivorio.dev842139.app1073056.Playlist.PlaylistLoadMode;
import com.mivorio.dev842139.app1073056.Playlist.RepeatMode;
import com.mivorio.dev842139.app1073056.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the player buttons and as the row-click and row-menu listener for
 * the playlist adapter, which is built with this object in all three roles.
 */
public class Audio625505 extends MivorioActivity
		implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnTrackMenuListener {
	/**
	 * Static, so one checker serves every instance; isParentReachable asks it with the key
	 * "material".
	 */
	private static MivorioActivity.ParentChecker parentReachability = new MivorioActivity.ParentChecker();

	/**
	 * Captured in onCreateOptionsMenu only when the refresh entry is kept, and cleared there
	 * otherwise; the refresh animation methods act on it when it is non-null.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Set when the refresh animation is asked for before the menu exists; onCreateOptionsMenu then
	 * starts it, and the flag is saved across recreation.
	 */
	private boolean refreshPending;
	/**
	 * Decides whether the refresh entry stays in the options menu; it is true whenever the
	 * playlist can be expanded.
	 */
	private boolean refreshNeeded;
	/**
	 * Chooses between a manager-loaded playlist and one built directly from resources; it also
	 * gates the reload in onRestart and the save in onStop.
	 */
	private boolean playlistExpandable;

	private boolean pendingAutoPlay; // Play the first track once the playlist is shown.
	/**
	 * Last text passed to setTrackTitle, saved across recreation and compared with the no-track
	 * string to decide whether the title may be replaced or blanked.
	 */
	private String statusText;
	/**
	 * In these fields -1 means none: no app label resolved, no pending permission request, no
	 * track to autoplay.
	 */
	int appLabelId = -1;
	/**
	 * Holds the context-menu group of a system-sound request (1 ringtone, 2 notification, 3 alarm)
	 * while a permission dialog or the settings screen is open; the same value serves as the
	 * permission request code.
	 */
	private int pendingRequestType = -1;
	/**
	 * Row position that the pending system-sound request applies to.
	 */
	private int pendingRequestIndex = -1;
	private int pendingAutoPlayIndex = -1;

	/**
	 * Sound type values handed to SetRingtoneService and to getSoundTypeName. They differ from the
	 * menu groups: group 3 maps to TYPE_ALARM, which is 4.
	 */
	private static final int TYPE_RINGTONE = 1;
	private static final int TYPE_NOTIFICATION = 2;
	private static final int TYPE_ALARM = 4;

	/**
	 * Request code for the system write-settings screen; onActivityResult matches it to resume a
	 * pending system-sound request.
	 */
	private static final int WRITE_SETTINGS_REQUEST_CODE = 50;

	// Analytics event key.
	private static String getEventKey() {
		// For example "Audio".toLowerCase() + "_event" yields "audio_event".
		String activityTypeForAnalytics = "Audio";
		return activityTypeForAnalytics.toLowerCase() + "_event";
	}

	// Start of member variables.

	private PlayerType playbackType = PlayerType.STREAM;
	/**
	 * Kept so the first fully visible row can be saved in onPause and scrolled back to in
	 * refreshPlaylistView.
	 */
	protected LinearLayoutManager layoutManager;
	protected RecyclerView recyclerView;
	/**
	 * Each receiver field is null until onStart registers it and is set back to null when onStop
	 * unregisters it, so a receiver is never registered twice.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private AudioCacheServiceReceiver cacheServiceReceiver;
	/**
	 * One Toast is reused by showToast, so a new message replaces the one on screen instead of
	 * queuing behind it.
	 */
	private Toast toast = null;
	/**
	 * Tint for active controls, text and times; replaced by applyThemeColors in onCreate and again
	 * when the toolbar swatch arrives.
	 */
	private int primaryColor = 0xdfffffff;
	/**
	 * Tint for the shuffle and repeat icons while their mode is off.
	 */
	private int inactiveColor = 0xdfffffff;
	/**
	 * Background for the music controls, taken from the toolbar swatch when one is supplied.
	 */
	private int toolbarColor;
	/**
	 * True only between onServiceConnected and either onServiceDisconnected or onStop.
	 */
	private boolean audioBound = false;
	/**
	 * Set as soon as bindService is called, so a second onStart before the connection arrives does
	 * not bind again; onStop clears it.
	 */
	private boolean bindRequested = false;
	/**
	 * These flags decide which entries onCreateTrackContextMenu and onCreateOptionsMenu offer, and
	 * the context-menu handlers check them again before acting.
	 */
	private boolean ringtoneEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareIconEnabled = true;
	private boolean shareEnabled = true;
	private boolean notificationEnabled = true;
	/**
	 * Flipped on each blink tick; it decides whether the next tick shows or hides the current
	 * time.
	 */
	private boolean blinkVisible = false;

	// Background task to check cache status.
	private CacheStatusTask cacheStatusTask;

	// Handler to allow us to update UI elements.
	private final Handler handler = new Handler();

	// Members for track info dialog.
	private View trackInfoView;
	/**
	 * Scroll offset of the track-info dialog, saved in onSaveInstanceState and applied again when
	 * the dialog is prepared.
	 */
	int trackInfoScrollY;
	/**
	 * The trackInfo strings are what the info dialog shows; an empty or null string hides that
	 * section's heading, divider and text.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose info is being fetched. It is saved under "GettingTrackInfo", so a fetch can
	 * restart after recreation, and is cleared when the result is shown or the fetch is cancelled.
	 */
	AudioItem pendingItem;
	/**
	 * Running info fetch, cancelled in onDestroy or when the progress dialog is cancelled.
	 */
	TrackInfoTask pendingTask;
	/**
	 * A live stream whose URI equals this value skips the metadata fetch and shows its info
	 * without listener data; volatile makes a write from another thread visible here.
	 */
	volatile String lastBadHtml;
	/**
	 * True while the info dialog is up; it survives recreation and makes onCreate request the
	 * playlist with a maximum age of 0.
	 */
	boolean showingTrackInfo;

	// Members to hold playlist.
	private Playlist playlist;
	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause.
	 */
	private boolean retaining;

	// Member objects representing various UI elements.
	private CacheServiceConnectionHelper cacheHelper;
	/**
	 * The seek bar and title view are nulled in onStop, and the title view also in playTrack, so
	 * the next update looks them up again in the current layout.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	// Receive message from the audio service when it is bound.  Restore playlist state from service.
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder is a ServiceBinder whose serviceRef yields the service; the checks below
			// allow for a null result.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			audioBound = true;

			// Runs before the playlist hand-over so the controls reflect whatever the service is
			// already doing.
			updatePlayerUi();

			// If we are paused at the start, flash the time.
			if (audioService != null && isCurrentPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinker != null) {
					blinker.start();
				}
			}

			// Reconciles the two playlists: an empty service takes this one without starting, and
			// a matching service playlist replaces this one so both sides share the same object.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();

				// Service has no playlist yet: hand ours over without starting it.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
				}
				// Service and Activity have the same playlist: take over the service's state.
				else if (playlist.matches(servicePlaylist)) {
					// Adopting the service's instance means index changes made by the service show
					// up in the list without copying.
					playlist = servicePlaylist;
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}
				// Intent-requested autoplay wins over the plain flag. For example AutoPlayTrack=3
				// plays row 3 and resets both, so refreshPlaylistView will not play it again.
				if (pendingAutoPlayIndex >= 0) {
					playTrack(pendingAutoPlayIndex);
					pendingAutoPlayIndex = -1;
					pendingAutoPlay = false;
				} else if (pendingAutoPlay) {
					playTrack(0);
					pendingAutoPlay = false;
				}
			}

			// Update shuffle and repeat states.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps its reference until onDestroy.
			audioBound = false;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// Same binder pattern as the audio connection; here the result is used without a null
			// check.
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;

			// The shared cache file is selected first; the per-screen cache is then merged into
			// it, and a sync marks the rows against the merged state.
			audioCacheService.setCurrentCache("audio_cache.dat");

			audioCacheService.startMergeAndDelete("Audio625505_cache.dat");
			startCacheSync();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// cacheBound false also makes onStart bind the cache service again.
			cacheBound = false;
			cacheHelper = null;
		}
	};

	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private boolean cacheBound;

	/*
	 * Animation used to make text appear to blink.
	 */
	private BlinkController blinker = new BlinkController(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = blinkVisible ? false : true;
			}
		}
	});

	/*
	 * Used for updating the track seekbar.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {

					int position = audioService.getCurrentPosition();
					// A position of -1 means the service has none; the bar gets -1 and the time
					// shows "0:00".
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						final String DEFAULT_TIME = "0:00";
						setCurrentTimeText(DEFAULT_TIME);
					}

					if (audioService.isPlaying()) {
						// Check again in one second.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	private LocalBroadcastManager broadcastManager;

	// END OF MEMBER VARIABLES

	@Override
	protected boolean isParentReachable() {
		// Passes the key "material" to the shared checker.
		return parentReachability.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		// The names come from a string-array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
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
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio625505_activity_title);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected void onUserLeaveHint() {
		// Intentionally does not call the super method.
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio625505_activity_title);

		// The controls layout is inflated from a stub; if inflation yields nothing, the stub is
		// hidden.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// With View.NO_ID the inflated root keeps the id declared in its own layout
			// instead of being renamed.
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// Play and pause are looked up only when not yet cached; updatePlayButtons uses the same
		// cached buttons.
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

		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setOnClickListener(this);
		}
		ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setOnClickListener(this);
		}

		// setHasFixedSize lets RecyclerView skip relayout of itself when only row contents change.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// -1 marks the app label id as unresolved, so it is looked up only once.
		if (appLabelId == -1) {
			// AppInfoUtils supplies the label id used as the app-name fallback in share text.
			appLabelId = AppInfoUtils.getAppLabelId(this);
		}

		// Restore instance state.
		if (savedInstanceState != null) {
			// Restores the track-info state so a dialog or fetch in progress can resume after
			// recreation.
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// Keys here must match the ones written in onSaveInstanceState, including
			// "LastBad7Html" for lastBadHtml.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			// Putting the saved title back avoids a blank title until the service reports again.
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			// Saved keys differ from the field names: refreshPending is
			// "StartProgressWhenActionReady" and refreshNeeded is "NeedRefreshAction".
			refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if (intent != null) {
			final String AUTOPLAY_TRACK_EXTRA = "AutoPlayTrack";

			// -1 means no track was requested, or the screen is recreated. An index of 0 or more
			// is played once the service connects or the playlist view is refreshed.
			pendingAutoPlayIndex = (savedInstanceState == null) ? intent.getIntExtra(AUTOPLAY_TRACK_EXTRA, -1) : -1;

			final String FROM_NOTIFICATION = "fromNotification";

			intent.getBooleanExtra(FROM_NOTIFICATION, false);
		}

		// Only the intent index can request autoplay from here; the plain flag starts off.
		pendingAutoPlay = false;

		// When the playlist manager is idle, an expandable playlist is requested from it,
		// otherwise a fixed one is built now. When the manager is busy, its result arrives later
		// as a broadcast.
		if (!Audio625505_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio625505_track_types, R.array.Audio625505_track_files);
			if (playlistExpandable) {
				final long MILLS_PER_DAY = 24L * 60L * 60L * 1000L;
				// MILLS_PER_DAY is 24 x 60 x 60 x 1000 = 86,400,000 ms. A saved playlist older
				// than that is not accepted, and with track info showing or pending the limit is
				// 0.
				long maxAge = showingTrackInfo || pendingItem != null ? 0 : MILLS_PER_DAY;
				refreshNeeded = true;
				requestPlaylistLoad(maxAge);
			} else {
				// Builds the fixed playlist from the files, titles, descriptions and types arrays,
				// with modes read through the preference-backed getters.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.name = "Audio625505/playlist_1";
				Playlist.PlaylistBuilder trackBuilder = builder.addTracks(this, R.array.Audio625505_track_files, R.array.Audio625505_track_titles, R.array.Audio625505_track_descriptions, R.array.Audio625505_track_types);
				trackBuilder.loadMode = PlaylistLoadMode.AUTOMATIC;
				trackBuilder.shuffleMode = getShuffleMode();
				trackBuilder.repeatMode = getRepeatMode();
				// The id is the class name, the same value expandPlaylist gives its playlist.
				trackBuilder.id = getClass().getName();
				playlist = trackBuilder.build();

				refreshPlaylistView();
			}
		} else {
			// On recreation the restored playlistExpandable stands, and only a fresh start
			// computes it again.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio625505_track_types, R.array.Audio625505_track_files);
				refreshNeeded = playlistExpandable;
			}
			// Shows the refresh animation for an expansion started before this instance existed.
			if (Audio625505_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Load the content ad.
		final LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, adLayout, AdConfig.Placement.CONTENT);

		// Save initial screen rotation.
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			// The starting display rotation is kept in lastRotation.
			lastRotation = display.getRotation();
		}

		// -1 makes applyThemeColors take the toolbar theme's text color.
		applyThemeColors(-1);
	}

	/**
	 * A paletteColor of -1 takes the text color of the toolbar theme, and any other value is
	 * used as is. Icons for inactive shuffle and repeat get the theme's inactive color. Without a
	 * resolvable toolbar theme, both colors keep their previous values.
	 */
	private void applyThemeColors(int paletteColor) {
		if (paletteColor == -1) {
			int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				Context themed = ThemeUtils.getThemedContext(this, toolbarTheme);
				primaryColor = ThemeUtils.getTextColor(themed);
			}
		} else {
			primaryColor = paletteColor;
		}

		// Starts equal to primaryColor, so without a resolvable toolbar theme both tints match.
		inactiveColor = primaryColor;

		final int NO_THEME = 0;
		final int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (theme != NO_THEME) {
			Context themed = ThemeUtils.getThemedContext(this, theme);
			inactiveColor = ThemeUtils.getInactiveColor(themed, primaryColor);
		}

		// Tint the player controls.
		ImageView playIcon = (ImageView) findViewById(R.id.play);
		if (playIcon != null) {
			playIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
		if (pauseIcon != null) {
			pauseIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(primaryColor);
		}
		TextView currentView = (TextView) findViewById(R.id.time_current);
		if (currentView != null) {
			currentView.setTextColor(primaryColor);
		}
		ImageView prevIcon = (ImageView) findViewById(R.id.prev);
		if (prevIcon != null) {
			prevIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextIcon = (ImageView) findViewById(R.id.next);
		if (nextIcon != null) {
			nextIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleIcon != null) {
			shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIcon != null) {
			repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalView = (TextView) findViewById(R.id.time_total);
		if (totalView != null) {
			totalView.setTextColor(primaryColor);
		}
	}

	@Override
	protected void onToolbarSwatchReady(int color, int paletteColor) {
		// A color of -1 leaves the controls background as it is, while paletteColor still reaches
		// applyThemeColors, where -1 means the theme color.
		if (color != -1) {

			toolbarColor = color;

			LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (controlsLayout != null) {
				controlsLayout.setBackgroundColor(toolbarColor);
			}
		}

		applyThemeColors(paletteColor);
	}

	@Override
	public void onStart() {
		super.onStart();

		// The player type is read from preferences on every start.
		playbackType = PodcastPreferences.getPlayerType(this);

		// Bind audio service.
		if (!audioBound && !bindRequested) {
			bindRequested = true;
			Intent serviceIntent = new Intent("com.mivorio.dev842139.app1073056.audio.action.START", null, this, AudioService.class);
			serviceIntent.putExtra("com.mivorio.dev842139.app1073056.extra.PLAYER_TYPE", 0);
			bindService(serviceIntent, audioServiceConnection, BIND_AUTO_CREATE);
		}

		// Bind the cache service if not already bound.
		if (!cacheBound) {
			// cacheBound turns true only in the connection callback.
			bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);
		}

		// LocalBroadcastManager delivers only broadcasts sent inside this app process; each
		// receiver is registered once here and removed in onStop.
		if (audioServiceReceiver == null) {
			// Listen for changes to broadcasts
			IntentFilter filter = new IntentFilter("com.mivorio.dev842139.app1073056.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev842139.app1073056.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev842139.app1073056.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev842139.app1073056.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev842139.app1073056.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev842139.app1073056.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev842139.app1073056.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {

				broadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev842139.app1073056.Audio625505.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev842139.app1073056.Audio625505.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev842139.app1073056.Audio625505.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev842139.app1073056.Audio625505.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev842139.app1073056.Audio625505.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		if (cacheServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev842139.app1073056.AudioCache.broadcast.DOWNLOADING");
			filter.addAction("com.mivorio.dev842139.app1073056.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev842139.app1073056.AudioCache.broadcast.DELETED");
			filter.addAction("com.mivorio.dev842139.app1073056.AudioCache.broadcast.STATUS_CHANGE");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheServiceReceiver = new AudioCacheServiceReceiver();
			broadcastManager.registerReceiver(cacheServiceReceiver, filter);
		}

		// Before the service connects this shows the idle state: disabled bar, "0:00" times and
		// the no-track title.
		updatePlayerUi();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only for the expandable playlist: a manager status of EXPANDED starts another expansion,
		// SAVED reloads with a one-day limit, and any other status does nothing.
		if (playlistExpandable) {
			AdManager.onActivityRestart();
			PlaylistStatus status = Audio625505_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				final long MILLS_PER_DAY = 24L * 60L * 60L * 1000L;
				requestPlaylistLoad(MILLS_PER_DAY);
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
		super.onPause();  // Always call the superclass method first

		// Saves the first visible row and the playlist's state and current track to the activity's
		// own preferences.
		saveListPosition();

		retaining = false;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		// Load the content ad.
		final LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, adLayout, AdConfig.Placement.CONTENT);
	}

	@Override
	public void onStop() {
		super.onStop();

		// See to it that the playlist gets saved.
		if (playlistExpandable) {
			if (!Audio625505_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}

		// The status task reads the services, so it is cancelled before they are unbound.
		if (cacheStatusTask != null) {
			cacheStatusTask.cancel(true);
			cacheStatusTask = null;
		}

		// A bind still waiting for its connection is released as well, which is why bindRequested
		// counts here.
		if (audioBound || bindRequested) {
			unbindService(audioServiceConnection);
			audioBound = false;
			bindRequested = false;
		}

		// Unbind the cache service.
		if (cacheBound) {
			unbindService(cacheServiceConnection);
			cacheBound = false;
		}

		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		if (cacheServiceReceiver != null) {
			broadcastManager.unregisterReceiver(cacheServiceReceiver);
			cacheServiceReceiver = null;
		}

		// Dropping these forces the next updatePlayerUi and setTrackTitle to look them up again.
		titleView = null;
		seekBar = null;

		// Also clears refreshPending, so a stopped screen does not start the animation when its
		// menu is next built.
		stopRefreshAnimation();
	}

	@Override
	public void onDestroy() {

		// Stops an info fetch that would otherwise report back to a destroyed activity.
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;

		audioService = null;

		super.onDestroy();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retaining = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// Always call the superclass so it can save the view hierarchy state
		super.onSaveInstanceState(savedInstanceState);

		// Nothing is written when no fetch is pending, so the restore reads null.
		if (pendingItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The scroll offset is read from the live dialog only while it is showing; otherwise no
		// offset is written and the restore uses 0.
		if (showingTrackInfo && trackInfoView != null) {
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
				trackInfoScrollY = view.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		// These strings are written even when null.
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

		savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshPending);
		savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {

		// Always call the superclass so it can restore the view hierarchy
		super.onRestoreInstanceState(savedInstanceState);
	}

	private void expandPlaylist() {
		// Builds a named playlist with no tracks and the current modes, leaves it with the manager
		// through setLastPlaylist, and asks the manager to expand it from the resource arrays and
		// save it to the JSON file. The result comes back as a PLAYLIST_EXPANDED broadcast.
		Intent expansionIntent = new Intent("com.mivorio.dev842139.app1073056.Audio625505.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio625505_PlaylistManager.class);

		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.name = "Audio625505/playlist_1";
		builder.loadMode = PlaylistLoadMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.id = getClass().getName();
		Playlist expansionPlaylist = builder.build();

		Audio625505_PlaylistManager.setLastPlaylist(expansionPlaylist);

		expansionIntent.putExtra("com.mivorio.dev842139.app1073056.PlaylistManager.extra.FILES_RES_ID", R.array.Audio625505_track_files);
		expansionIntent.putExtra("com.mivorio.dev842139.app1073056.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio625505_track_titles);
		expansionIntent.putExtra("com.mivorio.dev842139.app1073056.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio625505_track_descriptions);
		expansionIntent.putExtra("com.mivorio.dev842139.app1073056.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio625505_track_types);
		expansionIntent.putExtra("com.mivorio.dev842139.app1073056.PlaylistManager.extra.FILENAME", "Audio625505_playlist.json");
		expansionIntent.putExtra("com.mivorio.dev842139.app1073056.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(expansionIntent);

		// The animation runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
		startRefreshAnimation();
	}

	/**
	 * The adapter is created on the first call and re-pointed afterwards. Autoplay fires only
	 * while the service is stopped, or paused on a different playlist, so a track already running
	 * from this list is not restarted. The pending flags are cleared either way.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			// This activity is passed as context, row-click listener and row-menu listener.
			PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio625505);
			recyclerView.setAdapter(adapter);
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// Scrolls to the row saved in onPause, or to row 0.
		restoreListPosition();
		// The cache sync runs only while the cache service is bound; otherwise the cache
		// connection starts it later.
		if (audioCacheService != null) {
			startCacheSync();
		}

		if (playlist != null && audioService != null) {
			if (pendingAutoPlayIndex >= 0) {
				Playlist servicePlaylist = audioService.getPlaylist();
				boolean samePlaylist = playlist.matches(servicePlaylist);

				// For example, a service paused on this same playlist keeps its track and nothing
				// plays, but the pending request is still dropped.
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrack(pendingAutoPlayIndex);
				}
				pendingAutoPlayIndex = -1;
				pendingAutoPlay = false;
			} else if (pendingAutoPlay) {

				Playlist servicePlaylist = audioService.getPlaylist();
				boolean samePlaylist = playlist.matches(servicePlaylist);

				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrack(0);
				}
				pendingAutoPlay = false;
			}
		}
	}

	/**
	 * Start a new sync of the rows' cache state with the cache service.
	 */
	private void startCacheSync() {
		// A running sync is cancelled first; its loop checks isCancelled, and onPostExecute
		// ignores a cancelled result.
		if (cacheStatusTask != null) {
			cacheStatusTask.cancel(true);
		}
		cacheStatusTask = new CacheStatusTask();
		// doInBackground reads all its data through this field, so it must be set before execute.
		cacheStatusTask.activity = this;
		cacheStatusTask.execute();
	}

	@Override
	public final void onItemClick(int index) {
		// Negative positions from the adapter are ignored.
		if (index < 0) {
			return;
		}

		playTrack(index);

		// Event key and title are gathered here for analytics.
		getEventKey();
		getActivityTitleForAnalytics();
	}

	/**
	 * Makes a row current in this playlist and, if the adapter has that row and the service is
	 * known, hands the playlist to the service and starts the service with the row index. Without
	 * the service nothing plays.
	 */
	private void playTrack(int index) {
		AudioItem item = null;

		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			item = adapter.getItem(index);
		}
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				audioService.setAutoPlay(false);

				Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				playIntent.putExtra("com.mivorio.dev842139.app1073056.extra.TRACK_INDEX", index);
				startService(playIntent);

				// Forces setTrackTitle to look the title view up again.
				titleView = null;

				// Binding with the play intent reconnects a service that is not bound; a bound one
				// just refreshes the controls.
				if (!audioBound) {
					bindRequested = true;
					bindService(playIntent, audioServiceConnection, BIND_AUTO_CREATE);
				} else {
					updatePlayerUi();
				}
			}
		}
	}

	/**
	 * Keys in the shared "AudioActivity" preferences file; PLAYLIST_MODE holds the shuffle mode.
	 */
	private static final String REPEAT_MODE = "REPEAT_MODE";
	private static final String PLAYLIST_MODE = "PLAYLIST_MODE";

	private SharedPreferences getAppPreferences() {
		return getSharedPreferences("com.mivorio.dev842139.app1073056.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Applies the mode to the service and the playlist, updates the icon, stores the name with a
	 * synchronous commit and shows the message if it is non-empty.
	 */
	private void setRepeatMode(RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIcon(mode);

		SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(REPEAT_MODE, mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Turning shuffle on reorders this list and redraws it, and the service's list unless its
	 * order already agrees; turning it off only changes the mode fields and leaves both orders as
	 * they are.
	 */
	private void setShuffleMode(ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;

			if (mode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;

			if (mode == ShuffleMode.SHUFFLE) {
				// Shuffle the service's copy unless it already holds the same tracks.
				boolean shuffle = true;
				if (playlist != null) {
					shuffle = !servicePlaylist.hasSameOrder(playlist);
				}
				if (shuffle) {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIcon(mode);

		SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PLAYLIST_MODE, mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * getSavedRepeatMode substitutes OFF for a missing key, so it returns null only when
	 * getAppPreferences does; only then are the playlist and the service consulted.
	 */
	private RepeatMode getRepeatMode() {
		RepeatMode mode = RepeatMode.OFF;

		// Restore from preferences.
		RepeatMode savedMode = getSavedRepeatMode();
		if (savedMode != null) {
			mode = savedMode;
		} else {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			}
		}

		return mode;
	}

	/**
	 * Same order as getRepeatMode: the stored value, with SEQUENTIAL for a missing key, wins
	 * whenever preferences are available.
	 */
	private ShuffleMode getShuffleMode() {
		// Restore from preferences.
		ShuffleMode mode = ShuffleMode.SEQUENTIAL;

		ShuffleMode savedMode = getSavedShuffleMode();
		if (savedMode != null) {
			mode = savedMode;
		} else {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			}
		}

		return mode;
	}

	private RepeatMode getSavedRepeatMode() {
		RepeatMode mode = null;
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			String strMode = prefs.getString(REPEAT_MODE, RepeatMode.OFF.name());
			// valueOf throws IllegalArgumentException if the stored string is not a RepeatMode
			// name.
			mode = RepeatMode.valueOf(strMode);
		}
		return mode;
	}

	private ShuffleMode getSavedShuffleMode() {
		ShuffleMode mode = null;
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			String strMode = prefs.getString(PLAYLIST_MODE, ShuffleMode.SEQUENTIAL.name());
			// valueOf throws IllegalArgumentException if the stored string is not a ShuffleMode
			// name.
			mode = ShuffleMode.valueOf(strMode);
		}
		return mode;
	}

	private void restoreListPosition() {

		final int DEFAULT_POSITION = 0;
		int position = DEFAULT_POSITION;
		// getPreferences is the activity's own file, separate from the "AudioActivity" file used
		// for modes.
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			position = prefs.getInt("listIndex", DEFAULT_POSITION);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(position);
			}
		}
	}

	private void saveListPosition() {
		if (layoutManager != null) {
			// NO_POSITION (-1) comes back when no row is fully visible, for example in an empty
			// list, and is stored as 0.
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == RecyclerView.NO_POSITION) {
				position = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", position);

					if (playlist != null) {
						// The player state and current track go to the same file as the list
						// position.
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// With sharing on, the share entry is always shown as an icon; otherwise it is removed.
		if (shareIconEnabled) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareMenuItem != null) {
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept and remembered only when refreshNeeded; an animation asked for
		// before the menu existed starts now.
		if (refreshNeeded) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshPending) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the submenu entry that matches each mode. Any shuffle mode other than SEQUENTIAL
		// checks "on", and ONE_TRACK for example checks repeat_mode_single.
		MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenu != null) {
			SubMenu subMenu = shuffleMenu.getSubMenu();
			if (subMenu != null) {
				ShuffleMode mode = getShuffleMode();
				int id = (mode == ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem subMenuItem = subMenu.findItem(id);
				if (subMenuItem != null) {
					subMenuItem.setChecked(true);
				}
			}
		}
		MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
		if (repeatMenu != null) {
			SubMenu subMenu = repeatMenu.getSubMenu();
			if (subMenu != null) {
				int id = R.id.repeat_mode_off;
				RepeatMode mode = getRepeatMode();
				switch (mode) {
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
					case OFF:
					default:
						id = R.id.repeat_mode_off;
						break;
				}
				MenuItem subMenuItem = subMenu.findItem(id);
				if (subMenuItem != null) {
					subMenuItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// A false result hands the item to the superclass at the end.
		boolean result = false;
		int id = item.getItemId();
		switch (id) {
			case R.id.goto_current_track: {
				// Only shows a message that there is no current track.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				result = true;
			}
			break;
			case R.id.stop: {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				result = true;
			}
			break;
			case R.id.refresh: {
				// Saves the scroll position before the expansion replaces the list.
				saveListPosition();

				expandPlaylist();

				getEventKey();
				getActivityTitleForAnalytics();
				result = true;
			}
			break;
			case R.id.shuffle_mode_on: {
				// The shuffle cases leave result false, so the superclass also receives the item.
				setShuffleMode(ShuffleMode.SHUFFLE, null);
			}
			break;
			case R.id.shuffle_mode_off: {
				setShuffleMode(ShuffleMode.SEQUENTIAL, null);
			}
			break;
			case R.id.repeat_mode_off: {
				// The repeat choices are taken only when a playlist exists; otherwise the
				// superclass gets the item.
				if (playlist != null) {
					setRepeatMode(RepeatMode.OFF, null);
					result = true;
				}
			}
			break;
			case R.id.repeat_mode_single: {
				if (playlist != null) {
					setRepeatMode(RepeatMode.ONE_TRACK, null);
					result = true;
				}
			}
			break;
			case R.id.repeat_mode_all: {
				if (playlist != null) {
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
					result = true;
				}
			}
			break;
			case R.id.share: {
				String status = "";
				// Share text prefers the service's title, unless it is the no-track placeholder,
				// plus the URL for streams. Next comes the Activity's current item, and last the
				// app name.
				if (audioService != null && audioService.hasTrack()) {
					String title = audioService.getNowPlayingText();
					// For example, a title "Song" from a stream item with a shareable URL gives
					// the listening_to text for "Song", a space, then the URI.
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						status = getString(R.string.listening_to, title);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null) {
						if (currentItem.hasShareableUrl()) {
							if (status.length() > 0) {
								status += " ";
							}
							status += currentItem.uri;
						}
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					status = getNowPlayingText(playlist.getCurrentItem());
				}
				// An empty status falls back to the listening_to text with the app name.
				if (status.length() == 0) {
					status = getString(R.string.listening_to, AppInfoUtils.getAppName(this, appLabelId));
				}
				Intent share = new Intent(Intent.ACTION_SEND);
				share.setType("text/plain");
				share.putExtra(Intent.EXTRA_TEXT, status);
				startActivity(share);

				result = true;
			}
			break;
		}
		if (!result) {
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	/**
	 * True whenever the service holds a playlist that matches this one, whether it is playing,
	 * paused or stopped.
	 */
	private boolean isCurrentPlaylistPlaying() {
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
	}

	@Override
	public final void onCreateTrackContextMenu(final ContextMenu contextMenu, final int position) {
		if (playlist != null) {
			if (playlist.isValidIndex(position)) {
				AudioItem item = playlist.getItem(position);
				if (item != null) {
					contextMenu.setHeaderTitle(item.title);

					final int MENU_INFORMATION = 6;

					// The info entry is offered only when the row has an item.
					contextMenu.add(MENU_INFORMATION, position, 0, R.string.audio_context_menu_track_info);

				} else {
					contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
				}

				final int MENU_RINGTONE = 1;
				final int MENU_NOTIFICATION = 2;
				final int MENU_ALARM_SOUND = 3;
				final int MENU_SHARE = 4;

				if (ringtoneEnabled) {
					// The ringtone entry needs a cellular radio.
					if (hasCellularRadio()) {
						contextMenu.add(MENU_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
					}
				}
				if (notificationEnabled) {
					contextMenu.add(MENU_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
				}
				if (alarmEnabled) {
					contextMenu.add(MENU_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
				}
				if (shareEnabled) {
					contextMenu.add(MENU_SHARE, position, 0, R.string.audio_context_menu_share);
				}
				// The cache actions (groups 11-19) are offered while the cache service is bound
				// and caching is on, each only where it applies to this row.
				if (item != null && cacheBound && audioCacheService != null && CachePreferences.isCacheEnabled()) {
					// The row counts as current when the service holds this playlist, the row is
					// its current index and playback is not stopped; current and playing decide
					// which cache entries are added.
					final boolean current = isCurrentPlaylistPlaying() && playlist.isCurrentIndex(position) && !audioService.isStopped();
					audioCacheService.addTrackMenuItems(contextMenu, position, item, current, current && audioService.isPlaying());
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {

		// Handled groups report true; unknown groups and an id of -1 go to the superclass.
		boolean result = true;

		// Handle item selection
		final int id = menuItem.getItemId();
		if (id != -1) {
			final int MENU_RINGTONE = 1;
			final int MENU_NOTIFICATION = 2;
			final int MENU_ALARMSOUND = 3;
			final int MENU_SHARE = 4;

			// Groups 11 to 19 are the cache and playback entries added by the cache service; the
			// item id is still the row position.
			final int GROUP_DOWNLOAD_AND_PLAY = 11;
			final int GROUP_DOWNLOAD = 12;
			final int GROUP_CANCEL = 13;
			final int GROUP_DELETE_FROM_CACHE = 19;

			final int MENU_INFORMATION = 6;
			final int MENU_PLAY = 14;
			final int MENU_PLAY_FROM_TOP = 15;
			final int MENU_PAUSE = 16;
			final int MENU_STOP = 17;
			final int MENU_DOWNLOAD_AND_PLAY_FROM_TOP = 18;

			final int groupId = menuItem.getGroupId();
			switch (groupId) {
				// Remembers the row and shows the progress dialog; onPrepareDialog starts the
				// fetch.
				case MENU_INFORMATION: {
					if (playlist != null) {
						AudioItem item = playlist.getItem(id);
						if (item != null) {
							pendingItem = item;
							showDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				}
				break;
				case MENU_RINGTONE: {
					if (ringtoneEnabled) {
						// With write-settings access the storage permission step follows directly;
						// otherwise the settings screen comes first, and onActivityResult resumes
						// from there.
						if (canWriteSettings()) {
							requestSystemSoundPermission(MENU_RINGTONE, id);
						} else {
							requestWriteSettingsPermission(MENU_RINGTONE, id);
						}
					}
				}
				break;
				case MENU_NOTIFICATION: {
					if (notificationEnabled) {
						if (canWriteSettings()) {
							requestSystemSoundPermission(MENU_NOTIFICATION, id);
						} else {
							requestWriteSettingsPermission(MENU_NOTIFICATION, id);
						}
					}
				}
				break;
				case MENU_ALARMSOUND: {
					if (alarmEnabled) {
						if (canWriteSettings()) {
							requestSystemSoundPermission(MENU_ALARMSOUND, id);
						} else {
							requestWriteSettingsPermission(MENU_ALARMSOUND, id);
						}
					}
				}
				break;
				case MENU_SHARE: {
					Intent share = null;
					if (shareEnabled) {
						if (playlist != null) {
							AudioItem item = playlist.getItem(id);
							if (item != null) {
								// The row's own text is shared, not the service's current track.
								String status = getNowPlayingText(item);
								if (status.length() == 0) {
									status = getString(R.string.listening_to, AppInfoUtils.getAppName(this, appLabelId));
								}
								share = new Intent(Intent.ACTION_SEND);
								share.setType("text/plain");
								share.putExtra(Intent.EXTRA_TEXT, status);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (share != null) {
							startActivity(share);
						}
					}
				}
				break;
				case GROUP_DOWNLOAD_AND_PLAY: {
					if (playlist != null) {
						AudioItem item = playlist.getItem(id);
						// Only remote files that are not live streams can be downloaded.
						if (item != null && item.isRemote()) {
							if (!item.type.isLiveStream()) {
								// Distinct request codes matter because extras are not part of
								// PendingIntent identity; two rows differing only in TRACK_INDEX
								// would otherwise share one PendingIntent.
								int playRequest = RequestCodes.next();
								String trackTitle = item.title;

								Intent playFromDownloaderIntent = new Intent("com.mivorio.dev842139.app1073056.audio.action.PLAY", null, this, AudioService.class);
								playFromDownloaderIntent.putExtra("com.mivorio.dev842139.app1073056.extra.TRACK_INDEX", id);
								playFromDownloaderIntent.putExtra("com.mivorio.dev842139.app1073056.extra.PLAYER_TYPE", 0);
								if (playlist != null) {
									playFromDownloaderIntent.putExtra("com.mivorio.dev842139.app1073056.extra.PLAYLIST_ID", playlist.id);
								}
								playFromDownloaderIntent.putExtra("com.mivorio.dev842139.app1073056.extra.PLAYLIST_MANAGER_PREFIX", Audio625505_PlaylistManager.getActionPrefix());
								if (trackTitle != null && !trackTitle.isEmpty()) {
									playFromDownloaderIntent.putExtra("com.mivorio.dev842139.app1073056.extra.TITLE", trackTitle);
								}

								// The nested PendingIntent lets the play request reload the saved
								// playlist from the JSON file before playing.
								Intent loadPlaylistIntent = Audio625505_PlaylistManager.createLoadIntent(this, "Audio625505_playlist.json");
								playFromDownloaderIntent.putExtra("com.mivorio.dev842139.app1073056.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadPlaylistIntent, 0));

								final PendingIntent pendingPlayIntent = PendingIntent.getService(this, playRequest, playFromDownloaderIntent, 0);
								if (pendingPlayIntent != null) {

									// Uses the bound cache service when present; otherwise the
									// same request goes out as a DOWNLOAD intent to the cache
									// service.
									if (audioCacheService != null) {
										audioCacheService.enqueueDownload(item.uri, false, true, pendingPlayIntent);
									} else {
										Intent request = new Intent("com.mivorio.dev842139.app1073056.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
										request.putExtra("com.mivorio.dev842139.app1073056.extra.FROM_URI", item.uri);
										request.putExtra("com.mivorio.dev842139.app1073056.extra.AUTOPLAY", true);
										request.putExtra("com.mivorio.dev842139.app1073056.extra.AUTOPLAY_INTENT", pendingPlayIntent);
										startService(request);
									}

									getEventKey();
									getActivityTitleForAnalytics();
								} else {
									Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
								}


							}
						}
					}
				}
				break;
				case GROUP_DOWNLOAD: {
					if (playlist != null) {
						AudioItem item = playlist.getItem(id);
						if (item != null && item.isRemote()) {
							if (!item.type.isLiveStream()) {
								// Plain download without autoplay, by direct call or by DOWNLOAD
								// intent with AUTOPLAY false.
								if (audioCacheService != null) {
									audioCacheService.requestDownload(item.uri);
								} else {
									Intent downloadIntent = new Intent("com.mivorio.dev842139.app1073056.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.mivorio.dev842139.app1073056.extra.FROM_URI", item.uri);
									downloadIntent.putExtra("com.mivorio.dev842139.app1073056.extra.AUTOPLAY", false);
									startService(downloadIntent);
								}
							}
						}
					}
				}
				break;
				case GROUP_CANCEL: {
					// Cancelling needs the bound cache service; no intent is sent in its place.
					if (playlist != null && audioCacheService != null) {
						AudioItem item = playlist.getItem(id);
						if (item != null) {
							audioCacheService.cancelDownload(item.uri);
						}
					}
				}
				break;
				case GROUP_DELETE_FROM_CACHE: {
					if (playlist != null) {
						AudioItem item = playlist.getItem(id);
						if (item != null) {
							// Deletes through the bound service, or by a DELETE intent when it is
							// not bound.
							if (audioCacheService != null) {
								audioCacheService.deleteCache(item.uri);
							} else {
								Intent deleteIntent = new Intent("com.mivorio.dev842139.app1073056.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								deleteIntent.putExtra("com.mivorio.dev842139.app1073056.extra.FROM_URI", item.uri);
								startService(deleteIntent);
							}
						}
					}
				}
				break;
				case MENU_PLAY: {
					// Both play entries start the row through playTrack.
					playTrack(id);
					getEventKey();
					getActivityTitleForAnalytics();
				}
				break;
				case MENU_PLAY_FROM_TOP: {
					playTrack(id);
					getEventKey();
					getActivityTitleForAnalytics();
				}
				break;
				case MENU_PAUSE: {
					if (audioService != null && playlist != null) {
						Playlist servicePlaylist = audioService.getPlaylist();
						boolean samePlaylist = playlist.matches(servicePlaylist);
						// Pause and stop act only on the row the service is currently playing from
						// this same playlist.
						if (samePlaylist && playlist.isCurrentIndex(id)) {
							audioService.startPosition = 0;
							audioService.setAutoPlay(false);
							startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
						}
					}
				}
				break;
				case MENU_STOP: {
					if (audioService != null && playlist != null) {
						Playlist servicePlaylist = audioService.getPlaylist();
						boolean samePlaylist = playlist.matches(servicePlaylist);
						if (samePlaylist && playlist.isCurrentIndex(id)) {
							audioService.startPosition = 0;
							audioService.setAutoPlay(false);
							startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
						}
					}
				}
				break;
				case MENU_DOWNLOAD_AND_PLAY_FROM_TOP: {
					if (audioService != null && playlist != null) {
						Playlist servicePlaylist = audioService.getPlaylist();
						boolean samePlaylist = playlist.matches(servicePlaylist);
						boolean available = samePlaylist ? playlist.isCurrentIndex(id) : false;
						boolean changed = false;
						// If the row is the service's current track, playback seeks to 0 as well;
						// otherwise only the cache's stored progress for the row goes back to 0.
						// The list is redrawn in either case.
						if (samePlaylist && available) {
							audioService.startPosition = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);

							if (audioCacheService != null) {
								audioCacheService.setProgress(playlist.getUri(id), 0);
							}
							changed = true;
						} else if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(id), 0);
							changed = true;
						}
						if (changed) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
				}
				break;
				default:
					result = super.onContextItemSelected(menuItem);
					break;
			}
		} else {
			result = super.onContextItemSelected(menuItem);
		}
		return result;
	}

	/**
	 * Stores type and row for the permission callbacks; type 1, 2 or 3 doubles as the request
	 * code. With storage access already granted it maps 1, 2, 3 to TYPE_RINGTONE,
	 * TYPE_NOTIFICATION and TYPE_ALARM (1, 2, 4) and clears the pending values.
	 */
	private void requestSystemSoundPermission(final int type, final int id) {
		pendingRequestType = type;
		pendingRequestIndex = id;
		if (ContextCompat.checkSelfPermission(this, WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, WRITE_EXTERNAL_STORAGE)) {
				// Show an explanation to the user *asynchronously* -- don't block
				// this thread waiting for the user's response! After the user
				// sees the explanation, try again to request the permission.
				String message = getString(R.string.file_save_permission_request);
				showPermissionRationale(message, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case Dialog.BUTTON_POSITIVE:
								// Uses the stored field, so the result arrives in
								// onRequestPermissionsResult under the same 1-3 code.
								ActivityCompat.requestPermissions(Audio625505.this, new String[]{WRITE_EXTERNAL_STORAGE}, pendingRequestType);
								break;
							case Dialog.BUTTON_NEGATIVE:
								// Declining or dismissing the rationale drops the pending request.
								pendingRequestType = -1;
								pendingRequestIndex = -1;
								break;
							default:
								pendingRequestType = -1;
								pendingRequestIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestType = -1;
						pendingRequestIndex = -1;
					}
				});
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this, new String[]{WRITE_EXTERNAL_STORAGE}, type);
			}
		} else {
			// Permission has already been granted
			switch (type) {
				case 1:
					setSystemSound(id, TYPE_RINGTONE);
					break;
				case 2:
					setSystemSound(id, TYPE_NOTIFICATION);
					break;
				case 3:
					setSystemSound(id, TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingRequestType = -1;
			pendingRequestIndex = -1;
		}
	}

	private void showPermissionRationale(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
		// One listener serves both buttons; it tells them apart by the which argument.
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
		builder.setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// For example, request code 3 with a granted result calls setSystemSound with the stored
		// row and TYPE_ALARM (4). A denied or empty result does nothing.
		switch (requestCode) {
			case 1: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setSystemSound(pendingRequestIndex, TYPE_RINGTONE);
				}
				break;
			}
			case 2: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setSystemSound(pendingRequestIndex, TYPE_NOTIFICATION);
				}
				break;
			}
			case 3: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setSystemSound(pendingRequestIndex, TYPE_ALARM);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		// The pending values are cleared after every result, granted or not.
		pendingRequestType = -1;
		pendingRequestIndex = -1;
	}

	private void requestWriteSettingsPermission(int type, final int id) {
		pendingRequestType = type;
		pendingRequestIndex = id;
		String message = getString(R.string.write_settings_permission_request);
		showPermissionRationale(message, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case Dialog.BUTTON_POSITIVE:
						// Opens the system page where the user allows this package to modify
						// settings; the return arrives in onActivityResult with request code 50.
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev842139.app1073056"));
						startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
						break;
					case Dialog.BUTTON_NEGATIVE:
						pendingRequestType = -1;
						pendingRequestIndex = -1;
						break;
					default:
						pendingRequestType = -1;
						pendingRequestIndex = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestType = -1;
				pendingRequestIndex = -1;
			}
		});
	}

	private boolean canWriteSettings() {
		boolean result = true;
		// Before API 23 (M) there is no runtime check for writing system settings, so true is
		// returned.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			result = Settings.System.canWrite(this);
		}
		return result;
	}

	/**
	 * Ids for the managed dialogs created in onCreateDialog and filled in onPrepareDialog.
	 */
	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_GETTING_TRACK_INFO = 3;

	void showTrackInfo(final AudioItem item, final DownloadResult result) {
		// Clears the pending fetch first and then posts the display to the UI thread.
		pendingTask = null;
		pendingItem = null;

		if (handler != null) {
			handler.post(new Runnable() { // The dialog has to be shown on the UI thread.
				@Override
				public void run() {

					removeDialog(DIALOG_GETTING_TRACK_INFO);
					// DownloadResult.empty() is compared by identity, so only the exact instance
					// that empty() returns counts as "no result". Any other result, even an empty
					// one, goes through the listener-statistics branch.
					if (result == null || result == DownloadResult.empty()) {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					} else {
						String eol = System.getProperty("line.separator");

						if (result.getSongTitle().length() > 0) {
							// For example, title "Radio" and song "News" give "Radio", two line
							// separators, then "News".
							trackInfoTitle = item.title + eol + eol + result.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}

						StringBuilder builder = new StringBuilder();
						// A non-zero streamStatus selects the online text; four listener and
						// bitrate lines follow.
						builder.append(getString(result.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(eol);
						builder.append(getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners)).append(eol);
						builder.append(getString(R.string.metadata_peak_listeners, result.peakListeners)).append(eol);
						builder.append(getString(R.string.metadata_max_listeners, result.maxListeners)).append(eol);
						builder.append(getString(R.string.metadata_bitrate, result.bitrate));
						trackInfoShoutcast = builder.toString();
					}
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					// Fresh info opens at the top.
					trackInfoScrollY = 0;

					showingTrackInfo = true;

					showDialog(DIALOG_TRACK_INFO);

					isNewTrackUrl(item.uri);
				}
			});
		}
	}

	private boolean isNewTrackUrl(String url) {
		// False for null, and for the URI last recorded in lastBadHtml.
		return url != null && !url.equals(lastBadHtml);
	}

	/** Clears the pending fetch and blanks the track-info fields. */
	static void resetTrackInfo(final Audio625505 activity) {
		activity.pendingTask = null;
		activity.pendingItem = null;
		activity.trackInfoTitle = "";
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = "";
	}

	/** New track info opens at the top. */
	static void resetTrackInfoScroll(final Audio625505 activity) {
		activity.trackInfoScrollY = 0;
	}

	/** Scrolls an already inflated track-info view to the top. */
	static void scrollTrackInfoToTop(final Audio625505 activity) {
		if (activity.trackInfoView != null) {
			final ScrollView scrollView = (ScrollView) activity.trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				scrollView.scrollTo(0, 0);
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(final int id) {
		Dialog result = null;
		switch (id) {
			case DIALOG_TRACK_INFO: {

				// The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
				// can read its scroll offset.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

				result = new android.support.v7.app.AlertDialog.Builder(this)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Closing the dialog by OK or cancel clears the flag, so it is not
								// reopened after recreation.
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();

			}
			break;
			case DIALOG_GETTING_TRACK_INFO: {
				ProgressDialog dialog = new ProgressDialog(this);
				result = dialog;

				dialog.setMessage(getString(R.string.getting_track_info));

				dialog.setIndeterminate(true);

				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling the progress dialog stops the fetch and removes the dialog,
						// so a fresh one is built next time.
						if (pendingTask != null) {
							pendingTask.cancel(true);
							pendingTask = null;
							pendingItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
			}
			break;
			default: {
				result = super.onCreateDialog(id);
			}
			break;
		}
		return result;
	}

	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {

			case DIALOG_TRACK_INFO: {
				// Fills the dialog only while showingTrackInfo is true; each section's heading,
				// divider and text are shown together or hidden together.
				if (showingTrackInfo && trackInfoView != null) {

					TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (titleText != null) {

						if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
							titleText.setText(trackInfoTitle);
						} else {
							// An empty title falls back to the no-title string.
							titleText.setText(getString(R.string.track_has_no_title));
						}
					}

					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.VISIBLE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.VISIBLE);
						}
						if (artistText != null) {
							artistText.setText(trackInfoArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.GONE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.GONE);
						}
						if (artistText != null) {
							artistText.setVisibility(View.GONE);
						}
					}

					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.VISIBLE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.VISIBLE);
						}
						if (albumText != null) {
							albumText.setText(trackInfoAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.GONE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.GONE);
						}
						if (albumText != null) {
							albumText.setVisibility(View.GONE);
						}
					}

					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.VISIBLE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.VISIBLE);
						}
						if (yearText != null) {
							yearText.setText(trackInfoYear);
							yearText.setVisibility(View.VISIBLE);
						}
					} else {

						if (yearHeading != null) {
							yearHeading.setVisibility(View.GONE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.GONE);
						}
						if (yearText != null) {
							yearText.setVisibility(View.GONE);
						}
					}

					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if (shoutcastText != null) {
							shoutcastText.setText(trackInfoShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.GONE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.GONE);
						}
						if (shoutcastText != null) {
							shoutcastText.setVisibility(View.GONE);
						}
					}

					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (descriptionText != null) {
							descriptionText.setText(trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);

							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// The scroll is posted so it runs after the new text is laid out;
								// it is applied only when a description is shown.
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.GONE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.GONE);
						}
						if (descriptionText != null) {
							descriptionText.setVisibility(View.GONE);
						}
					}
				}
			}
			break;

			case DIALOG_GETTING_TRACK_INFO: {
				// Chooses the fetch by item type: metadata for live streams, asset reading for
				// bundled files, file reading for the rest. A null pendingItem posts the error
				// task.
				if (pendingItem != null) {
					AudioItem item = pendingItem;
					if (item.type.isLiveStream()) {
						// A stream URI recorded in lastBadHtml is not fetched again; its info is
						// shown with the empty result.
						if (isNewTrackUrl(item.uri)) {
							pendingItem = item;
							MetadataTask.DownloadCallback callback = new Audio625505_DownloadCallback(this, item);
							MetadataTask metadataTask = new MetadataTask(callback);
							pendingTask = metadataTask;
							metadataTask.execute(item.uri);
						} else {
							showTrackInfo(item, DownloadResult.empty());
						}
					} else {
						pendingItem = item;
						LoadCallback callback = new Audio625505_LoadCallback(this, item);
						if (item.isAsset()) {
							AssetInfoTask assetTask = new AssetInfoTask(callback);
							pendingTask = assetTask;
							try {
								String uri = item.uri;
								String folder = playlist != null ? playlist.folder : null;
								// Assets live under the playlist folder when one is set: folder
								// "tracks" and URI "a.mp3" open "tracks/a.mp3".
								if (folder != null && !"".equals(folder)) {
									uri = folder + "/" + uri;
								}
								final AssetFileDescriptor fileDescriptor = getAssets().openFd(uri);
								assetTask.execute(fileDescriptor);
							} catch (IOException e) {
								e.printStackTrace();
								// When the asset cannot be opened the pending fetch is dropped and
								// a task is posted that shows the info without file data.
								pendingTask = null;
								pendingItem = null;
								if (handler != null) {
									handler.post(new Audio625505_ShowTrackInfoTask(this, item));
								}
							}
						} else {
							AudioFileTask audioTask = new AudioFileTask(callback);
							pendingTask = audioTask;

							audioTask.execute(item.uri);
						}
					}
				} else {
					if (handler != null) {
						handler.post(new Audio625505_TrackInfoErrorTask(this));
					}
				}
			}
			break;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == WRITE_SETTINGS_REQUEST_CODE) {
			// Returning from the settings screen, the request continues into the storage step only
			// if access was granted and a request is still pending.
			if (canWriteSettings()) {
				if (pendingRequestType != -1 && pendingRequestIndex != -1) {
					requestSystemSoundPermission(pendingRequestType, pendingRequestIndex);
				}
			} else {
				pendingRequestType = -1;
				pendingRequestIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private boolean hasCellularRadio() {
		boolean result = false;

		TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		if (manager != null) {
			// PHONE_TYPE_NONE means no cellular radio.
			int type = manager.getPhoneType();
			result = type != TelephonyManager.PHONE_TYPE_NONE;
		} else {
			// With no telephony service the device is treated as having a radio.
			result = true; // Assume a phone when the telephony service is unavailable.
		}

		return result;
	}

	/**
	 * Checks in order that external storage is mounted, a playlist exists, the row is valid and
	 * not a live stream, and, for a ringtone, that there is a cellular radio; it then asks
	 * SetRingtoneService to set the sound. Each failure shows its own message.
	 */
	private void setSystemSound(final int position, final int type) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;

				if (item != null) {
					if (!item.type.isLiveStream()) {
						if (hasCellularRadio() || type != TYPE_RINGTONE) {
							Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
							ringtoneIntent.putExtra("com.mivorio.dev842139.app1073056.SetRingtoneService.AUDIO_ITEM", item);
							ringtoneIntent.putExtra("com.mivorio.dev842139.app1073056.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							ringtoneIntent.putExtra("com.mivorio.dev842139.app1073056.SetRingtoneService.RINGTONE_TYPE", type);
							startService(ringtoneIntent);
						} else {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					} else {
						String soundType = getSoundTypeName(type);
						String message = getString(R.string.unable_to_set_live_stream, soundType);
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			String soundType = getSoundTypeName(type);
			String message = getString(R.string.unable_to_set_no_external_storage, soundType);
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Maps TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM to display names; any other value
	 * throws IllegalArgumentException.
	 */
	private String getSoundTypeName(int type) {
		String soundType = "Invalid type";
		switch (type) {
			case TYPE_RINGTONE:
				soundType = getString(R.string.ringtone);
				break;
			case TYPE_NOTIFICATION:
				soundType = getString(R.string.notification_sound);
				break;
			case TYPE_ALARM:
				soundType = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return soundType;
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Builds "title (artist, album, year)" from whichever parts are non-empty, adds the URI if it
	 * is shareable, and wraps it in the listening_to text. For example, title "Song", artist "A",
	 * year "1999" and no album give "Song (A, 1999)". Without a title, the URI is used alone.
	 */
	private String getNowPlayingText(final AudioItem item) {
		String text = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;

				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				if (hasArtist || hasAlbum || hasYear) {
					title += " (";
					if (hasArtist) {
						title += artist;
						if (hasAlbum) {
							title += ", " + album;
						}
						if (hasYear) {
							title += ", " + year;
						}
					} else {
						if (hasAlbum) {
							title += album;
							if (hasYear) {
								title += ", " + year;
							}
						} else {
							if (hasYear) {
								title += year;
							}
						}
					}
					title += ")";
				}
				text = title;
				if (item.hasShareableUrl()) {
					if (text.length() > 0) {
						text += " ";
					}
					text += item.uri;
				}

			} else {
				text = item.uri;
				if (text == null || text.length() <= 0) {
					text = "";
				}
			}
		}
		return getString(R.string.listening_to, text);
	}

	private boolean cacheFileExists(String fileName) {
		// False unless the cache service is bound and the name is non-empty; the path comes from
		// the cache service.
		return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getFilePath(fileName)).exists();
	}

	@Override
	public void onClick(final View view) {
		if (view != null) {
			final int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					// The play button plays this playlist's current index, or 0 without a
					// playlist.
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;

					// Start playing.
					Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					playIntent.putExtra("com.mivorio.dev842139.app1073056.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					playIntent.putExtra("com.mivorio.dev842139.app1073056.extra.PLAYER_TYPE", 0);
					startService(playIntent);

					getEventKey();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				// Prev and next go to the service when it holds this playlist; otherwise only this
				// list's current index moves and the rows redraw.
				if (isCurrentPlaylistPlaying()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.previous();

					RecyclerView.Adapter adapter =recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isCurrentPlaylistPlaying()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {

					playlist.next(AdvanceMode.MANUAL);

					RecyclerView.Adapter adapter =recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				// The shuffle button toggles between SEQUENTIAL and SHUFFLE and shows a toast.
				ShuffleMode mode = getShuffleMode();
				if (mode == ShuffleMode.SEQUENTIAL) {
					setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				RepeatMode now = getRepeatMode();
				// The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
				switch (now) {
					case OFF:
						setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
				}
			}
		}
	}

	/**
	 * Expands the refresh item's action view, or, before the menu exists, sets refreshPending so
	 * onCreateOptionsMenu starts it.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			refreshPending = false;
		} else {
			refreshPending = true;
		}
	}

	/**
	 * refreshPending is cleared even when there is no menu item to collapse.
	 */
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshPending = false;
	}

	/**
	 * Starts at -1 and gets the display rotation in onCreate.
	 */
	private int lastRotation = -1;

	/**
	 * The seek bar is enabled only while the service holds this playlist. Otherwise the bar resets
	 * to "0:00" with the no-track title and the time shows steadily.
	 */
	private void updatePlayerUi() {

		// The seek bar is looked up on every call because onStop drops the reference.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isCurrentPlaylistPlaying()) {
				seekBar.setEnabled(true);

				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());

					boolean hasTitle = titleView != null;
					boolean hasStatus = statusText != null;
					// The service's title replaces the current one when the title view is not
					// cached, there is no status, or the status is the no-track placeholder.
					if (!hasTitle || !hasStatus || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					final String DEFAULT_TIME = "0:00";
					int position = audioService.getCurrentPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText(DEFAULT_TIME);
					}
					int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTimeText(TimeFormatter.format(duration));
					} else {
						setTotalTimeText(DEFAULT_TIME);
					}
					if (audioService.isPlaying()) {
						// Starts the one-second poll; progressUpdater keeps it going while
						// playing.
						seekBar.postDelayed(progressUpdater, 1000);  // Wait 1 second before updating again.
					}
				} else {
					seekBar.setProgress(0);
				}

				// Respond to user seeking.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser) {
							if (audioService != null) {
								if (isCurrentPlaylistPlaying()) {
									audioService.seekTo(progress);
								}
								setCurrentTimeText(TimeFormatter.format(progress));
							}
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});

				updatePlayButtons(audioService.isPlaying());

			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);

				updatePlayButtons(false);

				final String DEFAULT_TIME = "0:00";
				setCurrentTimeText(DEFAULT_TIME);
				setTotalTimeText(DEFAULT_TIME);

				setTrackTitle(getString(R.string.no_track));

				stopBlinking();

				// The rows redraw so no row stays marked as playing.
				RecyclerView.Adapter adapter =recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * The limit in milliseconds tells the manager how old a saved playlist may be: 0 or one day,
	 * depending on the caller.
	 */
	private void requestPlaylistLoad(long ageLimit) {

		Intent loadIntent = new Intent("com.mivorio.dev842139.app1073056.Audio625505.PlaylistManager.action.LOAD", null, this, Audio625505_PlaylistManager.class);
		loadIntent.putExtra("com.mivorio.dev842139.app1073056.PlaylistManager.extra.FILENAME", "Audio625505_playlist.json");
		final String MAX_AGE_MILLISECS = "com.mivorio.dev842139.app1073056.PlaylistManager.extra.MAX_AGE_MILLISECS";
		loadIntent.putExtra(MAX_AGE_MILLISECS, ageLimit);
		startService(loadIntent);

	}

	private void savePlaylist() {
		Intent saveIntent = new Intent("com.mivorio.dev842139.app1073056.Audio625505.PlaylistManager.action.SAVE", null, this, Audio625505_PlaylistManager.class);
		saveIntent.putExtra("com.mivorio.dev842139.app1073056.PlaylistManager.extra.FILENAME", "Audio625505_playlist.json");
		// The intent carries only the file name, so the playlist to save is passed through
		// setLastPlaylist before the service starts.
		Audio625505_PlaylistManager.setLastPlaylist(playlist);
		startService(saveIntent);
	}

	private void updatePlayButtons(final boolean playing) {
		// showPlay true means playback is running on this playlist: play is hidden and pause is
		// shown.
		boolean showPlay = playing && isCurrentPlaylistPlaying();

		// Get a reference to the small player if we don't have one yet.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPlay) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPlay) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void updateShuffleIcon(ShuffleMode mode) {
		ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			switch (mode) {
				case SEQUENTIAL:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				// SHUFFLE changes only the tint and keeps whatever drawable is set.
				case SHUFFLE:
					button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void updateRepeatIcon(RepeatMode mode) {
		ImageView icon = (ImageView) findViewById(R.id.indicator_repeat);
		if (icon != null) {
			switch (mode) {
				case OFF:
					icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					icon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					// ONE_TRACK is the only mode with the repeat-one drawable.
					icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					icon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					icon.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					// The last setColorFilter call is the one that stays in effect, so ALL_TRACKS
					// is tinted primaryColor.
					icon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					icon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void showToast(String message) {
		// Null or empty messages show nothing.
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private void setTrackTitle(String text) {
		// statusText is updated even when the title view cannot be found.
		statusText = text;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(text);
		}
	}

	/*
	 * Stop blinking: the time shows steadily (it blinks only while paused).
	 */
	private void stopBlinking() {
		// Acts only after the time view has been looked up once.
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev842139.app1073056.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mivorio.dev842139.app1073056.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	// ...end object methods.

	// Start of helper class(es)...

	/*
	 * Helper class to handle state changed from audio server.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			// Broadcasts are ignored unless the service holds this playlist.
			if (!isCurrentPlaylistPlaying()) {
				return;
			}
			if ("com.mivorio.dev842139.app1073056.broadcast.STATE_CHANGED".equals(action)) {
				final String stateName = intent.getStringExtra("com.mivorio.dev842139.app1073056.extra.STATE");
				intent.getIntExtra("com.mivorio.dev842139.app1073056.extra.PLAYER_TYPE", 0);

				// valueOf throws if the STATE extra is missing or is not a PlaybackState name.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
				switch (state) {
					// Preparing shows the service title, the pause button and a reset time.
					case Preparing: {

						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayButtons(true);
						stopBlinking();

						if (seekBar != null) {
							seekBar.setProgress(0);
						}

						String DEFAULT_TIME = "0:00";
						setCurrentTimeText(DEFAULT_TIME);
					}
					break;
					case Playing: {
						// Playing runs a full refresh, which also restarts the progress poll.
						updatePlayerUi();

						updatePlayButtons(true);
						stopBlinking();
					}
					break;
					case Paused: {
						// Paused shows play and starts the blink.
						updatePlayButtons(false);
						if (blinker != null) {
							blinker.start();
						}
					}
					break;
					case Stopped: {
						// The seek bar may have been dropped in onStop, so it is looked up again.
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						String DEFAULT_TIME = "0:00";
						setCurrentTimeText(DEFAULT_TIME);

						updatePlayButtons(false);
						stopBlinking();

						// On stop the title is blanked unless it is already the no-track
						// placeholder.
						if (statusText != null) {
							final String noTrack = getString(R.string.no_track);
							if (!statusText.equals(noTrack)) {
								setTrackTitle("");
							}
						}
					}
					break;
				}
				RecyclerView.Adapter adapter =recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev842139.app1073056.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					final String EXTRA_SEEK_POSITION = "com.mivorio.dev842139.app1073056.extra.SEEK_POSITION";
					final int DEFAULT_POSITION = 0;
					// A missing position extra counts as 0.
					int position = intent.getIntExtra(EXTRA_SEEK_POSITION, DEFAULT_POSITION);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			} else if ("com.mivorio.dev842139.app1073056.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.mivorio.dev842139.app1073056.extra.NOW_PLAYING_TEXT");
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else {
					// An empty text shows the placeholder. A new text that arrives while the
					// service is stopped becomes an empty title unless the current status is the
					// placeholder.
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null) {
						final String noTrack = getString(R.string.no_track);
						if (!statusText.equals(noTrack)) {
							text = "";
						}
					}
				}
				setTrackTitle(text);

			} else if ("com.mivorio.dev842139.app1073056.broadcast.TRACK_CHANGED".equals(action)) {

			} else if ("com.mivorio.dev842139.app1073056.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.mivorio.dev842139.app1073056.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					// A service error message replaces the title.
					setTrackTitle(errorMessage);
				}

			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A download started, ended or was deleted: redraw the rows' marks
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	/*
	 * Helper class to handle playlist changes from the playlist manager.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if ("com.mivorio.dev842139.app1073056.Audio625505.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// samePlaylist is worked out from the old playlist, before it is replaced below,
				// because the test asks whether the service was playing the list this Activity
				// showed. It is also true when the service is bound but has no playlist yet.
				boolean samePlaylist = false;
				if (audioService != null) {
					samePlaylist = true;
					Playlist servicePlaylist = audioService.getPlaylist();
					if (servicePlaylist != null) {
						samePlaylist = servicePlaylist.matches(playlist);
					}
				}

				// Preserve repeat mode and shuffle order.
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();

				final Playlist loadedPlaylist = Audio625505_PlaylistManager.getLastPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// Lines up the loaded playlist's current index and state with the service
					// before the list is drawn.
					syncPlaylistWithService();

					refreshPlaylistView();

					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					// The loaded playlist is saved back at once.
					savePlaylist();

					if (samePlaylist) {
						// Only a service that held the old playlist, or had none, is switched to
						// the loaded one.
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					updatePlayerUi();
					// A service already paused on this playlist starts the time blinking.
					if (audioService != null && isCurrentPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinker != null) {
							blinker.start();
						}
					}
				}
			} else if ("com.mivorio.dev842139.app1073056.Audio625505.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

				// No usable saved playlist means building it again by expansion.
				expandPlaylist();

			} else if ("com.mivorio.dev842139.app1073056.Audio625505.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same hand-over as a load, without saving; the manager was asked to save after
				// expanding.
				boolean samePlaylist = false;
				if (audioService != null) {
					samePlaylist = true;
					Playlist servicePlaylist = audioService.getPlaylist();
					if (servicePlaylist != null) {
						samePlaylist = servicePlaylist.matches(playlist);
					}
				}

				// Preserve repeat mode and shuffle order.
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();

				final Playlist loadedPlaylist = Audio625505_PlaylistManager.getLastPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylistWithService();

					refreshPlaylistView();

					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					if (samePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}

				// The refresh animation stops once expansion has finished.
				stopRefreshAnimation();
			} else if ("com.mivorio.dev842139.app1073056.Audio625505.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev842139.app1073056.Audio625505.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("com.mivorio.dev842139.app1073056.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// valueOf throws if the STATUS extra is not a PlaylistStatus name; only
					// ERROR_EXPANDING stops the animation.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						case ERROR_SAVING:
							break;
					}
				}
			}
		}
	}

	/**
	 * When the service holds a different but matching playlist, the service's current track is
	 * located in this one, first by the service's index if it still points at that track, then by
	 * item, then by URI. A playlist that does not match returns early without a hand-over;
	 * otherwise the service gets this playlist with start position 0.
	 */
	private void syncPlaylistWithService() {
		if (audioService != null && playlist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				if (!servicePlaylist.isIdenticalTo(playlist)) {
					if (!servicePlaylist.matches(playlist)) {
						return;
					}
					int index = -1;

					index = servicePlaylist.getCurrentIndex();
					// For example, a service index of 2 whose item is no longer the playing track
					// is dropped and the playing item is searched for in this list.
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						index = -1;
						if (item != null) {
							index = playlist.indexOf(item);
							if (index == -1) {
								index = playlist.indexOfUri(item.uri);
							}
						}
					}
					// If no valid index is found, the current index stays as loaded.
					if (playlist.isValidIndex(index)) {
						playlist.setCurrentIndex(index);
					}
				}
				// The service's playback state is copied whenever it has a playlist.
				playlist.playerState = audioService.getState();
			}
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * Reconciles each row's cache record with the files on disk and with playback, on a background
	 * thread, and reports whether anything changed so onPostExecute can redraw.
	 */
	final class CacheStatusTask extends AsyncTask {
		Audio625505 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean changed = false;

			if (activity.playlist != null && activity.audioCacheService != null) {
				boolean enabled = CachePreferences.isCacheEnabled();
				boolean enqueuing = CachePreferences.isQueueEnabled();

				if (activity.audioService != null) {
					boolean samePlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
					// When the service is on another playlist, rows are compared with an empty
					// item instead of the service's track.
					AudioItem item = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

					final int size = activity.playlist.size();
					for (int i = 0; i < size; ++i) {
						if (isCancelled()) {
							break;
						}
						AudioItem listItem = activity.playlist.getItem(i);
						if (listItem == null) {
							continue;
						}
						final String url = listItem.uri;
						final boolean sameTrack = listItem.isSameTrack(item);
						if (activity.audioCacheService.containsItem(url)) {
							CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
							// A record marked downloaded whose file is gone, or with caching off,
							// loses the mark.
							if (cacheItem.downloaded) {
								boolean cached = enabled && activity.cacheFileExists(cacheItem.fileName);
								if (!cached) {
									activity.audioCacheService.setDownloaded(url, false);
									changed = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								boolean cached = enabled && activity.cacheFileExists(cacheItem.fileName);
								if (cached) {
									activity.audioCacheService.setDownloaded(url, true);
								} else {
									activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
								}
								changed = true;
							}
							CacheItem.CacheState state = cacheItem.state;
							// With queueing on, queued remote files that are not live streams are
							// requested again.
							if (enqueuing && state == CacheItem.CacheState.QUEUED) {
								if (listItem.isRemote() && !listItem.type.isLiveStream()) {
									activity.audioCacheService.requestDownload(listItem.uri);
								}
							} else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
								// A row still marked PLAYING or STREAMING that is not the
								// service's current track becomes STOPPED.
								if (!samePlaylist || !sameTrack) {
									activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
						}

						// The service's current track is set to STREAMING, PLAYING or PAUSED; a
						// stopped service leaves it unchanged.
						if (samePlaylist && sameTrack) {
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									activity.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
								} else {
									activity.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
								}
							} else {
								if (!activity.audioService.isPaused()) {
									continue;
								}
								activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
							}
							changed = true;
						}
					}
				} else {
					// Without the playback service, only the download marks are checked against
					// the files.
					final int size = activity.playlist.size();
					for (int i = 0; i < size; ++i) {
						if (isCancelled()) {
							break;
						}
						AudioItem listItem = activity.playlist.getItem(i);
						if (listItem == null) {
							continue;
						}
						final String url = listItem.uri;
						if (activity.audioCacheService.containsItem(url)) {
							CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
							if (cacheItem.downloaded) {
								if (enabled && activity.cacheFileExists(cacheItem.fileName)) {
									continue;
								}
								activity.audioCacheService.setDownloaded(url, false);
							} else {
								if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
									continue;
								}
								if (enabled && activity.cacheFileExists(cacheItem.fileName)) {
									activity.audioCacheService.setDownloaded(url, true);
								} else {
									activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
								}
							}
							changed = true;
						}
					}
				}
			}
			return changed;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			// A cancelled task or one with no changes does not redraw.
			if (!isCancelled() && changed) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter =activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}
}
