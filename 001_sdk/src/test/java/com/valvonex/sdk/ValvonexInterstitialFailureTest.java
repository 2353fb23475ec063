package com.valvonex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.valvonex.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class ValvonexInterstitialFailureTest {

    @Test
    public void showBeforeLoadIsInvalidStateAndEmptyAdListIsNoFill() throws Exception {
        new TestServer().file("config.json", ValvonexBannerTest.CONFIG);
        Host host = new Host();
        BlockingQueue<String> events = new LinkedBlockingQueue<>();
        Activity activity = ValvonexInterstitialTest.init(host, events);
        ValvonexInterstitial interstitial = ValvonexInterstitialTest.interstitial(activity, events);

        interstitial.showAd();
        assertEquals("failed to show INVALID_STATE", host.awaitEvent(events, 10000));

        ValvonexInterstitial another = ValvonexInterstitialTest.interstitial(activity, events);
        another.loadAd(2);
        assertEquals("failed to load NO_FILL", host.awaitEvent(events, 10000));

        // Started again with its ad gone, e.g. after the app's process was restarted: it closes.
        ValvonexFullScreenActivity restarted = host.start(ValvonexFullScreenActivity.class,
                new Intent(activity, ValvonexFullScreenActivity.class).putExtra("rendererCacheKey", "gone").putExtra("zoneType", "DISPLAY"));
        host.step();
        assertTrue(restarted.isFinishing());
    }
}
