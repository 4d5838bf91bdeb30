/*
 * A screen binds, hands over a Playlist with setPlaylist, and then drives playback with start
 * intents that use the strings from the get…Action methods. Playback goes back to the screen
 * through package-local broadcasts of state, track, title, position and errors. Each new track
 * starts in playIndex, which picks the data source, resets the single MediaPlayer and prepares it
 * asynchronously. After that, onPrepared, onCompletion and onError move the state. setState is the
 * only place the state changes, is announced and controls the foreground notification. A binding
 * to AudioCacheService supplies cached file paths, and a receiver on its download broadcasts plays
 * autoplay downloads.
 */
package com.mivorio.dev710560.app762733;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ServiceInfo;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of the playlist a screen hands over through the binder. The screens send the
 * PLAY, PAUSE, STOP, NEXT and PREVIOUS actions as intents and follow the state through the
 * broadcasts. A track is played from its cached file when the cache holds one, else from its
 * asset or url. A download asked for with autoplay plays once the cache reports the file.
 */
public class AudioService extends Service implements FocusCallback, MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener {

    /**
     * Stopped is both the initial and the final state. Preparing lasts from prepareAsync until
     * onPrepared or onError.
     */
    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    private static final String ACTION_PLAY = "com.mivorio.dev710560.app762733.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.mivorio.dev710560.app762733.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.mivorio.dev710560.app762733.audio.action.STOP";
    private static final String ACTION_NEXT = "com.mivorio.dev710560.app762733.audio.action.NEXT";
    private static final String ACTION_PREVIOUS = "com.mivorio.dev710560.app762733.audio.action.PREVIOUS";

    /**
     * The same id is passed to each startForeground call, so one notification is updated in place
     * rather than new ones being stacked.
     */
    private static final int NOTIFICATION_ID = 1;
    private static final String CHANNEL_ID = "com.mivorio.dev710560.app762733.audio";

    /**
     * Index played by setPlaylist when autoPlay is set.
     */
    public int startIndex;

    private MediaPlayer player;
    private AudioFocusHelper audioFocusHelper;
    private PlaybackState state = PlaybackState.Stopped;
    private Playlist playlist;
    private AudioItem currentItem;
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    /**
     * True only when the current source is an http or https url. Cached files, assets and other
     * schemes set it false.
     */
    private boolean streaming;
    /**
     * Set by a pause request while Preparing, so that onPrepared goes to Paused instead of
     * starting. It is cleared whenever a new track, stop or error begins.
     */
    private boolean pausePending;
    /**
     * Read only by setPlaylist, so setAutoPlay has to be called before the playlist is handed over
     * to have any effect.
     */
    private boolean autoPlay;
    /**
     * Taken from the bind intent and from PLAY intents, keeping the old value when the extra is
     * absent. It is echoed in every STATE_CHANGED broadcast.
     */
    private int playerType;

