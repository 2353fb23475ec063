package com.valvonex.sdk;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.valvonex.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class ValvonexBannerThrottleTest {

    @Test
    public void requestsBeyondTheAllowedRateAreThrottled() throws Exception {
        // One request every 10 s on top of the ten held in reserve; a throttled request waits 0.8 of
        // the 4 s load timeout for a slot.
        new TestServer().file("config.json", "{\"max_requests_per_second\": 0.1, \"load_ad_timeout_milliseconds\": 4000}");
        Host host = new Host();
        BlockingQueue<String> events = new LinkedBlockingQueue<>();
        ValvonexBannerTest.banner(host, events);
        Activity activity = host.start(Activity.class, new Intent(RuntimeEnvironment.getApplication(), Activity.class));

        for (int i = 0; i < 13; i++) {
            ValvonexBanner banner = new ValvonexBanner(activity);
            banner.setAdListener(ValvonexBannerTest.listener(events));
            banner.loadAd(3);
        }
        List<String> results = new ArrayList<>();
        for (int i = 0; i < 13; i++) {
            results.add(host.awaitEvent(events, 10000));
        }
        assertTrue(results.toString(), results.contains("failed NO_FILL"));
        assertTrue(results.toString(), results.contains("failed THROTTLED"));
    }
}
