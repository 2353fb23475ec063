/*
 * Runs the app's banner job on zone 32, taps the view showing "AppLovin", and checks the app's
 * events and the size and extras of the banner load that was logged.
 */
package com.valvonex.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.valvonex.host.LoadedWebViews;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(shadows = LoadedWebViews.class)
public class AppLovinBannerTest {

    @Test
    public void applovinMrecFor300x250IsShownAndClicked() throws Exception {
        new Jobs("banner", "32").await("banner onAdLoaded").tap("AppLovin").await("banner onAdClicked");

        assertEquals(List.of("onSdkInitialized", "banner onAdLoaded", "banner onAdClicked"), ExampleActivity.events);
        // Takes the first AppLovinStandIn log message that starts with "banner load"; get() fails
        // the test if there is none.
        String load = ShadowLog.getLogsForTag("AppLovinStandIn").stream().filter(l -> l.msg.startsWith("banner load")).findFirst().get().msg;
        // The load must be an MREC on ad unit max-mrec, with a request token in its local extras.
        assertTrue(load, load.startsWith("banner load: ad unit max-mrec, MREC, local extras {VALVONEX_REQUEST_TOKEN="));
    }
}
