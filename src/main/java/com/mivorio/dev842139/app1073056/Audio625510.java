/*
 * Activity that lists audio tracks in a RecyclerView and controls a bound player service and a
 * bound cache service. onCreate builds the playlist straight from resource arrays, unless the list
 * is expandable; in that case it asks a playlist manager service to load or expand the list and
 * waits for that service's local broadcasts. onStart binds both services and registers four local
 * receivers, and onStop saves an expandable playlist, unbinds the services and unregisters the
 * receivers. Playback commands reach the player as service intents. The transport bar, shuffle and
 * repeat icons and per-row cache marks are kept current by receivers, a once-a-second progress
 * runnable and a background cache sync task. Row context menus set system sounds after permission
 * steps, share links, show track info and manage cached downloads.
 */
package com.mivorio.dev842139.app1073056;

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
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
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

/**
 * Serves as the click listener for the transport buttons and as the adapter's row-click and
 * row-menu listener, so refreshPlaylistAdapter passes this activity to the adapter in all three
 * roles.
 */
public class Audio625510 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnTrackMenuListener {
    private static boolean sEnabled = true;
    /**
     * A single checker shared by every instance of this activity, because the field is static;
     * isParentReachable asks it about the "material" key.
     */
    private static MivorioActivity.ParentChecker sParentChecker = new MivorioActivity.ParentChecker();
    /**
     * Set only by onToolbarSwatchReady, and only when it receives a real swatch (not -1); it
     * becomes the background colour of the controls bar.
     */
    private int toolbarSwatchColor;

