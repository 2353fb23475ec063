/*
 * Runs bannerJob with SmaatoCustomEvent initialized from an appId, expecting "Smaato banner"
 * inside the ValvonexBanner and a click.
 */
package com.valvonex.example;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class SmaatoBannerTest {
    @Test
    public void smaatoBannerShowsInValvonexBannerAndReportsClick() throws Exception {
        new Mediation("SmaatoCustomEvent", "{\"appId\": \"app-1\"}").bannerJob("SmaatoCustomEvent", "Smaato banner");
    }
}
