/*
 * Sets up one mediation test: the constructor writes a config.json naming custom event classes to
 * a TestServer, starts an Activity through Host and blocks until the SDK reports init. Tests then
 * write zone files with entry() and zone(), load a banner or interstitial, and read listener
 * events in order from the shared events queue with next(). zone() is always evaluated as the
 * argument of banner() or interstitial(), so its file exists before loadAd runs. request() scans
 * the AdServer's recorded requests to check that trackers and ad requests were sent.
 */
package com.valvonex.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;

import com.valvonex.adserver.AdServer;
import com.valvonex.host.Host;
import com.valvonex.sdk.Reason;
import com.valvonex.sdk.TestServer;
import com.valvonex.sdk.ValvonexBannerTest;
import com.valvonex.sdk.ValvonexInterstitialTest;
import com.valvonex.sdk.ValvonexBanner;
import com.valvonex.sdk.ValvonexInterstitial;
import com.valvonex.sdk.ValvonexSdk;
import com.valvonex.sdk.ValvonexSdkListener;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Test helper: the stand-in ad server (TestServer), an app Activity that
 * initializes the SDK against it, and banners and interstitials whose listener events go to a queue.
 * Tests that use it keep Robolectric's Conscrypt off (the server runs on the JDK's TLS).
 */
class Mediation {
    /**
     * Joined to a simple class name in both config and adList entries, so "SmaatoCustomEvent"
     * becomes com.valvonex.sdk.customevent.SmaatoCustomEvent.
     */
    static final String PACKAGE = "com.valvonex.sdk.customevent.";

    final Host host = new Host();
    /**
     * One queue for the init listener and every ad listener, so a test must take each event in
     * order before reaching the one it expects.
     */
    final BlockingQueue<String> events = new LinkedBlockingQueue<>();
    final TestServer testServer = new TestServer();
    final AdServer server = testServer.server;
    final Activity activity;
    private final LinearLayout layout;

    /** Starts the server with a config naming each class with its init data (class, data, ...), and inits the SDK. */
    Mediation(String... sources) throws Exception {
        JSONArray mediated = new JSONArray();
        // sources must have an even length: ("VungleCustomEvent", "") gives one mediated entry,
        // while an odd count reaches past the array at sources[i + 1].
        for (int i = 0; i < sources.length; i += 2) {
            mediated.put(new JSONObject().put("custom_event_class", PACKAGE + sources[i]).put("custom_event_data", sources[i + 1]));
        }
        // Show and load timeouts of a minute: a callback that never comes fails the test instead of
        // ending in a late fall-through.
        file("config.json", "{\"show_ad_timeout_milliseconds\": 60000, \"load_ad_timeout_milliseconds\": 60000,"
                + " \"external_sdk_init_timeout_milliseconds\": 300, \"mediated_ad_sources\": " + mediated + "}");
        // The banners' layout and the SDK's init both use this Activity, and init starts only
        // after config.json has been written.
        activity = host.start(Activity.class, new Intent(RuntimeEnvironment.getApplication(), Activity.class));
        layout = new LinearLayout(activity);
        activity.setContentView(layout);
        ValvonexSdk.init(activity, 42, new ValvonexSdkListener() {
            @Override public void onSdkInitialized() { events.add("initialized"); }
            @Override public void onSdkFailedToInitialize(Reason reason) { events.add("init failed " + reason); }
        });
        // The first event must be "initialized"; an "init failed <reason>" event fails the
        // constructor, so no test runs against an SDK that did not initialize.
        assertEquals("initialized", next());
    }

    void file(String name, String content) throws Exception {
        testServer.file(name, content);
    }

