/*
 * Shows the app's AppLovin interstitial on zone 33. While it is still open, a second interstitial
 * is shown over it and must fail, and then the first one must still dismiss normally.
 */
package com.valvonex.example;

import static org.junit.Assert.assertEquals;

import com.valvonex.host.LoadedWebViews;
import com.valvonex.sdk.ValvonexInterstitial;
import com.valvonex.sdk.ValvonexInterstitialTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(shadows = LoadedWebViews.class)
public class AppLovinInterstitialTest {

    @Test
    public void applovinInterstitialIsShownClickedAndDismissed() throws Exception {
        Jobs jobs = new Jobs("interstitial", "33").await("interstitial onAdShown").tap("AppLovin").await("interstitial onAdClicked");

        // AppLovin shows one full-screen ad at a time: a second interstitial shown over this one fails to show.
        BlockingQueue<String> events = new LinkedBlockingQueue<>();
        // The second interstitial is built on the first activity the host started, and it reports
        // its events to the local queue.
        ValvonexInterstitial second = ValvonexInterstitialTest.interstitial(jobs.host.activities().get(0), events);
        second.loadAd(33);
        // Each wait on the queue is limited to 10000 and fails the assertion if a different event
        // arrives.
        assertEquals("loaded", jobs.host.awaitEvent(events, 10000));
        second.showAd();
        // The first ad is still open here, because its Close has not been tapped yet.
        assertEquals("failed to show CUSTOM_EVENT_ERROR", jobs.host.awaitEvent(events, 10000));

        // The first ad must still dismiss after the failed show, and the final list shows no trace
        // of the second interstitial.
        jobs.tap("Close").await("interstitial onAdDismissed");

        assertEquals(List.of("onSdkInitialized", "interstitial onAdLoaded", "interstitial onAdShown", "interstitial onAdClicked",
                "interstitial onAdDismissed"), ExampleActivity.events);
    }
}
