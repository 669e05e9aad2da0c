/*
 * Calls the bridge's methods directly, as a page would through its media interface, and checks
 * their effects. It covers which audio files play, how named players are kept and released, the
 * book choice stored in OfflineResourceClient, device facts, opening the publisher's site, the
 * locked-page check and freeing the view.
 */
package com.norvedor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.view.animation.AlphaAnimation;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;

public class JsBridgeTest extends AppTestBase {

    JsBridge bridge() {
        return drm.mediaBridge;
    }

    @Test
    public void playsBookAudioFromTheMaterialsFolderOnly() throws Exception {
        bridge().item("1", "ukr", "7");
        write("archs/7.ukr/materials/a.mp3", new byte[] {1});
        write("archs/7.ukr/b.mp3", new byte[] {1});

        // The third argument works as follows: true starts a looping player, false only prepares
        // one, and start plays a prepared one.
        bridge().audio_play("loop", "a.mp3", "true");
        MediaPlayer loop = bridge().playersByName.get("loop");
        assertTrue(loop.isPlaying());
        assertTrue(loop.isLooping());

        bridge().audio_play("task", "a.mp3", "false");
        MediaPlayer task = bridge().playersByName.get("task");
        assertEquals(ShadowMediaPlayer.State.PREPARED, shadowOf(task).getState());
        bridge().audio_play("task", "a.mp3", "start");
        assertTrue(task.isPlaying());

        // A name that climbs out of the materials folder gets a player that stays idle.
        bridge().audio_play("out", "../b.mp3", "start");
        assertEquals(ShadowMediaPlayer.State.IDLE, shadowOf(bridge().playersByName.get("out")).getState());

        // Pausing stops the player, releases it and drops it from playersByName.
        bridge().audio_pause("loop");
        assertFalse(loop.isPlaying());
        assertNull(bridge().playersByName.get("loop"));
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(loop).getState());

        // On completion the bridge calls the page's handler named after the player, guarded so
        // that it runs only if the page defines it.
        shadowOf(task).invokeCompletionListener();
        assertEquals("if(on_audio_task_ended) on_audio_task_ended()", shadowOf(page()).getLastEvaluatedJavascript());
    }

    @Test
    public void itemChoosesTheBookAndEmptiesTheAssetCache() {
        OfflineResourceClient.assetCache.put("www/a.html", new byte[] {1});
        // Choosing a book empties the asset cache, so bytes cached for the previous book are not
        // served.
        bridge().item("3", "eng", "9");
        assertEquals("3", OfflineResourceClient.tutorialId);
        assertEquals("eng", OfflineResourceClient.language);
        assertEquals("9", OfflineResourceClient.bookId);
        assertTrue(OfflineResourceClient.assetCache.isEmpty());
    }

    @Test
    public void deviceFacts() {
        ConnectivityManager connectivity = (ConnectivityManager) drm.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertTrue(bridge().isOnline());
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertFalse(bridge().isOnline());

        assertEquals(Runtime.getRuntime().maxMemory(), bridge().maxHeap());

        Settings.Secure.putString(drm.getContentResolver(), Settings.Secure.ANDROID_ID, "5e1f7a9c0b2d4e61");
        String id = bridge().idd();
        // idd gives 40 decimal digits derived from ANDROID_ID through ShadowAaa's id 3, and the
        // same value on a second call.
        assertTrue(id, id.matches("[0-9]{40}"));
        assertEquals(id, bridge().idd());
    }

    @Test
    public void goSiteOpensThePublishersSite() {
        bridge().go_site();
        Intent intent = shadowOf(drm).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("http://publisher.example/", intent.getDataString());
    }

    @Test
    public void buyNeededForLockedPagesOnly() throws Exception {
        write("books/12/page.html", "<html><style></style></html>".getBytes());
        // ShadowAaa unlocks nothing, so a page under books is reported as needing purchase, while
        // an app asset is not.
        assertEquals("yes", bridge().buy_needed("books/12/page.html"));
        assertEquals("no", bridge().buy_needed("www/index.html"));
    }

    @Test
    public void freeMemoryClearsTheViewOnTheUiThread() {
        // The animation is a marker: the test expects free_memory to have cleared it from the view
        // by the time the call returns.
        view().startAnimation(new AlphaAnimation(0f, 1f));
        bridge().free_memory();
        assertNull(view().getAnimation());
    }
}
