/*
 * Runs a screen that lists a playlist of audio tracks in a RecyclerView through PlaylistAdapter
 * and passes play, pause, skip, shuffle, repeat and per-row menu actions to a bound AudioService,
 * using direct calls and startService intents. onStart binds AudioService and AudioCacheService
 * and registers four local broadcast receivers, and onStop undoes all of this, so audioService,
 * cacheService and playlist are null-checked almost everywhere. The service's playlist wins: on
 * connection or after a playlist load, the activity either adopts the service's matching playlist
 * or pushes its own into the service. A background CacheSyncTask reconciles each row's cache state
 * with the cache service. Track-info dialogs fetch metadata with async tasks whose results are
 * posted back through handler.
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
 * The activity itself is the view click listener, the row click listener and the row menu
 * listener; refreshPlaylistAdapter passes this same instance to PlaylistAdapter for all three
 * roles, so rows call back into onItemClick and onCreateTrackContextMenu here.
 */
public class Audio625499 extends MivorioActivity 
                    implements
                        View.OnClickListener,
                        PlaylistAdapter.OnItemClickListener,
                        PlaylistAdapter.OnTrackMenuListener {
    private static boolean defaultEnabled = true;
    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable
     * passes it the current activity together with a fixed string.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Obtained in onCreate; onStart registers all four receivers with it and onStop unregisters
     * them, so status broadcasts from the services only reach this screen while it is started.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Play and pause share one spot on the control bar: updatePlayPauseButtons makes exactly one
     * of them visible, and both fields are looked up again lazily whenever they are null.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    // Text currently shown as the track title
    private String statusText;

    /**
     * -1 means not yet looked up; onCreate fills it once from AppInfoUtils, and it is then used to
     * put the app name into the fallback share text.
     */
    int appLabelId = -1;
    /**
     * Both colours start at the same fixed value and are replaced by applyThemeColors, which runs
     * at the end of onCreate and again from onToolbarSwatchReady; updateShuffleIcon and
     * updateRepeatIcon later tint mode buttons with whichever of the two fits the current mode.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * Changed only when onToolbarSwatchReady receives a swatch other than -1; it then becomes the
     * control bar background.
     */
    private int controlsColor;

    /**
     * Assigned in onCreate and then read by playTrack, onClick, setShuffleMode and the receivers
     * without a null check, so those paths depend on the layout providing the recycler id.
     */
    protected RecyclerView recyclerView;

    protected LinearLayoutManager layoutManager;
    /**
     * Non-null only while the options menu holds a refresh entry, which onCreateOptionsMenu keeps
     * only when needRefresh is set; startRefreshSpin and stopRefreshSpin do nothing visible while
     * it is null.
     */
    private MenuItem refreshItem;

    @Override 
    protected boolean isParentReachable() {
        // Hands the shared static checker this activity and a fixed string; the answer comes
        // entirely from the checker.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Reads the string array resource activity_000_classes and returns it unchanged as the
        // list of parent class names.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Get activity title for analytics.
     *
     * @return Activity title.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio625499_activity_title);
    }

    /**
     * Set content view.
     */
    @Override
    protected void setContentView() {
        // The audio_main layout must supply the ids that onCreate looks up, in particular the
        // music_controls stub and the recycler view, which is used without a null check.
        setContentView(R.layout.audio_main);
    }

    // Set while the activity is being recreated for a configuration change.
    private boolean retainingConfig;

    /**
     * Set from the binder in playerConnection.onServiceConnected. It is cleared only in onDestroy;
     * onStop and onServiceDisconnected reset playerBound but leave this reference as it is.
     */
    private AudioService audioService;
    /**
     * bindingPending is raised before every bindService call so that onStart does not bind a
     * second time while a connection is still on its way. onServiceConnected sets playerBound but
     * leaves bindingPending unchanged, and onStop clears both flags after unbinding.
     */
    private boolean playerBound = false;
    private boolean bindingPending = false;
    /**
     * These flags are assigned only here and never changed in this class; they decide which
     * entries onCreateTrackContextMenu adds and whether onContextItemSelected acts on groups 1 to
     * 4, while shareMenuEnabled controls the toolbar share item.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Null until a playlist is built or loaded; onServiceConnected may replace it with the
     * service's own object, and PlaylistManagerReceiver replaces it with each loaded or expanded
     * playlist.
     */
    private Playlist playlist;
    /**
     * Read again from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * The seek bar and title views are cached here; onStop clears seekBar and trackTitleView, and
     * refreshPlayerState and setTrackTitle look them up again when they are next needed.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * Toggled by every run of the blink runnable, so it alternates between showing and hiding the
     * current time.
     */
    private boolean titleBlinkOn = false;

    /**
     * Created when the activity object is constructed, so runnables posted to it run on that
     * thread; the track-info callbacks use it to update dialogs and fields from there.
     */
    private final Handler handler = new Handler();

    /**
     * One toast is created lazily and reused by showToast, so a new message replaces the text of
     * the previous one instead of queuing another toast.
     */
    private Toast feedbackToast = null;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver cacheServiceReceiver;

    /**
     * Filled from the default display's rotation at the end of onCreate; -1 means no display was
     * available.
     */
    private int lastRotation = -1;

    private CacheServiceConnectionHelper cacheHelper;
    /**
     * Set in cacheConnection.onServiceConnected and cleared in onStop after unbinding or on
     * disconnect; the row menu offers cache actions only while it is true.
     */
    private boolean cacheBound;

    private AudioCacheService cacheService;
    /**
     * At most one sync runs at a time: startCacheSync cancels the previous task before starting a
     * new one, and onStop cancels it and clears this field.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Task to sync the cache state of the playlist items with the cache service.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute; doInBackground dereferences it straight away.
         */
        Audio625499 owner;

        @Override
        protected final Object doInBackground(Object[] params) {
            final Playlist playlist = owner.playlist;
            boolean updated = false;

            // Without a playlist or a bound cache service nothing is reconciled and false is
            // returned, so onPostExecute does not redraw.
            if (playlist != null && owner.cacheService != null) {
                // The cache-enabled preference is passed to isValidCache as its enabled flag. With
                // caching switched off every entry counts as invalid, so a pinned row gets
                // setDownloaded false and a row in state DOWNLOADED is reset to NONE.
                final boolean autoPurge = CachePreferences.isCacheEnabled();
                final boolean autoRetry = CachePreferences.isQueueEnabled();
                if (owner.audioService != null) {
                    // Decides once per run whether the service is working on this playlist; when
                    // it is not, nowPlaying is the empty item and no row is treated as the one
                    // playing.
                    final boolean thisPlaylistPlaying = owner.playlist.matches(owner.audioService.getPlaylist());
                    final AudioItem nowPlaying = thisPlaylistPlaying ? owner.audioService.getCurrentItem() : AudioItem.empty();

                    final int count = owner.playlist.size();
                    // isCancelled is checked before each row, so cancelling from onStop or from a
                    // newer startCacheSync stops the scan part-way; rows already handled keep
                    // their changes.
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        final AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            final boolean isNowPlaying = item.isSameTrack(nowPlaying);
                            // Only URIs the cache service already knows are reconciled; rows with
                            // no cache entry are left alone except for the playing-state step
                            // below.
                            if (owner.cacheService.containsItem(uri)) {
                                final CacheItem cacheItem = owner.cacheService.getCacheItem(uri);
                                // A pinned entry whose file is no longer valid is unpinned. An
                                // entry in state DOWNLOADED that is not pinned is pinned when its
                                // file is valid and reset to NONE otherwise, and either way the
                                // list is marked for redraw.
                                if (cacheItem.downloaded) {
                                    // Pinned
                                    if (!owner.isValidCache(cacheItem, autoPurge)) {
                                        owner.cacheService.setDownloaded(uri, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Not pinned
                                    if (owner.isValidCache(cacheItem, autoPurge)) {
                                        owner.cacheService.setDownloaded(uri, true);
                                    } else {
                                        owner.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                                // The state is read from the cacheItem fetched above, after the
                                // pin step for this row has been handled.
                                final CacheItem.CacheState cacheState = cacheItem.state;
                                // With the queue preference on, entries still QUEUED are asked to
                                // download again; local files and live streams are skipped because
                                // they have nothing to download.
                                if (autoRetry && cacheState == CacheItem.CacheState.QUEUED) {
                                    // Retry the download, but not for live streams
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        owner.cacheService.requestDownload(item.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!thisPlaylistPlaying || !isNowPlaying)) {
                                    // Clear incorrect "playing" status.
                                    owner.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }
                            // Only the service's current row is marked here, as STREAMING or
                            // PLAYING while playing and as PAUSED while paused; when the service
                            // is in neither state this step changes nothing.
                            if (thisPlaylistPlaying && isNowPlaying) {
                                if (owner.audioService.isPlaying()) {
                                    // Update the icon to "playing"
                                    if (owner.audioService.isStreaming()) {
                                        owner.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        owner.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    updated = true;
                                } else if (owner.audioService.isPaused()) {
                                    // Update the icon to "paused"
                                    owner.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound player the same pin reconciliation runs, but queued
                    // downloads are not retried and no row is given a playing or paused state.
                    final int count = owner.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        final AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            if (owner.cacheService.containsItem(uri)) {
                                final CacheItem cacheItem = owner.cacheService.getCacheItem(uri);
                                if (cacheItem.downloaded) {
                                    if (!owner.isValidCache(cacheItem, autoPurge)) {
                                        owner.cacheService.setDownloaded(uri, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (owner.isValidCache(cacheItem, autoPurge)) {
                                        owner.cacheService.setDownloaded(uri, true);
                                    } else {
                                        owner.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                            }
                        }
                    }
                }
            }
            // The result is boxed to Boolean, which onPostExecute unboxes.
            return updated;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(final Object result) {
            // doInBackground returns a Boolean on every path, so this cast and unboxing hold.
            final boolean updated = (Boolean) result;
            // The redraw is skipped when the task was cancelled after its background work, when
            // nothing changed, or when the recycler view is gone.
            if (!isCancelled() && updated && owner.recyclerView != null) {
                // Update the display
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    // activityResult codes
    private static final int REQUEST_SETTINGS = 50;

    // Pending permission request
    private int permissionRequestCode = -1;
    /**
     * Together with permissionRequestCode this holds one pending sound request across the round
     * trip to the permission dialog or the Settings app; -1 in either means nothing is pending,
     * and every cancel, denial or completion path sets both back to -1.
     */
    private int pendingTrackIndex = -1;

    /**
     * ServiceConnection for audioplayback service.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName name, final IBinder binder) {
            // The service reference is taken from the binder's serviceRef, and every later step
            // checks audioService before use.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            playerBound = true;

            // Sync state of UI with state of service
            refreshPlayerState();

            // Show pause indicator if paused
            if (audioService != null && isThisPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
                // Start the title blink if paused as it isn't automatic
                if (blinkHelper != null) {
                    blinkHelper.start();
                }
            }

            // Update current playlist
            if (playlist != null && audioService != null) {
                final Playlist servicePlaylist = audioService.getPlaylist();  // Service is authority as to current playlist

                // When the service already has a non-empty playlist, it is adopted only if it
                // matches the local one; if it does not match, the local playlist stays and the
                // service is left alone. When the service has no playlist, the local one is handed
                // over.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.matches(servicePlaylist)) {
                        // Playlist still matches service's playlist; so adopt details from service's playlist
                        playlist = servicePlaylist;
                        // startPosition 0 and auto-play off mean that handing over or adopting a
                        // playlist does not start playback by itself.
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        // Update display
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // Service does not have a playlist to use, so provide one immediately
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }

                // Start auto-play if needed
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
            // Both icons use the getters, where a saved preference takes priority over the
            // playlist or service values.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(final ComponentName name) {
            // Only the bound flag is cleared; audioService keeps its reference.
            playerBound = false;
        }
    };

    /**
     * ServiceConnection for audio cache service.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName name, final IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;

            cacheService.setCurrentCache("audio_cache.dat");
            cacheService.startMergeAndDelete("Audio625499_cache.dat");
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(final ComponentName name) {
            cacheBound = false;
            // Dropping cacheHelper and the bound flag means the next onStart binds the cache
            // service again.
            cacheHelper = null;
        }
    };

    /**
     * Helper to blink the current time to indicate paused.
     */
    private BlinkController blinkHelper = new BlinkController(new Runnable() {
        @Override public final void run() {
            if (currentTimeView != null) {
                if (titleBlinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                titleBlinkOn = !titleBlinkOn;            
            }
        }
    });

    /**
     * Update the playback progress bar approximately once every second.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                // The seek bar is copied into a local because onStop clears the field; once it is
                // null nothing is reposted and the updater chain ends.
                final SeekBar seekBar = Audio625499.this.seekBar;
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
        
                    if (audioService.isPlaying()) {
                        // Reschedule myself to run again in about 1 second
                        seekBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /**
     * Perform startup actions.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Sets up the control bar and list, restores saved state, decides on auto-play and then
        // gets the playlist in one of three ways: wait for a load or expand that is already
        // running, ask the playlist manager for a stored copy, or build the playlist at once from
        // array resources.
        super.onCreate(savedInstanceState);

        // Fetch a local broadcast manager
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio625499_activity_title);

        // Setup the playback controls
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated root with the id from its own layout instead of giving it
            // one from the stub.
            stub.setInflatedId(View.NO_ID);
            final View stubView = stub.inflate();
            if (stubView == null) {
                stub.setVisibility(View.GONE);
            }
        }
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
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The recycler id must exist in the layout: the next line and several later methods use
        // this view without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 acts as not looked up yet, so the label id is fetched only once for each activity
        // instance.
        if (appLabelId == -1) {
            appLabelId = AppInfoUtils.getAppLabelId(this);
        }

        // If retaining, restore track info state
        boolean trackInfoPending;
        // Every key read here is written by onSaveInstanceState. trackInfoPending becomes true
        // when the dialog was open or a fetch was in progress, which is recorded by a saved
        // pendingItem.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // A restored status text is shown straight away, so the title survives a recreation
            // before the service connects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        // Inspect the intent for information on which item, if any, to auto-play
        Intent intent = getIntent();
        if (intent != null) {
            // A recreated screen does not play the launching request again.
            autoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            intent.getBooleanExtra("fromNotification", false);
        }
        // autoPlayFirst starts false on each create, so from this path only autoPlayTrack can
        // start playback.
        autoPlayFirst = false;

        // When the playlist manager is already loading or expanding, no new request is sent here;
        // the playlist arrives later through PlaylistManagerReceiver, and the refresh spinner is
        // started only for an expand.
        if (Audio625499_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                // If this is a fresh start, check whether this playlist uses remote loading
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio625499_track_types, R.array.Audio625499_track_files);
                // On a fresh start the refresh entry is kept exactly when the playlist is
                // expandable; after recreation needRefresh was already restored from the bundle.
                needRefresh = playlistExpandable;
            }
            if (Audio625499_PlaylistManager.isExpanding(this)) {
                startRefreshSpin();
            }
        } else {
            // Check if this playlist uses remote loading
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio625499_track_types, R.array.Audio625499_track_files);
            if (playlistExpandable) {
                // Yes, we may need to expand the playlist
                needRefresh = true;
                // If not showing track info, load only a stored playlist younger than 1 day; else accept any stored version
                long maxAge = (showingTrackInfo || trackInfoPending) ? 0 : DateUtils.DAY_IN_MILLIS;
                requestPlaylistLoad(maxAge);
            } else {
                // No remote loading required, so show the playlist immediately
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.name = "Audio625499/playlist_0";
                playlistBuilder.addTracks(this,
                        R.array.Audio625499_track_files, R.array.Audio625499_track_titles, R.array.Audio625499_track_descriptions, R.array.Audio625499_track_types);
                playlistBuilder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
                playlistBuilder.shuffleMode = getShuffleMode();
                playlistBuilder.repeatMode = getRepeatMode();
                playlistBuilder.id = getClass().getName();
                playlist = playlistBuilder.build();
                // At this point the player service is usually not connected yet, so any auto-play
                // waits for onServiceConnected.
                refreshPlaylistAdapter();
            }
        }

        // Volume keys on this screen change the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.Placement.CONTENT);

        // Get the orientation
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 tells applyThemeColors to take the active colour from the toolbar theme instead of
        // using a given value.
        applyThemeColors(-1);
    }

    /**
     * Apply theme colours to various features based on the Toolbar Theme's foreground.
     */
    private void applyThemeColors(int defaultColor) {
        // With -1 the active colour comes from the toolbar theme; if that theme attribute resolves
        // to 0 the colour keeps its previous value. Any other value is used directly.
        if (defaultColor == -1) {
            // Get active color from Toolbar Theme
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            activeColor = defaultColor;
        }
        // inactiveColor starts equal to activeColor and stays that way when no toolbar theme is
        // found.
        inactiveColor = activeColor;

        // Use Toolbar Theme's foreground to set inactive color, based on an active color
        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), activeColor);
        }

        // Playback buttons, title and both times take the active colour; the shuffle and repeat
        // buttons start with the inactive colour until updateShuffleIcon or updateRepeatIcon tint
        // an active mode.
        ImageView iw = (ImageView) findViewById(R.id.play);
        if (iw != null) iw.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        iw = (ImageView) findViewById(R.id.pause);
        if (iw != null) iw.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) tv.setTextColor(activeColor);
        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) tv.setTextColor(activeColor);
        iw = (ImageView) findViewById(R.id.prev);
        if (iw != null) iw.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        iw = (ImageView) findViewById(R.id.next);
        if (iw != null) iw.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        iw = (ImageView) findViewById(R.id.indicator_shuffle);
        if (iw != null) iw.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        iw = (ImageView) findViewById(R.id.indicator_repeat);
        if (iw != null) iw.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null) tv.setTextColor(activeColor);
    }

    @Override
    protected void onToolbarSwatchReady(final int swatchColor, final int defaultColor) {
        // -1 means no swatch, and in that case the control bar background is left unchanged.
        if (swatchColor != -1) {
            // Set the playbar colour to match the toolbar colour
            controlsColor = swatchColor;
            final LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(controlsColor);
            }
        }

        // defaultColor can itself be -1, which sends applyThemeColors back to the toolbar theme.
        applyThemeColors(defaultColor);
    }

    /**
     * Get pre-defined name for an event.
     * @return Pre-defined name for event.
     */
    private static String getAnalyticsEventName() {
        // toLowerCase turns "Audio" into "audio", so the result is "audio_event".
        String name = "Audio";
        return name.toLowerCase() + "_event";
    }

    /**
     * Bind services and register receivers as required.
     */
    @Override
    public void onStart() {
        // Binds both services and registers the four receivers if needed, then refreshes the
        // controls from whatever audioService holds at this point.
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Bind the player service if not already bound
        if (!playerBound && !bindingPending) {
            bindingPending = true;
            Intent binderIntent = new Intent("com.mivorio.dev842139.app1073056.audio.action.START", null, this, AudioService.class);
            binderIntent.putExtra("com.mivorio.dev842139.app1073056.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if it is not running; the START action and
            // player-type extra travel with the binding intent.
            bindService(binderIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Bind the cache service if not already bound
        if (!cacheBound) {
            // The connection callback chooses the cache file and starts the first cache sync.
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Allow receiver to get status from service
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev842139.app1073056.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev842139.app1073056.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev842139.app1073056.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev842139.app1073056.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev842139.app1073056.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null){
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        // Listen for ringtone changes
        if (ringtoneReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.mivorio.dev842139.app1073056.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev842139.app1073056.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        // Listen for playlist changes
        if (playlistManagerReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.mivorio.dev842139.app1073056.Audio625499.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev842139.app1073056.Audio625499.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev842139.app1073056.Audio625499.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev842139.app1073056.Audio625499.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev842139.app1073056.Audio625499.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Listen for download state changes of the rows
        if (cacheServiceReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.mivorio.dev842139.app1073056.AudioCache.broadcast.DOWNLOADING");
            intentFilter.addAction("com.mivorio.dev842139.app1073056.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev842139.app1073056.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.mivorio.dev842139.app1073056.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheServiceReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(cacheServiceReceiver, intentFilter);
        }

        // This runs before the service connection arrives, so it uses the current audioService;
        // when that is null the controls show the no-track state, and onServiceConnected refreshes
        // them again.
        refreshPlayerState();
    }

    /**
     * Done when activity is restarted after onStop().
     * Take this opportunity to load the playlist if appropriate.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are reloaded on restart: an EXPANDED status expands again, a
        // SAVED status loads a stored copy if it is under a day old, and any other status does
        // nothing.
        if (playlistExpandable) {
            AdManager.onActivityRestart();

            final PlaylistStatus status = Audio625499_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // Saved playlist is ready to use if not older than 1 day
                requestPlaylistLoad(DateUtils.DAY_IN_MILLIS);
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
     * Save the list state when pausing.
     */
    @Override
    public void onPause() {
        // Stores the list scroll position and the playlist's player state and index before the
        // activity may be stopped.
        super.onPause();
        saveListState();
        retainingConfig = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the content ad into the same layout and placement used in onCreate.
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.Placement.CONTENT);
    }

    /**
     * Unbind services and unregister receivers when backgrounding activity.
     */
    @Override
    public void onStop() {
        // Order: save an expandable playlist, cancel the cache sync, unbind both services,
        // unregister the receivers, drop cached views and stop the spinner.
        super.onStop();

        if (playlistExpandable) {
            // Saving is skipped while the manager is already saving or expanding; expandPlaylist
            // asks for a save after expanding, so that work would save anyway.
            if (!Audio625499_PlaylistManager.isSavingOrExpanding(this)) {
                // Not (already) expanding or saving, so save the playlist
                savePlaylist();
            }
        }

        // Cancel the cache sync task
        if (cacheSyncTask != null) {
            // The running sync checks isCancelled before each row and its onPostExecute skips the
            // redraw, so it stops touching the list after this.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind the player service, also when its connection has not arrived yet
        if (playerBound || bindingPending) {
            // bindingPending covers a bindService call whose callback has not arrived yet; that
            // binding is released too.
            unbindService(playerConnection);
            playerBound = false;
            bindingPending = false;
        }

        // Unbind the cache service
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Unregister receivers
        if (audioServiceReceiver != null){
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null){
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistManagerReceiver != null){
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        if (cacheServiceReceiver != null){
            localBroadcastManager.unregisterReceiver(cacheServiceReceiver);
            cacheServiceReceiver = null;
        }

        // Clear view references
        trackTitleView = null;
        seekBar = null;

        // Collapses the spinner and clears the deferred start flag.
        stopRefreshSpin();
    }

    @Override
    public void onDestroy() {
        // Cancels any running track-info fetch and drops the pending item and service reference
        // before the activity is destroyed.
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Called when the activity is being recreated for a configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration-change recreation; onPause sets the flag back to false.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Save the track info and refresh state.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        // Writes the keys that onCreate reads back. pendingItem is stored only when a fetch is in
        // progress, and on restore its presence marks track info as pending.
        super.onSaveInstanceState(bundle);

        // Save items that haven't been displayed
        if (pendingItem != null) {
            bundle.putParcelable("GettingTrackInfo", pendingItem);
        }
        bundle.putString("LastBad7Html", lastBadHtml);

        // Save whether track info is being shown
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // Save the dialog scroll position (if currently displayed)
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        // Save track info itself
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        
        // Refresh action
        bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", needRefresh);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        
        bundle.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Ask the playlist manager to expand and then save the playlist.
     */
    private void expandPlaylist() {
        // Gives the playlist manager an empty playlist with this screen's name, id and modes, plus
        // the resource ids of the track arrays, the JSON file name and a request to save after
        // expanding. The result comes back as a PLAYLIST_EXPANDED broadcast, and the spinner runs
        // until then.
        Intent serviceIntent = new Intent("com.mivorio.dev842139.app1073056.Audio625499.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio625499_PlaylistManager.class);

        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.name = "Audio625499/playlist_0";
        playlistBuilder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.id = getClass().getName();
        // The playlist is handed to the manager through a static setter before the intent is sent.
        Audio625499_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());

        serviceIntent.putExtra("com.mivorio.dev842139.app1073056.PlaylistManager.extra.FILES_RES_ID", R.array.Audio625499_track_files);
        serviceIntent.putExtra("com.mivorio.dev842139.app1073056.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio625499_track_titles);
        serviceIntent.putExtra("com.mivorio.dev842139.app1073056.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio625499_track_descriptions);
        serviceIntent.putExtra("com.mivorio.dev842139.app1073056.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio625499_track_types);

        serviceIntent.putExtra("com.mivorio.dev842139.app1073056.PlaylistManager.extra.FILENAME", "Audio625499_playlist.json");
        serviceIntent.putExtra("com.mivorio.dev842139.app1073056.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(serviceIntent);

        startRefreshSpin();
    }

    /**
     * Refresh the adapter to show the current playlist.
     * Normally done once the playlist is loaded.
     */
    private void refreshPlaylistAdapter() {
        // The first call creates the adapter with this activity as all three listeners, and later
        // calls only swap its playlist. It then restores the scroll position, restarts the cache
        // sync if the cache service is bound and may auto-play.
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio625499));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }
        restoreListScroll();
        if (cacheService != null) {
            startCacheSync();
        }

        if (playlist != null && audioService != null) {
            // Should we automatically start some playback?
            if (autoPlayTrack >= 0) {
                // Auto-play a specific track because user requested it
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                // Auto-play happens only when the service is stopped or is paused on a different
                // playlist. A paused track from this playlist is kept, and the request is still
                // used up.
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayFirst = false;
            } else if (autoPlayFirst) {
                // Auto-play the first track
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
                autoPlayFirst = false;
            }
        }
    }

    /**
     * Start a new sync of the rows' cache state with the cache service.
     */
    private void startCacheSync() {
        // A finished or cancelled AsyncTask cannot be executed again, so each sync uses a new
        // task, and the previous one is cancelled so that only the newest sync redraws.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.owner = this;
        cacheSyncTask.execute();
    }

    // ===== Support for Track Info Dialog =====

    volatile String lastBadHtml;
    int trackInfoScrollY;
    /**
     * True while the track-info dialog is meant to be open; the dialog's OK button and cancel
     * listener clear it, and the fetch callbacks set it just before showing the dialog.
     */
    boolean showingTrackInfo;
    /**
     * The item whose info is being fetched; group 6 of the row menu sets it before showing the
     * progress dialog, onPrepareDialog reads it to start the fetch, and the callbacks clear it.
     */
    AudioItem pendingItem;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The running fetch; it is cancelled from onDestroy or when the progress dialog is cancelled.
     */
    TrackInfoTask currentTask;
    private View trackInfoView;

    /**
     * True when the track list must be loaded or expanded through the playlist manager instead of
     * being built from resources alone.
     */
    private boolean playlistExpandable;

    // Menu auto-configuration
    private boolean startProgressWhenReady;
    private boolean needRefresh;
    private boolean autoPlayFirst;

    // Auto-play
    private int autoPlayTrack = -1;

    /**
     * Handle a track selected in the list.
     *
     * @param trackIndex Index of selected track.
     */
    @Override
    public final void onItemClick(final int trackIndex) {
        // Negative indices, such as RecyclerView.NO_POSITION, which is -1, are ignored.
        if (trackIndex < 0) {
            return;
        }
        playTrack(trackIndex);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    private void playTrack(final int trackIndex) {
        // The local current index moves even when the service is missing, so the row highlight
        // still follows the click. Playback needs both an adapter item and a connected service;
        // the service gets the whole playlist and is then told by intent which index to play.
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        final AudioItem audioItem = (adapter != null) ? adapter.getItem(trackIndex) : null;
        if (audioItem != null && audioService != null) {
            // Initialise audio service with playlist
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);

            // Set intent on service to play selected track
            final Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            serviceIntent.putExtra("com.mivorio.dev842139.app1073056.extra.TRACK_INDEX", trackIndex);
            startService(serviceIntent);
            // Clearing the title view lets refreshPlayerState replace the title with the service's
            // now-playing text.
            trackTitleView = null;
            // When not yet bound, the same play intent is used to bind, and the connection
            // callback refreshes the controls.
            if (!playerBound) {
                bindingPending = true;
                bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlayerState();
            }
        }
    }

    /**
     * Helper function to get shared preferences.
     */
    private SharedPreferences getPrefs() {
        // Holds the saved REPEAT_MODE and PLAYLIST_MODE values; the list scroll uses the
        // activity's own getPreferences file instead.
        return getSharedPreferences("com.mivorio.dev842139.app1073056.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Set repeat mode and display feedback if required.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String feedback) {
        // The mode is applied to the service, the local playlist, the icon and the saved
        // preference. commit writes synchronously, and a toast appears only for non-empty
        // feedback, so menu choices, which pass null, give none.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (feedback != null && feedback.length() > 0) {
            showToast(feedback);
        }
    }

    /**
     * Set shuffle mode and display feedback if required.
     */
    private void setShuffleMode(final Playlist.ShuffleMode playlistMode, final String feedback) {
        // Turning shuffle on reorders the local playlist and redraws it. The service's playlist is
        // shuffled only if there is no local playlist or its order differs from the local one.
        // Choosing SEQUENTIAL only sets the mode fields here; no reorder is done in this method.
        if (playlist != null) {
            playlist.shuffleMode = playlistMode;
            if (playlistMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
        final Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = playlistMode;
            if (playlistMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(playlistMode);
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", playlistMode.name());
                editor.commit();
            }
        }
        if (feedback != null && feedback.length() > 0) {
            showToast(feedback);
        }
    }

    /**
     * Get repeat mode.
     * Saved values override current values.
     */
    private Playlist.RepeatMode getRepeatMode() {
        // getSavedRepeatMode returns a value whenever preferences exist, with OFF as its default,
        // so the playlist and service fallbacks apply only when getPrefs returns null. For
        // example, with nothing stored the result is OFF even if the playlist repeats all tracks.
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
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
     * Get shuffle mode.
     * Saved values override current values.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        // Same priority as the repeat getter: saved value first, defaulting to SEQUENTIAL, then
        // playlist, then service, then SEQUENTIAL.
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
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
     * Get saved repeat mode.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String repeatState = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            // The stored text must be a RepeatMode constant name; Enum.valueOf throws
            // IllegalArgumentException for anything else.
            repeatMode = Playlist.RepeatMode.valueOf(repeatState);
        }
        return repeatMode;
    }

    /**
     * Get saved shuffle mode.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String shuffleState = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            // The stored text must be a ShuffleMode constant name, or valueOf throws.
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleState);
        }
        return shuffleMode;
    }

    /**
     * Restore the scroll position of the list within the activity.
     */
    private void restoreListScroll() {
        // Reads the index saved by saveListState from this activity's private preferences; 0, the
        // top of the list, when none was stored.
        final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private void saveListState() {
        // The first fully visible item in the list is stored so it can be restored.
        if (layoutManager != null) {
            // When no item is fully visible, for example with an empty list, NO_POSITION (-1) is
            // stored as 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);

                    // Save the play state and current track
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    // commit writes synchronously, so the values are stored before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    // ===== Menu handling =====

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Forces the share entry into the toolbar with a black icon or removes it, and keeps the
        // refresh entry only when the playlist can be refreshed; a spinner asked for earlier is
        // started once the refresh item exists.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                // Use the black share icon
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshSpin();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Ticks the submenu entry that matches the current modes: any shuffle mode other than
        // SEQUENTIAL ticks "on", and a repeat mode other than ONE_TRACK or ALL_TRACKS ticks "off".
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu sub = item.getSubMenu();
            if (sub != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int subMenuItemId;
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    subMenuItemId = R.id.shuffle_mode_off;
                } else {
                    subMenuItemId = R.id.shuffle_mode_on;
                }
                MenuItem subItem = sub.findItem(subMenuItemId);
                if (subItem != null) subItem.setChecked(true);
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu sub = item.getSubMenu();
            if (sub != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int subMenuItemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        subMenuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        subMenuItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                MenuItem subItem = sub.findItem(subMenuItemId);
                if (subItem != null) subItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items not marked processed fall through to the superclass handler.
        boolean processed = false;
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                processed = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before the expand so that refreshPlaylistAdapter
                // can restore it when the expanded list arrives.
                saveListState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                processed = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    processed = true;
                } else {
                    processed = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    processed = true;
                } else {
                    processed = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    processed = true;
                } else {
                    processed = false;
                }
                break;
            case R.id.share:
            {
                String text = "";
                // With a track in the service the text is built from the now-playing title, unless
                // that is empty or the no-track text, followed by the current item's uri when it
                // is shareable. Without a service track the local playlist's current item is used,
                // and when both give nothing the app name fills the template.
                if (audioService != null && audioService.hasTrack()) {
                    final String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    final AudioItem playingItem = audioService.getCurrentItem();
                    if (playingItem != null && playingItem.hasShareableUrl()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += playingItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = buildNowPlayingText(playlist.getCurrentItem()); 
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppInfoUtils.getAppName(this, appLabelId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);

                processed = true;
            }
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                processed = false;  // Allow UI to update (eg. tick on menu)
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                processed = false;  // Allow UI to update (eg. tick on menu)
                break;
            // Only sent when a service reference exists; the item still counts as handled either
            // way.
            case R.id.stop:
                if (audioService != null) {  // NOP if service not initialised
                    final Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                processed = true;
                break;
            default:
                processed = false;
        }
        if (!processed) {
            processed = super.onOptionsItemSelected(item);
        }
        return processed;
    }

    /**
     * Return true if playback service is not null and currently playing items in this playlist.
     * @return true if playback service is not null and currently playing items in this playlist; else false.
     */
    private boolean isThisPlaylistPlaying() {
        // This compares playlists only and ignores playback state: it is true whenever the
        // service's playlist matches the local one, even while paused or stopped.
        return (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()));
    }

    /**
     * Build the context menu for a track.
     * The ringtone option is offered on phones only.
     */
    @Override
    public final void onCreateTrackContextMenu(final ContextMenu menu, final int index) {
        // Each entry's group id names the action and its item id carries the row index, which
        // onContextItemSelected reads back. Track info, group 6, is offered only for a real item,
        // and the ringtone entry only on a phone.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && isPhoneDevice()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }

            // The cache actions (groups 11-19) are offered while the cache service is bound and
            // caching is on, each only where it applies to this row.
            if (item != null && cacheBound && cacheService != null && CachePreferences.isCacheEnabled()) {
                // A row counts as current only when this playlist is the service's, the row is its
                // current index and the service is not stopped; the second flag adds that it is
                // actually playing.
                final boolean current = isThisPlaylistPlaying() && playlist.isCurrentIndex(index) && !audioService.isStopped();
                cacheService.addTrackMenuItems(menu, index, item, current, current && audioService.isPlaying());
            }
        }
    }

    /**
     * Handle context menu selections.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The item id is the row index set in onCreateTrackContextMenu; -1 means no row and goes
        // to the superclass.
        int index = menuItem.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(menuItem);
        }
        switch (menuItem.getGroupId()) {
            // Groups 1 to 3 share one path: with permission to write system settings the storage
            // permission is checked next, and without it the user is first sent to the Settings
            // app.
            case 1:  // Ringtone
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setWithStoragePermission(REQUEST_SET_RINGTONE, index);
                    } else {
                        // Request permission via the Settings app
                        requestWriteSettingsPermission(REQUEST_SET_RINGTONE, index);
                    }
                }
                break;
            case 2:  // Notification sound
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setWithStoragePermission(REQUEST_SET_NOTIFICATION, index);
                    } else {
                        requestWriteSettingsPermission(REQUEST_SET_NOTIFICATION, index);
                    }
                }
                break;
            case 3:  // Alarm sound
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setWithStoragePermission(REQUEST_SET_ALARM, index);
                    } else {
                        requestWriteSettingsPermission(REQUEST_SET_ALARM, index);
                    }
                }
                break;
            case 4:  // Share track/station
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            String text = buildNowPlayingText(item);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, AppInfoUtils.getAppName(this, appLabelId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(Audio625499.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(Audio625499.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            case 6:  // Track Info
                if (playlist != null) {
                    AudioItem item = playlist.getItem(index);
                    if (item != null) {
                        pendingItem = item;
                        showDialog(DIALOG_FETCHING);
                    }
                }
                break;
            // Download and play works only for remote, non-live items. The play intent and the
            // playlist-load intent become PendingIntents with separate request codes, and the
            // callback is given to the cache service directly when bound or through a DOWNLOAD
            // intent otherwise.
            case 11:  // Download & Play
                if (playlist != null) {
                    AudioItem item = playlist.getItem(index);
                    if (item != null && item.isRemote() && !item.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from RequestCodes.
                        // PendingIntents with equal intents and request codes would otherwise
                        // replace one another.
                        int id = RequestCodes.next();

                        String title = item.title;

                        // Intent to start the playback when downloaded
                        final Intent serviceIntent = new Intent("com.mivorio.dev842139.app1073056.audio.action.PLAY", null, this, AudioService.class);
                        serviceIntent.putExtra("com.mivorio.dev842139.app1073056.extra.TRACK_INDEX", index);
                        serviceIntent.putExtra("com.mivorio.dev842139.app1073056.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            serviceIntent.putExtra("com.mivorio.dev842139.app1073056.extra.PLAYLIST_ID", playlist.id);
                        }
                        serviceIntent.putExtra("com.mivorio.dev842139.app1073056.extra.PLAYLIST_MANAGER_PREFIX", Audio625499_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            serviceIntent.putExtra("com.mivorio.dev842139.app1073056.extra.TITLE", title);
                        }
                        // Intent to reload the playlist so the download status gets synced
                        Intent loadIntent = Audio625499_PlaylistManager.createLoadIntent(this, "Audio625499_playlist.json");
                        // Flags 0 with a fresh request code gives a separate PendingIntent each
                        // time instead of reusing one with an equal intent.
                        serviceIntent.putExtra("com.mivorio.dev842139.app1073056.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent callback = PendingIntent.getService(this, id, serviceIntent, 0);
                        if (callback != null) {
                            if (cacheService != null) {
                                // Queue up the download and then start it playing on completion
                                cacheService.enqueueDownload(item.uri, false, true, callback);
                            } else {
                                // Request the cache service to download the file and then start it playing on completion
                                final Intent intent = new Intent("com.mivorio.dev842139.app1073056.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev842139.app1073056.extra.FROM_URI", item.uri);
                                intent.putExtra("com.mivorio.dev842139.app1073056.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev842139.app1073056.extra.AUTOPLAY_INTENT", callback);
                                startService(intent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:  // Download
                if (playlist != null) {
                    AudioItem item = playlist.getItem(index);
                    if (item != null && item.isRemote() && !item.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.requestDownload(item.uri);
                        } else {
                            final Intent intent = new Intent("com.mivorio.dev842139.app1073056.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev842139.app1073056.extra.FROM_URI", item.uri);
                            intent.putExtra("com.mivorio.dev842139.app1073056.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            case 13:  // Cancel download
                // Cancelling needs a bound cache service; without it nothing happens.
                if (playlist != null && cacheService != null) {
                    AudioItem item = playlist.getItem(index);
                    if (item != null) {
                        cacheService.cancelDownload(item.uri);
                    }
                }
                break;
            case 14:  // Play
                playTrack(index);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case 15:  // Play
                playTrack(index);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:  // Pause (context menu)
                if (audioService != null && playlist != null) {
                    // Pause is sent only when the row is the current track of the service's
                    // playlist, so pausing another row's menu does nothing.
                    final boolean playerPlaying = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                    if (playerPlaying) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        final Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(serviceIntent);
                    }
                }
                break;
            case 17:  // Stop (context menu)
                if (audioService != null && playlist != null) {
                    final boolean playerPlaying = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                    if (playerPlaying) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        final Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(serviceIntent);
                    }
                }
                break;
            case 18:  // Reset (context menu)
                // When the row is the service's current track, playback seeks to 0 and its saved
                // progress is reset. For any other row only the saved progress is reset, which
                // needs the cache service. The list is redrawn only when something changed.
                boolean statusChanged = false;
                if (audioService != null && playlist != null) {
                    final boolean playerPlaying = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                    if (playerPlaying) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(index), 0);
                        }
                        statusChanged = true;
                    } else {
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(index), 0);
                            statusChanged = true;
                        }
                    }
                    if (statusChanged) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:  // Delete download
                if (playlist != null) {
                    AudioItem item = playlist.getItem(index);
                    if (item != null) {
                        if (cacheService != null) {
                            cacheService.deleteCache(item.uri);
                        } else {
                            final Intent intent = new Intent("com.mivorio.dev842139.app1073056.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev842139.app1073056.extra.FROM_URI", item.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                // Not recognised - let parent handle it
                return super.onContextItemSelected(menuItem);
        }
        // Every recognised group returns true, even when its guard skipped the action.
        return true;
    }

    // Permission request codes
    private static final int REQUEST_SET_RINGTONE = 1;
    private static final int REQUEST_SET_NOTIFICATION = 2;
    private static final int REQUEST_SET_ALARM = 3;

    /**
     * The request is recorded first so that the asynchronous paths, the rationale dialog and the
     * permission result, can finish it later. When storage permission is already granted the sound
     * is applied at once and the pending values are cleared.
     */
    private void setWithStoragePermission(int requestValue, int index) {
        permissionRequestCode = requestValue;
        pendingTrackIndex = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user; request the permission again if accepted.
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialog, final int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Reask for permission when the user clicks OK
                                ActivityCompat.requestPermissions(Audio625499.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Cancel, so don't try again now
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Don't try again now if cancelled
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showPermissionDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestValue);
            }
        } else {
            // Permission is already available so go ahead
            switch (requestValue) {
                case REQUEST_SET_RINGTONE:
                    applySound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_SET_NOTIFICATION:
                    applySound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_SET_ALARM:
                    applySound(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    // Unknown, so ignore
                    break;
            }
            permissionRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    private void showPermissionDialog(String rationale, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        // Both buttons use the same listener, which tells them apart by the which argument;
        // dismissing the dialog in other ways goes to the cancel listener.
        final android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(rationale)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener);
        dialogBuilder.create().show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty grantResults, as for an interrupted request, applies nothing. The pending
        // request is cleared in every case, including unknown codes passed to the superclass.
        switch (requestCode) {
            case REQUEST_SET_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    applySound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_SET_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    applySound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_SET_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    applySound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Records the pending request, then explains why; accepting opens the system write-settings
     * screen for this package, and onActivityResult retries when the user returns.
     */
    private void requestWriteSettingsPermission(int requestCode, int index) {
        permissionRequestCode = requestCode;
        pendingTrackIndex = index;

        // Explain to the user, and launch the Settings app if accepted
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialog, final int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:" + "com.mivorio.dev842139.app1073056"));
                        startActivityForResult(intent, REQUEST_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        // Cancel, so don't try again now
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                // Don't try again now if cancelled
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };
        showPermissionDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
    }

    private boolean canWriteSettings() {
        // From Android 6.0, API 23, changing system settings needs a user grant that is checked
        // here; earlier versions always return true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    private final boolean isNewTrackUrl(final String url) {
        // A null url is never new; any other url is new unless it equals lastBadHtml.
        return (url != null && !url.equals(lastBadHtml));
    }

    /**
     * Clears the fetch state right away, then posts the dialog update through handler. A real
     * result adds the song title under the item title and builds the stream block; otherwise only
     * the item title is used. Artist, album and year are always blank for streams.
     */
    final void onMetadataFetched(final AudioItem item, final DownloadResult result) {
        currentTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_FETCHING);
                    String nl = System.getProperty("line.separator");
                    if (result != null && result != DownloadResult.empty()) {
                        if (result.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + nl + nl + result.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Each stream line is joined with the platform line separator; a non-zero
                        // streamStatus selects the online text, and zero selects offline.
                        trackInfoShoutcast = getString(result.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + nl +
                                getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + nl +
                                getString(R.string.metadata_peak_listeners, result.peakListeners) + nl +
                                getString(R.string.metadata_max_listeners, result.maxListeners) + nl +
                                getString(R.string.metadata_bitrate, result.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewTrackUrl(item.uri);
                }
            });
        }
    }

    /** Clears the pending fetch and blanks the track-info fields. */
    static void resetTrackInfo(final Audio625499 activity) {
        // Blanks every track-info text field to an empty string and drops the pending fetch.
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
    static void resetTrackInfoScroll(final Audio625499 activity) {
        activity.trackInfoScrollY = 0;
    }

    /** Scrolls an already inflated track-info view to the top. */
    static void scrollTrackInfoToTop(final Audio625499 activity) {
        // Does nothing until the dialog view has been inflated.
        if (activity.trackInfoView != null) {
            final ScrollView scrollView = (ScrollView) activity.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                scrollView.scrollTo(0, 0);
            }
        }
    }

    /**
     * Managed dialog ids passed to showDialog and removeDialog; onCreateDialog and onPrepareDialog
     * switch on them.
     */
    final static int DIALOG_FETCHING = 3;
    final static int DIALOG_TRACK_INFO = 2;

    /** Create dialog. */
    @Override
    protected Dialog onCreateDialog(final int id) {
        switch (id) {
            case DIALOG_TRACK_INFO: {
                // The inflated view is kept in a field so that onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                Dialog dialog = new android.support.v7.app.AlertDialog.Builder(this)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                })
                .create();
                return dialog;
            }
            case DIALOG_FETCHING: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener(){
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the running task and removes the managed dialog, so the
                        // next showDialog builds a new one; when no task is running the cancel
                        // only dismisses it.
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_FETCHING);
                        }
                    }
                });
                return dialog;
            }
            default: {
                return super.onCreateDialog(id);
            }
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs before each showing of a managed dialog, so track-info text and the fetch both
        // start from the current fields every time.
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO: {
                // Each section, artist, album, year, stream and description, shows its heading,
                // line and text only when its field is non-empty, and hides all three otherwise.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleText.setText(trackInfoTitle);
                        } else {
                            titleText.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    final View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    final TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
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
                    final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    final View albumLine = trackInfoView.findViewById(R.id.album_line);
                    final TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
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
                    final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    final View yearLine = trackInfoView.findViewById(R.id.year_line);
                    final TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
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
                    final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    final TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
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
                    final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    final TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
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
                            // Restore the saved scroll position
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so that it happens after the new text has
                                // been laid out; scrolling earlier could be clamped to the old
                                // content height.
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
                break;
            }
            case DIALOG_FETCHING: {
                // Preparing the progress dialog starts the fetch: a live stream uses MetadataTask
                // unless its url matches lastBadHtml, an asset uses AssetInfoTask and any other
                // file uses AudioFileTask. Every path ends by showing the info dialog or posting
                // the error task.
                final AudioItem item = pendingItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // Metadata stream
                        if (isNewTrackUrl(item.uri)) {
                            pendingItem = item;
                            MetadataTask.DownloadCallback callback = new Audio625499_DownloadCallback(this, item);
                            MetadataTask task = new MetadataTask(callback);
                            currentTask = task;
                            task.execute(new String[]{item.uri});
                        } else {
                            // Use previous stream info
                            onMetadataFetched(item, DownloadResult.empty());
                        }
                    } else {
                        pendingItem = item;
                        LoadCallback callback = new LoadCallback() {
                            @Override
                            public final void onTrackInfoLoaded(final TrackInfo result) {
                                currentTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            removeDialog(DIALOG_FETCHING);
                                            if (result != null) {
                                                final String title = result.title;
                                                trackInfoTitle = (title != null && title.length() > 0) ? title : item.title;
                                                trackInfoArtist = result.artist;
                                                trackInfoAlbum = result.album;
                                                trackInfoYear = result.year;
                                            } else {
                                                trackInfoTitle = item.title;
                                                trackInfoArtist = "";
                                                trackInfoAlbum = "";
                                                trackInfoYear = "";
                                            }
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = item.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(DIALOG_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        };
                        if (item.isAsset()) {
                            // Asset file
                            AssetInfoTask task = new AssetInfoTask(callback);
                            currentTask = task;
                            try {
                                String path;
                                // A non-empty playlist folder is put before the asset name; for
                                // example folder "music" and uri "a.mp3" open "music/a.mp3".
                                if (playlist != null && playlist.folder != null && !"".equals(playlist.folder)) {
                                    path = playlist.folder + "/" + item.uri;
                                } else {
                                    path = item.uri;
                                }
                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                currentTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            // Show the basic details of the track
                                            removeDialog(DIALOG_FETCHING);
                                            trackInfoTitle = item.title;
                                            trackInfoArtist = "";
                                            trackInfoAlbum = "";
                                            trackInfoYear = "";
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = item.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(DIALOG_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        } else {
                            AudioFileTask task = new AudioFileTask(callback);
                            currentTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // Without a pending item, as when the progress dialog is shown with nothing to
                    // fetch, the error task is posted instead.
                    if (handler != null) {
                        handler.post(new Audio625499_TrackInfoErrorTask(this));
                    }
                }
                break;
            }
        }
    }

    /** Retry the pending operation after returning from the Settings app. */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // After the Settings app returns, the pending sound request is retried only if the grant
        // is now present and both pending values are set; otherwise it is dropped.
        if (requestCode == REQUEST_SETTINGS) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && pendingTrackIndex != -1) {
                    setWithStoragePermission(permissionRequestCode, pendingTrackIndex);
                }
            } else {
                // Setting has not been changed, so skip operation
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean isPhoneDevice() {
        // A missing TelephonyManager counts as a phone, so only a device that reports
        // PHONE_TYPE_NONE is excluded.
        final TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * The checks run in order: storage mounted, playlist present, index valid, not a live stream,
     * and not a ringtone on a non-phone. Only then is SetRingtoneService started with the item,
     * the playlist folder and the sound type, and each failure shows its own toast.
     */
    private void applySound(final int index, final int type) {
        // Can only set such sounds if external storage is mounted
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // Not suitable for ringtones and sounds as it never ends
                        Toast.makeText(Audio625499.this, getString(R.string.unable_to_set_live_stream, getTypeLabel(type)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (!isPhoneDevice() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    final Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                    serviceIntent.putExtra("com.mivorio.dev842139.app1073056.SetRingtoneService.AUDIO_ITEM", item);
                    serviceIntent.putExtra("com.mivorio.dev842139.app1073056.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    serviceIntent.putExtra("com.mivorio.dev842139.app1073056.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(serviceIntent);
                } else {
                    Toast.makeText(Audio625499.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio625499.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Audio625499.this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)), Toast.LENGTH_LONG).show();
        }
    }

    private String getTypeLabel(int type) {
        // Callers pass only the three RingtoneManager type constants; any other value throws
        // IllegalArgumentException.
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
     * Check whether external storage is mounted and read/write.
     * @return true if external storage is mounted and read/write; else false.
     */
    private static boolean isExternalStorageMounted() {
        // MEDIA_MOUNTED means mounted with read and write access; a read-only mount reports a
        // different state and fails this test.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private String buildNowPlayingText(AudioItem audioItem) {
        // With a title, any artist, album and year are added in brackets, then the uri when
        // shareable. For example title "Song", artist "A", no album and year "1999" give "Song (A,
        // 1999)". Without a title the uri alone is used. The result always goes through the
        // listening_to template.
        String text = "";
        if (audioItem != null) {
            final String title = audioItem.title;
            if (title != null && title.length() > 0) {
                text = title;

                final String artist = audioItem.artist;
                final String album = audioItem.album;
                final String year = audioItem.year;

                final boolean hasArtist = (artist != null && artist.length() > 0);
                final boolean hasAlbum = (album != null && album.length() > 0);
                final boolean hasYear = (year != null && year.length() > 0);

                if (hasArtist || hasAlbum || hasYear) {
                    text += " (";

                    if (hasArtist) {
                        text += artist;
                        if (hasAlbum) {
                            text += ", " + album;
                        }
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else {
                        if (hasAlbum) {
                            text += album;
                            if (hasYear) {
                                text += ", " + year;
                            }
                        } else { // hasYear
                            text += year;
                        }
                    }

                    text += ")";
                }

                if (audioItem.hasShareableUrl()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += audioItem.uri;
                }
            } else {
                final String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    text = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /** Various clicks in the UI. */
    @Override
    public void onClick(View view) {
        // Playback buttons become service intents. Prev and next go to the service only when it is
        // on this playlist; otherwise they just move the local index and redraw. Shuffle toggles,
        // and repeat steps through three modes.
        if (view == null) {
            return;
        }
        switch (view.getId()) {

            case R.id.play: {
                if (audioService != null) {
                    // Initialise audio service with playlist
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    // Set intent on service to play selected track
                    final Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // The play intent carries the local current index, or 0 without a playlist, so
                    // Play resumes from the selected row.
                    serviceIntent.putExtra("com.mivorio.dev842139.app1073056.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    serviceIntent.putExtra("com.mivorio.dev842139.app1073056.extra.PLAYER_TYPE", 0);
                    startService(serviceIntent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            }
            case R.id.pause: {
                if (audioService != null) {
                    final Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                break;
            }
            case R.id.stop: {
                if (audioService != null) {  // NOP if service not initialised
                    final Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                break;
            }
            case R.id.prev: {
                final boolean playerPlaying = isThisPlaylistPlaying();
                if (playerPlaying) {
                    final Intent serviceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            }
            case R.id.next: {
                // Send message to service/receiver as appropriate
                final boolean playerPlaying = isThisPlaylistPlaying();
                if (playerPlaying) {
                    final Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            }
            case R.id.indicator_shuffle: {
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;
            }
            case R.id.indicator_repeat: {
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                // Repeat steps OFF to ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast
                // at each step.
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
                break;
            }
        }
    }

    /**
     * When the refresh item exists its action view is expanded now; otherwise the request is
     * remembered for onCreateOptionsMenu.
     */
    private void startRefreshSpin() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshSpin() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * The seek bar is looked up on each call and enabled only when the service is on this
     * playlist. It then takes the track length, position and title from the service and starts the
     * progress updater while playing; otherwise every control is reset to the no-track state and
     * the rows are redrawn.
     */
    private void refreshPlayerState() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Enable it only if there is a file playing in this playlist
            if (audioService != null && isThisPlaylistPlaying()) {
                seekBar.setEnabled(true);
                // Show the position and title, if supported
                if (audioService.hasTrack()) {
                    int length = audioService.getDuration();
                    seekBar.setMax(length);
                    // Set the track title if not custom set
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // Update the position
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    // Update the total time
                    length = audioService.getDuration();
                    if (length != -1) {
                        setTotalTime(TimeFormatter.format(length));
                    } else {
                        setTotalTime("0:00");
                    }

                    // Start the progress updater
                    if (audioService.isPlaying()) {
                        // The first update comes after one second, and progressUpdater keeps
                        // itself going while playback continues.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, final int progress, final boolean fromUser) {
                        // Only drags by the user seek, and only when the service is on this
                        // playlist; otherwise just the time label follows the thumb.
                        if (fromUser) {
                            if (audioService != null) {
                                if (isThisPlaylistPlaying()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }
                    }
                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) { }
                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) { }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTimeBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the receiver expands the
     * playlist when none was loaded.
     */
    private void requestPlaylistLoad(final long maxAge) {
        Intent serviceIntent = new Intent("com.mivorio.dev842139.app1073056.Audio625499.PlaylistManager.action.LOAD", null, this, Audio625499_PlaylistManager.class);
        serviceIntent.putExtra("com.mivorio.dev842139.app1073056.PlaylistManager.extra.FILENAME", "Audio625499_playlist.json");
        serviceIntent.putExtra("com.mivorio.dev842139.app1073056.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(serviceIntent);
    }

    private void savePlaylist() {
        // The playlist is handed over through the manager's static setter before the SAVE intent
        // is sent.
        Intent serviceIntent = new Intent("com.mivorio.dev842139.app1073056.Audio625499.PlaylistManager.action.SAVE", null, this, Audio625499_PlaylistManager.class);
        serviceIntent.putExtra("com.mivorio.dev842139.app1073056.PlaylistManager.extra.FILENAME", "Audio625499_playlist.json");
        Audio625499_PlaylistManager.setCurrentPlaylist(playlist);
        startService(serviceIntent);
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Hide one of the play/pause buttons, while showing the other
        boolean playerPlaying = isPlaying && isThisPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playerPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playerPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        final ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                // Shuffle on keeps the current drawable and only switches to the active tint.
                case SHUFFLE:
                    button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        final ImageView button = (ImageView) findViewById(R.id.indicator_repeat);
        if (button != null) {
            switch (repeatMode) {
                case OFF:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void showToast(String feedback) {
        // Empty or null feedback shows nothing.
        if (feedback != null && feedback.length() > 0) {
            // Reuse a single toast so repeated feedback replaces the previous one
            if (feedbackToast == null) {
                feedbackToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (feedbackToast != null) {
                feedbackToast.setText(feedback);
                feedbackToast.show();
            }
        }
    }

    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTrackTitle(String text) {
        // statusText is updated even when the view cannot be found, so the saved state and
        // refreshPlayerState's title check still follow it.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void stopTimeBlink() {
        // Stop the blink and leave the current time visible
        if (blinkHelper != null && currentTimeView != null) {
            blinkHelper.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Audio service broadcast receiver.
     * Used to update the user interface when the player changes state.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Handle broadcasts received from service.
         */
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // Every broadcast is ignored unless the service is on this playlist, so status from
            // another playlist never reaches these controls.
            final String action = intent.getAction();
            
            // Ignore if this is a different playlist
            if (!isThisPlaylistPlaying()) {
                return;
            }

            // Audio player changed state
            if ("com.mivorio.dev842139.app1073056.broadcast.STATE_CHANGED".equals(action)) {
                final String stateText = intent.getStringExtra("com.mivorio.dev842139.app1073056.extra.STATE");
                intent.getIntExtra("com.mivorio.dev842139.app1073056.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold a PlaybackState constant name; valueOf throws for a
                // null or unknown value.
                final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);
                switch (state) {
                    // Preparing shows the pause button at once, before playback actually starts,
                    // and resets the position to zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTimeBlink();

                        // Clear position to zero
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        // Clear position to zero
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");

                        updatePlayPauseButtons(false);
                        stopTimeBlink();

                        // Clear display (unless it already shows the "no track" text)
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // refreshPlayerState restarts the progress updater, which stopped on its
                        // own when playback paused or stopped.
                        refreshPlayerState();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                        break;
                    default:
                        break;
                }

                // Update all the rows in case cache play status has changed
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

            // Playback position updated by service
            else if ("com.mivorio.dev842139.app1073056.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    final int position = intent.getIntExtra("com.mivorio.dev842139.app1073056.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            }

            // Audio player track name changed
            else if ("com.mivorio.dev842139.app1073056.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                final String title = intent.getStringExtra("com.mivorio.dev842139.app1073056.extra.NOW_PLAYING_TEXT");
                final String updatedTitle;
                // Empty text shows the no-track message; after a stop, a title other than the
                // no-track text is replaced with an empty string.
                if (title == null || title.length() == 0) {
                    updatedTitle = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    // Clear status after playback stopped
                    updatedTitle = "";
                } else {
                    updatedTitle = title;
                }
                setTrackTitle(updatedTitle);
            }

            // Audio player track changed
            else if ("com.mivorio.dev842139.app1073056.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to update
            }

            // Error -- show it as the track title
            else if ("com.mivorio.dev842139.app1073056.broadcast.ERROR".equals(action)) {
                // A null message leaves the title unchanged.
                final String error = intent.getStringExtra("com.mivorio.dev842139.app1073056.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    /**
     * Set ringtone receiver.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            // Both actions are accepted but change nothing on screen.
            String action = intent.getAction();

            if ("com.mivorio.dev842139.app1073056.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to update
            } else if ("com.mivorio.dev842139.app1073056.SetRingtoneService.ERROR".equals(action)) {
                // Nothing to update
            }
        }
    }

    /**
     * PlaylistManager receiver.
     * Used to update the user interface when the playlist has been loaded, expanded or saved.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            // LOADED and EXPANDED both adopt the manager's playlist, keep the saved modes and sync
            // it with the service. LOADED also saves it back and resumes the pause blink, EXPANDED
            // stops the spinner, NOT_LOADED starts an expand, and of the errors only
            // ERROR_EXPANDING stops the spinner.
            String action = intent.getAction();

            if ("com.mivorio.dev842139.app1073056.Audio625499.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Whether the service should be given the loaded playlist
                final boolean samePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

                // The modes are read before the switch because the loaded playlist may carry its
                // own, and the saved preferences take priority.
                final Playlist.RepeatMode savedRepeatMode = getRepeatMode();
                final Playlist.ShuffleMode savedShuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio625499_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    // Switch to using loaded playlist, and restore local repeat and shuffle modes
                    playlist = loadedPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;
                    syncPlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // The loaded playlist, with its restored modes and synced index, is written
                    // back through the manager.
                    savePlaylist();

                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    refreshPlayerState();

                    // Show pause indicator if paused
                    if (audioService != null && isThisPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev842139.app1073056.Audio625499.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No stored playlist, so expand it
                expandPlaylist();
            } else if ("com.mivorio.dev842139.app1073056.Audio625499.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                final boolean samePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

                Playlist.RepeatMode savedRepeatMode = getRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio625499_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;
                    syncPlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                stopRefreshSpin();
            } else if ("com.mivorio.dev842139.app1073056.Audio625499.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to update
            } else if ("com.mivorio.dev842139.app1073056.Audio625499.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String errorName = intent.getStringExtra("com.mivorio.dev842139.app1073056.PlaylistManager.extra.STATUS");
                if (errorName != null) {
                    PlaylistStatus errorStatus = PlaylistStatus.valueOf(errorName);
                    switch (errorStatus) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshSpin();
                            break;
                        default:
                            break;
                    }
                }
            }
        }

        /**
         * When the service has a playlist that is not identical but matches, the service's current
         * track is found in the loaded playlist and made current there, and the service's player
         * state is copied. A non-matching service playlist ends the method early and is left
         * alone; in every other case the loaded playlist is pushed into the service.
         */
        private void syncPlaylist(final Playlist loadedPlaylist) {
            if (audioService != null && loadedPlaylist != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null) {
                    Playlist.prepare();
                    // The caller has already made playlist the loaded playlist, so this compares
                    // the service's playlist with the loaded one.
                    if (!servicePlaylist.isIdenticalTo(playlist)) {
                        if (!servicePlaylist.matches(loadedPlaylist)) {
                            return;
                        }
                        // Find the now playing track in the loaded playlist
                        int trackIndex = servicePlaylist.getCurrentIndex();
                        // The service's index is kept when it still points at the playing item.
                        // Otherwise the playing item is searched for in the loaded list, first as
                        // an item and then by uri. For example, if the playing track moved from
                        // index 4 to index 2, index 2 becomes current. When nothing is found the
                        // loaded list's index is left unchanged.
                        if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                            AudioItem nowPlayingTrack = audioService.getCurrentItem();
                            if (nowPlayingTrack != null) {
                                trackIndex = loadedPlaylist.indexOf(nowPlayingTrack);
                                if (trackIndex == -1) {
                                    trackIndex = loadedPlaylist.indexOfUri(nowPlayingTrack.uri);
                                }
                            } else {
                                trackIndex = -1;
                            }
                        }
                        if (loadedPlaylist.isValidIndex(trackIndex)) {
                            loadedPlaylist.setCurrentIndex(trackIndex);
                        }
                    }
                    loadedPlaylist.playerState = audioService.getState();
                }
                // Now push the loaded playlist into the service
                audioService.setPlaylist(loadedPlaylist);
                audioService.startPosition = 0;
            }
        }
    }

    /**
     * Audio cache service broadcast receiver.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // A download started, ended or was deleted: redraw the rows' marks
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Verify whether the cached file of the item can be used.
     */
    private boolean isValidCache(final CacheItem cacheItem, boolean cacheEnabled) {
        // A cache entry can be used only when caching is on, the cache service is bound, the entry
        // has a non-empty file name and that file exists; for example an empty file name returns
        // false without touching the disk.
        return cacheEnabled && cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(cacheService.getFilePath(cacheItem.fileName)).exists();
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
    protected void onUserLeaveHint() {
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
}
