/*
 * Every test feeds action intents straight to the service's onStartCommand, then repeatedly idles
 * the main looper and passes on intents the app started until an expected broadcast or state
 * appears. One receiver collects the cache broadcasts and the downloader's CANCELLED broadcast in
 * arrival order, and the service's listener records each item state it reports. The loopback
 * server offers a complete mp3, an HTML page and a stalling mp3 whose transfer can be cancelled
 * midway; any other path gets the server's 404.
 */
package com.mivorio.dev710560.app762733;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.os.Looper;

import com.mivorio.dev710560.app762733.CacheItem.CacheItemState;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Drives AudioCacheService through its intents and binder, with a loopback HTTP server for the
 * downloads. The test plays the system's part for the services the app starts (FileDownloader,
 * AudioCacheSaver, AudioCacheLoader): each started intent is given to its service.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String P = "com.mivorio.dev710560.app762733.";
    /**
     * Filled in setUp with the low byte of each index, so the pattern repeats every 256 bytes and
     * a shifted or truncated copy fails the byte comparison.
     */
    private static final byte[] AUDIO = new byte[20000];

    /**
     * Holds the /slow.mp3 handler after its first chunk; the cancel test and tearDown open it so
     * no server thread stays blocked.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Counts /song.mp3 hits, proving a repeated download is answered from the cache without a
     * second request.
     */
    private final AtomicInteger songRequests = new AtomicInteger();
    /**
     * Appended by the receiver when the main looper is idled; waitForBroadcast clears it.
     */
    private final List<Intent> received = new ArrayList<Intent>();
    private final List<CacheItemState> states = new ArrayList<CacheItemState>();
    /**
     * One controller per service class name; an entry is replaced once its service has stopped
     * itself.
     */
    private final Map<String, ServiceController<? extends Service>> started = new HashMap<String, ServiceController<? extends Service>>();
    /**
     * Every service instance built here, kept even after its controller leaves started, so
     * tearDown can end each IntentService worker thread.
     */
    private final List<Service> created = new ArrayList<Service>();
    private Application app;
    private HttpServer server;
    private ExecutorService executor;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService cache;
    /**
     * Shared by send and deliverStartedServices so every startCommand gets a new id.
     */
    private int startId;

    @Before
    public void setUp() throws IOException {
        for (int i = 0; i < AUDIO.length; i++) {
            AUDIO[i] = (byte) i;
        }
        app = RuntimeEnvironment.getApplication();
        // Port 0 lets the system choose a free port; url reads the bound one back.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/song.mp3", ex -> {
            songRequests.incrementAndGet();
            respond(ex, "audio/mpeg", AUDIO, AUDIO.length);
        });
        // With this content type the download must end in the message Unacceptable content-type.
        server.createContext("/page.html", ex -> respond(ex, "text/html; charset=utf-8", "<html></html>".getBytes(), -1));
        // Sends part of the body, then waits until the test releases it.
        server.createContext("/slow.mp3", ex -> respond(ex, "audio/mpeg", AUDIO, AUDIO.length * 4));
        // A cached pool keeps the stalled /slow.mp3 exchange from blocking other requests.
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.start();

        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "SAVED", "LOADED"}) {
            filter.addAction(P + "AudioCache.broadcast." + action);
        }
        filter.addAction(P + "FileDownloader.broadcast.CANCELLED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter, Context.RECEIVER_NOT_EXPORTED);
        bindCache();
    }

    @After
    public void tearDown() throws InterruptedException {
        // The latch opens first so a handler stalled in respond can finish before the server
        // stops.
        release.countDown();
        // Services still in started are destroyed before their worker threads are ended.
        for (ServiceController<? extends Service> c : started.values()) {
            c.destroy();
        }
        for (Service service : created) {
            AppHost.endWorker(service);
        }
        controller.destroy();
        server.stop(0);
        executor.shutdownNow();
    }

    /**
     * Declares length as Content-Length and writes body once; when length is larger it flushes,
     * waits for release, then repeats body until length is reached. For /slow.mp3 length is 80000:
     * 20000 bytes go out at once, and after release the loop writes three more copies as sent goes
     * 20000, 40000, 60000 and stops at 80000.
     */
    private void respond(HttpExchange ex, String type, byte[] body, long length) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, length);
        OutputStream out = ex.getResponseBody();
        try {
            out.write(body);
            if (length > body.length) {
                out.flush();
                release.await(10, TimeUnit.SECONDS);
                for (long sent = body.length; sent < length; sent += body.length) {
                    out.write(body);
                }
            }
        } catch (IOException | InterruptedException e) {
            // the client went away
        } finally {
            ex.close();
        }
    }

    /** Creates the service and takes it from its binder, as the screens' connections do. */
    private void bindCache() {
        controller = Robolectric.buildService(AudioCacheService.class).create();
        IBinder b = controller.get().onBind(new Intent(app, AudioCacheService.class));
        cache = (AudioCacheService) ((ServiceBinder) b).serviceReference.get();
        // The listener appends every reported state, ignoring the key.
        cache.setListener((key, s) -> states.add(s));
    }

    private void send(String action, String extra, String value) {
        Intent intent = new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class);
        intent.putExtra(P + "extra." + extra, value);
        // Every request carries AUTOPLAY true; the first test checks the DOWNLOADED broadcast
        // echoes it.
        intent.putExtra(P + "extra.AUTOPLAY", true);
        // Goes straight to onStartCommand instead of through Context.startService, so it is not
        // queued among the started services.
        controller.withIntent(intent).startCommand(0, ++startId);
    }

    private String url(String path) {
        return "http://localhost:" + server.getAddress().getPort() + path;
    }

    /** Gives each intent the app started to its service; a service that stopped itself is destroyed. */
    @SuppressWarnings("unchecked")
    private void deliverStartedServices() throws ClassNotFoundException {
        Intent intent;
        // getNextStartedService removes each intent it returns, so the loop also drains intents
        // started while delivering and ends once the queue is empty.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> c = started.get(name);
            // A service that has stopped itself is destroyed and replaced by a new instance before
            // it gets the intent.
            if (c == null || shadowOf(c.get()).isStoppedBySelf()) {
                if (c != null) {
                    c.destroy();
                }
                c = Robolectric.buildService((Class<? extends Service>) Class.forName(name)).create();
                started.put(name, c);
                created.add(c.get());
            }
            c.withIntent(intent).startCommand(0, ++startId);
            if (shadowOf(c.get()).isStoppedBySelf()) {
                c.destroy();
                started.remove(name);
            }
        }
    }

    /**
     * Idles the main looper and delivers started intents before each check, so a broadcast sent
     * during that pump is seen at once; polls every 5 ms and fails after 10 seconds.
     */
    private void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            deliverStartedServices();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            Thread.sleep(5);
        }
    }

    private Intent waitForBroadcast(final String action) throws Exception {
        final Intent[] found = new Intent[1];
        waitFor(() -> {
            for (Intent i : received) {
                if (i.getAction().equals(P + "AudioCache.broadcast." + action)) {
                    found[0] = i;
                    return true;
                }
            }
            return false;
        });
        // Clears every collected broadcast, not only the matched one, so a later wait cannot match
        // a stale broadcast.
        received.clear();
        return found[0];
    }

    /**
     * Returns the cached file's path from the DOWNLOADED broadcast.
     */
    private String download(String url) throws Exception {
        send("DOWNLOAD", "FROM_URI", url);
        return waitForBroadcast("DOWNLOADED").getStringExtra(P + "extra.TO_PATH");
    }

    @Test
    public void downloadLandsInCacheThenRepeatAnswersAlreadyInCache() throws Exception {
        String url = url("/song.mp3");
        send("DOWNLOAD", "FROM_URI", url);
        Intent done = waitForBroadcast("DOWNLOADED");
        assertEquals(url, done.getStringExtra(P + "extra.FROM_URI"));
        assertTrue(done.getBooleanExtra(P + "extra.AUTOPLAY", false));
        File file = new File(done.getStringExtra(P + "extra.TO_PATH"));
        // The downloaded file sits in the directory named by the current key.
        assertEquals(new File(cache.getCurrentKey()).getAbsolutePath(), file.getParent());
        assertArrayEquals(AUDIO, Files.readAllBytes(file.toPath()));
        // Exactly three states, in this order, for a fresh download.
        assertEquals(Arrays.asList(CacheItemState.QUEUED, CacheItemState.DOWNLOADING, CacheItemState.DOWNLOADED), states);
        assertTrue(cache.getItem(url).downloaded);

        send("DOWNLOAD", "FROM_URI", url);
        Intent again = waitForBroadcast("ALREADY_IN_CACHE");
        assertEquals(file.getPath(), again.getStringExtra(P + "extra.TO_PATH"));
        // Still one request: the second DOWNLOAD was answered from the cache.
        assertEquals(1, songRequests.get());
        assertEquals(CacheItemState.READY, cache.getItemType(url));
    }

    @Test
    public void htmlOrErrorStatusEndsInErrorWithoutFile() throws Exception {
        // Each case pairs a path with the message expected in the ERROR broadcast's FILE extra;
        // /missing.mp3 matches no server context, so HttpServer answers 404.
        String[][] cases = {{"/page.html", "Unacceptable content-type."}, {"/missing.mp3", "404 Not Found"}};
        for (String[] c : cases) {
            String url = url(c[0]);
            send("DOWNLOAD", "FROM_URI", url);
            assertEquals(c[1], waitForBroadcast("ERROR").getStringExtra(P + "extra.FILE"));
            assertEquals(CacheItemState.ERROR, cache.getItemType(url));
            // No file is left at the path the cache assigned to the url.
            assertFalse(new File(cache.getFilePath(url)).exists());
        }
    }

    @Test
    public void cancellingRunningDownloadEndsCancelledWithoutPartialFile() throws Exception {
        final String url = url("/slow.mp3");
        send("DOWNLOAD", "FROM_URI", url);
        final File file = new File(cache.getFilePath(url));
        // Waiting for bytes on disk ensures the transfer is midway, with the first chunk written
        // and the rest held by release.
        waitFor(() -> cache.getItemType(url) == CacheItemState.DOWNLOADING && file.length() > 0);
        cache.cancelDownload(url);
        // Hands any intent started by cancelDownload to its service before the stalled transfer is
        // released.
        deliverStartedServices();
        release.countDown();
        // The downloader reports CANCELLED on the cancel request and again when its transfer stops.
        waitFor(() -> received.size() >= 2);
        assertEquals(CacheItemState.CANCELLED, cache.getItemType(url));
        assertFalse(file.exists());
    }

    @Test
    public void deleteRemovesFileAndSendsDeleted() throws Exception {
        String url = url("/song.mp3");
        File file = new File(download(url));
        send("DELETE", "FROM_URI", url);
        Intent deleted = waitForBroadcast("DELETED");
        assertEquals(url, deleted.getStringExtra(P + "extra.FROM_URI"));
        assertFalse(file.exists());
        assertFalse(cache.getItem(url).downloaded);
        assertEquals(CacheItemState.READY, cache.getItemType(url));
    }

    @Test
    public void savedCacheLoadsIntoNewServiceAndMissingFileLoadsEmpty() throws Exception {
        String url = url("/song.mp3");
        cache.putString(url, "/music/song.mp3");
        cache.putBoolean(url, true);
        cache.putInt(url, 4200);
        cache.putItem(url, CacheItemState.PAUSED);
        send("SAVE_CACHE", "FILENAME", "Audio277793_cache.dat");
        assertEquals("Audio277793_cache.dat", waitForBroadcast("SAVED").getStringExtra(P + "extra.FILENAME"));
        // Destroying the service and binding a new one checks the values come from the file, not
        // memory.
        controller.destroy();

        bindCache();
        send("LOAD_CACHE", "FILENAME", "Audio277793_cache.dat");
        waitForBroadcast("LOADED");
        CacheItem item = cache.getItem(url);
        assertEquals("/music/song.mp3", cache.getFilePath(url));
        assertTrue(item.downloaded);
        assertEquals(4200, item.position);
        assertEquals(CacheItemState.PAUSED, item.state);

        // A filename that was never saved loads an empty cache, so the item loaded before is gone.
        send("LOAD_CACHE", "FILENAME", "Audio277794_cache.dat");
        waitForBroadcast("LOADED");
        assertFalse(cache.hasItem(url));
    }
}
