/*
 * Runs the app's own banner job on zone 21, taps the view showing "AdMob", and checks the app's
 * events and the banner request Google Mobile Ads received.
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
public class AdMobBannerTest {

    @Test
    public void admobBannerIsShownAndClickedAndItsRequestCarriesTheTokenForTheAdapter() throws Exception {
        new Jobs("banner", "21").await("banner onAdLoaded").tap("AdMob").await("banner onAdClicked");

        assertEquals(List.of("onSdkInitialized", "banner onAdLoaded", "banner onAdClicked"), ExampleActivity.events);
        // Takes the first message logged under the GmaStandIn tag, which is the banner request.
        String request = ShadowLog.getLogsForTag("GmaStandIn").get(0).msg;
        // The request must name ad unit ca-app-pub-1/banner at 320x50, with network extras keyed
        // by the adapter class and holding a VALVONEX_REQUEST_TOKEN of 36 hex digits or dashes.
        assertTrue(request, request.matches("banner request, ad unit ca-app-pub-1/banner, size 320x50: AdRequest\\(networkExtras="
                + "\\{class com.valvonex.sdk.customevent.AdMobValvonexCustomEvent=Bundle\\[\\{VALVONEX_REQUEST_TOKEN=[0-9a-f-]{36}}]}\\)"));
    }
}
