/*
 * Runs the shared FairBid interstitial job and then checks that a placement loads again after its
 * interstitial has been destroyed and a new one requested.
 */
package com.valvonex.example;

import static org.junit.Assert.assertEquals;

import com.valvonex.sdk.ValvonexInterstitial;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class FairBidInterstitialTest {
    @Test
    public void fairBidInterstitialShowsAndReportsClickAndHide() throws Exception {
        Mediation m = new Mediation("FyberFairBidCustomEvent", "{\"appId\": \"app-1\"}");
        m.interstitialJob("FyberFairBidCustomEvent", "FairBid interstitial");

        // One custom event serves a placement. An interstitial is destroyed and another loaded for it; the
        // main thread (this test) stays busy until that load has reached FairBid, then the new ad loads.
        ValvonexInterstitial first = m.interstitial(m.zone(3, m.entry("again", "FyberFairBidCustomEvent", "{\"adUnitId\": \"unit-3\"}")));
        // The zone's only entry is the FairBid custom event, on adUnitId unit-3.
        assertEquals("loaded", m.next());
        first.destroy();
        m.interstitial(3);
        // Polls every 20 ms, up to 500 times (about ten seconds), until the server has two
        // /t/requested requests for ad "again": the first load's request and the reload's.
        for (int i = 0; i < 500 && m.server.getRequests().stream()
                .filter(r -> r.path.equals("/t/requested") && "again".equals(r.params.get("ad"))).count() < 2; i++) {
            Thread.sleep(20);
        }
        // Half a second more passes before next() is asked for the reloaded ad's event.
        Thread.sleep(500);
        assertEquals("loaded", m.next());
    }
}
