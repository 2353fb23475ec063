/*
 * Runs a real ad fetch for a native zone against the test server and inspects the request
 * parameters. With the default suppression list, the device signals listed below are left out.
 * After Config.parse sets suppressed_data to only adid, the stored location and the engagement
 * data are sent, while adid still is not.
 */
package com.valvonex.sdk.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.valvonex.sdk.TestServer;
import com.valvonex.sdk.ad.AdType;
import com.valvonex.sdk.util.Config;
import com.valvonex.sdk.util.LocationManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class AdFetcherTaskTest {

    @Test
    public void defaultSuppressionLeavesOutDeviceSignalsAndAShorterListLetsLocationThrough() throws Exception {
        TestServer server = new TestServer();
        // The location is set before any fetch, so only the suppression setting decides whether
        // lat and long appear. 48.5 and 2.25 are exact in float and print unchanged.
        LocationManager.setLocation(48.5f, 2.25f, 10f, 5f, 30f, System.currentTimeMillis());

        Map<String, String> params = fetch(server);
        for (String suppressed : new String[] {"adid", "ua", "lat", "long", "carrier", "user_engagement_data"}) {
            assertFalse(suppressed, params.containsKey(suppressed));
        }
        assertEquals("-1", params.get("gdpr"));

        // Config.parse is called statically, and the shorter list takes effect on the next fetch
        // without building anything new.
        Config.parse(new JSONObject("{\"suppressed_data\": \"adid\"}"));
        params = fetch(server);
        assertEquals("48.5", params.get("lat"));
        assertEquals("2.25", params.get("long"));
        assertTrue(params.containsKey("user_engagement_data"));
        assertFalse(params.containsKey("adid"));
    }

    private static Map<String, String> fetch(TestServer server) throws Exception {
        // Requests already recorded are counted first, so get(before) returns the request this
        // fetch made, even on the second call.
        int before = server.server.getRequests().size();
        AdFetcherTask task = new AdFetcherTask(RuntimeEnvironment.getApplication(), AdType.NATIVE, 7, false);
        assertTrue(task.run().waitForResult().isOk());
        // The task is destroyed once its result has been read, before the next fetch creates
        // another one.
        task.destroy();
        return server.server.getRequests().get(before).params;
    }
}
