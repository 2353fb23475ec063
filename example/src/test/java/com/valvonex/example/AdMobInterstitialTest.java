/*
 * Runs the app's interstitial job on zone 22 and checks the sequence loaded, shown, clicked and
 * dismissed, with the test making each tap itself.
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
public class AdMobInterstitialTest {

    @Test
    public void admobInterstitialIsShownClickedAndDismissed() throws Exception {
        // Each tap waits for the event before it: the "AdMob" view is tapped once the ad is shown,
        // and "Close" once the click is reported.
        new Jobs("interstitial", "22").await("interstitial onAdShown").tap("AdMob").await("interstitial onAdClicked")
                .tap("Close").await("interstitial onAdDismissed");

        assertEquals(List.of("onSdkInitialized", "interstitial onAdLoaded", "interstitial onAdShown", "interstitial onAdClicked",
                "interstitial onAdDismissed"), ExampleActivity.events);
    }
}
