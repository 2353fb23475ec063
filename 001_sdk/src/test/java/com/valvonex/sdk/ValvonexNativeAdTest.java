/*
 * Loads a native ad through the SDK from a local test server. It checks the fields the load
 * listener reads, the request's placement parameter, the used tracker, and that destroy clears the
 * ad. A second load, for a zone with no file, yields a NO_FILL failure. The load helper packs
 * every getter into one event string, so a single assertEquals covers title, image URL, size,
 * impression list and landing URL.
 */
package com.valvonex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class ValvonexNativeAdTest {

    @Test
    public void nativeAdLoadsFromServerAndEmptyListIsNoFill() throws Exception {
        TestServer server = new TestServer().file("config.json", "{\"max_requests_per_second\": 5}");
        // The used tracker points back at the test server, so its hit can be looked up with
        // server.request.
        String used = "https://localhost:" + server.server.getPort() + "/used";
        // ad_content is itself a JSON string nested inside the zone JSON, so its quotes are
        // escaped twice. ad_impression_urls is one string with | between two URLs.
        server.file("zone-3.json", "{\"adList\": [{\"ad_engine\": \"valvonex\","
                + " \"custom_event_class\": \"com.valvonex.sdk.customevent.ValvonexCustomEventNative\","
                + " \"tracker_ad_used_urls\": [\"" + used + "\"],"
                + " \"ad_content\": \"{\\\"ad_type\\\": \\\"image_listing_based\\\", \\\"ad_click_landing_url\\\": \\\"https://l/\\\","
                + " \\\"ad_image_url\\\": \\\"https://i/a.png\\\", \\\"ad_image_width\\\": 300, \\\"ad_image_height\\\": 250,"
                + " \\\"ad_title\\\": \\\"T\\\", \\\"ad_impression_urls\\\": \\\"https://p/1|https://p/2\\\"}\"}]}");
        BlockingQueue<String> events = new LinkedBlockingQueue<>();
        ValvonexSdk.init(RuntimeEnvironment.getApplication(), 42, ValvonexSdkInitTest.listener(events));
        assertEquals("initialized", TestServer.next(events, 10000));

        ValvonexNativeAd ad = load(3, events);
        assertEquals("loaded T https://i/a.png 300x250 [https://p/1, https://p/2] https://l/", TestServer.next(events, 10000));
        assertEquals("native", server.request("/vrts/request.vap").params.get("device_placement"));
        server.request("/used");
        ad.destroy();
        assertNull(ad.getTitle());

        // No zone file: the server answers an empty adList.
        load(9, events);
        assertEquals("failed NO_FILL", TestServer.next(events, 10000));
    }

    /**
     * Creates a fresh ad on the application context and starts its load. The callbacks only add
     * strings to the queue, so the caller reads outcomes with TestServer.next.
     */
    private static ValvonexNativeAd load(int zoneId, final BlockingQueue<String> events) {
        ValvonexNativeAd ad = new ValvonexNativeAd(RuntimeEnvironment.getApplication());
        ad.setLoadListener(new ValvonexNativeLoadListener() {
            @Override
            public void onAdLoaded(ValvonexNativeAd a) {
                events.add("loaded " + a.getTitle() + " " + a.getMainImageUrl() + " " + a.getMainImageWidth() + "x"
                        + a.getMainImageHeight() + " " + a.getImpressionUrlList() + " " + a.getClickLandingUrl());
            }

            @Override
            public void onAdFailedToLoad(ValvonexNativeAd a, Reason reason) {
                events.add("failed " + reason);
            }
        });
        ad.loadAd(zoneId);
        return ad;
    }
}
