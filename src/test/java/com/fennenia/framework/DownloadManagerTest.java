/*
 * Runs DownloadManager against a small HTTP server on a free loopback port. The server's
 * config.txt lists a.txt and b.txt with a blank line between them, and every other path answers
 * with its own name. Each test builds a manager over a temp folder, switches the network on, and
 * waits on a latch that the manager's all-downloaded callback counts down. The server records
 * every requested name, which shows what was skipped or stopped.
 */
package com.fennenia.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.ConnectivityManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Job 21: downloads from the config URL, against a content server on loopback.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land-xhdpi")
public class DownloadManagerTest {
    private HttpServer server;
    /**
     * Synchronized because the server's handler threads add to it while the test thread reads it.
     */
    private final List<String> requested = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Runs inside the a.txt request before the reply is sent, so a test can act while that
     * download is under way.
     */
    private Runnable onFirstFile = null;
    private File folder;
    /**
     * It holds a single count and opens only when OnAllFilesDownloaded fires, so a timed-out wait
     * means the callback never came.
     */
    private final CountDownLatch done = new CountDownLatch(1);

    @Before
    public void serve() throws IOException {
        // Port 0 lets the system pick a free port, which ConfigUrl reads back.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                String name = exchange.getRequestURI().getPath().substring(1);
                requested.add(name);
                if (name.equals("a.txt") && onFirstFile != null) {
                    onFirstFile.run();
                }
                byte[] body = (name.equals("config.txt") ? "a.txt\n\nb.txt\n" : "bytes of " + name).getBytes();
                exchange.sendResponseHeaders(200, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        server.start();
        folder = Files.createTempDirectory("downloads").toFile();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    private DownloadManager Manager(String configUrl) {
        // The folder path is read when the manager is built, so a test must set folder before
        // calling this.
        return new DownloadManager(configUrl, folder.getPath(),
                new DownloadManager.DownloadListener() {
                    public void OnAllFilesDownloaded() {
                        done.countDown();
                    }
                });
    }

    private String ConfigUrl() {
        return "http://localhost:" + server.getAddress().getPort() + "/config.txt";
    }

    private String Read(String name) throws IOException {
        return new String(Files.readAllBytes(new File(folder, name).toPath()));
    }

    @Test
    public void networkUpFetchesTheListedFilesIntoTheDownloadFolder() throws Exception {
        GameActivity game = Games.Ready();
        folder = new File(game.GetDownloadFolder());
        game.downloadManager = Manager(ConfigUrl());
        // The connectivity broadcast reaches the manager through the activity, and idling delivers
        // it on the main looper.
        game.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Games.Idle();
        assertTrue(done.await(10, TimeUnit.SECONDS));
        assertEquals("bytes of a.txt", Read("a.txt"));
        assertEquals("bytes of b.txt", Read("b.txt"));
    }

    @Test
    public void filesAlreadyThereAreNotFetchedAgain() throws Exception {
        Files.write(new File(folder, "a.txt").toPath(), "kept".getBytes());
        Manager(ConfigUrl()).OnNetworkStatusChanged(true, "WIFI");
        assertTrue(done.await(10, TimeUnit.SECONDS));
        assertEquals("kept", Read("a.txt"));
        // a.txt is never requested because a file of that name already exists, and the blank
        // config line asks for nothing.
        assertEquals("[config.txt, b.txt]", requested.toString());
    }

    @Test
    public void networkDownStopsAfterTheCurrentFile() throws Exception {
        final DownloadManager manager = Manager(ConfigUrl());
        onFirstFile = new Runnable() {
            public void run() {
                // Losing the network during a.txt lets that file finish but stops before b.txt, so
                // the latch stays shut.
                manager.OnNetworkStatusChanged(false, null);
            }
        };
        manager.OnNetworkStatusChanged(true, "WIFI");
        assertFalse(done.await(1, TimeUnit.SECONDS));
        assertEquals("bytes of a.txt", Read("a.txt"));
        assertEquals("[config.txt, a.txt]", requested.toString());
    }

    @Test
    public void aBadConfigUrlLeavesTheFolderAsItWas() throws Exception {
        folder = new File(folder, "Downloads");
        // Nothing listens on port 1, so the config fetch fails and the Downloads subfolder is
        // never created.
        Manager("http://localhost:1/config.txt").OnNetworkStatusChanged(true, "WIFI");
        assertFalse(done.await(1, TimeUnit.SECONDS));
        assertFalse(folder.exists());
    }
}