    /** An adList entry: the custom event of that simple name with its data, or a valvonex display entry when null; its trackers name tag. */
    String entry(String tag, String customEventClass, String data) throws Exception {
        // %s is filled with requested or used, so the tag "house" gives .../t/used?ad=house, which
        // request("/t/used", "house") matches by path and ad parameter.
        String tracker = "https://localhost:" + server.getPort() + "/t/%s?ad=" + tag;
        // A null class gives ad_engine "valvonex" with HTML ad_content; otherwise ad_engine is the
        // tag. Putting a null value removes the key in org.json, so those keys are simply absent.
        return new JSONObject().put("ad_engine", customEventClass == null ? "valvonex" : tag)
                .put("custom_event_class", customEventClass == null ? null : PACKAGE + customEventClass)
                .put("custom_event_data", data).put("ad_content", customEventClass == null ? "<b>House ad</b>" : null)
                .put("tracker_ad_requested_urls", new JSONArray().put(String.format(tracker, "requested")))
                .put("tracker_ad_used_urls", new JSONArray().put(String.format(tracker, "used"))).toString();
    }

    /** Writes a 320x50 display zone of these entries and returns its id. */
    int zone(int zoneId, String... entries) throws Exception {
        // Entries keep the order they are given in adList; zone 2 of interstitialJob is the same
        // 320x50 display type.
        file("zone-" + zoneId + ".json", "{\"zone_type\": \"display\", \"ad_width\": 320, \"ad_height\": 50, \"adList\": ["
                + String.join(",", entries) + "]}");
        return zoneId;
    }

    ValvonexBanner banner(int zoneId) {
        ValvonexBanner banner = new ValvonexBanner(activity);
        // The listener is set before loadAd so that no event of the load is missed.
        layout.addView(banner);
        banner.setAdListener(ValvonexBannerTest.listener(events));
        banner.loadAd(zoneId);
        return banner;
    }

    ValvonexInterstitial interstitial(int zoneId) {
        ValvonexInterstitial interstitial = ValvonexInterstitialTest.interstitial(activity, events);
        interstitial.loadAd(zoneId);
        return interstitial;
    }

    /** A network banner job: loaded with the network's view (showing text) inside the ValvonexBanner, then a tap on it is a click. */
    void bannerJob(String customEventClass, String text) throws Exception {
        ValvonexBanner banner = banner(zone(1, entry("net", customEventClass, "{\"adUnitId\": \"unit-1\"}")));
        assertEquals("loaded", next());
        ArrayList<View> found = new ArrayList<>();
        // Exactly one view in the banner shows text, which proves the network's view is nested
        // inside the ValvonexBanner.
        banner.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, found.size());
        assertTrue(host.tap(text));
        assertEquals("clicked", next());
        // The net entry's used tracker must have been requested by now or within request's five
        // seconds.
        request("/t/used", "net");
    }

    /** A network interstitial job: loaded, shown, a tap on the ad (showing text) is a click, Close dismisses it. */
    void interstitialJob(String customEventClass, String text) throws Exception {
        ValvonexInterstitial interstitial = interstitial(zone(2, entry("net", customEventClass, "{\"adUnitId\": \"unit-2\"}")));
        assertEquals("loaded", next());
        // showAd is called only after "loaded" has been taken from the queue.
        interstitial.showAd();
        assertEquals("shown", next());
        assertTrue(host.tap(text));
        assertEquals("clicked", next());
        assertTrue(host.tap("Close"));
        assertEquals("dismissed", next());
        request("/t/used", "net");
    }

    /** The next listener event, stepping the host while waiting up to ten seconds. */
    String next() throws Exception {
        return host.awaitEvent(events, 10000);
    }

    /** The first request to path (with that ad parameter, unless null), waiting for it up to five seconds. */
    AdServer.Request request(String path, String ad) throws Exception {
        long deadline = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < deadline) {
            for (AdServer.Request request : server.getRequests()) {
                // Returns the first match in arrival order, so asserting the same path and tag
                // twice finds the same request again.
                if (request.path.equals(path) && (ad == null || ad.equals(request.params.get("ad")))) {
                    return request;
                }
            }
            // Steps the host between scans so that queued main-thread work can run; getRequests
            // returns a copy, so the scan does not race the server's threads.
            host.step();
            Thread.sleep(20);
        }
        // The message lists every recorded request, showing what did arrive.
        throw new AssertionError("no request to " + path + " in " + server.getRequests());
    }
}
