/*
 * Checks that launching the main activity with a launcher intent makes its web view load the
 * launch page at a localhost HTTPS URL, and that the page and cordova.js are packaged under the
 * www assets folder.
 */
package com.fennonia.CocoNoteLite;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startLoadsLaunchPageFromAssets() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        WebView webView = activity.findViewById(100);
        assertEquals("https://localhost/index.html", shadowOf(webView).getLastLoadedUrl());
        // Opening throws if the asset is not packaged, failing the test; the streams are closed at
        // once because only their presence matters.
        activity.getAssets().open("www/index.html").close();
        activity.getAssets().open("www/cordova.js").close();
    }
}
