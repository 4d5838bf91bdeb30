/*
 * Runs each per-screen PlaylistManager IntentService on one intent and checks the broadcasts it
 * sends. A run creates the service and optionally feeds it a CANCEL first. It then handles the
 * intent on the test thread, destroys the service and idles the main looper so queued broadcasts
 * reach a receiver registered only for that run. Expand tests start a loopback HttpServer on port
 * 8765 that serves FEED, and stopServer closes it after each test. The later tests check Playlist
 * directly (index movement under each repeat mode, shuffle order, expandability) and the rows that
 * PlaylistAdapter lays out in a RecyclerView.
 */
package com.mivorio.dev710560.app762733;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The playlist managers driven by the intents their screens send, with the sample feed served on the
 * loopback port the sample playlists name; and the Playlist rules the screens rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Extra names share one prefix across all managers, while actions and broadcasts embed the
     * Audio number, as run builds them.
     */
    private static final String EXTRA = "com.mivorio.dev710560.app762733.PlaylistManager.extra.";
    /**
     * Three items, the middle one without an enclosure; the expand test expects two tracks, so
     * only items with an enclosure become tracks. The channel link, image url and itunes:author
     * are expected as the playlist's info, image and author.
     */
    private static final String FEED = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
            + "<rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\"><channel>"
            + "<title>Test Show</title><link>http://localhost:8765/show</link><description>About it</description>"
            + "<itunes:author>Host</itunes:author><image><url>http://localhost:8765/show.png</url><title>x</title></image>"
            + "<item><title>Episode 1</title><description>First</description>"
            + "<enclosure url=\"http://localhost:8765/audio/ep1.mp3\" type=\"audio/mpeg\" length=\"1\"/></item>"
            + "<item><title>No audio</title></item>"
            + "<item><title>Episode 2</title><enclosure url=\"http://localhost:8765/audio/ep2.mp3\" type=\"audio/mpeg\"/></item>"
            + "</channel></rss>";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Cleared at the start of each run, so after a run it holds only that run's broadcasts, in
     * arrival order.
     */
    private final List<Intent> broadcasts = new ArrayList<Intent>();
    private HttpServer server;

    @After
    public void stopServer() {
        // Null in tests that never serve the feed.
        if (server != null) {
            server.stop(0);
        }
    }

    /** Serves the feed at /feeds/podcast.xml with the given HTTP code. */
    private void serveFeed(final int code) throws IOException {
        // The port is fixed, so only one server can exist at a time; stopServer frees the port for
        // the next test. A backlog of 0 asks for the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 8765), 0);
        server.createContext("/feeds/podcast.xml", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                byte[] body = FEED.getBytes("UTF-8");
                // The same body goes out for every code, so the 404 test differs from the 200 test
                // only in the status.
                exchange.sendResponseHeaders(code, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        server.start();
    }

    /** Runs one intent through the manager as the system does after the screen's startService. */
    private void run(Class<? extends android.app.IntentService> manager, String number, String action, Intent intent) {
        run(manager, number, action, intent, false);
    }

    /** As above; with cancelFirst, a CANCEL reaches the manager's onStartCommand before the intent is handled. */
    private void run(Class<? extends android.app.IntentService> manager, String number, String action, Intent intent, boolean cancelFirst) {
        // An action like "...Audio277805.PlaylistManager.action.EXPAND"; each manager answers only
        // the names with its own number.
        intent.setAction("com.mivorio.dev710560.app762733.Audio" + number + ".PlaylistManager.action." + action);
        intent.setClass(app, manager);
        IntentFilter filter = new IntentFilter();
        for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction("com.mivorio.dev710560.app762733.Audio" + number + ".PlaylistManager.broadcast." + b);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent received) {
                broadcasts.add(received);
            }
        };
        // Registered for this run only and cleared right after, so broadcasts from an earlier run
        // are neither kept nor received.
        app.registerReceiver(receiver, filter);
        broadcasts.clear();
        IntentServiceController<? extends android.app.IntentService> controller = Robolectric.buildIntentService(manager, intent).create();
        if (cancelFirst) {
            // The CANCEL must come after create and before handleIntent, since it has to reach
            // onStartCommand while the EXPAND is still queued.
            controller.get().onStartCommand(new Intent("com.mivorio.dev710560.app762733.Audio" + number + ".PlaylistManager.action.CANCEL"), 0, 1);
        }
        // handleIntent runs the intent on the test thread, so the work is done when it returns;
        // the idle below delivers the broadcasts it queued.
        controller.handleIntent().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        // Unregistered only after the idle, or the queued broadcasts would be lost.
        app.unregisterReceiver(receiver);
    }

    private String sent(int index) {
        String action = broadcasts.get(index).getAction();
        // Keeps the text after the last dot, e.g. "PLAYLIST_SAVED".
        return action.substring(action.lastIndexOf('.') + 1);
    }

    private String lastBroadcast() {
        return sent(broadcasts.size() - 1);
    }

    /** Audio277805.expandPlaylist(): a seed shell set on the manager, then EXPAND with the four arrays. */
    private void expand805() {
        Playlist.PlaylistExpander seed = new Playlist.PlaylistExpander(app);
        seed.storageKey = "Audio277805/playlist_762733_710560_277805";
        seed.createMode = Playlist.PlaylistCreateMode.AUTOMATIC;
        seed.ownerClassName = "com.mivorio.dev710560.app762733.Audio277805";
        // The manager expands the playlist already set as current, so the seed must be in place
        // before EXPAND; its storageKey comes back as PLAYLIST_ID.
        Audio277805_PlaylistManager.setCurrentPlaylist(seed.build());
        Intent intent = new Intent()
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio277805_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio277805_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio277805_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio277805_track_types)
                .putExtra(EXTRA + "FILENAME", "Audio277805_playlist.json")
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        run(Audio277805_PlaylistManager.class, "277805", "EXPAND", intent);
    }

    private Intent load(String filename) {
        // A maximum age of 86400000 ms (24 h); the stale file below is 90000000 ms (25 h) old, so
        // it falls past the limit.
        return new Intent().putExtra(EXTRA + "FILENAME", filename).putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L);
    }

    @Test
    public void expandBuildsTheFeedSavesItAndLoadGivesItBack() throws IOException {
        serveFeed(200);
        expand805();
        assertEquals("PLAYLIST_EXPANDED", sent(0));
        assertEquals("Audio277805/playlist_762733_710560_277805", broadcasts.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals("PLAYLIST_SAVED", lastBroadcast());
        assertEquals(PlaylistStatus.SAVED, Audio277805_PlaylistManager.readStatus(app));
        Playlist expanded = Audio277805_PlaylistManager.getCurrentPlaylist();
        // The feed's three items give two tracks, and index 1 is "Episode 2", the third item.
        assertEquals(2, expanded.size());
        assertEquals("Episode 1", expanded.getItem(0).title);
        assertEquals("http://localhost:8765/audio/ep2.mp3", expanded.getMediaUri(1));
        assertTrue(expanded.getItem(1).isDownloadable());
        assertEquals("Test Show", expanded.title);
        assertEquals("Host", expanded.author);
        assertEquals("http://localhost:8765/show.png", expanded.image);
        assertEquals("http://localhost:8765/show", expanded.info);
        assertTrue(app.getFileStreamPath("Audio277805_playlist.json").exists());

        run(Audio277805_PlaylistManager.class, "277805", "LOAD", load("Audio277805_playlist.json"));
        assertEquals("PLAYLIST_LOADED", lastBroadcast());
        // A load within the maximum age reports FRESH rather than SAVED.
        assertEquals(PlaylistStatus.FRESH, Audio277805_PlaylistManager.readStatus(app));
        Playlist loaded = Audio277805_PlaylistManager.getCurrentPlaylist();
        // Loading builds a new object that still counts as the same playlist, with the index reset
        // to 0 and the descriptions kept.
        assertFalse(loaded.isSameInstance(expanded));
        assertTrue(loaded.isSamePlaylist(expanded));
        assertEquals(0, loaded.getCurrentIndex());
        assertEquals(expanded.getMediaUri(1), loaded.getMediaUri(1));
        assertEquals("First", loaded.getItem(0).description);
    }

    @Test
    public void feedThatCannotBeFetchedEndsInErrorExpanding() throws IOException {
        serveFeed(404);
        expand805();
        assertEquals("ERROR", lastBroadcast());
        // The first broadcast carries the failure status and the playlist id, and nothing is
        // saved.
        assertEquals("ERROR_EXPANDING", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
        assertEquals("Audio277805/playlist_762733_710560_277805", broadcasts.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertFalse(app.getFileStreamPath("Audio277805_playlist.json").exists());
    }

    private void write(String filename, String text) throws IOException {
        // openFileOutput writes to the app's files directory, where LOAD and getFileStreamPath
        // look.
        FileOutputStream out = app.openFileOutput(filename, Context.MODE_PRIVATE);
        out.write(text.getBytes("UTF-8"));
        out.close();
    }

    /** LOAD on 277796's manager: fresh, stale, missing and unreadable files; an unreadable file on 801, 813, 816. */
    @Test
    public void loadAnswersLoadedOnlyForAFreshReadableFile() throws IOException {
        long now = System.currentTimeMillis();
        String items = "\"items\":[{\"title\":\"T\",\"url\":\"tone_a440.wav\",\"streamType\":\"ASSET\"}]}";
        // Only this file has a current timestamp and a currentIndex; "broken.json" is cut off
        // after its first key, so it cannot be parsed.
        write("fresh.json", "{\"timestamp\":" + now + ",\"id\":\"A\",\"currentIndex\":0," + items);
        write("stale.json", "{\"timestamp\":" + (now - 90000000L) + ",\"id\":\"A\"," + items);
        write("broken.json", "{\"timestamp\":");

        run(Audio277796_PlaylistManager.class, "277796", "LOAD", load("fresh.json"));
        assertEquals("PLAYLIST_LOADED", lastBroadcast());
        assertTrue(Audio277796_PlaylistManager.getCachedPlaylist().getCurrentItem().isAsset());

        // Each pair is a filename and the STATUS expected with PLAYLIST_NOT_LOADED; "missing.json"
        // is never written.
        String[][] cases = {{"stale.json", "STALE"}, {"missing.json", "NOT_FOUND"}, {"broken.json", "ERROR_LOADING"}};
        for (String[] c : cases) {
            run(Audio277796_PlaylistManager.class, "277796", "LOAD", load(c[0]));
            assertEquals(c[0], "PLAYLIST_NOT_LOADED", lastBroadcast());
            assertEquals(c[0], c[1], broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
        }
        // The same unreadable file gives ERROR_LOADING on three other managers too.
        run(Audio277801_PlaylistManager.class, "277801", "LOAD", load("broken.json"));
        assertEquals("ERROR_LOADING", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
        run(Audio277813_PlaylistManager.class, "277813", "LOAD", load("broken.json"));
        assertEquals("ERROR_LOADING", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
        run(Audio277816_PlaylistManager.class, "277816", "LOAD", load("broken.json"));
        assertEquals("ERROR_LOADING", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
    }

    /** A CANCEL that reaches 801's manager before its EXPAND is reported once, as CANCELLED_EXPANDING. */
    @Test
    public void aCancelBeforeTheExpandIsReportedOnce() {
        // The seed has id "id" and a null context; FILENAME is empty, and cancelFirst queues the
        // CANCEL ahead of the EXPAND.
        Audio277801_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander("id", null).build());
        run(Audio277801_PlaylistManager.class, "277801", "EXPAND", new Intent().putExtra(EXTRA + "FILENAME", ""), true);
        // Exactly one broadcast, so the cancel is not reported a second time when the EXPAND is
        // handled.
        assertEquals(1, broadcasts.size());
        assertEquals("CANCELLED_EXPANDING", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
    }

    /**
     * Builds n asset tracks named tone<i>.wav with no titles or descriptions; n of 0 gives an
     * empty playlist.
     */
    private static Playlist tracks(int n) {
        String[] files = new String[n];
        String[] types = new String[n];
        for (int i = 0; i < n; i++) {
            files[i] = "tone" + i + ".wav";
            types[i] = "asset";
        }
        return new Playlist.PlaylistExpander("id", null).expand(files, new String[0], new String[0], types).build();
    }

    @Test
    public void advanceAndMoveToPreviousUnderEveryRepeatMode() {
        // Index after an END_OF_TRACK advance from the middle (1) and from the last track (2).
        int[][] expected = {{2, 2}, {1, 2}, {2, 0}};
        // Rows are picked by ordinal, so they depend on the declaration order of RepeatMode. {2,
        // 2} moves on from the middle but stays on the last track, {1, 2} stays put, and {2, 0}
        // wraps to the start.
        for (Playlist.RepeatMode mode : Playlist.RepeatMode.values()) {
            int[] e = expected[mode.ordinal()];
            Playlist p = tracks(3);
            p.repeatMode = mode;
            assertEquals(0, p.getCurrentIndex());
            p.setCurrentIndex(1);
            p.advance(Playlist.AdvanceReason.END_OF_TRACK);
            assertEquals(mode.name(), e[0], p.getCurrentIndex());
            p.setCurrentIndex(2);
            p.advance(Playlist.AdvanceReason.END_OF_TRACK);
            assertEquals(mode.name(), e[1], p.getCurrentIndex());
            p.setCurrentIndex(2);
            // A MANUAL advance from the last track goes to 0 whatever the repeat mode, and
            // moveToPrevious from 0 wraps to 2 and then to 1.
            p.advance(Playlist.AdvanceReason.MANUAL);
            assertEquals(mode.name(), 0, p.getCurrentIndex());
            p.moveToPrevious();
            assertEquals(mode.name(), 2, p.getCurrentIndex());
            p.moveToPrevious();
            assertEquals(mode.name(), 1, p.getCurrentIndex());
        }
        // An empty playlist has index -1 and no current item.
        assertEquals(-1, tracks(0).getCurrentIndex());
        assertNull(tracks(0).getCurrentItem());
    }

    @Test
    public void shuffleKeepsTheCurrentItemAndPlaysEveryOtherOnce() {
        Playlist p = tracks(6);
        p.setCurrentIndex(3);
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // Shuffling with index 3 current keeps item 3 current; the other five come after it.
        p.shuffle();
        assertEquals(3, p.getCurrentIndex());
        Set<Integer> seen = new HashSet<Integer>();
        // Five manual advances visit each of the other five items once; the sixth returns to item
        // 3, and moveToPrevious lands on a visited item.
        for (int i = 0; i < 5; i++) {
            p.advance(Playlist.AdvanceReason.MANUAL);
            seen.add(p.getCurrentIndex());
        }
        assertEquals(5, seen.size());
        assertFalse(seen.contains(3));
        p.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(3, p.getCurrentIndex());
        p.moveToPrevious();
        assertTrue(seen.contains(p.getCurrentIndex()));
        // Item 0 still holds tone0.wav, so shuffling changes the play order without moving items.
        assertEquals("tone0.wav", p.getMediaUri(0));
    }

    @Test
    public void onlyAPlaylistWithAFeedIsExpandable() {
        // True for the 805 and 821 arrays and false for 804, decided from each track-type and
        // track-file array pair.
        assertTrue(Playlist.isExpandable(app, R.array.Audio277805_track_types, R.array.Audio277805_track_files));
        assertTrue(Playlist.isExpandable(app, R.array.Audio277821_track_types, R.array.Audio277821_track_files));
        assertFalse(Playlist.isExpandable(app, R.array.Audio277804_track_types, R.array.Audio277804_track_files));
    }

    @Test
    public void adapterShowsTheTracksAndPassesClicksOn() {
        android.app.Activity activity = Robolectric.setupActivity(android.app.Activity.class);
        Playlist p = new Playlist.PlaylistExpander("id", null).expand(
                new String[] {"tone_a440.wav", "http://localhost:8765/audio/waves.wav?x=1"},
                new String[] {"Sunrise"}, new String[] {"A tone", "Waves"}, new String[] {"asset", "file"}).build();
        p.setCurrentIndex(1);
        final List<Integer> clicks = new ArrayList<Integer>();
        PlaylistAdapter adapter = new PlaylistAdapter(activity, new PlaylistAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                clicks.add(position);
            }
        }, new PlaylistAdapter.OnItemContextMenuListener() {
            @Override
            public void onCreateItemContextMenu(ContextMenu menu, int position) {
            }
        }, null, R.layout.audio_list_row_audio277796);
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(adapter);
        activity.setContentView(list);
        adapter.setPlaylist(p);
        // Idles so that the updates posted by setPlaylist run; the forced measure and layout make
        // the RecyclerView create its row views.
        shadowOf(Looper.getMainLooper()).idle();
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);

        assertEquals(2, list.getChildCount());
        View second = list.getChildAt(1);
        assertEquals("Sunrise", ((TextView) list.getChildAt(0).findViewById(android.R.id.text1)).getText().toString());
        assertEquals("waves.wav", ((TextView) second.findViewById(android.R.id.text1)).getText().toString());
        assertEquals("Waves", ((TextView) second.findViewById(android.R.id.text2)).getText().toString());
        // Index 1 is current, so only its row is activated.
        assertTrue(second.isActivated());
        assertFalse(list.getChildAt(0).isActivated());
        // The click passes the row's adapter position, 1, to the item listener.
        second.performClick();
        assertEquals(1, (int) clicks.get(0));
    }
}
