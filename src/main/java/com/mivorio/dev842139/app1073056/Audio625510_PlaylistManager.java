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

/**
 ***********************************************************************************************************************
 * A service for managing playlists.
 * Playlists can be loaded, expanded and saved in the background.
 * A running operation can be cancelled.
 * Only one playlist is kept at any one time.
 ***********************************************************************************************************************
 */
public class Audio625510_PlaylistManager extends IntentService
{
  private static final String ACTION_LOAD =
      "com.mivorio.dev842139.app1073056.Audio625510.PlaylistManager.action.LOAD";
  private static final String ACTION_EXPAND =
      "com.mivorio.dev842139.app1073056.Audio625510.PlaylistManager.action.EXPAND";
  private static final String ACTION_SAVE =
      "com.mivorio.dev842139.app1073056.Audio625510.PlaylistManager.action.SAVE";
  private static final String ACTION_CANCEL =
      "com.mivorio.dev842139.app1073056.Audio625510.PlaylistManager.action.CANCEL";

  private static final String PLAYLIST_LOADED =
      "com.mivorio.dev842139.app1073056.Audio625510.PlaylistManager.broadcast.PLAYLIST_LOADED";
  private static final String PLAYLIST_NOT_LOADED =
      "com.mivorio.dev842139.app1073056.Audio625510.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  private static final String PLAYLIST_EXPANDED =
      "com.mivorio.dev842139.app1073056.Audio625510.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  private static final String PLAYLIST_SAVED =
      "com.mivorio.dev842139.app1073056.Audio625510.PlaylistManager.broadcast.PLAYLIST_SAVED";
  private static final String ERROR =
      "com.mivorio.dev842139.app1073056.Audio625510.PlaylistManager.broadcast.ERROR";

  private static final String EXTRA_FILENAME =
      "com.mivorio.dev842139.app1073056.PlaylistManager.extra.FILENAME";
  private static final String EXTRA_MAX_AGE_MILLISECS =
      "com.mivorio.dev842139.app1073056.PlaylistManager.extra.MAX_AGE_MILLISECS";
  private static final String EXTRA_PLAYLIST_ID =
      "com.mivorio.dev842139.app1073056.PlaylistManager.extra.PLAYLIST_ID";
  private static final String EXTRA_STATUS =
      "com.mivorio.dev842139.app1073056.PlaylistManager.extra.STATUS";
  private static final String EXTRA_FILES_RES_ID =
      "com.mivorio.dev842139.app1073056.PlaylistManager.extra.FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID =
      "com.mivorio.dev842139.app1073056.PlaylistManager.extra.TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID =
      "com.mivorio.dev842139.app1073056.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID =
      "com.mivorio.dev842139.app1073056.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  private static final String EXTRA_SAVE_AFTER_EXPANDING =
      "com.mivorio.dev842139.app1073056.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

  private static final String PREFERENCE_NAME =
      "com.mivorio.dev842139.app1073056.Audio625510.PlaylistManager";

  /**
   * 86400000 ms is 24 hours (24 × 60 × 60 × 1000). It applies when a load intent carries no
   * max-age extra.
   */
  private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

  /**
   * onStartCommand and onDestroy run on the main thread while onHandleIntent runs on the
   * IntentService worker thread. These fields are volatile so a cancel made on one thread is seen
   * by the other.
   */
  private volatile PlaylistStatus       status = PlaylistStatus.UNKNOWN;
  private volatile PlaylistLoader       playlistStore;
  private volatile PlaylistBuilder      playlistBuilder;
  private          LocalBroadcastManager broadcastManager;
  private volatile boolean              cancelled;
  /**
   * This is static, so it outlives each service instance and is shared with callers of
   * getCurrentPlaylist. It is not volatile.
   */
  private static Playlist               currentPlaylist;

  final static String STATUS = "STATUS";

  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  /**
   *********************************************************************************************************************
   * Creates the playlist manager service.
   *********************************************************************************************************************
   */
  public Audio625510_PlaylistManager() {
    super("Audio625510_PlaylistManager");
  }

