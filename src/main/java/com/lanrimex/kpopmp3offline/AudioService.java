/*
 * Plays one Playlist at a time through a single MediaPlayer. For each track it picks an asset
 * file, a downloaded copy known to the bound cache service, or the network address. onStartCommand
 * turns the actions into calls to play, pause and stop. A PLAY for a playlist the service does not
 * hold sends that playlist's load intent, and playback waits until a manager calls playlistLoaded,
 * which posts to the main handler. Every state change goes through setState, which copies the
 * state into the playlist, broadcasts it and refreshes the notification.
 */
package com.lanrimex.kpopmp3offline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays a playlist with a MediaPlayer. Activities bind to it to read its state, and start it with
 * the play actions; it reports through local broadcasts and shows a notification while playing.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Preparing lasts from prepareAsync until onPrepared. Paused can follow Preparing directly
     * when a pause arrived first.
     */
    public enum PlayerState {
        Stopped,
        Preparing,
        Playing,
        Paused
    }

    private static final String ACTION_PREFIX = "com.example.kpopmp3offline.audio.action.";
    static final String ACTION_PLAY = ACTION_PREFIX + "PLAY";
    static final String ACTION_PAUSE = ACTION_PREFIX + "PAUSE";
    static final String ACTION_STOP = ACTION_PREFIX + "STOP";
    static final String ACTION_PREVIOUS = ACTION_PREFIX + "PREVIOUS";
    static final String ACTION_NEXT = ACTION_PREFIX + "NEXT";

    static final String EXTRA_TRACK_INDEX = "com.example.kpopmp3offline.extra.TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = "com.example.kpopmp3offline.extra.PLAYER_TYPE";
    static final String EXTRA_PLAYLIST_ID = "com.example.kpopmp3offline.extra.PLAYLIST_ID";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.example.kpopmp3offline.extra.PLAYLIST_LOAD_INTENT";

    private static final String BROADCAST_PREFIX = "com.example.kpopmp3offline.broadcast.";
    static final String BROADCAST_STATE_CHANGED = BROADCAST_PREFIX + "STATE_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = BROADCAST_PREFIX + "POSITION_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = BROADCAST_PREFIX + "TRACK_CHANGED";
    static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    private static final String CHANNEL_ID = "audio_player";
    private static final int NOTIFICATION_ID = 1;

    /**
     * The running service, for the playlist managers' calls from their worker threads.
     */
    private static volatile AudioService instance;

    /**
     * Where the next prepared track starts, in milliseconds. It is used once.
     */
    int startPosition;

    /**
     * Set by a PLAY for a playlist the service does not hold: that playlist is played as soon as
     * its manager hands it over.
     */
    private boolean playWhenReady;
    private String pendingPlaylistId;
    /**
     * -1 until a PLAY for another playlist sets it; play ignores an index the playlist rejects.
     */
    private int pendingTrackIndex = -1;
    /**
     * Sent to load the pending playlist. playlistExpanded sends it once more and then drops it.
     */
    private PendingIntent pendingLoadIntent;
    /**
     * Set by a pause while the track is still preparing: it is then left paused once prepared.
     */
    private boolean pauseWhenPrepared;

    /**
     * Methods copy it into a local first, so a concurrent setPlaylist cannot change it between the
     * null check and its use.
     */
    private volatile Playlist playlist;
    private volatile PlayerState state = PlayerState.Stopped;
    private MediaPlayer mediaPlayer;
    private AudioItem currentItem;
    /**
     * True only when the last data source set was the network address.
     */
    private boolean streaming;
    /**
     * Taken from each start intent that carries it and repeated in state broadcasts; when the
     * extra is missing the last value stays.
     */
    private int playerType;
    private Handler handler;
    private LocalBroadcastManager broadcastManager;
    /**
     * The audio cache, to play a downloaded copy of a remote track.
     */
    private AudioCacheApi audioCache;
    /**
     * audioCache stays null until the bind completes, so a track started before then streams even
     * if a downloaded copy exists.
     */
    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCache = (AudioCacheApi) ((ServiceBinder) service).serviceRef.get();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioCache = null;
        }
    };

    /**
     * Hands a playlist loaded by a playlist manager to the running service.
     */
    static void playlistLoaded(Playlist playlist) {
        // Running the handover on the main thread keeps it in order with onStartCommand; nothing
        // happens when no service is running.
        final AudioService service = instance;
        final Playlist loaded = playlist;
        if (service != null && loaded != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.playPendingPlaylist(loaded);
                }
            });
        }
    }

    /**
     * Tells the running service that a playlist manager has expanded the source playlist: the
     * saved file of the playlist with its id is now up to date. A PLAY waiting for that playlist
     * has it loaded again, once, through the load intent it carried.
     */
    static void playlistExpanded(Playlist playlist) {
        final AudioService service = instance;
        final String playlistId = playlist != null ? playlist.id : null;
        if (service != null && playlistId != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    // Only a PLAY still waiting for this id reacts. The load intent is cleared, so
                    // a second expansion loads nothing more.
                    if (service.playWhenReady && playlistId.equals(service.pendingPlaylistId)) {
                        service.sendPendingLoadIntent();
                        service.pendingLoadIntent = null;
                    }
                }
            });
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Work posted by playlist managers runs on the main thread, the same thread as
        // onStartCommand.
        handler = new Handler(Looper.getMainLooper());
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Notification channels exist only from Android O on; IMPORTANCE_LOW shows the player
        // notification without sound.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_player_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
        // The binding keeps the cache service alive as long as this one; audioCache arrives
        // asynchronously through cacheConnection.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        instance = this;
    }

    @Override
    public void onDestroy() {
        // Cleared only if no other instance has taken its place.
        if (instance == this) {
            instance = null;
        }
        releasePlayer();
        unbindService(cacheConnection);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (action == null) {
            // With START_NOT_STICKY the system does not recreate a killed service just to deliver
            // a null intent.
            return START_NOT_STICKY;
        }
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        if (ACTION_PLAY.equals(action)) {
            // Without TRACK_INDEX the current track plays, or track 0 when there is no playlist,
            // in which case play returns at once.
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : 0);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            // A PLAY with no playlist id, or with the id already held, plays straight away.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                // Another playlist: have its manager load it, then play it.
                playWhenReady = true;
                pendingPlaylistId = playlistId;
                pendingTrackIndex = index;
                // May be null; then nothing is sent, and the PLAY waits for a playlistLoaded call
                // with the same id.
                pendingLoadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
                sendPendingLoadIntent();
            } else {
                play(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null) {
                // next and previous return the index to play; play returns at once when
                // isValidIndex rejects it.
                play(playlist.next(Playlist.AdvanceType.MANUAL));
            }
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null) {
                play(playlist.previous());
            }
        }
        return START_NOT_STICKY;
    }

    private void sendPendingLoadIntent() {
        if (pendingLoadIntent != null) {
            try {
                pendingLoadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                // A cancelled intent is only logged, and the PLAY stays pending.
                e.printStackTrace();
            }
        }
    }

    private void playPendingPlaylist(Playlist loaded) {
        // A playlist with another id, or one that arrives when nothing is waiting, is ignored.
        // playWhenReady is cleared first, so a later delivery of the same playlist does not
        // restart it.
        if (playWhenReady && loaded.id != null && loaded.id.equals(pendingPlaylistId)) {
            playWhenReady = false;
            pendingPlaylistId = null;
            setPlaylist(loaded);
            play(pendingTrackIndex);
        }
    }

    /**
     * Plays a track of the playlist. A paused track resumes where it stopped.
     */
    private void play(int index) {
        Playlist current = playlist;
        if (current == null || !current.isValidIndex(index)) {
            return;
        }
        AudioItem item = current.getItem(index);
        // Resumes only when paused on the same index holding the same track. If index 2 now holds
        // a different track, areSame fails and the new track is prepared from the start.
        if (state == PlayerState.Paused && mediaPlayer != null && current.isCurrentIndex(index)
                && AudioItem.areSame(item, currentItem)) {
            mediaPlayer.start();
            setState(PlayerState.Playing);
            return;
        }
        // Releasing first keeps at most one MediaPlayer alive; callbacks from a released player
        // fail the identity checks in onPrepared and onCompletion.
        releasePlayer();
        pauseWhenPrepared = false;
        // The index is set before the broadcasts, so receivers of TRACK_CHANGED read the new
        // track.
        current.setCurrentIndex(index);
        currentItem = item;
        broadcast(new Intent(BROADCAST_TRACK_CHANGED));
        broadcastNowPlayingText();
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                // Asset uris are relative to audioFolder when there is one: folder "audio" and uri
                // "a.mp3" open "audio/a.mp3".
                String path = current.audioFolder != null && current.audioFolder.length() > 0
                        ? current.audioFolder + "/" + item.uri : item.uri;
                AssetFileDescriptor fd = getAssets().openFd(path);
                mediaPlayer.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                // setDataSource has taken its own reference to the file, so the asset descriptor
                // can be closed here.
                fd.close();
                streaming = false;
            } else if (audioCache != null && audioCache.isDownloaded(item.uri)
                    && new File(audioCache.getFilePath(item.uri)).exists()) {
                // Reached only when the cache marks the key downloaded and the file still exists
                // on disk; otherwise the track streams.
                mediaPlayer.setDataSource(audioCache.getFilePath(item.uri));
                streaming = false;
            } else {
                mediaPlayer.setDataSource(item.uri);
                streaming = true;
            }
            // The state is set first, so the notification built next shows the new track's text.
            setState(PlayerState.Preparing);
            // Called for every new track; it keeps the service in the foreground and replaces the
            // notification.
            startForeground(NOTIFICATION_ID, buildNotification());
            // Returns at once; onPrepared starts playback, or onError reports a failure.
            mediaPlayer.prepareAsync();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            releasePlayer();
            setState(PlayerState.Stopped);
            broadcastError(getString(R.string.error_unable_to_play, item.title));
        }
    }

    private void pause() {
        if (state == PlayerState.Playing && mediaPlayer != null) {
            mediaPlayer.pause();
            setState(PlayerState.Paused);
        } else if (state == PlayerState.Preparing) {
            // The player cannot pause before it is prepared, so the flag makes onPrepared stop at
            // Paused.
            pauseWhenPrepared = true;
        }
    }

    private void stop() {
        releasePlayer();
        setState(PlayerState.Stopped);
        // true also removes the notification.
        stopForeground(true);
    }

    private void releasePlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    @Override
    public void onPrepared(MediaPlayer player) {
        // Ignores callbacks from a player that play has since replaced.
        if (player != mediaPlayer) {
            return;
        }
        // A seek requested before preparation is applied once and then cleared.
        if (startPosition > 0) {
            player.seekTo(startPosition);
            startPosition = 0;
        }
        if (pauseWhenPrepared) {
            // The player stays prepared but not started, so a later PLAY of the same track resumes
            // it with start().
            setState(PlayerState.Paused);
            return;
        }
        player.start();
        setState(PlayerState.Playing);
    }

    /**
     * At the end of a track the playlist's repeat and shuffle modes choose the next one.
     */
    @Override
    public void onCompletion(MediaPlayer player) {
        if (player != mediaPlayer) {
            return;
        }
        // -1 means the playlist ends here under its repeat and shuffle modes.
        int next = playlist != null ? playlist.next(Playlist.AdvanceType.AUTOMATIC) : -1;
        if (next == -1) {
            stop();
        } else {
            releasePlayer();
            play(next);
        }
    }

    @Override
    public boolean onError(MediaPlayer player, int what, int extra) {
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        stop();
        broadcastError(getString(R.string.error_unable_to_play, currentItem != null ? currentItem.title : ""));
        return true;
    }

    private void setState(PlayerState newState) {
        state = newState;
        Playlist current = playlist;
        if (current != null) {
            current.playerState = newState;
        }
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra("com.example.kpopmp3offline.extra.STATE", newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcast(intent);
        // Preparing and Stopped skip the refresh: play has just posted the notification through
        // startForeground, and stop removes it.
        if (newState == PlayerState.Playing || newState == PlayerState.Paused) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(NOTIFICATION_ID, buildNotification());
        }
    }

    /**
     * The notification reopens the screen that owns the playlist, or the app's first screen for
     * a playlist that names none.
     */
    private Notification buildNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(state == PlayerState.Paused ? android.R.drawable.ic_media_pause
                        : android.R.drawable.ic_media_play)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getNowPlayingText())
                .setOngoing(state != PlayerState.Paused)
                .setOnlyAlertOnce(true);
        Playlist current = playlist;
        Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        // An empty ownerClassName keeps the launch intent.
        if (current != null && current.ownerClassName != null && current.ownerClassName.length() > 0) {
            intent = new Intent().setComponent(new ComponentName(this, current.ownerClassName));
        }
        if (intent != null) {
            // SINGLE_TOP delivers the intent to a screen already on top instead of opening
            // another.
            intent.putExtra("fromNotification", true);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // FLAG_UPDATE_CURRENT replaces the extras of the existing PendingIntent with request
            // code 0, so the notification always opens the latest target.
            builder.setContentIntent(PendingIntent.getActivity(this, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        return builder.build();
    }

    private void broadcastNowPlayingText() {
        Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra("com.example.kpopmp3offline.extra.NOW_PLAYING_TEXT", getNowPlayingText());
        broadcast(intent);
    }

    private void broadcastError(String message) {
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra("com.example.kpopmp3offline.extra.ERROR_MESSAGE", message);
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    String getPlayAction() {
        return ACTION_PLAY;
    }

    String getPauseAction() {
        return ACTION_PAUSE;
    }

    String getStopAction() {
        return ACTION_STOP;
    }

    String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    String getNextAction() {
        return ACTION_NEXT;
    }

    Playlist getPlaylist() {
        return playlist;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    void setPlayWhenReady(boolean playWhenReady) {
        this.playWhenReady = playWhenReady;
    }

    AudioItem getCurrentItem() {
        return currentItem;
    }

    PlayerState getState() {
        return state;
    }

    boolean isPlaying() {
        return state == PlayerState.Playing;
    }

    boolean isPaused() {
        return state == PlayerState.Paused;
    }

    boolean isStopped() {
        return state == PlayerState.Stopped;
    }

    /**
     * True while a remote track plays from the network rather than from a local file.
     */
    boolean isStreaming() {
        // False once stopped even if the last track streamed, because streaming itself is not
        // reset.
        return streaming && state != PlayerState.Stopped;
    }

    boolean hasTrack() {
        return currentItem != null && state != PlayerState.Stopped;
    }

    /**
     * @return the position in milliseconds, or -1 when no track is prepared.
     */
    int getPosition() {
        // Also -1 during Preparing, when the player exists but has no position to read yet.
        return mediaPlayer != null && (state == PlayerState.Playing || state == PlayerState.Paused)
                ? mediaPlayer.getCurrentPosition() : -1;
    }

    /**
     * @return the duration in milliseconds, or -1 when no track is prepared.
     */
    int getDuration() {
        return mediaPlayer != null && (state == PlayerState.Playing || state == PlayerState.Paused)
                ? mediaPlayer.getDuration() : -1;
    }

    void seekTo(int position) {
        if (mediaPlayer != null && (state == PlayerState.Playing || state == PlayerState.Paused)) {
            mediaPlayer.seekTo(position);
            Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
            intent.putExtra("com.example.kpopmp3offline.extra.SEEK_POSITION", position);
            broadcast(intent);
        } else {
            // While no track is prepared, the position waits in startPosition for the next
            // onPrepared, and no broadcast is sent.
            startPosition = position;
        }
    }

    Playlist.RepeatMode getRepeatMode() {
        Playlist current = playlist;
        return current != null ? current.repeatMode : Playlist.RepeatMode.OFF;
    }

    void setRepeatMode(Playlist.RepeatMode repeatMode) {
        Playlist current = playlist;
        if (current != null) {
            current.repeatMode = repeatMode;
        }
    }

    Playlist.ShuffleMode getShuffleMode() {
        Playlist current = playlist;
        return current != null ? current.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * @return the current track's title, its address if it has none, or "" with no track.
     */
    String getNowPlayingText() {
        AudioItem item = currentItem;
        if (item == null) {
            return "";
        }
        return item.title.length() > 0 ? item.title : item.uri;
    }
}
