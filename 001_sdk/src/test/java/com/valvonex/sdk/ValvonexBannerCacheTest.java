package com.valvonex.sdk;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.valvonex.adserver.AdServer;
import com.valvonex.host.Host;
import com.valvonex.host.LoadedWebViews;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(shadows = LoadedWebViews.class)
public class ValvonexBannerCacheTest {

    @Test
    public void unusedHouseAdIsCachedAndShownWhenTheServerHasNoAd() throws Exception {
        TestServer server = new TestServer().file("config.json", ValvonexBannerTest.CONFIG);
        server.file("zone-4.json", ValvonexBannerTest.zone(server, "first", "second"));
        Host host = new Host();
        BlockingQueue<String> events = new LinkedBlockingQueue<>();
        ValvonexBanner banner = ValvonexBannerTest.banner(host, events);
        banner.loadAd(4);
        assertEquals("loaded", host.awaitEvent(events, 10000));

        server.file("zone-4.json", "{\"adList\": []}");
        ValvonexBanner next = new ValvonexBanner((Activity) banner.getContext());
        next.setAdListener(ValvonexBannerTest.listener(events));
        next.loadAd(4);
        assertEquals("loaded", host.awaitEvent(events, 10000));

        List<String> cached = new ArrayList<>();
        for (AdServer.Request request : server.server.getRequests()) {
            if (request.path.equals("/vrts/request.vap")) {
                cached.add(request.params.get("valvonex_ad_cached"));
            }
        }
        assertEquals(List.of("0", "1"), cached);
        // The second banner shows the cached second ad: its used tracker is the one fired last.
        assertEquals("1", server.server.getRequests().get(server.server.getRequests().size() - 1).params.get("ad"));
    }
}
