/*
 * Runs playlist jobs on the IntentService worker thread, one queued intent at a time: LOAD reads a
 * saved playlist and rejects it when older than a maximum age, EXPAND rebuilds the last playlist
 * with tracks from four string-array resources, and SAVE writes the last playlist to a file. The
 * static lastPlaylist links these jobs, holding what LOAD and EXPAND produce and what EXPAND and
 * SAVE consume. Each step records a PlaylistStatus in a field and in shared preferences, which the
 * static helpers read, and reports its outcome as a local broadcast. CANCEL is handled in
 * onStartCommand on the main thread.
 */
package com.mivorio.dev842139.app1073056;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio625505_PlaylistManager extends IntentService {
    /**
     * Shared by every instance in the process and kept after the service is destroyed; LOAD and
     * EXPAND replace it on success, while EXPAND and SAVE take their input from it.
     */
    private static Playlist lastPlaylist;
    private LocalBroadcastManager broadcaster;
    /**
     * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
     * them on the main thread. During a save, loader holds the saving loader, not a loading one.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Starts as UNKNOWN for each new instance; the persisted copy written by setStatus may still
     * hold a value left by an earlier instance.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL intent and not cleared in this instance; LOAD checks it after loading
     * and EXPAND checks it before building.
     */
    private volatile boolean cancelled;

    public Audio625505_PlaylistManager() {
        super("Audio625505_PlaylistManager");
    }

    /**
     * Common prefix of the action and broadcast strings below; the extra keys use a different
     * prefix without Audio625505.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev842139.app1073056.Audio625505.PlaylistManager.";
    }

    static void setLastPlaylist(Playlist playlist) {
        Audio625505_PlaylistManager.lastPlaylist = playlist;
    }

    static Playlist getLastPlaylist() {
        return Audio625505_PlaylistManager.lastPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every job reports its result through this in-process broadcaster, and onCreate runs
        // before any intent reaches onHandleIntent, so it is ready in time.
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Stop a running load, but let a save finish
        if (this.status != PlaylistStatus.SAVING && this.loader != null
                && (this.loader.isPending() || this.loader.isRunning())) {
            // Cancellation is requested by setting the loader's action field; savePlaylist puts
            // its saving loader in this same field, which is why the SAVING status is checked
            // first.
            this.loader.action = Playlist.PlaylistLoader.LoadAction.CANCEL;
        }

        // The expander is cancelled while it is pending or running.
        if (this.expander != null
                && (this.expander.isPending() || this.expander.isRunning()))
            this.expander.cancel();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags,
            int startId) {
        // onStartCommand runs on the main thread as each intent arrives, so a CANCEL reaches a
        // running job at once instead of waiting behind the jobs queued ahead of it.
        if ((intent != null)
                && ("com.mivorio.dev842139.app1073056.Audio625505.PlaylistManager.action.CANCEL"
                        .equals(intent.getAction()))) {
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.action = Playlist.PlaylistLoader.LoadAction.CANCEL;
            }

            if (this.expander != null) {
                this.expander.cancel();
            }

            stopSelf();
        }
        // Every intent, CANCEL included, is still handed to the superclass, which queues it for
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String action = intent.getAction();
        if ("com.mivorio.dev842139.app1073056.Audio625505.PlaylistManager.action.LOAD"
                .equals(action)) {
            // LOADING is persisted before any check, so isLoadingOrExpanding reports true from
            // here until a later status replaces it.
            setStatus(PlaylistStatus.LOADING);
            String fileName = intent
                    .getStringExtra("com.mivorio.dev842139.app1073056.PlaylistManager.extra.FILENAME");
            // Defaults to one day
            long maxAgeMillis = intent.getLongExtra(
                    "com.mivorio.dev842139.app1073056.PlaylistManager.extra.MAX_AGE_MILLISECS",
                    86400000L);
            // A missing or empty name ends the job with ERROR_LOADING; the error broadcast
            // includes the name only when it is non-null.
            if ((fileName == null) || ("".equals(fileName))) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                sendErrorBroadcast(fileName, null);
                return;
            }
            Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
            // Checked after loading because a CANCEL can arrive while load runs; any of the three
            // signals ends the job as CANCELLED_LOADING even if a playlist was read, and a
            // cancelled builder left from an earlier EXPAND in this instance also counts.
            if ((this.cancelled)
                    || ((this.loader != null) && (this.loader.isCancelled()))
                    || ((this.expander != null) && (this.expander.isCancelled()))) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                sendErrorBroadcast(fileName, null);
                return;
            }
            if (playlist != null) {
                Intent broadcast = new Intent();
                broadcast
                        .setAction("com.mivorio.dev842139.app1073056.Audio625505.PlaylistManager.broadcast.PLAYLIST_LOADED");
                broadcast
                        .addCategory(Intent.CATEGORY_DEFAULT);
                // Stored before sending, so receivers of PLAYLIST_LOADED can read the playlist
                // through getLastPlaylist.
                lastPlaylist = playlist;
                broadcast
                        .putExtra(
                                "com.mivorio.dev842139.app1073056.PlaylistManager.extra.FILENAME",
                                fileName);
                broadcast
                        .putExtra(
                                "com.mivorio.dev842139.app1073056.PlaylistManager.extra.PLAYLIST_ID",
                                playlist.id);
                this.broadcaster.sendBroadcast(broadcast);
                return;
            }
            // Reached when loadPlaylist returned null without a cancel; the STATUS extra tells
            // receivers why, for example STALE, NOT_FOUND or ERROR_LOADING.
            Intent broadcast = new Intent();
            broadcast
                    .setAction("com.mivorio.dev842139.app1073056.Audio625505.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            broadcast
                    .addCategory(Intent.CATEGORY_DEFAULT);
            broadcast
                    .putExtra(
                            "com.mivorio.dev842139.app1073056.PlaylistManager.extra.STATUS",
                            this.status.name());
            broadcast
                    .putExtra(
                            "com.mivorio.dev842139.app1073056.PlaylistManager.extra.FILENAME",
                            fileName);
            this.broadcaster.sendBroadcast(broadcast);
            return;
        }
        if ("com.mivorio.dev842139.app1073056.Audio625505.PlaylistManager.action.EXPAND"
                .equals(action)) {
            this.setStatus(PlaylistStatus.EXPANDING);
            // EXPAND works on the playlist left by an earlier LOAD, EXPAND or setLastPlaylist;
            // with none, it fails before reading any extras.
            Playlist source = lastPlaylist;
            if (source == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                sendErrorBroadcast(null, null);
                return;
            }
            String playlistId = source.id;
            // Each missing id extra defaults to 0, which Resources.getStringArray rejects by
            // throwing NotFoundException, so all four ids must be supplied.
            int filesResId = intent
                    .getIntExtra(
                            "com.mivorio.dev842139.app1073056.PlaylistManager.extra.FILES_RES_ID",
                            0);
            int titlesResId = intent
                    .getIntExtra(
                            "com.mivorio.dev842139.app1073056.PlaylistManager.extra.TITLES_RES_ID",
                            0);
            int descriptionsResId = intent
                    .getIntExtra(
                            "com.mivorio.dev842139.app1073056.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                            0);
            int trackTypesResId = intent
                    .getIntExtra(
                            "com.mivorio.dev842139.app1073056.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                            0);
            String fileName = intent
                    .getStringExtra("com.mivorio.dev842139.app1073056.PlaylistManager.extra.FILENAME");
            // Saving needs the flag set and a name other than the empty string; a null name passes
            // this test and is then rejected by savePlaylist with ERROR_SAVING.
            boolean saveAfterExpanding = !"".equals(fileName)
                    && intent
                            .getBooleanExtra(
                                    "com.mivorio.dev842139.app1073056.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                                    false);
            Playlist expanded = null;
            // A CANCEL that arrived earlier stops the job before any resources are read.
            if (this.cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                sendErrorBroadcast(null, source.id);
                return;
            } else if (source != null) {
                Resources resources = getResources();
                if (resources != null) {
                    // Kept in the field so onStartCommand and onDestroy can cancel the build from
                    // the main thread while it runs.
                    this.expander = new Playlist.PlaylistBuilder(source.id,
                            source.name);
                    if (this.expander != null) {
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);
                        Playlist.PlaylistBuilder builder = this.expander;
                        // Id and name went to the constructor above; these four metadata fields
                        // are copied from the source as well.
                        builder.description = source.description;
                        builder.author = source.author;
                        builder.imageUrl = source.imageUrl;
                        builder.link = source.link;
                        expanded = builder.addTracks(files, titles,
                                descriptions, trackTypes).build();
                    }
                }
            }
            // A build cancelled from the main thread ends as CANCELLED_EXPANDING, whether or not
            // build returned a playlist.
            if (this.expander != null && this.expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                sendErrorBroadcast(null, playlistId);
                return;
            }
            if (expanded != null) {
                // AudioService is told first, then lastPlaylist is replaced before the broadcast,
                // so a later SAVE writes the expanded playlist.
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(expanded);
                Intent broadcast = new Intent();
                broadcast
                        .setAction("com.mivorio.dev842139.app1073056.Audio625505.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                broadcast
                        .addCategory(Intent.CATEGORY_DEFAULT);
                lastPlaylist = expanded;
                broadcast
                        .putExtra(
                                "com.mivorio.dev842139.app1073056.PlaylistManager.extra.PLAYLIST_ID",
                                expanded.id);
                this.broadcaster.sendBroadcast(broadcast);
                if (saveAfterExpanding) {
                    // savePlaylist overwrites the status with SAVING and then SAVED or
                    // ERROR_SAVING, so the persisted state no longer reads EXPANDED.
                    savePlaylist(expanded, fileName);
                    return;
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                sendErrorBroadcast(null, playlistId);
            }
            return;
        }
        if ("com.mivorio.dev842139.app1073056.Audio625505.PlaylistManager.action.SAVE"
                .equals(action)) {
            // Saves whatever lastPlaylist holds at this moment; a null playlist or a null or empty
            // name ends in ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            Playlist playlist = lastPlaylist;
            String fileName = intent
                    .getStringExtra("com.mivorio.dev842139.app1073056.PlaylistManager.extra.FILENAME");
            savePlaylist(playlist, fileName);
            return;
        }
        "com.mivorio.dev842139.app1073056.Audio625505.PlaylistManager.action.CANCEL"
                .equals(action);
    }

    /**
     * Returns the playlist only when the load succeeds and the file is fresh, else null. The time
     * is taken before load, so read time does not count toward the age. Example: maxAgeMillis
     * 86400000 and a file modified 90000000 ms before now give age 90000000, above the limit, so
     * the status becomes STALE and null is returned. A maxAgeMillis of 0, as createLoadIntent
     * passes, skips the age check entirely.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
            try {
                long now = System.currentTimeMillis();
                this.loader.load(this, fileName);
                if ((this.loader.isCancelled()) || (this.loader.hasFailed())) {
                    return null;
                }
                long age = now - this.loader.lastModified;
                // A negative age means lastModified lies after the start time, and that is treated
                // as stale too.
                if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis))) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                Playlist playlist = this.loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
                return playlist;
            } catch (FileNotFoundException e) {
                // A missing file is reported as NOT_FOUND, separate from other read errors, which
                // become ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
                return null;
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
            return null;
        }
        return null;
    }

    /**
     * Wraps the playlist in a new loader and stores it in the loader field, where the SAVING
     * status keeps onDestroy from cancelling it.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if ((playlist == null) || (fileName == null) || ("".equals(fileName))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(fileName, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        this.loader = new Playlist.PlaylistLoader(playlist);
        if (this.loader == null) {
            return;
        }
        try {
            this.loader.save(this, fileName);
            setStatus(PlaylistStatus.SAVED);
            sendSavedBroadcast(fileName);
            return;
        } catch (IOException e) {
            e.printStackTrace();
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        sendErrorBroadcast(fileName, null);
    }

    /**
     * Keeps the field and the persisted copy in step; commit writes synchronously, so the static
     * readers see the new value once this returns.
     */
    private void setStatus(PlaylistStatus newStatus) {
        this.status = newStatus;
        storeStatus("STATUS", newStatus);
    }

    private void storeStatus(String key, PlaylistStatus status) {
        SharedPreferences preferences = getSharedPreferences(
                "com.mivorio.dev842139.app1073056.Audio625505.PlaylistManager",
                Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Reads the value persisted by setStatus, which may come from a service instance that has
     * since ended; with no stored value it returns UNKNOWN, and valueOf throws if the stored text
     * is not a PlaylistStatus name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(
                "com.mivorio.dev842139.app1073056.Audio625505.PlaylistManager",
                Context.MODE_PRIVATE);
        if ((preferences != null) && (preferences.contains("STATUS"))) {
            status = PlaylistStatus.valueOf(preferences.getString(
                    "STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * These helpers read the persisted status, so any context can query them, not only the running
     * service.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus currentStatus = readStatus(context);
        return (currentStatus == PlaylistStatus.LOADING)
                || (currentStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus currentStatus = readStatus(context);
        return (currentStatus == PlaylistStatus.SAVING)
                || (currentStatus == PlaylistStatus.EXPANDING);
    }

    /**
     * Builds a LOAD request with MAX_AGE_MILLISECS set to 0, which turns off the age check in
     * loadPlaylist, so a saved file is accepted however old it is.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(
                "com.mivorio.dev842139.app1073056.Audio625505.PlaylistManager.action.LOAD",
                null, context, Audio625505_PlaylistManager.class);
        intent.putExtra(
                "com.mivorio.dev842139.app1073056.PlaylistManager.extra.FILENAME",
                fileName);
        intent
                .putExtra(
                        "com.mivorio.dev842139.app1073056.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        0L);
        return intent;
    }

    private void sendSavedBroadcast(String fileName) {
        Intent intent = new Intent();
        intent
                .setAction("com.mivorio.dev842139.app1073056.Audio625505.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent
                .addCategory(Intent.CATEGORY_DEFAULT);
        intent
                .putExtra(
                        "com.mivorio.dev842139.app1073056.PlaylistManager.extra.FILENAME",
                        fileName);
        this.broadcaster.sendBroadcast(intent);
    }

    /**
     * Every failure and cancellation is reported here; callers set status first because its name
     * goes into the STATUS extra, and file name and playlist id are added only when non-null.
     */
    private void sendErrorBroadcast(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent
                .setAction("com.mivorio.dev842139.app1073056.Audio625505.PlaylistManager.broadcast.ERROR");
        intent
                .addCategory(Intent.CATEGORY_DEFAULT);
        intent
                .putExtra(
                        "com.mivorio.dev842139.app1073056.PlaylistManager.extra.STATUS",
                        this.status.name());
        if (fileName != null) {
            intent
                    .putExtra(
                            "com.mivorio.dev842139.app1073056.PlaylistManager.extra.FILENAME",
                            fileName);
        }
        if (playlistId != null) {
            intent
                    .putExtra(
                            "com.mivorio.dev842139.app1073056.PlaylistManager.extra.PLAYLIST_ID",
                            playlistId);
        }
        this.broadcaster.sendBroadcast(intent);
    }
}
