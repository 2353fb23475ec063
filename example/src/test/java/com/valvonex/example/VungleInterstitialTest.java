/*
 * Runs interstitialJob with VungleCustomEvent initialized from an appId, expecting "Vungle ad" to
 * load, show, click and dismiss.
 */
package com.valvonex.example;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class VungleInterstitialTest {
    @Test
    public void vungleAdPlaysInItsActivityAndReportsClickAndDismiss() throws Exception {
        new Mediation("VungleCustomEvent", "{\"appId\": \"app-1\"}").interstitialJob("VungleCustomEvent", "Vungle ad");
    }
}
