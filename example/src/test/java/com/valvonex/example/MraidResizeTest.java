/*
 * Runs ExampleHost against a TestServer whose zone 1 holds one HTML display entry, passing port,
 * job, zone and actions as system properties and capturing what it prints. The printed lines must
 * show the creative resized to 300x250 and, later, back to default at 320x50. The first WebView
 * recorded by LoadedWebViews must sit in an ad view whose parent is the ValvonexBanner, sized
 * 320x50 dp in pixels.
 */
package com.valvonex.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.webkit.WebView;

import com.valvonex.host.LoadedWebViews;
import com.valvonex.sdk.TestServer;
import com.valvonex.sdk.ValvonexBanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(shadows = LoadedWebViews.class)
public class MraidResizeTest {

    @Test
    public void resizedBannerIsClosedBackToItsPlaceInTheBanner() throws Exception {
        TestServer server = new TestServer().file("zone-1.json", "{\"zone_type\": \"display\", \"ad_width\": 320, \"ad_height\": 50,"
                + " \"adList\": [{\"ad_engine\": \"valvonex\", \"ad_content\": \"<p>ad</p>\"}]}");
        // These properties are set before run(); they tell ExampleHost where the server is and
        // which actions to run.
        System.setProperty("example.port", String.valueOf(server.server.getPort()));
        System.setProperty("example.job", "banner");
        System.setProperty("example.zoneId", "1");
        System.setProperty("example.actions", "resize,close");
        PrintStream console = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        try {
            new ExampleHost().run();
        } finally {
            System.setOut(console);
            console.print(out);
        }

        String printed = out.toString();
        String resized = "[host] creative's state: resized, getCurrentPosition returned {\"x\": 0, \"y\": 0, \"width\": 300, \"height\": 250}";
        String closed = "[host] creative's state: default, getCurrentPosition returned {\"x\": 0, \"y\": 0, \"width\": 320, \"height\": 50}";
        // indexOf ordering makes the closed line count only if it comes after the resized line.
        assertTrue(printed, printed.contains(resized) && printed.indexOf(closed) > printed.indexOf(resized));
        WebView page = LoadedWebViews.all().get(0);
        View adView = (View) page.getParent();
        assertTrue(adView.getParent() instanceof ValvonexBanner);
        float density = page.getResources().getDisplayMetrics().density;
        // Layout params are in pixels: at a density of 2.0, 320 dp is 640 px and 50 dp is 100 px.
        assertEquals(Math.round(320 * density), adView.getLayoutParams().width);
        assertEquals(Math.round(50 * density), adView.getLayoutParams().height);
    }
}
