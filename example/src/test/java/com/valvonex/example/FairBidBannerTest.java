/*
 * Runs the shared banner job for the FairBid custom event, initialized with appId "app-1",
 * expecting the view labelled "FairBid banner".
 */
package com.valvonex.example;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class FairBidBannerTest {
    @Test
    public void fairBidBannerShowsInValvonexBannerAndReportsClick() throws Exception {
        new Mediation("FyberFairBidCustomEvent", "{\"appId\": \"app-1\"}").bannerJob("FyberFairBidCustomEvent", "FairBid banner");
    }
}