  /**
   *********************************************************************************************************************
   * Called when the service is created.
   *********************************************************************************************************************
   */
  @Override
  public void onCreate() {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  /**
   *********************************************************************************************************************
   * Called when the service is destroyed.
   *********************************************************************************************************************
   */
  @Override
  public void onDestroy() {
    // A save in progress is left to finish when the service is destroyed. Only loading, and
    // pending or running expansion, is cancelled.
    if (status != PlaylistStatus.SAVING && playlistStore != null
        && (playlistStore.isPending() || playlistStore.isRunning())) {
      playlistStore.action = LoadAction.CANCEL;
    }
    if (playlistBuilder != null && (playlistBuilder.isPending() || playlistBuilder.isRunning())) {
      playlistBuilder.cancel();
    }
    super.onDestroy();
  }

  /**
   *********************************************************************************************************************
   * Processes the cancel command sent in the given intent.
   *
   * @param intent   The value passed to {@link #startService(Intent)}.
   * @param flags    Additional data about this start request. Currently either 0, {@link #START_FLAG_REDELIVERY}, or
   *                 {@link #START_FLAG_RETRY}.
   * @param startId  A unique integer representing this specific request to start.
   * @return The value returned by the superclass.
   *********************************************************************************************************************
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Cancel must be handled here, on the main thread, because onHandleIntent only runs after
    // every intent queued before it. Once set, cancelled is not cleared, so every later load or
    // expand handled by this instance reports cancellation.
    if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
      cancelled = true;
      if (playlistStore != null) playlistStore.action = LoadAction.CANCEL;
      if (playlistBuilder != null) playlistBuilder.cancel();
      stopSelf();
    }
    // The cancel intent is still queued, and onHandleIntent ignores it.
    return super.onStartCommand(intent, flags, startId);
  }

  /**
   *********************************************************************************************************************
   * Processes the command sent in the given intent.
   * If the {@link Intent#getAction() action} is {@link #ACTION_LOAD} then
   * {@link #handleActionLoad(Intent) handleActionLoad(Intent)} is called.
   * If the {@link Intent#getAction() action} is {@link #ACTION_EXPAND} then
   * {@link #handleActionExpand(Intent) handleActionExpand(Intent)} is called.
   * If the {@link Intent#getAction() action} is {@link #ACTION_SAVE} then
   * {@link #handleActionSave(Intent) handleActionSave(Intent)} is called.
   * If the {@link Intent#getAction() action} is {@link #ACTION_CANCEL} then nothing happens here as
   * {@link #onStartCommand(Intent, int, int)} is called instead and cancels any other running actions.
   *
   * @param intent  A {@link Intent#getAction() action} and a specific playlist to be
   *                {@link #handleActionLoad(Intent) loaded},
   *                {@link #handleActionExpand(Intent) expanded} or
   *                {@link #handleActionSave(Intent) saved}.
   *********************************************************************************************************************
   */
  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        handleActionLoad(intent);
      } else if (ACTION_EXPAND.equals(action)) {
        handleActionExpand(intent);
      } else if (ACTION_SAVE.equals(action)) {
        handleActionSave(intent);
      } else if (ACTION_CANCEL.equals(action)) {
        // Handled in onStartCommand()
      }
    }
  }

  /**
   *********************************************************************************************************************
   * Loads a playlist.
   * Broadcasts {@link #PLAYLIST_LOADED an Intent} if the playlist was successfully loaded.
   * Broadcasts {@link #PLAYLIST_NOT_LOADED an Intent} if the playlist was not loaded.
   * Broadcasts {@link #ERROR an Intent} if no filename was given or loading was cancelled.
   *
   * @param intent  An {@link Intent} which describes the action and specifies which filename to load.
   *********************************************************************************************************************
   */
  private void handleActionLoad(Intent intent) {
    // The status is stored first, so other components polling getStatus see LOADING while the file
    // is read.
    setStatus(PlaylistStatus.LOADING);
    Playlist playlist           = null;
    String   fileName           = intent.getStringExtra(EXTRA_FILENAME);
    // A value of 0 or less turns off the staleness check; createLoadIntent passes 0.
    long     maxAgeMillisecs    = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

    if (fileName == null || "".equals(fileName)) {
      setStatus(PlaylistStatus.ERROR_LOADING);
      broadcastError(fileName);
    } else {
      playlist = loadPlaylist(fileName, maxAgeMillisecs);
      // Cancellation is checked before the result. A playlist that loaded before the cancel is
      // dropped, and its FRESH status is overwritten with CANCELLED_LOADING.
      if (cancelled
          || playlistStore != null && playlistStore.isCancelled() // Was stopped while loading
          || playlistBuilder != null && playlistBuilder.isCancelled()) { // Was stopped while expanding tracks
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        broadcastError(fileName);
      } else if (playlist != null) {
        broadcastPlaylistLoaded(fileName, playlist);
      } else {
        // The broadcast status tells receivers why: STALE, NOT_FOUND or ERROR_LOADING. It stays
        // LOADING if the loader failed without throwing.
        broadcastPlaylistNotLoaded(fileName);
      }
    }
  }

  /**
   *********************************************************************************************************************
   * Expands the current playlist with the tracks from the resource arrays given in the intent,
   * and saves it afterwards if requested.
   *
   * @param intent  An {@link Intent} which describes the action and the resources to use.
   *********************************************************************************************************************
   */
  private void handleActionExpand(Intent intent) {
    setStatus(PlaylistStatus.EXPANDING);
    Playlist playlist           = null;
    // The static field is read once, so the same playlist is used throughout even if it is
    // replaced meanwhile.
    Playlist origPlaylist       = currentPlaylist;
    if (origPlaylist == null) {
      setStatus(PlaylistStatus.ERROR_EXPANDING);
      broadcastError(null, null);
      return;
    }
    String playlistId =           origPlaylist.id;
    // Missing extras give 0, which is not a valid resource id, so getStringArray below would
    // throw.
    int filesResId =              intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
    int titlesResId =             intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
    int descriptionsResId =       intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
    int trackTypesResId =         intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
    String fileName =             intent.getStringExtra(EXTRA_FILENAME);
    // A null filename with the save flag set still gives true. savePlaylist then reports
    // ERROR_SAVING.
    boolean save =                !"".equals(fileName)
                                  && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

    if (cancelled) {
      setStatus(PlaylistStatus.CANCELLED_EXPANDING);
      broadcastError(null, playlistId);
      return;
    } else if (origPlaylist != null) {
      Resources res = getResources();
      if (res != null) {
        // The new builder is stored in the field so onStartCommand and onDestroy can cancel this
        // expansion.
        playlistBuilder = new PlaylistBuilder(origPlaylist.id, origPlaylist.name);
        if (playlistBuilder != null) {
          String[] files =            res.getStringArray(filesResId);
          String[] titles =           res.getStringArray(titlesResId);
          String[] descriptions =     res.getStringArray(descriptionsResId);
          String[] trackTypes =       res.getStringArray(trackTypesResId);
          playlistBuilder.author = origPlaylist.author;
          playlistBuilder.imageUrl = origPlaylist.imageUrl;
          playlistBuilder.description = origPlaylist.description;
          playlistBuilder.link = origPlaylist.link;

          playlist = playlistBuilder.addTracks(files, titles, descriptions, trackTypes).build();

        }
      }
    }

    if (playlistBuilder != null && playlistBuilder.isCancelled()) { // Was stopped while expanding tracks
      setStatus(PlaylistStatus.CANCELLED_EXPANDING);
      broadcastError(null, playlistId);
    } else if (playlist != null) {
      // The order is: status, then AudioService with the expanded playlist, then the broadcast
      // that makes it current, and the save last. Listeners hear of the expansion before the
      // file is written.
      setStatus(PlaylistStatus.EXPANDED);
      AudioService.onPlaylistExpanded(playlist);
      broadcastPlaylistExpanded(playlist);
      if (save) {
        savePlaylist(playlist, fileName);
      }
    } else {
      setStatus(PlaylistStatus.ERROR_EXPANDING);
      broadcastError(null, playlistId);
    }
  }

  /**
   * If currentPlaylist is null or no filename is given, this ends in ERROR_SAVING and an error
   * broadcast.
   */
  private void handleActionSave(Intent intent) {
    setStatus(PlaylistStatus.SAVING);
    savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
  }

  private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
    Playlist playlist             = null;

    playlistStore = new PlaylistLoader();
    if (playlistStore != null) {
      try {
        // The time is taken before load, so the time spent reading does not count toward the
        // playlist's age.
        long currentTimeMillis = System.currentTimeMillis();
        playlistStore.load(this, filename);
        // On a cancelled or failed load, null is returned and the status stays as the caller left
        // it.
        if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
          long ageMillisecs = currentTimeMillis - playlistStore.lastModified;
          // A negative age means a timestamp in the future, and it counts as stale. For example,
          // with a max of 86400000 and a file saved 25 h ago, the age is 90000000, so the result
          // is STALE and no playlist is returned.
          if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
            setStatus(PlaylistStatus.STALE);
          } else {
            playlist = playlistStore.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
          }
        }
      } catch (FileNotFoundException e) {
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }

  private void savePlaylist(Playlist playlist, String filename) {
    if (playlist == null || filename == null || "".equals(filename)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename);
    } else {
      setStatus(PlaylistStatus.SAVING);
      // The store is replaced so a cancel reaches this save. onDestroy skips cancelling while the
      // status is SAVING.
      playlistStore = new PlaylistLoader(playlist);
      if (playlistStore == null) {
        return;
      } else {
        try {
          playlistStore.save(this, filename);
          setStatus(PlaylistStatus.SAVED);
          broadcastSaved(filename);
        } catch (IOException e) {
          e.printStackTrace();
          setStatus(PlaylistStatus.ERROR_SAVING);
          broadcastError(filename);
        }
      }
    }
  }

  /**
   * The field feeds the broadcast extras, and the preference lets other components read the status
   * through the static getStatus.
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;
    storeStatus(STATUS, status);
  }

  private void storeStatus(String name, PlaylistStatus value) {
    SharedPreferences preferences = getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString(name, value.name());
        // commit writes synchronously, so a getStatus call right after sees the new value. It
        // blocks the calling thread until written.
        editor.commit();
      }
    }
  }

  /**
   * This returns UNKNOWN if nothing was stored. valueOf throws if the stored string is not a
   * PlaylistStatus name.
   */
  static PlaylistStatus getStatus(ContextWrapper context) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences preferences = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
    if (preferences != null && preferences.contains(STATUS)) {
      status = PlaylistStatus.valueOf(preferences.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }

  static boolean isExpanding(ContextWrapper context) {
    return getStatus(context) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = getStatus(context);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }

  static boolean isSavingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = getStatus(context);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }

  static Intent createLoadIntent(Context context, String filename) {
    Intent intent = new Intent(ACTION_LOAD, null, context, Audio625510_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // 0 = never too old
    return intent;
  }

  /**
   * Sends an {@link Intent} containing the {@link #PLAYLIST_LOADED PLAYLIST_LOADED} broadcast.
   *
   * @param filename  The filename to include in the broadcast.
   * @param playlist  The loaded playlist, which becomes the current playlist.
   */
  private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
    Intent intent = new Intent();
    intent.setAction(PLAYLIST_LOADED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // Set before sending, so receivers calling getCurrentPlaylist get the playlist this broadcast
    // announces.
    currentPlaylist = playlist;
    intent.putExtra(EXTRA_FILENAME, filename);
    // The caller passes this only a non-null playlist.
    intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
    broadcastManager.sendBroadcast(intent);
  }

  /**
   * Sends an {@link Intent} containing the {@link #PLAYLIST_NOT_LOADED PLAYLIST_NOT_LOADED} broadcast.
   *
   * @param filename  The filename to include in the broadcast.
   */
  private void broadcastPlaylistNotLoaded(String filename) {
    Intent intent = new Intent();
    intent.setAction(PLAYLIST_NOT_LOADED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_STATUS, status.name());
    intent.putExtra(EXTRA_FILENAME, filename);
    broadcastManager.sendBroadcast(intent);
  }

  /**
   * Sends an {@link Intent} containing the {@link #PLAYLIST_EXPANDED PLAYLIST_EXPANDED} broadcast.
   *
   * @param playlist  The expanded playlist, which becomes the current playlist.
   */
  private void broadcastPlaylistExpanded(Playlist playlist) {
    if (playlist != null) {
      Intent intent = new Intent();
      intent.setAction(PLAYLIST_EXPANDED);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      // Set before sending, so receivers calling getCurrentPlaylist get the expanded playlist.
      currentPlaylist = playlist;
      intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
      broadcastManager.sendBroadcast(intent);
    }
  }

  /**
   * Sends an {@link Intent} containing the {@link #PLAYLIST_SAVED PLAYLIST_SAVED} broadcast.
   *
   * @param filename  The filename to include in the broadcast.
   */
  private void broadcastSaved(String filename) {
    Intent intent = new Intent();
    intent.setAction(PLAYLIST_SAVED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FILENAME, filename);
    broadcastManager.sendBroadcast(intent);
  }

  /**
   * Sends an {@link Intent} containing the {@link #ERROR ERROR} broadcast.
   *
   * @param filename  The filename to include in the broadcast. Ignored if filename is null.
   */
  private void broadcastError(String filename) {
    broadcastError(filename, null);
  }

  /**
   * Sends an {@link Intent} containing the {@link #ERROR ERROR} broadcast.
   *
   * @param filename  The filename to include in the broadcast. Ignored if filename is null.
   * @param playlistId  The playlist ID to include in the broadcast. Ignored if playlistId is null.
   */
  private void broadcastError(String filename, String playlistId) {
    Intent intent = new Intent();
    intent.setAction(ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
    if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    broadcastManager.sendBroadcast(intent);
  }

  public static String getActionPrefix() {
    // This ends with a dot, so it is not the same name as PREFERENCE_NAME, the file where the
    // status is stored.
    return "com.mivorio.dev842139.app1073056.Audio625510.PlaylistManager.";
  }
}
