package com.valvonex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.valvonex.host.Host;
import com.valvonex.host.LoadedWebViews;
import com.valvonex.sdk.ad.mraid.MraidFacade;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(shadows = LoadedWebViews.class)
public class ValvonexBannerTest {

    static final String CONFIG = "{\"external_sdk_init_timeout_milliseconds\": 100}";

    /** A display zone answer with one valvonex entry per creative, its trackers on the server. */
    static String zone(TestServer server, String... creatives) {
        StringBuilder ads = new StringBuilder();
        for (int i = 0; i < creatives.length; i++) {
            String t = "\"https://localhost:" + server.server.getPort() + "/t/%s?ad=" + i + "\"";
            ads.append(i > 0 ? "," : "").append("{\"ad_engine\": \"valvonex\", \"ad_content\": \"").append(creatives[i])
                    .append("\", \"tracker_ad_requested_urls\": [").append(String.format(t, "requested"))
                    .append("], \"tracker_ad_received_urls\": [").append(String.format(t, "received"))
                    .append("], \"tracker_ad_used_urls\": [").append(String.format(t, "used")).append("]}");
        }
        return "{\"zone_type\": \"display\", \"ad_width\": 320, \"ad_height\": 50, \"adList\": [" + ads + "]}";
    }

    /** Initializes the SDK against the server and returns an Activity holding a banner that reports to events. */
    static ValvonexBanner banner(Host host, BlockingQueue<String> events) throws Exception {
        ValvonexSdk.init(RuntimeEnvironment.getApplication(), 42, ValvonexSdkInitTest.listener(events));
        assertEquals("initialized", host.awaitEvent(events, 10000));
        Activity activity = host.start(Activity.class, new Intent(RuntimeEnvironment.getApplication(), Activity.class));
        ValvonexBanner banner = new ValvonexBanner(activity);
        activity.setContentView(banner);
        banner.setAdListener(listener(events));
        return banner;
    }

    public static ValvonexBannerListener listener(final BlockingQueue<String> events) {
        return new ValvonexBannerListener() {
            @Override public void onAdLoaded(ValvonexBanner banner) { events.add("loaded"); }
            @Override public void onAdFailed(ValvonexBanner banner, Reason reason) { events.add("failed " + reason); }
            @Override public void onAdClicked(ValvonexBanner banner) { events.add("clicked"); }
            @Override public void onAdExpanded(ValvonexBanner banner) { events.add("expanded"); }
            @Override public void onAdCollapsed(ValvonexBanner banner) { events.add("collapsed"); }
            @Override public void onAdVideoStarted(ValvonexBanner banner) { events.add("videoStarted"); }
            @Override public void onAdVideoCompleted(ValvonexBanner banner) { events.add("videoCompleted"); }
        };
    }

    @Test
    public void bannerShowsCreativeInMraidPageAndReportsClickExpandCollapse() throws Exception {
        TestServer server = new TestServer().file("config.json", CONFIG);
        server.file("zone-1.json", zone(server, "<a href='https://localhost/landing'>Buy now</a>"));
        Host host = new Host();
        BlockingQueue<String> events = new LinkedBlockingQueue<>();
        ValvonexBanner banner = banner(host, events);

        banner.loadAd(1);

        assertEquals("loaded", host.awaitEvent(events, 10000));
        WebView webView = findWebView(banner);
        assertNotNull(webView);
        String page = shadowOf(webView).getLastLoadDataWithBaseURL().data;
        assertTrue(page, page.contains("<script src=\"mraid.js\"></script>"));
        assertTrue(page, page.contains("<a href='https://localhost/landing'>Buy now</a>"));
        assertEquals("1", server.request("/vrts/request.vap").params.get("zid"));
        assertEquals("0", server.request("/t/requested").params.get("ad"));
        assertEquals("0", server.request("/t/received").params.get("ad"));
        assertEquals("0", server.request("/t/used").params.get("ad"));

        // The creative's mraid.open(), mraid.expand() and mraid.close(), as mraid.js hands them to the bridge.
        final MraidFacade mraid = (MraidFacade) host.bridge("ValvonexMraidJsBridge");
        new Thread(() -> mraid.openUrl("https://localhost/landing")).start();
        assertEquals("clicked", host.awaitEvent(events, 5000));
        new Thread(() -> mraid.expandAd("", 320, 480, false, true, "none")).start();
        assertEquals("expanded", host.awaitEvent(events, 5000));
        new Thread(mraid::collapseExpandedAd).start();
        assertEquals("collapsed", host.awaitEvent(events, 5000));

        // Expanded to a page of its own, then the app destroys the banner: the expanded page goes too.
        server.file("expanded.html", "<p>More</p>");
        String url = "https://localhost:" + server.server.getPort() + "/expanded.html";
        new Thread(() -> mraid.expandAd(url, 320, 480, false, true, "none")).start();
        assertEquals("expanded", host.awaitEvent(events, 5000));
        WebView expanded = LoadedWebViews.all().get(LoadedWebViews.all().size() - 1);
        assertTrue(shadowOf(expanded).getLastLoadDataWithBaseURL().data.contains("<p>More</p>"));
        banner.destroy();
        host.awaitEvent(events, 2000);
        assertTrue(shadowOf(expanded).wasDestroyCalled());
    }

    static WebView findWebView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = findWebView(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
