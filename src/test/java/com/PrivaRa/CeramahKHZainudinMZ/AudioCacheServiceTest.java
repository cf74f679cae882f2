/*
 * Robolectric tests that drive AudioCacheService with start intents and check its broadcasts, the
 * downloaded files and the cache entries. A local HttpServer on a free port serves fixed audio
 * bytes for .mp3 paths and an HTML page for any other path, so downloads use real HTTP without an
 * outside network. Each test registers the broadcast actions it expects through the ServiceHost,
 * sends actions through send, and waits for named broadcasts.
 */
package com.PrivaRa.CeramahKHZainudinMZ;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.PrivaRa.CeramahKHZainudinMZ.CacheItem.CacheStatus;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/**
 * AudioCacheService's actions, with the lectures served by the test itself.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Prefix of the cache service's broadcast actions; each test appends the action name.
     */
    private static final String BROADCAST = "com.example.lectureaudio.AudioCache.broadcast.";
    /**
     * Body served for every .mp3 path; the downloaded file must match it byte for byte.
     */
    private static final byte[] AUDIO = {73, 68, 51, 4, 0, 1, 2, 3};

    private Application app;
    private ServiceHost host;
    private HttpServer server;
    private String lecture;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        host = new ServiceHost();
        // Port 0 lets the system choose a free port, and a backlog of 0 means the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The path's ending alone decides both the content type and the body.
            final boolean audio = exchange.getRequestURI().getPath().endsWith(".mp3");
            // The page is served with status 200 and a type that carries a charset parameter, so
            // it can only be refused by its content type, not by its status.
            exchange.getResponseHeaders().add("Content-Type", audio ? "audio/mpeg" : "text/html; charset=utf-8");
            final byte[] body = audio ? AUDIO : "<html>Not here</html>".getBytes();
            // The body length is given up front, so the response carries a Content-Length header.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // Built from the port actually bound, since it is only known after start.
        lecture = "http://127.0.0.1:" + server.getAddress().getPort() + "/lecture.mp3";
    }

    @After
    public void tearDown() {
        // A delay of 0 stops the server without waiting for open exchanges.
        server.stop(0);
    }

    /**
     * Every action goes through startService with the cache action prefix, the URI and the
     * OVERWRITE flag.
     */
    private void send(String action, String uri, boolean overwrite) {
        app.startService(new Intent(app, AudioCacheService.class)
                .setAction("com.example.lectureaudio.AudioCache.action." + action)
                .putExtra("com.example.lectureaudio.extra.FROM_URI", uri)
                .putExtra("com.example.lectureaudio.extra.OVERWRITE", overwrite));
    }

    @Test
    public void downloadKeepsTheFileAndDeleteRemovesIt() throws Exception {
        // STATUS_CHANGE is collected as well, so the order of status changes can be checked below.
        final List<Intent> received = host.listen(BROADCAST + "DOWNLOADED", BROADCAST + "ALREADY_IN_CACHE",
                BROADCAST + "DELETED", BROADCAST + "STATUS_CHANGE");
        final AudioCacheService cache = host.service(AudioCacheService.class);
        send("DOWNLOAD", lecture, false);
        host.await(received, BROADCAST + "DOWNLOADED");
        final File file = new File(cache.getFilePath(lecture));
        assertArrayEquals(AUDIO, Files.readAllBytes(file.toPath()));
        assertTrue(cache.isCached(lecture));
        // The STATUS extras collected so far must read QUEUED, DOWNLOADING, DOWNLOADED in that
        // order.
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), received.stream()
                .map(intent -> intent.getStringExtra("com.example.lectureaudio.extra.STATUS")).collect(Collectors.toList()));

        // A second download without overwrite is answered with ALREADY_IN_CACHE. After the file is
        // deleted, overwrite=true forces a fresh download that recreates it at the same path.
        send("DOWNLOAD", lecture, false);
        host.await(received, BROADCAST + "ALREADY_IN_CACHE");
        file.delete();
        send("DOWNLOAD", lecture, true);
        host.await(received, BROADCAST + "DOWNLOADED");
        assertTrue(file.exists());

        // Deleting removes the file and the cached mark, and the status goes back to READY.
        send("DELETE", lecture, false);
        host.await(received, BROADCAST + "DELETED");
        assertFalse(file.exists());
        assertFalse(cache.isCached(lecture));
        assertEquals(CacheStatus.READY, cache.getStatus(lecture));
    }

    @Test
    public void aPageOrNoNetworkIsNoDownload() throws Exception {
        final List<Intent> received = host.listen(BROADCAST + "ERROR");
        final AudioCacheService cache = host.service(AudioCacheService.class);
        // Same server, but the .html path is served as text/html with status 200.
        final String page = lecture.replace("lecture.mp3", "lecture.html");
        send("DOWNLOAD", page, false);
        host.await(received, BROADCAST + "ERROR");
        // The download ends in ERROR status and leaves no file behind.
        assertEquals(CacheStatus.ERROR, cache.getStatus(page));
        assertFalse(new File(cache.getFilePath(page)).exists());

        // Clearing the active network makes download return false right away.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(cache.download(lecture, false, false));
    }

    @Test
    public void theSavedCacheIsLoadedByTheNextService() throws Exception {
        // Both the service's SAVED and the saver's SAVED are awaited, so a save is known to have
        // finished writing.
        final List<Intent> received = host.listen(BROADCAST + "LOADED", BROADCAST + "SAVED",
                "com.example.lectureaudio.AudioCacheSaver.broadcast.SAVED");
        // Cache-wide actions carry a null URI.
        send("LOAD_CACHE", null, false);
        host.await(received, BROADCAST + "LOADED");
        final AudioCacheService first = host.service(AudioCacheService.class);
        // Marks an entry as downloaded directly, without fetching anything, so it can be saved and
        // reloaded.
        first.setPath(lecture, "/lectures/one.mp3");
        first.setDownloaded(lecture, true);
        first.setStatus(lecture, CacheStatus.DOWNLOADED);
        send("SAVE_CACHE", null, false);
        host.await(received, BROADCAST + "SAVED");
        host.await(received, "com.example.lectureaudio.AudioCacheSaver.broadcast.SAVED");
        // Ending the service saves once more, to the file it loaded.
        host.stop(AudioCacheService.class);
        // The save triggered by stopping the service must finish before the next load reads the
        // file.
        host.await(received, "com.example.lectureaudio.AudioCacheSaver.broadcast.SAVED");

        // A new LOAD_CACHE starts a new instance; assertNotSame shows that the entry below came
        // from the saved file, not from memory.
        send("LOAD_CACHE", null, false);
        host.await(received, BROADCAST + "LOADED");
        final AudioCacheService second = host.service(AudioCacheService.class);
        assertNotSame(first, second);
        assertTrue(second.isCached(lecture));
        assertEquals("/lectures/one.mp3", second.getFilePath(lecture));
        assertEquals(CacheStatus.DOWNLOADED, second.getStatus(lecture));

        // A load of the file that is being saved waits for the save, so it reads the new data.
        second.setPath(lecture, "/lectures/two.mp3");
        // The save and the load are sent back to back, to check their ordering.
        send("SAVE_CACHE", null, false);
        send("LOAD_CACHE", null, false);
        // Runs until every started-service intent has a null action; the only start left must then
        // be AudioCacheSaver.
        host.runUntil(() -> shadowOf(app).getAllStartedServices().stream().allMatch(intent -> null == intent.getAction()));
        assertEquals(Arrays.asList(AudioCacheSaver.class.getName()), shadowOf(app).getAllStartedServices().stream()
                .map(intent -> intent.getComponent().getClassName()).collect(Collectors.toList()));
        host.await(received, BROADCAST + "LOADED");
        // The load returns two.mp3, the value saved just before it.
        assertEquals("/lectures/two.mp3", second.getFilePath(lecture));
    }
}
