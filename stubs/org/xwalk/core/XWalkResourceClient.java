package org.xwalk.core;

import android.webkit.WebResourceResponse;

/**
 * Stand-in for Crosswalk's resource client: the members that the app overrides, doing nothing.
 */
public class XWalkResourceClient {

    public XWalkResourceClient(XWalkView view) {
    }

    public boolean shouldOverrideUrlLoading(XWalkView view, String url) {
        return false;
    }

    public WebResourceResponse shouldInterceptLoadRequest(XWalkView view, String url) {
        return null;
    }
}
