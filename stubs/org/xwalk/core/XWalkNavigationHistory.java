package org.xwalk.core;

import android.webkit.WebView;

/**
 * Stand-in for Crosswalk's navigation history: the history of the WebView that XWalkView holds.
 */
public class XWalkNavigationHistory {

    private final WebView webView;

    XWalkNavigationHistory(WebView webView) {
        this.webView = webView;
    }

    public void clear() {
        webView.clearHistory();
    }
}
