/*
 * Plays playlist tracks for the app's screens. It works both as a started service, taking PLAY,
 * PAUSE, STOP, PREVIOUS and NEXT intents in onStartCommand, and as a bound one whose getters and
 * setters the screens call. Playlist managers reach the running instance through two static
 * callbacks that post onto a main-thread handler. A PLAY for a list other than the one held
 * records a pending request and fires the list's load PendingIntent, and plays only when
 * onPlaylistLoaded brings back a list with that id. Each track gets a new MediaPlayer prepared
 * asynchronously, whose listeners act only while it is still the current player. Every state
 * change is mirrored on the playlist, broadcast locally and reflected in the foreground
 * notification.
 */
package com.mivorio.dev842139.app1073056;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;

/** Plays the tracks of a Playlist with MediaPlayer and tells the screens its state by local broadcasts. */
public class AudioService extends Service {
    /**
     * Preparing lasts from a play request until MediaPlayer reports prepared, including while a
     * playlist is still being loaded.
     */
    public enum PlaybackState {Preparing, Playing, Paused, Stopped}

    private static final String PREFIX = "com.mivorio.dev842139.app1073056.";
    private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    private static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";

    private static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_TITLE = PREFIX + "extra.TITLE";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_STATE = PREFIX + "extra.STATE";
    private static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    private static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";

    private static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    private static final String NOTIFICATION_CHANNEL = "audio_player";
    private static final int NOTIFICATION_ID = 1;

    /** The running instance, for the static calls of the playlist managers. */
    private static volatile AudioService instance;

    /** Start offset in ms of the next track that starts. */
    public int startPosition;

    /**
     * Bound to the main looper, so playlist callbacks from manager threads run on the same thread
     * as onStartCommand.
     */
    private Handler handler;
    private LocalBroadcastManager broadcastManager;
    private MediaPlayer player;
    private Playlist playlist;
    private AudioItem currentItem;
    private PlaybackState state = PlaybackState.Stopped;
    /**
     * True only while a remote track is played straight from its URL because no downloaded file
     * was found.
     */
    private boolean streaming;
    private boolean autoPlay;
    /**
     * Echoed in every state broadcast; an intent without the extra keeps the previous value.
     */
    private int playerType;
    /**
     * Only used when no playlist is held; otherwise the playlist's own repeat mode is read and
     * written.
     */
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

    // A PLAY that waits for its playlist to be loaded
    private String pendingPlaylistId;
    /**
     * -1 means no index was given, which play treats as the current track or else the first.
     */
    private int pendingTrackIndex = -1;
    private String pendingTitle;

