/*
 * Tests a banner that plays a VAST player page in a WebView, and holds helpers the interstitial
 * tests reuse. zone builds a zone answer whose three trackers point at the test server. player
 * polls the WebViews recorded by LoadedWebViews for the bridge object registered as
 * ValvonexVASTJS. The test fires bridge callbacks through host.script to load, start and finish
 * the video. It then checks that a player reporting a load failure gives NO_FILL, and that
 * destroying a renderer before its page starts throws nothing on any thread.
 */
package com.valvonex.sdk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.valvonex.host.Host;
import com.valvonex.host.LoadedWebViews;
import com.valvonex.sdk.ad.AdType;
import com.valvonex.sdk.ad.WebViewVastAdRenderer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(shadows = LoadedWebViews.class)
public class ValvonexVideoBannerTest {

    /** A zone answer of the given type with one player page, its trackers on the server. */
    static String zone(TestServer server, String zoneType) {
        String t = "[\"https://localhost:" + server.server.getPort() + "/t/%s\"]";
        return "{\"zone_type\": \"" + zoneType + "\", \"adList\": [{\"ad_engine\": \"valvonex\", \"ad_content\": \"<video></video>\","
                + " \"tracker_ad_requested_urls\": " + String.format(t, "requested") + ", \"tracker_ad_received_urls\": "
                + String.format(t, "received") + ", \"tracker_ad_used_urls\": " + String.format(t, "used") + "}]}";
    }

    /** The bridge of the page-th page handed to a WebView once it has loaded, or once it was also told startAd(). */
    static WebViewVastAdRenderer player(Host host, int page, boolean started) throws Exception {
        // Polls for up to ten seconds, calling host.step on each pass before looking at the loaded
        // pages.
        long deadline = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < deadline) {
            host.step();
            List<WebView> pages = LoadedWebViews.all();
            // With started false, any loaded page at that index is enough. With started true, that
            // page's last evaluated script must also contain startAd().
            if (pages.size() > page && (!started
                    || String.valueOf(shadowOf(pages.get(page)).getLastEvaluatedJavascript()).contains("startAd()"))) {
                return (WebViewVastAdRenderer) shadowOf(pages.get(page)).getJavascriptInterface("ValvonexVASTJS");
            }
            // The 20 ms sleep keeps the loop from spinning between checks.
            Thread.sleep(20);
        }
        // The message names the page index and whether startAd() was awaited, as in "no page 1" or
        // "no page 0 told startAd()".
        throw new AssertionError("no page " + page + (started ? " told startAd()" : ""));
    }

    @Test
    public void playerPageBannerReportsVideoEventsAndAFailedPlayerIsNoFill() throws Exception {
        TestServer server = new TestServer().file("config.json", ValvonexBannerTest.CONFIG);
        server.file("zone-5.json", zone(server, "vast"));
        Host host = new Host();
        BlockingQueue<String> events = new LinkedBlockingQueue<>();
        ValvonexBanner banner = ValvonexBannerTest.banner(host, events);

        banner.loadAd(5);
        final WebViewVastAdRenderer player = player(host, 0, false);
        host.script(player::onVastAdLoaded);
        // Only the wait matters here. The result is dropped because player already holds page 0's
        // bridge.
        player(host, 0, true);
        host.script(player::onVastAdStarted);
        // Loaded and videoStarted can arrive in either order, so they are sorted before comparing.
        String[] shown = {host.awaitEvent(events, 5000), host.awaitEvent(events, 5000)};
        Arrays.sort(shown);
        assertEquals("[loaded, videoStarted]", Arrays.toString(shown));
        host.script(player::didFinishVideo);
        assertEquals("videoCompleted", host.awaitEvent(events, 5000));
        server.request("/t/requested");
        server.request("/t/received");
        server.request("/t/used");

        // The player page reports that its video cannot load: no other ad is left.
        ValvonexBanner failing = new ValvonexBanner(banner.getContext());
        failing.setAdListener(ValvonexBannerTest.listener(events));
        failing.loadAd(5);
        host.script(player(host, 1, false)::onVastAdFailedToLoad);
        assertEquals("failed NO_FILL", host.awaitEvent(events, 10000));

        // A player destroyed while it waits to start its page: nothing fails on the way.
        List<Throwable> uncaught = new ArrayList<>();
        // The default handler collects exceptions from any thread. A failure on another thread
        // after destroy would not reach this test thread, but it would show up in this list.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> uncaught.add(e));
        // The renderer is built directly with a no-op event callback, so nothing it does reaches
        // the events queue.
        WebViewVastAdRenderer destroyed = new WebViewVastAdRenderer(banner.getContext(), "destroyed", "<video></video>",
                320, 50, AdType.BANNER, event -> { }, false, null, null);
        destroyed.start();
        destroyed.destroyRenderer();
        // The 2000 ms wait on the queue gives any deferred work from start time to run. Its result
        // is ignored.
        host.awaitEvent(events, 2000);
        assertEquals("[]", uncaught.toString());
    }
}
