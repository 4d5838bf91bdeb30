/*
 * Drives AudioService through the same start intents its screens send and checks three things: the
 * broadcasts it emits, its reported playback state, and the shadow MediaPlayer it drives. setUp
 * makes every media source report a TONE_MS duration and keeps the newest MediaPlayer in player.
 * It also records each service broadcast in received. A test must call bind before send, because
 * send goes to the bound service. actionsAndStates turns the recorded broadcasts into short names
 * and empties the list, so each check sees only what arrived since the last read or clear.
 */
package com.mivorio.dev710560.app762733;

import android.app.Application;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Shared prefix for every action, extra and broadcast name used here; each name is this prefix
     * plus a suffix such as "broadcast.ERROR".
     */
    private static final String P = "com.mivorio.dev710560.app762733.";
    /** The packaged sample tones last 500 ms (4000 frames at 8 kHz). */
    private static final int TONE_MS = 500;

    private Application app;
    private AudioService service;
    private MediaPlayer player;
    /**
     * Filled on the main looper, so it only grows when idle or idleFor runs; emptied by
     * actionsAndStates or by a direct clear.
     */
    private final List<Intent> received = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // A duration of TONE_MS and a preparation delay of 0 mean a track completes exactly
        // TONE_MS of looper time after it starts, which the repeat-mode checks rely on when they
        // call idleFor(TONE_MS).
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(TONE_MS, 0));
        // Overwritten by each new MediaPlayer, so player always refers to the most recently
        // created one.
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> player = mp);
        IntentFilter filter = new IntentFilter(P + "broadcast.STATE_CHANGED");
        filter.addAction(P + "broadcast.NOW_PLAYING_TEXT_CHANGED");
        filter.addAction(P + "broadcast.POSITION_CHANGED");
        filter.addAction(P + "broadcast.TRACK_CHANGED");
        filter.addAction(P + "broadcast.ERROR");
        // An intent only matches a filter that lists each of its categories, so this lets
        // broadcasts tagged CATEGORY_DEFAULT through; intents with no category still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
    }

    /** Creates and binds the service as the screens do, and hands it the playlist. */
    private void bind(Playlist playlist) {
        Intent start = new Intent(P + "audio.action.START", null, app, AudioService.class);
        start.putExtra(P + "extra.PLAYER_TYPE", 0);
        AudioService created = Robolectric.buildService(AudioService.class, start).create().get();
        // The binder's serviceReference supplies the AudioService instance that the tests call.
        ServiceBinder binder = (ServiceBinder) created.onBind(start);
        service = (AudioService) binder.serviceReference.get();
        // Runs whatever create and bind posted to the main looper before the playlist is handed
        // over.
        idle();
        service.setPlaylist(playlist);
        service.startIndex = 0;
        // With start index 0 and autoplay off, nothing plays until a test sends a play action.
        service.setAutoPlay(false);
    }

    /**
     * Every item gets the same type and a title "Track i"; descriptions are an empty array, and
     * the fixed storageKey ties the playlist to this test.
     */
    private static Playlist playlist(String[] files, String type) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(RuntimeEnvironment.getApplication());
        expander.storageKey = "AudioServiceTest";
        String[] titles = new String[files.length];
        String[] types = new String[files.length];
        for (int i = 0; i < files.length; i++) {
            titles[i] = "Track " + i;
            types[i] = type;
        }
        return expander.expand(files, titles, new String[0], types).build();
    }

    private static Playlist tones() {
        return playlist(new String[]{"tone_a440.wav", "tone_c523.wav", "tone_e659.wav"}, "asset");
    }

    /**
     * An index below 0 leaves out TRACK_INDEX, as pause, next, previous and stop do. The intent
     * goes straight to onStartCommand with start id 1, then the looper is idled so the resulting
     * broadcasts are recorded before any assertion.
     */
    private void send(String action, int index) {
        Intent intent = new Intent(action, null, app, AudioService.class);
        if (index >= 0) {
            intent.putExtra(P + "extra.TRACK_INDEX", index);
        }
        service.onStartCommand(intent, 0, 1);
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A state broadcast becomes its STATE extra and any other becomes the action suffix, e.g.
     * STATE_CHANGED with "Playing" gives "Playing", and an ERROR broadcast gives "ERROR".
     */
    private List<String> actionsAndStates() {
        List<String> out = new ArrayList<>();
        for (Intent intent : received) {
            String action = intent.getAction().substring((P + "broadcast.").length());
            String state = intent.getStringExtra(P + "extra.STATE");
            out.add(state != null ? state : action);
        }
        received.clear();
        return out;
    }

    @Test
    public void playsAssetTracksAndMovesAsThePlaylistSays() {
        Playlist playlist = tones();
        bind(playlist);
        // Starting index 1 emits the track change and text change first, then the Preparing and
        // Playing states.
        send(service.getPlayAction(), 1);
        assertEquals("[TRACK_CHANGED, NOW_PLAYING_TEXT_CHANGED, Preparing, Playing]", actionsAndStates().toString());
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        assertEquals("Track 1", service.getCurrentTrackTitle());
        assertTrue(service.hasCurrentTrack());
        assertFalse(service.isStreaming());
        assertEquals(TONE_MS, service.getDuration());
        assertTrue(shadowOf(player).isReallyPlaying());
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Track 1", notification.extras.getString(Notification.EXTRA_TEXT));

        // Cleared so that the first broadcast after seekTo is the position update read just below.
        received.clear();
        service.seekTo(200);
        idle();
        assertEquals(200, received.get(0).getIntExtra(P + "extra.SEEK_POSITION", -1));

        send(service.getPauseAction(), -1);
        assertEquals(AudioService.PlaybackState.Paused, service.getPlaybackState());
        assertFalse(shadowOf(player).isReallyPlaying());
        send(service.getPlayAction(), playlist.getCurrentIndex());
        // received was not cleared after the seek, so the list holds the seek's POSITION_CHANGED,
        // then the pause and the resume.
        assertEquals("[POSITION_CHANGED, Paused, Playing]", actionsAndStates().toString());
        AudioManager audioManager = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // Replays a permanent focus loss through the listener of the service's last focus request;
        // the service answers by pausing.
        shadowOf(audioManager).getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertEquals(AudioService.PlaybackState.Paused, service.getPlaybackState());
        send(service.getPlayAction(), playlist.getCurrentIndex());

        // From index 1, next gives 2, a second next wraps to 0, and previous from 0 wraps back to
        // 2.
        send(service.getNextAction(), -1);
        assertEquals(2, playlist.getCurrentIndex());
        assertEquals("Track 2", service.getCurrentTrackTitle());
        send(service.getNextAction(), -1);
        assertEquals(0, playlist.getCurrentIndex());
        send(service.getPreviousAction(), -1);
        assertEquals(2, playlist.getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());

        send(service.getPlayAction(), 2);
        received.clear();
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        // With ONE_TRACK the completion after TONE_MS restarts index 2 and repeats the full start
        // sequence of four broadcasts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(TONE_MS));
        assertEquals(2, playlist.getCurrentIndex());
        assertEquals("[TRACK_CHANGED, NOW_PLAYING_TEXT_CHANGED, Preparing, Playing]", actionsAndStates().toString());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // With ALL_TRACKS the completion on the last track (index 2) wraps to 0 and keeps playing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(TONE_MS));
        assertEquals(0, playlist.getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());

        send(service.getPlayAction(), 2);
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        // With OFF the completion on the last track stops playback, and the service stops itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(TONE_MS));
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
        assertTrue(shadowOf(service).isStoppedBySelf());

        send(service.getPlayAction(), 0);
        send(service.getStopAction(), -1);
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
        // After stop the position reads -1 and the service has left the foreground.
        assertEquals(-1, service.getCurrentPosition());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void playsCachedAndDownloadedTracksFromTheirFiles() throws Exception {
        String[] urls = {"http://localhost:8765/a.wav", "http://localhost:8765/b.wav", "http://localhost:8765/c.wav"};
        File cached = new File(app.getFilesDir(), "b.wav");
        // Creates an empty file only so that the cached path exists on disk.
        new FileOutputStream(cached).close();
        AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
        // Marks urls[1] as cached at that path; the service is expected to look this entry up
        // through the binder registered below.
        cache.putString(urls[1], cached.getPath());
        cache.putBoolean(urls[1], true);
        IBinder cacheBinder = cache.onBind(new Intent(app, AudioCacheService.class));
        // Any bindService call for AudioCacheService now gets this cache's binder, so AudioService
        // sees the entries set above.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class), cacheBinder);
        Playlist playlist = playlist(urls, "file");
        bind(playlist);

        // urls[0] has no cache entry, so the player streams straight from the URL.
        send(service.getPlayAction(), 0);
        assertTrue(service.isStreaming());
        assertEquals(DataSource.toDataSource(urls[0]), shadowOf(player).getDataSource());

        send(service.getPlayAction(), 1);
        assertFalse(service.isStreaming());
        assertEquals(DataSource.toDataSource(cached.getPath()), shadowOf(player).getDataSource());

        File downloaded = new File(app.getFilesDir(), "c.wav");
        // Mimics the cache service's DOWNLOADED broadcast for urls[2]; with AUTOPLAY set, the
        // service moves to index 2 and plays from TO_PATH instead of streaming.
        Intent done = new Intent(P + "AudioCache.broadcast.DOWNLOADED");
        done.addCategory(Intent.CATEGORY_DEFAULT);
        done.putExtra(P + "extra.FROM_URI", urls[2]);
        done.putExtra(P + "extra.TO_PATH", downloaded.getPath());
        done.putExtra(P + "extra.AUTOPLAY", true);
        app.sendBroadcast(done);
        idle();
        assertEquals(2, playlist.getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        assertFalse(service.isStreaming());
        assertEquals(DataSource.toDataSource(downloaded.getPath()), shadowOf(player).getDataSource());
    }

    @Test
    public void playerErrorsSendStoppedThenError() {
        Playlist playlist = playlist(new String[]{"tone_a440.wav", "missing.wav"}, "asset");
        bind(playlist);
        send(service.getPlayAction(), 0);
        received.clear();
        // Fires the player's error listener as a failing decoder would; the service reports
        // Stopped before ERROR.
        shadowOf(player).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        idle();
        assertEquals("[Stopped, ERROR]", actionsAndStates().toString());

        send(service.getPlayAction(), 1);
        // Playing "missing.wav" emits only Stopped and ERROR, with no track change before them, so
        // index 1 is the ERROR broadcast.
        Intent error = received.get(1);
        assertEquals(app.getString(R.string.error_could_not_play_track), error.getStringExtra(P + "extra.ERROR_MESSAGE"));
        assertEquals("[Stopped, ERROR]", actionsAndStates().toString());
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
    }
}
