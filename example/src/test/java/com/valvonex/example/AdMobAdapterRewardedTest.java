/*
 * Runs the admob-adapter-rewarded job on zone 43, where the host also plays the VAST page, and
 * checks the video events and the reward taken from the job's parameter.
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
public class AdMobAdapterRewardedTest {

    @Test
    public void googleMobileAdsGetsTheVideoEventsAndTheRewardOfTheParameter() throws Exception {
        // The host taps Close only after onUserEarnedReward, which is why the reward comes just
        // before onAdClosed.
        new Jobs("admob-adapter-rewarded", "43").await("onAdClosed");

        assertEquals(List.of("onInitializationSucceeded", "onSuccess", "onAdOpened", "reportAdImpression", "onVideoStart",
                "onVideoComplete", "onUserEarnedReward coins 10", "onAdClosed"), ExampleActivity.events);
    }
}
