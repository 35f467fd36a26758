/*
 * Runs an audio list screen: it gets a playlist, shows it in a RecyclerView, plays it through a
 * bound AudioService and marks downloads through a bound AudioCacheService. onStart binds both
 * services and registers three local broadcast receivers, and onStop unbinds and unregisters them.
 * Between those calls the receivers keep the player bar, the rows and the list in step with the
 * player, the cache and Audio625549_PlaylistManager. An expandable list goes through the manager:
 * a saved copy is loaded, the list is expanded when no copy is loaded, and the result is adopted
 * and saved back. Track info is fetched when the progress dialog is prepared, and helper classes
 * write the result into the package-visible trackInfo fields before the info dialog opens.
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
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Audio screen showing its playlist with a player bar. It binds AudioService for playback and
 * AudioCacheService for downloads; its playlist is built from its resource arrays, or loaded and
 * expanded through Audio625549_PlaylistManager when an entry needs expanding (a feed).
 */
public class Audio625549 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnTrackMenuListener {
    private static final MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Prefix of the actions, extras and broadcasts exchanged with AudioService, AudioCacheService
     * and SetRingtoneService, and of the shared preferences name.
     */
    private static final String PREFIX = "com.mivorio.dev842139.app1073056.";
    // Actions and broadcasts of this screen's playlist manager ("…Audio625549.PlaylistManager.")
    private static final String MANAGER = Audio625549_PlaylistManager.getActionPrefix();
    /**
     * Extras of the manager's intents use this prefix. MANAGER prefixes only its actions and
     * broadcasts.
     */
    private static final String MANAGER_EXTRA = PREFIX + "PlaylistManager.extra.";
    /**
     * The file the manager loads, expands into and saves. Every load, expand and save request
     * names it.
     */
    private static final String PLAYLIST_FILE = "Audio625549_playlist.json";
    /**
     * Set as the builder's name in newPlaylistBuilder, so every list built here carries it.
     */
    private static final String PLAYLIST_NAME = "Audio625549/playlist_0";
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms. The product is worked out in int and fits, well below
     * 2^31.
     */
    private static final long ONE_DAY = 24 * 60 * 60 * 1000;

    /**
     * These dialog ids are read through this class by the helpers, for example
     * Audio625549_LoadCallback and Audio625549_TrackInfoErrorTask. Changing a value here changes
     * which dialog they remove or show.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_FETCHING = 3;
    // Returning from the Settings app after asking to write system settings
    private static final int REQUEST_SETTINGS = 50;

    private LocalBroadcastManager broadcastManager;
    /**
     * Created with the activity, so the runnables it posts run on the main thread's queue.
     * showTrackInfo and the track-info error and fallback paths go through it.
     */
    private final Handler handler = new Handler();
    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    /**
     * Looked up again by refreshPlayerState and set to null in onStop. progressUpdater and the
     * position broadcast check it for null.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Null means the title view must be looked up again. playTrack and onStop set it to null, and
     * refreshPlayerState then takes a null view as the sign to reload the title from the player.
     */
    private TextView trackTitleView;
    /**
     * Holds the refresh item only when the options menu keeps it, which happens for expandable
     * lists. While it is null, startRefreshSpin records the request in startProgressWhenReady.
     */
    private MenuItem refreshItem;
    private Toast feedbackToast;
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    // Text currently shown as the track title
    private String statusText;
    /**
     * Flipped on each blink tick. The tick shows the current time when this is true and hides it
     * when false, so two ticks make one blink.
     */
    private boolean timeBlinkOn;

    private AudioService audioService;
    private boolean playerBound;
    /**
     * Covers the gap between bindService and onServiceConnected. It stops onStart from binding
     * twice and lets onStop unbind a bind still in flight.
     */
    private boolean bindingPending;
    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * At most one sync is kept: startCacheSync cancels the previous task before starting a new
     * one, and onStop cancels the task and drops it.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Each receiver is non-null exactly while it is registered. onStart registers only the null
     * ones, and onStop unregisters them and sets them back to null.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver cacheServiceReceiver;

    /**
     * Null until it is built from the resource arrays or adopted from the manager. Most methods
     * check it for null before using it.
     */
    private Playlist playlist;
    /**
     * Whether the track arrays must be expanded by the manager. It decides the load, save and
     * expand paths in onCreate, onRestart and onStop, and it is kept across recreation.
     */
    private boolean playlistExpandable;
    // The refresh item exists only for expandable playlists; a spin asked for before the menu exists waits for it
    private boolean needRefresh;
    /**
     * True when a refresh spin was asked for while refreshItem was still null. onCreateOptionsMenu
     * starts the spin once the item exists.
     */
    private boolean startProgressWhenReady;
    // Track to play once the list and the player are there ("AutoPlayTrack" of the starting intent)
    private int autoPlayTrack = -1;

    // Sound type (RingtoneManager.TYPE_*) and track waiting for a permission; the type is the request code
    private int permissionRequestCode = -1;
    /**
     * -1 means none. Together with permissionRequestCode it outlives the trip to Settings or the
     * permission dialog, and clearPendingSound resets both.
     */
    private int pendingTrackIndex = -1;

