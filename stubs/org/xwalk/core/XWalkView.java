package org.xwalk.core;

import android.content.Context;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.FrameLayout;

import java.io.IOException;

/**
 * Stand-in for Crosswalk's XWalkView, which no registry serves; the renderer is not rebuilt. As
 * Crosswalk's does, it extends FrameLayout; it holds an android.webkit.WebView and hands it the
 * page, the JavaScript interface and scripts. A page closing its window reaches the UI client.
 */
public class XWalkView extends FrameLayout {

    private final WebView webView;

    private XWalkResourceClient resourceClient;

    private XWalkUIClient uiClient;

    public XWalkView(Context context) {
        super(context);
        webView = new WebView(context);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onCloseWindow(WebView window) {
                uiClient.onJavascriptCloseWindow(XWalkView.this);
            }
        });
        addView(webView);
    }

    public void setResourceClient(XWalkResourceClient client) {
        resourceClient = client;
    }

    public void setUIClient(XWalkUIClient client) {
        uiClient = client;
    }

    public void addJavascriptInterface(Object object, String name) {
        webView.addJavascriptInterface(object, name);
    }

    public void evaluateJavascript(String script, ValueCallback<String> callback) {
        webView.evaluateJavascript(script, callback);
    }

    public XWalkNavigationHistory getNavigationHistory() {
        return new XWalkNavigationHistory(webView);
    }

    /**
     * Shows the given content at the URL. With no content it does what the engine does for a
     * request: the resource client may take the URL over, else its answer is shown, and with no
     * answer the view loads the URL itself.
     */
    public void load(String url, String content) {
        String mimeType = "text/html", encoding = "utf-8";
        // Only the URL passed to load goes through the resource client in this stub; Crosswalk's
        // engine asks its resource client about every request a page makes, scripts and images
        // included.
        if (content == null) {
            if (resourceClient.shouldOverrideUrlLoading(this, url)) return;
            WebResourceResponse response = resourceClient.shouldInterceptLoadRequest(this, url);
            if (response == null) {
                webView.loadUrl(url);
                return;
            }
            try {
                content = new String(response.getData().readAllBytes());
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
            mimeType = response.getMimeType();
            encoding = response.getEncoding();
        }
        webView.loadDataWithBaseURL(url, content, mimeType, encoding, url);
    }
}
