/*
 * Runs the admob-adapter-banner job on zone 41 and checks that Google Mobile Ads receives
 * initialization, the load's onSuccess and one impression, in that order and nothing more.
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
public class AdMobAdapterBannerTest {

    @Test
    public void googleMobileAdsGetsTheSdksBannerAndItsImpression() throws Exception {
        // reportAdImpression is this job's last callback, so once it has come the event list is
        // complete.
        new Jobs("admob-adapter-banner", "41").await("reportAdImpression");

        assertEquals(List.of("onInitializationSucceeded", "onSuccess", "reportAdImpression"), ExampleActivity.events);
    }
}
