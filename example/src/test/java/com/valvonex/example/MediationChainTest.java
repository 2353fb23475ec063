/*
 * Checks mediation fallback. A failing VungleCustomEvent comes first and a house display entry
 * second, so the banner still loads. Both entries' requested trackers must fire, and the house
 * entry's used tracker must fire too. The request must report sdk_versions, and a zone holding
 * only the failing entry must end with "failed NO_FILL".
 */
package com.valvonex.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.valvonex.host.LoadedWebViews;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(shadows = LoadedWebViews.class)
public class MediationChainTest {
    @Test
    public void failedEntryGivesWayToTheNextAndNoFillEndsTheChain() throws Exception {
        // Vungle's initSdk gets no data, so its loads fail.
        Mediation m = new Mediation("VungleCustomEvent", "");
        String vungle = m.entry("vungle", "VungleCustomEvent", "{\"adUnitId\": \"unit-1\"}");

        m.banner(m.zone(1, vungle, m.entry("house", null, null)));

        assertEquals("loaded", m.next());
        m.request("/t/requested", "vungle");
        m.request("/t/requested", "house");
        m.request("/t/used", "house");
        // With null as the tag, this takes the first POST to /vrts/request.vap whatever its ad
        // parameter, and reads a form field parsed by AdServer.
        String versions = m.request("/vrts/request.vap", null).params.get("sdk_versions");
        assertTrue(versions, versions.matches("valvonex:2.1.5;.*fyberfairbid:3.32.0;fybermarketplace:8.2.0;.*"
                + "tapjoy:12.11.0;smaato:21.8.5;vungle:6.12.1"));

        // A new banner in the same Mediation, with its zone file written before this load.
        m.banner(m.zone(2, vungle));

        assertEquals("failed NO_FILL", m.next());
    }
}
