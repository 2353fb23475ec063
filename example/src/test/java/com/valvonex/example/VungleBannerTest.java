/*
 * Runs bannerJob with VungleCustomEvent initialized from an appId, expecting "Vungle banner"
 * inside the ValvonexBanner and a click.
 */
package com.valvonex.example;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class VungleBannerTest {
    @Test
    public void vungleBannerShowsInValvonexBannerAndReportsClick() throws Exception {
        new Mediation("VungleCustomEvent", "{\"appId\": \"app-1\"}").bannerJob("VungleCustomEvent", "Vungle banner");
    }
}
