/*
 * Runs the shared interstitial job for the Marketplace custom event, initialized with appId
 * "app-1", expecting "Marketplace video interstitial".
 */
package com.valvonex.example;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class MarketplaceInterstitialTest {
    @Test
    public void marketplaceInterstitialShowsAndReportsClickAndDismiss() throws Exception {
        new Mediation("FyberMarketplaceCustomEvent", "{\"appId\": \"app-1\"}").interstitialJob("FyberMarketplaceCustomEvent", "Marketplace video interstitial");
    }
}
