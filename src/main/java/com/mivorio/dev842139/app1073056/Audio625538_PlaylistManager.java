/*
 * Loads, expands and saves a playlist on the IntentService worker thread, and reports each outcome
 * as a local broadcast. Progress is kept as a status held in a volatile field and also written to
 * private shared preferences, so the static getStatus helpers can read it from any ContextWrapper.
 * A cancel request is handled at once in onStartCommand on the main thread, while onHandleIntent
 * runs load, expand and save requests one at a time. The playlist last loaded or expanded sits in
 * a static field: expand reads and replaces it, and save writes it. Expand needs that field to be
 * set first, either by a load or by setCurrentPlaylist; when it is null, expand sends an error
 * broadcast.
 */
package com.mivorio.dev842139.app1073056;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio625538_PlaylistManager extends IntentService {

    /**
     * Every action and broadcast name is built from ACTION_PREFIX, which getActionPrefix exposes.
     * Extra keys use the separate EXTRA_PREFIX.
     */
    private static final String ACTION_PREFIX = "com.mivorio.dev842139.app1073056.Audio625538.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.mivorio.dev842139.app1073056.PlaylistManager.";

    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String ACTION_LOAD   = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE   = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

    /**
     * These broadcasts go out through LocalBroadcastManager, so only receivers registered in this
     * process get them.
     */
    private static final String ERROR = ACTION_PREFIX + "broadcast.ERROR";
    private static final String PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

    /**
     * EXTRA_FILENAME and EXTRA_PLAYLIST_ID appear both in incoming request intents and in outgoing
     * broadcasts.
     */
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

    /**
     * The status is stored under PREFS_STATUS in this private file, so it can still be read when
     * no service instance exists.
     */
    private static final String PREFS_FILE = "com.mivorio.dev842139.app1073056.Audio625538.PlaylistManager";
    private static final String PREFS_STATUS = "STATUS";

    /**
     * Because this field is static, it outlives any one service instance for the life of the
     * process.
     */
    private static Playlist currentPlaylist;

    private android.support.v4.content.LocalBroadcastManager broadcaster;

    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent runs on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Only a cancel request sets this flag, and nothing in this class clears it afterwards.
     */
    private volatile boolean cancelled;

    public Audio625538_PlaylistManager() {
        super("Audio625538_PlaylistManager");
    }

    /**
     * Supplies the playlist that ACTION_EXPAND expands and ACTION_SAVE writes.
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The broadcaster is obtained here because onCreate runs before any intent reaches
        // onHandleIntent, which needs it.
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // During a save, loader holds the playlist being written, so it is not told to cancel. A
        // running or pending expander is cancelled in every case.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isRunning() || loader.isPending())) {
                loader.action = Playlist.PlaylistLoader.LoadAction.CANCEL;
            }
        }

        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(final Intent intent, final int startflags, final int startId) {
        // Cancel is caught here, before the request queue, because onHandleIntent works serially
        // and a queued cancel would only run after the current job. The intent still goes to
        // super, so it is queued as well and later reaches the empty CANCEL branch.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.action = Playlist.PlaylistLoader.LoadAction.CANCEL;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, startflags, startId);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        final String action;
        if (intent != null) {
            action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra means one day. createLoadIntent sends 0, which turns off the
                // staleness check in loadPlaylist.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAge);
                    // Cancellation is checked before the result, so a playlist returned after a
                    // cancel is dropped and reported as CANCELLED_LOADING.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendErrorBroadcast(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            final Intent broadcast = new Intent();
                            broadcast.setAction(PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is set before the broadcast goes out, so a receiver
                            // calling getCurrentPlaylist finds the new playlist.
                            currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(broadcast);
                        }
                    } else {
                        // A null playlist without a cancel carries the status loadPlaylist left
                        // behind: STALE, NOT_FOUND or ERROR_LOADING. If the loader reported
                        // failure, the status is still LOADING.
                        final Intent broadcast = new Intent();
                        broadcast.setAction(PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(broadcast);
                    }
                    // This return means the error below runs only when the filename is null or
                    // empty.
                    return;
                }
                setStatus(PlaylistStatus.ERROR_LOADING);
                sendErrorBroadcast(filename, null);

            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist;
                // Taking a local copy means a later setCurrentPlaylist cannot change the playlist
                // being expanded.
                final Playlist unexpanded = currentPlaylist;
                final boolean saveAfterExpanding;
                final String saveFilename;
                final int filesResId;
                final int titlesResId;
                final int descriptionsResId;
                final int trackTypesResId;
                if (unexpanded != null) {
                    playlist = null;
                    // An absent ID defaults to 0. Each of the four IDs must name a string array
                    // resource, because all four are read below.
                    filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    saveFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, since !"".equals(null) is true;
                    // savePlaylist then rejects it and reports ERROR_SAVING.
                    saveAfterExpanding = !"".equals(saveFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
                    return;
                }

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendErrorBroadcast(null, unexpanded.id);
                    return;
                } else if (unexpanded != null) {
                    final Resources resources = getResources();
                    if (resources != null) {
                        // The builder keeps the source playlist's id and name and copies its
                        // description, author, image URL and link. Tracks come from the four
                        // resource arrays, passed in the order files, titles, descriptions, track
                        // types.
                        expander = new Playlist.PlaylistBuilder(unexpanded.id, unexpanded.name);
                        if (expander != null) {
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descriptions = resources.getStringArray(descriptionsResId);
                            final String[] files = resources.getStringArray(filesResId);
                            final String[] trackTypes = resources.getStringArray(trackTypesResId);
                            expander.description = unexpanded.description;
                            expander.author = unexpanded.author;
                            expander.imageUrl = unexpanded.imageUrl;
                            expander.link = unexpanded.link;
                            playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // A cancelled expander wins over a built playlist, so the result is dropped and
                // CANCELLED_EXPANDING is reported.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendErrorBroadcast(null, unexpanded.id);
                } else if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // The service is told about the expanded playlist before the static
                    // reference is swapped for it.
                    AudioService.onPlaylistExpanded(playlist);
                    if (playlist != null) {
                        final Intent broadcast = new Intent();
                        broadcast.setAction(PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(broadcast);
                    }
                    // Saving moves the status on from EXPANDED to SAVING, then to SAVED or
                    // ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, saveFilename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, unexpanded.id);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Whatever currentPlaylist holds is saved. If it is null, or the filename is null
                // or empty, savePlaylist reports ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
            }
        }
    }

    /**
     * Returns a playlist only when the load was neither cancelled nor failed and the file is
     * fresh; every other path returns null with a status set. For example, with maxAge 86400000
     * and lastModified two days ago, age is 172800000, which is more than maxAge, so the status
     * becomes STALE and null is returned.
     */
    private Playlist loadPlaylist(final String filename, final long maxAge) {
        long timeNow;
        long age;
        Playlist playlist = null;
        // The loader is kept in a field so onStartCommand and onDestroy can cancel it while load
        // runs.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before loading, so age is measured from when the request
                // began.
                timeNow = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.isCancelled() || loader.hasFailed()) {
                    // nothing to load
                } else {
                    age = timeNow - loader.lastModified;
                    // A negative age means lastModified lies in the future, which also counts as
                    // stale. A maxAge of 0 or less skips this check entirely.
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {    // true if lastModified is stale
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (final FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reuses the loader field for writing, which is why onDestroy leaves it running while the
     * status is SAVING. Any rejected input or IOException ends in ERROR_SAVING plus an error
     * broadcast, which carries the filename only when it is non-null.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        boolean saved = false;
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    // The PLAYLIST_SAVED broadcast is sent only after save returns without
                    // throwing.
                    sendSavedBroadcast(filename);
                    saved = true;
                } catch (final IOException e) {
                    e.printStackTrace();
                }
            }
        }

        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(filename, null);
        }
    }

    private void setStatus(final PlaylistStatus playlistStatus) {
        // The field supplies EXTRA_STATUS for broadcasts, and the stored preference serves the
        // static getters.
        status = playlistStatus;
        putStatusPref(PREFS_STATUS, playlistStatus);
    }

    private void putStatusPref(final String name, final PlaylistStatus value) {
        final SharedPreferences prefs = getSharedPreferences(PREFS_FILE, MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(name, value.name());
                // commit writes synchronously on the calling worker thread, so getStatus sees the
                // new value as soon as setStatus returns.
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when the preferences or the key are absent, for example before the service
     * has ever set a status.
     */
    static PlaylistStatus getStatus(final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE, MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREFS_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isExpanding(final ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(final ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        // EXPANDING counts as loading here.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(final ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        // EXPANDING counts as saving too, so during an expand isLoading, isSaving and isExpanding
        // all return true.
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audio625538_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Sending 0 makes loadPlaylist accept the file whatever its age.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    private void sendSavedBroadcast(final String filename) {
        final Intent broadcast = new Intent();
        broadcast.setAction(PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(broadcast);
    }

    private void sendErrorBroadcast(final String filename, final String playlistId) {
        final Intent broadcast = new Intent();
        broadcast.setAction(ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // EXTRA_STATUS is always attached. The filename and playlist id are attached only when
        // non-null.
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(broadcast);
    }
}