    // ===== Track info (written by the track-info helpers Audio625549_DownloadCallback etc.) =====
    volatile String lastBadHtml;
    /**
     * Texts of the info dialog. A null or empty one hides its section in onPrepareDialog. All of
     * them are written to the bundle in onSaveInstanceState.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True while the info dialog should show these fields. The helpers set it before showDialog,
     * and OK or cancel clears it.
     */
    boolean showingTrackInfo;
    /**
     * Scroll offset that onPrepareDialog restores. It is read from the view on save and set to 0
     * whenever new info is filled in.
     */
    int trackInfoScrollY;
    /**
     * The item whose info the progress dialog fetches. It is saved as GettingTrackInfo, so a
     * recreated screen fetches it again when the restored progress dialog is prepared.
     */
    AudioItem pendingItem;
    /**
     * The running fetch. onDestroy and cancelling the progress dialog cancel it, and
     * resetTrackInfo drops it once a result is being shown.
     */
    TrackInfoTask currentTask;
    /**
     * Inflated anew each time the info dialog is created, and null until then.
     * onSaveInstanceState, scrollTrackInfoToTop and onPrepareDialog check it.
     */
    private View trackInfoView;

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Connection to the player: adopts the service's list when it plays this one, else hands it ours
     * when it has none, then starts a requested auto-play.
     */
    private final ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName name, final IBinder binder) {
            // The service object is read from the binder's serviceRef and called directly, not
            // through IPC. The connection is marked bound before the bar is refreshed, so the bar
            // reflects the player.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            playerBound = true;
            refreshPlayerState();
            // A player already paused on this list starts the time blinking at once, as a Paused
            // broadcast would.
            if (isThisPlaylistPlaying() && audioService.isPaused()) {
                blinkHelper.start();
            }
            // The list may still be null while the manager loads it. In that case adoptPlaylist
            // hands the list to the player later.
            if (playlist != null && audioService != null) {
                final Playlist servicePlaylist = audioService.getPlaylist();
                // A player that already has a non-empty list keeps it. Ours is replaced by the
                // player's list only when the two match, so the rows show the player's order and
                // current track. A player with no list or an empty one gets ours, starting at 0
                // without auto-play.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        ((PlaylistAdapter) recyclerView.getAdapter()).setPlaylist(servicePlaylist);
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }
                // Handles an auto-play request that was waiting for the bind because the list came
                // first. It is cleared after use, so it plays only once.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                }
            }
            // The icons follow the stored preferences, not the player's own modes.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            playerBound = false;
        }
    };

    /** Connection to the download cache: the shared cache file takes in this screen's old one. */
    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName name, final IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            // The shared file audio_cache.dat becomes the current cache, and this screen's own
            // Audio625549_cache.dat is merged into it and deleted. The rows are then synced
            // against the cache.
            cacheService.setCurrentCache("audio_cache.dat");
            cacheService.startMergeAndDelete("Audio625549_cache.dat");
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            cacheBound = false;
        }
    };

    /** Blinks the current time while paused. */
    private final BlinkController blinkHelper = new BlinkController(new Runnable() {
        @Override
        public void run() {
            // Each tick toggles the time's visibility. Nothing happens until setCurrentTime has
            // first looked the view up.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeBlinkOn ? View.VISIBLE : View.INVISIBLE);
                timeBlinkOn = !timeBlinkOn;
            }
        }
    });

    /** Moves the seek bar about once a second while playing. */
    private final Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Reposts itself every 1000 ms only while the player plays, so a pause or stop ends
            // the loop after one more update. A position of -1 shows 0:00 as the time text.
            if (audioService != null && seekBar != null) {
                final int position = audioService.getCurrentPosition();
                seekBar.setProgress(position);
                setCurrentTime(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(this, 1000);
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio625549_activity_title);

        final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        stub.setLayoutResource(R.layout.music_controls);
        // NO_ID keeps the inflated root's own id (music_controls)
        stub.setInflatedId(View.NO_ID);
        // The controls are inflated before anything looks them up by id. The click listeners, the
        // swatch tint and refreshPlayerState all need them in place.
        stub.inflate();
        for (int id : new int[] {R.id.play, R.id.pause, R.id.prev, R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat}) {
            findViewById(id).setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Restore the track info and refresh state; a fetch still running counts as pending track info
        boolean trackInfoPending = false;
        // A saved pending item or an open info dialog counts as pending track info. That lets the
        // list come back however old it is, so the dialog or its fetch can be restored.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            trackInfoPending = showingTrackInfo || pendingItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            // A missing key, which happens when the info dialog was not up at save time, gives
            // offset 0.
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The saved title is put back at once, before the player binds and refreshPlayerState
            // runs.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // The spin, refresh and expandable flags come back as saved, since a manager still
            // running will finish against them.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // A recreated screen does not play the launching request again.
        autoPlayTrack = (savedInstanceState == null) ? getIntent().getIntExtra("AutoPlayTrack", -1) : -1;

        // While the manager is loading or expanding, its result arrives through PlaylistManagerReceiver
        if (Audio625549_PlaylistManager.isLoadingOrExpanding(this)) {
            // Only a fresh start works out expandability here. A recreated screen already restored
            // it from the bundle. A load already in progress needs no new request; its result
            // arrives through the receiver.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio625549_track_types, R.array.Audio625549_track_files);
                needRefresh = playlistExpandable;
            }
            // A running expansion shows the spin, while a plain load does not.
            if (Audio625549_PlaylistManager.isExpanding(this)) {
                startRefreshSpin();
            }
        } else {
            // With the manager idle, an expandable list is requested from the manager's file.
            // Example: maxAge is 0 with track info pending and 86,400,000 ms otherwise.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio625549_track_types, R.array.Audio625549_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // A stored playlist younger than a day is used; any age while track info is shown
                requestPlaylistLoad(trackInfoPending ? 0 : ONE_DAY);
            } else {
                // A fixed list is built at once from the four resource arrays, with the stored
                // shuffle and repeat modes, and shown straight away.
                playlist = newPlaylistBuilder().addTracks(this, R.array.Audio625549_track_files, R.array.Audio625549_track_titles,
                        R.array.Audio625549_track_descriptions, R.array.Audio625549_track_types).build();
                refreshPlaylistAdapter();
            }
        }

        // The volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.Placement.CONTENT);
    }

    /** Tints the player bar like the toolbar (swatch -1 = none; text colour -1 = the toolbar theme's). */
    @Override
    protected void onToolbarSwatchReady(final int swatchColor, final int textColor) {
        if (swatchColor != -1) {
            findViewById(R.id.music_controls).setBackgroundColor(swatchColor);
        }
        final int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        // A toolbar theme id of 0 means no theme. Then the active colour changes only if textColor
        // was given, and the inactive colour is set equal to it. Example: textColor given and no
        // theme leaves shuffle and repeat in one colour whatever their modes.
        final Context themed = (toolbarTheme != 0) ? ThemeUtils.getThemedContext(this, toolbarTheme) : null;
        if (textColor != -1) {
            activeColor = textColor;
        } else if (themed != null) {
            activeColor = ThemeUtils.getTextColor(themed);
        }
        inactiveColor = (themed != null) ? ThemeUtils.getInactiveColor(themed, activeColor) : activeColor;
        // Play, pause, previous and next take the active colour. The shuffle and repeat icons get
        // the active or inactive colour by mode through the two update calls below.
        for (int id : new int[] {R.id.play, R.id.pause, R.id.prev, R.id.next}) {
            ((ImageView) findViewById(id)).setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        for (int id : new int[] {R.id.track_title, R.id.time_current, R.id.time_total}) {
            ((TextView) findViewById(id)).setTextColor(activeColor);
        }
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /** Binds the player and the cache, and listens to the player and the playlist manager. */
    @Override
    public void onStart() {
        super.onStart();
        if (!playerBound && !bindingPending) {
            bindingPending = true;
            // The bind intent carries the START action and player type 0. BIND_AUTO_CREATE creates
            // the service if needed, and onServiceConnected follows later through
            // playerConnection.
            final Intent binderIntent = new Intent(PREFIX + "audio.action.START", null, this, AudioService.class);
            binderIntent.putExtra(PREFIX + "extra.PLAYER_TYPE", 0);
            bindService(binderIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Player broadcasts arrive under PREFIX + "broadcast.". AudioServiceReceiver ignores any
        // of them while the player is not on this list.
        if (audioServiceReceiver == null) {
            final IntentFilter filter = new IntentFilter();
            for (String event : new String[] {"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED", "ERROR"}) {
                filter.addAction(PREFIX + "broadcast." + event);
            }
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }
        // Manager broadcasts use the manager's own prefix, not PREFIX, so they cannot collide with
        // the player's ERROR broadcast.
        if (playlistManagerReceiver == null) {
            final IntentFilter filter = new IntentFilter();
            for (String event : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "ERROR"}) {
                filter.addAction(MANAGER + "broadcast." + event);
            }
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            broadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }
        // Any of these four cache broadcasts just makes the rows redraw.
        if (cacheServiceReceiver == null) {
            final IntentFilter filter = new IntentFilter();
            for (String event : new String[] {"DOWNLOADING", "DOWNLOADED", "DELETED", "STATUS_CHANGE"}) {
                filter.addAction(PREFIX + "AudioCache.broadcast." + event);
            }
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheServiceReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheServiceReceiver, filter);
        }
        // This also runs before the bind completes. With no service yet, the bar shows the
        // stopped, no-track state.
        refreshPlayerState();
    }

    /** An expandable playlist is expanded again, or its saved copy loaded, on return to the screen. */
    @Override
    protected void onRestart() {
        super.onRestart();
        // Only an expandable list is refreshed on return. A list the manager last expanded is
        // expanded again, and a saved one is reloaded if it is under a day old. Other statuses
        // leave the list as it is.
        if (playlistExpandable) {
            AdManager.onActivityRestart();
            final PlaylistStatus status = Audio625549_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                requestPlaylistLoad(ONE_DAY);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The first fully visible row is stored on every pause, so restoreListScroll returns to it
        // after a reload or recreation.
        saveListState();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.Placement.CONTENT);
    }

    /** Saves an expandable playlist (unless the manager is at it), unbinds and stops listening. */
    @Override
    public void onStop() {
        super.onStop();
        // Saving is skipped while the manager is saving or expanding, so two saves do not run at
        // once.
        if (playlistExpandable && !Audio625549_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // The sync reads owner fields and both services, which are about to be unbound, so it is
        // cancelled first.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // A bind still in flight is undone as well, so no connection outlives the visible screen.
        if (playerBound || bindingPending) {
            unbindService(playerConnection);
            playerBound = false;
            bindingPending = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        if (cacheServiceReceiver != null) {
            broadcastManager.unregisterReceiver(cacheServiceReceiver);
            cacheServiceReceiver = null;
        }
        // The views are dropped so the next refreshPlayerState looks them up again and reloads the
        // title. stopRefreshSpin also clears startProgressWhenReady.
        trackTitleView = null;
        seekBar = null;
        stopRefreshSpin();
    }

    @Override
    public void onDestroy() {
        // A running fetch must not post to a destroyed screen
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingItem = null;
        // The service reference is dropped only here, not on unbind. Between onStop and the next
        // connection the screen keeps its last player.
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // Only a non-null item is stored. onCreate reads a missing key as null, meaning no fetch
        // is pending.
        if (pendingItem != null) {
            bundle.putParcelable("GettingTrackInfo", pendingItem);
        }
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll is read from the view only while the info dialog is up. Otherwise no key is
        // written and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            trackInfoScrollY = trackInfoView.findViewById(R.id.scrollview).getScrollY();
            bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", needRefresh);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    // ===== Playlist =====

    /** A builder for this screen's list (its id is this class's name), with the saved modes. */
    private Playlist.PlaylistBuilder newPlaylistBuilder() {
        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = PLAYLIST_NAME;
        builder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        return builder;
    }

    /**
     * Asks the manager service to load PLAYLIST_FILE if it is no older than maxAge ms. The outcome
     * arrives as a broadcast handled by PlaylistManagerReceiver.
     */
    private void requestPlaylistLoad(final long maxAge) {
        final Intent serviceIntent = new Intent(MANAGER + "action.LOAD", null, this, Audio625549_PlaylistManager.class);
        serviceIntent.putExtra(MANAGER_EXTRA + "FILENAME", PLAYLIST_FILE);
        serviceIntent.putExtra(MANAGER_EXTRA + "MAX_AGE_MILLISECS", maxAge);
        startService(serviceIntent);
    }

    /** Hands the manager an empty list named like ours; it adds the tracks of the arrays, then saves. */
    private void expandPlaylist() {
        final Intent serviceIntent = new Intent(MANAGER + "action.EXPAND", null, getApplicationContext(), Audio625549_PlaylistManager.class);
        // The empty list is handed over through the manager's static slot before the service
        // starts, because the intent carries only resource ids. adoptPlaylist later reads the
        // expanded list back with getCurrentPlaylist.
        Audio625549_PlaylistManager.setCurrentPlaylist(newPlaylistBuilder().build());
        serviceIntent.putExtra(MANAGER_EXTRA + "FILES_RES_ID", R.array.Audio625549_track_files);
        serviceIntent.putExtra(MANAGER_EXTRA + "TITLES_RES_ID", R.array.Audio625549_track_titles);
        serviceIntent.putExtra(MANAGER_EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio625549_track_descriptions);
        serviceIntent.putExtra(MANAGER_EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio625549_track_types);
        serviceIntent.putExtra(MANAGER_EXTRA + "FILENAME", PLAYLIST_FILE);
        // With this extra the manager saves after expanding. onStop skips its own save while the
        // manager is saving or expanding.
        serviceIntent.putExtra(MANAGER_EXTRA + "SAVE_AFTER_EXPANDING", true);
        startService(serviceIntent);
        // The spin stops on PLAYLIST_EXPANDED or on an ERROR whose status is ERROR_EXPANDING.
        startRefreshSpin();
    }

    private void savePlaylist() {
        final Intent serviceIntent = new Intent(MANAGER + "action.SAVE", null, this, Audio625549_PlaylistManager.class);
        serviceIntent.putExtra(MANAGER_EXTRA + "FILENAME", PLAYLIST_FILE);
        // The list goes through the same static slot as in expandPlaylist, set before startService
        // so the manager can find it.
        Audio625549_PlaylistManager.setCurrentPlaylist(playlist);
        startService(serviceIntent);
    }

    /** Shows the current playlist, then plays a requested track unless the player is busy with another. */
    private void refreshPlaylistAdapter() {
        // The adapter is created once and later only given new lists, which keeps its listeners
        // and row layout.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio625549));
        } else {
            ((PlaylistAdapter) recyclerView.getAdapter()).setPlaylist(playlist);
        }
        restoreListScroll();
        // A sync needs the cache. Without it, cacheConnection starts the sync once the cache
        // binds.
        if (cacheService != null) {
            startCacheSync();
        }
        // Example: AutoPlayTrack 4 arrives while the player is paused on another list, so
        // samePlaylist is false and track 4 plays. If the player is paused on this list or
        // playing, nothing starts. Either way the request is cleared.
        if (playlist != null && audioService != null && autoPlayTrack >= 0) {
            final boolean samePlaylist = playlist.matches(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
        }
    }

    private void restoreListScroll() {
        layoutManager.scrollToPosition(getPreferences(MODE_PRIVATE).getInt("listIndex", 0));
    }

    /** Stores the first fully visible row. */
    private void saveListState() {
        // findFirstCompletelyVisibleItemPosition gives NO_POSITION (-1) when no row is fully
        // visible, and that is stored as 0. commit writes synchronously.
        final int index = layoutManager.findFirstCompletelyVisibleItemPosition();
        getPreferences(MODE_PRIVATE).edit().putInt("listIndex", index == RecyclerView.NO_POSITION ? 0 : index).commit();
    }

    private void startCacheSync() {
        // A cancelled AsyncTask skips onPostExecute, so only the newest sync redraws the rows.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        // owner must be set before execute, because doInBackground reads the playlist and both
        // services through it.
        cacheSyncTask.owner = this;
        cacheSyncTask.execute();
    }

    /**
     * Brings the cache state of the rows in line with their files and the player: a download whose
     * file is gone is dropped, a queued one is asked for again (auto-retry), and the row now playing
     * is marked playing, streaming or paused while others lose a stale playing mark.
     */
    static final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Audio625549 owner;

        @Override
        protected Boolean doInBackground(Void... none) {
            // The fields are read once into locals, so the whole pass works on the list and
            // services it started with.
            final Playlist playlist = owner.playlist;
            final AudioCacheService cache = owner.cacheService;
            final AudioService player = owner.audioService;
            boolean updated = false;
            // A false result means no redraw.
            if (playlist == null || cache == null) {
                return false;
            }
            final boolean cacheEnabled = CachePreferences.isCacheEnabled();
            final boolean autoRetry = CachePreferences.isQueueEnabled();
            final boolean thisPlaylistPlaying = player != null && playlist.matches(player.getPlaylist());
            // When the player is on another list, thisPlaylistPlaying is false, so isNowPlaying is
            // false for every row.
            final AudioItem nowPlaying = thisPlaylistPlaying ? player.getCurrentItem() : AudioItem.empty();
            // The loop checks isCancelled on each row, so a cancelled sync stops partway through.
            for (int i = 0; i < playlist.size() && !isCancelled(); ++i) {
                final AudioItem item = playlist.getItem(i);
                final String uri = item.uri;
                final boolean isNowPlaying = thisPlaylistPlaying && item.isSameTrack(nowPlaying);
                if (cache.containsItem(uri)) {
                    final CacheItem cacheItem = cache.getCacheItem(uri);
                    // Two mismatches are repaired. An item flagged downloaded whose file fails
                    // isValidCache loses the flag. An item in state DOWNLOADED without the flag
                    // gets the flag if its file is valid, and goes back to NONE if not.
                    if (cacheItem.downloaded) {
                        if (!owner.isValidCache(cacheItem, cacheEnabled)) {
                            cache.setDownloaded(uri, false);
                            updated = true;
                        }
                    } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                        if (owner.isValidCache(cacheItem, cacheEnabled)) {
                            cache.setDownloaded(uri, true);
                        } else {
                            cache.setStatus(uri, CacheItem.CacheState.NONE);
                        }
                        updated = true;
                    }
                    // Retries and play states are judged only with a bound player
                    final CacheItem.CacheState state = cacheItem.state;
                    // With auto-retry on, a queued remote item that is not a live stream is
                    // requested again on every sync. A PLAYING or STREAMING mark on a row that is
                    // not the playing one becomes STOPPED.
                    if (player != null && autoRetry && state == CacheItem.CacheState.QUEUED) {
                        if (item.isRemote() && !item.type.isLiveStream()) {
                            cache.requestDownload(uri);
                        }
                    } else if (player != null && (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && !isNowPlaying) {
                        cache.setStatus(uri, CacheItem.CacheState.STOPPED);
                        updated = true;
                    }
                }
                // The playing row is marked on every pass, even without a cache entry: STREAMING
                // or PLAYING by the player's mode, or PAUSED. While something plays, every sync
                // therefore reports a change.
                if (isNowPlaying && player.isPlaying()) {
                    cache.setStatus(uri, player.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                    updated = true;
                } else if (isNowPlaying && player.isPaused()) {
                    cache.setStatus(uri, CacheItem.CacheState.PAUSED);
                    updated = true;
                }
            }
            return updated;
        }

        @Override
        protected void onPostExecute(final Boolean updated) {
            // Runs on the main thread, and redraws only when some mark changed.
            if (updated && owner.recyclerView.getAdapter() != null) {
                owner.recyclerView.getAdapter().notifyDataSetChanged();
            }
        }
    }

    /** The downloaded file of the item can be used: caching is on and the file exists. */
    private boolean isValidCache(final CacheItem cacheItem, final boolean cacheEnabled) {
        // Example: with caching on, a non-empty file name whose path exists gives true. Caching
        // off, an empty name or a missing file gives false, and the sync then clears the
        // downloaded flag.
        return cacheEnabled && cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                && new File(cacheService.getFilePath(cacheItem.fileName)).exists();
    }

    // ===== Playback =====

    @Override
    public final void onItemClick(final int trackIndex) {
        // A negative index, such as RecyclerView.NO_POSITION, is ignored.
        if (trackIndex >= 0) {
            playTrack(trackIndex);
        }
    }

    /** Gives the player this list and asks it to play the track. */
    private void playTrack(final int trackIndex) {
        // The list's current index moves even when nothing can be played, so the play button and
        // previous and next start from the chosen track.
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // Without an adapter or a player nothing is sent.
        final AudioItem audioItem = (adapter != null) ? adapter.getItem(trackIndex) : null;
        if (audioItem != null && audioService != null) {
            // The player gets this list at position 0 without auto-play before the intent goes
            // out, so TRACK_INDEX refers to this list.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            final Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            serviceIntent.putExtra(PREFIX + "extra.TRACK_INDEX", trackIndex);
            startService(serviceIntent);
            // Dropping the title view makes refreshPlayerState take the player's now-playing text.
            trackTitleView = null;
            // When the connection is down, the same play intent is used to bind again. Otherwise
            // the bar is refreshed at once.
            if (!playerBound) {
                bindingPending = true;
                bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlayerState();
            }
        }
    }

    /** True if the player is bound and on this playlist. */
    private boolean isThisPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /** Sends the player one of its actions (play, pause, stop, previous, next). */
    private void sendPlayerAction(final String action) {
        // audioService must be non-null here. Each caller checks it directly, through
        // isThisPlaylistPlaying or through playerOnRow.
        startService(new Intent(action, null, this, audioService.getClass()));
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.play:
                // Play resumes this list at its current track, or at 0 without a list. Unlike
                // playTrack it neither changes auto-play nor resets the title view.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    final Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    serviceIntent.putExtra(PREFIX + "extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    serviceIntent.putExtra(PREFIX + "extra.PLAYER_TYPE", 0);
                    startService(serviceIntent);
                }
                break;
            case R.id.pause:
                if (audioService != null) {
                    sendPlayerAction(audioService.getPauseAction());
                }
                break;
            case R.id.prev:
            case R.id.next: {
                // The player moves while it plays this list; otherwise only the list's current track moves
                final boolean previous = view.getId() == R.id.prev;
                if (isThisPlaylistPlaying()) {
                    sendPlayerAction(previous ? audioService.getPreviousAction() : audioService.getNextAction());
                } else if (playlist != null) {
                    // Only the list's current track moves. The rows redraw to show it.
                    if (previous) {
                        playlist.previous();
                    } else {
                        playlist.next(Playlist.AdvanceMode.MANUAL);
                    }
                    recyclerView.getAdapter().notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            }
            case R.id.indicator_shuffle:
                // A tap toggles between the two shuffle modes and shows the new mode in the reused
                // toast.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;
            case R.id.indicator_repeat:
                // Repeat cycles off, current song, all songs
                switch (getRepeatMode()) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    // ALL_TRACKS, and any other mode, goes back to OFF, which closes the
                    // three-step cycle.
                    default:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
                break;
            default:
                break;
        }
    }

    /** Preferences shared by the audio screens (repeat and shuffle modes). */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(PREFIX + "AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.RepeatMode getRepeatMode() {
        // Stored as the enum constant's name. A missing key reads as OFF.
        return Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // Stored under "PLAYLIST_MODE". A missing key reads as SEQUENTIAL.
        return Playlist.ShuffleMode.valueOf(getPrefs().getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
    }

    /** Sets the repeat mode of the player and the list, stores it and shows the feedback (if any). */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String feedback) {
        // Player, list, icon and preferences change together. The menu passes null feedback, which
        // showToast skips.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        getPrefs().edit().putString("REPEAT_MODE", repeatMode.name()).commit();
        showToast(feedback);
    }

    /** Sets the shuffle mode of the list and the player's list (shuffling each once), stores it, shows the feedback. */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String feedback) {
        final boolean shuffle = shuffleMode == Playlist.ShuffleMode.SHUFFLE;
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            // Turning shuffle on reshuffles the list every time. Turning it off only sets the
            // mode, with no reorder call made here.
            if (shuffle) {
                playlist.shuffle();
                if (recyclerView.getAdapter() != null) {
                    recyclerView.getAdapter().notifyDataSetChanged();
                }
            }
        }
        final Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // The player's list is shuffled separately only when we have no list or its order
            // differs from ours. This avoids a second shuffle of a list that already has our
            // just-shuffled order.
            if (shuffle && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(shuffleMode);
        getPrefs().edit().putString("PLAYLIST_MODE", shuffleMode.name()).commit();
        showToast(feedback);
    }

    /** Brings the player bar in line with the player: enabled with title, times and progress while it plays this list. */
    private void refreshPlayerState() {
        // Looked up on every call, because onStop drops the reference.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (isThisPlaylistPlaying()) {
            seekBar.setEnabled(true);
            // With no track loaded, the bar stays enabled but sits at 0.
            if (audioService.hasTrack()) {
                final int length = audioService.getDuration();
                // Max and progress use the units of getDuration and getCurrentPosition. -1 means
                // unknown and shows as 0:00.
                seekBar.setMax(length);
                // The title is reloaded from the player only when the view was dropped, no text is
                // known or the text is no_track. Otherwise a title set by a broadcast, such as an
                // error message, survives a refresh.
                if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                final int position = audioService.getCurrentPosition();
                seekBar.setProgress(position != -1 ? position : 0);
                setCurrentTime(position != -1 ? TimeFormatter.format(position) : "0:00");
                setTotalTime(length != -1 ? TimeFormatter.format(length) : "0:00");
                // While the player plays, the progress loop starts after one second.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar bar, final int progress, final boolean fromUser) {
                    // Only the user's drags seek
                    if (fromUser && audioService != null) {
                        // Dragging while the player is on another list updates only the time text.
                        if (isThisPlaylistPlaying()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormatter.format(progress));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar bar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar bar) {
                }
            });
            updatePlayPauseButtons(audioService.isPlaying());
        } else {
            // With no player or another list, everything resets: progress and both times go to
            // 0:00, the title to no_track, the blink stops and the rows redraw.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopTimeBlink();
            if (recyclerView.getAdapter() != null) {
                recyclerView.getAdapter().notifyDataSetChanged();
            }
        }
    }

    /** Shows play or pause, whichever applies. */
    private void updatePlayPauseButtons(final boolean isPlaying) {
        // Example: with the player playing another screen's list, isPlaying is true but
        // playerPlaying is false, so the play button shows.
        final boolean playerPlaying = isPlaying && isThisPlaylistPlaying();
        findViewById(R.id.play).setVisibility(playerPlaying ? View.GONE : View.VISIBLE);
        findViewById(R.id.pause).setVisibility(playerPlaying ? View.VISIBLE : View.GONE);
    }

    private void updateShuffleIcon(final Playlist.ShuffleMode shuffleMode) {
        final ImageView button = (ImageView) findViewById(R.id.indicator_shuffle);
        button.setImageResource(R.drawable.ic_shuffle_black_24dp);
        button.setColorFilter(shuffleMode == Playlist.ShuffleMode.SHUFFLE ? activeColor : inactiveColor, PorterDuff.Mode.SRC_IN);
    }

    private void updateRepeatIcon(final Playlist.RepeatMode repeatMode) {
        final ImageView button = (ImageView) findViewById(R.id.indicator_repeat);
        // ONE_TRACK gets the repeat-one icon. OFF is drawn in the inactive colour, and ONE_TRACK
        // and ALL_TRACKS in the active one.
        button.setImageResource(repeatMode == Playlist.RepeatMode.ONE_TRACK ? R.drawable.ic_repeat_one_black_24dp : R.drawable.ic_repeat_black_24dp);
        button.setColorFilter(repeatMode == Playlist.RepeatMode.OFF ? inactiveColor : activeColor, PorterDuff.Mode.SRC_IN);
    }

    /** Shows the feedback in one reused toast, so quick taps replace the message. */
    private void showToast(final String feedback) {
        // Null or empty feedback shows nothing, which is what the menu choices rely on when they
        // pass null.
        if (feedback != null && feedback.length() > 0) {
            if (feedbackToast == null) {
                feedbackToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            feedbackToast.setText(feedback);
            feedbackToast.show();
        }
    }

    private void setTotalTime(final String text) {
        // The time views are looked up on first use and then kept. The blink tick and
        // stopTimeBlink check currentTimeView because it stays null until the first time text.
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        totalTimeView.setText(text);
    }

    private void setCurrentTime(final String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        currentTimeView.setText(text);
    }

    private void setTrackTitle(final String text) {
        // statusText is updated even before the view exists, so it can be saved and compared with
        // no_track.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        trackTitleView.setText(text);
    }

    /** Stops the blink and leaves the current time visible. */
    private void stopTimeBlink() {
        if (currentTimeView != null) {
            blinkHelper.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // ===== Menus =====

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.audio_list_options_menu, menu);
        // Fixed lists lose the refresh item. Expandable ones keep it, and any spin asked for
        // earlier starts now.
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshSpin();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(getMenuInflater(), menu, false);
    }

    /** Ticks the current shuffle and repeat modes. */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        final Playlist.RepeatMode repeatMode = getRepeatMode();
        menu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on).setChecked(true);
        menu.findItem(repeatMode == Playlist.RepeatMode.ONE_TRACK ? R.id.repeat_mode_single
                : repeatMode == Playlist.RepeatMode.ALL_TRACKS ? R.id.repeat_mode_all : R.id.repeat_mode_off).setChecked(true);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // Going to the current track only shows this toast and does not scroll the list.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                return true;
            case R.id.refresh:
                // The scroll position is stored first, so refreshPlaylistAdapter returns to it
                // when the expanded list arrives.
                saveListState();
                expandPlaylist();
                return true;
            case R.id.repeat_mode_off:
            case R.id.repeat_mode_single:
            case R.id.repeat_mode_all:
                // Without a list, the repeat items break out to super. The shuffle items also
                // break rather than return true, so super sees them too.
                if (playlist == null) {
                    break;
                }
                setRepeatMode(item.getItemId() == R.id.repeat_mode_off ? Playlist.RepeatMode.OFF
                        : item.getItemId() == R.id.repeat_mode_single ? Playlist.RepeatMode.ONE_TRACK : Playlist.RepeatMode.ALL_TRACKS, null);
                return true;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.share: {
                // What plays now (with its URL), else the list's current track, else the app
                String text = "";
                // Example: with now-playing text T and a shareable URL U, the text is
                // listening_to(T) followed by a space and U. With no usable title it is U alone.
                if (audioService != null && audioService.hasTrack()) {
                    final String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    final AudioItem playingItem = audioService.getCurrentItem();
                    if (playingItem != null && playingItem.hasShareableUrl()) {
                        text += (text.length() > 0 ? " " : "") + playingItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = buildNowPlayingText(playlist.getCurrentItem());
                }
                // With nothing to share, the message names the app through its label.
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppInfoUtils.getAppName(this, AppInfoUtils.getAppLabelId(this)));
                }
                shareText(text);
                return true;
            }
            case R.id.stop:
                if (audioService != null) {
                    sendPlayerAction(audioService.getStopAction());
                }
                return true;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    private void shareText(final String text) {
        final Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, text);
        startActivity(shareIntent);
    }

    /**
     * The row's menu: the group is the action and the item id the track index (read back in
     * onContextItemSelected). The cache actions (11-19) are offered while the cache is bound and
     * on, each where it applies to the row.
     */
    @Override
    public final void onCreateTrackContextMenu(final ContextMenu menu, final int index) {
        final AudioItem item = (playlist != null) ? playlist.getItem(index) : null;
        if (item == null) {
            return;
        }
        menu.setHeaderTitle(item.title);
        menu.add(6, index, 0, R.string.audio_context_menu_track_info);
        // Only a phone offers the ringtone item, following isPhoneDevice.
        if (isPhoneDevice()) {
            menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
        }
        menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
        menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
        menu.add(4, index, 0, R.string.audio_context_menu_share);
        if (cacheBound && cacheService != null && CachePreferences.isCacheEnabled()) {
            // current means the row is the player's current track on this list and the player is
            // not stopped. It is passed, together with whether the player plays, for the cache
            // service to choose its items.
            final boolean current = isThisPlaylistPlaying() && playlist.isCurrentIndex(index) && !audioService.isStopped();
            cacheService.addTrackMenuItems(menu, index, item, current, current && audioService.isPlaying());
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        final int index = menuItem.getItemId();
        final AudioItem item = (playlist != null) ? playlist.getItem(index) : null;
        if (item == null) {
            return super.onContextItemSelected(menuItem);
        }
        // Pause, stop and reset act on the player only for the row it is playing
        final boolean playerOnRow = audioService != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
        // Example: group 6 with item id 5 shows info for playlist row 5. Groups without a case go
        // to super.
        switch (menuItem.getGroupId()) {
            case 1:
                setSound(RingtoneManager.TYPE_RINGTONE, index);
                break;
            case 2:
                setSound(RingtoneManager.TYPE_NOTIFICATION, index);
                break;
            case 3:
                setSound(RingtoneManager.TYPE_ALARM, index);
                break;
            case 4:
                shareText(buildNowPlayingText(item));
                break;
            case 6:
                // No fetch starts here. onPrepareDialog of the progress dialog reads pendingItem
                // and starts it.
                pendingItem = item;
                showDialog(DIALOG_FETCHING);
                break;
            case 11:
                downloadAndPlay(item, index);
                break;
            case 12:
                // Only remote items that are not live streams can be downloaded.
                if (cacheService != null && item.isRemote() && !item.type.isLiveStream()) {
                    cacheService.requestDownload(item.uri);
                }
                break;
            case 13:
                if (cacheService != null) {
                    cacheService.cancelDownload(item.uri);
                }
                break;
            case 14:
            // Groups 14 and 15 both play the row through playTrack.
            case 15:
                playTrack(index);
                break;
            case 16:
            case 17:
                if (playerOnRow) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    // Group 16 pauses and group 17 stops, and only on the row the player is on.
                    sendPlayerAction(menuItem.getGroupId() == 16 ? audioService.getPauseAction() : audioService.getStopAction());
                }
                break;
            case 18:
                // The playing row also goes back to the start; the stored progress needs the cache
                if (playerOnRow) {
                    // The playing row also goes back to the start through seekTo(0).
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    audioService.seekTo(0);
                }
                if (cacheService != null) {
                    cacheService.setProgress(playlist.getUri(index), 0);
                }
                // The rows redraw only if the player or the cache changed.
                if (playerOnRow || cacheService != null) {
                    recyclerView.getAdapter().notifyDataSetChanged();
                }
                break;
            case 19:
                if (cacheService != null) {
                    cacheService.deleteCache(item.uri);
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    /**
     * Queues the download of the track; when it is done the player plays it, first reloading this
     * screen's saved playlist if it holds another list.
     */
    private void downloadAndPlay(final AudioItem item, final int index) {
        // Nothing happens without a bound cache or for local and live items.
        if (cacheService == null || !item.isRemote() || item.type.isLiveStream()) {
            return;
        }
        final Intent serviceIntent = new Intent(PREFIX + "audio.action.PLAY", null, this, AudioService.class);
        serviceIntent.putExtra(PREFIX + "extra.TRACK_INDEX", index);
        serviceIntent.putExtra(PREFIX + "extra.PLAYER_TYPE", 0);
        // The play intent names this list and this screen's manager prefix, together with the load
        // intent added below.
        serviceIntent.putExtra(PREFIX + "extra.PLAYLIST_ID", playlist.id);
        serviceIntent.putExtra(PREFIX + "extra.PLAYLIST_MANAGER_PREFIX", Audio625549_PlaylistManager.getActionPrefix());
        if (item.title != null && !item.title.isEmpty()) {
            serviceIntent.putExtra(PREFIX + "extra.TITLE", item.title);
        }
        final Intent loadIntent = Audio625549_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE);
        // Each PendingIntent gets a fresh request code from RequestCodes.next(). Android treats
        // PendingIntents with different request codes as distinct, so these do not replace earlier
        // ones built on equal intents.
        serviceIntent.putExtra(PREFIX + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
        cacheService.enqueueDownload(item.uri, false, true, PendingIntent.getService(this, RequestCodes.next(), serviceIntent, 0));
    }

    /**
     * "Song (Artist, Album, Year)" plus the URL of a remote track (or the URL alone without a
     * title), wrapped in the listening_to text.
     */
    private String buildNowPlayingText(final AudioItem audioItem) {
        // Example: title "Song", artist "A", no album and year "Y" on a local file give
        // listening_to("Song (A, Y)"). With no title, the uri is used. A null item gives
        // listening_to("").
        String text = "";
        if (audioItem != null && audioItem.title != null && audioItem.title.length() > 0) {
            text = audioItem.title;
            final StringBuilder details = new StringBuilder();
            for (String detail : new String[] {audioItem.artist, audioItem.album, audioItem.year}) {
                if (detail != null && detail.length() > 0) {
                    details.append(details.length() > 0 ? ", " : "").append(detail);
                }
            }
            if (details.length() > 0) {
                text += " (" + details + ")";
            }
            if (audioItem.hasShareableUrl()) {
                text += " " + audioItem.uri;
            }
        } else if (audioItem != null && audioItem.uri != null) {
            text = audioItem.uri;
        }
        return getString(R.string.listening_to, text);
    }

    private void startRefreshSpin() {
        // Expanding the refresh item's action view shows the spin. Without the item the request is
        // remembered for onCreateOptionsMenu.
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshSpin() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    // ===== Ringtone, notification and alarm sounds =====

    /** Sets the sound once the app may write system settings (asked in the Settings app) and storage. */
    private void setSound(final int type, final int index) {
        if (canWriteSettings()) {
            setWithStoragePermission(type, index);
        } else {
            // Type and index are kept through the trip to Settings, and onActivityResult picks
            // them up.
            permissionRequestCode = type;
            pendingTrackIndex = index;
            showPermissionDialog(R.string.write_settings_permission_request, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int which) {
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:" + getPackageName()));
                        startActivityForResult(intent, REQUEST_SETTINGS);
                    } else {
                        clearPendingSound();
                    }
                }
            });
        }
    }

    private void setWithStoragePermission(final int type, final int index) {
        // The sound type doubles as the permission request code, so onRequestPermissionsResult
        // recognises TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM.
        permissionRequestCode = type;
        pendingTrackIndex = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            // With storage already granted, the sound is applied at once and the pending values
            // are cleared.
            applySound(index, type);
            clearPendingSound();
        } else if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            showPermissionDialog(R.string.file_save_permission_request, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int which) {
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        ActivityCompat.requestPermissions(Audio625549.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                    } else {
                        clearPendingSound();
                    }
                }
            });
        } else {
            // Otherwise the permission is requested directly.
            ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
        }
    }

    /** Explains a permission; OK goes on, Cancel or Back gives up. */
    private void showPermissionDialog(final int rationale, final DialogInterface.OnClickListener listener) {
        new AlertDialog.Builder(this)
                .setMessage(rationale)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        clearPendingSound();
                    }
                })
                .create().show();
    }

    private void clearPendingSound() {
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Example: request code TYPE_ALARM with a grant applies the alarm sound to
        // pendingTrackIndex. A denial, or an empty result from an interrupted request, only clears
        // the pending values.
        if (requestCode == RingtoneManager.TYPE_RINGTONE || requestCode == RingtoneManager.TYPE_NOTIFICATION || requestCode == RingtoneManager.TYPE_ALARM) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                applySound(pendingTrackIndex, requestCode);
            }
            clearPendingSound();
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /** On return from the Settings app the sound is set if writing settings is now allowed. */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (requestCode == REQUEST_SETTINGS) {
            // Both pending values must still be set. They are not saved in the bundle, so after
            // recreation nothing is applied.
            if (canWriteSettings() && permissionRequestCode != -1 && pendingTrackIndex != -1) {
                setWithStoragePermission(permissionRequestCode, pendingTrackIndex);
            } else {
                clearPendingSound();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean canWriteSettings() {
        // Before Android 6.0 (M), writing system settings needs no runtime grant.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    /** A device without a phone radio cannot take a ringtone (no TelephonyManager counts as a phone). */
    private boolean isPhoneDevice() {
        final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /** Asks SetRingtoneService to make the track the sound of the type; a live stream never ends, so it is refused. */
    private void applySound(final int index, final int type) {
        final AudioItem item = (playlist != null) ? playlist.getItem(index) : null;
        // Checks run in order: storage mounted, item present, not a live stream, and a ringtone
        // only on a phone. The first failing check shows its toast and no sound is set.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)), Toast.LENGTH_LONG).show();
        } else if (item == null) {
            Toast.makeText(this, playlist == null ? R.string.error_no_playlist : R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        } else if (item.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(type)), Toast.LENGTH_LONG).show();
        } else if (type == RingtoneManager.TYPE_RINGTONE && !isPhoneDevice()) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
        } else {
            final Intent serviceIntent = new Intent(this, SetRingtoneService.class);
            serviceIntent.putExtra(PREFIX + "SetRingtoneService.AUDIO_ITEM", item);
            serviceIntent.putExtra(PREFIX + "SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            serviceIntent.putExtra(PREFIX + "SetRingtoneService.RINGTONE_TYPE", type);
            startService(serviceIntent);
        }
    }

    private String getTypeLabel(final int type) {
        // Any type other than ringtone or notification is labelled as an alarm sound.
        return getString(type == RingtoneManager.TYPE_RINGTONE ? R.string.ringtone
                : type == RingtoneManager.TYPE_NOTIFICATION ? R.string.notification_sound : R.string.alarm_sound);
    }

    // ===== Track info dialog =====

    /** A stream not known to give a bad page (a null URI is never new). */
    private boolean isNewTrackUrl(final String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Shows a live stream's track info (Audio625549_DownloadCallback): the title with the stream's song, and the
     * stream's status, listeners and bitrate unless the result is empty.
     */
    static void showTrackInfo(final Audio625549 activity, final AudioItem item, final DownloadResult result) {
        // Posted through the handler, so the dialogs change on the main thread whichever thread
        // calls this.
        activity.handler.post(new Runnable() {
            @Override
            public void run() {
                activity.removeDialog(DIALOG_FETCHING);
                resetTrackInfo(activity);
                activity.trackInfoTitle = item.title;
                // DownloadResult.empty() is compared by identity, so only that instance counts as
                // empty.
                if (result != null && result != DownloadResult.empty()) {
                    final String nl = System.getProperty("line.separator");
                    // Example: title T and song S give T, two line separators, then S. An empty
                    // song title keeps T alone.
                    if (result.getSongTitle().length() > 0) {
                        activity.trackInfoTitle = item.title + nl + nl + result.getSongTitle();
                    }
                    // A non-zero streamStatus reads as online. Listener counts and bitrate go into
                    // the shoutcast section, one line each.
                    activity.trackInfoShoutcast = activity.getString(result.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + nl
                            + activity.getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + nl
                            + activity.getString(R.string.metadata_peak_listeners, result.peakListeners) + nl
                            + activity.getString(R.string.metadata_max_listeners, result.maxListeners) + nl
                            + activity.getString(R.string.metadata_bitrate, result.bitrate);
                }
                activity.trackInfoDescription = item.description;
                resetTrackInfoScroll(activity);
                activity.showingTrackInfo = true;
                scrollTrackInfoToTop(activity);
                activity.showDialog(DIALOG_TRACK_INFO);
            }
        });
    }

    /** Clears the pending fetch and blanks the track-info fields. */
    static void resetTrackInfo(final Audio625549 activity) {
        // Once the task is dropped here, a later cancel of the progress dialog finds nothing to
        // cancel.
        activity.currentTask = null;
        activity.pendingItem = null;
        activity.trackInfoTitle = "";
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = "";
    }

    /** New track info opens at the top. */
    static void resetTrackInfoScroll(final Audio625549 activity) {
        activity.trackInfoScrollY = 0;
    }

    /** Scrolls an already inflated track-info view to the top. */
    static void scrollTrackInfoToTop(final Audio625549 activity) {
        if (activity.trackInfoView != null) {
            activity.trackInfoView.findViewById(R.id.scrollview).scrollTo(0, 0);
        }
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                // A new view is inflated for each created dialog and kept in trackInfoView for
                // onPrepareDialog, saving and the scroll helpers.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear the flag, so onPrepareDialog stops
                                // filling and saving stops reading the scroll.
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
            case DIALOG_FETCHING: {
                final ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling stops the fetch, so no track info pops up afterwards
                        if (currentTask != null) {
                            // The task is cancelled and the pending item dropped, so a recreated
                            // screen will not fetch it again.
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_FETCHING);
                        }
                    }
                });
                return dialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Fills the track-info dialog, hiding empty sections. Preparing the progress dialog starts the
     * fetch for the pending item (so a restored dialog fetches again): stream metadata, asset tags
     * (title and description only if the asset cannot be opened) or file tags; with no pending item
     * it closes with a toast.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Fields are filled only while showingTrackInfo is true. A dialog restored after
        // recreation uses the saved fields and scroll.
        if (id == DIALOG_TRACK_INFO && showingTrackInfo && trackInfoView != null) {
            final TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
            // An empty or null title shows the track_has_no_title text.
            titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
            showSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
            showSection(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
            showSection(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
            showSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
            showSection(R.id.description_heading, R.id.description_line, R.id.description_text, trackInfoDescription);
            // Posted so the scroll applies after the new text is laid out
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            // Posted so the scroll applies after the new text is laid out.
            scrollView.post(new Runnable() {
                @Override
                public void run() {
                    scrollView.scrollTo(0, trackInfoScrollY);
                }
            });
        } else if (id == DIALOG_FETCHING) {
            // With no pending item the progress dialog is closed through a posted error task with
            // its toast.
            final AudioItem item = pendingItem;
            if (item == null) {
                handler.post(new Audio625549_TrackInfoErrorTask(this));
            } else if (item.type.isLiveStream()) {
                // A live stream is fetched only if its URI differs from lastBadHtml. Otherwise the
                // info shows at once with DownloadResult.empty(), so the song and shoutcast lines
                // stay out.
                if (isNewTrackUrl(item.uri)) {
                    // The callback keeps the returned text in lastBadHtml for the NO_CSV and
                    // FETCH_FAILED codes and passes the result to showTrackInfo.
                    final MetadataTask task = new MetadataTask(new Audio625549_DownloadCallback(this, item));
                    currentTask = task;
                    task.execute(item.uri);
                } else {
                    showTrackInfo(this, item, DownloadResult.empty());
                }
            } else {
                final LoadCallback callback = new Audio625549_LoadCallback(this, item);
                // Assets open relative to the playlist's folder. Example: folder "f" and uri "u"
                // open "f/u", and an empty or missing folder opens "u". AssetInfoTask leaves the
                // descriptor open.
                if (item.isAsset()) {
                    final AssetInfoTask task = new AssetInfoTask(callback);
                    currentTask = task;
                    try {
                        final String folder = (playlist != null) ? playlist.folder : null;
                        task.execute(getAssets().openFd(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri));
                    } catch (IOException e) {
                        currentTask = null;
                        pendingItem = null;
                        // An asset that cannot be opened still shows its title and description,
                        // posted through the handler.
                        handler.post(new Audio625549_ShowTrackInfoTask(this, item));
                    }
                } else {
                    // Any other item's tags are read from its uri by AudioFileTask, with the same
                    // callback.
                    final AudioFileTask task = new AudioFileTask(callback);
                    currentTask = task;
                    task.execute(item.uri);
                }
            }
        }
    }

    /** Shows a section of the track-info dialog with its heading and line, or hides it when empty. */
    private void showSection(final int headingId, final int lineId, final int textId, final String value) {
        // Null and empty both hide. Example: a trackInfoYear of "" sets the year heading, line and
        // text to GONE.
        final int visibility = (value != null && value.length() > 0) ? View.VISIBLE : View.GONE;
        trackInfoView.findViewById(headingId).setVisibility(visibility);
        trackInfoView.findViewById(lineId).setVisibility(visibility);
        final TextView text = (TextView) trackInfoView.findViewById(textId);
        text.setText(value);
        text.setVisibility(visibility);
    }

    // ===== Broadcasts =====

    /** Updates the player bar when the player changes state, position, title or fails. */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // Broadcasts about other lists are dropped, so another screen's player does not change
            // this bar.
            if (!isThisPlaylistPlaying()) {
                return;
            }
            final String action = intent.getAction();
            if ((PREFIX + "broadcast.STATE_CHANGED").equals(action)) {
                // The STATE extra is parsed with valueOf. Preparing shows the new title and the
                // pause button at 0:00.
                switch (AudioService.PlaybackState.valueOf(intent.getStringExtra(PREFIX + "extra.STATE"))) {
                    case Preparing:
                        setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        // The seek bar is looked up again before it is reset.
                        seekBar = (SeekBar) findViewById(R.id.seekbar);
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        // A stop clears a real title but leaves no_track in place.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // Playing refreshes the whole bar, which also restarts the progress loop.
                        refreshPlayerState();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        // Paused starts the time blinking, and the next Playing or Preparing stops
                        // it.
                        blinkHelper.start();
                        break;
                    default:
                        break;
                }
                // The rows redraw after every state change, including states with no case above.
                recyclerView.getAdapter().notifyDataSetChanged();
            } else if ((PREFIX + "broadcast.POSITION_CHANGED").equals(action)) {
                // Only a bar that has been looked up is moved.
                if (seekBar != null) {
                    final int position = intent.getIntExtra(PREFIX + "extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ((PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED").equals(action)) {
                // No text shows "no track"; text arriving after a stop clears the title
                final String title = intent.getStringExtra(PREFIX + "extra.NOW_PLAYING_TEXT");
                // Example: null or empty text shows no_track. Text arriving while the player is
                // stopped and a real title is shown clears the title.
                if (title == null || title.length() == 0) {
                    setTrackTitle(getString(R.string.no_track));
                } else if (audioService.isStopped() && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle("");
                } else {
                    setTrackTitle(title);
                }
            } else if ((PREFIX + "broadcast.ERROR").equals(action)) {
                final String error = intent.getStringExtra(PREFIX + "extra.ERROR_MESSAGE");
                // A missing error message leaves the title unchanged.
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    /** A download started, ended or was deleted: redraws the rows' marks. */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            if (recyclerView.getAdapter() != null) {
                recyclerView.getAdapter().notifyDataSetChanged();
            }
        }
    }

    /** Shows the playlist the manager loaded or expanded; a missing or stale saved one is expanded. */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            // LOADED adopts the list and saves it back. NOT_LOADED expands from the arrays.
            // EXPANDED adopts the list and stops the spin.
            if ((MANAGER + "broadcast.PLAYLIST_LOADED").equals(action)) {
                adoptPlaylist(true);
            } else if ((MANAGER + "broadcast.PLAYLIST_NOT_LOADED").equals(action)) {
                expandPlaylist();
            } else if ((MANAGER + "broadcast.PLAYLIST_EXPANDED").equals(action)) {
                adoptPlaylist(false);
                stopRefreshSpin();
            } else if ((MANAGER + "broadcast.ERROR").equals(action)) {
                // Only ERROR_EXPANDING stops the spin, and other errors leave it running.
                if (PlaylistStatus.ERROR_EXPANDING.name().equals(intent.getStringExtra(MANAGER_EXTRA + "STATUS"))) {
                    stopRefreshSpin();
                }
            }
        }

        /**
         * Takes the manager's playlist with the modes chosen here, and gives it to the player when the
         * player has none or had our old list. A loaded list is saved straight back with these modes.
         */
        private void adoptPlaylist(final boolean loaded) {
            // Judged against the old list, before playlist is replaced below. It is true when the
            // player has no list or had one matching ours.
            final boolean samePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
            final Playlist loadedPlaylist = Audio625549_PlaylistManager.getCurrentPlaylist();
            // Nothing is adopted if the manager holds no list.
            if (loadedPlaylist == null) {
                return;
            }
            // The stored modes overwrite the loaded list's own.
            loadedPlaylist.repeatMode = getRepeatMode();
            loadedPlaylist.shuffleMode = getShuffleMode();
            playlist = loadedPlaylist;
            // syncPlaylist runs before the adapter gets the list, so the rows show the player's
            // current track and state.
            syncPlaylist(playlist);
            refreshPlaylistAdapter();
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
            if (loaded) {
                savePlaylist();
            }
            // A player that had no list or ours gets the new one, starting at 0.
            if (samePlaylist) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
            }
            // Only a load refreshes the bar and may start the blink. After an expansion the bar
            // stays as it was.
            if (loaded) {
                refreshPlayerState();
                if (isThisPlaylistPlaying() && audioService.isPaused()) {
                    blinkHelper.start();
                }
            }
        }

        /**
         * When the player is on the same list, the loaded one takes its current track (found by
         * item, then by URI) and state, and replaces the player's; a player on another list is left alone.
         */
        private void syncPlaylist(final Playlist loadedPlaylist) {
            if (audioService == null) {
                return;
            }
            final Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // An identical list needs no index matching, and only the player state is copied.
                // A list that does not match leaves the player alone.
                if (!servicePlaylist.isIdenticalTo(loadedPlaylist)) {
                    if (!servicePlaylist.matches(loadedPlaylist)) {
                        return;
                    }
                    final AudioItem nowPlaying = audioService.getCurrentItem();
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    // Example: if the player's index 3 still holds the playing item, 3 is kept.
                    // Otherwise the item is looked up in the loaded list first as an item, then by
                    // URI. -1 or any other invalid index leaves the loaded list's own index.
                    if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), nowPlaying)) {
                        trackIndex = -1;
                        if (nowPlaying != null) {
                            trackIndex = loadedPlaylist.indexOf(nowPlaying);
                            if (trackIndex == -1) {
                                trackIndex = loadedPlaylist.indexOfUri(nowPlaying.uri);
                            }
                        }
                    }
                    if (loadedPlaylist.isValidIndex(trackIndex)) {
                        loadedPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The loaded list takes the player's state, so the rows can show playing or
                // paused.
                loadedPlaylist.playerState = audioService.getState();
            }
            // A player with no list also ends up here and gets the loaded list.
            audioService.setPlaylist(loadedPlaylist);
            audioService.startPosition = 0;
        }
    }
}