    /**
     * Null until the binding connects and again after it drops. While it is null,
     * getCachedFilePath returns null and tracks play from their asset or url.
     */
    private AudioCache audioCache;
    private AudioCacheReceiver audioCacheReceiver;
    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Any other kind of binder leaves audioCache null.
            if (binder instanceof ServiceBinder) {
                audioCache = (AudioCache) ((ServiceBinder) binder).serviceReference.get();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioCache = null;
        }
    };

    /**
     * Plays a track whose download was asked for with autoplay, once the cache has its file, when
     * the track is in this service's playlist.
     */
    private class AudioCacheReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Downloads without the AUTOPLAY extra, or downloads that arrive before a playlist is
            // set, are ignored.
            if (playlist == null || !intent.getBooleanExtra("com.mivorio.dev710560.app762733.extra.AUTOPLAY", false)) {
                return;
            }
            // The downloaded url is looked up in the playlist. TO_PATH is passed on as the local
            // file, so playIndex does not depend on the cache lookup for this track.
            final int index = playlist.indexOfUri(intent.getStringExtra("com.mivorio.dev710560.app762733.extra.FROM_URI"));
            if (index != -1) {
                playIndex(index, intent.getStringExtra("com.mivorio.dev710560.app762733.extra.TO_PATH"));
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        audioFocusHelper = new AudioFocusHelper(this, this);
        // BIND_AUTO_CREATE starts the cache service if it is not running. The binding is released
        // in onDestroy.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        final IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app762733.AudioCache.broadcast.DOWNLOADED");
        filter.addAction("com.mivorio.dev710560.app762733.AudioCache.broadcast.ALREADY_IN_CACHE");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        audioCacheReceiver = new AudioCacheReceiver();
        // From API 33 the exported flag can be passed. RECEIVER_NOT_EXPORTED limits delivery to
        // broadcasts sent by this app.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(audioCacheReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(audioCacheReceiver, filter);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind reads the player type, with 0 as the default. A later PLAY intent may replace
        // it.
        playerType = intent.getIntExtra("com.mivorio.dev710560.app762733.extra.PLAYER_TYPE", 0);
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // A paused or playing service outlives its last client. Returning false means onRebind is
        // not called on a later bind.
        if (state == PlaybackState.Stopped) {
            stopSelf();
        }
        return false;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A restart with a null intent does nothing. START_NOT_STICKY also keeps the system from
        // recreating the service after it is killed.
        if (intent == null || intent.getAction() == null) {
            return START_NOT_STICKY;
        }
        final String action = intent.getAction();
        if (ACTION_PLAY.equals(action)) {
            playerType = intent.getIntExtra("com.mivorio.dev710560.app762733.extra.PLAYER_TYPE", playerType);
            // The default index is the playlist's current one, or 0 when there is no playlist or
            // no current track.
            final int current = playlist != null && playlist.getCurrentIndex() != -1 ? playlist.getCurrentIndex() : 0;
            final int index = intent.getIntExtra("com.mivorio.dev710560.app762733.extra.TRACK_INDEX", current);
            // Playback resumes in place only when paused on the same index and the item there
            // still has the same url. Otherwise, for example after a reload put a different track
            // at that index, the track restarts through playIndex.
            if (state == PlaybackState.Paused && playlist != null && index == playlist.getCurrentIndex()
                    && AudioItem.isSameTrack(currentItem, playlist.getItem(index))) {
                // When focus is refused, the service stays Paused.
                if (audioFocusHelper.requestFocus(AudioManager.AUDIOFOCUS_GAIN)) {
                    player.start();
                    setState(PlaybackState.Playing);
                }
            } else {
                playIndex(index, null);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null) {
                // advance moves the playlist's current index. If playIndex finds no item at the
                // new index, playback is stopped.
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                if (!playIndex(playlist.getCurrentIndex(), null)) {
                    stop();
                }
            }
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null) {
                playlist.moveToPrevious();
                if (!playIndex(playlist.getCurrentIndex(), null)) {
                    stop();
                }
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // The receiver and the binding made in onCreate are undone first, then the player is
        // released.
        unregisterReceiver(audioCacheReceiver);
        unbindService(cacheConnection);
        if (player != null) {
            player.release();
            player = null;
        }
        // Passing true also removes the notification.
        stopForeground(true);
        super.onDestroy();
    }

    private MediaPlayer getPlayer() {
        if (player == null) {
            player = new MediaPlayer();
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            // The partial wake lock keeps the CPU running during playback with the screen off.
            player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
            // This service is the target of all four listeners, so player events arrive in
            // onPrepared, onCompletion, onError and onSeekComplete.
            player.setOnPreparedListener(this);
            player.setOnCompletionListener(this);
            player.setOnErrorListener(this);
            player.setOnSeekCompleteListener(this);
        }
        return player;
    }

    /**
     * Plays the playlist's item at index from the start: from localPath when given, else from the
     * item's asset, cached file or url. Returns false when there is no such item. When audio focus
     * is refused nothing changes.
     */
    private boolean playIndex(int index, String localPath) {
        final AudioItem item = playlist != null ? playlist.getItem(index) : null;
        if (item == null) {
            return false;
        }
        // Returns true when focus is refused, so callers treat the call as handled and do not call
        // stop. The index, item and player stay unchanged.
        if (!audioFocusHelper.requestFocus(AudioManager.AUDIOFOCUS_GAIN)) {
            return true;
        }
        // The index and item are set before the source is tried, so a source that fails still
        // leaves them pointing at this track.
        playlist.setCurrentIndex(index);
        currentItem = item;
        pausePending = false;
        final MediaPlayer mp = getPlayer();
        // reset clears any previous track, so setDataSource can be called whatever state the
        // player was in.
        mp.reset();
        try {
            // An explicit localPath, as sent by the cache receiver, takes priority over the cache
            // lookup.
            final String cachedPath = localPath != null ? localPath : getCachedFilePath(item.url);
            if (cachedPath != null) {
                mp.setDataSource(cachedPath);
                streaming = false;
            } else if (item.isAsset()) {
                // Asset tracks sit under the playlist folder when one is set.
                String name = item.url;
                // For example, with audioFolder "music" and url "a.mp3", the asset opened is
                // "music/a.mp3". An empty folder leaves the name as it is.
                if (playlist.audioFolder != null && !"".equals(playlist.audioFolder)) {
                    name = playlist.audioFolder + "/" + name;
                }
                final AssetFileDescriptor afd = getAssets().openFd(name);
                try {
                    mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                } finally {
                    // The descriptor can be closed once setDataSource returns. The finally block
                    // also closes it when setDataSource throws.
                    afd.close();
                }
                streaming = false;
            } else {
                final Uri uri = Uri.parse(item.url);
                mp.setDataSource(this, uri);
                // Other schemes, such as content or file, play through the same call but count as
                // not streaming.
                streaming = "http".equalsIgnoreCase(uri.getScheme()) || "https".equalsIgnoreCase(uri.getScheme());
            }
        } catch (IOException e) {
            // A source failure is reported like a player error, with a Stopped state and an ERROR
            // broadcast. true is returned so that callers do not also call stop.
            onError(mp, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            return true;
        }
        // TRACK_CHANGED and the title go out before Preparing, so listeners see the new index
        // before the state change.
        final Intent trackChanged = new Intent("com.mivorio.dev710560.app762733.broadcast.TRACK_CHANGED");
        trackChanged.putExtra("com.mivorio.dev710560.app762733.extra.TRACK_INDEX", index);
        broadcast(trackChanged);
        final Intent nowPlaying = new Intent("com.mivorio.dev710560.app762733.broadcast.NOW_PLAYING_TEXT_CHANGED");
        nowPlaying.putExtra("com.mivorio.dev710560.app762733.extra.NOW_PLAYING_TEXT", getCurrentTrackTitle());
        broadcast(nowPlaying);
        setState(PlaybackState.Preparing);
        // prepareAsync returns at once. onPrepared or onError completes the start.
        mp.prepareAsync();
        return true;
    }

    /**
     * The path of the track's downloaded file when the cache holds one that exists, else null.
     */
    private String getCachedFilePath(String url) {
        // The cache must hold the url and mark it downloaded, and the file must still exist. An
        // entry whose file has been removed falls back to the asset or url.
        if (audioCache != null && url != null && audioCache.hasItem(url) && audioCache.getItem(url).downloaded) {
            final String path = audioCache.getFilePath(url);
            if (new File(path).exists()) {
                return path;
            }
        }
        return null;
    }

    private void pause() {
        // A pause during Preparing is deferred to onPrepared. In Stopped or Paused, nothing
        // happens.
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        } else if (state == PlaybackState.Preparing) {
            pausePending = true;
        }
    }

    private void stop() {
        if (player != null) {
            // reset keeps the player object for the next track instead of releasing it.
            player.reset();
        }
        pausePending = false;
        setState(PlaybackState.Stopped);
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // setPackage limits these broadcasts to receivers in this app.
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    /**
     * Sends STATE_CHANGED and keeps the service in the foreground while a track is preparing or
     * playing. Stopped ends the service once nothing is bound to it.
     */
    private void setState(PlaybackState newState) {
        state = newState;
        final Intent intent = new Intent("com.mivorio.dev710560.app762733.broadcast.STATE_CHANGED");
        intent.putExtra("com.mivorio.dev710560.app762733.extra.STATE", state.name());
        intent.putExtra("com.mivorio.dev710560.app762733.extra.PLAYER_TYPE", playerType);
        intent.putExtra("com.mivorio.dev710560.app762733.extra.CURRENT_ITEM", currentItem);
        broadcast(intent);
        switch (state) {
            case Preparing:
            case Playing:
                // API 29 added the typed startForeground, and media playback is passed as the
                // type.
                if (Build.VERSION.SDK_INT >= 29) {
                    startForeground(NOTIFICATION_ID, buildNotification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
                } else {
                    startForeground(NOTIFICATION_ID, buildNotification());
                }
                break;
            case Paused:
                // false leaves the notification showing while paused but takes the service out of
                // the foreground.
                stopForeground(false);
                break;
            default:
                stopForeground(true);
                // stopSelf does not end the service while a client is still bound, so a bound
                // screen keeps it alive.
                stopSelf();
                break;
        }
    }

    private android.app.Notification buildNotification() {
        final String label = getApplicationInfo().loadLabel(getPackageManager()).toString();
        // Creating a channel with an existing id only updates it, so repeating this on each build
        // still leaves one channel.
        if (Build.VERSION.SDK_INT >= 26) {
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel(CHANNEL_ID, label, NotificationManager.IMPORTANCE_LOW));
        }
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(getApplicationInfo().icon)
                .setContentTitle(label)
                .setContentText(getCurrentTrackTitle())
                .setOngoing(true);
        final Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (launch != null) {
            // FLAG_IMMUTABLE is required for PendingIntents from API 31.
            builder.setContentIntent(PendingIntent.getActivity(this, 0, launch, PendingIntent.FLAG_IMMUTABLE));
        }
        return builder.build();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // A pause requested during preparation arrives here. The track is prepared but not
        // started, so a PLAY on the same index resumes it with player.start.
        if (pausePending) {
            pausePending = false;
            setState(PlaybackState.Paused);
        } else {
            mp.start();
            setState(PlaybackState.Playing);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (playlist == null) {
            stop();
            return;
        }
        final int index = playlist.getCurrentIndex();
        // ONE_TRACK replays the same index from the start.
        if (repeatMode == Playlist.RepeatMode.ONE_TRACK) {
            if (!playIndex(index, null)) {
                stop();
            }
            return;
        }
        // If advance leaves the index where it was, playback stops unless the mode is ALL_TRACKS.
        // Otherwise the new index is played, and playback stops only when there is no item at it.
        playlist.advance(Playlist.AdvanceReason.END_OF_TRACK);
        if (playlist.getCurrentIndex() == index && repeatMode != Playlist.RepeatMode.ALL_TRACKS
                || !playIndex(playlist.getCurrentIndex(), null)) {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Returning true marks the error as handled, so MediaPlayer does not follow it with
        // onCompletion.
        mp.reset();
        pausePending = false;
        setState(PlaybackState.Stopped);
        final Intent intent = new Intent("com.mivorio.dev710560.app762733.broadcast.ERROR");
        intent.putExtra("com.mivorio.dev710560.app762733.extra.ERROR_MESSAGE", getString(R.string.error_could_not_play_track));
        broadcast(intent);
        return true;
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        final Intent intent = new Intent("com.mivorio.dev710560.app762733.broadcast.POSITION_CHANGED");
        // The position is in milliseconds, read after the seek has finished.
        intent.putExtra("com.mivorio.dev710560.app762733.extra.SEEK_POSITION", mp.getCurrentPosition());
        broadcast(intent);
    }

    @Override
    public void onFocusGained() {
        if (player != null) {
            // Restores full volume after a ducked focus loss.
            player.setVolume(1f, 1f);
        }
    }

    @Override
    public void onFocusLost(boolean canDuck) {
        if (canDuck) {
            if (player != null) {
                // Ducking lowers the volume to 20% instead of pausing. A loss without ducking
                // pauses only while Playing, so a track that is Preparing still starts.
                player.setVolume(0.2f, 0.2f);
            }
        } else if (state == PlaybackState.Playing) {
            pause();
        }
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public boolean isPlaying() {
        // Preparing counts too, so this is true from playIndex until onPrepared or onError decides
        // the outcome.
        return state == PlaybackState.Playing || state == PlaybackState.Preparing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public boolean isStreaming() {
        return streaming;
    }

    /**
     * Only Playing and Paused have a prepared player, so position, duration and seek are used only
     * in those states.
     */
    private boolean isPrepared() {
        return state == PlaybackState.Playing || state == PlaybackState.Paused;
    }

    public boolean hasCurrentTrack() {
        return currentItem != null && isPrepared();
    }

    public String getCurrentTrackTitle() {
        return currentItem != null && currentItem.title != null ? currentItem.title : "";
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (playlist != null) {
            // A null playlist keeps the previous repeat mode.
            repeatMode = playlist.repeatMode;
        }
        if (autoPlay) {
            // autoPlay plays startIndex every time a playlist is set, not only the first time.
            playIndex(startIndex, null);
        }
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public int getCurrentPosition() {
        // -1 means there is no prepared track.
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        // A duration the player cannot report, as with live streams, comes back negative and is
        // clamped to 0.
        return isPrepared() ? Math.max(0, player.getDuration()) : 0;
    }

    public void seekTo(int ms) {
        if (isPrepared()) {
            player.seekTo(ms);
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return repeatMode;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        repeatMode = mode;
        if (playlist != null) {
            // Written back so the playlist and the service agree, and a later setPlaylist with the
            // same playlist keeps the mode.
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        // Without a playlist, SEQUENTIAL is reported.
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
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

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }
}
