/*
 * Intercepts the Crosswalk view's URL navigation and resource loading. Three fixed site URLs open
 * in an external browser, and "/books.php" and ordinary asset requests are answered with bytes
 * from Aaa.GetString. ".zip" requests start a background ZipDownloadTask and report its progress,
 * and media-library images are fetched and cached on disk. The static bookId, tutorialId, language
 * and assetCache are shared across the process and set by JsBridge.item. Download state lives in
 * loadProgress, loadStatus and zipId, and the task gets a reference to this object. When handling
 * throws, mp3 URLs are played through the audio bridge and other URLs fall back to assetCache.
 */
package com.norvedor;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.webkit.MimeTypeMap;
import android.webkit.WebResourceResponse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

import org.xwalk.core.XWalkResourceClient;
import org.xwalk.core.XWalkView;

final class OfflineResourceClient extends XWalkResourceClient {

    public static String bookId;
    public static String tutorialId;

    private static TreeMap<String, String> hexBitsTable = new TreeMap<String,String> () {{
        put("0", "0000");
        put("1", "0001");
        put("2", "0010");
        put("3", "0011");
        put("4", "0100");
        put("5", "0101");
        put("6", "0110");
        put("7", "0111");
        put("8", "1000");
        put("9", "1001");
        put("A", "1010");
        put("B", "1011");
        put("C", "1100");
        put("D", "1101");
        put("E", "1110");
        put("F", "1111");
    }};

    public static String language = "";

    public static boolean isOnline(Context c){
        ConnectivityManager cm;
        boolean isOnline = false;

        try{
            cm = (ConnectivityManager)c.getSystemService(Context.CONNECTIVITY_SERVICE);
            // When there is no active network, getActiveNetworkInfo returns null, the call throws,
            // the catch swallows it, and the method reports false.
            isOnline = cm.getActiveNetworkInfo().isConnectedOrConnecting();
        }catch(Exception e){}

        return isOnline;
    }

    public static void ensureDirectory(String base){
        File dir;

        dir = new File(base);
        // mkdirs also creates missing parents; its result is ignored, so a failure goes
        // unreported.
        if(!dir.isDirectory()) dir.mkdirs();
    }

    ZipDownloadTask archiveTask;

    Drm activity;

    protected static final char[] hexDigits = "0123456789ABCDEF".toCharArray();

    protected static final char[] digitChars = "1234567891234567".toCharArray();

    /**
     * Keyed case-insensitively by the URL with the asset prefix removed, and read only in the
     * exception fallback of shouldInterceptLoadRequest.
     */
    public static Map<String, byte[]> assetCache = new TreeMap<String, byte[]>(String.CASE_INSENSITIVE_ORDER);

    // Hex-like encoding that maps each nibble through digitChars
    public static String toHex(byte[] bytes) {

        // The output is always exactly twice the input length; each nibble, 0 to 15, indexes
        // digitChars.
        char[] hexChars = new char[bytes.length * 2];

        for ( int j = 0; j < bytes.length; j++ ) {

            int v = bytes[j] & 0xFF;

            hexChars[j * 2] = digitChars[v >>> 4];
            hexChars[j * 2 + 1] = digitChars[v & 0x0F];
        }

        return new String(hexChars);
    }

    private  ArrayList<File> tempFiles = new ArrayList<File>();

    private boolean cacheEnabled = true;

    /**
     * -1 means no progress has been reported yet, and the zip branch switches between polling and
     * starting on this value.
     */
    int loadProgress = -1;

    /**
     * Takes the values "started", "error", "compl" and "not started"; the zip branch compares
     * against these exact strings.
     */
    String loadStatus = "";

    int zipId;

    Boolean ready = false;

    public OfflineResourceClient(Drm activity, XWalkView	view) {

        super(view);

        this.activity = activity;
    }

    /**
     * Only exact matches on the three URLs are sent to the external browser; returning false lets
     * the view load every other URL itself.
     */
    @Override public boolean shouldOverrideUrlLoading(XWalkView view, String url) {

        boolean handled = false;

        if (url.equals("http://textbooks.example/catalog/")||url.equals("http://textbooks.example/personal/ugoda.php")||url.equals("http://textbooks.example/auth/index.php?register=yes")) {

            Intent browserIntent = new Intent(Intent.ACTION_VIEW);

            browserIntent.setData(Uri.parse(url));

            activity.startActivity(browserIntent);

            handled = true;
        }

        return handled;
    }

