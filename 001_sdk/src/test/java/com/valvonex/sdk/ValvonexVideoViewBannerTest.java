/*
 * Loads a banner through the VideoView custom event and checks that it plays, reports a click on
 * touch, and completes. It also checks that every tracker and the click URL were requested on the
 * local server. A second zone, whose data lacks video_url, must fail with NO_FILL.
 * custom_event_data is a JSON string inside the zone JSON, so it is built as text with escaped
 * quotes.
 */
package com.valvonex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.widget.VideoView;

import com.valvonex.host.Host;
import com.valvonex.host.LoadedWebViews;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;

import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(shadows = LoadedWebViews.class)
public class ValvonexVideoViewBannerTest {

    @Test
    public void videoViewBannerPlaysWithTrackersAndClickAndMissingVideoUrlIsNoFill() throws Exception {
        TestServer server = new TestServer().file("config.json", ValvonexBannerTest.CONFIG);
        String url = "https://localhost:" + server.server.getPort();
        // data is left without its closing brace. The zone template adds the brace after %s, which
        // lets zone 6 append video_url first.
        String data = "{\\\"sound_on\\\": 0, \\\"click_url\\\": \\\"" + url + "/landing\\\"";
        // Each tracker becomes a key trackers_<name> with one URL under /v/, so trackers_q1 points
        // at /v/q1.
        for (String tracker : new String[] {"start", "q1", "q2", "q3", "complete"}) {
            data += ", \\\"trackers_" + tracker + "\\\": [\\\"" + url + "/v/" + tracker + "\\\"]";
        }
        String zone = "{\"zone_type\": \"vast\", \"adList\": [{\"ad_engine\": \"valvonex\", \"custom_event_class\":"
                + " \"com.valvonex.sdk.customevent.ValvonexVideoViewVastCustomEventBanner\", \"custom_event_data\": \"%s}\"}]}";
        server.file("zone-6.json", String.format(zone, data + ", \\\"video_url\\\": \\\"" + url + "/v.mp4\\\""));
        // Zone 7 gets the same data without video_url, the case that must end in NO_FILL.
        server.file("zone-7.json", String.format(zone, data));
        Host host = new Host();
        BlockingQueue<String> events = new LinkedBlockingQueue<>();
        ValvonexBanner banner = ValvonexBannerTest.banner(host, events);

        banner.loadAd(6);
        String[] shown = {host.awaitEvent(events, 10000), host.awaitEvent(events, 5000)};
        Arrays.sort(shown);
        assertEquals("[loaded, videoStarted]", Arrays.toString(shown));
        // Touching the VideoView has to report clicked and lead to a request for /landing on the
        // server.
        assertNotNull(host.touch(VideoView.class));
        assertEquals("clicked", host.awaitEvent(events, 5000));
        server.request("/landing");
        assertEquals("videoCompleted", host.awaitEvent(events, 5000));
        for (String tracker : new String[] {"start", "q1", "q2", "q3", "complete"}) {
            server.request("/v/" + tracker);
        }

        ValvonexBanner noVideo = new ValvonexBanner(banner.getContext());
        noVideo.setAdListener(ValvonexBannerTest.listener(events));
        noVideo.loadAd(7);
        assertEquals("failed NO_FILL", host.awaitEvent(events, 10000));
    }
}
