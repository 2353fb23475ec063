package com.valvonex.example;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class FairBidInterstitialTest {
    @Test
    public void fairBidInterstitialShowsAndReportsClickAndHide() throws Exception {
        new Mediation("FyberFairBidCustomEvent", "{\"appId\": \"app-1\"}").interstitialJob("FyberFairBidCustomEvent", "FairBid interstitial");
    }
}
