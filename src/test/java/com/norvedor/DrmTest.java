/*
 * Tests Drm through its lifecycle. It covers the first page and bridge shown, how a looping sound
 * and a one-shot sound react to leaving and returning, and how back, the home menu item, window
 * focus, a shorter layout and a page closing its window are handled.
 */
package com.norvedor;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;

import java.io.InputStream;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

public class DrmTest extends AppTestBase {

    /**
     * The system UI flags the tests expect once the window has focus: content laid out under
     * hidden, sticky navigation and status bars.
     */
    static final int IMMERSIVE = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN;

    int windowFlags() {
        return drm.getWindow().getAttributes().flags;
    }

    @Test
    public void startShowsTheIndexPageWithTheMediaBridge() throws Exception {
        ShadowWebView.LoadDataWithBaseURL shown = shadowOf(page()).getLastLoadDataWithBaseURL();
        assertEquals("http://www.example.com", shown.baseUrl);
        try (InputStream index = drm.getAssets().open("www/index.html")) {
            assertEquals(new String(index.readAllBytes()), shown.data);
        }
        assertSame(drm.mediaBridge, shadowOf(page()).getJavascriptInterface("media"));
        assertTrue(shadowOf(page()).wasClearHistoryCalled());
        assertTrue((windowFlags() & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertEquals(0, windowFlags() & WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Fullscreen comes only after a delay: it is clear right after start and set once a second
        // of posted main-looper work has run.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue((windowFlags() & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
    }

    @Test
    public void backgroundSoundFollowsTheActivity() throws Exception {
        drm.mediaBridge.item("1", "ukr", "7");
        write("archs/7.ukr/materials/a.mp3", new byte[] {1});
        drm.mediaBridge.audio_play("plus", "a.mp3", "true");
        drm.mediaBridge.audio_play("task", "a.mp3", "false");
        MediaPlayer plus = drm.mediaBridge.playersByName.get("plus");
        MediaPlayer task = drm.mediaBridge.playersByName.get("task");

        // On leaving without window focus, the looping sound stops and the one-shot sound is
        // muted.
        controller.pause().stop();
        assertFalse(plus.isPlaying());
        assertEquals(0f, shadowOf(task).getLeftVolume(), 0f);

        controller.restart().resume();
        assertTrue(plus.isPlaying());
        assertEquals(1f, shadowOf(task).getLeftVolume(), 0f);

        // Once the window has had focus, pause and stop leave both sounds playing at full volume.
        controller.windowFocusChanged(true);
        controller.pause().stop();
        assertTrue(plus.isPlaying());
        assertEquals(1f, shadowOf(task).getLeftVolume(), 0f);
    }

    @Test
    public void keysMenusFocusLayoutAndClosing() throws Exception {
        shadowOf(page()).pushEntryToHistory("http://www.example.com/a.html");
        shadowOf(page()).pushEntryToHistory("http://www.example.com/b.html");
        // With two entries in the history, one back key press leaves none to go back to, and the
        // key counts as handled.
        assertTrue(drm.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertFalse(page().canGoBack());

        ShadowLog.clear();
        // Both menu callbacks send the home item down the back path; the test counts this by the
        // log lines that start with onBackPressed.
        assertTrue(drm.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        assertTrue(drm.onMenuItemSelected(0, new RoboMenuItem(android.R.id.home)));
        assertEquals(2, ShadowLog.getLogsForTag(Drm.TAG).stream().filter(log -> log.msg.startsWith("onBackPressed")).count());

        View decor = drm.getWindow().getDecorView();
        controller.windowFocusChanged(true);
        assertEquals(IMMERSIVE, decor.getSystemUiVisibility());

        waitOutKeyboardCheck();
        decor.setSystemUiVisibility(0);
        // A layout 10 px shorter starts a new delayed check. Until it runs, the cleared flags stay
        // cleared; after it runs, immersive mode is back.
        view().layout(0, 0, view().getWidth(), view().getHeight() - 10);
        shadowOf(getMainLooper()).idle();
        assertEquals(0, decor.getSystemUiVisibility());
        waitOutKeyboardCheck();
        assertEquals(IMMERSIVE, decor.getSystemUiVisibility());

        // The page's close reaches Drm's UI client through the stub's chrome client, and the test
        // expects the task to move to the back.
        shadowOf(page()).getWebChromeClient().onCloseWindow(page());
        assertTrue(shadowOf(drm).isTaskMovedToBack());
    }
}
