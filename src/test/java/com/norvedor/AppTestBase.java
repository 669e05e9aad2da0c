/*
 * Each test begins with the activity already set up by launch, so subclasses only act and assert.
 * The helpers reach the XWalkView that Drm shows and the WebView inside it, and push URLs through
 * the stub's engine path. They also put files under the app's files folder and serve bytes from a
 * local HTTP server, which stopServer shuts down.
 */
package com.norvedor;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowWebView;
import org.xwalk.core.XWalkView;

/**
 * Launches Drm as Robolectric starts the app, after resetting the statics that the one sandbox
 * keeps across tests. The device's media player gets a five-second clip for every source.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    ActivityController<Drm> controller;

    Drm drm;

    /**
     * Null unless serve was called; stopServer stops the last server that serve started.
     */
    HttpServer server;

    /** How many requests the test's server has answered. */
    final AtomicInteger served = new AtomicInteger();

    @Before
    public void launch() {
        Drm.musicPending = true;
        Drm.windowFocused = false;
        Drm.backPressed = false;
        OfflineResourceClient.bookId = null;
        OfflineResourceClient.tutorialId = null;
        OfflineResourceClient.language = "";
        // The keys are case-insensitive, so a path cached under one spelling is found under
        // another.
        OfflineResourceClient.assetCache = new TreeMap<String, byte[]>(String.CASE_INSENSITIVE_ORDER);
        // MediaInfo(5000, 0) gives a 5000 ms duration and no preparation delay, so prepare
        // completes at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        // setup runs create, start, postCreate, resume and visible, so the first page is already
        // shown when a test begins.
        controller = Robolectric.buildActivity(Drm.class).setup();
        drm = controller.get();
    }

    /** Drm's check that runs here cannot post into the next test's start. */
    @After
    public void stopServer() throws InterruptedException {
        if (server != null) server.stop(0);
        waitOutKeyboardCheck();
    }

    /** Drm checks the keyboard 200 ms after each layout; this lets that check run now. */
    void waitOutKeyboardCheck() throws InterruptedException {
        // The sleep covers twice the check's 200 ms delay, and idle then runs whatever has been
        // posted to the main looper.
        Thread.sleep(400);
        shadowOf(getMainLooper()).idle();
    }

    XWalkView view() {
        return (XWalkView) shadowOf(drm).getContentView();
    }

    WebView page() {
        return (WebView) view().getChildAt(0);
    }

    /** Loads the URL as the engine does and returns what the view shows. */
    ShadowWebView.LoadDataWithBaseURL load(String url) {
        view().load(url, null);
        // If the resource client declines the URL, load calls loadUrl instead of
        // loadDataWithBaseURL, and this returns the earlier record.
        return shadowOf(page()).getLastLoadDataWithBaseURL();
    }

    /** Writes a file under the app's files folder. */
    void write(String path, byte[] content) throws IOException {
        File file = new File(drm.getFilesDir(), path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content);
    }

    /** Serves the body at the path from 127.0.0.1 and returns the server's address. */
    String serve(String path, byte[] body) throws IOException {
        // Port 0 lets the system pick a free port, which is then read back for the address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext(path, exchange -> {
            served.incrementAndGet();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }
}