    /** A playlist manager has loaded a playlist (called on its worker thread). */
    public static void onPlaylistLoaded(final Playlist loaded) {
        // Read once, so a concurrent onDestroy clearing the field cannot null it between the check
        // and the post; with no running service the playlist is ignored.
        final AudioService service = instance;
        if (service != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.playlistArrived(loaded, true);
                }
            });
        }
    }

    /** A playlist manager has expanded a playlist (called on its worker thread). */
    public static void onPlaylistExpanded(final Playlist expanded) {
        final AudioService service = instance;
        if (service != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    // An expanded list never resolves a pending play; it can only replace the held
                    // list.
                    service.playlistArrived(expanded, false);
                }
            });
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        handler = new Handler(Looper.getMainLooper());
        broadcastManager = LocalBroadcastManager.getInstance(this);
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL,
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
        // Published last, after handler and broadcastManager exist, because the static callbacks
        // post through the handler.
        instance = this;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            if (ACTION_PLAY.equals(action)) {
                onPlayRequest(intent);
            } else if (ACTION_PAUSE.equals(action)) {
                pause();
            } else if (ACTION_STOP.equals(action)) {
                stop();
            } else if (ACTION_PREVIOUS.equals(action)) {
                if (playlist != null) {
                    // If previous keeps the same index, play resumes a paused track, leaves a
                    // preparing or playing one alone and restarts a stopped one.
                    playlist.previous();
                    play(playlist.getCurrentIndex());
                }
            } else if (ACTION_NEXT.equals(action)) {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceMode.MANUAL);
                    play(playlist.getCurrentIndex());
                }
            }
        }
        // Not recreated with a null intent after the process is killed; playback must be asked for
        // again.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Checked so a newer instance that already replaced this one stays registered.
        if (instance == this) {
            instance = null;
        }
        clearPending();
        releasePlayer();
        stopForeground(true);
        super.onDestroy();
    }

    private void onPlayRequest(Intent intent) {
        final int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        final String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        final PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        // Loading is triggered only when both the id and the load intent are present and the id
        // differs from the held list. Otherwise the index is played in the held list, or nothing
        // happens without one.
        if (playlistId != null && loadIntent != null && (playlist == null || !playlistId.equals(playlist.id))) {
            // Not the list held: have it loaded and play once onPlaylistLoaded brings it
            releasePlayer();
            clearPending();
            // Stopped is broadcast only when the state differs, then Preparing is broadcast while
            // the list loads.
            if (state != PlaybackState.Stopped) {
                setState(PlaybackState.Stopped);
            }
            playlist = null;
            currentItem = null;
            pendingPlaylistId = playlistId;
            pendingTrackIndex = index;
            // With currentItem cleared, getNowPlayingText returns this title until a track starts.
            pendingTitle = intent.getStringExtra(EXTRA_TITLE);
            setState(PlaybackState.Preparing);
            broadcastNowPlayingText();
            try {
                loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                fail();
            }
            return;
        }
        play(index);
    }

    private void playlistArrived(Playlist arrived, boolean loaded) {
        if (arrived == null) {
            return;
        }
        // Only a loaded list with the awaited id resolves the pending play, using the stored
        // index, where -1 means current or first.
        if (loaded && arrived.id != null && arrived.id.equals(pendingPlaylistId)) {
            final int index = pendingTrackIndex;
            clearPending();
            playlist = arrived;
            play(index);
        } else if (playlist != null && playlist != arrived && arrived.size() != 0 && playlist.matches(arrived)) {
            // Same list, newer copy with tracks: keep the track that is playing current in it
            if (currentItem != null) {
                // Matched by item first, then by uri; if neither finds it, the new list keeps its
                // own current index.
                int index = arrived.indexOf(currentItem);
                if (index == -1) {
                    index = arrived.indexOfUri(currentItem.uri);
                }
                if (arrived.isValidIndex(index)) {
                    arrived.setCurrentIndex(index);
                }
            }
            // Modes and player state move over from the old copy.
            arrived.repeatMode = playlist.repeatMode;
            arrived.shuffleMode = playlist.shuffleMode;
            arrived.playerState = state;
            playlist = arrived;
        }
    }

    /** Play the track at index (-1: the current track, else the first). */
    private void play(int index) {
        final Playlist list = playlist;
        if (list == null) {
            return;
        }
        if (index == -1) {
            // For example, a list with no current track (-1) starts at 0.
            index = (list.getCurrentIndex() != -1) ? list.getCurrentIndex() : 0;
        }
        // An out-of-range index, as in an empty list, changes nothing: no state change and no
        // broadcast.
        if (!list.isValidIndex(index)) {
            return;
        }
        list.setCurrentIndex(index);
        final AudioItem item = list.getItem(index);
        // Same track with a live player: a paused one resumes without re-preparing, a preparing or
        // playing one is left as is, and only a stopped one is started anew.
        if (player != null && currentItem != null && item.isSameTrack(currentItem)) {
            if (state == PlaybackState.Paused) {
                player.start();
                setState(PlaybackState.Playing);
                return;
            }
            if (state != PlaybackState.Stopped) {
                return;
            }
        }
        startTrack(item);
    }

    private void startTrack(AudioItem item) {
        // The old player is released and dropped first, so its pending listener calls fail the mp
        // == player check.
        releasePlayer();
        clearPending();
        currentItem = item;
        streaming = false;
        // TRACK_CHANGED goes out before the Preparing state and the new now-playing text.
        broadcastManager.sendBroadcast(new Intent(BROADCAST_TRACK_CHANGED));
        setState(PlaybackState.Preparing);
        broadcastNowPlayingText();
        final MediaPlayer mediaPlayer = new MediaPlayer();
        player = mediaPlayer;
        mediaPlayer.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build());
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                if (mp == player) {
                    // The seek is done before start, so playback begins at the offset rather than
                    // at zero.
                    if (startPosition > 0) {
                        mp.seekTo(startPosition);
                    }
                    mp.start();
                    setState(PlaybackState.Playing);
                }
            }
        });
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (mp == player) {
                    onTrackEnd();
                }
            }
        });
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                if (mp == player) {
                    fail();
                }
                // Returning true marks the error handled, so MediaPlayer does not go on to call
                // the completion listener.
                return true;
            }
        });
        try {
            if (item.isAsset()) {
                final String folder = (playlist != null) ? playlist.folder : null;
                // Assets are looked up under the playlist's folder when it is non-empty; for
                // example, folder "music" and uri "a.mp3" give "music/a.mp3".
                final AssetFileDescriptor fd = getAssets().openFd((folder != null && folder.length() > 0) ? folder + "/" + item.uri : item.uri);
                mediaPlayer.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                fd.close();
            } else {
                // Only remote tracks consult the download cache; a cached file is played locally
                // and not counted as streaming.
                final String cachedFile = item.isRemote() ? getCachedFile(item.uri) : null;
                mediaPlayer.setDataSource((cachedFile != null) ? cachedFile : item.uri);
                streaming = item.isRemote() && cachedFile == null;
            }
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            // Any failure to open the source, such as a missing asset, ends in fail rather than a
            // thrown exception.
            fail();
        }
    }

    /** The downloaded file of a remote track in the shared download cache, null if there is none. */
    static String getCachedFile(String uri) {
        // The map registered under this file name is the shared download cache; cache is null when
        // no map is registered under it.
        final AudioCacheMap cache = AudioCacheService.findCacheMap("audio_cache.dat");
        final String path = (cache != null && cache.isDownloaded(uri)) ? cache.getFilePath(uri) : null;
        // A downloaded entry whose file is gone from disk counts as not cached.
        return (path != null && new File(path).exists()) ? path : null;
    }

    /** The track played to its end: go on per the repeat mode (the list holds the shuffle order). */
    private void onTrackEnd() {
        final Playlist list = playlist;
        if (list != null) {
            // The playlist decides what comes next under AUTOMATIC advance; a null current item
            // afterwards stops the service.
            list.next(Playlist.AdvanceMode.AUTOMATIC);
        }
        final AudioItem next = (list != null) ? list.getCurrentItem() : null;
        if (next != null) {
            startTrack(next);
        } else {
            stop();
        }
    }

    private void pause() {
        // Only a playing track pauses; a pause during Preparing is ignored.
        if (player != null && state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        clearPending();
        releasePlayer();
        setState(PlaybackState.Stopped);
        // stopSelf ends the started state; bound clients keep the service alive.
        stopSelf();
    }

    /** The track cannot be played: stop and tell why. */
    private void fail() {
        // Captured before stop because stop clears pendingTitle, which may be the only text while
        // a list loads.
        final String text = getNowPlayingText();
        stop();
        final Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.unable_to_play_track, text));
        broadcastManager.sendBroadcast(intent);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void clearPending() {
        pendingPlaylistId = null;
        pendingTrackIndex = -1;
        pendingTitle = null;
    }

    private void setState(PlaybackState newState) {
        state = newState;
        // Kept on the playlist too; playlistArrived copies it onto a newer copy of the list.
        if (playlist != null) {
            playlist.playerState = newState;
        }
        final Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcastManager.sendBroadcast(intent);
        updateNotification();
    }

    private void broadcastNowPlayingText() {
        final Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText());
        broadcastManager.sendBroadcast(intent);
    }

    private void updateNotification() {
        // Stopped removes the notification and leaves the foreground.
        if (state == PlaybackState.Stopped) {
            stopForeground(true);
            return;
        }
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL)
                .setSmallIcon(state == PlaybackState.Paused ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play)
                .setContentTitle(getNowPlayingText())
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        // The playlist id is the class name of the screen that owns it
        final String owner = (playlist != null && pendingPlaylistId == null) ? playlist.id : pendingPlaylistId;
        // Without an owner the notification has no tap action.
        if (owner != null) {
            final Intent intent = new Intent().setClassName(this, owner);
            intent.putExtra("fromNotification", true);
            // Request code 0 and FLAG_UPDATE_CURRENT mean each rebuild updates the one
            // PendingIntent instead of adding another.
            builder.setContentIntent(PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
        }
        // Called on every state change other than Stopped, which re-posts the same notification id
        // with new text and icon.
        startForeground(NOTIFICATION_ID, builder.build());
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // With auto-play on, setting a list plays its current track, or its first when none is
        // current.
        if (autoPlay && playlist != null) {
            play(playlist.getCurrentIndex());
        }
    }

    /** Whether setPlaylist starts playing the list's current track. */
    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** Playing a remote URL rather than a local file. */
    public boolean isStreaming() {
        return streaming && state != PlaybackState.Stopped;
    }

    public boolean hasTrack() {
        return currentItem != null && state != PlaybackState.Stopped;
    }

    public String getNowPlayingText() {
        if (currentItem != null) {
            // An empty or missing title falls back to the uri.
            return (currentItem.title != null && currentItem.title.length() > 0) ? currentItem.title : currentItem.uri;
        }
        return (pendingTitle != null) ? pendingTitle : "";
    }

    /** Position in ms, -1 when unknown. */
    public int getCurrentPosition() {
        // MediaPlayer is only queried once prepared; Preparing and Stopped give -1.
        return (player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused)) ? player.getCurrentPosition() : -1;
    }

    /** Duration in ms, -1 when unknown. */
    public int getDuration() {
        return (player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused)) ? player.getDuration() : -1;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public void seekTo(int ms) {
        // Seeks are ignored until the track is prepared; a completed seek is broadcast with its
        // target in ms.
        if (player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused)) {
            player.seekTo(ms);
            final Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
            intent.putExtra(EXTRA_SEEK_POSITION, ms);
            broadcastManager.sendBroadcast(intent);
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return (playlist != null) ? playlist.repeatMode : repeatMode;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        this.repeatMode = repeatMode;
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        // Without a playlist the mode is reported as sequential.
        return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }
}
