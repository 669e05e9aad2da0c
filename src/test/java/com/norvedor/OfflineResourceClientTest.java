/*
 * Drives Drm's resource client through XWalkView.load and checks what each URL ends in. It covers
 * the book list fetched from the address ShadowAaa gives, archives downloaded and unpacked while a
 * poll URL reports progress, cached images, pages served from the app, and outside hosts handed to
 * a browser.
 */
package com.norvedor;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.MimeTypeMap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowWebView;

public class OfflineResourceClientTest extends AppTestBase {

    /** An address on this machine where nothing listens. */
    static final String NOWHERE = "http://127.0.0.1:1";

    String answer(String url) {
        return load(url).data;
    }

    @Test
    public void bookListComesFromTheAddressTheDrmGives() throws Exception {
        String host = serve("/books.php", "{\"books\":[12]}".getBytes());
        // ShadowAaa answers a books.php request with its own address, so the list comes from the
        // test server; an unreachable host gives an empty object.
        ShadowWebView.LoadDataWithBaseURL list = load(host + "/books.php?class=5");
        assertEquals("{\"books\":[12]}", list.data);
        assertEquals("application/json", list.mimeType);
        assertEquals("{}", answer(NOWHERE + "/books.php"));
    }

    static byte[] zip(String... names) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (String name : names) {
                zip.putNextEntry(new ZipEntry(name));
                if (!name.endsWith("/")) zip.write(name.getBytes());
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    @Test
    public void downloadsAndUnpacksABook() throws Exception {
        waitOutKeyboardCheck(); // the one that the start scheduled reaches the main looper first
        // AsyncTask work runs at once on the calling thread, so the download happens within the
        // first poll and only the posted progress waits on the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        String poll = "http://www.example.com/load?" + serve("/books/", zip("b.txt", "pages/", "pages/a.html", "../x")) + "/books/12.zip";
        // The first poll reports 1. One main-looper task later the progress is between 2 and 99,
        // and after all tasks it is 100.
        assertEquals("{\"loaded\":\"1\"}", answer(poll));
        shadowOf(getMainLooper()).runOneTask();
        assertTrue(answer(poll).matches("\\{\"loaded\":\"([2-9]|[1-9][0-9])\"\\}"));
        shadowOf(getMainLooper()).idle();
        assertEquals("{\"loaded\":\"100\"}", answer(poll));
        File book = new File(drm.getFilesDir(), "books/12");
        assertEquals("pages/a.html", new String(Files.readAllBytes(new File(book, "pages/a.html").toPath())));
        assertTrue(new File(book, "b.txt").isFile());
        // The entry ../x is not written outside the book folder, and the archive is deleted once
        // unpacked.
        assertFalse(new File(drm.getFilesDir(), "books/x").exists());
        assertFalse(new File(drm.getFilesDir(), "books/12.zip").exists());

        // A further poll reports 1 without a second request. Only after a poll with an extra
        // query, which answers an empty object, does the next poll fetch the archive again.
        assertEquals("{\"loaded\":\"1\"}", answer(poll));
        assertEquals(1, served.get());
        assertEquals("{}", answer(poll + "?q"));
        answer(poll);
        assertEquals(2, served.get());
    }

    @Test
    public void aFailedDownloadAnswersMinusTen() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        String poll = "http://www.example.com/load?" + NOWHERE + "/books/13.zip";
        answer(poll);
        shadowOf(getMainLooper()).idle();
        // The unreachable host makes the download fail, which the poll reports as -10 once the
        // posted result has run.
        assertEquals("{\"loaded\":\"-10\"}", answer(poll));
    }

    @Test
    public void imagesAreCachedForOfflineUse() throws Exception {
        // The image is served under the media library's path, so the client fetches it and also
        // saves it under img_cache.
        String image = serve("/media-library.publisher.example/", "PNG".getBytes()) + "/media-library.publisher.example/a.png";
        assertEquals("PNG", answer(image));
        File cached = new File(drm.getFilesDir(), "img_cache/a.png");
        assertTrue(cached.isFile());
        // With the server stopped, the cached copy answers; with the copy deleted too, the answer
        // is an exception text naming the cached file's path.
        server.stop(0);
        assertEquals("PNG", answer(image));
        cached.delete();
        assertEquals("exception:" + cached.getPath(), answer(image));
    }

    @Test
    public void pageFilesComeFromTheDrm() throws Exception {
        // Robolectric's MimeTypeMap starts empty, so html must be mapped before the type of
        // index.html can be found.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("html", "text/html");
        ShadowWebView.LoadDataWithBaseURL index = load("http://www.example.com/index.html");
        assertEquals("text/html", index.mimeType);
        assertTrue(index.data.contains("<style>"));
        write("www/tutorial.json", "{\"locked\":1}".getBytes());
        assertEquals("application/json", load("http://www.example.com/tutorial.json").mimeType);
        assertEquals("ok", answer("http://www.example.com/js/app.js.map"));
        view().load("http://www.example.com/missing.html", null);
        // missing.html is neither an asset nor a file, so no response is given and the WebView
        // loads the URL itself.
        assertEquals("http://www.example.com/missing.html", shadowOf(page()).getLastLoadedUrl());

        view().load("about:blank", null);
        assertEquals("about:blank", shadowOf(page()).getLastLoadedUrl());
        view().load("data:text/html,x", null);
        assertEquals("data:text/html,x", shadowOf(page()).getLastLoadedUrl());

        assertEquals("audio/mpeg", load("http://www.example.com/sound/a.mp3").mimeType);
        assertNotNull(drm.mediaBridge.playersByName.get("task"));
    }

    @Test
    public void outsideLinksOpenInTheBrowser() {
        // Another host opens in the browser as a view intent, while a .map file there still gets
        // ok and starts nothing.
        view().load("http://textbooks.example/catalog/", null);
        Intent intent = shadowOf(drm).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("http://textbooks.example/catalog/", intent.getDataString());
        assertEquals("ok", answer("http://textbooks.example/catalog/a.map"));
        assertNull(shadowOf(drm).getNextStartedActivity());
    }
}
