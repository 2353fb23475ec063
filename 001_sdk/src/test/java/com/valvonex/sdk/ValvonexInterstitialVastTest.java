/*
 * Plays a VAST video interstitial whose zone suppresses the close button. The player is driven by
 * calling the page bridge's callbacks through host.script, standing in for the page's own script.
 * The test reuses the interstitial helpers and the video banner's zone and player helpers. It
 * checks that load, show, start, finish and dismiss each produce their listener event, and that no
 * Close view exists.
 */
package com.valvonex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import com.valvonex.host.Host;
import com.valvonex.host.LoadedWebViews;
import com.valvonex.sdk.ad.WebViewVastAdRenderer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(shadows = LoadedWebViews.class)
public class ValvonexInterstitialVastTest {

    @Test
    public void vastInterstitialPlaysTheVideoWithoutTheSuppressedCloseButtonAndDismisses() throws Exception {
        TestServer server = new TestServer().file("config.json", ValvonexBannerTest.CONFIG);
        // The replace inserts "suppress_close_button": 1 just before the ad_engine key of the vast
        // zone answer, so the ad object carries that flag without a separate zone builder.
        server.file("zone-7.json", ValvonexVideoBannerTest.zone(server, "vast").replace("\"ad_engine\"", "\"suppress_close_button\": 1, \"ad_engine\""));
        Host host = new Host();
        BlockingQueue<String> events = new LinkedBlockingQueue<>();
        ValvonexInterstitial interstitial = ValvonexInterstitialTest.interstitial(ValvonexInterstitialTest.init(host, events), events);

        interstitial.loadAd(7);
        // Waits until the first page has loaded and takes its bridge, so onVastAdLoaded can be
        // fired to complete loadAd.
        final WebViewVastAdRenderer player = ValvonexVideoBannerTest.player(host, 0, false);
        host.script(player::onVastAdLoaded);
        assertEquals("loaded", host.awaitEvent(events, 10000));
        interstitial.showAd();
        // Waiting for startAd() on the same page shows that showAd reached the player before the
        // start callback is scripted. The return value is dropped because player already holds
        // that bridge.
        ValvonexVideoBannerTest.player(host, 0, true);
        host.script(player::onVastAdStarted);
        // Shown and videoStarted may arrive in either order, so both are read and sorted before
        // comparing.
        String[] shown = {host.awaitEvent(events, 5000), host.awaitEvent(events, 5000)};
        Arrays.sort(shown);
        assertEquals("[shown, videoStarted]", Arrays.toString(shown));

        Activity fullScreen = host.activities().get(host.activities().size() - 1);
        assertEquals(ValvonexFullScreenActivity.class, fullScreen.getClass());
        ArrayList<View> close = new ArrayList<>();
        fullScreen.getWindow().getDecorView().findViewsWithText(close, "Close", View.FIND_VIEWS_WITH_TEXT);
        assertTrue(close.isEmpty());

        host.script(player::didFinishVideo);
        assertEquals("videoCompleted", host.awaitEvent(events, 5000));
        host.script(player::onVastAdDismissed);
        assertEquals("dismissed", host.awaitEvent(events, 5000));
        server.request("/t/used");
    }
}
