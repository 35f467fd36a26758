/*
 * Shows a list of audio tracks with play, pause, previous and next controls, shuffle and repeat
 * toggles, a seek bar and per-track context actions, and drives playback through a bound
 * AudioService and caching through a bound AudioCacheService. The playlist is either built at once
 * from resource arrays or, when expandable, loaded and expanded by Audio625538_PlaylistManager,
 * whose results come back as local broadcasts. The activity then hands its playlist to the player
 * service. Player broadcasts update the views only while the service holds a playlist matching
 * this one. Bindings and receivers are set up in onStart and removed in onStop, and stored shuffle
 * and repeat modes take priority over the playlist's own.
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
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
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
 * The activity is its own click listener for the control buttons and is passed twice to
 * PlaylistAdapter: once for row taps (onItemClick) and once for building a row's context menu
 * (onCreateTrackContextMenu).
 */
public class Audio625538 extends MivorioActivity
    implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnTrackMenuListener {

    private static boolean					featureEnabled = true;
    /**
     * Static, so one checker is shared by every instance of this screen; isParentReachable asks it
     * about the "material" key.
     */
    private static MivorioActivity.ParentChecker	parentChecker = new MivorioActivity.ParentChecker();


    /**
     * Inflated in onCreateDialog for dialog 2 and filled in onPrepareDialog; onSaveInstanceState
     * reads its scroll offset so the dialog can reopen at the same place after recreation.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the track-info text; posted to the ScrollView when the description is
     * shown, and reset to 0 whenever new info is built.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are what dialog 2 displays; they are saved in the bundle and read back
     * in onCreate, so an open info dialog survives rotation with the same text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched; non-null while the progress dialog's fetch is pending. It
     * is saved as a parcelable, and onCreate treats a restored value as a reason to load the
     * playlist with a zero max age.
     */
    AudioItem pendingTrackItem;
    /**
     * The running info fetch; kept so that cancelling the progress dialog or destroying the
     * activity can cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared against a live stream's uri in isNewTrackUrl: when they are equal, no metadata
     * fetch is started and title-only info is shown. Volatile so a write from another thread is
     * seen here.
     */
    volatile String lastBadHtml;

    /**
     * True when the track resources describe a playlist that has to be expanded through the
     * playlist manager rather than built directly; saved in the bundle so recreation keeps the
     * value.
     */
    private boolean playlistExpandable;
    /**
     * When true and no explicit track index is pending, track 0 is played once the service
     * connects or the adapter is refreshed; it is cleared after use.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh item whose action view serves as the progress spinner; null when the menu is not
     * built or the item was removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a spinner request made before the refresh menu item existed; onCreateOptionsMenu
     * honours it once the item is found.
     */
    private boolean startProgressWhenReady;
    /**
     * The refresh item is kept in the options menu only while this is true; it is set for
     * expandable playlists.
     */
    private boolean needRefreshAction;
    boolean showingTrackInfo;

    /**
     * The -1 sentinel means the label id has not been read yet; onCreate reads it once, and the
     * share actions use it to name the app.
     */
    int appLabelId = -1;
    /**
     * Sound type (1 ringtone, 2 notification, 3 alarm) waiting on a permission; -1 when nothing
     * waits. It is set with pendingPermissionIndex and both are cleared together.
     */
    private int pendingPermissionCode = -1;
    private int pendingPermissionIndex = -1;

    private PlayerType playerType = PlayerType.STREAM;

    /**
     * The list this screen shows. It may be null until a playlist manager broadcast arrives, so
     * nearly every use checks for null first.
     */
    private Playlist playlist;

    /**
     * Dropped when the cache service disconnects, because it depended on that service.
     */
    private CacheServiceConnectionHelper cacheHelper;

    /**
     * Each run toggles the current-time label between visible and invisible, so repeated runs make
     * it blink; it is started while playback is paused, and resetProgressViews stops it and leaves
     * the label visible.
     */
    private BlinkController blinkHelper = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                if (progressBlink) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                progressBlink = !progressBlink;
            }
        }
    });

    /**
     * One toast is kept and reused, so rapid toggles replace the message instead of queueing
     * several toasts.
     */
    private Toast					toast = null;

    /**
     * Views looked up lazily and cached; seekBar and trackTitleView are cleared in onStop, and
     * they are looked up again the next time they are needed.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Placeholder tint values; applyTheme overwrites them when the toolbar theme supplies a text
     * colour or when an override colour is passed.
     */
    private int						primaryColor = -536870913;
    private int						accentColor = -536870913;
    /**
     * Flags deciding which context-menu and options-menu entries are offered; all start enabled.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    private boolean progressBlink = false;
    /**
     * Created with the activity on the main thread, so runnables posted to it touch views on that
     * thread.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation of the default display, recorded in onCreate; it stays -1 when no display is
     * returned.
     */
    private int displayRotation = -1;
    /**
     * Track index requested by the launching intent; -1 means none. It is consumed once, by
     * whichever of onServiceConnected or refreshPlaylistAdapter first has both a playlist and a
     * service.
     */
    private int autoPlayTrackIndex = -1;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved in
     * the bundle and compared with the no_track string to decide whether the title should be
     * refreshed or cleared.
     */
    private String statusText;

    private int toolbarColor;

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with this activity and the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio625538_activity_title);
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
    /**
     * Overrides without calling super, so the base class's handling of the leave hint does not run
     * for this screen.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Setup order matters: the broadcast manager must exist before onStart registers receivers,
     * the control stub must be inflated before its buttons are looked up, and the recycler view
     * must have its layout manager before refreshPlaylistAdapter sets an adapter or restores the
     * scroll position.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio625538_activity_title);

        // The stub is replaced by the music_controls layout. NO_ID leaves the inflated root with
        // the id from its own layout. If inflation yields nothing, the stub is hidden.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View v = stub.inflate();
            if (v == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The buttons are looked up after the stub is inflated, so that views coming from the
        // controls layout can be found. Missing buttons are tolerated.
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
        ImageButton prevButton;
        prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton;
        nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton;
        shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton;
        repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // use a linear layout manager
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Rows do not change the recycler's own size, so the list can skip relayout of the whole
        // view when items change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 means the label id hasn't been read yet.
        if (appLabelId == -1) {
            // Read once per instance; later onCreate calls on the same object keep the stored id.
            appLabelId = AppInfoUtils.getAppLabelId(Audio625538.this);
        }
        // Restores what onSaveInstanceState wrote, key for key. A restored status text is put back
        // in the title at once, and the expandable flag is restored before the playlist branch
        // below may recompute it.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // A recreated screen does not play the launching request again.
            autoPlayTrackIndex = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        if (!Audio625538_PlaylistManager.isLoading(Audio625538.this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio625538_track_types,
                    R.array.Audio625538_track_files);
            if (playlistExpandable) {
                // Load the saved expandable playlist. It may be up to a day old, unless track info
                // is being restored, in which case the max age is zero.
                needRefreshAction = true;
                // Example: with a track-info dialog restored, maxAge is 0; on a plain launch it is
                // DateUtils.DAY_IN_MILLIS, 86,400,000 ms.
                long maxAge = (showingTrackInfo || pendingTrackItem != null) ? 0 : DateUtils.DAY_IN_MILLIS;
                loadPlaylist(maxAge);
            } else {
                // This playlist isn't expandable, so build it from the resource arrays.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(Audio625538.this);
                // A fixed playlist is assembled from four parallel resource arrays, and the stored
                // shuffle and repeat modes are applied. The class name is used as its id, which
                // the service-side matches checks can compare against.
                builder.name = "Audio625538/playlist_4";
                builder = builder.addTracks(Audio625538.this, R.array.Audio625538_track_files,
                        R.array.Audio625538_track_titles,
                        R.array.Audio625538_track_descriptions,
                        R.array.Audio625538_track_types);
                builder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.id = getClass().getName();
                playlist = builder.build();
                refreshPlaylistAdapter();
            }
        } else {
            // A playlist load is already running; its result arrives by broadcast.
            if (savedInstanceState == null) {
                // On a fresh launch during a running load, both flags are computed from the
                // resources; after recreation, the restored values are kept.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio625538_track_types, R.array.Audio625538_track_files);
            }
            // An expansion already in progress shows the refresh spinner. If the menu is not built
            // yet, showRefreshMenu only remembers the request.
            if (Audio625538_PlaylistManager.isExpanding(Audio625538.this)) {
                showRefreshMenu();
            }
        }

        // The hardware volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.Placement.CONTENT);

        // Remember the initial display rotation.
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // The -1 argument tells applyTheme to take the colour from the toolbar theme.
        applyTheme(-1);
    }

    /**
     * Tints the controls. colorOverride -1 means "read the text colour from the toolbar theme";
     * any other value is used directly. The accent colour is the theme's inactive variant of the
     * primary colour and falls back to the primary colour when there is no toolbar theme. Shuffle
     * and repeat get the accent colour as their resting tint; updateShuffleIcon and
     * updateRepeatIcon switch them to the primary colour when active.
     */
    private void applyTheme(int colorOverride) {
        if (colorOverride == -1) {
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            primaryColor = colorOverride;
        }

        // When the toolbar theme attribute is 0, the accent stays equal to the primary colour, so
        // the resting and active indicators look the same.
        accentColor = primaryColor;
        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            accentColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), primaryColor);
        }

        ImageView playView = (ImageView)findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView)findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(primaryColor);
        }
        TextView timeView = (TextView)findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(primaryColor);
        }
        ImageView prevView = (ImageView)findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView)findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView;
        shuffleView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView;
        repeatView = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(primaryColor);
        }
    }


    /**
     * Called by the base class with a toolbar colour; -1 means no colour, and then only the text
     * tint is reapplied. The text colour goes through applyTheme, so a textColor of -1 falls back
     * to the theme colour.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        if (color != -1) {
            toolbarColor = color;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyTheme(textColor);
    }

    /**
     * Binding callback for AudioService. On connect it syncs the views. It then either gives the
     * service this playlist, when the service has none or an empty one, or adopts the service's
     * matching copy so both share one object. Finally it plays any pending auto-play track and
     * refreshes the mode icons.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The service comes out of a reference held by the binder; it may yield null, and the
            // code below checks audioService before using it.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            syncWithService();
            // A service paused on this playlist starts the blinking time label at once, as the
            // Paused broadcast would.
            if (audioService != null && isCurrentPlaylistPlaying() &&
                    audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkHelper != null) {
                    blinkHelper.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // The service doesn't have a playlist yet, so give it ours.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                } else {
                    // The service already holds the same playlist; use its copy.
                    if (playlist.matches(servicePlaylist)) {
                        // From here the activity and the service share one playlist object, so
                        // index and mode changes on either side are seen by both.
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                // An explicit track index wins over the generic auto-play flag; both are cleared
                // so the request runs only once.
                if (autoPlayTrackIndex >= 0) {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName classname) {
            // Only the flag is cleared; audioService keeps its last value until onDestroy.
            serviceBound = false;
        }

    };

    private AudioService audioService;
    private boolean serviceBound;

    /**
     * Returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;

    private LocalBroadcastManager broadcastManager;

    /**
     * Handles the playlist manager's broadcasts. LOADED and EXPANDED replace the playlist and hand
     * it to the service, NOT_LOADED starts an expansion, and an expansion error stops the spinner.
     * Registered in onStart and unregistered in onStop, so results that arrive while the screen is
     * stopped are not received.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev842139.app1073056.Audio625538.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the field is replaced: the service is switched over only if it
                // has no playlist or its playlist matches the one being replaced, so playback of
                // some other list is left alone.
                boolean switchPlaylist = audioService != null && (audioService.getPlaylist() == null ||
                    audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The loaded list gets the stored modes, because the stored preferences take
                // priority over whatever the file held.
                Playlist loaded = Audio625538_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // Saving right after loading writes the list back with the current modes
                    // through the manager.
                    savePlaylist();
                    if (switchPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    syncWithService();
                    if (audioService != null && isCurrentPlaylistPlaying() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev842139.app1073056.Audio625538.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // The saved copy could not be loaded, so the playlist is built afresh by
                // expansion, which also saves it afterwards.
                expandPlaylist();
            } else if ("com.mivorio.dev842139.app1073056.Audio625538.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean switchPlaylist = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Same hand-off as LOADED, without a separate save, because expandPlaylist asks
                // the manager to save after expanding.
                Playlist expanded = Audio625538_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (switchPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                hideRefreshMenu();
            } else if ("com.mivorio.dev842139.app1073056.Audio625538.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev842139.app1073056.Audio625538.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra must name a PlaylistStatus constant, or valueOf throws. Only an
                // expansion error changes the screen: it stops the spinner.
                String statusString = intent.getStringExtra(
                        "com.mivorio.dev842139.app1073056.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshMenu();
                            break;
                        case ERROR_SAVING:
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Reacts to player broadcasts. Every action is ignored unless the service is holding a
     * playlist that matches this screen's, so another screen's playback does not move these
     * controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isCurrentPlaylistPlaying()) {
                return;
            }
            if ("com.mivorio.dev842139.app1073056.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.dev842139.app1073056.extra.STATE");
                intent.getIntExtra("com.mivorio.dev842139.app1073056.extra.PLAYER_TYPE", 0);
                // The state extra must name an AudioService.PlaybackState constant, or valueOf
                // throws.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    // A new track is starting: the title is taken from the service, pause shows,
                    // and the position resets to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        resetProgressViews();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        // The seek bar may have been dropped in onStop, so it is looked up again
                        // before it is reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayButtons(false);
                        resetProgressViews();
                        // The title is blanked unless it already shows the no_track text. Example:
                        // a stopped track titled "Song" leaves an empty title.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        syncWithService();
                        updatePlayButtons(true);
                        resetProgressViews();
                        break;
                    // Pause shows the play button and starts the blinking current-time label;
                    // Playing and Preparing stop it through resetProgressViews.
                    case Paused:
                        updatePlayButtons(false);
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                        break;
                    default:
                        break;
                }
                // Every state change redraws all rows, since row marks depend on which track is
                // current and how it plays.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev842139.app1073056.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra goes straight into the seek bar, which has the same units as
                // the duration set by syncWithService. Example: 65000 is displayed through
                // TimeFormatter.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev842139.app1073056.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev842139.app1073056.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty or missing text shows no_track. While the service is stopped and the title
                // shows something other than no_track, incoming text is replaced by an empty
                // string, so a stopped player does not bring back a track name.
                String text = intent.getStringExtra("com.mivorio.dev842139.app1073056.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null &&
                            audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                }
                setTrackTitle(text);
            } else if ("com.mivorio.dev842139.app1073056.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev842139.app1073056.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev842139.app1073056.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Listens for the cache service's downloading, downloaded, deleted and status broadcasts.
     */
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

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev842139.app1073056.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev842139.app1073056.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    private AudioCacheService		cacheService;
    private boolean cacheBound;

    /**
     * Binding callback for AudioCacheService. On connect it names the cache file to use, passes
     * this screen's own cache file to startMergeAndDelete, and starts the first cache-state sync
     * of the rows.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;

            cacheService.setCurrentCache("audio_cache.dat");
            cacheService.startMergeAndDelete("Audio625538_cache.dat");
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName classname) {
            cacheBound = false;
            // The helper goes with the cache service it depended on.
            cacheHelper = null;
        }

    };

    /**
     * Asks the playlist manager to build the playlist from the resource arrays. An empty playlist
     * with this screen's name, id and current modes is stored in the manager before the service
     * starts, the four array ids and the file name travel as extras, and SAVE_AFTER_EXPANDING
     * requests a save when done. The spinner runs until PLAYLIST_EXPANDED or an expansion error
     * arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.mivorio.dev842139.app1073056.Audio625538.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio625538_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(Audio625538.this);
        builder.name = "Audio625538/playlist_4";
        builder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        Audio625538_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev842139.app1073056.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio625538_track_files);
        intent.putExtra("com.mivorio.dev842139.app1073056.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio625538_track_titles);
        intent.putExtra("com.mivorio.dev842139.app1073056.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio625538_track_descriptions);
        intent.putExtra("com.mivorio.dev842139.app1073056.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio625538_track_types);
        intent.putExtra("com.mivorio.dev842139.app1073056.PlaylistManager.extra.FILENAME", "Audio625538_playlist.json");
        intent.putExtra("com.mivorio.dev842139.app1073056.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshMenu();
    }

    /**
     * Creates the adapter on first use, or points the existing one at the current playlist. It
     * then restores the saved scroll row, resyncs cache marks when the cache service is bound, and
     * serves any pending auto-play request.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter listAdapter = new PlaylistAdapter(Audio625538.this,
                    this, this, playlist, R.layout.audio_list_row_audio625538);
            recyclerView.setAdapter(listAdapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (cacheService != null) {
            startCacheSync();
        }

        if (playlist != null && audioService != null) {
            // A requested track starts only if the service is stopped, or is paused on another
            // playlist. Example: index 3 requested while paused on this same list does not play,
            // yet the index is still cleared, so the request is dropped rather than retried.
            if (autoPlayTrackIndex >= 0) {
                // Only start the requested track when the service is stopped, or paused on
                // another playlist.
                boolean same = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !same)) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                // Same logic but for the first track.
                boolean same = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !same)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        Audio625538.getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Makes the row current, hands the whole playlist to the service, and sends its play action
     * with the track index. Nothing is sent when the adapter has no item at that position or the
     * service is not yet known.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? adapter.getItem(position) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(),
                    null, Audio625538.this, audioService.getClass());
            intent.putExtra("com.mivorio.dev842139.app1073056.extra.TRACK_INDEX", position);
            startService(intent);
            // Dropping the title view makes syncWithService refresh the title from the service's
            // now-playing text.
            trackTitleView = null;
            // The same intent doubles as the bind intent when not bound; serviceBinding stops
            // onStart from binding a second time.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection,
                        Context.BIND_AUTO_CREATE);
            } else {
                syncWithService();
            }
        }
    }

    /**
     * Named preferences file holding REPEAT_MODE and PLAYLIST_MODE, readable by any code that
     * opens the same name.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev842139.app1073056.AudioActivity", MODE_PRIVATE);
    }


    /**
     * Applies a repeat mode to the service, the playlist, the icon and the stored preference, in
     * that order; commit writes synchronously, so the next getRepeatMode already sees the value. A
     * non-empty message is shown as a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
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
     * Switching to SHUFFLE reorders this playlist and redraws the rows. Switching to SEQUENTIAL
     * only changes the mode, with no reordering here. The mode is also stored, shown on the icon
     * and optionally announced.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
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
            // The service's copy is shuffled only when its order differs from ours, so a copy
            // already in our order is not shuffled a second time.
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // Shuffle the service's copy too, unless it already shares our order.
                if (playlist != null ? ! servicePlaylist.hasSameOrder(playlist) : true) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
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
     * getStoredRepeatMode yields OFF when nothing is stored, so the playlist and service fallbacks
     * are reached only if getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = getStoredRepeatMode();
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
     * Same layering as getRepeatMode: the stored mode, SEQUENTIAL by default, wins over the
     * playlist and the service.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = getStoredShuffleMode();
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
     * A stored name that does not match a RepeatMode constant makes valueOf throw.
     */
    private Playlist.RepeatMode getStoredRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));
        }
        return mode;
    }

    /**
     * Reads the stored shuffle mode under the PLAYLIST_MODE key; an unknown name makes valueOf
     * throw.
     */
    private Playlist.ShuffleMode getStoredShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name())
            );
        }
        return mode;
    }

    /**
     * Scrolls to the row saved by saveListState in this activity's private preferences; row 0 when
     * nothing was saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs;

        int lastIndex = 0;
        prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            lastIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(lastIndex);
            }
        }
    }

    /**
     * Saves the first fully visible row; when none is fully visible (-1), row 0 is stored. The
     * playlist's player state and current index are saved alongside it.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int topIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            int lastIndex = topIndex != -1 ? topIndex : 0;

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", lastIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Binds the player and the cache service and registers the four local receivers. Each step is
     * guarded, so a second onStart without onStop does not bind or register twice. onStop undoes
     * all of them.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev842139.app1073056.audio.action.START",
                    null, Audio625538.this, AudioService.class);
            // The player type extra is always 0 here; the preference read above does not feed into
            // it.
            intent.putExtra("com.mivorio.dev842139.app1073056.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Bind the cache service if not already bound.
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver gets a filter listing every action its onReceive tests for; a broadcast
        // whose action is not listed never reaches it.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev842139.app1073056.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev842139.app1073056.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev842139.app1073056.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev842139.app1073056.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev842139.app1073056.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev842139.app1073056.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev842139.app1073056.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev842139.app1073056.Audio625538.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev842139.app1073056.Audio625538.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev842139.app1073056.Audio625538.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev842139.app1073056.Audio625538.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev842139.app1073056.Audio625538.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }
        if (cacheReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev842139.app1073056.AudioCache.broadcast.DOWNLOADING");
            intentFilter.addAction("com.mivorio.dev842139.app1073056.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev842139.app1073056.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.mivorio.dev842139.app1073056.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheReceiver, intentFilter);
        }

        // Brings the controls in line with whatever the service already knows; before the binding
        // completes, this resets them to the idle state.
        syncWithService();
    }

    /**
     * For expandable playlists only: an already expanded playlist is expanded again, and a saved
     * one is reloaded with the one-day limit.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.onActivityRestart();
            PlaylistStatus status = Audio625538_PlaylistManager.getStatus(Audio625538.this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // Load the playlist and expand if needed.
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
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

    /**
     * Saves the scroll position on every pause, so refreshPlaylistAdapter can restore it later.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListState();

        retainingInstance = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.Placement.CONTENT);
    }

    /**
     * Saves an expandable playlist unless a save is already running, cancels the cache sync,
     * unbinds both services, unregisters all receivers and drops cached views. The receivers and
     * bindings are recreated in onStart.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio625538_PlaylistManager.isSaving(Audio625538.this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinding also happens while a bind is still pending, since bindService was already
        // called for it.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;

        hideRefreshMenu();
    }

    /**
     * Cancels a running info fetch and forgets the pending item and the service before the base
     * teardown.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Marks that a configuration change is retaining this instance; onPause clears the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }


    // Saves the current Activity state in case we need to recreate, for example because the user
    // turned the screen sideways. It is restored in onCreate().
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // The keys written here are the ones onCreate reads back. The scroll offset is read live
        // from the info dialog, and only while that dialog shows.
        super.onSaveInstanceState(savedInstanceState);

        if (pendingTrackItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }


    /**
     * The share item is pinned to the toolbar with its icon. The refresh item stays only for
     * expandable playlists, and a spinner requested before the menu existed is started now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (! shareActionEnabled) {
            menu.removeItem(R.id.share);
        } else {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }

        if (! needRefreshAction) {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        } else {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshMenu();
            }
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu item matching the effective mode; any repeat mode other than ONE_TRACK or
     * ALL_TRACKS checks "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu shuffleModeSubMenu = shuffleModeItem.getSubMenu();
            if (shuffleModeSubMenu != null) {
                int checkedItemId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem checkedItem = shuffleModeSubMenu.findItem(checkedItemId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu repeatModeSubMenu = repeatModeItem.getSubMenu();
            if (repeatModeSubMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int checkedItemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        checkedItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = repeatModeSubMenu.findItem(checkedItemId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Shuffle items leave handled false, so they are also passed to the base class. Repeat items
     * need a playlist, and without one they go to the base class too.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.refresh: {
                saveListState();
                expandPlaylist();
                Audio625538.getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                            null, Audio625538.this, audioService.getClass()));
                }
                break;
            }
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            case R.id.share: {
                // Build a subject describing what's playing.
                String subject = "";
                // Example: title "Song" with a shareable uri gives the listening_to text for
                // "Song", a space, then the uri. Without a service track, the playlist's current
                // item is described instead.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        subject = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUrl()) {
                        if (subject.length() > 0) {
                            subject = subject + " ";
                        }
                        subject = subject + currentItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    subject = describeItem(playlist.getCurrentItem());
                }
                if (subject.length() == 0) {
                    // Nothing to describe, so just name the app.
                    subject = getString(R.string.listening_to, AppInfoUtils.getAppName(this, appLabelId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, subject);
                startActivity(intent);
                break;
            }
            default:
                handled = false;
        }
        return handled ? true : super.onOptionsItemSelected(item);
    }

    /**
     * True when the service holds a playlist matching ours, whatever its playback state.
     */
    private boolean isCurrentPlaylistPlaying() {
        return (audioService != null) &&
                (playlist != null) &&
                (playlist.matches(audioService.getPlaylist()));
    }

    // Adds the track info, sound and share items to a track's context menu.
    @Override
    public final void onCreateTrackContextMenu(ContextMenu contextMenu, int index)
    {
        // Define some values for readability.
        final int ringtoneGroup = 1;
        final int notificationGroup = 2;
        final int alarmGroup = 3;
        final int shareGroup = 4;
        final int trackInfoGroup = 6;

        // Each entry's item id is the row index and its group id the action, so
        // onContextItemSelected can recover both. Example: ringtone for row 4 is group 1, id 4.
        if ((playlist == null) || (! playlist.isValidIndex(index))) {
            return;
        }
        AudioItem item = playlist.getItem(index);

        if (item != null) {
            contextMenu.setHeaderTitle(item.title);
            contextMenu.add(trackInfoGroup, index, 0,
                    R.string.audio_context_menu_track_info);
        } else {
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry is offered only on devices that hasTelephony accepts.
        if (ringtoneMenuEnabled && hasTelephony()) {
            contextMenu.add(ringtoneGroup, index, 0,
                    R.string.audio_context_menu_ringtone);
        }
        if (notificationMenuEnabled) {
            contextMenu.add(notificationGroup, index, 0,
                    R.string.audio_context_menu_notification_sound);
        }
        if (alarmMenuEnabled) {
            contextMenu.add(alarmGroup, index, 0,
                    R.string.audio_context_menu_alarm_sound);
        }
        if (shareMenuEnabled) {
            contextMenu.add(shareGroup, index, 0,
                    R.string.audio_context_menu_share);
        }

        // The cache actions are offered while the cache service is bound and caching is on, each
        // only where it applies to this row.
        if (item != null && cacheBound && cacheService != null && CachePreferences.isCacheEnabled()) {
            // current is true only when the service is on this playlist, this row is its current
            // track and it is not stopped; playing further requires the service to be playing.
            final boolean current = isCurrentPlaylistPlaying() && playlist.isCurrentIndex(index) && !audioService.isStopped();
            cacheService.addTrackMenuItems(contextMenu, index, item, current, current && audioService.isPlaying());
        }
    }

    /**
     * The item id carries the row index and the group id the action. Groups 1 to 4 and 6 match
     * onCreateTrackContextMenu, and any group not listed goes to the base class. Handled groups
     * return true even when a check inside skips the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        final int ringtoneGroup = 1;
        final int notificationGroup = 2;
        final int alarmGroup = 3;
        final int shareGroup = 4;
        final int trackInfoGroup = 6;
        final int downloadAndPlayGroup = 11;
        final int downloadGroup = 12;
        final int cancelDownloadGroup = 13;
        final int playGroup = 14;
        final int replayGroup = 15;
        final int pauseGroup = 16;
        final int stopGroup = 17;
        final int resetProgressGroup = 18;
        final int deleteFromCacheGroup = 19;

        AudioItem audioItem;

        switch (item.getGroupId()) {

            case ringtoneGroup:
                if (ringtoneMenuEnabled) {
                    // The sound actions first need write-settings access; once that is held,
                    // requestStoragePermission checks storage and finally sets the sound.
                    if (canWriteSettings()) {
                        requestStoragePermission(ringtoneGroup, index);
                    } else {
                        requestSettingsPermission(ringtoneGroup, index);
                    }
                }
                break;

            case notificationGroup:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(notificationGroup, index);
                    } else {
                        requestSettingsPermission(notificationGroup, index);
                    }
                }
                break;

            case alarmGroup:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(alarmGroup, index);
                    } else {
                        requestSettingsPermission(alarmGroup, index);
                    }
                }
                break;

            case shareGroup:
                if (shareMenuEnabled) {
                    // Build a string describing the "share" content. First, make sure there is a playlist.
                    Intent shareIntent = null;
                    // Sharing a row describes that row, falling back to naming the app, and shows
                    // an error toast when there is no playlist or item.
                    if (playlist != null) {
                        // There is a playlist. Figure out what track was selected and build the
                        // share text.
                        AudioItem selectedItem = playlist.getItem(index);
                        if (selectedItem != null) {
                            String subject = describeItem(selectedItem);
                            if (subject.length() == 0) {
                                // Nothing to describe, so just name the app.
                                subject = getString(R.string.listening_to, AppInfoUtils.getAppName(this, appLabelId));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, subject);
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

            case trackInfoGroup:
                // Remembers the item and shows the progress dialog; onPrepareDialog starts the
                // fetch for pendingTrackItem.
                if (playlist != null) {
                    audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        pendingTrackItem = audioItem;
                        showDialog(3);
                    }
                }
                break;

            case downloadAndPlayGroup:
                if (playlist != null) {
                    audioItem = playlist.getItem(index);
                    // Only remote, non-live tracks can be downloaded.
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        // Build the intent used to start playback of the track when the download is
                        // complete.
                        final int pendingIntentId = RequestCodes.next();
                        // The content intent asks AudioService to play this row once the download
                        // completes. It carries the playlist id, the manager prefix, the title and
                        // a pending intent that can reload the saved playlist file.
                        Playlist currentPlaylist = this.playlist;
                        String theTitle = audioItem.title;
                        Intent contentIntent = new Intent("com.mivorio.dev842139.app1073056.audio.action.PLAY",
                                null,
                                this, AudioService.class);
                        contentIntent.putExtra("com.mivorio.dev842139.app1073056.extra.TRACK_INDEX", index);
                        contentIntent.putExtra("com.mivorio.dev842139.app1073056.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            contentIntent.putExtra("com.mivorio.dev842139.app1073056.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        contentIntent.putExtra("com.mivorio.dev842139.app1073056.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio625538_PlaylistManager.getActionPrefix());
                        if (theTitle != null && !theTitle.isEmpty()) {
                            contentIntent.putExtra("com.mivorio.dev842139.app1073056.extra.TITLE", theTitle);
                        }
                        Intent playlistIntent = Audio625538_PlaylistManager.createLoadIntent(Audio625538.this,
                                "Audio625538_playlist.json");
                        contentIntent.putExtra("com.mivorio.dev842139.app1073056.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(Audio625538.this, RequestCodes.next(), playlistIntent, 0));
                        PendingIntent pendingContentIntent = PendingIntent.getService(
                                Audio625538.this, pendingIntentId, contentIntent, 0);
                        if (pendingContentIntent != null) {
                            // A bound cache service gets the download directly; otherwise the
                            // download request goes to AudioCacheService as a start intent with
                            // auto-play on.
                            if (cacheService != null) {
                                cacheService.enqueueDownload(audioItem.uri, false, true, pendingContentIntent);
                            } else {
                                Intent serviceIntent = new Intent("com.mivorio.dev842139.app1073056.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.mivorio.dev842139.app1073056.extra.FROM_URI", audioItem.uri);
                                serviceIntent.putExtra("com.mivorio.dev842139.app1073056.extra.AUTOPLAY", true);
                                serviceIntent.putExtra("com.mivorio.dev842139.app1073056.extra.AUTOPLAY_INTENT", pendingContentIntent);
                                startService(serviceIntent);
                            }

                            Audio625538.getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case downloadGroup:
                if (playlist != null) {
                    audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        // A plain download with no playback afterwards, through the bound service
                        // or a start intent with auto-play off.
                        if (cacheService != null) {
                            cacheService.requestDownload(audioItem.uri);
                        } else {
                            Intent serviceIntent = new Intent("com.mivorio.dev842139.app1073056.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.mivorio.dev842139.app1073056.extra.FROM_URI", audioItem.uri);
                            serviceIntent.putExtra("com.mivorio.dev842139.app1073056.extra.AUTOPLAY", false);
                            startService(serviceIntent);
                        }
                    }
                }
                break;

            case cancelDownloadGroup:
                // Cancelling needs the bound cache service; without it the action does nothing.
                if (playlist != null && cacheService != null) {
                    audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            case playGroup:
                // Play and replay both go through playTrack, which sets startPosition to 0.
                playTrack(index);
                Audio625538.getEventName();
                getActivityTitleForAnalytics();
                break;

            case replayGroup:
                playTrack(index);
                Audio625538.getEventName();
                getActivityTitleForAnalytics();
                break;

            case pauseGroup:
                if (audioService != null && playlist != null) {
                    // Pause and stop act only on the row the service is currently on in this same
                    // playlist; other rows do nothing.
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(),
                                null, Audio625538.this, audioService.getClass()));
                    }
                }
                break;

            case stopGroup:
                if (audioService != null && playlist != null) {
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(),
                                null, Audio625538.this, audioService.getClass()));
                    }
                }
                break;

            case resetProgressGroup: {
                boolean progressReset = false;
                // For the current row, the player seeks to 0 and the stored progress is cleared;
                // for another row, only the stored progress in the cache service is cleared. The
                // rows are redrawn only when something was reset.
                if (audioService != null && playlist != null) {
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(index), 0);
                        }
                        progressReset = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(index), 0);
                        progressReset = true;
                    }
                }
                if (progressReset) {
                    RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
                    if (listAdapter != null) {
                        listAdapter.notifyDataSetChanged();
                    }
                }
                break;
            }

            case deleteFromCacheGroup:
                if (playlist != null) {
                    // Deletes the cached file, through the bound service or a DELETE start intent.
                    audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCache(audioItem.uri);
                        } else {
                            Intent serviceIntent = new Intent("com.mivorio.dev842139.app1073056.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.mivorio.dev842139.app1073056.extra.FROM_URI", audioItem.uri);
                            startService(serviceIntent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }


    // The sound type (1 ringtone, 2 notification, 3 alarm) doubles as the permission request code.
    private void requestStoragePermission(int type, int index) {
        // The pending pair is set first, because the dialog callback and
        // onRequestPermissionsResult read it later. With storage already granted, the sound is set
        // at once and the pair cleared. Otherwise a system request follows, optionally after an
        // explanation dialog.
        pendingPermissionCode = type;
        pendingPermissionIndex = index;
        if (ContextCompat.checkSelfPermission(Audio625538.this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // A dialog explains the request first; OK asks for the permission, and Cancel,
            // dismissal or back clears the pending pair.
            if (ActivityCompat.shouldShowRequestPermissionRationale(Audio625538.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            switch (whichButton) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Audio625538.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            pendingPermissionCode);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                // falls through
                                default:
                                    pendingPermissionCode = -1;
                                    pendingPermissionIndex = -1;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingPermissionCode = -1;
                            pendingPermissionIndex = -1;
                        }
                    }
                );
            } else {
                // The sound type is the request code, so onRequestPermissionsResult knows which
                // sound to set.
                ActivityCompat.requestPermissions(Audio625538.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // Maps the type to its RingtoneManager constant: 1 ringtone, 2 notification, 3 alarm;
            // any other value sets nothing.
            switch (type) {
                case 1:
                    setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermissionCode = -1;
            pendingPermissionIndex = -1;
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the button constant it receives.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
                                        DialogInterface.OnCancelListener cancelListener) {
        (new android.support.v7.app.AlertDialog.Builder(this)).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Codes 1 to 3 are the sound types. Example: code 2 granted sets the notification sound for
     * the pending row. Any result, granted or not, clears the pending pair.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            } case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            } case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionCode = -1;
        pendingPermissionIndex = -1;
    }

    /**
     * Opens the system write-settings screen for this package with request code 50;
     * onActivityResult continues the chain when access was granted. Cancelling the dialog clears
     * the pending pair.
     */
    private void requestSettingsPermission(int type, int index) {
        pendingPermissionCode = type;
        pendingPermissionIndex = index;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        switch (whichButton) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev842139.app1073056"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            // falls through
                            default:
                                pendingPermissionCode = -1;
                                pendingPermissionIndex = -1;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionCode = -1;
                        pendingPermissionIndex = -1;
                    }
                }
        );
    }

    /**
     * Before Android 6.0 no runtime write-settings check exists, so access counts as granted.
     */
    private boolean canWriteSettings() {
        boolean result = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }

        return result;
    }

    /**
     * Builds the dialog text and opens dialog 2. The work is posted to the main-thread handler, so
     * the dialogs are changed on that thread whichever thread calls this. The progress dialog is
     * removed first.
     */
    void showTrackInfo(final AudioItem item, final DownloadResult result) {
        trackInfoTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    // DownloadResult.empty() is compared by identity. It means "no metadata", and
                    // leads to the plain title with no stream section.
                    if (result != null && result != DownloadResult.empty()) {
                        // With a song title, the track title and song title are joined by a blank
                        // line. The stream section lists status, current and unique listeners,
                        // peak, max and bitrate, one per line.
                        String lineSeparator = System.getProperty("line.separator");
                        if (result.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + result.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A non-zero streamStatus shows the online text, and zero shows offline.
                        trackInfoShoutcast = getString(result.streamStatus != 0 ? R.string.metadata_status_online
                                        : R.string.metadata_status_offline) + lineSeparator +
                                getString(R.string.metadata_current_listeners, result.currentListeners,
                                        result.uniqueListeners) +
                                lineSeparator + getString(R.string.metadata_peak_listeners,
                                        result.peakListeners) +
                                lineSeparator + getString(R.string.metadata_max_listeners,
                                        result.maxListeners) +
                                lineSeparator + getString(R.string.metadata_bitrate,
                                        result.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Empty artist, album and year hide those sections in onPrepareDialog.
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
     * A null uri counts as not new, so a live stream without a uri skips the metadata fetch.
     */
    private boolean isNewTrackUrl(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /** Clears the pending fetch and blanks the track-info fields. */
    void clearTrackInfo() {
        trackInfoTask = null;
        pendingTrackItem = null;
        trackInfoTitle = "";
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoShoutcast = "";
        trackInfoDescription = "";
    }

    /** New track info opens at the top. */
    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    /** Scrolls an already inflated track-info view to the top. */
    void scrollTrackInfoToTop() {
        if (trackInfoView != null) {
            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                scrollView.scrollTo(0, 0);
            }
        }
    }

    /**
     * Managed dialogs: 2 is the track-info view and 3 the indeterminate progress shown while info
     * is fetched. Other ids go to the base class.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = (new android.support.v7.app.AlertDialog.Builder(this)).setView(
                        trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // OK and cancel both clear showingTrackInfo, so a recreated activity does
                        // not reopen the dialog.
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
                dialog = new ProgressDialog(this);
                ProgressDialog progressDialog = (ProgressDialog) dialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // The cleanup runs only while a task exists; with none, the dialog just closes.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog drops the running fetch, so showTrackInfo
                        // will not pop up the info dialog later.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // Filled only while info is meant to show and the view exists.
                if (!showingTrackInfo || trackInfoView == null) {
                    break;
                }
                // An empty title shows the track_has_no_title text instead.
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleView.setText(trackInfoTitle);
                    } else {
                        titleView.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                View artistDividerView = trackInfoView.findViewById(R.id.artist_line);
                TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // An empty field hides its heading, divider and text together.
                if (trackInfoArtist == null || trackInfoArtist.length() == 0) {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.GONE);
                    }
                    if (artistDividerView != null) {
                        artistDividerView.setVisibility(View.GONE);
                    }
                    if (artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                } else {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (artistDividerView != null) {
                        artistDividerView.setVisibility(View.VISIBLE);
                    }
                    if (artistView != null) {
                        artistView.setText(trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                }
                View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                View albumDividerView = trackInfoView.findViewById(R.id.album_line);
                TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum == null || trackInfoAlbum.length() == 0) {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.GONE);
                    }
                    if (albumDividerView != null) {
                        albumDividerView.setVisibility(View.GONE);
                    }
                    if (albumView != null) {
                        albumView.setVisibility(View.GONE);
                    }
                } else {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (albumDividerView != null) {
                        albumDividerView.setVisibility(View.VISIBLE);
                    }
                    if (albumView != null) {
                        albumView.setText(trackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                }
                View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                View yearDividerView = trackInfoView.findViewById(R.id.year_line);
                TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear == null || trackInfoYear.length() == 0) {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.GONE);
                    }
                    if (yearDividerView != null) {
                        yearDividerView.setVisibility(View.GONE);
                    }
                    if (yearView != null) {
                        yearView.setVisibility(View.GONE);
                    }
                } else {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (yearDividerView != null) {
                        yearDividerView.setVisibility(View.VISIBLE);
                    }
                    if (yearView != null) {
                        yearView.setText(trackInfoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                }
                View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastDividerView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0) {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.GONE);
                    }
                    if (shoutcastDividerView != null) {
                        shoutcastDividerView.setVisibility(View.GONE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setVisibility(View.GONE);
                    }
                } else {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastDividerView != null) {
                        shoutcastDividerView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setText(trackInfoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                }
                View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                View descriptionDividerView = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription == null || trackInfoDescription.length() == 0) {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.GONE);
                    }
                    if (descriptionDividerView != null) {
                        descriptionDividerView.setVisibility(View.GONE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setVisibility(View.GONE);
                    }
                } else {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionDividerView != null) {
                        descriptionDividerView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setText(trackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll is applied after the new text is laid out;
                            // before layout, the ScrollView cannot scroll that far yet. It only
                            // runs when a description is shown.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                break;
            case 3:
                // Decides how to fetch info: a live stream gets a metadata fetch unless its uri
                // matches lastBadHtml, an asset is opened from the app's assets, and anything else
                // is read as a file. Each fetch is stored in trackInfoTask so it can be cancelled.
                final AudioItem item = pendingTrackItem;
                // With no pending item there is nothing to fetch. The dialog is removed, and the
                // failure told, on a later message rather than from inside onPrepareDialog.
                if (item == null) {
                    if (handler != null) {
                        handler.post(new Audio625538_TrackInfoErrorTask(this));
                    }
                    break;
                }
                if (item.type.isLiveStream()) {
                    if (isNewTrackUrl(item.uri)) {
                        pendingTrackItem = item;
                        MetadataTask metadataTask = new MetadataTask(new Audio625538_DownloadCallback(this, item));
                        trackInfoTask = metadataTask;
                        metadataTask.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, DownloadResult.empty());
                    }
                } else {
                    pendingTrackItem = item;
                    LoadCallback taskCallback = new Audio625538_LoadCallback(this, item);
                    if (item.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(taskCallback);
                        trackInfoTask = assetInfoTask;
                        try {
                            String urlString = item.uri;
                            String dir = playlist != null ? playlist.folder : null;
                            String fullPath;
                            // Example: folder "sounds" and uri "a.mp3" open the asset
                            // "sounds/a.mp3"; with no folder, the uri is used as is.
                            if (dir != null && !"".equals(dir)) {
                                fullPath = dir + "/" + urlString;
                            } else {
                                fullPath = urlString;
                            }
                            AssetFileDescriptor descriptor = this.getAssets().openFd(fullPath);
                            assetInfoTask.execute(new AssetFileDescriptor[]{descriptor});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(item, DownloadResult.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        AudioFileTask fileTask = new AudioFileTask(taskCallback);
                        trackInfoTask = fileTask;
                        fileTask.execute(new String[]{item.uri});
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Request 50 returns from the write-settings screen. If access is now held and a request is
     * pending, the storage step runs; otherwise the pending pair is cleared.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (pendingPermissionCode != -1 && pendingPermissionIndex != -1) {
                        requestStoragePermission(pendingPermissionCode, pendingPermissionIndex);
                    }
                } else {
                    pendingPermissionCode = -1;
                    pendingPermissionIndex = -1;
                }
                break;
            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A device counts as having telephony when the manager is missing or reports any phone type
     * other than none.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            return true;
        }
        return false;
    }

    /**
     * Refuses, with a toast, when external storage is not mounted, when there is no playlist or
     * valid row, when the row is a live stream, or when a ringtone is requested on a device
     * without telephony. Otherwise SetRingtoneService gets the item, the playlist folder and the
     * type.
     */
    private void setAsSound(int index, int ringtoneType) {
        if (isStorageMounted()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev842139.app1073056.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev842139.app1073056.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev842139.app1073056.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types are accepted; any other value throws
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
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    /**
     * "mounted" is the value of Environment.MEDIA_MOUNTED.
     */
    private static boolean isStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Example: title "Rain", album "Sky", year "1999" and no artist give "Rain (Sky, 1999)",
     * followed by a space and the uri when it is shareable. An item with no title uses its uri.
     * The text is always wrapped in the listening_to string.
     */
    private String describeItem(AudioItem item) {
        String description = "";
        if (item != null) {
            String audioItemTitle = item.title;
            if (audioItemTitle != null && audioItemTitle.length() > 0) {
                String albumTitle = item.album;
                String year = item.year;
                String artist = item.artist;
                boolean hasAlbumTitle = albumTitle != null && albumTitle.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                if (hasAlbumTitle || hasYear || hasArtist) {
                    description = audioItemTitle + " (";
                    if (hasAlbumTitle) {
                        description += albumTitle;
                        if (hasYear) {
                            description += ", " + year;
                        }
                        if (hasArtist) {
                            description += ", " + artist;
                        }
                    } else if (hasYear) {
                        description += year;
                        if (hasArtist) {
                            description += ", " + artist;
                        }
                    } else if (hasArtist) {
                        description += artist;
                    }
                    description += ")";
                } else {
                    description = audioItemTitle;
                }
                if (item.hasShareableUrl()) {
                    if (description.length() > 0) {
                        description = description + " ";
                    }
                    description =  description + item.uri;
                }
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    description = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, description);
    }

    /**
     * True from the moment a bind is requested until onStop; onStart and playTrack check it to
     * avoid a second bind.
     */
    private boolean serviceBinding;

    /**
     * Play sends the playlist's current index, or 0 when there is no playlist. Previous and next
     * go through the service while it is on this playlist; otherwise they only move this
     * playlist's cursor and redraw. Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(),
                            null, Audio625538.this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev842139.app1073056.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev842139.app1073056.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    Audio625538.getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(),
                            null, Audio625538.this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                            null, Audio625538.this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (isCurrentPlaylistPlaying()) {
                    startService(new Intent(audioService.getPreviousAction(),
                            null, Audio625538.this, audioService.getClass()));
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
                if (isCurrentPlaylistPlaying()) {
                    startService(new Intent(audioService.getNextAction(),
                            null, Audio625538.this, audioService.getClass()));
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
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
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
    }

    /**
     * The expanded action view of the refresh item serves as the spinner. Without the item, the
     * request is remembered for onCreateOptionsMenu.
     */
    private void showRefreshMenu() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Always clears the remembered request, even when no item exists.
     */
    private void hideRefreshMenu() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }


    /**
     * Looks up the seek bar again each time. When the service is not on this playlist, it resets
     * everything to idle with the no_track title. Otherwise it sets the bar maximum to the
     * duration, shows the position and total time (0:00 for -1), starts the one-second updater
     * while playing and attaches the seek listener.
     */
    private void syncWithService() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || ! isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetProgressViews();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    int currentPosition;
                    // The title is taken from the service only when no title view is cached or the
                    // text is empty or no_track; playTrack drops the view to force this.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    currentPosition = audioService.getCurrentPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress,
                                                  boolean fromUser) {
                        // Only drags by the user seek, and only while the service is on this
                        // playlist; the time label follows the thumb either way.
                        if (fromUser && audioService != null) {
                            if (isCurrentPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                });

                updatePlayButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Repeats every 1000 ms while the service is playing and stops rescheduling itself once it is
     * not; a -1 position shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * The running cache sync; startCacheSync cancels it before starting the next, and onStop
     * cancels it.
     */
    private CacheStateTask cacheTask;

    /** Starts a new sync of the rows' cache state with the cache service. */
    private void startCacheSync() {
        if (cacheTask != null) {
            cacheTask.cancel(true);
        }
        cacheTask = new CacheStateTask();
        cacheTask.activity = this;
        cacheTask.execute();
    }

    /**
     * Asks the playlist manager to load the saved file if it is no older than maxAgeMs; the answer
     * arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMs) {
        Intent intent = new Intent(
                "com.mivorio.dev842139.app1073056.Audio625538.PlaylistManager.action.LOAD",
                null, Audio625538.this, Audio625538_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev842139.app1073056.PlaylistManager.extra.FILENAME",
                "Audio625538_playlist.json");
        intent.putExtra("com.mivorio.dev842139.app1073056.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMs);
        startService(intent);
    }

    /**
     * The playlist is placed in the manager before the service starts, since the SAVE intent
     * carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.mivorio.dev842139.app1073056.Audio625538.PlaylistManager.action.SAVE",
                null, Audio625538.this, Audio625538_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev842139.app1073056.PlaylistManager.extra.FILENAME",
                "Audio625538_playlist.json");
        Audio625538_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Shows exactly one of play and pause. A playing flag counts only while the service is on this
     * playlist.
     */
    private void updatePlayButtons(boolean playing) {
        playing = playing && isCurrentPlaylistPlaying();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SHUFFLE keeps the current drawable and tints it with the primary colour; every other mode
     * resets the drawable and uses the accent tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK uses its own drawable. ALL_TRACKS ends with the primary tint, since the second
     * setColorFilter replaces the first.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            switch (mode) {
                case OFF:
                    repeatView.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatView.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatView.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatView.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Empty or null messages are skipped; a single toast object is reused for every message.
     */
    private void showToast(String message) {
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

    /**
     * Looks the label up only once it is needed, and does nothing if the layout lacks it.
     */
    private void setTotalTimeText(String string) {
        if (timeTotalView == null) {
            timeTotalView = (TextView)findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(string);
        }
    }

    private void setCurrentTimeText(String string) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(string);
        }
    }

    /**
     * statusText is updated even when no title view exists, so saved state and later checks still
     * see the latest text.
     */
    private void setTrackTitle(String string) {
        statusText = string;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(string);
        }
    }

    /**
     * Stops the blink and makes sure the time label ends visible, not left hidden mid-blink.
     */
    private void resetProgressViews() {
        if (blinkHelper != null && timeCurrentView != null) {
            blinkHelper.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * True only with a bound cache service, a non-empty name and an existing file at the path the
     * service maps that name to.
     */
    private boolean isCachedFileAvailable(String path) {
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getFilePath(path)).exists();
    }

    // Hands the given playlist to the service, keeping the current track and state when the
    // service already holds a matching playlist.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // If the service's playlist is identical to this one, only the player state is copied. If
        // it differs without matching the new list, nothing is handed over. Otherwise the
        // service's current track is found in the new list. Example: the service is on index -1
        // with a current item that sits at index 5 of the new list, so the new list's current
        // index becomes 5.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.isIdenticalTo(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The service's own index is kept when its item there is the same as the
                    // service's current item; otherwise the item is looked up in the new list, by
                    // item first, then by uri.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                // Try by URL only.
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list records the service's playback state before it replaces the
                // service's list.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    // Brings the cache states of the playlist's tracks in line with the files and the player.
    final class CacheStateTask extends AsyncTask {
        /**
         * Must be set before execute, since both background and post-execute code read the
         * activity through it.
         */
        Audio625538 activity;

        /**
         * Runs on the main thread; the rows are redrawn only when the sync changed something and
         * the task was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        /**
         * Walks every row of the playlist in the background, stopping early on cancel. Each row's
         * download flag is corrected against the cache setting and the file on disk, queued
         * downloads are started, and the current track's state is set from the player.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.cacheService != null) {
                boolean storageReady = CachePreferences.isCacheEnabled();
                boolean downloadAllowed = CachePreferences.isQueueEnabled();
                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service is on another playlist, the empty item is used so no row
                    // counts as current.
                    AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrent = item.isSameTrack(currentItem);
                            if (activity.cacheService.containsItem(url)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                                if (cacheItem.downloaded) {
                                    // A row marked downloaded loses the mark when caching is off
                                    // or its file is gone; a DOWNLOADED state without the mark
                                    // gains it, or falls back to NONE when the file is missing.
                                    if (!(storageReady && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.cacheService.setDownloaded(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageReady && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.cacheService.setDownloaded(url, true);
                                    } else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued remote, non-live rows are requested when the queue is
                                // enabled. A row still marked playing or streaming that is no
                                // longer the current track is set to STOPPED.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        activity.cacheService.requestDownload(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!samePlaylist || !isCurrent)) {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current row mirrors the player: STREAMING or PLAYING while
                            // playing, PAUSED while paused. A stopped player leaves the row
                            // unchanged.
                            if (samePlaylist && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                }
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the player, only the download marks are checked, using the same
                    // rules as above.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.cacheService.containsItem(url)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                                if (cacheItem.downloaded) {
                                    if (storageReady && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setDownloaded(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageReady && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.cacheService.setDownloaded(url, true);
                                    } else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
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

        /**
         * Nothing is redrawn for a cancelled sync; the next sync will redraw.
         */
        @Override
        protected final void onCancelled() {
        }
    }
}
