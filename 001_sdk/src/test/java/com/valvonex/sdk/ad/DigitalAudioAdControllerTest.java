/*
 * Checks that a digital audio ad used before the SDK is initialized fails to load with
 * INVALID_STATE. Starting it afterwards must fail with the same reason. The listener only queues
 * strings, and poll waits up to five seconds, so a missing callback fails as a null mismatch
 * rather than hanging.
 */
package com.valvonex.sdk.ad;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.valvonex.sdk.Reason;
import com.valvonex.sdk.ValvonexDigitalAudio;
import com.valvonex.sdk.ValvonexDigitalAudioListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class DigitalAudioAdControllerTest {

    @Test
    public void loadBeforeSdkInitFailsWithInvalidStateAndStartFailsToo() throws Exception {
        // The test never calls ValvonexSdk.init, so the load runs without an initialized SDK.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // A bounded queue of 10 has room for both expected events. ArrayBlockingQueue.add throws
        // if the queue is full.
        final BlockingQueue<String> events = new ArrayBlockingQueue<>(10);
        ValvonexDigitalAudio digitalAudio = new ValvonexDigitalAudio(activity);
        digitalAudio.setAdListener(new ValvonexDigitalAudioListener() {
            @Override
            public void onAdFailedToLoad(ValvonexDigitalAudio ad, Reason reason) {
                events.add("failedToLoad " + reason);
            }

            @Override
            public void onAdFailedToStart(ValvonexDigitalAudio ad, Reason reason) {
                events.add("failedToStart " + reason);
            }
        });

        digitalAudio.loadAd(1);
        assertEquals("failedToLoad INVALID_STATE", events.poll(5, TimeUnit.SECONDS));

        // Starting an ad that never loaded is refused by the same life cycle.
        digitalAudio.startAd();
        assertEquals("failedToStart INVALID_STATE", events.poll(5, TimeUnit.SECONDS));
    }
}
