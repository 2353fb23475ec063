/*
 * Checks that a banner which fails only when shown gives way to the zone's next entry. Two zones
 * are used: one whose first entry is FairBid and one whose first entry is Smaato.
 */
package com.valvonex.example;

import static org.junit.Assert.assertEquals;

import com.valvonex.host.LoadedWebViews;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(shadows = LoadedWebViews.class)
public class BannerShowFailureTest {
    @Test
    public void bannerFailingAtShowGivesWayToTheNextEntry() throws Exception {
        // Both networks request their banner only when it is shown: FairBid with an empty ad unit,
        // Smaato whose initSdk got no data. The show timeout (a minute) is longer than next() waits.
        Mediation m = new Mediation("FyberFairBidCustomEvent", "{\"appId\": \"app-1\"}", "SmaatoCustomEvent", "");

        // The FairBid entry fails at show, so "loaded" comes from the house entry, and a /t/used
        // request must then name house.
        m.banner(m.zone(1, m.entry("fairbid", "FyberFairBidCustomEvent", "{\"adUnitId\": \"\"}"), m.entry("house", null, null)));
        assertEquals("loaded", m.next());
        m.request("/t/used", "house");

        // The Smaato entry fails because its initSdk got empty data, so the house2 entry serves
        // the banner.
        m.banner(m.zone(2, m.entry("smaato", "SmaatoCustomEvent", "{\"adUnitId\": \"unit-1\"}"), m.entry("house2", null, null)));
        assertEquals("loaded", m.next());
        m.request("/t/used", "house2");
    }
}
