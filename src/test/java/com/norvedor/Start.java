package com.norvedor;

import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;
import org.xwalk.core.XWalkView;

/**
 * The app's start: Robolectric launches Drm, and this prints what its view shows. Run it with
 * mvn -q test -Dtest=Start (its name keeps it out of the plain test run).
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() {
        Drm drm = Robolectric.setupActivity(Drm.class);
        XWalkView view = (XWalkView) shadowOf(drm).getContentView();
        ShadowWebView page = shadowOf((WebView) view.getChildAt(0));
        ShadowWebView.LoadDataWithBaseURL shown = page.getLastLoadDataWithBaseURL();
        System.out.println("base URL: " + shown.baseUrl);
        System.out.println(shown.data);
        System.out.println("bridge \"media\": " + page.getJavascriptInterface("media"));
    }
}
