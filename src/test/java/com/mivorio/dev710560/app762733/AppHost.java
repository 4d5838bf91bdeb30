package com.mivorio.dev710560.app762733;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the system's part for the app under Robolectric (the tests and the README's start): the bound
 * services (AudioService, AudioCacheService) are real instances handed to the connections, each started
 * intent is given to its service, and the sample data are served on loopback port 8765.
 */
final class AppHost {
    private static final String P = "com.mivorio.dev710560.app762733.";

    Application app;
    AudioCacheService cache;
    AudioService audio;
    final AtomicInteger cacheLoads = new AtomicInteger();
    final AtomicInteger feedRequests = new AtomicInteger();
    volatile CountDownLatch audioGate = new CountDownLatch(0);
    private final Map<String, ServiceController<? extends Service>> started = new HashMap<String, ServiceController<? extends Service>>();
    private final List<Service> created = new ArrayList<Service>();
    private final Set<Intent.FilterComparison> bindIntents = new HashSet<Intent.FilterComparison>();
    private HttpServer server;
    private int startId;

    /** Serves the sample data and hands real bound services to the app's connections. */
    public AppHost start() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(90000, 0));
        // The sample data's port; another run on this machine may hold it for a while.
        for (long end = System.currentTimeMillis() + 120000; server == null; ) {
            try {
                server = HttpServer.create(new InetSocketAddress("localhost", 8765), 0);
            } catch (java.net.BindException e) {
                if (System.currentTimeMillis() > end) {
                    throw e;
                }
                Thread.sleep(200);
            }
        }
        server.createContext("/", this::serve);
        server.start();
        // The bound services: real instances, handed to every connection that binds them.
        cache = bind(AudioCacheService.class, new Intent(app, AudioCacheService.class));
        audio = bind(AudioService.class, new Intent(P + "audio.action.START", null, app, AudioService.class));
        IntentFilter loaded = new IntentFilter(P + "AudioCacheLoader.broadcast.LOADED");
        loaded.addCategory(Intent.CATEGORY_DEFAULT);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                cacheLoads.incrementAndGet();
            }
        }, loaded, Context.RECEIVER_NOT_EXPORTED);
        return this;
    }

    /** Lets the started services' worker threads end while this test's Android is still up. */
    public void stop() throws InterruptedException {
        audioGate.countDown();
        for (Service service : created) {
            endWorker(service);
        }
        server.stop(0);
    }

    /** Quits an IntentService's worker thread and waits for the intent it is handling. */
    static void endWorker(Service service) throws InterruptedException {
        if (service instanceof IntentService) {
            Looper worker = ReflectionHelpers.getField(service, "mServiceLooper");
            worker.quit();
            worker.getThread().join(10000);
        }
    }

    private <T extends Service> T bind(Class<T> cls, Intent intent) {
        ServiceController<T> c = Robolectric.buildService(cls, intent).create();
        started.put(cls.getName(), c);
        IBinder binder = c.get().onBind(intent);
        bindIntents.add(new Intent.FilterComparison(intent));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, cls), binder);
        return c.get();
    }

    /** Loopback server: a stream's 7.html statistics, RSS feeds with two episodes, audio for anything else. */
    private void serve(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        byte[] body;
        String type;
        if (path.endsWith("/7.html")) {
            type = "text/html";
            body = "<html><body>12,1,40,100,9,128,Rain, Live</body></html>".getBytes("ISO-8859-1");
        } else if (path.startsWith("/feeds/")) {
            feedRequests.incrementAndGet();
            type = "application/rss+xml";
            body = ("<rss version=\"2.0\"><channel><title>Feed</title>"
                    + "<item><title>Episode 1</title><description>The first episode</description><enclosure url=\"http://localhost:8765/audio/ep1.wav\" type=\"audio/wav\"/></item>"
                    + "<item><title>Episode 2</title><enclosure url=\"http://localhost:8765/audio/ep2.wav\" type=\"audio/wav\"/></item>"
                    + "</channel></rss>").getBytes("UTF-8");
        } else {
            try {
                audioGate.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            type = "audio/wav";
            InputStream in = app.getAssets().open("tone_a440.wav");
            body = new byte[in.available()];
            in.read(body);
            in.close();
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, body.length);
        OutputStream out = ex.getResponseBody();
        out.write(body);
        out.close();
    }

    /** Gives each intent the app started to its service. */
    @SuppressWarnings("unchecked")
    private void deliverStartedServices() throws ClassNotFoundException {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            if (bindIntents.contains(new Intent.FilterComparison(intent))) {
                continue; // Robolectric lists bound services among the started ones.
            }
            ServiceController<? extends Service> c = started.get(name);
            if (c == null || shadowOf(c.get()).isStoppedBySelf() && !bound(c)) {
                c = Robolectric.buildService((Class<? extends Service>) Class.forName(name)).create();
                started.put(name, c);
                created.add(c.get());
            }
            c.withIntent(intent).startCommand(0, ++startId);
            // A service that stopped itself at once is destroyed, unless a connection holds it.
            if (shadowOf(c.get()).isStoppedBySelf() && !bound(c)) {
                c.destroy();
                started.remove(name);
            }
        }
    }

    private boolean bound(ServiceController<? extends Service> c) {
        return c.get() == audio || c.get() == cache;
    }

    public void idle() throws Exception {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            deliverStartedServices();
        }
    }

    public void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            Thread.sleep(5);
            idle();
        }
    }
}
