/*
 * Exercises the cache service in Robolectric against a local HTTP server on a free port, with a
 * receiver that records the cache broadcasts. The service is both started and bound, so tests can
 * send it action intents and also call its methods. Work it hands to other started services runs
 * only when a test calls runNext, and await then idles the main looper until the expected
 * broadcast arrives. Each test therefore goes send, runNext, await in that order.
 */
package com.ellelor.mlbbnewheroringtones;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Drives AudioCacheService with its intents and binder, runs the services it starts as the system
 * would, and checks its broadcasts, the downloaded file and the saved map.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Actions are P + "AudioCache.action.X", extras P + "extra.X" and broadcasts P +
     * "AudioCache.broadcast.X".
     */
    private static final String P = "com.ellelor.mlbbnewheroringtones.";
    /**
     * This is the body every request gets, and the downloaded file must equal it byte for byte.
     */
    private static final byte[] AUDIO = "ID3 not really audio".getBytes();

    /**
     * Holds /slow responses halfway; tearDown also counts it down so that no handler is left
     * waiting out its 10 s timeout.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * The receiver fills this list on the main looper, which is the test's own thread, and await
     * drains it.
     */
    private final List<Intent> received = new ArrayList<>();
    private HttpServer server;
    private String base;
    private Application app;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        app = RuntimeEnvironment.getApplication();
        // Serves AUDIO as audio/mpeg, *.html as text/html; /slow* holds the rest until release.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            final String path = exchange.getRequestURI().getPath();
            exchange.getResponseHeaders().set("Content-Type",
                    path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            // A length of 0 makes the server send a chunked body of any length, which the slow
            // path needs because it writes again later.
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(AUDIO);
                // Flushes the first copy so that the client already receives data, then waits up
                // to 10 s for release before sending a second copy.
                if (path.startsWith("/slow")) {
                    body.flush();
                    release.await(10, TimeUnit.SECONDS);
                    body.write(AUDIO);
                }
            } catch (Exception ignored) {
                // the client has gone
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        final IntentFilter filter = new IntentFilter();
        for (String action : "DOWNLOADING DOWNLOADED ALREADY_IN_CACHE ERROR DELETED SAVED LOADED".split(" ")) {
            filter.addAction(P + "AudioCache.broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter, Context.RECEIVER_NOT_EXPORTED);
        startCacheService();
    }

    @After
    public void tearDown() {
        release.countDown();
        server.stop(0);
    }

    @SuppressWarnings("unchecked")
    private void startCacheService() {
        controller = Robolectric.buildService(AudioCacheService.class).create();
        // Binding gives the live instance for direct calls, while the controller keeps delivering
        // start intents and can destroy it.
        service = ((ServiceBinder<AudioCacheService>) controller.get().onBind(new Intent())).serviceRef.get();
    }

    private void send(String action, String extra, String value) {
        controller.withIntent(new Intent(P + "AudioCache.action." + action)
                .putExtra(P + "extra." + extra, value)).startCommand(0, 1);
    }

    /** Runs the service AudioCacheService started last. */
    private ServiceController<? extends Service> runNext() throws Exception {
        // Takes a start request the app made off the shadow's queue and builds whatever service
        // class it names, so the test plays the system's part.
        final Intent intent = shadowOf(app).getNextStartedService();
        final Class<? extends Service> type =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        return Robolectric.buildService(type, intent).create().startCommand(0, 1);
    }

    private void waitFor(BooleanSupplier done) throws InterruptedException {
        // Tries up to 1000 times with 10 ms between tries, about 10 s, and idles the main looper
        // each round so that queued broadcasts get delivered.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /** Waits for the AudioCache broadcast and takes it off the list. */
    private Intent await(String action) throws InterruptedException {
        final Intent[] found = new Intent[1];
        waitFor(() -> {
            for (Intent intent : received) {
                if (intent.getAction().equals(P + "AudioCache.broadcast." + action)) {
                    found[0] = intent;
                }
            }
            return found[0] != null;
        });
        // Removing the match means a later await for the same action needs a new broadcast, which
        // the repeated SAVED and LOADED awaits below rely on.
        received.remove(found[0]);
        return found[0];
    }

    @Test
    public void downloadsOnceAndDeletes() throws Exception {
        final String uri = base + "a.mp3";
        send("DOWNLOAD", "FROM_URI", uri);
        runNext();
        final String path = await("DOWNLOADED").getStringExtra(P + "extra.TO_PATH");
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
        assertTrue(service.isCached(uri));
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getStatus(uri));

        // A second download of a cached uri is answered at once with the same path, and no new
        // service is started.
        send("DOWNLOAD", "FROM_URI", uri);
        assertEquals(path, await("ALREADY_IN_CACHE").getStringExtra(P + "extra.TO_PATH"));
        assertNull(shadowOf(app).getNextStartedService());

        send("DELETE", "FROM_URI", uri);
        await("DELETED");
        assertFalse(new File(path).exists());
        assertFalse(service.isCached(uri));
    }

    @Test
    public void refusesHtmlAnswer() throws Exception {
        final String uri = base + "page.html";
        send("DOWNLOAD", "FROM_URI", uri);
        runNext();
        assertTrue(await("ERROR").getStringExtra(P + "extra.FILE").contains("text/html"));
        assertEquals(CacheItem.CacheState.ERROR, service.getStatus(uri));
        assertFalse(service.isCached(uri));
        // No partial file may remain at the path the service would have used.
        assertFalse(new File(service.getFilePath(uri)).exists());
    }

    @Test
    public void cancelsRunningDownload() throws Exception {
        final String uri = base + "slow.mp3";
        send("DOWNLOAD", "FROM_URI", uri);
        final ServiceController<? extends Service> downloader = runNext();
        await("DOWNLOADING");
        // cancelDownload queues a start request, which goes to the downloader instance already
        // running (start id 2), and only then is the held response released.
        service.cancelDownload(uri);
        downloader.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        release.countDown();
        waitFor(() -> service.getStatus(uri) == CacheItem.CacheState.CANCELLED);
        assertFalse(service.isCached(uri));
        assertFalse(new File(service.getFilePath(uri)).exists());
    }

    @Test
    public void mapComesBackFromItsFile() throws Exception {
        final String uri = base + "a.mp3";
        send("DOWNLOAD", "FROM_URI", uri);
        runNext();
        final String path = await("DOWNLOADED").getStringExtra(P + "extra.TO_PATH");
        send("SAVE_CACHE", "FILENAME", "a.dat");
        runNext();
        await("SAVED");
        // The next instance is a new object, so it knows the uri only if it loads a.dat.
        controller.destroy();

        startCacheService();
        send("LOAD_CACHE", "FILENAME", "a.dat");
        runNext();
        await("LOADED");
        assertTrue(service.isCached(uri));
        assertEquals(path, service.getFilePath(uri));

        // Switching saves a.dat, then loads b.dat, which has not been written yet.
        service.switchCache("b.dat");
        // switchCache queues a save and a load, and each is run and its broadcast awaited before
        // the next.
        runNext();
        await("SAVED");
        runNext();
        await("LOADED");
        // b.dat was never written, so the loaded map lacks the uri.
        assertFalse(service.containsItem(uri));
        // Switching back saves b.dat and reloads a.dat, which brings the cached entry back.
        service.switchCache("a.dat");
        runNext();
        await("SAVED");
        runNext();
        await("LOADED");
        assertTrue(service.isCached(uri));
    }
}
