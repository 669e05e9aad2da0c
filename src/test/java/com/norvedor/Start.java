/*
 * Asserts nothing. It prints the base URL and text of the last loadDataWithBaseURL and the object
 * behind the page's media interface, right after AppTestBase has launched Drm.
 */
package com.norvedor;

import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.shadows.ShadowWebView;

/**
 * The app's start: Robolectric launches Drm, and this prints what its view shows. Run it with
 * mvn -q test -Dtest=Start (its name keeps it out of the plain test run).
 */
public class Start extends AppTestBase {

    @Test
    public void start() {
        ShadowWebView.LoadDataWithBaseURL shown = shadowOf(page()).getLastLoadDataWithBaseURL();
        System.out.println("base URL: " + shown.baseUrl);
        System.out.println(shown.data);
        System.out.println("bridge \"media\": " + shadowOf(page()).getJavascriptInterface("media"));
    }
}
