/*
 * Loads every file of the admob-applovin folder into a TestServer, then starts ExampleActivity
 * through the host with appId 1234, the job name and the zone. await() and tap() return this, so
 * the steps can be chained.
 */
package com.valvonex.example;

import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.valvonex.host.Host;
import com.valvonex.sdk.TestServer;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

/**
 * Test helper: runs a job of the example app on a zone of the sample folder example/admob-applovin, served by
 * the stand-in server, with the host stepping while the test waits for the app's and the mediation host's events.
 */
final class Jobs {
    /**
     * Open to the tests, which reach the started activities and the event waits through it.
     */
    final Host host = new Host();

    Jobs(String job, String zone) throws Exception {
        TestServer server = new TestServer();
        // The folder path is relative to the working directory of the test run.
        for (File file : new File("admob-applovin").listFiles()) {
            server.file(file.getName(), Files.readString(file.toPath()));
        }
        // zoneId is the zone parsed only when it is all digits, so "42" gives 42 and "41a" gives
        // 0, while "zone" always carries the text as given.
        host.start(ExampleActivity.class, new Intent(RuntimeEnvironment.getApplication(), ExampleActivity.class)
                .putExtra("appId", 1234).putExtra("job", job)
                .putExtra("zoneId", zone.matches("\\d+") ? Integer.parseInt(zone) : 0).putExtra("zone", zone));
    }

    /** Steps until the event has come, for up to 20 seconds. */
    Jobs await(String event) throws Exception {
        long deadline = System.currentTimeMillis() + 20000;
        // The host is stepped every 20 ms, so posted work keeps running while the test waits.
        // Events are matched by their full text, including any details.
        while (!ExampleActivity.events.contains(event) && System.currentTimeMillis() < deadline) {
            host.step();
            Thread.sleep(20);
        }
        // Fails with the whole event list if the event has not arrived by the deadline.
        assertTrue(event + " not in " + ExampleActivity.events, ExampleActivity.events.contains(event));
        return this;
    }

    /** A user's tap on the shown view with that text. */
    Jobs tap(String text) throws Exception {
        // A missing view fails the test instead of being skipped.
        assertTrue("no view shows " + text, host.tap(text));
        return this;
    }
}
