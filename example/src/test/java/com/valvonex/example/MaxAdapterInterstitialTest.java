/*
 * Runs the max-adapter-interstitial job on zone 42 and checks that MAX receives initialization,
 * the load, the display and the hide after the host's Close tap.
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
public class MaxAdapterInterstitialTest {

    @Test
    public void maxShowsTheSdksInterstitialUntilHidden() throws Exception {
        // onInterstitialAdHidden is the last callback, and it arrives after the host taps Close
        // following the display.
        new Jobs("max-adapter-interstitial", "42").await("onInterstitialAdHidden");

        assertEquals(List.of("onCompletion DOES_NOT_APPLY ''", "onInterstitialAdLoaded", "onInterstitialAdDisplayed",
                "onInterstitialAdHidden"), ExampleActivity.events);
    }
}
