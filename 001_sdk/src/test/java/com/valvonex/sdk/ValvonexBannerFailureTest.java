package com.valvonex.sdk;

import static org.junit.Assert.assertEquals;

import com.valvonex.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class ValvonexBannerFailureTest {

    @Test
    public void emptyAdListGivesNoFillAndNonActivityContextGivesInvalidParam() throws Exception {
        new TestServer().file("config.json", ValvonexBannerTest.CONFIG).file("zone-2.json", "{\"adList\": []}");
        Host host = new Host();
        BlockingQueue<String> events = new LinkedBlockingQueue<>();
        ValvonexBanner banner = ValvonexBannerTest.banner(host, events);

        banner.loadAd(2);
        assertEquals("failed NO_FILL", host.awaitEvent(events, 10000));

        ValvonexBanner outsideActivity = new ValvonexBanner(RuntimeEnvironment.getApplication());
        outsideActivity.setAdListener(ValvonexBannerTest.listener(events));
        outsideActivity.loadAd(2);
        assertEquals("failed INVALID_PARAM", host.awaitEvent(events, 5000));
    }
}
