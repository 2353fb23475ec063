/*
 * Initializes the SDK against a local test server and checks the config request's method and
 * parameters. It also checks that the returned config is parsed into Config, and that an
 * unloadable mediated adapter class does not stop initialization. The listener helper turns both
 * init outcomes into strings on a queue and is shared by the other SDK tests.
 */
package com.valvonex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.valvonex.adserver.AdServer;
import com.valvonex.sdk.util.Config;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class ValvonexSdkInitTest {

    @Test
    public void initFetchesConfigFromServerAndReportsInitialized() throws Exception {
        // The mediated source names a class that cannot be loaded, so adapter setup has to get
        // past a missing class while init still reports success.
        TestServer server = new TestServer().file("config.json", "{\"max_requests_per_second\": 5,"
                + " \"external_sdk_init_timeout_milliseconds\": 100,"
                + " \"mediated_ad_sources\": [{\"custom_event_class\": \"com.example.Absent\", \"custom_event_data\": \"{}\"}]}");
        BlockingQueue<String> events = new LinkedBlockingQueue<>();

        ValvonexSdk.init(RuntimeEnvironment.getApplication(), 42, listener(events));

        assertEquals("initialized", TestServer.next(events, 10000));
        AdServer.Request config = server.request("/vrts/config.vap");
        assertEquals("POST", config.method);
        assertEquals("42", config.params.get("appid"));
        assertEquals("valvonex:2.1.5", config.params.get("sdk_versions"));
        // With no consent keys stored, gdpr is sent as -1. The ccpa_privacy_string key is sent
        // even though the test stores no privacy string.
        assertEquals("-1", config.params.get("gdpr"));
        assertTrue(config.params.containsKey("ccpa_privacy_string"));
        // The config was parsed, the absent mediated class only logged.
        assertEquals(5.0, Config.getMaxRequestsPerSec(), 0);
        assertTrue(ValvonexSdk.getAdaptersInitialized());
        assertFalse(Config.getSessionId().isEmpty());
    }

    static ValvonexSdkListener listener(final BlockingQueue<String> events) {
        return new ValvonexSdkListener() {
            @Override
            public void onSdkInitialized() {
                events.add("initialized");
            }

            @Override
            public void onSdkFailedToInitialize(Reason reason) {
                events.add("failed " + reason);
            }
        };
    }
}
