/*
 * Keeps the app's audio download cache in memory as a current AudioCacheMap tied to a cache file
 * name. Downloads, saves, loads and cross-file updates are handed to the FileDownloader,
 * AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater services, and their outcomes come back
 * as local broadcasts caught by four inner receivers. Callers reach the service through start
 * intents handled in onStartCommand or through public methods on the bound instance, and it
 * reports outcomes to the app as its own local broadcasts. Several pieces of state are shared
 * across these paths: savingFileName and loadingFileName stop a second save or load of the same
 * name, pendingUrls and activeDownloads decide when foreground mode ends, and lastChangeTime
 * against lastSaveTime decides whether a save is needed. Each download is stamped with the cache
 * file name that was current when it started, so a late result is either applied to the current
 * map or forwarded to the updater for its own file.
 */
package com.mivorio.dev842139.app1073056;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;
import android.view.ContextMenu;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Service that manages the audio download cache and broadcasts changes of its state.
 */
public class AudioCacheService extends Service implements CacheServiceConnectionHelper {
    /**
     * Start actions that onStartCommand compares with the intent's action; names travel in
     * EXTRA_AUDIO_CACHE_NAME and URIs in EXTRA_FROM_URI.
     */
    private static final String ACTION_SET_CURRENT_CACHE = "com.mivorio.dev842139.app1073056.AudioCache.action.START";
    private static final String ACTION_SAVE_CACHE = "com.mivorio.dev842139.app1073056.AudioCache.action.SAVE_CACHE";
    private static final String ACTION_LOAD_CACHE = "com.mivorio.dev842139.app1073056.AudioCache.action.LOAD_CACHE";
    private static final String ACTION_DELETE_CACHE = "com.mivorio.dev842139.app1073056.AudioCache.action.DELETE";
    private static final String ACTION_SET_ITEM = "com.mivorio.dev842139.app1073056.AudioCache.action.SET_ITEM";
    private static final String ACTION_CACHE_DOWNLOAD = "com.mivorio.dev842139.app1073056.AudioCache.action.DOWNLOAD";

    private static final String EXTRA_AUDIO_CACHE_NAME = "com.mivorio.dev842139.app1073056.extra.FILENAME";
    private static final String EXTRA_FROM_URI = "com.mivorio.dev842139.app1073056.extra.FROM_URI";
    private static final String EXTRA_OVER_WRITE = "com.mivorio.dev842139.app1073056.extra.OVERWRITE";
    private static final String EXTRA_AUTOPLAY = "com.mivorio.dev842139.app1073056.extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = "com.mivorio.dev842139.app1073056.extra.AUTOPLAY_INTENT";

    private static final String EXTRA_ONLY_IF_CHANGED = "com.mivorio.dev842139.app1073056.extra.ONLY_IF_CHANGED";

    /**
     * Broadcasts this service sends to the app, each built with CATEGORY_DEFAULT and sent through
     * LocalBroadcastManager, so only receivers registered with it in this process get them.
     */
    private static final String BROADCAST_PREFIX = "com.mivorio.dev842139.app1073056.AudioCache.broadcast.";
    public static final String BROADCAST_DOWNLOADED = BROADCAST_PREFIX + "DOWNLOADED";
    public static final String BROADCAST_DOWNLOADING = BROADCAST_PREFIX + "DOWNLOADING";
    public static final String BROADCAST_ALREADY_IN_CACHE = BROADCAST_PREFIX + "ALREADY_IN_CACHE";
    public static final String BROADCAST_LOADED = BROADCAST_PREFIX + "LOADED";
    public static final String BROADCAST_SAVED = BROADCAST_PREFIX + "SAVED";
    public static final String BROADCAST_DELETED = BROADCAST_PREFIX + "DELETED";
    public static final String BROADCAST_CANCELLED = BROADCAST_PREFIX + "CANCELLED";
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    public static final String BROADCAST_STATUS_CHANGE = BROADCAST_PREFIX + "STATUS_CHANGE";

    /**
     * Extras read by receivers of those broadcasts: DOWNLOADED, DOWNLOADING, ALREADY_IN_CACHE and
     * DELETED carry EXTRA_FROM_URI and EXTRA_TO_PATH, while STATUS_CHANGE carries EXTRA_STATUS as
     * the enum name and EXTRA_FILE as the URI.
     */
    public static final String EXTRA_TO_PATH = "com.mivorio.dev842139.app1073056.extra.TO_PATH";
    public static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev842139.app1073056.extra.ERROR_MESSAGE";
    public static final String EXTRA_AUDIO_CACHE_FILENAME = "com.mivorio.dev842139.app1073056.extra.AUDIO_CACHE_FILENAME";
    public static final String EXTRA_STATUS = "com.mivorio.dev842139.app1073056.extra.STATUS";
    public static final String EXTRA_FILE = "com.mivorio.dev842139.app1073056.extra.FILE";
    private static final String EXTRA_MERGE_AND_DELETE = "com.mivorio.dev842139.app1073056.extra.MERGE_AND_DELETE";
    private static final String EXTRA_TIMESTAMP = "com.mivorio.dev842139.app1073056.extra.TIMESTAMP";
    private static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev842139.app1073056.extra.ACCEPT_HEADER";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev842139.app1073056.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_KEY = "com.mivorio.dev842139.app1073056.extra.KEY";
    private static final String EXTRA_PATH = "com.mivorio.dev842139.app1073056.extra.PATH";
    private static final String EXTRA_PROGRESS_BYTES = "com.mivorio.dev842139.app1073056.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = "com.mivorio.dev842139.app1073056.extra.TOTAL_BYTES";
    /**
     * SharedPreferences file that holds the marks written by markNotFound.
     */
    private static final String PREFS_NAME = "AudioCacheService";

