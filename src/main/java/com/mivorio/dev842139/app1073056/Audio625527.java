/*
 * Shows a list of audio tracks in a RecyclerView and drives playback through a bound AudioService,
 * with play, pause, previous and next buttons, a seek bar, shuffle and repeat toggles, per-track
 * context actions and a track-info dialog. The playlist is built directly from resource arrays,
 * or, when those arrays are reported expandable, it is loaded and expanded by
 * Audio625527_PlaylistManager, whose local broadcasts swap the new playlist into the activity, the
 * adapter and, when that service was playing it, the service. onStart binds the audio and cache
 * services and registers four local broadcast receivers, and onStop undoes all of it, so code that
 * reads audioService or cacheService must handle null before the first connection. Shuffle and
 * repeat modes are kept in a private preferences file and reapplied to every new playlist, while a
 * background CacheSyncTask brings each row's cache marks in line with the files on disk.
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
import android.support.v4.view.MenuItemCompat;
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

/**
 * The activity is its own click listener for the control buttons and the adapter's row-click and
 * row-menu listener, so refreshAdapter passes this same instance for all three roles.
 */
public class Audio625527 extends MivorioActivity implements
        View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnTrackMenuListener {

    /**
     * -1 until onCreate looks the label id up. It is used for the app name in share texts.
     */
    int appLabelId = -1;

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable
     * passes it the current activity and the fixed key "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    private static boolean defaultEnabled = true;

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio625527_activity_title);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * The empty body replaces the base class behaviour, so nothing runs when the user leaves the
     * screen with the home key or a similar action.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    private int toolbarColor;

    /**
     * A swatchRgb of -1 means no swatch colour: toolbarColor and the controls background stay as
     * they were, but the body text colour is still applied. applyColors treats a bodyTextColor of
     * -1 the same way and falls back to the toolbar theme's text colour.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchRgb, int bodyTextColor) {
        if (swatchRgb != -1) {
            toolbarColor = swatchRgb;

            // The cast expects a LinearLayout under this id; while no such view exists the
            // background colour is simply not applied.
            LinearLayout contents = (LinearLayout)findViewById(R.id.music_controls);
            if (contents != null) {
                contents.setBackgroundColor(toolbarColor);
            }
        }

        applyColors(bodyTextColor);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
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

    private String statusText;

    /**
     * Lower-cases the fixed prefix and appends "_event", giving "audio_event"; it is static and
     * reads no state.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Registered in onStart for the cache service's DOWNLOADING, DOWNLOADED, DELETED and
     * STATUS_CHANGE actions. Being an inner class, it reads this activity's recyclerView directly
     * and rebinds every row, so each row's cache mark is drawn again.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A download started, ended or was deleted: redraw the rows' marks
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            // The adapter is attached only by refreshAdapter, which for an expandable playlist
            // waits for the manager's broadcast, so the adapter can still be null when a cache
            // broadcast arrives.
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Set once in onCreate. The receivers, CacheSyncTask and several click handlers use it without
     * a null check, so they depend on onCreate having run first.
     */
    protected RecyclerView recyclerView;

    protected LinearLayoutManager layoutManager;

    /**
     * Wires up the views, restores saved state, and then takes one of three playlist paths: wait
     * for a load or expansion the manager is already running, ask the manager to load the saved
     * JSON file, or build the playlist straight from the resource arrays. Only the last path
     * attaches the adapter right away; the other two attach it when the manager's broadcast
     * arrives.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio625527_activity_title);

        // The stub is replaced by the music_controls layout. With NO_ID as the inflated id, the
        // inflated root keeps the id from its own layout instead of taking the stub's, and the
        // button lookups below only find their views after this inflation.
        ViewStub stubControls = (ViewStub)findViewById(R.id.music_controls);
        if (stubControls != null) {
            stubControls.setLayoutResource(R.layout.music_controls);
            stubControls.setInflatedId(View.NO_ID);
            View grp = stubControls.inflate();
            if (grp == null) {
                stubControls.setVisibility(View.GONE);
            }
        }

        // playButton and pauseButton are cached fields that setPlayPauseVisible may also fill
        // lazily, so each is only looked up here when it is still null.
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

        // The previous, next, shuffle and repeat buttons are not kept in fields; onClick tells
        // them apart by view id.
        ImageButton btnPrev = (ImageButton) findViewById(R.id.prev);
        if (btnPrev != null) {
            btnPrev.setOnClickListener(this);
        }

        ImageButton btnNext = (ImageButton) findViewById(R.id.next);
        if (btnNext != null) {
            btnNext.setOnClickListener(this);
        }

        ImageButton btnShuffleMode = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (btnShuffleMode != null) {
            btnShuffleMode.setOnClickListener(this);
        }

        ImageButton btnRepeatMode = (ImageButton) findViewById(R.id.indicator_repeat);
        if (btnRepeatMode != null) {
            btnRepeatMode.setOnClickListener(this);
        }

        // Fixed size tells RecyclerView that changes to the adapter's contents don't change its
        // own size, so notifyDataSetChanged can skip a full relayout of the parent.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Starts at -1 and is looked up once; it is only read by the two share actions, which fall
        // back to the app name when a track yields no text.
        if (appLabelId == -1) {
            appLabelId = AppInfoUtils.getAppLabelId(this);
        }

        boolean savedShowingTrackInfo = false;
        // Restores what onSaveInstanceState wrote, under the same keys; a key that is absent
        // yields false, null or the given default.
        if (savedInstanceState != null) {

            savedShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoShown = savedShowingTrackInfo;

            lastHtml = savedInstanceState.getString("LastBad7Html");

            // A track whose info lookup was still running when the activity was torn down counts
            // as showing track info; in the load path below this gives the manager a maximum age
            // of 0.
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                savedShowingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Puts the last status line back into the title view at once, before any service state
            // arrives.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // Remembers a refresh spinner that was asked for before the options menu existed;
            // onCreateOptionsMenu shows it once refreshItem is found.
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");

            needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // Auto-play a particular track if so specified in the intent, once: not again when
            // the screen is recreated.
            autoPlayIndex = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;

            intent.getBooleanExtra("fromNotification", false);
        }

        // Starts false on every creation; refreshAdapter and onServiceConnected play track 0 only
        // while it is true.
        resumePending = false;

        // When the manager is already loading or expanding, no new request is sent and the result
        // arrives later by broadcast. Only a fresh start recomputes expandability here, since a
        // restored instance already has playlistExpandable and needsRefresh from the bundle.
        if (Audio625527_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio625527_track_types, R.array.Audio625527_track_files);
                needsRefresh = playlistExpandable;
            }

            // During an expansion the refresh spinner is shown; before the menu exists this only
            // sets progressWhenReady.
            if (Audio625527_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        } else {
            // When Playlist.isExpandable reports true for the type and file arrays, the playlist
            // comes from the manager as a saved JSON file, and needsRefresh makes the options menu
            // keep its refresh item.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio625527_track_types, R.array.Audio625527_track_files);
            if (playlistExpandable) {
                needsRefresh = true;

                // The age limit goes to the manager as MAX_AGE_MILLISECS: 0 while track info is
                // shown or was being fetched, otherwise ONE_DAY_IN_MILLIS.
                long maxAge;
                if (savedShowingTrackInfo || trackInfoShown) {
                    maxAge = 0;
                } else {
                    maxAge = ONE_DAY_IN_MILLIS;
                }

                requestPlaylistLoad(maxAge);
            } else {
                // A playlist that is not expandable is built synchronously from the four resource
                // arrays, so the adapter can be attached right away.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // This name must match the one used in expandPlaylist, since both paths name the
                // same playlist.
                builder.name = "Audio625527/playlist_3";

                Playlist.PlaylistBuilder tracks = builder.addTracks(
                        this,
                        R.array.Audio625527_track_files,
                        R.array.Audio625527_track_titles,
                        R.array.Audio625527_track_descriptions,
                        R.array.Audio625527_track_types);
                // getShuffleMode and getRepeatMode read the saved preferences, which default to
                // SEQUENTIAL and OFF, so a new playlist starts with the modes the user last chose.
                tracks.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                // The activity's class name is the playlist id; expandPlaylist sets the same id,
                // and the download-and-play action sends it to the service as PLAYLIST_ID.
                tracks.id = getClass().getName();
                playlist = tracks.build();

                refreshAdapter();
            }
        }

        // The hardware volume keys adjust the music stream while this screen is in front, even
        // when nothing is playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Loads the content ad into contentAdLayout; onDelayedAdLoad repeats the same call later.
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.Placement.CONTENT);

        // Records the display rotation at creation; if getDefaultDisplay returns null,
        // lastRotation stays at -1.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Passing -1 makes applyColors take the text colour from the toolbar theme until
        // onToolbarSwatchReady supplies one.
        applyColors(-1);
    }

    /**
     * activeTint is used for play, pause, previous, next, the title and the time texts, and for
     * shuffle or repeat while a mode is on; inactiveTint is used for shuffle and repeat while they
     * are off. Both start with the same value and are recomputed by applyColors.
     */
    private int inactiveTint = -536870913;
    private int activeTint = -536870913;

    /**
     * Derives activeTint first and then inactiveTint from it, and only then tints the views, so
     * these steps must stay in this order. With a bodyTextColor of -1 and no toolbar_theme
     * attribute (theme id 0), activeTint keeps its previous value.
     */
    private void applyColors(int bodyTextColor) {
        if (bodyTextColor != -1) {
            activeTint = bodyTextColor;
        } else {
            int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                activeTint = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
            }
        }
        // inactiveTint defaults to activeTint, so without a toolbar theme the shuffle and repeat
        // buttons are drawn in the same colour as the other buttons.
        inactiveTint = activeTint;

        int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            inactiveTint = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, theme), activeTint);
        }

        ImageView play = (ImageView)findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView)findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }

        TextView text = (TextView)findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(activeTint);
        }

        text = (TextView)findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(activeTint);
        }

        ImageView prev = (ImageView)findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView next = (ImageView)findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }

        // Shuffle and repeat get the inactive tint here, so a later call to applyColors shows them
        // as off until updateShuffleIndicator or updateRepeatIndicator runs again.
        ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }

        text = (TextView)findViewById(R.id.time_total);
        if (text != null) {
            text.setTextColor(activeTint);
        }
    }

    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms; the product fits in an int before it is widened to
     * long.
     */
    private static final long ONE_DAY_IN_MILLIS = 24 * 60 * 60 * 1000;

    /**
     * Holds a sound request while the permission dialogs and the settings screen are open: the
     * context-menu group (1 ringtone, 2 notification, 3 alarm) and the track index. A value of -1
     * in either field means no request is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    // Toast for showing repeat mode / shuffle mode
    private Toast toast = null;

    /**
     * Switches for the context-menu and share entries; all start true and are only read in this
     * class.
     */
    private boolean alarmEnabled = true;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareItemEnabled = true;

    /**
     * True when the playlist is handled by Audio625527_PlaylistManager; onRestart and onStop only
     * talk to the manager while it is set.
     */
    private boolean playlistExpandable;

    /**
     * Decides whether the options menu keeps its refresh item; on a fresh start it copies
     * playlistExpandable, and it is saved in the bundle.
     */
    private boolean needsRefresh;
    private boolean progressWhenReady;
    /**
     * Set by onCreateOptionsMenu. It is null until the menu exists or when the refresh item was
     * removed, and showRefreshAction then only records progressWhenReady.
     */
    private MenuItem refreshItem;

    /**
     * The playlist shown on this screen. It can be replaced by the manager's broadcasts or by the
     * service's own instance in onServiceConnected, so code should not keep an older reference to
     * it.
     */
    private Playlist playlist;
    /**
     * Read again from PodcastPreferences in every onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;

    /**
     * serviceBinding is true from a bindService call until onStop. serviceBound turns true in
     * onServiceConnected and false on a disconnect or in onStop. Together they keep onStart from
     * binding twice.
     */
    private AudioService audioService;
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * Null until cacheConnection connects, and not cleared when onStop unbinds, so
     * cacheServiceBound is what tells whether the binding is live.
     */
    private AudioCacheService cacheService;
    private boolean cacheServiceBound;
    private CacheServiceConnectionHelper cacheHelper;

    /**
     * Used to register and unregister all four receivers; local broadcasts only reach receivers
     * inside this app's process.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Each receiver is created and registered in onStart only while its field is null, and
     * unregistered and set to null in onStop, so each is registered at most once.
     */
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioCacheServiceReceiver cacheReceiver;

    /**
     * Rotation of the default display when the activity was created, or -1 if it could not be
     * read.
     */
    private int lastRotation = -1;

    /**
     * Index of a track to start once, taken from the AutoPlayTrack extra on a fresh creation; -1
     * means none. refreshAdapter or onServiceConnected use it and set it back to -1.
     */
    private int autoPlayIndex = -1;

    private boolean resumePending;

    /**
     * Turns the service's state, position, text and error broadcasts into UI updates. Every
     * broadcast is dropped unless the service's playlist matches this screen's, so playback
     * started from another playlist never changes these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.mivorio.dev842139.app1073056.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev842139.app1073056.extra.STATE");
                intent.getIntExtra("com.mivorio.dev842139.app1073056.extra.PLAYER_TYPE", 0);
                // valueOf throws NullPointerException when the STATE extra is missing and
                // IllegalArgumentException for a name that is not a PlaybackState, so senders must
                // always set a valid name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                switch (state) {

                    // Preparing shows the pause button and resets the seek bar and the time to
                    // zero before the track starts.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        setPlayPauseVisible(true);
                        resetCurrentTimeBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    // seekBar is cleared in onStop and otherwise set by refreshPlaybackUi, so it
                    // is looked up again here when missing.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");

                        setPlayPauseVisible(false);
                        resetCurrentTimeBlink();

                        // A "no track" line is left alone; any other title is blanked when
                        // playback stops.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // Playing reads the duration, position and title through refreshPlaybackUi,
                    // which also starts the once-a-second progress updates.
                    case Playing:
                        refreshPlaybackUi();

                        setPlayPauseVisible(true);
                        resetCurrentTimeBlink();
                        break;

                    // Paused starts the blinking of the current time; resetCurrentTimeBlink stops
                    // it again in the Preparing, Stopped and Playing states.
                    case Paused:
                        setPlayPauseVisible(false);
                        if (blinkController != null) {
                            blinkController.start();
                        }
                        break;

                    default:
                        break;
                }

                // Every state change redraws all rows, so each row's play-state mark follows the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

                return;
            }

            // Position updates are dropped while seekBar is null, that is from onStop until
            // refreshPlaybackUi looks the bar up again; a missing extra counts as position 0.
            if ("com.mivorio.dev842139.app1073056.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev842139.app1073056.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                return;
            }

            // An empty or missing text becomes the "no track" string. While the service is
            // stopped, a non-empty text is replaced by an empty title, unless the current title is
            // "no track", in which case the new text is shown.
            if ("com.mivorio.dev842139.app1073056.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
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
                return;
            }

            if ("com.mivorio.dev842139.app1073056.broadcast.TRACK_CHANGED".equals(action)) {
                return;
            }

            // An error message replaces the title line; a missing message leaves the title as it
            // was.
            if ("com.mivorio.dev842139.app1073056.broadcast.ERROR".equals(action)) {
                String errorMsg = intent.getStringExtra("com.mivorio.dev842139.app1073056.extra.ERROR_MESSAGE");
                if (errorMsg != null) {
                    setTrackTitle(errorMsg);
                }
                return;
            }
        }
    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR actions; both are
     * recognised and return without changing the UI.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev842139.app1073056.SetRingtoneService.RINGTONE_SET".equals(action)) {
                return;
            }

            if ("com.mivorio.dev842139.app1073056.SetRingtoneService.ERROR".equals(action)) {
                return;
            }
        }
    }

    /**
     * Handles the manager's results: a loaded or expanded playlist replaces the current one,
     * PLAYLIST_NOT_LOADED starts an expansion, and an expansion error hides the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev842139.app1073056.Audio625527.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before playlist is replaced. It stays true when the service is bound
                // and its playlist is null or matches the old one, and becomes false when the
                // service is unbound or holds another playlist; && binds tighter than ||, so the
                // null check only guards the matches call.
                boolean playing = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    playing = false;
                }

                // Keep the current repeat and shuffle modes for the newly loaded playlist.
                Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                Playlist.ShuffleMode currentShuffleMode = getShuffleMode();

                // A static hand-off from the manager; a null result leaves the current playlist
                // and the UI untouched.
                Playlist loadedPlaylist = Audio625527_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    // The modes read before the swap replace whatever the loaded file held.
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;

                    // syncServicePlaylist may already hand the new playlist to the service; the
                    // playing branch below does it again and resets startPosition.
                    syncServicePlaylist(playlist);

                    refreshAdapter();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // The loaded playlist, now with the restored modes, is written back through
                    // the manager straight away.
                    savePlaylist();

                    if (playing) {
                        // The service was playing this activity's playlist, so hand it the new one.
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    // Redraws the controls after the swap, and restarts the blinking time for a
                    // paused service because refreshPlaybackUi does not start it.
                    refreshPlaybackUi();
                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkController != null) {
                                blinkController.start();
                            }
                        }
                    }
                }

                return;
            }

            // No saved file could be used, so the playlist is rebuilt by an expansion, which also
            // asks the manager to save the result.
            if ("com.mivorio.dev842139.app1073056.Audio625527.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }

            // Makes the same swap as for PLAYLIST_LOADED, but without an immediate save, since the
            // expand request already set SAVE_AFTER_EXPANDING, and without redrawing the controls;
            // it ends by hiding the refresh spinner.
            if ("com.mivorio.dev842139.app1073056.Audio625527.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playing = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    playing = false;
                }

                // Keep the current repeat and shuffle modes for the newly expanded playlist.
                Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                Playlist.ShuffleMode currentShuffleMode = getShuffleMode();

                Playlist expandedPlaylist = Audio625527_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;

                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;

                    syncServicePlaylist(playlist);

                    refreshAdapter();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (playing) {
                        // The service was playing this activity's playlist, so hand it the new one.
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                hideRefreshAction();
                return;
            }

            if ("com.mivorio.dev842139.app1073056.Audio625527.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                return;
            }

            // A missing STATUS extra is ignored, and valueOf throws for a name that is not a
            // PlaylistStatus. Only ERROR_EXPANDING changes the UI, by hiding the spinner that
            // expandPlaylist showed.
            if ("com.mivorio.dev842139.app1073056.Audio625527.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusCodeName = intent.getStringExtra("com.mivorio.dev842139.app1073056.PlaylistManager.extra.STATUS");
                if (statusCodeName == null) {
                    return;
                }

                PlaylistStatus status = PlaylistStatus.valueOf(statusCodeName);
                switch (status) {
                    case ERROR_LOADING:
                        return;

                    case ERROR_EXPANDING:
                        hideRefreshAction();
                        return;

                    case ERROR_SAVING:
                        return;

                    default:
                        return;
                }
            }

        }
    }

    /**
     * Asks the manager to rebuild the playlist from the four resource arrays and save it
     * afterwards. The result comes back as PLAYLIST_EXPANDED or as an ERROR broadcast with
     * ERROR_EXPANDING, and both hide the spinner this method shows at the end.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.mivorio.dev842139.app1073056.Audio625527.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio625527_PlaylistManager.class);

        // Store a new, empty playlist in the manager for it to expand.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio625527/playlist_3";
        builder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        Audio625527_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.mivorio.dev842139.app1073056.PlaylistManager.extra.FILES_RES_ID", R.array.Audio625527_track_files);
        intent.putExtra("com.mivorio.dev842139.app1073056.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio625527_track_titles);
        intent.putExtra("com.mivorio.dev842139.app1073056.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio625527_track_descriptions);
        intent.putExtra("com.mivorio.dev842139.app1073056.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio625527_track_types);

        // The same file name is used by requestPlaylistLoad, savePlaylist and the
        // download-and-play load intent, so all of them read and write one saved playlist.
        intent.putExtra("com.mivorio.dev842139.app1073056.PlaylistManager.extra.FILENAME", "Audio625527_playlist.json");
        intent.putExtra("com.mivorio.dev842139.app1073056.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // The spinner is shown after the request is sent; if the menu is not built yet,
        // progressWhenReady puts it off until onCreateOptionsMenu.
        showRefreshAction();
    }

    // Hands a newly loaded playlist to the service, keeping the service's current track when possible.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing without a bound service or a new playlist. When the service has no playlist
        // yet, the new one is handed over as it is.
        if (audioService != null && newPlaylist != null) {
            Playlist existingPlaylist = audioService.getPlaylist();
            if (existingPlaylist != null) {
                Playlist.prepare();
                // Both receivers assign playlist before calling, so playlist here is newPlaylist.
                // The current track is only carried across when the service's playlist is not
                // identical to it, and a service playlist that doesn't match the new one is left
                // alone.
                if (!existingPlaylist.isIdenticalTo(playlist)) {
                    if (!existingPlaylist.matches(newPlaylist)) {
                        return;
                    }

                    // The service's index is kept when it still points at the item the service
                    // plays. Otherwise the playing item is looked for in the new playlist, first
                    // as an item and then by URI. Example: index 2 holds Y while X plays, and X
                    // sits at 5 in the new list, so 5 is set; if neither search finds X, -1 stays
                    // and no index is set.
                    int currentIndex = existingPlaylist.getCurrentIndex();
                    if (currentIndex == -1
                            || !AudioItem.areSame(existingPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem playingTrack = audioService.getCurrentItem();
                        if (playingTrack != null) {
                            currentIndex = newPlaylist.indexOf(playingTrack);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(playingTrack.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }

                // The new playlist takes over the service's player state, which saveListPosition
                // later stores.
                newPlaylist.playerState = audioService.getState();
            }

            // startPosition is reset to 0 every time this class hands a playlist to the service.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Attaches or updates the adapter with the current playlist, restores the saved scroll
     * position, starts a cache sync when the cache service is there, and then runs at most one
     * pending auto-play. Auto-play needs both the playlist and the service; when either is
     * missing, onServiceConnected does it later.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            // The activity is passed as context, row-click listener and row-menu listener.
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio625527);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Every refresh scrolls to the index that saveListPosition stored, so a new or rebuilt
        // playlist opens where the list was left.
        restoreListPosition();
        if (cacheService != null) {
            startCacheSync();
        }

        if (playlist == null) {
            return;
        }

        if (audioService == null) {
            return;
        }

        // Whether or not the track starts, autoPlayIndex goes back to -1, so the request is used
        // at most once, and resumePending is cleared at the end as well.
        if (autoPlayIndex >= 0) {
            boolean playing = playlist.matches(audioService.getPlaylist());

            // Auto-play only when stopped, or when paused on another playlist.
            if (audioService.isStopped() || (audioService.isPaused() && !playing)) {
                playTrackAt(autoPlayIndex);
            }

            // Don't do this again!
            autoPlayIndex = -1;
        } else if (resumePending) {
            boolean playing = playlist.matches(audioService.getPlaylist());

            // Auto-play only when stopped, or when paused on another playlist.
            if (audioService.isStopped() || (audioService.isPaused() && !playing)) {
                playTrackAt(0);
            }
        } else {
            // With nothing pending, the method returns before the last step, and resumePending is
            // already false in that case.
            return;
        }

        resumePending = false;
    }

    /**
     * Negative indexes, such as RecyclerView.NO_POSITION (-1), are ignored; any other index starts
     * that track through playTrackAt.
     */
    @Override
    public final void onItemClick(int trackIndex) {
        if (trackIndex < 0) {
            return;
        }

        playTrackAt(trackIndex);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Selects the track, hands the playlist to the service and sends a play intent for that index.
     * The row must exist in the adapter and audioService must be set; otherwise only the
     * playlist's current index changes.
     */
    private void playTrackAt(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(trackIndex);
        }
        if (item == null) {
            return;
        }

        if (audioService == null) {
            return;
        }

        audioService.setPlaylist(playlist);
        audioService.startPosition = 0;
        audioService.setAutoPlay(false);

        // The action comes from the service and the class from its runtime type, so the intent
        // reaches whichever AudioService class is bound.
        Intent intent = new Intent(
                audioService.getPlayAction(),
                null,
                this,
                audioService.getClass());

        intent.putExtra("com.mivorio.dev842139.app1073056.extra.TRACK_INDEX", trackIndex);

        startService(intent);

        // Look the title view up again on the next refresh.
        trackTitleView = null;

        // The same play intent is used to bind again when serviceBound is false while audioService
        // is still set, as after a disconnect or onStop; otherwise the controls are redrawn at
        // once.
        if (!serviceBound) {
            serviceBinding = true;
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        } else {
            refreshPlaybackUi();
        }
    }

    /**
     * Bound by onStart and playTrackAt. On connection it takes the service, redraws the controls,
     * reconciles the activity's playlist with the service's, runs any pending auto-play, and
     * updates the mode indicators.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // serviceRef.get() may return null; refreshPlaybackUi and the null checks below handle
            // that case.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            refreshPlaybackUi();

            if (audioService != null) {
                if (isPlayingCurrentPlaylist()) {
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkController != null) {
                            blinkController.start();
                        }
                    }
                }
            }

            // If the service already has a non-empty playlist that matches this one, the activity
            // adopts the service's instance and points the adapter at it. If the service has none,
            // or an empty one, the activity's playlist is handed over. A playlist that doesn't
            // match is left with the service.
            if (playlist != null) {
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null && servicePlaylist.size() != 0) {
                        if (playlist.matches(servicePlaylist)) {
                            playlist = servicePlaylist;
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);

                            PlaylistAdapter myAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (myAdapter != null) {
                                myAdapter.setPlaylist(servicePlaylist);
                            }
                        }
                    } else {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                    }

                    // Runs the auto-play that refreshAdapter could not run before the service
                    // connected. Unlike refreshAdapter, it starts the track whatever state the
                    // service is in.
                    if (autoPlayIndex >= 0) {
                        playTrackAt(autoPlayIndex);

                        // Don't do this again
                        autoPlayIndex = -1;
                        resumePending = false;
                    } else if (resumePending) {
                        playTrackAt(0);
                        resumePending = false;
                    }
                }
            }

            // Indicators are updated after the playlist swap so they show the modes getShuffleMode
            // and getRepeatMode now return.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        // Only clears the flag; audioService keeps its reference until onDestroy.
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * On connection it gives the cache service the shared cache file name and this screen's own
     * cache file name, then starts a CacheSyncTask so the rows match the cache.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            cacheService.setCurrentCache("audio_cache.dat");
            cacheService.startMergeAndDelete("Audio625527_cache.dat");
            startCacheSync();
        }

        // Clearing the bound flag makes onStop skip the unbind and lets onStart bind again.
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            cacheHelper = null;
        }
    };

    /**
     * One private preferences file, with a fixed name, holds REPEAT_MODE and PLAYLIST_MODE. It is
     * separate from the getPreferences file that keeps the list position.
     */
    private SharedPreferences getAudioPrefs()
    {
        return getSharedPreferences("com.mivorio.dev842139.app1073056.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service, the playlist and the indicator, then saves it with a
     * synchronous commit so getSavedRepeatMode sees it at once. A null or empty text shows no
     * toast: the options menu passes null, the repeat button passes a message.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String text) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (text != null && text.length() > 0) {
            showToast(text);
        }
    }

    /**
     * Sets the mode on the activity's playlist and on the service's playlist. Turning shuffle on
     * reshuffles the activity's playlist and redraws the rows; turning it off only changes the
     * mode fields here.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String text) {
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

        // The service's playlist may be a different object from this one, so its mode is set
        // separately.
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;

            // Reshuffle unless the service playlist already shares this one's shuffle.
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    if (!servicePlaylist.hasSameOrder(playlist)) {
                        servicePlaylist.shuffle();
                    }
                } else {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Saved under PLAYLIST_MODE, the key getSavedShuffleMode reads back.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (text != null && text.length() > 0) {
            showToast(text);
        }
    }

    /**
     * The saved preference wins. The playlist, service and OFF fallbacks only apply when
     * getAudioPrefs returns null, because getSavedRepeatMode otherwise returns OFF as its default.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = getSavedRepeatMode();
        if (mode != null) {
            return mode;
        }

        if (playlist != null) {
            mode = playlist.repeatMode;
        } else if (audioService != null) {
            mode = audioService.getRepeatMode();
        } else {
            mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    /**
     * Works like getRepeatMode: the saved value, with SEQUENTIAL as its default, wins, and the
     * playlist, service and SEQUENTIAL fallbacks only apply when getAudioPrefs returns null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = getSavedShuffleMode();
        if (mode != null) {
            return mode;
        }

        if (playlist != null) {
            mode = playlist.shuffleMode;
        } else if (audioService != null) {
            mode = audioService.getShuffleMode();
        } else {
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode repeat = null;

        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            String mode = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            // valueOf throws IllegalArgumentException when the stored string is not a RepeatMode
            // name.
            repeat = Playlist.RepeatMode.valueOf(mode);
        }
        return repeat;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode shuffle = null;

        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            String mode = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            // valueOf throws IllegalArgumentException when the stored string is not a ShuffleMode
            // name.
            shuffle = Playlist.ShuffleMode.valueOf(mode);
        }
        return shuffle;
    }

    /**
     * Reads listIndex from the activity's own preferences file (getPreferences, named after this
     * activity); it is 0 when nothing was saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int offset = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(offset);
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, together with the
     * playlist's player state and current index. onPause and the manual refresh call it, so a
     * rebuilt list reopens at the same row.
     */
    private void saveListPosition() {
        if (layoutManager == null) {
            return;
        }

        int index = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (index == RecyclerView.NO_POSITION) {
            index = 0;
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", index);

                if (playlist != null) {
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }

                editor.commit();
            }
        }
    }

    //
    //  **** Activity Overrides ****
    //

    @Override
    public void onStart() {
        super.onStart();

        // Read again on every start.
        streamType = PodcastPreferences.getPlayerType(this);

        // Binding starts at most once until onStop. serviceBinding stays set until then, and
        // onStop clears it with the unbind.
        if (!serviceBound && !serviceBinding) {
            // The START action with PLAYER_TYPE 0 is only used for the binding here;
            // BIND_AUTO_CREATE creates the service when it isn't running.
            serviceBinding = true;

            final Intent intent = new Intent("com.mivorio.dev842139.app1073056.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev842139.app1073056.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Bind the cache service if not already bound
        if (!cacheServiceBound) {
            // The cache service is bound whenever it is not marked bound, which includes after a
            // disconnect.
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Register our broadcast receivers with required filters
        if (audioReceiver == null) {
            // Lists exactly the five actions that AudioServiceReceiver tests.
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev842139.app1073056.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev842139.app1073056.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev842139.app1073056.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev842139.app1073056.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev842139.app1073056.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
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

        // Manager results broadcast while the screen is stopped are not received; onRestart asks
        // again based on the manager's saved status.
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev842139.app1073056.Audio625527.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev842139.app1073056.Audio625527.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev842139.app1073056.Audio625527.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev842139.app1073056.Audio625527.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev842139.app1073056.Audio625527.PlaylistManager.broadcast.ERROR");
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

        // Redraws the controls from audioService; before the first connection that is the "no
        // track" state.
        refreshPlaybackUi();
    }

    /**
     * True only when the service and the playlist both exist and Playlist.matches relates the
     * service's playlist to this one; it does not check whether anything is playing.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        if (audioService != null && playlist != null) {
            return playlist.matches(audioService.getPlaylist());
        }
        return false;
    }

    @Override
    protected void onRestart() {
        // Only acts for an expandable playlist: an EXPANDED status leads to a new expansion, a
        // SAVED status to a load that accepts a file up to one day old, and any other status to
        // nothing.
        super.onRestart();

        if (playlistExpandable) {
            AdManager.onActivityRestart();

            PlaylistStatus status = Audio625527_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                requestPlaylistLoad(ONE_DAY_IN_MILLIS);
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

        // The scroll position is saved on every pause; retained is cleared here and set again by
        // onRetainCustomNonConfigurationInstance.
        saveListPosition();

        retained = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Repeats the ad load that onCreate makes, into the same layout.
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.Placement.CONTENT);
    }

    private boolean retained;
    /**
     * At most one sync runs at a time: startCacheSync cancels the previous task, and onStop
     * cancels it and clears the field.
     */
    private CacheSyncTask cacheTask;
    /**
     * Each call flips currentTimeView between visible and invisible; BlinkController's start and
     * stop decide when the calls happen.
     */
    private BlinkController blinkController = new BlinkController(new Runnable(){
        @Override
        public void run() {
            if (currentTimeView == null) {
                return;
            }

            if (blinkVisible) {
                currentTimeView.setVisibility(View.VISIBLE);
            } else {
                currentTimeView.setVisibility(View.INVISIBLE);
            }
            blinkVisible = !blinkVisible;
        }
    });

    /**
     * Phase of the blink: true means the next call shows the time.
     */
    private boolean blinkVisible = false;

    /**
     * Starts a new sync of the rows' cache state with the cache service.
     */
    private void startCacheSync() {
        // cancel(true) interrupts a running doInBackground, whose loop checks isCancelled between
        // rows, and AsyncTask then skips onPostExecute for the cancelled task.
        if (cacheTask != null) {
            cacheTask.cancel(true);
        }
        cacheTask = new CacheSyncTask();
        // The task reads the activity's fields from its background thread, so activity must be set
        // before execute.
        cacheTask.activity = this;
        cacheTask.execute();
    }

    // Checks that a cached file for the given name exists on disk.
    private boolean isCachedFileAvailable(String fileName) {
        // A null or empty name counts as unavailable, as does a missing cache service; otherwise
        // the answer is File.exists on the path the service gives for that name.
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * Runs off the UI thread and walks the playlist's rows against the cache service. It corrects
     * each entry's downloaded flag from the files on disk, queues queued downloads again, turns
     * stale PLAYING or STREAMING marks into STOPPED, and copies the service's play state onto the
     * current track. It returns whether any mark changed, and onPostExecute then redraws the list.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio625527 activity;

        @Override
        protected final void onPostExecute(Object result) {
            // doInBackground always returns a boxed boolean, so the unboxing below gets a value.
            Boolean refresh = (Boolean)result;
            if (isCancelled()) {
                return;
            }

            if (refresh) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean refreshView = false;

            if (currentPlaylist != null && activity.cacheService != null) {
                // Both preferences are read once per run.
                boolean cacheEnabled = CachePreferences.isCacheEnabled();
                boolean queueEnabled = CachePreferences.isQueueEnabled();

                if (activity.audioService != null) {
                    boolean isSame = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service plays another playlist, current is AudioItem.empty()
                    // instead of the service's item, and isCurrent is only used together with
                    // isSame.
                    AudioItem current = isSame ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();
                    for (int ii = 0; ii < count && !isCancelled(); ++ii) {
                        AudioItem item = activity.playlist.getItem(ii);
                        if (item == null) {
                            continue;
                        }

                        String from = item.uri;
                        boolean isCurrent = item.isSameTrack(current);

                        if (activity.cacheService.containsItem(from)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(from);

                            // A flagged entry whose file is gone, or any flagged entry while
                            // caching is off, is unflagged. An unflagged entry in DOWNLOADED state
                            // is flagged when caching is on and its file exists, and reset to NONE
                            // otherwise. Example: caching off and entry flagged gives
                            // setDownloaded(false) and a redraw.
                            if (cacheItem.downloaded) {
                                if (!(cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                    activity.cacheService.setDownloaded(from, false);

                                    refreshView = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                    activity.cacheService.setDownloaded(from, true);
                                } else {
                                    activity.cacheService.setStatus(from, CacheItem.CacheState.NONE);
                                }

                                refreshView = true;
                            }

                            CacheItem.CacheState cacheState = cacheItem.state;
                            // QUEUED entries are queued again only while the queue preference is
                            // on. A PLAYING or STREAMING mark on a row that is not the service's
                            // current track becomes STOPPED.
                            if (queueEnabled && cacheState == CacheItem.CacheState.QUEUED) {
                                // Queue the download again, except for live streams.
                                if (item.isRemote() && !item.type.isLiveStream()) {
                                    activity.cacheService.requestDownload(item.uri);
                                }
                            } else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                    cacheState == CacheItem.CacheState.STREAMING) && (!isSame || !isCurrent)) {
                                activity.cacheService.setStatus(from, CacheItem.CacheState.STOPPED);

                                refreshView = true;
                            }
                        }

                        // Mirror the service's play state on the item it is playing.
                        if (isSame && isCurrent) {
                            // A playing service gives STREAMING or PLAYING, a paused one gives
                            // PAUSED, and a stopped one changes nothing and skips the redraw flag
                            // through continue.
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setStatus(from, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.cacheService.setStatus(from, CacheItem.CacheState.PLAYING);
                                }
                            } else {
                                if (!activity.audioService.isPaused()) {
                                    continue;
                                }
                                activity.cacheService.setStatus(from, CacheItem.CacheState.PAUSED);
                            }

                            refreshView = true;
                        }
                    }
                } else {
                    // Without a bound audio service only the downloaded flags are corrected, by
                    // the same rules; play-state marks are left alone.
                    int count = activity.playlist.size();
                    for (int ii = 0; ii < count && !isCancelled(); ++ii) {
                        AudioItem item = activity.playlist.getItem(ii);
                        if (item == null) {
                            continue;
                        }

                        String from = item.uri;

                        if (activity.cacheService.containsItem(from)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(from);

                            if (cacheItem.downloaded) {
                                if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                    continue;
                                }
                                activity.cacheService.setDownloaded(from, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }

                                if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                    activity.cacheService.setDownloaded(from, true);
                                } else {
                                    activity.cacheService.setStatus(from, CacheItem.CacheState.NONE);
                                }
                            }

                            refreshView = true;
                        }
                    }
                }

            }

            return refreshView;
        }

        /**
         * The empty body means a cancelled sync undoes nothing: every change was already written
         * to the cache service as the loop went.
         */
        @Override
        protected final void onCancelled() {
        }
    }

    @Override
    public void onStop() {
        // Saves an expandable playlist unless the manager is already saving or expanding, cancels
        // the sync, unbinds both services, unregisters the four receivers and clears the cached
        // views.
        super.onStop();

        if (playlistExpandable) {
            if (!Audio625527_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // serviceBinding covers a bind that has not connected yet; that connection must be unbound
        // as well so it does not outlive onStop.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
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

        // Cleared so they are looked up again on a restart.
        trackTitleView = null;
        seekBar = null;

        // Also drops any deferred spinner request, so a menu built later shows no stale progress.
        hideRefreshAction();
    }

    @Override
    public void onDestroy() {
        // Cancels a running track-info lookup and drops the pending item and the service reference
        // before the base class tears down.
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }

        pendingItem = null;

        audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a teardown for a configuration change; onPause resets the flag.
        retained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Writes the keys that onCreate reads back. The scroll offset is only read from the live
        // view while the info dialog is showing; otherwise TrackInfoScrollY is not written and
        // onCreate falls back to 0.
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            // putParcelable needs a Parcelable, so AudioItem has to implement Parcelable for this
            // call to compile.
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastHtml);

        outState.putBoolean("ShowingTrackInfo", trackInfoShown);
        if (trackInfoShown) {
            if (trackInfoView != null) {
                View scroller = trackInfoView.findViewById(R.id.scrollview);
                if (scroller != null) {
                    trackInfoScrollY = scroller.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needsRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Builds a row's context menu. Each entry's group id tells onContextItemSelected which action
     * it is, and its item id carries the track index: 6 track info, 1 ringtone, 2 notification
     * sound, 3 alarm sound, 4 share.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int trackIndex) {
        if (playlist == null) {
            return;
        }

        if (!playlist.isValidIndex(trackIndex)) {
            return;
        }

        AudioItem item = playlist.getItem(trackIndex);
        if (item != null) {
            menu.setHeaderTitle(item.title);

            // Track info is only offered for a real item; without one the menu gets the generic
            // header.
            menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);

        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // Ringtones are only offered on devices with a phone.
        if (ringtoneEnabled) {
            if (hasPhoneService()) {
                menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }
        }

        if (notificationEnabled) {
            menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmEnabled) {
            menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareItemEnabled) {
            menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
        }

        // The cache actions (groups 11-19) are offered while the cache service is bound and
        // caching is on, each only where it applies to this row.
        if (item != null && cacheServiceBound && cacheService != null && CachePreferences.isCacheEnabled()) {
            // current requires that the service plays this playlist, that this row is its current
            // index and that the service isn't stopped; the last argument also requires that it is
            // playing, so a paused current row passes true and then false.
            boolean current = isPlayingCurrentPlaylist() && playlist.isCurrentIndex(trackIndex) && !audioService.isStopped();
            cacheService.addTrackMenuItems(menu, trackIndex, item, current, current && audioService.isPlaying());
        }
    }

    /**
     * Dispatches on the group id set in onCreateTrackContextMenu, with the item id as the track
     * index. An item id of -1, and any unknown group, goes to the base class.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            // Setting a system sound first needs the write-settings permission. Without it, the
            // request is parked in pendingRequestCode and pendingTrackIndex and the user is sent
            // to the settings screen, which comes back through onActivityResult with request code
            // 50.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, index);
                    } else {
                        requestWriteSettingsPermission(1, index);
                    }
                }
                break;

            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, index);
                    } else {
                        requestWriteSettingsPermission(2, index);
                    }
                }
                break;

            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, index);
                    } else {
                        requestWriteSettingsPermission(3, index);
                    }
                }
                break;

            case 4:
                if (shareItemEnabled) {
                    Intent sendIntent = null;
                    if (playlist != null) {
                        AudioItem currentItem = playlist.getItem(index);
                        if (currentItem != null) {
                            String nowPlayingText = buildNowPlayingText(currentItem);
                            if (nowPlayingText.length() == 0) {
                                // Falls back to the app name, looked up with the label id cached
                                // in onCreate.
                                String appName = AppInfoUtils.getAppName(this, appLabelId);
                                nowPlayingText = getString(R.string.listening_to, appName);
                            }

                            // Sent as plain text with ACTION_SEND, so the system chooses or asks
                            // for the receiving app.
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                break;

            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        // The item is parked in pendingItem and the progress dialog is shown;
                        // onPrepareDialog for that dialog starts the lookup.
                        pendingItem = audioItem;
                        showDialog(DIALOG_TRACK_INFO_PROGRESS);
                    }
                }
                break;

            // Download then play, only for remote items that are not live streams. A PendingIntent
            // with a PLAY intent for AudioService goes to the cache service with the download
            // request; the play intent carries the index, player type, playlist id, manager
            // prefix, title, and a second PendingIntent that reloads the saved playlist.
            case 11:
            {
                if (playlist == null) {
                    break;
                }

                AudioItem audioItem = playlist.getItem(index);

                if (audioItem == null || !audioItem.isRemote()) {
                    break;
                }

                // Download to cache and then play
                if (!audioItem.type.isLiveStream()) {
                    // Each PendingIntent gets its own request code from RequestCodes.next, since
                    // intents that differ only in extras would otherwise resolve to the same
                    // PendingIntent.
                    int requestCode = RequestCodes.next();

                    Playlist pl = playlist;
                    String title = audioItem.title;

                    final Intent playIntent = new Intent(
                            "com.mivorio.dev842139.app1073056.audio.action.PLAY",
                            null,
                            this,
                            AudioService.class);

                    playIntent.putExtra("com.mivorio.dev842139.app1073056.extra.TRACK_INDEX", index);
                    playIntent.putExtra("com.mivorio.dev842139.app1073056.extra.PLAYER_TYPE", 0);
                    if (pl != null) {
                        playIntent.putExtra("com.mivorio.dev842139.app1073056.extra.PLAYLIST_ID", pl.id);
                    }
                    playIntent.putExtra("com.mivorio.dev842139.app1073056.extra.PLAYLIST_MANAGER_PREFIX", Audio625527_PlaylistManager.getActionPrefix());

                    if (title != null && !title.isEmpty()) {
                        playIntent.putExtra("com.mivorio.dev842139.app1073056.extra.TITLE", title);
                    }

                    Intent playlistLoad = Audio625527_PlaylistManager.createLoadIntent(this, "Audio625527_playlist.json");
                    playIntent.putExtra("com.mivorio.dev842139.app1073056.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), playlistLoad, 0));

                    PendingIntent playAudio = PendingIntent.getService(this, requestCode, playIntent, 0);
                    if (playAudio != null) {
                        if (cacheService != null) {
                            cacheService.enqueueDownload(audioItem.uri, false, true, playAudio);
                        } else {
                            final Intent downloadIntent = new Intent(
                                    "com.mivorio.dev842139.app1073056.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);

                            downloadIntent.putExtra("com.mivorio.dev842139.app1073056.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev842139.app1073056.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.mivorio.dev842139.app1073056.extra.AUTOPLAY_INTENT", playAudio);

                            startService(downloadIntent);
                        }

                        getEventName();
                        getActivityTitleForAnalytics();
                    } else {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            }

            // Download only; local items and live streams are skipped here too, with an intent
            // fallback when the cache service is unbound.
            case 12:
            {
                if (playlist == null) {
                    break;
                }

                AudioItem audioItem = playlist.getItem(index);

                if (audioItem == null || !audioItem.isRemote()) {
                    break;
                }

                if (!audioItem.type.isLiveStream()) {
                    if (cacheService != null) {
                        cacheService.requestDownload(audioItem.uri);
                    } else {
                        final Intent downloadIntent = new Intent(
                                "com.mivorio.dev842139.app1073056.AudioCache.action.DOWNLOAD",
                                null,
                                getApplicationContext(),
                                AudioCacheService.class);

                        downloadIntent.putExtra("com.mivorio.dev842139.app1073056.extra.FROM_URI", audioItem.uri);
                        downloadIntent.putExtra("com.mivorio.dev842139.app1073056.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                    }
                }
                break;
            }

            // Cancelling needs the bound cache service; unlike download and delete, there is no
            // intent fallback.
            case 13:
            {
                if (playlist == null || cacheService == null) {
                    break;
                }

                AudioItem audioItem = playlist.getItem(index);

                if (audioItem == null) {
                    break;
                }

                cacheService.cancelDownload(audioItem.uri);
                break;
            }

            // Groups 14 and 15 both start the row's track through playTrackAt.
            case 14:
            {
                playTrackAt(index);

                getEventName();
                getActivityTitleForAnalytics();
            }
            break;

            case 15:
            {
                playTrackAt(index);

                getEventName();
                getActivityTitleForAnalytics();
            }
            break;

            // Pause (16) and stop (17) only act when the row is the current track of the playlist
            // the service holds; otherwise the selection is consumed without effect.
            case 16:
            {
                if (audioService == null) {
                    break;
                }

                boolean bPlaying = (audioService != null && playlist != null &&
                        playlist.matches(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(index));

                if (bPlaying) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);

                    // Signal pause to the service.
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }

            case 17:
            {
                if (audioService == null) {
                    break;
                }

                boolean bPlaying = (audioService != null && playlist != null &&
                        playlist.matches(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(index));

                if (bPlaying) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);

                    // Signal stop to the service.
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }

            // Rewind: for the playing row, seeks the service to 0 and resets the cached progress;
            // for any other row only the cached progress is reset, and only with the cache service
            // bound. The rows are redrawn when something changed.
            case 18:
            {
                if (audioService == null || playlist == null) {
                    break;
                }

                boolean bPlaying = (audioService != null && playlist != null &&
                        playlist.matches(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(index));
                boolean bUpdateListView = false;

                if (bPlaying) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);

                    // Seek back to the start of the track.
                    audioService.seekTo(0);

                    if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(index), 0);
                    }
                    bUpdateListView = true;
                } else {
                    if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(index), 0);
                        bUpdateListView = true;
                    }
                }

                if (bUpdateListView) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            break;

            // Deletes the cached copy through the bound service, or with a DELETE intent when it
            // is unbound.
            case 19:
            {
                if (playlist == null) {
                    break;
                }

                AudioItem audioItem = playlist.getItem(index);

                if (audioItem == null) {
                    break;
                }

                if (cacheService != null) {
                    cacheService.deleteCache(audioItem.uri);
                } else {
                    final Intent deleteIntent = new Intent(
                            "com.mivorio.dev842139.app1073056.AudioCache.action.DELETE",
                            null,
                            getApplicationContext(),
                            AudioCacheService.class);

                    deleteIntent.putExtra("com.mivorio.dev842139.app1073056.extra.FROM_URI", audioItem.uri);
                    startService(deleteIntent);
                }
            }
            break;

            default:
                return super.onContextItemSelected(item);
        }

        // Every group handled above returns true, even when its action did nothing.
        return true;
    }

    /**
     * A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE means there is
     * none.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * The second step after write-settings: WRITE_EXTERNAL_STORAGE. The item type doubles as the
     * permission request code so onRequestPermissionsResult knows which sound to set. With the
     * permission granted, the sound is set at once and the pending values cleared; when a
     * rationale is due, a dialog asks first, and the negative button or a cancel clears the
     * pending values.
     */
    private void setSoundWithPermission(int itemType, int index) {
        pendingRequestCode = itemType;
        pendingTrackIndex = index;

        int result = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (result != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_NEGATIVE:
                                    pendingRequestCode = -1;
                                    pendingTrackIndex = -1;
                                    break;

                                case DialogInterface.BUTTON_POSITIVE:
                                    // pendingRequestCode still holds the itemType stored at the
                                    // start of this method, so it serves as the request code.
                                    ActivityCompat.requestPermissions(
                                            Audio625527.this,
                                            new String[]{
                                                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                                            },
                                            pendingRequestCode);
                                    break;

                                default:
                                    pendingRequestCode = -1;
                                    pendingTrackIndex = -1;
                                    break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                }, itemType);
            }
        } else {
            switch (itemType) {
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

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument; closing the
     * dialog any other way calls cancelListener.
     */
    private void showConfirmDialog(String message,
                                   final DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener);

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * The request code is the sound type: 1 ringtone, 2 notification, 3 alarm; any other code goes
     * to the base class. Only the first result is checked, because each request asks for one
     * permission. Example: code 2 granted sets pendingTrackIndex as the notification sound. The
     * pending values are cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(final int itemType,
                                           final String permissions[],
                                           int[] grantResults) {
        switch (itemType) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(itemType, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Parks the request and asks the user before opening the system screen for this app's
     * write-settings permission; the negative button or a cancel clears the pending values.
     */
    private void requestWriteSettingsPermission(final int itemType, int index) {
        pendingRequestCode = itemType;
        pendingTrackIndex = index;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;

                    case DialogInterface.BUTTON_POSITIVE:
                        // Let the user grant the write-settings permission; the result comes back in onActivityResult.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI names this app, so the settings screen opens on its
                        // entry.
                        intent.setData(Uri.parse("package:com.mivorio.dev842139.app1073056"));
                        startActivityForResult(intent, 50);
                        break;

                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        },
        new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Before API 23 (M) there is no runtime write-settings check, so the answer is true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Share is forced into the action bar when enabled. The refresh item stays only while
     * needsRefresh is set and is kept in refreshItem so showRefreshAction can expand it; a spinner
     * requested before the menu existed is shown now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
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

        if (needsRefresh) {
            refreshItem = menu.findItem(R.id.refresh);

            if (progressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entries that match the current modes every time the menu opens. Any
     * shuffle mode other than SEQUENTIAL checks "on", and any repeat mode other than ALL_TRACKS or
     * ONE_TRACK checks "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem itemMode = menu.findItem(R.id.shuffle_mode);
        if (itemMode != null) {
            SubMenu subMenuMode = itemMode.getSubMenu();
            if (subMenuMode != null) {
                Playlist.ShuffleMode mode = getShuffleMode();

                int resId;
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    resId = R.id.shuffle_mode_off;
                } else {
                    resId = R.id.shuffle_mode_on;
                }

                MenuItem subItem = subMenuMode.findItem(resId);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        itemMode = menu.findItem(R.id.repeat_mode);
        if (itemMode != null) {
            SubMenu subMenuMode = itemMode.getSubMenu();
            if (subMenuMode != null) {
                Playlist.RepeatMode mode = getRepeatMode();

                int resId = R.id.repeat_mode_off;
                switch (mode) {
                    case ALL_TRACKS:
                        resId = R.id.repeat_mode_all;
                        break;

                    case ONE_TRACK:
                        resId = R.id.repeat_mode_single;
                        break;

                    default:
                        break;
                }

                MenuItem subItem = subMenuMode.findItem(resId);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // handled stays false for the two shuffle items, so after setting the mode they also go to
        // the base class.
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                handled = true;

                // Always answers with the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.refresh:
                handled = true;

                // The scroll position is saved first, so refreshAdapter restores it when the
                // expanded playlist arrives.
                saveListPosition();

                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                break;

            case R.id.repeat_mode_off:
                // The repeat items only act once a playlist exists; otherwise they go on to the
                // base class.
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                break;

            case R.id.shuffle_mode_off:
                handled = false;
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                handled = false;
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            // Prefers the service's now-playing text followed by its current item's shareable URI.
            // Without a track in the service, it uses the playlist's current item; an empty result
            // becomes listening_to with the app name. Example: title "Song" with a shareable URI
            // gives listening_to("Song") + " " + URI.
            case R.id.share:
            {
                handled = true;
                String nowPlayingText = "";

                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUrl()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += currentItem.uri;
                    }

                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (nowPlayingText.length() == 0) {
                    String appName = AppInfoUtils.getAppName(this, appLabelId);
                    nowPlayingText = getString(R.string.listening_to, appName);
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(sendIntent);
                break;
            }

            case R.id.stop:
                handled = true;
                // Sends a stop intent to the bound service; without a service the item is still
                // reported as handled.
                if (audioService != null) {
                    // Signal stop to the service.
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            default:
                break;
        }

        if (handled) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Routes the control buttons by view id; a null view is ignored.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        int targetId = v.getId();
        // Play hands the playlist to the service and plays its current index, which may be -1 when
        // nothing is selected; with no playlist, index 0 is sent.
        if (targetId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;

                final Intent intent = new Intent(
                        audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass());

                int index = 0;
                if (playlist != null) {
                    index = playlist.getCurrentIndex();
                }
                intent.putExtra("com.mivorio.dev842139.app1073056.extra.TRACK_INDEX", index);
                intent.putExtra("com.mivorio.dev842139.app1073056.extra.PLAYER_TYPE", 0);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }

        } else if (targetId == R.id.pause) {
            if (audioService != null) {
                // Signal pause to the service.
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }

        } else if (targetId == R.id.stop) {
            if (audioService != null) {
                // Signal stop to the service.
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }

        } else if (targetId == R.id.prev) {
            // While the service plays this playlist, previous and next go to the service;
            // otherwise only the playlist's selection moves and the rows are redrawn, without
            // playing anything.
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else if (targetId == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceMode.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else if (targetId == R.id.indicator_shuffle) {
            // Each press toggles between the two shuffle modes and shows a toast with the new
            // state.
            Playlist.ShuffleMode mode = getShuffleMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }

        } else if (targetId == R.id.indicator_repeat) {
            // Each press advances the repeat mode one step and shows a toast naming the new mode.
            Playlist.RepeatMode mode = getRepeatMode();
            switch (mode) {
                case OFF:
                    // "OFF" goes to "ONE_TRACK"
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    // "ONE_TRACK" goes to "ALL_TRACKS"
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    // "ALL_TRACKS" goes to "OFF"
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Ids of the managed dialogs passed to showDialog and removeDialog: the progress dialog while
     * info is fetched, then the info dialog.
     */
    static final int DIALOG_TRACK_INFO_PROGRESS = 3;
    static final int DIALOG_TRACK_INFO = 2;

    /**
     * The item whose info is being fetched. It is saved across recreation so the lookup can
     * restart, and cleared when the lookup ends or is cancelled.
     */
    AudioItem pendingItem;
    /**
     * Compared with a track URL by isNewTrackUrl and kept in the bundle under LastBad7Html.
     */
    volatile String lastHtml;
    /**
     * True while the info dialog is open: set when the info is ready, and cleared by the dialog's
     * OK button or a cancel.
     */
    boolean trackInfoShown;

    private View trackInfoView;

    /**
     * Text for the info dialog; onPrepareDialog hides each section whose field is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Scroll offset of the info dialog, saved in the bundle and applied after layout when a
     * description is shown.
     */
    int trackInfoScrollY;

    /**
     * The running lookup task, kept so the progress dialog's cancel and onDestroy can stop it.
     */
    TrackInfoTask currentTask;

    /**
     * Fills the fields from a stream's metadata and swaps the progress dialog for the info dialog.
     * The UI work is posted to handler, which belongs to the thread that built the activity, so
     * callers on any thread can use it. A null or empty result shows only the title and
     * description.
     */
    void showTrackInfo(final AudioItem item, final DownloadResult shoutcastResult) {
        currentTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() { // This runs on the UI thread
                @Override
                public final void run() {
                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);

                    if (shoutcastResult != null && shoutcastResult != DownloadResult.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        // With a song title, the title becomes the item title, a blank line and
                        // the song: "Radio" and "Tune" give "Radio", an empty line, then "Tune".
                        // Without one, it is the item title alone.
                        if (shoutcastResult.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineSeparator;
                            trackInfoTitle += lineSeparator;
                            trackInfoTitle += shoutcastResult.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // A streamStatus of 0 reads as offline, any other value as online; the
                        // listener and bitrate lines follow, separated by the platform line
                        // separator.
                        trackInfoShoutcast = getString((shoutcastResult.streamStatus != 0) ? R.string.metadata_status_online
                                : R.string.metadata_status_offline) + lineSeparator;

                        trackInfoShoutcast += getString(R.string.metadata_current_listeners, shoutcastResult.currentListeners, shoutcastResult.uniqueListeners) + lineSeparator;
                        trackInfoShoutcast += getString(R.string.metadata_peak_listeners, shoutcastResult.peakListeners) + lineSeparator;
                        trackInfoShoutcast += getString(R.string.metadata_max_listeners, shoutcastResult.maxListeners) + lineSeparator;
                        trackInfoShoutcast += getString(R.string.metadata_bitrate, shoutcastResult.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Stream info has no tags, so artist, album and year are emptied and their
                    // sections are hidden.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    trackInfoShown = true;

                    showDialog(DIALOG_TRACK_INFO);
                    isNewTrackUrl(item.uri);
                }
            });
        }
    }

    /** Clears the pending fetch and blanks the track-info fields. */
    void clearTrackInfoFields() {
        currentTask = null;
        pendingItem = null;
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
            ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                scrollView.scrollTo(0, 0);
            }
        }
    }

    /**
     * True for a non-null URL that differs from lastHtml; null gives false, so a stream without a
     * URL is shown from the empty result without a fetch.
     */
    private boolean isNewTrackUrl(String url)
    {
        if (url != null) {
            if (!url.equals(lastHtml)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Creates each managed dialog once; onPrepareDialog fills in the content every time it is
     * shown. The info view is kept in trackInfoView so onPrepareDialog and onSaveInstanceState can
     * reach its children.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        if (id == DIALOG_TRACK_INFO) {
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

            dialog = new AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            trackInfoShown = false;
                        }
                    }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            trackInfoShown = false;
                        }
                    }).create();
        }

        // Indeterminate progress. Cancelling it while a task runs stops the task and removes the
        // dialog, so the next show creates a fresh one.
        if (id == DIALOG_TRACK_INFO_PROGRESS) {
            ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.getting_track_info));
            progress.setIndeterminate(true);
            progress.setOnCancelListener (new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    // Cancel the running task.
                    if (currentTask != null) {
                        currentTask.cancel(true);
                        currentTask = null;

                        pendingItem = null;

                        removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                    }
                }
            });
            dialog = progress;
        }

        if (dialog == null) {
            dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * For the info dialog, copies the fields into the view. For the progress dialog, starts the
     * lookup for pendingItem: stream metadata for live streams, tags from an asset or a file
     * otherwise.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            if (trackInfoShown && trackInfoView != null) {
                TextView view = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (view != null) {
                    // An empty title shows the track_has_no_title text instead.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        view.setText(trackInfoTitle);
                    } else {
                        view.setText(getString(R.string.track_has_no_title));
                    }
                }

                {
                    // The artist, album, year, stream and description sections follow one pattern:
                    // heading, line and text are visible with the text set when the field is
                    // non-empty, and all three GONE otherwise.
                    View heading = (View) trackInfoView.findViewById(R.id.artist_heading);
                    View line = (View) trackInfoView.findViewById(R.id.artist_line);
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }

                {
                    View heading = (View) trackInfoView.findViewById(R.id.album_heading);
                    View line = (View) trackInfoView.findViewById(R.id.album_line);
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }

                {
                    View heading = (View) trackInfoView.findViewById(R.id.year_heading);
                    View line = (View) trackInfoView.findViewById(R.id.year_line);
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }

                {
                    View heading = (View) trackInfoView.findViewById(R.id.shoutcast_heading);
                    View line = (View) trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }

                {
                    View heading = (View) trackInfoView.findViewById(R.id.description_heading);
                    View line = (View) trackInfoView.findViewById(R.id.description_line);
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // The saved offset is applied after layout by posting to the scroll
                            // view, and it is only restored when a description is shown.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (null != scrollView) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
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
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
            }

        } else if (id == DIALOG_TRACK_INFO_PROGRESS) {
            final AudioItem item = pendingItem;
            // With no item to look up, the progress dialog is removed, with a toast, after the
            // current showDialog call has returned.
            if (item == null) {
                if (handler != null) {
                    handler.post(new Audio625527_TrackInfoErrorTask(this));
                }
                return;
            }

            if (item.type.isLiveStream()) {
                // Streams get their info from the server's metadata.
                if (isNewTrackUrl(item.uri)) {
                    pendingItem = item;

                    // The callback holds this activity and the item; currentTask lets the progress
                    // dialog cancel the fetch.
                    MetadataTask metadataTask = new MetadataTask(new Audio625527_DownloadCallback(this, item));
                    currentTask = metadataTask;

                    metadataTask.execute(new String[]{item.uri});
                } else {
                    showTrackInfo(item, DownloadResult.empty());
                }
            } else {
                pendingItem = item;

                // Shows the tags read from the file once the task completes.
                LoadCallback listener = new LoadCallback() {
                    // Runs when the tags have been read: closes the progress dialog, fills the
                    // fields and opens the info dialog, using the item's title when the file has
                    // none.
                    @Override
                    public void onTrackInfoLoaded(TrackInfo info) {
                        currentTask = null;
                        pendingItem = null;

                        removeDialog(DIALOG_TRACK_INFO_PROGRESS);

                        trackInfoTitle = (info.title != null && info.title.length() > 0) ? info.title : item.title;
                        trackInfoArtist = info.artist;
                        trackInfoAlbum = info.album;
                        trackInfoYear = info.year;
                        trackInfoShoutcast = "";
                        trackInfoDescription = item.description;
                        trackInfoScrollY = 0;

                        trackInfoShown = true;

                        showDialog(DIALOG_TRACK_INFO);
                    }
                };

                // Assets are opened through the AssetManager, prefixed with the playlist's folder
                // when one is set: folder "sounds" and uri "a.mp3" open "sounds/a.mp3". openFd
                // throws IOException for a missing or compressed asset.
                if (item.isAsset()) {
                    AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                    currentTask = assetInfoTask;

                    try {
                        String fileToLoad = item.uri;

                        String assetFolder = (playlist != null) ? playlist.folder : null;
                        if (assetFolder != null && !"".equals(assetFolder)) {
                            fileToLoad = assetFolder + "/" + fileToLoad;
                        }

                        AssetFileDescriptor fd = getAssets().openFd(fileToLoad);

                        assetInfoTask.execute(new AssetFileDescriptor[]{fd});
                    } catch (IOException e) {
                        // The posted task runs after this prepare call returns, so the progress
                        // dialog can still be replaced by the info dialog.
                        e.printStackTrace();

                        currentTask = null;
                        pendingItem = null;

                        // Show the title and description alone
                        if (handler != null) {
                            handler.post(new Audio625527_ShowTrackInfoTask(this, item));
                        }
                    }
                } else {
                    // Items that are not assets are read from their URI by AudioFileTask.
                    AudioFileTask audioFileTask = new AudioFileTask(listener);
                    currentTask = audioFileTask;

                    audioFileTask.execute(new String[]{item.uri});
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 is the write-settings screen opened by requestWriteSettingsPermission.
        // If the permission is now granted and a request is pending, the flow goes on to the
        // storage-permission step; if not, the request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Checks external storage, the playlist, the index and the item type in turn, each failure
     * with its own toast, then asks SetRingtoneService to do the work with the item, its folder
     * and the RingtoneManager type. Live streams cannot be set, and neither can a ringtone on a
     * device without a phone.
     */
    private void setAsSound(int index, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(type)), Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // The service copies the item to external storage and registers it as the sound.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev842139.app1073056.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev842139.app1073056.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev842139.app1073056.SetRingtoneService.RINGTONE_TYPE", type);

                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types used here have labels; any other type throws
     * IllegalArgumentException.
     */
    private String getSoundTypeLabel(int type)
    {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
        }
        throw new IllegalArgumentException("Invalid type: " + type);
    }

    /**
     * Only MEDIA_MOUNTED counts; read-only mounts are rejected.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Formats an item as its title plus a bracketed list of whichever of artist, album and year
     * are present, appends a shareable URI, and wraps it all in listening_to. Example: title
     * "Song", album "Hits", year "1999" and no artist give "Song (Hits, 1999)". With no title the
     * URI is used alone, and a null item gives listening_to with an empty string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlayingText = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                if (hasArtist || hasAlbum || hasYear) {
                    nowPlayingText = title + " (";
                    if (hasArtist) {
                        nowPlayingText += artist;
                        if (hasAlbum) {
                            nowPlayingText += ", " + album;
                        }
                        if (hasYear) {
                            nowPlayingText += ", " + year;
                        }
                    } else if (hasAlbum) {
                        nowPlayingText += album;
                        if (hasYear) {
                            nowPlayingText += ", " + year;
                        }
                    } else if (hasYear) {
                        nowPlayingText += year;
                    }
                    nowPlayingText += ")";
                } else {
                    nowPlayingText = title;
                }

                if (item.hasShareableUrl()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += item.uri;
                }

            } else {
                // No title, try to use the URI
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    nowPlayingText = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise progressWhenReady
     * records the request for onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    /**
     * Collapses the action view and drops any request that was put off.
     */
    private void hideRefreshAction() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        progressWhenReady = false;
    }

    /**
     * Views looked up lazily and cached. onStop clears trackTitleView and seekBar so they are
     * found again, and playTrackAt clears trackTitleView.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Polls the service's position once a second while it plays, by posting itself again with
     * seekBar.postDelayed; it stops once the service stops playing or seekBar or the service is
     * gone. A position of -1 shows 0:00, and the progress bar clamps setProgress(-1) to its
     * minimum.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null) {
                return;
            }

            if (seekBar == null) {
                return;
            }

            int progress = audioService.getCurrentPosition();
            if (progress != -1) {
                seekBar.setProgress(progress);
                setCurrentTimeText(TimeFormatter.format(progress));
            } else {
                seekBar.setProgress(progress);
                setCurrentTimeText("0:00");
            }

            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressRunnable, 1000);
            }
        }
    };

    /**
     * Redraws the whole control bar from the service. Without a bound service, or when the service
     * plays another playlist, everything resets to the "no track" state. Otherwise it sets the
     * seek bar range to the duration, the times and the title, and starts progress polling while
     * playing.
     */
    private void refreshPlaybackUi() {

        // seekBar is looked up again on every call; without the seek bar view nothing else is
        // updated.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }

        if (audioService == null || !isPlayingCurrentPlaylist()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            setPlayPauseVisible(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            resetCurrentTimeBlink();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            return;
        }

        seekBar.setEnabled(true);
        if (audioService.hasTrack()) {
            seekBar.setMax(audioService.getDuration());

            // The title is only replaced when no title view is cached yet, or the current status
            // is null or "no track", so a status or error line set by the receiver is kept.
            if (trackTitleView == null || statusText == null ||
                    statusText.equals(getString(R.string.no_track))) {
                setTrackTitle(audioService.getNowPlayingText());
            }

            int millis = audioService.getCurrentPosition();
            if (millis != -1) {
                seekBar.setProgress(millis);
                setCurrentTimeText(TimeFormatter.format(millis));
            } else {
                seekBar.setProgress(0);
                setCurrentTimeText("0:00");
            }

            millis = audioService.getDuration();
            if (millis != -1) {
                setTotalTimeText(TimeFormatter.format(millis));
            } else {
                setTotalTimeText("0:00");
            }

            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressRunnable, 1000);
            }
        } else {
            seekBar.setProgress(0);
        }

        // A new listener replaces the old one on every call. Only user drags seek, and only while
        // the service plays this playlist, but the time text follows the thumb either way.
        SeekBar.OnSeekBarChangeListener listener = new SeekBar.OnSeekBarChangeListener() {

            @Override
            public final void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public final void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public final void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
                if (!fromUser || audioService == null) {
                    return;
                }

                if (isPlayingCurrentPlaylist()) {
                    audioService.seekTo(progress);
                }

                setCurrentTimeText(TimeFormatter.format(progress));
            }
        };

        seekBar.setOnSeekBarChangeListener(listener);

        // Shows pause while the service plays and play otherwise.
        setPlayPauseVisible(audioService.isPlaying());
    }

    /**
     * Created while the activity is built on the UI thread, so runnables posted to it run there
     * and may touch views.
     */
    private final Handler handler = new Handler();

    /**
     * Asks the manager to load Audio625527_playlist.json, accepting a file up to maxAgeMillis old.
     * The answer comes as PLAYLIST_LOADED, as PLAYLIST_NOT_LOADED, which starts an expansion, or
     * as an ERROR broadcast.
     */
    private void requestPlaylistLoad(long maxAgeMillis) {
        Intent intent = new Intent(
                "com.mivorio.dev842139.app1073056.Audio625527.PlaylistManager.action.LOAD",
                null,
                this,
                Audio625527_PlaylistManager.class
        );

        intent.putExtra("com.mivorio.dev842139.app1073056.PlaylistManager.extra.FILENAME", "Audio625527_playlist.json");
        intent.putExtra("com.mivorio.dev842139.app1073056.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        startService(intent);
    }

    /**
     * Puts the current playlist in the manager's static slot, then sends SAVE for the same file
     * name; the slot is filled before the intent is sent so the manager finds the playlist when it
     * handles it.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.mivorio.dev842139.app1073056.Audio625527.PlaylistManager.action.SAVE",
                null,
                this,
                Audio625527_PlaylistManager.class
        );

        intent.putExtra("com.mivorio.dev842139.app1073056.PlaylistManager.extra.FILENAME", "Audio625527_playlist.json");
        Audio625527_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * visible means "show pause". It is forced false unless the service plays this playlist, so
     * with no connection to this screen's playback the play button shows. Exactly one of the two
     * buttons is visible afterwards.
     */
    private void setPlayPauseVisible(boolean visible) {
        if (visible && isPlayingCurrentPlaylist()) {
            visible = true;
        } else {
            visible = false;
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (visible) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (visible) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SHUFFLE only switches to activeTint and keeps the current image; any other mode restores the
     * shuffle icon in inactiveTint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        final ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    button.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF shows the repeat icon in inactiveTint, ONE_TRACK the repeat-one icon in activeTint,
     * ALL_TRACKS the repeat icon in activeTint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView button = (ImageView) findViewById(R.id.indicator_repeat);
        if (button != null) {
            // "Repeat one" and "all tracks" use the repeat button with different images.
            switch (mode) {
                case OFF:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    button.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    button.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Reuses a single Toast, so a quick run of mode changes updates one message instead of queuing
     * several.
     */
    private void showToast(String text)
    {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private void setTotalTimeText(String text)
    {
        // Looks the view up once and keeps it; unlike trackTitleView, it is not cleared in onStop.
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTimeText(String text)
    {
        // Looks the view up once and keeps it; the blink runnable and resetCurrentTimeBlink use
        // this same cached view.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * The text is stored in statusText first, even when the view is missing, because other code
     * compares statusText with "no track" and onSaveInstanceState saves it.
     */
    private void setTrackTitle(String text)
    {
        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Stops the blinking and makes the time visible. If the time view has not been looked up yet,
     * the blink runnable has nothing to hide, so there is nothing to reset.
     */
    private void resetCurrentTimeBlink()
    {
        if (blinkController != null) {
            if (currentTimeView != null) {
                blinkController.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }
}
