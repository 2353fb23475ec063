/*
 * Runs the admob-adapter-interstitial job on zone 42 and checks the full callback sequence, from
 * initialization through to the close caused by the host's Close tap.
 */
package com.valvonex.example;

import static org.junit.Assert.assertEquals;

import com.valvonex.host.LoadedWebViews;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(shadows = LoadedWebViews.class)
public class AdMobAdapterInterstitialTest {

    @Test
    public void googleMobileAdsShowsTheSdksInterstitialUntilClosed() throws Exception {
        // onAdClosed comes only after the host has tapped Close, which it does once onAdOpened has
        // arrived.
        new Jobs("admob-adapter-interstitial", "42").await("onAdClosed");

        assertEquals(List.of("onInitializationSucceeded", "onSuccess", "onAdOpened", "reportAdImpression", "onAdClosed"),
                ExampleActivity.events);
    }
}
