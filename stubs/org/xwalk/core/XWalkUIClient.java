package org.xwalk.core;

/**
 * Stand-in for Crosswalk's UI client: the member that the app overrides, doing nothing.
 */
public class XWalkUIClient {

    public XWalkUIClient(XWalkView view) {
    }

    public void onJavascriptCloseWindow(XWalkView view) {
    }
}
