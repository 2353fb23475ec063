/*
 * Runs the shared banner job for the Marketplace custom event, initialized with appId "app-1",
 * expecting the view labelled "Marketplace banner".
 */
package com.valvonex.example;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class MarketplaceBannerTest {
    @Test
    public void marketplaceBannerBindsInValvonexBannerAndReportsClick() throws Exception {
        new Mediation("FyberMarketplaceCustomEvent", "{\"appId\": \"app-1\"}").bannerJob("FyberMarketplaceCustomEvent", "Marketplace banner");
    }
}
