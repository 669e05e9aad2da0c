/*
 * Exposes native operations to page script in a Crosswalk view through @JavascriptInterface
 * methods: named audio players, view memory clearing, book selection, connectivity and heap
 * queries, an identifier string, opening a browser and a content check. Audio players live in a
 * case-insensitive map keyed by the script-supplied name, and each one reports completion back to
 * this object, which calls a script function named after that player on the UI thread. item()
 * writes the static book, tutorial and language fields of OfflineResourceClient, which audio_play
 * and the resource handler read to build paths and requests, so it has to run before those resolve
 * to the intended book.
 */
package com.norvedor;

import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.webkit.JavascriptInterface;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentSkipListMap;

import org.xwalk.core.XWalkView;

public class JsBridge implements MediaPlayer.OnCompletionListener {

    /**
     * Keys compare case-insensitively, so "Task" and "task" share one player; the concurrent map
     * lets onCompletion iterate while bridge calls add or remove entries.
     */
    Map<String,MediaPlayer> playersByName = new ConcurrentSkipListMap<String,MediaPlayer>(String.CASE_INSENSITIVE_ORDER);

    private Drm activity;

    /**
     * Holds the path of the last successful load for all players, not one per player; creating a
     * new player resets it to null so that player's first call always loads.
     */
    String lastPath = null;

    private XWalkView webView;

    public JsBridge(Drm activity, XWalkView webView) {

        this.webView = webView;
        this.activity = activity;
    }

    @JavascriptInterface
    public void audio_play(String name, final String path, String loop) {

        MediaPlayer player = playersByName.get(name);

        if (player == null) {

            player=new MediaPlayer();

            player.setOnCompletionListener(this);

            playersByName.put(name, player);

            lastPath = null;
        }

        try {

            // The "task" player reloads only when the path changes, and every other name always
            // resets and reloads; for example, two calls to audio_play("task", "a.mp3", "false")
            // prepare once, and the second reuses the prepared player.
            if (lastPath==null||!lastPath.equals(path)||!name.equals("task")) {

                player.reset();

                String url = path.replace("www.example.com", "");



                FileInputStream audioInput;

                String audioPath = activity.getFilesDir()+"/archs/"+OfflineResourceClient.bookId+"."+OfflineResourceClient.language+"/materials";

                // The host is stripped first, so this makes the remainder an absolute suffix; an
                // empty remainder makes charAt throw, and the catch below logs it.
                if (url.charAt(0)!='/') url = '/'+url;

                File archsDir = new File(activity.getFilesDir(), "archs").getCanonicalFile();

                File materialsDir = new File(audioPath).getCanonicalFile();

                audioPath+=url;

                File audioFile = new File(audioPath).getCanonicalFile();

                // Canonical paths resolve ".." and symbolic links, so a url such as "/../x.mp3"
                // lands outside the materials directory and is rejected here before any file is
                // opened.
                if (!isInside(archsDir, materialsDir) || !isInside(materialsDir, audioFile)) throw new FileNotFoundException(url);

                audioInput = new FileInputStream(audioFile);

                try {

                    player.setDataSource(audioInput.getFD());
                } finally {

                    // MediaPlayer allows the descriptor to be closed as soon as setDataSource
                    // returns, so the stream never outlives this block.
                    audioInput.close();
                }

                // Looping is switched on only for the exact string "true"; reset() above restores
                // the non-looping default on every reload.
                if (loop.equals("true")) player.setLooping(true);

                player.prepare();
            }

            // The "task" player is prepared but not started here; it plays only when loop begins
            // with "start".
            if(!name.equals("task")) player.start();

            if (loop.startsWith("start")) player.start();

            // An exception skips this line, so a failed load leaves the previous path in place.
            lastPath = path;

        } catch (Exception e) {

            e.printStackTrace();
        }
    }

    /**
     * Appending the separator keeps "/a/materials2/x" from matching "/a/materials", and a file
     * equal to dir itself fails because its path lacks that trailing separator.
     */
    private static boolean isInside(File dir, File file) throws IOException {

        String dirPath = dir.getCanonicalPath();

        if (!dirPath.endsWith(File.separator)) dirPath += File.separator;

        return file.getCanonicalPath().startsWith(dirPath);
    }

    /**
     * The player is released and removed, not just paused, so the next audio_play with this name
     * builds a fresh player and reloads from disk.
     */
    @JavascriptInterface
    public void audio_pause(String name) {

        MediaPlayer player = playersByName.get(name);

        if (player!=null) {

            player.pause();

            playersByName.remove(name);

            player.release();
        }
    }

    /**
     * Finds the name by identity in a linear scan, then splices it into script text that runs on
     * the UI thread, the thread the view's evaluateJavascript is called from here.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {

        for(Map.Entry<String, MediaPlayer> el : playersByName.entrySet()) {

            if (el.getValue()==mp) {

                final String name = el.getKey();

                activity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {

                        webView.evaluateJavascript("if(on_audio_" + name + "_ended) on_audio_" + name + "_ended()", null);
                    }
                });

                break;
            }
        }
    }

    @JavascriptInterface
    public void free_memory()
    {
        // View methods are called on the UI thread, so the work is posted instead of running on
        // the calling thread.
        activity.runOnUiThread(new Runnable() {

            @Override
            public void run()
            {
                webView.clearAnimation();
                webView.clearDisappearingChildren();
                webView.destroyDrawingCache();
            }
        });
    }

    @JavascriptInterface
    public void item(String tut_id, String lang, String id) {

        OfflineResourceClient.bookId = id;
        OfflineResourceClient.tutorialId = tut_id;
        OfflineResourceClient.language = lang;
        // The cache is replaced with a fresh, empty case-insensitive map, so entries cached for a
        // previous book are not served for the new one.
        OfflineResourceClient.assetCache = new TreeMap<String, byte[]>(String.CASE_INSENSITIVE_ORDER);
    }

    @JavascriptInterface
    public void finish() {

        // Ends the whole process, not just the activity.
        System.exit(0);
    }

    @JavascriptInterface
    public boolean isOnline(){

        return OfflineResourceClient.isOnline(activity);
    }

    @JavascriptInterface
    public long maxHeap(){

        return Runtime.getRuntime().maxMemory();

    }

    @JavascriptInterface
    public String idd(){

        String idd;

        byte[] bytes = Aaa.GetString(3,"","","","",activity.getAssets(), "", activity,null);

        // Mode 3 bytes are encoded with toHex, which gives two characters per byte, and the first
        // 40 characters are kept.
        idd = OfflineResourceClient.toHex(bytes).substring(0, 40);

        return idd;
    }

    @JavascriptInterface
    public void go_site(){

        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://publisher.example/"));

        activity.startActivity(browserIntent);
    }

    @JavascriptInterface
    public String buy_needed(String url){

        String html;

        html = new String(Aaa.GetString(5, OfflineResourceClient.tutorialId, OfflineResourceClient.bookId, activity.getFilesDir().getAbsolutePath(), url, activity.getAssets(), OfflineResourceClient.language, activity,null));

        // Returns "no" when the mode 5 content for url contains "<svg" or "<style", and "yes"
        // otherwise.
        if (html.contains("<svg")||html.contains("<style")) {

            html = "no";
        }
        else {

            html = "yes";
        }

        return html;
    }
}