    /**
     * FileDownloader's cancel action and the results FileDownloaderReceiver listens for; the
     * receivers here fire only for broadcasts whose action equals these strings exactly, as with
     * the saver, loader and updater names below.
     */
    private static final String DOWNLOADER_ACTION_CANCEL = "com.mivorio.dev842139.app1073056.FileDownloader.action.CANCEL";
    private static final String DOWNLOADER_BROADCAST_DOWNLOADED = "com.mivorio.dev842139.app1073056.FileDownloader.broadcast.DOWNLOADED";
    private static final String DOWNLOADER_BROADCAST_DOWNLOADING = "com.mivorio.dev842139.app1073056.FileDownloader.broadcast.DOWNLOADING";
    private static final String DOWNLOADER_BROADCAST_PROGRESS = "com.mivorio.dev842139.app1073056.FileDownloader.broadcast.PROGRESS";
    private static final String DOWNLOADER_BROADCAST_CANCELLED = "com.mivorio.dev842139.app1073056.FileDownloader.broadcast.CANCELLED";
    private static final String DOWNLOADER_BROADCAST_ERROR = "com.mivorio.dev842139.app1073056.FileDownloader.broadcast.ERROR";

    /**
     * Result broadcasts of AudioCacheSaver, matched in AudioCacheSaverReceiver against
     * savingFileName.
     */
    private static final String SAVER_BROADCAST_SAVED = "com.mivorio.dev842139.app1073056.AudioCacheSaver.broadcast.SAVED";
    private static final String SAVER_BROADCAST_CANCELLED = "com.mivorio.dev842139.app1073056.AudioCacheSaver.broadcast.CANCELLED";
    private static final String SAVER_BROADCAST_ERROR = "com.mivorio.dev842139.app1073056.AudioCacheSaver.broadcast.ERROR";

    /**
     * Result broadcasts of AudioCacheLoader; each may carry EXTRA_MERGE_AND_DELETE to tell a
     * startMergeAndDelete load from a plain one.
     */
    private static final String LOADER_BROADCAST_LOADED = "com.mivorio.dev842139.app1073056.AudioCacheLoader.broadcast.LOADED";
    private static final String LOADER_BROADCAST_FILE_NOT_FOUND = "com.mivorio.dev842139.app1073056.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    private static final String LOADER_BROADCAST_CANCELLED = "com.mivorio.dev842139.app1073056.AudioCacheLoader.broadcast.CANCELLED";
    private static final String LOADER_BROADCAST_ERROR = "com.mivorio.dev842139.app1073056.AudioCacheLoader.broadcast.ERROR";

    /**
     * Request sent to AudioCacheUpdater for a download that belongs to another cache file, and its
     * results, handled in AudioCacheUpdaterReceiver.
     */
    private static final String UPDATER_ACTION_SET_DOWNLOADED = "com.mivorio.dev842139.app1073056.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String UPDATER_BROADCAST_SAVED = "com.mivorio.dev842139.app1073056.AudioCacheUpdater.broadcast.SAVED";
    private static final String UPDATER_BROADCAST_CANCELLED = "com.mivorio.dev842139.app1073056.AudioCacheUpdater.broadcast.CANCELLED";
    private static final String UPDATER_BROADCAST_ERROR = "com.mivorio.dev842139.app1073056.AudioCacheUpdater.broadcast.ERROR";

    /**
     * Registry of maps by cache file name. Being static, it outlives any one service instance, and
     * other classes can read it through findCacheMap. registerCacheMap creates it lazily as a
     * ConcurrentHashMap.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Name whose save is in flight, or empty when none; startSaving refuses a second save of the
     * same name and each saver result clears it. It stays null until onCreate, and equals() treats
     * null as matching no name.
     */
    private String savingFileName;
    /**
     * The same rule applies to the load in flight, used by startLoading and
     * AudioCacheLoaderReceiver.
     */
    private String loadingFileName;
    /**
     * Name of the cache file the current map belongs to. Empty means none has been chosen yet,
     * which makes setCurrentCache carry the current entries into the first file it picks.
     */
    private String currentFileName = "";
    /**
     * Dirty tracking for isDirty: statusListener, a finished load and a merge stamp
     * lastChangeTime, startSaving records saveStartTime, and a successful save copies
     * saveStartTime into lastSaveTime.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    private long saveStartTime;
    private StatusListener externalListener;
    /**
     * URLs with a download in flight, kept null rather than empty; every removal drops the set
     * back to null once it empties, and markPending recreates it.
     */
    private Set<String> pendingUrls;
    /**
     * Name of a load to start once the current save ends; each saver result starts and clears it,
     * and startLoading clears it when it starts that name.
     */
    private String queuedFileName = "";
    private NotificationManager notificationManager;
    LocalBroadcastManager localBroadcastManager;
    /**
     * Built once by getNotificationBuilder and reused for every download notification.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Downloads started through showDownloadNotification and not yet finished. When a finish drops
     * it to zero or below, it is reset to 0, pending changes are saved and foreground mode ends.
     */
    private int activeDownloads;

    /**
     * Handed to every map this class creates or adopts, so a deletion reported by the map becomes
     * a DELETED broadcast or an error broadcast carrying the path.
     */
    private AudioCacheMap.DeleteListener deleteCallback = new AudioCacheMap.DeleteListener() {

        @Override
        public void onFileDeleted(String fromUri, String path, boolean success) {
            if (success)
                broadcastDeleted(fromUri, path);
            else
                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
        }
    };

