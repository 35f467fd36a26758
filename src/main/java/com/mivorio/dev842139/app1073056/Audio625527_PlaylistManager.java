/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. Each step records a PlaylistStatus both in a
 * volatile field and in SharedPreferences, so the static helpers can read the last status from
 * other components without a service instance. The static currentPlaylist links the operations: a
 * successful load or expansion stores it, and a later expand uses it as the source while a save
 * writes it out. A cancel request is handled on the main thread in onStartCommand and sets flags
 * that the worker checks between steps.
 */
package com.mivorio.dev842139.app1073056;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev842139.app1073056.Playlist.PlaylistBuilder;
import com.mivorio.dev842139.app1073056.Playlist.PlaylistLoader;
import com.mivorio.dev842139.app1073056.Playlist.PlaylistLoader.LoadAction;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio625527_PlaylistManager extends IntentService {

    /**
     * Preferences file holding the persisted status; setStatus writes it and readStatus reads it.
     */
    private static final String PREFS_NAME = "com.mivorio.dev842139.app1073056.Audio625527.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";
    private static final String LOAD_ACTION = "com.mivorio.dev842139.app1073056.Audio625527.PlaylistManager.action.LOAD";
    private static final String EXPAND_ACTION = "com.mivorio.dev842139.app1073056.Audio625527.PlaylistManager.action.EXPAND";
    private static final String CANCEL_ACTION = "com.mivorio.dev842139.app1073056.Audio625527.PlaylistManager.action.CANCEL";
    private static final String SAVE_ACTION = "com.mivorio.dev842139.app1073056.Audio625527.PlaylistManager.action.SAVE";
    private static final String FILENAME_EXTRA = "com.mivorio.dev842139.app1073056.PlaylistManager.extra.FILENAME";
    private static final String PLAYLIST_ID_EXTRA = "com.mivorio.dev842139.app1073056.PlaylistManager.extra.PLAYLIST_ID";
    private static final String STATUS_EXTRA = "com.mivorio.dev842139.app1073056.PlaylistManager.extra.STATUS";
    private static final String PLAYLIST_LOADED_BROADCAST = "com.mivorio.dev842139.app1073056.Audio625527.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED_BROADCAST = "com.mivorio.dev842139.app1073056.Audio625527.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String FILES_RES_ID_EXTRA = "com.mivorio.dev842139.app1073056.PlaylistManager.extra.FILES_RES_ID";
    private static final String TITLES_RES_ID_EXTRA = "com.mivorio.dev842139.app1073056.PlaylistManager.extra.TITLES_RES_ID";
    private static final String DESCRIPTIONS_RES_ID_EXTRA = "com.mivorio.dev842139.app1073056.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String TRACK_TYPES_RES_ID_EXTRA = "com.mivorio.dev842139.app1073056.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String MAX_AGE_MS_EXTRA = "com.mivorio.dev842139.app1073056.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String SAVE_AFTER_EXPAND_EXTRA = "com.mivorio.dev842139.app1073056.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String PLAYLIST_SAVED_BROADCAST = "com.mivorio.dev842139.app1073056.Audio625527.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String PLAYLIST_EXPANDED_BROADCAST = "com.mivorio.dev842139.app1073056.Audio625527.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ERROR_BROADCAST = "com.mivorio.dev842139.app1073056.Audio625527.PlaylistManager.broadcast.ERROR";

    /**
     * Volatile because onStartCommand and onDestroy read it on the main thread while
     * onHandleIntent writes it on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Each load or save replaces this with a new loader; the main thread cancels through whatever
     * it holds at that moment.
     */
    private volatile PlaylistLoader playlistLoader;
    /**
     * Set at each expansion so that a cancel request or onDestroy can reach a build that is in
     * progress.
     */
    private volatile PlaylistBuilder playlistBuilder;
    /**
     * Set only by a CANCEL request; checked after a load finishes and before an expansion starts.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcasts;

    /**
     * Static, so it outlives a single service instance; load and expand write it, and expand and
     * save read it.
     */
    private static Playlist currentPlaylist;

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    public Audio625527_PlaylistManager() {
        super("Audio625527_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcasts = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is left alone while SAVING, because savePlaylist also runs through
        // playlistLoader and a save in progress should not have its action set to CANCEL.
        if (status != PlaylistStatus.SAVING
                && playlistLoader != null
                && (playlistLoader.isPending() || playlistLoader.isRunning()))
            playlistLoader.action = LoadAction.CANCEL;
        if (playlistBuilder != null
                && (playlistBuilder.isPending() || playlistBuilder.isRunning()))
            playlistBuilder.cancel();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Handled here rather than in onHandleIntent, because queued intents run one at a time and
        // a cancel would otherwise wait until the current work finished.
        if (intent != null && CANCEL_ACTION.equals(intent.getAction())) {
            cancelled = true;

            if (playlistLoader != null) {
                playlistLoader.action = LoadAction.CANCEL;
            }
            if (playlistBuilder != null) {
                playlistBuilder.cancel();
            }

            stopSelf();
        }
        // The cancel intent is still queued, but no branch in onHandleIntent matches
        // CANCEL_ACTION, so it does nothing there.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (LOAD_ACTION.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(FILENAME_EXTRA);
                // With no extra, the limit is 86,400,000 ms (24 hours); createLoadIntent always
                // passes 0, which turns off the age check in loadPlaylist.
                final long maxAgeMillisecs = intent.getLongExtra(MAX_AGE_MS_EXTRA, 86400000L);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                    // A loaded playlist is dropped if any cancellation happened meanwhile: the
                    // service flag, the loader, or a builder left from an earlier expansion.
                    if (!cancelled
                            && (playlistLoader == null || !playlistLoader.isCancelled())
                            && (playlistBuilder == null || !playlistBuilder.isCancelled())) {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent broadcast = new Intent();
                                broadcast.setAction(PLAYLIST_LOADED_BROADCAST);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // Stored before sending, so receivers that call getCurrentPlaylist
                                // see the new playlist.
                                currentPlaylist = playlist;
                                broadcast.putExtra(FILENAME_EXTRA, filename);
                                broadcast.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
                                broadcasts.sendBroadcast(broadcast);
                            }
                        } else {
                            // Here the status comes from loadPlaylist: STALE, NOT_FOUND or
                            // ERROR_LOADING, or still LOADING if the loader reported failure
                            // without throwing.
                            Intent broadcast = new Intent();
                            broadcast.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra(STATUS_EXTRA, status.name());
                            broadcast.putExtra(FILENAME_EXTRA, filename);
                            broadcasts.sendBroadcast(broadcast);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (EXPAND_ACTION.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                String playlistSourceId = null;
                // Taken as a local copy so that a setCurrentPlaylist call from another thread
                // cannot change the source partway through the expansion.
                final Playlist sourcePlaylist = currentPlaylist;
                if (sourcePlaylist != null) {
                    playlistSourceId = sourcePlaylist.id;
                    // A missing resource id extra reads as 0.
                    final int filesResId = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
                    final int titlesResId = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
                    final int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
                    final int typesResId = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
                    final String filename = intent.getStringExtra(FILENAME_EXTRA);
                    // Saving needs both the flag and a filename that is not empty; a null filename
                    // passes this test, but savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename)
                            && intent.getBooleanExtra(SAVE_AFTER_EXPAND_EXTRA, false);

                    // A cancel that arrived before the build starts ends the request with no
                    // builder created, and the error reports the source playlist id.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        return;
                    } else if (sourcePlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            playlistBuilder = new PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.name);
                            if (playlistBuilder != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] types = resources.getStringArray(typesResId);
                                // The expanded playlist keeps the same metadata as the playlist it
                                // was built from.
                                playlistBuilder.description = sourcePlaylist.description;
                                playlistBuilder.author = sourcePlaylist.author;
                                playlistBuilder.imageUrl = sourcePlaylist.imageUrl;
                                playlistBuilder.link = sourcePlaylist.link;
                                playlist = playlistBuilder.addTracks(files, titles, descriptions, types)
                                        .build();
                            }
                        }
                    }
                    // Cancellation is checked before the result, so a playlist returned by a
                    // cancelled build is never published.
                    if (playlistBuilder != null && playlistBuilder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistSourceId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService receives the expanded playlist, which is published below.
                        AudioService.onPlaylistExpanded(playlist);

                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(PLAYLIST_EXPANDED_BROADCAST);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces its source, so a later SAVE request
                            // writes the expanded version.
                            currentPlaylist = playlist;
                            broadcast.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
                            broadcasts.sendBroadcast(broadcast);
                        }
                        // Runs on the same worker thread right away, moving the status on to
                        // SAVING and then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistSourceId);
                    }
                } else {
                    // There is no current playlist to expand, so the error carries neither a
                    // filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (SAVE_ACTION.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(FILENAME_EXTRA);
                // Saves whatever currentPlaylist holds now; if it is null, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            }
        }
    }

    /**
     * Returns a playlist only when the load was neither cancelled nor failed and the file is fresh
     * enough. For example, with maxAgeMillisecs 86,400,000 and a file modified 172,800,000 ms
     * before the request, age exceeds the limit, so the status becomes STALE and the method
     * returns null.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist result = null;

        playlistLoader = new PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // The time is taken before loading, so the age is measured from when the request
                // started.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    long age = now - playlistLoader.lastModified;
                    // A negative age, meaning the file's time is after the request time, is also
                    // treated as stale; with a limit of 0 or less, every file counts as fresh.
                    if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        result = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // AudioService is told about every fresh load, even one that
                        // onHandleIntent then drops because of cancellation.
                        AudioService.onPlaylistLoaded(result);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Success returns early after the SAVED broadcast. A null playlist, a null or empty filename,
     * or an IOException each fall through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Because the status is already SAVING, onDestroy will not cancel this loader.
            playlistLoader = new PlaylistLoader(playlist);
            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The field feeds the status extra in broadcasts, and the stored copy serves the static read
     * helpers.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(STATUS_KEY, status);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit() writes synchronously, so the status is on disk before the broadcast
                // that follows it.
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN if no status has ever been written; valueOf throws IllegalArgumentException
     * if the stored string does not name a constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS_KEY)) {
            result = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    /**
     * These checks use only the persisted status, so they report the last value written, even
     * after the service has stopped.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Intent for a LOAD request with no age limit, because a max age of 0 skips the staleness
     * check.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent result = new Intent(LOAD_ACTION, null, context, Audio625527_PlaylistManager.class);
        result.putExtra(FILENAME_EXTRA, filename);
        result.putExtra(MAX_AGE_MS_EXTRA, 0L); // No age limit

        return result;
    }

    private void broadcastSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(PLAYLIST_SAVED_BROADCAST);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(FILENAME_EXTRA, filename);
        broadcasts.sendBroadcast(broadcast);
    }

    /**
     * The status extra is read from the field, so each caller calls setStatus first; the filename
     * and id extras are added only when they are not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(ERROR_BROADCAST);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(STATUS_EXTRA, status.name());
        if (filename != null) {
            broadcast.putExtra(FILENAME_EXTRA, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(PLAYLIST_ID_EXTRA, playlistId);
        }
        broadcasts.sendBroadcast(broadcast);
    }

    /**
     * Matches the start of every action and broadcast name in this class, though not the extra
     * keys, which use a different prefix.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev842139.app1073056.Audio625527.PlaylistManager.";
    }
}