    @Override  public WebResourceResponse shouldInterceptLoadRequest(XWalkView	view, String url) {

        String response, enc;

        WebResourceResponse resourceResponse;

        InputStream data;

        enc = "utf-8";

        try{

            // A null response lets the view load the page itself; "data:" URLs below are handled
            // the same way.
            if (url.equals("about:blank")) {

                data = null;

                resourceResponse = null;
            }
            else  {

                if (url.contains("/books.php")) {

                    response = "";

                    byte[] bts = Aaa.GetString(5, tutorialId, bookId, activity.getFilesDir().getAbsolutePath(), url, activity.getAssets(), language, activity, null);

                    // An empty result leaves response as "", which lacks the marker; new URL("")
                    // below then throws, the empty catch swallows it, and mode stays 7 with a null
                    // array.
                    if (bts.length>0) response = new String(bts);

                    // A result containing "PRIZNAK" is served directly; any other result is used
                    // as a URL to fetch, and the fetched body goes back through GetString.
                    if (response.contains("PRIZNAK")) {
                        data = new ByteArrayInputStream(response.getBytes());

                        resourceResponse = new WebResourceResponse("application/json", enc, data);
                    }
                    else {

                        HttpURLConnection conn;

                        InputStream is;

                        byte[] array = null;

                        // mode 6 when the remote data was fetched, 7 otherwise
                        int mode = 7;

                        try {

                            conn = (HttpURLConnection) new URL(response).openConnection();
                            conn.setRequestMethod("GET");

                            ByteArrayOutputStream os = new ByteArrayOutputStream();

                            is = conn.getInputStream();

                            byte[] buffer = new byte[1024*1024];
                            int bytesRead;

                            while((bytesRead = is.read(buffer)) > 0){
                                os.write(buffer, 0, bytesRead);
                            }

                            is.close();
                            conn.disconnect();

                            array = os.toByteArray();

                            mode = 6;
                        } catch (Exception e) {

                        }

                        byte[] bts1 = Aaa.GetString(mode, tutorialId, bookId, activity.getFilesDir().getAbsolutePath(), url, activity.getAssets(), language, activity, array);

                        data = new ByteArrayInputStream(bts1);

                        resourceResponse = new WebResourceResponse("application/json", enc, data);
                    }
                }
                else  if (url.contains("data:")) {

                    data = null;

                    resourceResponse = null;
                }
                else if (url.endsWith(".map")) {

                    // Source-map requests get a fixed "ok" body instead of going through
                    // GetString.
                    data = new ByteArrayInputStream(("ok").getBytes());

                    resourceResponse = new WebResourceResponse("text/html", enc, data);
                }
                else {
                    String path, mime, question;

                    url = url.replace("http://www.example.com", "www");

                    // Cuts the "&_=" cache-busting suffix and everything after it, so repeated
                    // polls map to one URL.
                    int cacheBusterIndex = url.indexOf("&_=");

                    if (cacheBusterIndex>-1) url = url.substring(0, cacheBusterIndex);

                    String[] parts = url.split("\\?");

                    path = parts[0];

                    int zipIndex = url.indexOf(".zip");


                    if (url.contains(".zip")) {

                        if (parts.length==3)  question = parts[2]; else question = "";

                        if (question.length()==0)  {

                            // A download starts only when no progress is known, no status blocks
                            // it, and the book number differs from zipId; parts[1] needs a '?' in
                            // the url, and without one the index throws into the catch fallback.
                            if (loadProgress==-1&&!loadStatus.equals("started")&&!loadStatus.equals("error")&&!loadStatus.equals("compl")) {

                                int bookNumber = Integer.parseInt(url.substring(url.lastIndexOf("/") + 1, zipIndex));

                                if (zipId != bookNumber) {
                                    zipId = bookNumber;

                                    loadStatus = "started";

                                    archiveTask = new ZipDownloadTask(this, parts[1], bookNumber);

                                    archiveTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null);
                                }
                            }

                            // Known progress is echoed back as-is; an "error" status overrides it
                            // with -10.
                            if (loadProgress!=-1) {

                                String progressJson = "{\"loaded\":\""+loadProgress+"\"}";

                                if (loadStatus.equals("error")) progressJson = "{\"loaded\":\"-10\"}";

                                resourceResponse = new WebResourceResponse("text/plain", enc, new ByteArrayInputStream(progressJson.getBytes()));
                            }
                            else {

                                String progressJson = "{\"loaded\":\"1\"}";

                                // "compl" is reported as 100 exactly once and then set to "not
                                // started"; with zipId still holding the same number, later polls
                                // do not start that book again.
                                if (loadStatus.equals("compl")) {

                                    progressJson = "{\"loaded\":\"100\"}";

                                    loadStatus = "not started";
                                }

                                resourceResponse = new WebResourceResponse("text/plain", enc, new ByteArrayInputStream(progressJson.getBytes()));
                            }
                        }
                        else {
                            byte[] bts = Aaa.GetString(8, tutorialId, bookId, activity.getFilesDir().getAbsolutePath(), url, activity.getAssets(), language, activity, null);
                            // Setting zipId to -1 lets a later poll start a download for the same
                            // book number again.
                            zipId = -1;
                            resourceResponse = new WebResourceResponse("text/plain", enc, new ByteArrayInputStream(bts));
                        }
                    }
                    else if (url.contains("media-library.publisher.example")) {

                        resourceResponse = loadImage(url);
                    }
                    else {

                        // The MIME type comes from the url's extension, but GetString receives
                        // path, which has the query removed.
                        mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(url));

                        byte[] bts = Aaa.GetString(5, tutorialId, bookId, activity.getFilesDir().getAbsolutePath(), path, activity.getAssets(), language,activity, null);
                        if (path.contains("tutorial.json")) {
                            mime = "application/json";
                        }

                        if (url.contains("search_source.json")) {
                            mime = "application/json";
                        }

                        data = new ByteArrayInputStream(bts);

                        resourceResponse = new WebResourceResponse(mime, enc, data);
                    }
                }
            }
        }
        catch(Exception ex) {

            String mime;

            ex.printStackTrace();

            // A failing mp3 request is played by the native "task" player with any leading slash
            // removed, and the view receives a short fixed body typed audio/mpeg.
            if (url.endsWith(".mp3")) {
                activity.mediaBridge.audio_play("task", url.charAt(0)=='/' ? url.substring(1) : url, "false");

                try {

                    data = new ByteArrayInputStream(new byte[] {3,4,5,6,3});

                    mime = "audio/mpeg";
                    enc = "application/octet-stream";
                    resourceResponse = new WebResourceResponse(mime, enc, data);
                    return  resourceResponse;
                } catch (Exception ex1) {

                }
            }

            // For a non-mp3 failure, the asset prefix is removed and the name looked up in
            // assetCache; a miss returns null, and the view loads the resource itself.
            String fileName = url.replace("file:///android_asset/www/", "");

            byte[] buf = assetCache.get(fileName);

            if (buf==null) {
                data = null;

                resourceResponse = null;
            }
            else {

                data = new ByteArrayInputStream(buf);

                mime = "text/html";

                resourceResponse = new WebResourceResponse(mime, enc, data);
            }
        }

        return resourceResponse;
    }

    // Downloads an image and caches it; falls back to the cached copy when offline
    private WebResourceResponse loadImage(String url) {

        String path, imageName, enc;

        byte[] array;

        // Removes the "www/ur?ur=" prefix so the remainder can be opened as a URL.
        url = url.replace("www/ur?ur=", "");

        enc = "utf-8";

        path = activity.getFilesDir()+"/img_cache/";

        // mkdir creates only the last directory, which is enough because the files directory
        // already exists; the result is ignored.
        new File(path).mkdir();

        // The cache file is named after the last path segment, so two images with the same file
        // name on different paths share one cache entry.
        imageName = url.substring(url.lastIndexOf("/") + 1, url.length());

        path+=imageName;

        try{

            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod("GET");

            InputStream is  = conn.getInputStream();

            ByteArrayOutputStream os = new ByteArrayOutputStream();

            byte[] buffer = new byte[1024*1024];
            int bytesRead;

            while((bytesRead = is.read(buffer)) > 0){
                os.write(buffer, 0, bytesRead);
            }

            is.close();
            conn.disconnect();

            array = os.toByteArray();

            // Every successful download overwrites the cached copy, so the cache holds the last
            // fetched version.
            FileOutputStream fos = new FileOutputStream(path);
            fos.write(array);
            fos.close();

        } catch (Exception e) {

            try{

                // When the download fails, the previously cached copy is read instead; if that
                // also fails, the response carries the text "exception:" followed by the cache
                // path.
                FileInputStream fis = new FileInputStream(path);

                ByteArrayOutputStream os = new ByteArrayOutputStream();

                byte[] buffer = new byte[1024*1024];

                int bytesRead;

                while((bytesRead = fis.read(buffer)) > 0){
                    os.write(buffer, 0, bytesRead);
                }

                array = os.toByteArray();

                fis.close();

            } catch (Exception e1) {

                e1.printStackTrace();

                String str = "exception:"+path;

                return new WebResourceResponse("text/html", enc, new ByteArrayInputStream(str.getBytes()));
            }
        }

        // Both the downloaded and the cached bytes are served as text/html.
        return new WebResourceResponse("text/html", enc, new ByteArrayInputStream(array));
    }
}