    @Override
    protected boolean isParentReachable() {
        return sParentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio625510_activity_title);
    }

    @Override
    protected void setContentView() {
        // Inflates audio_main. onCreate depends on this layout holding the music_controls stub and
        // the recycler, which it reads without a null check.
        setContentView(R.layout.audio_main);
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

    // Local broadcast manager
    private LocalBroadcastManager localBroadcastManager;

    // Receivers
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Each receiver is created and registered in onStart only while its field is null, and
     * unregistered and nulled in onStop, so null means "not registered".
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver cacheServiceReceiver;

    /**
     * The last text passed to setTrackTitle. It is saved and restored with the instance state and
     * compared with the no_track string to decide whether a new title may overwrite the current
     * one.
     */
    private String statusText;
    /**
     * The one running cache sync; startCacheSync cancels it before replacing it, and onStop
     * cancels and clears it.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * The content view of the track-info dialog, inflated by onCreateDialog(2). onPrepareDialog
     * fills it, and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;

    // Track Info Fields
    int trackInfoScrollY;
    /**
     * These text fields hold what the info dialog shows. They are filled by showTrackInfoDialog or
     * by the tag-loading callback, read by onPrepareDialog(2), and written into the saved state so
     * a recreated screen shows the same dialog contents.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched. It is non-null from the context-menu choice until a
     * result or a cancel arrives, and onCreate treats a restored non-null value like an open info
     * dialog.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The fetch in flight. onDestroy cancels it, and so does the progress dialog's cancel
     * listener; the result callbacks clear it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Restored from the saved state and checked by isNewTrackUrl. A live stream whose uri equals
     * this value skips the metadata fetch and gets an empty result.
     */
    volatile String lastBadHtml;

    // Flags
    private boolean playlistExpandable;
    /**
     * A request to start track 0 once both a playlist and the player exist. Whichever of
     * onServiceConnected or refreshPlaylistAdapter handles it clears it.
     */
    private boolean playFirstPending;
    /**
     * Set when the activity hands over its non-configuration instance, and reset in every onPause.
     */
    private boolean configurationChanging;
    /**
     * True from showTrackInfoDialog or the tag callback until the info dialog's OK or cancel. It
     * is saved, so the dialog state survives recreation.
     */
    boolean showingTrackInfo;
    /**
     * Records a request to show refresh progress that came before the refresh menu item existed.
     * onCreateOptionsMenu replays it, and showRefreshAction and hideRefreshAction clear it.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set whenever the playlist
     * is expandable.
     */
    private boolean needRefreshAction;

    // UI Fields
    private MenuItem refreshMenuItem;
    /**
     * Only ever cleared here, when the cache service disconnects.
     */
    private CacheServiceConnectionHelper cacheHelper;
    /**
     * Looked up again by every updatePlaybackUi call and nulled in onStop, so receiver code that
     * runs after onStop skips the seek bar until the next refresh.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Stays -1 until onCreate resolves it. The share paths use it to name the app when no track
     * text is available.
     */
    int appLabelId = -1;
    /**
     * The context-menu group (1 ringtone, 2 notification, 3 alarm) and the row that survive the
     * permission round trips. -1 in either field means no request is pending.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;

    // Playlist Fields
    private Playlist playlist;

    // Settings
    private PlayerType streamType = PlayerType.STREAM;

    /**
     * One toast is reused, so quick repeated toggles replace its text instead of stacking new
     * toasts.
     */
    private Toast toast = null;

    /**
     * Defaults used until applyThemeColors runs. Primary colours the active controls; secondary
     * colours the shuffle and repeat indicators when they are off.
     */
    private int primaryTint = 0xdfffffff;
    private int secondaryTint = 0xdfffffff;

    // Service Fields
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called. onStart therefore does not bind a second time before
     * the connection arrives, and onStop still unbinds a bind that has not yet connected.
     */
    private boolean bindPending = false;
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Taken from the binder's serviceRef. The result of get() can be null, so every use below
     * checks it. The reference is kept after unbinding until onDestroy clears it.
     */
    private AudioService audioService;

    // Cache Service Fields
    private boolean cacheServiceBound;
    private AudioCacheService cacheService;

    /**
     * The visibility the next blink tick applies to the current-time view.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on its main thread. Work posted here, such as dialog changes after
     * a fetch, therefore runs on the UI thread.
     */
    private final Handler handler = new Handler();

    // Current display rotation
    private int displayRotation = -1;

    // Track to play automatically, taken from the launching intent
    private int autoPlayTrackIndex = -1;

    // Player Service Connection
    private ServiceConnection playerConnection = new ServiceConnection() {
        // Runs once the player binds. It first refreshes the transport bar, then reconciles
        // playlists, then handles a pending autoplay request, and finally redraws the shuffle and
        // repeat icons from the saved modes.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            Audio625510.this.audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();
            if (audioService != null) {
                // The player is paused on this screen's tracks, so the time display resumes
                // blinking as it would after a Paused broadcast.
                if (isCurrentPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }
            if (playlist != null && audioService != null) {
                Playlist playerPlaylist = audioService.getPlaylist();
                // A player with no tracks simply takes this screen's list, without autoplay and
                // with the start position at 0.
                if (playerPlaylist == null || playerPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.matches(playerPlaylist)) {
                    playlist = playerPlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(playerPlaylist);
                    }
                }
                // An index from the launching intent takes priority over the play-first request.
                // Both requests are cleared, so a later connection does not replay them.
                if (autoPlayTrackIndex >= 0) {
                    playTrackAt(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    playFirstPending = false;
                } else if (playFirstPending) {
                    playTrackAt(0);
                    playFirstPending = false;
                }
            }
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared. audioService still refers to the old service until
            // onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        // The calls run in this order: choose the shared cache file, start merging the
        // activity-specific cache file, then resync the rows so their marks match the service's
        // records.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            Audio625510.this.cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheServiceBound = true;

            cacheService.setCurrentCache("audio_cache.dat");
            cacheService.startMergeAndDelete("Audio625510_cache.dat");
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            // The helper is dropped when the service goes away; nothing else here clears it.
            cacheHelper = null;
        }
    };

    // Makes the playing time blink
    private BlinkController blinkTimer = new BlinkController(new Runnable() {
        // Each tick flips the current-time view. Example: with blinkVisible false, the first tick
        // hides the view and sets the flag true, and the next tick shows it again. Nothing happens
        // until the view has been found.
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    // Updates the progress bar once a second while playing
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getCurrentPosition();
                    // -1 means the player has no position. The bar gets -1, which the standard
                    // progress bar clamps to its minimum, and the label shows "0:00".
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Posted on the seek bar, so the next tick also runs on the UI thread.
                        // updatePlaybackUi starts the first tick.
                        seekBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Builds the controls and list, restores saved state, decides how the playlist is
        // obtained, then loads the ad and applies theme colours. Binding and receiver registration
        // wait for onStart.
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio625510_activity_title);

        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id from its own layout instead of taking one
            // from the stub.
            controlsStub.setInflatedId(View.NO_ID);
            View controlsView = controlsStub.inflate();
            if (controlsView == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // The play and pause buttons are kept in fields because setPlayPauseVisibility toggles
        // them. The other buttons below are only wired to onClick, and a missing button is
        // skipped.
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

        // Bind by ID without bothering to store them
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

        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once per instance; the -1 check only skips the lookup when the field is already
        // set.
        if (appLabelId == -1) {
            appLabelId = AppInfoUtils.getAppLabelId(this);
        }

        // This local shadows the field. The field gets the saved flag alone, while the local also
        // turns true when a fetch was pending, and only the local chooses the playlist age limit
        // below.
        boolean showingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            showingTrackInfo = showingTrackInfo || pendingTrackInfoItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // A restored status text is shown at once, before the player binds.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // The launching intent's AutoPlayTrack extra is read only on a fresh start; -1 means no
        // request.
        if (intent != null) {
            // A recreated screen does not play the launching request again.
            autoPlayTrackIndex = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            intent.getBooleanExtra("fromNotification", false);
        }

        playFirstPending = false;
        // While the manager is already loading or expanding, no new request is sent; the result
        // arrives through PlaylistManagerReceiver.
        if (!Audio625510_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio625510_track_types, R.array.Audio625510_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The age limit is in milliseconds. Normally it is 24 × 3600 × 1000 = 86,400,000
                // (one day). When the info dialog is coming back it is 0, so the manager is asked
                // for a file of any age no older than now.
                loadPlaylistFromFile(showingTrackInfo ? 0 : 24 * 3600L * 1000L);
            } else {
                // A non-expandable playlist is built synchronously from four parallel resource
                // arrays (files, titles, descriptions, types), with the saved shuffle and repeat
                // modes.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // The same name and class-name id are used in expandPlaylist, so playlists built
                // either way carry identical identifiers.
                builder.name = "Audio625510/playlist_2";
                Playlist.PlaylistBuilder tracksBuilder = builder.addTracks(this,
                        R.array.Audio625510_track_files,
                        R.array.Audio625510_track_titles,
                        R.array.Audio625510_track_descriptions,
                        R.array.Audio625510_track_types);
                tracksBuilder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = getRepeatMode();
                tracksBuilder.id = getClass().getName();

                playlist = tracksBuilder.build();

                refreshPlaylistAdapter();
            }
        } else {
            // After recreation the expandable flag and refresh need were restored from the bundle.
            // Only a fresh start derives them again.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio625510_track_types, R.array.Audio625510_track_files);
                needRefreshAction = playlistExpandable;
            }
            // The refresh progress is shown only during an expansion, and it is hidden when
            // PLAYLIST_EXPANDED or ERROR_EXPANDING arrives.
            if (Audio625510_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        // The volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, adLayout, AdConfig.Placement.CONTENT);

        // The rotation at creation time is recorded; -1 stays when no display is returned.
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        applyThemeColors(-1);
    }

    /**
     * A swatch of -1 means "take the text colour of the toolbar theme"; any other value becomes
     * the primary tint. The secondary tint is derived from the primary when a toolbar theme exists
     * and equals it otherwise. The transport buttons, title and times get the primary tint, and
     * the two mode indicators get the secondary one.
     */
    private void applyThemeColors(int swatch) {
        if (swatch == -1) {
            int attr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (attr != 0) {
                primaryTint = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, attr));
            }
        } else {
            primaryTint = swatch;
        }
        secondaryTint = primaryTint;
        int attr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (attr != 0) {
            secondaryTint = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, attr), primaryTint);
        }
        ImageView view = (ImageView) findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryTint);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryTint);
        }
        ImageView imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryTint);
        }
    }

    /**
     * A swatch of -1 leaves the controls background unchanged. The text colour passes through to
     * applyThemeColors, where -1 again means "use the theme colour".
     */
    @Override
    protected void onToolbarSwatchReady(int swatch, int textColor) {
        if (swatch != -1) {
            toolbarSwatchColor = swatch;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarSwatchColor);
            }
        }
        applyThemeColors(textColor);
    }

    /**
     * Produces "audio_event": "Audio" lower-cased to "audio", then "_event" appended.
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public void onStart() {
        // The player type preference is read again on every start.
        super.onStart();

        streamType = PodcastPreferences.getPlayerType(this);

        // Bind to audio player service
        Intent serviceIntent;
        // Binds only when neither bound nor pending. The START intent carries player type 0, and
        // BIND_AUTO_CREATE creates the service if it is not running.
        if (!serviceBound && !bindPending) {
            bindPending = true;
            serviceIntent = new Intent("com.mivorio.dev842139.app1073056.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev842139.app1073056.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Bind the cache service if not already bound
        if (!cacheServiceBound) {
            // The cache service has no pending flag; only cacheServiceBound gates this bind.
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Service broadcast receiver
        if (audioServiceReceiver == null) {
            // All receivers go through LocalBroadcastManager, so they receive only broadcasts sent
            // inside this process. Every filter also adds CATEGORY_DEFAULT.
            IntentFilter filter = new IntentFilter("com.mivorio.dev842139.app1073056.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev842139.app1073056.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev842139.app1073056.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev842139.app1073056.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev842139.app1073056.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Ringtone set broadcast receiver
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev842139.app1073056.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev842139.app1073056.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev842139.app1073056.Audio625510.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev842139.app1073056.Audio625510.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev842139.app1073056.Audio625510.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev842139.app1073056.Audio625510.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev842139.app1073056.Audio625510.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        if (cacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev842139.app1073056.AudioCache.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev842139.app1073056.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev842139.app1073056.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev842139.app1073056.AudioCache.broadcast.STATUS_CHANGE");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheServiceReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(cacheServiceReceiver, filter);
        }

        // Refreshes the bar from whatever service reference is still held; the connection callback
        // refreshes it again once the service binds.
        updatePlaybackUi();
    }

    @Override
    protected void onRestart() {
        // Only an expandable playlist reacts. A manager status of EXPANDED starts a new expansion,
        // SAVED reloads the file with the one-day limit, and any other status leaves the list as
        // it is.
        super.onRestart();
        if (playlistExpandable) {
            AdManager.onActivityRestart();
            PlaylistStatus status = Audio625510_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistFromFile(24 * 3600L * 1000L);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Saves the scroll position on every pause, so refreshPlaylistAdapter can restore it after
        // recreation or reload.
        saveListPosition();

        // Cleared here, so the flag set in onRetainCustomNonConfigurationInstance does not persist
        // into a later pause.
        this.configurationChanging = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, adLayout, AdConfig.Placement.CONTENT);
    }

    @Override
    public void onStop() {
        // Runs in this order: save the playlist, cancel the sync, unbind both services, unregister
        // the four receivers, then drop the cached views and collapse the refresh progress.
        super.onStop();

        // An expandable playlist that the manager is not saving or expanding is written out
        // before the receivers go away.
        if (playlistExpandable) {
            if (!Audio625510_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // A pending bind is unbound as well, since bindService was already called. Both flags are
        // cleared, so the next onStart binds again.
        if (serviceBound || bindPending) {
            unbindService(playerConnection);
            serviceBound = false;
            bindPending = false;
        }

        // Unbind the cache service
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        if (cacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheServiceReceiver);
            cacheServiceReceiver = null;
        }
        // These views are nulled so that later setters look them up again instead of using views
        // from before the stop.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    public void onDestroy() {
        // The fetch is cancelled and the service reference dropped. The binding itself was already
        // released in onStop.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change.
        configurationChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedState) {
        // The keys written here must match those read in onCreate, including the spelling
        // "LastBad7Html".
        super.onSaveInstanceState(savedState);

        // Written only when a fetch is in progress; onCreate then reads null and treats the dialog
        // flow as idle.
        if (pendingTrackInfoItem != null) {
            savedState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        savedState.putString("LastBad7Html", lastBadHtml);
        savedState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is refreshed from the live view only while the info dialog is showing.
        // Otherwise the last stored value is saved.
        if (showingTrackInfo && trackInfoView != null) {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
                savedState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedState.putString("TrackInfoTitle", trackInfoTitle);
        savedState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedState.putString("TrackInfoArtist", trackInfoArtist);
        savedState.putString("TrackInfoYear", trackInfoYear);
        savedState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedState.putString("TrackInfoDescription", trackInfoDescription);
        savedState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays. An empty
     * playlist with the same name, id and modes is handed to the manager first, the EXPAND intent
     * then names the four arrays and the file to save to, and the refresh progress is shown until
     * PlaylistManagerReceiver sees PLAYLIST_EXPANDED or ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        Intent serviceIntent = new Intent(
                "com.mivorio.dev842139.app1073056.Audio625510.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio625510_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio625510/playlist_2";
        builder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        Playlist expandedPlaylist = builder.build();

        // The manager receives this empty list through its static setter before the service
        // starts, and getCurrentPlaylist later returns the filled result.
        Audio625510_PlaylistManager.setCurrentPlaylist(expandedPlaylist);

        serviceIntent.putExtra("com.mivorio.dev842139.app1073056.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio625510_track_files);
        serviceIntent.putExtra("com.mivorio.dev842139.app1073056.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio625510_track_titles);
        serviceIntent.putExtra("com.mivorio.dev842139.app1073056.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio625510_track_descriptions);
        serviceIntent.putExtra("com.mivorio.dev842139.app1073056.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio625510_track_types);
        serviceIntent.putExtra("com.mivorio.dev842139.app1073056.PlaylistManager.extra.FILENAME",
                "Audio625510_playlist.json");

        // Saving is requested as part of the expansion, so the PLAYLIST_EXPANDED branch does not
        // call savePlaylist itself.
        serviceIntent.putExtra("com.mivorio.dev842139.app1073056.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(serviceIntent);
        showRefreshAction();
    }

    /**
     * Points the list at the current playlist, then restores the scroll position, resyncs the
     * cache marks when the cache service is present, and finally handles one pending autoplay
     * request.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }
        // The first call creates the adapter, with this activity as all three listeners and the
        // row layout. Later calls only swap the playlist in.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio625510));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (cacheService != null) {
            startCacheSync();
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                // The play rule in the comment below works out as follows: a stopped player plays
                // the request, and a player paused on another list plays it too. A player paused
                // on this list, or playing, keeps its current track and the request is dropped.
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                boolean canPlay = audioService.isStopped();
                // Playback starts only if the service is stopped, or if it is paused on a different
                // playlist. The request is cleared whether or not it played.
                if (!canPlay && audioService.isPaused() && !samePlaylist) {
                    canPlay = true;
                }
                if (canPlay) {
                    playTrackAt(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
                playFirstPending = false;
            } else if (playFirstPending) {
                // A play-first request uses the same rule, but for index 0.
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                boolean canPlay = audioService.isStopped();
                if (!canPlay && audioService.isPaused() && !samePlaylist) {
                    canPlay = true;
                }
                if (canPlay) {
                    playTrackAt(0);
                }
                playFirstPending = false;
            }
        }
    }

    /**
     * Start a new sync of the rows' cache state with the cache service.
     */
    private void startCacheSync() {
        // The old sync is cancelled, with interruption allowed. The owner is set before execute
        // because doInBackground reads all its state through it, and execute uses the default
        // AsyncTask executor.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.owner = this;
        cacheSyncTask.execute();
    }

    /**
     * Negative positions, such as the -1 a list reports for a detached row, are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Moves the UI playlist to the given index, then asks the player to play that index. The index
     * is moved before the adapter lookup, so a position with no item still moves the current index
     * and then returns. Without a player reference nothing is sent.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(position) : null;
        if (item == null) {
            return;
        }
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);

            // The play intent is built from the player's own action and class and carries the row
            // index; autoplay is off and the start position is 0.
            Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            serviceIntent.putExtra("com.mivorio.dev842139.app1073056.extra.TRACK_INDEX", position);
            startService(serviceIntent);
            // Nulling the title view forces setTrackTitle to look it up again on its next call.
            trackTitleView = null;
            // When not bound, the same play intent is also used to bind; otherwise the bar is
            // refreshed at once.
            if (!serviceBound) {
                bindPending = true;
                bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * A fixed-name preference file holds the shuffle and repeat modes. It is separate from the
     * per-activity preferences that hold the list position.
     */
    private SharedPreferences getSettingsPrefs() {
        return getSharedPreferences("com.mivorio.dev842139.app1073056.AudioActivity",
                MODE_PRIVATE);
    }

    /**
     * The player, the UI playlist and the saved preference are updated in that order, and the icon
     * and toast follow in setRepeatModeCommon.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        setRepeatModeCommon(repeatMode, msg);
    }

    /**
     * Turning shuffle on reorders the UI list and redraws the rows. Turning it off only changes
     * the mode field; no order is restored here.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffle, String msg) {
        if (playlist != null) {
            playlist.shuffleMode = shuffle;
            if (shuffle == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
        Playlist currentPlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = shuffle;
            if (shuffle == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    // The UI playlist was shuffled just above. The player's list is shuffled only
                    // when hasSameOrder reports another order, so one list is not shuffled
                    // twice.
                    if (!currentPlaylist.hasSameOrder(playlist)) {
                        currentPlaylist.shuffle();
                    }
                } else {
                    currentPlaylist.shuffle();
                }
            }
        }
        setShuffleModeCommon(shuffle, msg);
    }

    /**
     * The saved preference wins. Because loadSavedRepeatMode supplies OFF when nothing is stored,
     * the playlist and player fallbacks are only reached when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadSavedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * The same order of sources as getRepeatMode; the default is SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadSavedShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Redraws the icon, saves the mode by name with a synchronous commit, and toasts only a
     * non-empty message. The menu passes null, the indicator button passes text.
     */
    private void setRepeatModeCommon(Playlist.RepeatMode repeatMode, String msg) {
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getSettingsPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", repeatMode.name());
                prefsEditor.commit();
            }
        }
        if (msg != null) {
            if (msg.length() > 0) {
                showToast(msg);
            }
        }
    }

    private void setShuffleModeCommon(Playlist.ShuffleMode shuffle, String msg) {
        updateShuffleIcon(shuffle);
        SharedPreferences prefs = getSettingsPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("PLAYLIST_MODE", shuffle.name());
                prefsEditor.commit();
            }
        }
        if (msg != null) {
            if (msg.length() > 0) {
                showToast(msg);
            }
        }
    }

    private Playlist.RepeatMode loadSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getSettingsPrefs();
        if (prefs != null) {
            // The stored enum name is parsed back with valueOf, so the stored string must be one
            // of the RepeatMode names written by setRepeatModeCommon.
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode loadSavedShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getSettingsPrefs();
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return mode;
    }

    /**
     * Uses the activity-private preferences. A missing entry scrolls to row 0.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listPosition = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listPosition);
            }
        }
    }

    /**
     * Stores the first fully visible row, along with the playlist's player state and current
     * index.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int listPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1, meaning no row is fully visible (for example an empty list), is stored as row 0.
            if (listPosition == -1) {
                listPosition = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt("listIndex", listPosition);
                    if (playlist != null) {
                        prefsEditor.putString("playerState", playlist.playerState.name());
                        prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    prefsEditor.commit();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share item is forced to show as an icon in the action bar, or removed when sharing
        // is off.
        if (shareActionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only for an expandable playlist. A progress request that came
        // before the menu existed is replayed now that the item can be found.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Hands over to the base class's three-argument menu method with the inflater and the
        // filled menu.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Ticks the submenu entries that match the saved modes. Any shuffle mode other than
        // SEQUENTIAL ticks "on", and any repeat mode not named in the switch ticks "off".
        MenuItem shuffleModeMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeMenu != null) {
            SubMenu submenu = shuffleModeMenu.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                MenuItem shuffleModeItem = submenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shuffleModeItem != null) {
                    shuffleModeItem.setChecked(true);
                }
            }
        }

        MenuItem repeatModeMenu = menu.findItem(R.id.repeat_mode);
        if (repeatModeMenu != null) {
            SubMenu submenu = repeatModeMenu.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem repeatModeItem = submenu.findItem(itemId);
                if (repeatModeItem != null) {
                    repeatModeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // The repeat choices apply only when a playlist exists, and only then count as
            // handled.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            // The shuffle choices leave handled false, so the base class still receives the
            // selection after the mode changes.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // The scroll position is saved before the expansion replaces the list, so
            // refreshPlaylistAdapter can restore it afterwards.
            case R.id.refresh: {
                saveListPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
            }
            break;
            case R.id.stop: {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
            }
            break;
            // Share text comes from the player when it has a track. Example: now-playing text
            // "Song" with a shareable uri gives listening_to("Song") + " " + uri. If nothing is
            // playing, the UI list's current item is used, and if the text is still empty it names
            // the app.
            case R.id.share: {
                String title = "";
                if (audioService != null && audioService.hasTrack()) {
                    String trackName = audioService.getNowPlayingText();
                    if (trackName != null) {
                        // Empty text, or the no_track placeholder, does not count as a track name.
                        if (trackName.length() > 0 && !trackName.equals(getString(R.string.no_track))) {
                            title = getString(R.string.listening_to, trackName);
                        }
                    }
                    // Append the item's URL
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasShareableUrl()) {
                        if (title.length() > 0) {
                            title += " ";
                        }
                        title += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Taken when the player has no track but the UI list has a current index.
                    AudioItem audioItem = playlist.getCurrentItem();
                    title = buildShareText(audioItem);
                }
                if (title.length() == 0) {
                    title = getString(R.string.listening_to, AppInfoUtils.getAppName(this, appLabelId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, title);
                startActivity(shareIntent);
                handled = true;
            }
            break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * True whenever the player holds a playlist matching this screen's, whether or not it is
     * playing at that moment.
     */
    private boolean isCurrentPlaylistPlaying() {
        if (audioService != null && playlist != null) {
            return playlist.matches(audioService.getPlaylist());
        }
        return false;
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // The menu encodes the action in the group id and the row in the item id, and
        // onContextItemSelected decodes both. An invalid row gets no menu.
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone choice is offered only on devices with a phone radio.
        if (ringtoneMenuEnabled && isPhoneCapable()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationMenuEnabled) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmMenuEnabled) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareMenuEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }

        // The cache actions (groups 11-19) are offered while the cache service is bound and
        // caching is on, each only where it applies to this row.
        if (item != null && cacheServiceBound && cacheService != null && CachePreferences.isCacheEnabled()) {
            // "current" means the row is the player's current track and the player is not stopped.
            // The second argument narrows this to actively playing.
            final boolean current = isCurrentPlaylistPlaying() && playlist.isCurrentIndex(position) && !audioService.isStopped();
            cacheService.addTrackMenuItems(menu, position, item, current, current && audioService.isPlaying());
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the row position. -1 marks an entry that did not come from the track
        // menu, and it goes to the base class.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        // The group ids 1–19 come from onCreateTrackContextMenu and the cache service's menu
        // items.
        int type = item.getGroupId();
        boolean updated = false;
        switch (type) {
            // Each of the groups 1–3 checks the write-settings permission first and storage
            // second. Example on API 23+ without write-settings: group 2 shows the rationale,
            // opens the system screen with request 50, and then onActivityResult calls
            // requestStoragePermission(2, row), which ends in setSystemSound with
            // TYPE_NOTIFICATION.
            case 1: { // Set ringtone
                if (!ringtoneMenuEnabled) {
                    break;
                }
                if (canWriteSystemSettings()) {
                    requestStoragePermission(type, position);
                } else {
                    requestWriteSettingsPermission(type, position);
                }
            }
            break;
            case 2: { // Set notification sound
                if (!notificationMenuEnabled) {
                    break;
                }
                if (canWriteSystemSettings()) {
                    requestStoragePermission(type, position);
                } else {
                    requestWriteSettingsPermission(type, position);
                }
            }
            break;
            case 3: { // Set Alarm sound
                if (!alarmMenuEnabled) {
                    break;
                }
                if (canWriteSystemSettings()) {
                    requestStoragePermission(type, position);
                } else {
                    requestWriteSettingsPermission(type, position);
                }
            }
            break;
            case 4: { // Share link
                if (!shareMenuEnabled) {
                    break;
                }
                Intent shareIntent = null;
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        String title = buildShareText(audioItem);
                        if (title.length() == 0) {
                            title = getString(R.string.listening_to, AppInfoUtils.getAppName(this, appLabelId));
                        }
                        shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, title);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (shareIntent != null) {
                    startActivity(shareIntent);
                }
            }
            break;
            // Only the item is stored here. The fetch itself starts in onPrepareDialog(3) when the
            // progress dialog is shown.
            case 6: { // Show media info
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        pendingTrackInfoItem = audioItem;
                        showDialog(3);
                    }
                }
            }
            break;
            // Only remote, non-live items can be cached. A PLAY intent for this row is wrapped in
            // a PendingIntent that the cache side fires once the download completes, and that
            // intent also carries a second PendingIntent that reloads the saved playlist file.
            case 11: { // Cache and play
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                            // Two separate request codes keep the two PendingIntents apart.
                            int pendingIntentId = RequestCodes.next();
                            Playlist sourcePlaylist = playlist;
                            String title = audioItem.title;
                            Intent serviceIntent = new Intent("com.mivorio.dev842139.app1073056.audio.action.PLAY", null, this, AudioService.class);
                            serviceIntent.putExtra("com.mivorio.dev842139.app1073056.extra.TRACK_INDEX", position);
                            serviceIntent.putExtra("com.mivorio.dev842139.app1073056.extra.PLAYER_TYPE", 0);
                            if (sourcePlaylist != null) {
                                serviceIntent.putExtra("com.mivorio.dev842139.app1073056.extra.PLAYLIST_ID", sourcePlaylist.id);
                            }
                            serviceIntent.putExtra("com.mivorio.dev842139.app1073056.extra.PLAYLIST_MANAGER_PREFIX", Audio625510_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                serviceIntent.putExtra("com.mivorio.dev842139.app1073056.extra.TITLE", title);
                            }
                            Intent nextIntent = Audio625510_PlaylistManager.createLoadIntent(this, "Audio625510_playlist.json");
                            PendingIntent pendingIntent = PendingIntent.getService(this, RequestCodes.next(), nextIntent, 0);
                            serviceIntent.putExtra("com.mivorio.dev842139.app1073056.extra.PLAYLIST_LOAD_INTENT", pendingIntent);
                            pendingIntent = PendingIntent.getService(this, pendingIntentId, serviceIntent, 0);
                            if (pendingIntent != null) {
                                // A bound cache service queues the download directly. Otherwise a
                                // DOWNLOAD intent with AUTOPLAY set starts the service and carries
                                // the PendingIntent.
                                if (cacheService != null) {
                                    cacheService.enqueueDownload(audioItem.uri, false, true, pendingIntent);
                                } else {
                                    // Start service to do the actual schedule
                                    serviceIntent = new Intent("com.mivorio.dev842139.app1073056.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    serviceIntent.putExtra("com.mivorio.dev842139.app1073056.extra.FROM_URI", audioItem.uri);
                                    serviceIntent.putExtra("com.mivorio.dev842139.app1073056.extra.AUTOPLAY", true);
                                    serviceIntent.putExtra("com.mivorio.dev842139.app1073056.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(serviceIntent);
                                }
                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
            }
            break;
            // The same remote, non-live rule applies, but the download runs without playing
            // afterwards.
            case 12: { // Cache without playing
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.requestDownload(audioItem.uri);
                            } else {
                                // Start service to do the actual schedule
                                Intent serviceIntent = new Intent("com.mivorio.dev842139.app1073056.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.mivorio.dev842139.app1073056.extra.FROM_URI", audioItem.uri);
                                serviceIntent.putExtra("com.mivorio.dev842139.app1073056.extra.AUTOPLAY", false);
                                startService(serviceIntent);
                            }
                        }
                    }
                }
            }
            break;
            // A cancel is sent only through a bound cache service.
            case 13: { // Cancel in-progress cache operation
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
            }
            break;
            // Groups 14 and 15 both play the row.
            case 14: { // Play
                playTrackAt(position);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
            break;
            case 15: { // Play
                playTrackAt(position);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
            break;
            case 16: { // Pause
                if (audioService != null && playlist != null) {
                    // The position only gates the action: it must be the current track of the
                    // playlist the player holds. The pause intent carries no index, so the
                    // service pauses whatever it is playing.
                    boolean playing = (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position));
                    if (playing) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                }
            }
            break;
            // Uses the same gate as pause: the row must be the current track of the playlist the
            // player holds.
            case 17: { // Stop
                // Stop playback if playing
                if (audioService != null && playlist != null) {
                    boolean playing = (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position));
                    if (playing) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                }
            }
            break;
            case 18: { // Reset
                if (audioService != null && playlist != null) {
                    updated = false;
                    // For the player's current track, both the playback position and the stored
                    // cache progress go back to 0. For any other row only the cache progress
                    // is reset, and only when the cache service is bound.
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(position), 0);
                        }
                        updated = true;
                    } else {
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(position), 0);
                            updated = true;
                        }
                    }
                    // Rows are redrawn only when a playback position or stored progress was
                    // actually reset.
                    if (updated) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
            break;
            // Deletes through the bound service, or starts the service with a DELETE intent when
            // it is not bound.
            case 19: { // Delete cache
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCache(audioItem.uri);
                        } else {
                            Intent serviceIntent = new Intent("com.mivorio.dev842139.app1073056.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.mivorio.dev842139.app1073056.extra.FROM_URI", audioItem.uri);
                            startService(serviceIntent);
                        }
                    }
                }
            }
            break;
            default:
                return super.onContextItemSelected(item);
        }
        // Every group listed above counts as handled, including a disabled choice that did
        // nothing.
        return true;
    }

    /**
     * Records the pending request, then checks the storage write permission. The request code
     * equals the menu group (1–3), so onRequestPermissionsResult can tell which sound type was
     * asked for.
     */
    private void requestStoragePermission(int ringtoneType, int position) {
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = position;

        int permissionCheck = android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionRationale(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        // The request code is read from the field when the button
                                        // is clicked, so it still names the group chosen in the
                                        // menu.
                                        ActivityCompat.requestPermissions(Audio625510.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRingtoneType);
                                    }
                                    break;
                                    // Declining, or any other button, clears the pending request,
                                    // so a later grant does nothing.
                                    case DialogInterface.BUTTON_NEGATIVE: {
                                        pendingRingtoneType = -1;
                                        pendingTrackIndex = -1;
                                    }
                                    break;
                                    default:
                                        pendingRingtoneType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                            }
                        });

            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }
        } else {
            // With the permission already granted, group 1 maps to TYPE_RINGTONE, 2 to
            // TYPE_NOTIFICATION and 3 to TYPE_ALARM. The pending request is then cleared.
            switch (ringtoneType) {
                case 1:
                    setSystemSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setSystemSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setSystemSound(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument. The cancel
     * listener covers dismissal by back or by touching outside the dialog.
     */
    private void showPermissionRationale(String msg,
                                         DialogInterface.OnClickListener listener,
                                         DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        // Codes 1–3 are the menu groups used as request codes. The pending row, still held in its
        // field, picks the track.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSystemSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSystemSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSystemSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
            }
            break;
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        // Cleared after every result, including codes passed to the base class.
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks the user to allow system-settings writes. OK opens the system screen with request code
     * 50; any other outcome clears the pending request.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int position) {
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = position;

        showPermissionRationale(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // Launch settings activity to grant WRITE_SETTINGS permission
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev842139.app1073056"));
                                // onActivityResult picks this up under code 50 and continues with
                                // the storage step.
                                startActivityForResult(intent, 50);
                            }
                            break;
                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                            }
                            break;
                            default:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;

                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    private boolean canWriteSystemSettings() {
        // Before API 23 (M) there is no separate grant to check, so writing is treated as allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Clears the fetch state immediately, then builds the dialog text on the UI thread through the
     * handler. A null or empty result shows the item title alone. Otherwise the stream's song
     * title is appended after a blank line and a five-line listener block is added.
     */
    void showTrackInfoDialog(final AudioItem item, final DownloadResult result) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    if (result == null || result == DownloadResult.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        // Example with a "\n" separator: item "Radio" and song "Tune" give
                        // "Radio\n\nTune".
                        String ln = System.getProperty("line.separator");
                        if (result.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + ln + ln + result.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A non-zero stream status reads as online. Current and unique listeners
                        // share one line, followed by peak listeners, max listeners and bitrate.
                        trackInfoShoutcast = getString(result.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + ln +
                                getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + ln +
                                getString(R.string.metadata_peak_listeners, result.peakListeners) + ln +
                                getString(R.string.metadata_max_listeners, result.maxListeners) + ln +
                                getString(R.string.metadata_bitrate, result.bitrate);
                    }
                    // Stream metadata has no artist, album or year, so those sections are hidden
                    // by onPrepareDialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewTrackUrl(item.uri);
                }
            });
        }
    }

    /**
     * False for a null uri, or for the uri stored in lastBadHtml.
     */
    private boolean isNewTrackUrl(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /** Clears the pending fetch and blanks the track-info fields. */
    static void resetTrackInfo(final Audio625510 activity) {
        // showingTrackInfo and the stored scroll offset are left unchanged.
        activity.trackInfoTask = null;
        activity.pendingTrackInfoItem = null;
        activity.trackInfoTitle = "";
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = "";
    }

    /** New track info opens at the top. */
    static void resetTrackInfoScroll(final Audio625510 activity) {
        // Only the stored offset changes; scrollTrackInfoToTop moves the live view.
        activity.trackInfoScrollY = 0;
    }

    /** Scrolls an already inflated track-info view to the top. */
    static void scrollTrackInfoToTop(final Audio625510 activity) {
        // Does nothing when the dialog view was never inflated.
        if (activity.trackInfoView != null) {
            final ScrollView scrollView = (ScrollView) activity.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                scrollView.scrollTo(0, 0);
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int dialogId) {
        Dialog dialog = null;
        switch (dialogId) {
            // Dialog 2 shows the track info. Both OK and cancel clear showingTrackInfo, so a later
            // save does not reopen it.
            case 2: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            }
            break;
            // Dialog 3 is an indeterminate progress dialog. Cancelling it stops and clears the
            // fetch, but only when one is running.
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
            }
            break;
            default: {
                dialog = super.onCreateDialog(dialogId);
            }
        }
        return dialog;
    }

    /**
     * Dialog 2 fills each section from the track-info fields and hides its heading, line and text
     * when the value is empty. Dialog 3 starts the fetch for pendingTrackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);

        switch (dialogId) {
            case 2: {
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textview = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textview != null) {
                        // An empty or missing title shows the track_has_no_title string instead of
                        // a blank.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            textview.setText(trackInfoTitle);
                        } else {
                            textview.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    // The artist, album, year, stream and description sections each follow the
                    // same pattern: visible with text when the value is non-empty, otherwise
                    // heading, line and text are all GONE.
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    textview = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textview != null) {
                            textview.setText(trackInfoArtist);
                            textview.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textview != null) {
                            textview.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textview = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textview != null) {
                            textview.setText(trackInfoAlbum);
                            textview.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textview != null) {
                            textview.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textview = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textview != null) {
                            textview.setText(trackInfoYear);
                            textview.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textview != null) {
                            textview.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textview = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textview != null) {
                            textview.setText(trackInfoShoutcast);
                            textview.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textview != null) {
                            textview.setVisibility(View.GONE);
                        }
                    }

                    // The saved scroll offset is reapplied only in this branch, when there is a
                    // description to scroll.
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textview = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textview != null) {
                            textview.setText(trackInfoDescription);
                            textview.setVisibility(View.VISIBLE);
                            // Need a post so that the ScrollView has a chance to layout itself first
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textview != null) {
                            textview.setVisibility(View.GONE);
                        }
                    }
                }
            }
            break;
            case 3: {
                final AudioItem item = pendingTrackInfoItem;
                if (item != null) {
                    // A live stream with a new uri starts a metadata fetch. One equal to
                    // lastBadHtml goes straight to an empty result, which shows only the item
                    // title.
                    if (item.type.isLiveStream()) {
                        if (isNewTrackUrl(item.uri)) {
                            pendingTrackInfoItem = item;
                            // The callback gets the activity and the item, and the MetadataTask
                            // reads the stream uri in the background.
                            MetadataTask.DownloadCallback listener = new Audio625510_DownloadCallback(this, item);
                            MetadataTask streamInfoTask = new MetadataTask(listener);
                            trackInfoTask = streamInfoTask;
                            streamInfoTask.execute(new String[]{item.uri});
                        } else {
                            showTrackInfoDialog(item, DownloadResult.empty());
                        }
                    } else {
                        pendingTrackInfoItem = item;
                        // Other items read tags in the background. On load, an empty tag title
                        // falls back to the item title, the progress dialog is removed and dialog
                        // 2 opens at the top.
                        LoadCallback listener = new LoadCallback() {
                            @Override
                            public void onTrackInfoLoaded(TrackInfo info) {
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                removeDialog(3);
                                trackInfoTitle = info.title != null && info.title.length() > 0 ? info.title : item.title;
                                trackInfoAlbum = info.album;
                                trackInfoArtist = info.artist;
                                trackInfoYear = info.year;
                                trackInfoShoutcast = "";
                                trackInfoDescription = item.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(2);
                            }
                        };
                        // Asset paths are prefixed with the playlist folder when it is non-empty.
                        // Example: folder "audio" and uri "a.mp3" open "audio/a.mp3"; an empty
                        // folder opens "a.mp3" as it is.
                        if (item.isAsset()) {
                            AssetInfoTask assetTagsTask = new AssetInfoTask(listener);
                            trackInfoTask = assetTagsTask;
                            try {
                                String uri = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                                assetTagsTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            } catch (IOException exception) {
                                exception.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfoDialog(item, null);
                                        }
                                    });
                                }
                            }
                        } else {
                            // A non-asset item passes its uri to the file tag reader.
                            AudioFileTask fileTagsTask = new AudioFileTask(listener);
                            trackInfoTask = fileTagsTask;
                            fileTagsTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // There is nothing to fetch. The progress dialog is removed, with a toast, in a
                    // posted runnable, after the current prepare call has returned.
                    if (handler != null) {
                        handler.post(new Audio625510_TrackInfoErrorTask(this));
                    }
                }
            }
            break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 returns from the system write-settings screen. The permission is checked again
        // directly, since the result code is not used.
        if (requestCode == 50) {
            if (canWriteSystemSettings()) {
                // The storage step continues only when a request is still pending; otherwise it is
                // dropped.
                if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
                    requestStoragePermission(pendingRingtoneType, pendingTrackIndex);
                }
            } else {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Defaults to capable when no telephony manager is returned; otherwise any phone type except
     * NONE counts.
     */
    private boolean isPhoneCapable() {
        boolean capable = true;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            int phoneType = telephonyManager.getPhoneType();
            capable = phoneType != TelephonyManager.PHONE_TYPE_NONE;
        }
        return capable;
    }

    /**
     * Checks in this order: storage mounted, playlist present, valid row, not a live stream, and a
     * phone radio for ringtones. Each failure shows its own toast. On success the item, folder and
     * type go to SetRingtoneService, which reports back through SetRingtoneReceiver.
     */
    private void setSystemSound(int position, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else {
                        if (!isPhoneCapable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev842139.app1073056.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev842139.app1073056.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev842139.app1073056.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types have a name; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + Integer.toString(ringtoneType));
        }
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * With a title the text is "title (details)", followed by the uri when it is shareable;
     * without a title it is the uri alone. Either way the result is wrapped in listening_to.
     * Example: title "Song", artist "A", no album, year "2001" gives "Song (A, 2001)".
     */
    private String buildShareText(AudioItem audioItem) {
        String result = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                result = title;
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean artistValid = artist != null && artist.length() > 0;
                boolean albumValid = album != null && album.length() > 0;
                boolean yearValid = year != null && year.length() > 0;
                // The parentheses appear only when at least one of artist, album or year is
                // non-empty, and the parts are joined with ", ".
                if (artistValid || albumValid || yearValid) {
                    result = result + " (";
                    if (artistValid) {
                        result = result + artist;
                        if (albumValid) {
                            result = result + ", " + album;
                        }
                        if (yearValid) {
                            result = result + ", " + year;
                        }
                    } else if (albumValid) {
                        result = result + album;
                        if (yearValid) {
                            result = result + ", " + year;
                        }
                    } else if (yearValid) {
                        result = result + year;
                    }
                    result = result + ")";
                }
                if (audioItem.hasShareableUrl()) {
                    if (result.length() > 0) {
                        result += " ";
                    }
                    result += audioItem.uri;
                }
            } else {
                // With no title, a non-empty uri becomes the whole text; otherwise the text stays
                // empty.
                String url = audioItem.uri;
                if (url != null && url.length() > 0) {
                    result = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, result);
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play hands this screen's playlist to the player and asks for its current index, or 0
            // when there is no list, as player type 0.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    serviceIntent.putExtra("com.mivorio.dev842139.app1073056.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    serviceIntent.putExtra("com.mivorio.dev842139.app1073056.extra.PLAYER_TYPE", 0);
                    startService(serviceIntent);
                    getAnalyticsEventName();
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
                // When the player holds this list, the service moves to the previous track.
                // Otherwise only the UI list's current index moves and the rows redraw.
                boolean playing = isCurrentPlaylistPlaying();
                if (playing) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                boolean playing = isCurrentPlaylistPlaying();
                if (playing) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The shuffle indicator toggles between the two modes and toasts the new state.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // The repeat indicator cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, with a toast for
                // each step.
                switch (repeatMode) {
                    case OFF: setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song)); break;
                    case ONE_TRACK: setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs)); break;
                    case ALL_TRACKS: setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off)); break;
                }
            }
        }
    }

    /**
     * Expands the refresh item's action view when the menu exists. Otherwise it leaves the request
     * for onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * The stored request is cleared even when there is no menu item to collapse.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * The cache service maps a cache name to a file path. The result is false when the service is
     * unbound or the name is empty, and CacheSyncTask calls this from its worker thread.
     */
    private boolean cacheFileExists(String path) {
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getFilePath(path)).exists();
    }

    // Hands the playlist to the player, keeping the player's current track when both hold the same tracks
    private void syncWithPlayerPlaylist(Playlist uiPlaylist) {
        // Nothing happens without both a player and a list. When the player has no list, the UI
        // list is handed over directly.
        if (audioService != null && uiPlaylist != null) {
            Playlist playerPlaylist = audioService.getPlaylist();
            if (playerPlaylist != null) {
                Playlist.prepare();
                // If the player's list is not identical to the screen's but holds the same tracks,
                // the screen's current index is set to the player's track. A list that does not
                // match at all returns here, so the player keeps its own list.
                if (!playerPlaylist.isIdenticalTo(playlist)) {
                    if (!playerPlaylist.matches(uiPlaylist)) {
                        return;
                    }
                    int index = playerPlaylist.getCurrentIndex();
                    // The player's index is trusted only when it points at the item the service
                    // reports as current. Otherwise that item is searched for in the UI list,
                    // first by item and then by uri.
                    if (index == -1 || !AudioItem.areSame(playerPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = uiPlaylist.indexOf(item);
                            if (index == -1) {
                                index = uiPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (uiPlaylist.isValidIndex(index)) {
                        uiPlaylist.setCurrentIndex(index);
                    }
                }
                // The UI list takes on the player's playback state before it is handed over.
                uiPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(uiPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Registered for the two results of SetRingtoneService; neither result changes the screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev842139.app1073056.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.mivorio.dev842139.app1073056.SetRingtoneService.ERROR".equals(action)) {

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

    /**
     * Handles the playlist manager's results. A loaded or expanded list replaces the screen's
     * list, is reconciled with the player and redrawn. A missing file falls back to expanding, and
     * an expansion error hides the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev842139.app1073056.Audio625510.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean playerPlaylistOk = true;
                // Decided before the screen's list is replaced. It is false when there is no
                // player, or when the player holds a list that differs from the old one; it is
                // true when the player has no list or matches.
                if (audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().matches(playlist)) {
                    playerPlaylistOk = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager's static current playlist is the loaded result. The saved modes are
                // applied to it, since the file's own modes are not kept.
                Playlist loaded = Audio625510_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithPlayerPlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // A loaded list is written back through the manager right away.
                    savePlaylist();
                    if (playerPlaylistOk) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updatePlaybackUi();
                    if (audioService != null) {
                        if (isCurrentPlaylistPlaying()) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                if (blinkTimer != null) {
                                    blinkTimer.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev842139.app1073056.Audio625510.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable file was loaded, so the list is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev842139.app1073056.Audio625510.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playerPlaylistOk = true;
                if (audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().matches(playlist)) {
                    playerPlaylistOk = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loaded = Audio625510_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithPlayerPlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (playerPlaylistOk) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                hideRefreshAction();
            } else if ("com.mivorio.dev842139.app1073056.Audio625510.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev842139.app1073056.Audio625510.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status is parsed by enum name, and only an expansion error affects the
                // screen.
                String statusValue = intent.getStringExtra("com.mivorio.dev842139.app1073056.PlaylistManager.extra.STATUS");
                if (statusValue != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusValue);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Updates the transport bar from the player's broadcasts. Every action is ignored while the
     * player holds a list that does not match this screen's.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isCurrentPlaylistPlaying()) {
                return;
            }
            if ("com.mivorio.dev842139.app1073056.broadcast.STATE_CHANGED".equals(action)) {
                String stateValue = intent.getStringExtra("com.mivorio.dev842139.app1073056.extra.STATE");
                intent.getIntExtra("com.mivorio.dev842139.app1073056.extra.PLAYER_TYPE", 0);
                // Preparing resets the time and bar, Playing does a full refresh that restarts the
                // progress loop, Paused starts the blink, and Stopped resets the bar and clears
                // any real track title. Each case ends by redrawing the rows.
                switch (AudioService.PlaybackState.valueOf(stateValue)) {
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        setPlayPauseVisibility(true);
                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                    }
                    break;
                    case Playing: {
                        updatePlaybackUi();
                        setPlayPauseVisibility(true);
                        stopTimeBlink();
                    }
                    break;
                    case Paused: {
                        setPlayPauseVisibility(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                    break;
                    case Stopped: {
                        if (seekBar == null) {
                            // seekBar may have been nulled in onStop, so it is looked up again
                            // before the reset.
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        setPlayPauseVisibility(false);
                        stopTimeBlink();
                        // A title that is not the no_track placeholder is blanked when playback
                        // stops.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                    }
                    break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev842139.app1073056.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra defaults to 0 and updates both the bar and the time label.
                if (seekBar != null) {
                    int progress = intent.getIntExtra("com.mivorio.dev842139.app1073056.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    setCurrentTimeText(TimeFormatter.format(progress));
                }
            } else if ("com.mivorio.dev842139.app1073056.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text becomes no_track. While the player is stopped and a real title is
                // on screen, the new text is blanked instead.
                String text = intent.getStringExtra("com.mivorio.dev842139.app1073056.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                text = "";
                            }
                        }
                    }
                }
                setTrackTitle(text);
            } else if ("com.mivorio.dev842139.app1073056.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev842139.app1073056.broadcast.ERROR".equals(action)) {
                // A non-null error message replaces the track title.
                String text = intent.getStringExtra("com.mivorio.dev842139.app1073056.extra.ERROR_MESSAGE");
                if (text != null) {
                    setTrackTitle(text);
                }
            }
        }
    }

    /**
     * Asks the manager to read the saved playlist, subject to an age limit in milliseconds. The
     * answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylistFromFile(long maxAge) {
        Intent serviceIntent = new Intent("com.mivorio.dev842139.app1073056.Audio625510.PlaylistManager.action.LOAD",
                null, this, Audio625510_PlaylistManager.class);
        serviceIntent.putExtra("com.mivorio.dev842139.app1073056.PlaylistManager.extra.FILENAME", "Audio625510_playlist.json");
        serviceIntent.putExtra("com.mivorio.dev842139.app1073056.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(serviceIntent);
    }

    /**
     * The list is handed over through the manager's static setter before the SAVE intent starts
     * the service.
     */
    private void savePlaylist() {
        Intent serviceIntent = new Intent("com.mivorio.dev842139.app1073056.Audio625510.PlaylistManager.action.SAVE",
                null, this, Audio625510_PlaylistManager.class);
        serviceIntent.putExtra("com.mivorio.dev842139.app1073056.PlaylistManager.extra.FILENAME", "Audio625510_playlist.json");
        Audio625510_PlaylistManager.setCurrentPlaylist(playlist);
        startService(serviceIntent);
    }

    /**
     * Reconciles each row's cache record with the file system and the player on a worker thread,
     * and returns whether any record changed. It reads the owner's playlist and services directly,
     * and a cancel stops the loops between rows.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio625510 owner;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist ownerPlaylist = owner.playlist;
            boolean changed = false;
            if (ownerPlaylist != null && owner.cacheService != null) {
                boolean cacheEnabled = CachePreferences.isCacheEnabled();
                boolean queueItems = CachePreferences.isQueueEnabled();
                if (owner.audioService != null) {
                    // With a player, the current-track marks are also maintained. The comparison
                    // item is the player's current item only when the lists match; otherwise it is
                    // an empty placeholder.
                    boolean playerPlaylistMatchesUi = owner.playlist.matches(owner.audioService.getPlaylist());
                    AudioItem playerItem = playerPlaylistMatchesUi ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int size = owner.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem tempItem = owner.playlist.getItem(i);
                        if (tempItem != null) {
                            String tempUri = tempItem.uri;
                            boolean songMatches = tempItem.isSameTrack(playerItem);
                            if (owner.cacheService.containsItem(tempUri)) {
                                CacheItem cacheItem = owner.cacheService.getCacheItem(tempUri);
                                // A record marked downloaded whose file is gone, or whose caching
                                // is disabled, loses the flag. Example: downloaded=true and a
                                // missing file leads to setDownloaded(false) and changed=true.
                                if (cacheItem.downloaded) {
                                    boolean fileExists = cacheEnabled && owner.cacheFileExists(cacheItem.fileName);
                                    if (!fileExists) {
                                        owner.cacheService.setDownloaded(tempUri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A DOWNLOADED state without the flag is repaired: the flag is
                                    // set when the file exists, otherwise the state goes back to
                                    // NONE.
                                    boolean fileExists = cacheEnabled && owner.cacheFileExists(cacheItem.fileName);
                                    if (fileExists) {
                                        owner.cacheService.setDownloaded(tempUri, true);
                                    } else {
                                        owner.cacheService.setStatus(tempUri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // With queueing on, queued remote non-live rows are requested
                                // again. Rows marked playing or streaming that are not the
                                // player's current track are set to STOPPED.
                                if (queueItems && state == CacheItem.CacheState.QUEUED) {
                                    if (tempItem.isRemote() && !tempItem.type.isLiveStream()) {
                                        owner.cacheService.requestDownload(tempItem.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!playerPlaylistMatchesUi || !songMatches)) {
                                    owner.cacheService.setStatus(tempUri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The player's current row is marked STREAMING or PLAYING while
                            // playing and PAUSED while paused. A stopped player leaves the mark as
                            // it is.
                            if (playerPlaylistMatchesUi && songMatches) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.cacheService.setStatus(tempUri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        owner.cacheService.setStatus(tempUri, CacheItem.CacheState.PLAYING);
                                    }
                                } else {
                                    if (!owner.audioService.isPaused()) {
                                        continue;
                                    }
                                    owner.cacheService.setStatus(tempUri, CacheItem.CacheState.PAUSED);
                                }
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a player, only the downloaded flag and the DOWNLOADED state are
                    // reconciled; playback marks are left alone.
                    int size = owner.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem tempItem = owner.playlist.getItem(i);
                        if (tempItem != null) {
                            String tempUri = tempItem.uri;
                            if (owner.cacheService.containsItem(tempUri)) {
                                CacheItem cacheItem = owner.cacheService.getCacheItem(tempUri);
                                if (cacheItem.downloaded) {
                                    boolean fileExists = cacheEnabled && owner.cacheFileExists(cacheItem.fileName);
                                    if (fileExists) {
                                        continue;
                                    }
                                    owner.cacheService.setDownloaded(tempUri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    boolean fileExists = cacheEnabled && owner.cacheFileExists(cacheItem.fileName);
                                    if (fileExists) {
                                        owner.cacheService.setDownloaded(tempUri, true);
                                    } else {
                                        owner.cacheService.setStatus(tempUri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changedBool = (Boolean) result;
            // The rows are redrawn only when the task was not cancelled and at least one record
            // changed.
            if (!isCancelled() && changedBool && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    private void setPlayPauseVisibility(boolean show) {
        // The pause button shows only when asked for and the player holds this list; otherwise
        // play shows. Exactly one of the two is visible when both exist.
        boolean reallyShow = show && isCurrentPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (reallyShow) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (reallyShow) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            // SHUFFLE only re-tints and keeps the current drawable. SEQUENTIAL and any other mode
            // reset the drawable and use the inactive tint.
            switch (shuffleMode) {
                case SHUFFLE:
                    button.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView button = (ImageView) findViewById(R.id.indicator_repeat);
        if (button != null) {
            switch (repeatMode) {
                case OFF:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
                    break;
                // ONE_TRACK switches to the repeat-one drawable. ALL_TRACKS uses the same drawable
                // as OFF, so only the primary tint tells them apart.
                case ONE_TRACK:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    button.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(ThemeUtils.getAttrColor(Audio625510.this, R.attr.colorPrimary));
                    button.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void showToast(String msg) {
        if (msg != null) {
            if (msg.length() > 0) {
                // The toast is created once with empty text and then only retargeted.
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(msg);
                    toast.show();
                }
            }
        }
    }

    /**
     * The view is looked up lazily and kept; a missing view makes the call do nothing.
     */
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

    private void setTrackTitle(String status) {
        // The text is recorded even when the view is missing, so saved state and the no_track
        // comparisons still see it.
        statusText = status;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(status);
        }
    }

    /**
     * The blink is stopped only when the time view is known, and the view is left visible so a
     * stop during the hidden phase does not leave it blank.
     */
    private void stopTimeBlink() {
        if (blinkTimer != null) {
            if (currentTimeView != null) {
                blinkTimer.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    private void updatePlaybackUi() {
        // The seek bar is looked up again on every call, which also restores it after onStop
        // nulled it.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The active branch applies when the player holds this list. It sets the bar's range
            // to the track duration, shows the position and duration (or "0:00" for -1), and keeps
            // any real title already shown.
            if (audioService != null && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int pos = audioService.getCurrentPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    pos = audioService.getDuration();
                    if (pos != -1) {
                        setTotalTimeText(TimeFormatter.format(pos));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    // The progress loop starts only while playing, one second after this call.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener is installed on each call. A drag seeks the player only while it
                // still holds this list, and the label follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                boolean playerPlaylistMatchesUi = isCurrentPlaylistPlaying();
                                if (playerPlaylistMatchesUi) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        // No-op
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // No-op
                    }
                });
                setPlayPauseVisibility(audioService.isPlaying());
            } else {
                // Otherwise the bar is disabled, times and title reset to the no-track state,
                // blinking stops and rows redraw.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                setPlayPauseVisibility(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTimeBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
