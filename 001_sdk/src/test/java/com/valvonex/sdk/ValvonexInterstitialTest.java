/*
 * Drives an interstitial ad end to end against a local test server. The SDK is initialized, an
 * Activity is started, and an ad for zone 1 is loaded and shown. The test then checks the
 * full-screen Activity, its Close button, the used tracker and the dismissal. Every listener
 * callback is turned into a short string on one shared blocking queue, so assertions read events
 * in the order the SDK fires them. The static init and interstitial helpers are reused by the VAST
 * interstitial test.
 */
package com.valvonex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Button;

import com.valvonex.host.Host;
import com.valvonex.host.LoadedWebViews;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(shadows = LoadedWebViews.class)
public class ValvonexInterstitialTest {

    /** Initializes the SDK against the server and returns a new Activity. */
    static Activity init(Host host, BlockingQueue<String> events) throws Exception {
        // App id 42 is passed to init. The Activity is started only after the queue yields
        // "initialized", so an init failure shows up here as a mismatched string rather than as a
        // later load error.
        ValvonexSdk.init(RuntimeEnvironment.getApplication(), 42, ValvonexSdkInitTest.listener(events));
        assertEquals("initialized", host.awaitEvent(events, 10000));
        return host.start(Activity.class, new Intent(RuntimeEnvironment.getApplication(), Activity.class));
    }

    /**
     * Every callback becomes a string on the shared queue. Failure events append the Reason's
     * string form, as in "failed to load NO_FILL", so a failed assertEquals shows why a load or
     * show went wrong.
     */
    public static ValvonexInterstitial interstitial(Activity activity, BlockingQueue<String> events) {
        ValvonexInterstitial interstitial = new ValvonexInterstitial(activity);
        interstitial.setAdListener(new ValvonexInterstitialListener() {
            @Override public void onAdLoaded(ValvonexInterstitial ad) { events.add("loaded"); }
            @Override public void onAdFailedToLoad(ValvonexInterstitial ad, Reason reason) { events.add("failed to load " + reason); }
            @Override public void onAdShown(ValvonexInterstitial ad) { events.add("shown"); }
            @Override public void onAdFailedToShow(ValvonexInterstitial ad, Reason reason) { events.add("failed to show " + reason); }
            @Override public void onAdClicked(ValvonexInterstitial ad) { events.add("clicked"); }
            @Override public void onAdVideoStarted(ValvonexInterstitial ad) { events.add("videoStarted"); }
            @Override public void onAdVideoCompleted(ValvonexInterstitial ad) { events.add("videoCompleted"); }
            @Override public void onAdDismissed(ValvonexInterstitial ad) { events.add("dismissed"); }
        });
        return interstitial;
    }

    @Test
    public void displayInterstitialShowsFullScreenWithCloseButtonAndDismisses() throws Exception {
        TestServer server = new TestServer().file("config.json", ValvonexBannerTest.CONFIG);
        server.file("zone-1.json", ValvonexBannerTest.zone(server, "<p>Full screen offer</p>"));
        Host host = new Host();
        BlockingQueue<String> events = new LinkedBlockingQueue<>();
        ValvonexInterstitial interstitial = interstitial(init(host, events), events);

        interstitial.loadAd(1);
        assertEquals("loaded", host.awaitEvent(events, 10000));
        interstitial.showAd();
        assertEquals("shown", host.awaitEvent(events, 10000));

        // The full-screen Activity is taken as the most recently started one, which relies on
        // showAd's Activity being the newest one the host started.
        Activity fullScreen = host.activities().get(host.activities().size() - 1);
        assertEquals(ValvonexFullScreenActivity.class, fullScreen.getClass());
        List<View> close = new ArrayList<>();
        // findViewsWithText fills an ArrayList, hence the cast. The search matches the visible
        // text "Close", and get(0) below throws if nothing matched.
        fullScreen.getWindow().getDecorView().findViewsWithText((ArrayList<View>) close, "Close", View.FIND_VIEWS_WITH_TEXT);
        assertTrue(close.get(0) instanceof Button && close.get(0).isShown());
        assertEquals("0", server.request("/t/used").params.get("ad"));

        // Tapping Close must both report dismissed and finish the full-screen Activity, so the
        // listener and the Activity life cycle are checked together.
        assertTrue(host.tap("Close"));
        assertEquals("dismissed", host.awaitEvent(events, 5000));
        assertTrue(fullScreen.isFinishing());
    }
}
