/*
 * Runs interstitialJob with TapjoyCustomEvent initialized from an appId, expecting "Tapjoy
 * content" to load, show, click and dismiss.
 */
package com.valvonex.example;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class TapjoyInterstitialTest {
    @Test
    public void tapjoyContentShowsAndReportsClickAndDismiss() throws Exception {
        new Mediation("TapjoyCustomEvent", "{\"appId\": \"app-1\"}").interstitialJob("TapjoyCustomEvent", "Tapjoy content");
    }
}
