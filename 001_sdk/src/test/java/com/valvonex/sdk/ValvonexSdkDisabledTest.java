/*
 * Checks that a config with sdk_disabled set makes init report SDK_DISABLED, and that a later
 * interstitial load fails with the same reason.
 */
package com.valvonex.sdk;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class ValvonexSdkDisabledTest {

    @Test
    public void disabledConfigFailsInitAndLoads() throws Exception {
        // The server object is not kept, because only the config file it serves matters here.
        new TestServer().file("config.json", "{\"sdk_disabled\": 1}");
        BlockingQueue<String> events = new LinkedBlockingQueue<>();

        ValvonexSdk.init(RuntimeEnvironment.getApplication(), 42, ValvonexSdkInitTest.listener(events));
        assertEquals("failed SDK_DISABLED", TestServer.next(events, 10000));

        ValvonexInterstitial interstitial = new ValvonexInterstitial(RuntimeEnvironment.getApplication());
        // Only onAdFailedToLoad is overridden, so the listener interface must give its other
        // callbacks default bodies.
        interstitial.setAdListener(new ValvonexInterstitialListener() {
            @Override
            public void onAdFailedToLoad(ValvonexInterstitial ad, Reason reason) {
                events.add("load failed " + reason);
            }
        });
        // The load is issued after init has already failed, so the disabled state carries over
        // into the load path.
        interstitial.loadAd(1);
        assertEquals("load failed SDK_DISABLED", TestServer.next(events, 5000));
    }
}