    /**
     * Built at construction so the service has a map before any file is chosen. deleteCallback is
     * declared above, so it is already set here, but statusListener is declared below and is
     * attached in onCreate.
     */
    private AudioCacheMap cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);

    /**
     * Handles AudioCacheSaver results; only a result naming savingFileName counts, so a result for
     * an earlier or unknown save is ignored.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (SAVER_BROADCAST_SAVED.equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_AUDIO_CACHE_NAME);
                if (fileName != null && fileName.equals(savingFileName)) {
                    // Changes made while the save ran are newer than its start, so they stay dirty.
                    lastSaveTime = saveStartTime;
                    broadcastSaved(fileName);
                    savingFileName = "";
                    // The saver is idle now, so a load queued behind the save can start; the name
                    // is cleared here as well as inside startLoading.
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        startLoading(queuedFileName);
                        queuedFileName = "";
                    }
                }
            } else if (SAVER_BROADCAST_CANCELLED.equals(action)) {
                // A cancelled or failed save leaves lastSaveTime as it was, so the cache stays
                // dirty and the next saveIfDirty tries again.
                String fileName = intent.getStringExtra(EXTRA_AUDIO_CACHE_NAME);
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastCancelled(fileName);
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        startLoading(queuedFileName);
                        queuedFileName = "";
                    }
                }
            } else if (SAVER_BROADCAST_ERROR.equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_AUDIO_CACHE_NAME);
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        startLoading(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader results for both plain loads and merge-and-delete loads, told apart
     * by EXTRA_MERGE_AND_DELETE.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (LOADER_BROADCAST_LOADED.equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_AUDIO_CACHE_NAME);
                if (fileName != null && fileName.length() > 0) {
                    boolean isMergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                    if (isMergeAndDelete) {
                        boolean fileFound = false;
                        // The current file is never merged into itself; startMergeAndDelete also
                        // refuses it, but the current name may have changed since that request.
                        if (fileName.length() > 0 && !fileName.equals(currentFileName)) {
                            // This works only if a map for this name is in the registry. If none
                            // is, nothing changes, the file is not deleted and no LOADED is sent.
                            AudioCacheMap map = findCacheMap(fileName);
                            if (map != null) {
                                if (map != null) {
                                    map.deleteListener = deleteCallback;
                                    map.statusListener = statusListener;
                                    // The current map's entries go into the loaded map, which then
                                    // becomes current and is registered under the current name,
                                    // not under the name it was loaded from.
                                    if ((map != cacheMap) && cacheMap != null) {
                                        map.merge(cacheMap);
                                    }
                                    cacheMap = map;
                                    registerCacheMap(currentFileName, cacheMap);
                                }
                                // getFileStreamPath resolves the name in the app's private files
                                // directory; the merged file is removed through FileDeleteTask and
                                // its result is not used.
                                File dataFile = getFileStreamPath(fileName);
                                final String path = dataFile.getAbsolutePath();
                                if (dataFile.exists()) {
                                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.Listener() {
                                        @Override
                                        public void onFinished(boolean success) {
                                            // nothing to do once the merged file is deleted
                                        }
                                    });
                                    deleteTask.execute(new String[]{path,});
                                }
                                // The mark makes startMergeAndDelete skip this name from now on,
                                // whatever later happens to the file.
                                markNotFound(AudioCacheService.this, fileName);
                                if (fileName.length() > 0 && cacheMaps != null) {
                                    // After this, the merged map is reachable in the registry only
                                    // under the current name.
                                    cacheMaps.remove(fileName);
                                }
                                fileFound = true;
                            }
                        }
                        if (fileFound) {
                            // Stamping the change makes isDirty true, so the next saveIfDirty
                            // writes the merged entries into the current file.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    } else {
                        // A plain load takes effect only if its name is still current; a load that
                        // finishes after setCurrentCache has moved on changes nothing.
                        if (fileName.equals(currentFileName)) {
                            // loadingFileName still equals fileName here. So if activateCache
                            // finds no registered map, its startLoading call is refused and no
                            // second load starts; the name is cleared only below.
                            activateCache(fileName, true);
                            if (fileName.equals(queuedFileName))
                                queuedFileName = "";
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                        // A load of a name that is no longer current ends here too.
                        if (fileName.equals(loadingFileName))
                            loadingFileName = "";
                    }
                }
            } else if (LOADER_BROADCAST_CANCELLED.equals(action)) {
                // Cancels and plain errors count only for the load in flight; they clear it
                // without touching the map.
                String fileName = intent.getStringExtra(EXTRA_AUDIO_CACHE_NAME);
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
            } else if (LOADER_BROADCAST_FILE_NOT_FOUND.equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_AUDIO_CACHE_NAME);
                boolean isMergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                // For a merge-and-delete load, a missing file is remembered so startMergeAndDelete
                // will not ask for it again; a null name is ignored by markNotFound.
                if (isMergeAndDelete) {
                    markNotFound(AudioCacheService.this, fileName);
                } else {
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            } else if (LOADER_BROADCAST_ERROR.equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_AUDIO_CACHE_NAME);
                boolean isMergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                // Errors of merge-and-delete loads are dropped without a mark, so a later
                // startMergeAndDelete for that name runs again.
                if (!isMergeAndDelete) {
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles the results of UPDATER_ACTION_SET_DOWNLOADED requests that FileDownloaderReceiver
     * sends for downloads belonging to another cache file.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (UPDATER_BROADCAST_SAVED.equals(action)) {
                String url = intent.getStringExtra(EXTRA_KEY);
                if (url != null && url.length() > 0) {
                    String path = intent.getStringExtra(EXTRA_PATH);
                    boolean autoPlay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                    if (autoPlay) {
                        // Sent without fill-in extras; if its creator has cancelled it, the
                        // exception is swallowed and playback simply does not start.
                        PendingIntent pendingIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // The URL is still pending here only when FileDownloaderReceiver left it,
                    // which happens when the current map does not hold the URL. The download's
                    // slot in activeDownloads is then released here instead.
                    if (isPending(url)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(url);
                            if (pendingUrls.isEmpty())
                                pendingUrls = null;
                        }
                        broadcastDownloaded(url, path);
                        activeDownloads--;
                        // A count below zero is reset to 0. When the last download ends, changes
                        // are saved and stopForeground(true) also removes the download
                        // notification.
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfDirty();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(url, path);
                    }
                }
            } else if (UPDATER_BROADCAST_CANCELLED.equals(action)) {
                // Cancelled or failed updates send no broadcast of their own; they only release a
                // pending URL, as the saved branch does.
                String url = intent.getStringExtra(EXTRA_KEY);
                if (url != null && url.length() > 0) {
                    if (isPending(url)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(url);
                            if (pendingUrls.isEmpty())
                                pendingUrls = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfDirty();
                            stopForeground(true);
                        }
                    }
                }
            } else if (UPDATER_BROADCAST_ERROR.equals(action)) {
                String url = intent.getStringExtra(EXTRA_KEY);
                if (url != null && url.length() > 0) {
                    if (isPending(url)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(url);
                            if (pendingUrls.isEmpty())
                                pendingUrls = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfDirty();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Size argument for every AudioCacheMap this class constructs; being static, it can be called
     * from the field initializer before onCreate.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }

    /**
     * Attached to the current map. Stamping lastChangeTime on each call is what makes isDirty
     * true, and each change is also broadcast and passed to externalListener when one is set.
     */
    private StatusListener statusListener = new StatusListener() {

        @Override
        public void onStatusChanged(String fromUri, CacheItem.CacheState status) {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChange(fromUri, status);
            if (externalListener != null)
                externalListener.onStatusChanged(fromUri, status);
        }
    };

    /**
     * Runs once per instance before any start command is handled. It sets the shared cache
     * directory, creates the notification channel, attaches statusListener and registers the four
     * result receivers, which must be in place before any request goes out or its result is
     * missed.
     */
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // cacheDirectory is a static field, so this one value is shared by all AudioCacheMap
        // instances.
        AudioCacheMap.cacheDirectory = new File(getFilesDir(), "audio_cache").getPath();

        notificationManager = ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE));
        // Channels exist from API 26. The id "audio_cache" must equal the one
        // getNotificationBuilder uses; the channel is low importance, hidden on the lock screen,
        // and has no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                            getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Replaces a missing map or the shared AudioCacheMap.EMPTY instance with a fresh one, so
        // the listener below is never attached to that shared map.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
            cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);
        cacheMap.statusListener = statusListener;

        // Each receiver is registered only when its field is null; onDestroy unregisters it and
        // nulls the field.
        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(DOWNLOADER_BROADCAST_DOWNLOADED);
            intentFilter.addAction(DOWNLOADER_BROADCAST_DOWNLOADING);
            intentFilter.addAction(DOWNLOADER_BROADCAST_PROGRESS);
            intentFilter.addAction(DOWNLOADER_BROADCAST_CANCELLED);
            intentFilter.addAction(DOWNLOADER_BROADCAST_ERROR);
            // An intent matches only if the filter lists every category the intent carries, so
            // senders that add CATEGORY_DEFAULT still reach these receivers.
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
        }

        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(SAVER_BROADCAST_SAVED);
            intentFilter.addAction(SAVER_BROADCAST_CANCELLED);
            intentFilter.addAction(SAVER_BROADCAST_ERROR);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, intentFilter);
                // Starts with no save in flight, replacing the initial null.
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(LOADER_BROADCAST_LOADED);
            intentFilter.addAction(LOADER_BROADCAST_FILE_NOT_FOUND);
            intentFilter.addAction(LOADER_BROADCAST_CANCELLED);
            intentFilter.addAction(LOADER_BROADCAST_ERROR);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, intentFilter);
                loadingFileName = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(UPDATER_BROADCAST_SAVED);
            intentFilter.addAction(UPDATER_BROADCAST_CANCELLED);
            intentFilter.addAction(UPDATER_BROADCAST_ERROR);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
                localBroadcastManager.registerReceiver(updaterReceiver, intentFilter);
        }
    }

    /**
     * Turns start intents into calls on this instance; the work itself goes to other services, so
     * the call returns at once.
     */
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();
        if (action.equals(ACTION_SET_CURRENT_CACHE)) {
        } else if (action.equals(ACTION_SAVE_CACHE)) {
            String fileName = intent.getStringExtra(EXTRA_AUDIO_CACHE_NAME);
            // An empty or missing name falls back to the current file. If there is none either,
            // saveCache gets the empty name and startSaving ignores it.
            if ((fileName == null || fileName.length() == 0) && (currentFileName != null && currentFileName.length() > 0)) {
                fileName = currentFileName;
            }
            boolean onlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
            // With EXTRA_ONLY_IF_CHANGED set, an unchanged cache is not saved.
            if (!onlyIfChanged || isDirty())
                saveCache(fileName);
        } else if (action.equals(ACTION_LOAD_CACHE)) {
            String fileName = intent.getStringExtra(EXTRA_AUDIO_CACHE_NAME);
            if ((fileName == null || fileName.length() == 0) && (currentFileName != null && currentFileName.length() > 0)) {
                fileName = currentFileName;
            }
            // The same fallback applies here; a load of a name that is already loading is refused
            // by startLoading.
            startLoading(fileName);
        } else if (action.equals(ACTION_SET_ITEM)) {
        } else if (action.equals(ACTION_CACHE_DOWNLOAD)) {
            String fromUrl = intent.getStringExtra(EXTRA_FROM_URI);
            boolean overWrite = intent.getBooleanExtra(EXTRA_OVER_WRITE, false);
            boolean autoPlay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            PendingIntent autoPlayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
            // The return value is dropped, so callers learn the outcome only from broadcasts.
            enqueueDownload(fromUrl, overWrite, autoPlay, autoPlayIntent);
        } else if (action.equals(ACTION_DELETE_CACHE)) {
            String fromUrl = intent.getStringExtra(EXTRA_FROM_URI);
            deleteCache(fromUrl);
        }
        // START_NOT_STICKY: after a kill, the system does not recreate the service unless start
        // intents are still waiting.
        return START_NOT_STICKY;
    }

    /**
     * Each download started by enqueueDownload passes here once, so activeDownloads counts them.
     * Using the same id as the progress updates keeps a single notification for all downloads.
     */
    private void showDownloadNotification(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Saves the current map under the current name only when it has changed since the start of the
     * last completed save; with no current name, startSaving does nothing.
     */
    private void saveIfDirty() {
        if (isDirty()) {
            startSaving(currentFileName, cacheMap);
        }
    }

    private void saveCache(String fileName) {
        startSaving(fileName, cacheMap);
    }

    /**
     * Requires a non-empty name, a map, and no save of the same name already running. The map is
     * registered first, so findCacheMap returns it for that name while the save runs, and
     * saveStartTime is taken before the saver starts.
     */
    private void startSaving(String fileName, AudioCacheMap map) {
        if (fileName != null && fileName.length() > 0 && map != null && !fileName.equals(savingFileName)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            registerCacheMap(fileName, map);
            intent.putExtra(EXTRA_AUDIO_CACHE_NAME, fileName);
            savingFileName = fileName;
            saveStartTime = System.currentTimeMillis();
            // ContextCompat starts it as a foreground service from API 26 and as a plain service
            // before that.
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Starts AudioCacheLoader for a name unless that name is already loading; the result arrives
     * in AudioCacheLoaderReceiver, which applies it only if the name is still current.
     */
    void startLoading(String fileName) {
        if (fileName != null && fileName.length() > 0 && !fileName.equals(loadingFileName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra(EXTRA_AUDIO_CACHE_NAME, fileName);
            loadingFileName = fileName;
            startService(intent);
            if (fileName.equals(queuedFileName)) {
                queuedFileName = "";
            }
        }
    }

    /**
     * ConcurrentHashMap rejects null values, so a null map removes the entry instead, and an empty
     * or null name is ignored. Example: registerCacheMap("a", m) followed by registerCacheMap("a",
     * null) leaves no entry for "a".
     */
    public static void registerCacheMap(String fileName, AudioCacheMap map) {
        if (fileName != null && fileName.length() > 0) {
            if (cacheMaps == null)
                cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(fileName, map);
                } else {
                    cacheMaps.remove(fileName);
                }
            }
        }
    }

    /**
     * Returns null for an empty name, when nothing has been registered yet, or for a name with no
     * entry.
     */
    public static AudioCacheMap findCacheMap(String fileName) {
        if (fileName != null && fileName.length() > 0 && cacheMaps != null)
            return cacheMaps.get(fileName);
        return null;
    }

    /**
     * Asks AudioCacheLoader to load another cache file so its entries can be folded into the
     * current map and the file deleted. Names marked not found and the current name are skipped,
     * and loadingFileName is left unchanged.
     */
    public void startMergeAndDelete(String fileName) {
        if (fileName.length() > 0 && !isMarkedNotFound(this, fileName) && !fileName.equals(currentFileName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra(EXTRA_AUDIO_CACHE_NAME, fileName);
            intent.putExtra(EXTRA_MERGE_AND_DELETE, true);
            startService(intent);
        }
    }

    /**
     * startSaving registers the map as well, so it stays in the registry under its old name after
     * another file becomes current.
     */
    private void saveCurrentCache() {
        registerCacheMap(currentFileName, cacheMap);
        saveCache(currentFileName);
    }

    private void activateCache(String fileName, boolean merge) {
        // With no registered map, a fresh empty map (or, when merge is true, the previous map)
        // becomes current and the load merges it into the loaded one. A registered map is reused
        // and takes over both listeners; when merge is true, merge is called on it with the
        // previous map.
        AudioCacheMap map = findCacheMap(fileName);
        if (map == null) {
            if (!merge || cacheMap == null)
                cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);
            cacheMap.statusListener = statusListener;
            registerCacheMap(fileName, cacheMap);
            startLoading(fileName);
        } else {
            map.deleteListener = deleteCallback;
            map.statusListener = statusListener;
            if (merge && (cacheMap != null) && (map != cacheMap)) {
                map.merge(cacheMap);
            }
            cacheMap = map;
        }
        // Set last; a LOADED for this name arrives later on the main thread and is applied because
        // it now matches currentFileName.
        currentFileName = fileName;
    }

    /**
     * The same name does nothing. From no file, the current map carries its entries into the new
     * file; otherwise the current map is saved under its name first. Example: with current "a", a
     * call with "b" registers and saves "a", and if "b" has no entry, an empty map is registered
     * as "b" and loaded into. With no map at all, the new file is activated without a save or
     * merge.
     */
    public void setCurrentCache(String fileName) {
        if (fileName.length() > 0) {
            if (cacheMap != null) {
                if (fileName.equals(currentFileName))
                    return;
                if (currentFileName == null || currentFileName.length() <= 0) {
                    activateCache(fileName, true);
                    return;
                }
                saveCurrentCache();
            }
            activateCache(fileName, false);
        }
    }

    private boolean isDirty() {
        // The cache is dirty while the last status change is newer than the start of the last
        // completed save.
        // Both start at 0, so a new instance is clean.
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Adds a URL to the pending set, creating the set when it is null.
     */
    private void markPending(String url) {
        if (pendingUrls == null)
            pendingUrls = new ArraySet<>();
        pendingUrls.add(url);
    }

    /**
     * A null URL or an absent set both count as not pending.
     */
    boolean isPending(String url) {
        if (pendingUrls != null && url != null) {
            return pendingUrls.contains(url);
        } else {
            return false;
        }
    }

    /**
     * A plain download with no overwrite and no autoplay. True means the URL was already pending,
     * already cached, or a download was started.
     */
    public boolean requestDownload(String url) {
        return enqueueDownload(url, false, false, null);
    }

    /**
     * Created once and shared, so values set on it, such as the progress bar from an earlier
     * PROGRESS, stay in later builds until set again. Its channel id matches the channel created
     * in onCreate.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Returns true when the URL is already pending (no second download starts), already cached
     * with its file present, or newly started. It returns false when there is no map, the URI is
     * empty or caching is disabled.
     */
    public boolean enqueueDownload(String fromUri, boolean overWrite, boolean autoPlay, PendingIntent autoPlayIntent) {
        if (isPending(fromUri))
            return true;
        if (cacheMap == null || fromUri == null || fromUri.length() <= 0)
            return false;
        // A file recorded as downloaded but missing from disk falls through and is downloaded
        // again; overWrite only skips this shortcut.
        if (!overWrite && cacheMap.isDownloaded(fromUri)) {
            String path = cacheMap.getFilePath(fromUri);
            if (new File(path).exists()) {
                cacheMap.setStatus(fromUri, CacheItem.CacheState.READY);
                broadcastAlreadyInCache(fromUri, path);
                return true;
            }
        }
        if (CachePreferences.isCacheEnabled()) {
            // Foreground mode and the counter are entered only for a download started here; its
            // DOWNLOADED, CANCELLED or ERROR broadcast leaves them.
            showDownloadNotification(getNotificationBuilder().setContentText("").build());
            cacheMap.setStatus(fromUri, CacheItem.CacheState.QUEUED);
            // Creates the cache directory if needed before a path inside it is generated.
            new File(cacheMap.getCacheDirectory()).mkdirs();
            // The generated path is stored in the map and read back for the request, so the
            // downloader is given the path the map holds.
            String path = cacheMap.generateFilePath(fromUri);
            cacheMap.setFilePath(fromUri, path);
            Intent intent = new Intent(this, FileDownloader.class);
            intent.putExtra(EXTRA_FROM_URI, fromUri);
            intent.putExtra(EXTRA_TO_PATH, cacheMap.getFilePath(fromUri));
            // The downloader is asked for audio and given text/html as an unacceptable type;
            // EXTRA_OVER_WRITE is always false in the request.
            intent.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
            intent.putExtra(EXTRA_AUTOPLAY, autoPlay);
            // Stamps the request with the cache file current now; FileDownloaderReceiver compares
            // this name with currentFileName when results arrive.
            intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFileName);
            intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
            if (autoPlayIntent != null)
                intent.putExtra(EXTRA_AUTOPLAY_INTENT, autoPlayIntent);
            intent.putExtra(EXTRA_OVER_WRITE, false);
            ArrayList<String> unacceptableTypes = new ArrayList<>();
            unacceptableTypes.add("text/html");
            intent.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, unacceptableTypes);
            startService(intent);
            // Marked after startService. LocalBroadcastManager delivers results later on the main
            // thread, so no result can arrive before this line runs.
            markPending(fromUri);
            return true;
        }
        return false;
    }

    /**
     * Only a QUEUED or DOWNLOADING item is cancelled, through FileDownloader's cancel action; any
     * CANCELLED result is handled in FileDownloaderReceiver.
     */
    public void cancelDownload(String fromUri) {
        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            CacheItem.CacheState itemStatus = cacheMap.getStatus(fromUri);
            if (itemStatus == CacheItem.CacheState.QUEUED || itemStatus == CacheItem.CacheState.DOWNLOADING) {
                Intent intent = new Intent(DOWNLOADER_ACTION_CANCEL, null,
                        getApplicationContext(), FileDownloader.class);
                intent.putExtra(EXTRA_FROM_URI, fromUri);
                intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
                intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFileName);
                startService(intent);
            }
        }
    }

    /**
     * Returns true whenever the item was marked downloaded, even when its path is empty and
     * nothing is done, and false if caching is disabled or the item is not downloaded.
     */
    public boolean deleteCache(final String fromUri) {
        if (cacheMap != null && fromUri != null && fromUri.length() > 0 && CachePreferences.isCacheEnabled()) {
            final String path;
            if (cacheMap.isDownloaded(fromUri)) {
                path = cacheMap.getFilePath(fromUri);
                if (path != null && path.length() > 0) {
                    if (new File(path).exists()) {
                        // The callback reads the cacheMap field when the delete finishes, so it
                        // updates whichever map is current at that moment.
                        FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.Listener() {
                            @Override
                            public void onFinished(boolean success) {
                                if (success) {
                                    cacheMap.setDownloaded(fromUri, false);
                                    cacheMap.setStatus(fromUri, CacheItem.CacheState.READY);
                                    broadcastDeleted(fromUri, path);
                                } else {
                                    broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        });
                        deleteTask.execute(new String[]{path,});
                    } else {
                        // A file that is already gone is only unmarked; no DELETED broadcast is
                        // sent for it.
                        cacheMap.setDownloaded(fromUri, false);
                        cacheMap.setStatus(fromUri, CacheItem.CacheState.READY);
                    }
                }
                // True reports only that a delete applied; the file itself is removed later by the
                // task.
                return true;
            }
        }
        return false;
    }

    public String getCacheDirectory() {
        return cacheMap != null ? cacheMap.getCacheDirectory() : "";
    }

    public CacheItem getCacheItem(String fromUri) {
        return cacheMap != null ? cacheMap.getItem(fromUri) : CacheItem.empty();
    }

    public boolean containsItem(String key) {
        return cacheMap != null ? cacheMap.contains(key) : false;
    }

    public boolean isCached(String key) {
        return cacheMap != null ? cacheMap.isDownloaded(key) : false;
    }

    /**
     * Adds a row's cache actions (groups 11-19) to its context menu, each only where it applies.
     * current tells that the row is the track the player has now, playing that it plays it.
     * Each screen's onContextItemSelected switches on these group numbers.
     */
    public void addTrackMenuItems(ContextMenu menu, int index, AudioItem item, boolean current, boolean playing) {
        // state stays null for a URI that is not in the current map, which counts as not
        // downloading.
        final boolean live = item.type.isLiveStream();
        final boolean downloaded = isCached(item.uri);
        final boolean inCache = containsItem(item.uri);
        final CacheItem.CacheState state = inCache ? getCacheItem(item.uri).state : null;
        final boolean downloading = (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING);
        // Example: a remote, non-live track that is not current and not in the cache gets groups
        // 11, 12 and 15, and nothing else.
        if (item.isRemote() && !live && !downloaded && !downloading) {
            menu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
            menu.add(12, index, 0, R.string.audio_context_menu_download);
        }
        if (downloading) {
            menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
        }
        // Play-download and stream exclude each other, and neither is offered for the current
        // track.
        if (!current && downloaded) {
            menu.add(14, index, 0, R.string.audio_context_menu_play_download);
        } else if (!current && item.isRemote()) {
            menu.add(15, index, 0, R.string.audio_context_menu_stream);
        }
        if (current && playing) {
            menu.add(16, index, 0, R.string.audio_context_menu_pause);
        }
        if (current) {
            menu.add(17, index, 0, R.string.audio_context_menu_stop);
        }
        // Reset needs a non-live item that is either current or has an entry in the cache.
        if (!live && (current || inCache)) {
            menu.add(18, index, 0, R.string.audio_context_menu_reset);
        }
        if (downloaded) {
            menu.add(19, index, 0, R.string.audio_context_menu_delete_download);
        }
    }

    /**
     * These setters act on the current map and do nothing when there is none, as after onDestroy.
     */
    public void setDownloaded(String key, boolean downloaded) {
        if (cacheMap != null) {
            cacheMap.setDownloaded(key, downloaded);
        }
    }

    public void setProgress(String key, int progress) {
        if (cacheMap != null)
            cacheMap.setProgress(key, progress);
    }

    public void setStatus(String key, CacheItem.CacheState status) {
        if (cacheMap != null) {
            cacheMap.setStatus(key, status);
        }
    }

    public void setProgressStatus(String key, int progress, CacheItem.CacheState status) {
        if (cacheMap != null)
            cacheMap.setProgressAndStatus(key, progress, status);
    }

    /**
     * The getters fall back to empty values when there is no map.
     */
    public String getFilePath(String key) {
        return cacheMap != null ? cacheMap.getFilePath(key) : "";
    }

    public String getTempPath(String key) {
        return cacheMap != null ? cacheMap.getTempPath(key) : "";
    }

    /**
     * Receivers are unregistered first, so results still in flight no longer reach this instance.
     * Clearing savingFileName and loadingFileName lets the final saveIfDirty start even if a save
     * of the same name was running.
     */
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // The save is started, but its SAVED result is no longer received here.
        saveIfDirty();
        // The map may stay in the static registry after this instance is gone, so its listeners
        // are detached to keep it from calling back into a destroyed service.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Each bind gets a new ServiceBinder wrapping this instance.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioCacheService>(this);
    }

    /**
     * Returning true asks the system to call onRebind when clients bind again after all of them
     * have unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Handles FileDownloader results. matches says the download was requested while the same cache
     * file was current. Each branch acts when matches is true or the current map holds the URL and
     * otherwise ignores the result, except that DOWNLOADED still forwards it to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME);
            boolean matches = false;
            if (filename != null && filename.equals(currentFileName)) {
                matches = true;
            }
            if (DOWNLOADER_BROADCAST_DOWNLOADING.equals(action)) {
                String fromUrl = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUrl != null && fromUrl.length() > 0 && (matches || cacheMap.contains(fromUrl))) {
                    String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                    cacheMap.setStatus(fromUrl, CacheItem.CacheState.DOWNLOADING);
                    // A download that reaches this point becomes pending even if this instance did
                    // not start it, but activeDownloads is not raised, which is why finishes clamp
                    // the count at 0. Example: with a count of 0, DOWNLOADING then DOWNLOADED for
                    // such a URL makes wasPending true; the count goes to -1 and is reset to 0,
                    // then saveIfDirty and stopForeground run.
                    markPending(fromUrl);
                    broadcastDownloading(fromUrl, toPath);
                }
            } else if (DOWNLOADER_BROADCAST_DOWNLOADED.equals(action)) {
                String fromUrl = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUrl != null && fromUrl.length() > 0) {
                    if (matches || cacheMap.contains(fromUrl)) {
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        cacheMap.setDownloaded(fromUrl, true);
                        cacheMap.setStatus(fromUrl, CacheItem.CacheState.DOWNLOADED);
                        // A download forwarded to AudioCacheUpdater below autoplays and is
                        // announced when the updater's SAVED comes back, not here as well.
                        boolean forwarded = !matches && filename != null && !filename.isEmpty() && toPath != null && !toPath.isEmpty();
                        boolean autoPlay = !forwarded && intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                        if (autoPlay) {
                            PendingIntent pendingIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // Read before the removal below; matches counts as pending, so a download
                        // for the current file always releases its slot.
                        boolean wasPending = matches || isPending(fromUrl);
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUrl);
                            if (pendingUrls.isEmpty())
                                pendingUrls = null;
                        }
                        if (!forwarded)
                            broadcastDownloaded(fromUrl, toPath);
                        if (wasPending) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfDirty();
                                stopForeground(true);
                            }
                        }
                    }
                    // This download was started for another cache file. AudioCacheUpdater gets all
                    // the original extras plus key and path, and records the download in that
                    // file. Its SAVED broadcast comes back to AudioCacheUpdaterReceiver. If the
                    // current map also holds the URL, the branch above has already marked it here
                    // too, without autoplay or broadcast.
                    if (!matches) {
                        // the download belongs to another cache file, let the updater record it there
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        // Forwarding needs a cache name, a URL and a path; without them the other
                        // file is not updated.
                        if (filename != null && !filename.isEmpty() && fromUrl != null && !fromUrl.isEmpty() && toPath != null && !toPath.isEmpty()) {
                            Intent setDownloadedIntent = new Intent(UPDATER_ACTION_SET_DOWNLOADED, null, getApplicationContext(), AudioCacheUpdater.class);
                            // All of the downloader's extras, including the autoplay flag and
                            // intent, are copied first, then the name, key and path are set
                            // explicitly.
                            if (intent != null)
                                setDownloadedIntent.putExtras(intent.getExtras());
                            setDownloadedIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, filename);
                            setDownloadedIntent.putExtra(EXTRA_KEY, fromUrl);
                            setDownloadedIntent.putExtra(EXTRA_PATH, toPath);
                            // Started as a foreground service from API 26 through ContextCompat.
                            ContextCompat.startForegroundService(AudioCacheService.this, setDownloadedIntent);
                        }
                    }
                }
            } else if (DOWNLOADER_BROADCAST_PROGRESS.equals(action)) {
                String fromUrl = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUrl != null && fromUrl.length() > 0 && (matches || cacheMap.contains(fromUrl))) {
                    // Missing byte counts default to 0; setProgress below takes ints, so both
                    // counts are cast.
                    long downloadedBytes = intent.getLongExtra(EXTRA_PROGRESS_BYTES, 0);
                    long totalBytes = intent.getLongExtra(EXTRA_TOTAL_BYTES, 0);
                    String filePath = intent.getStringExtra(EXTRA_TO_PATH);
                    // Only the last path segment is shown. Example: "/files/audio_cache/track.mp3"
                    // gives "track.mp3", and a path with no separator is shown whole.
                    String fileName = "";
                    if (filePath != null) {
                        int ofs = filePath.lastIndexOf('/');
                        if (ofs < 0)
                            ofs = filePath.lastIndexOf('\\');
                        if (ofs >= 0) {
                            fileName = filePath.substring(ofs + 1);
                        } else {
                            fileName = filePath;
                        }
                    }
                    Notification notification = getNotificationBuilder()
                            .setContentText(fileName)
                            .setProgress((int) totalBytes, (int) downloadedBytes, false)
                            .build();
                    // Posting with the foreground notification's id updates that notification
                    // rather than adding a new one.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if (DOWNLOADER_BROADCAST_CANCELLED.equals(action)) {
                String fromUrl = intent.getStringExtra(EXTRA_FROM_URI);
                // No cancel broadcast is sent here; the item is marked CANCELLED and its pending
                // slot is released as in DOWNLOADED.
                if (fromUrl != null && fromUrl.length() > 0 && (matches || cacheMap.contains(fromUrl))) {
                    cacheMap.setStatus(fromUrl, CacheItem.CacheState.CANCELLED);
                    if (matches || isPending(fromUrl)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUrl);
                            if (pendingUrls.isEmpty())
                                pendingUrls = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfDirty();
                            stopForeground(true);
                        }
                    }
                }
            } else if (DOWNLOADER_BROADCAST_ERROR.equals(action)) {
                String fromUrl = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUrl != null && fromUrl.length() > 0 && (matches || cacheMap.contains(fromUrl))) {
                    // The item is marked ERROR, then one error broadcast is sent: with the
                    // downloader's message if there is one, otherwise the generic one.
                    cacheMap.setStatus(fromUrl, CacheItem.CacheState.ERROR);
                    String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                    if (errorMessage != null && errorMessage.length() > 0) {
                        // The message travels in EXTRA_ERROR_MESSAGE, as in broadcastErrorMessage,
                        // which also puts the URI in EXTRA_FILE.
                        Intent errorIntent = new Intent();
                        errorIntent.setAction(BROADCAST_ERROR);
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, errorMessage);
                        localBroadcastManager.sendBroadcast(errorIntent);
                    } else
                        broadcastError();
                    if (matches || isPending(fromUrl)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUrl);
                            if (pendingUrls.isEmpty())
                                pendingUrls = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfDirty();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Each result helper builds one intent with a fixed action plus CATEGORY_DEFAULT and sends it
     * through LocalBroadcastManager, which delivers it asynchronously to receivers in this
     * process.
     */
    void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FROM_URI, fromUri);
        intent.putExtra(AudioCacheService.EXTRA_TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The status travels as its enum name, which a receiver can turn back with CacheState.valueOf.
     */
    private void broadcastStatusChange(String fromUri, CacheItem.CacheState status) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_STATUS_CHANGE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_STATUS, status.name());
        intent.putExtra(AudioCacheService.EXTRA_FILE, fromUri);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent by enqueueDownload when the file is already on disk, carrying the path the map holds.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ALREADY_IN_CACHE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FROM_URI, fromUri);
        intent.putExtra(AudioCacheService.EXTRA_TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent after a plain load of the current file, or after a merge-and-delete has folded a file
     * in.
     */
    void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE_NAME, fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE_NAME, fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastDownloading(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FROM_URI, fromUri);
        intent.putExtra(AudioCacheService.EXTRA_TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Used for cancelled saves and cancelled loads alike, carrying only the file name.
     */
    void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE_NAME, fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent by deleteCache's task and by deleteCallback when a file was removed.
     */
    void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FROM_URI, fromUri);
        intent.putExtra(AudioCacheService.EXTRA_TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Generic error without a message, used when a save, load or download fails without one.
     */
    void broadcastError() {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FILE, "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Error with a message and the URI in EXTRA_FILE, used in this class for failed deletions.
     */
    void broadcastErrorMessage(String fromUri, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, errorMessage);
        intent.putExtra(AudioCacheService.EXTRA_FILE, fromUri);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Records, in private preferences, that a cache file could not be merged, so
     * startMergeAndDelete skips it. apply() updates the in-memory preferences at once and writes
     * to disk in the background. Nothing in this class removes a mark.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + fileName, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Returns false for an empty name or an unmarked one; the key is "notfound_" plus the name,
     * matching markNotFound.
     */
    private static boolean isMarkedNotFound(Context context, String fileName) {
        boolean marked = false;
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            if (settings != null) {
                marked = settings.getBoolean("notfound_" + fileName, false);
            }
        }
        return marked;
    }
}
