package com.valvonex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.preference.PreferenceManager;
import android.util.Base64;

import com.valvonex.sdk.util.LocationManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class RequestSignalsTest {

    @Test
    public void adRequestCarriesPiiIabAndEngagementDataLessTheSuppressedParams() throws Exception {
        TestServer server = new TestServer().file("config.json", "{\"suppressed_data\": \"adid,ua,lat,long\"}");
        Context context = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putInt("IABTCF_gdprApplies", 1).putString("IABUSPrivacy_String", "1YNN").commit();
        ShadowSensorManager sensors = shadowOf((SensorManager) context.getSystemService(Context.SENSOR_SERVICE));
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        sensors.addSensor(accelerometer);
        LocationManager.setLocation(48.5f, 2.25f, 10f, 5f, 30f, System.currentTimeMillis());
        ValvonexSdk.setPiiData(PiiDataType.EMAIL, "a@b.c");

        BlockingQueue<String> events = new LinkedBlockingQueue<>();
        ValvonexSdk.init(context, 42, ValvonexSdkInitTest.listener(events));
        assertEquals("initialized", TestServer.next(events, 10000));
        assertEquals("1YNN", server.request("/vrts/config.vap").params.get("ccpa_privacy_string"));

        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] {0.5f, 9.75f, -1.25f}).build());
        new ValvonexNativeAd(context).setLoadListener(new ValvonexNativeLoadListener() {
            @Override public void onAdLoaded(ValvonexNativeAd ad) { events.add("loaded"); }
            @Override public void onAdFailedToLoad(ValvonexNativeAd ad, Reason reason) { events.add("failed " + reason); }
        }).loadAd(7);
        assertEquals("failed NO_FILL", TestServer.next(events, 10000));

        Map<String, String> params = server.request("/vrts/request.vap").params;
        assertEquals("a@b.c", new String(Base64.decode(params.get("pii_data"), Base64.DEFAULT), "UTF-8"));
        assertEquals("e", params.get("pii_data_types"));
        assertEquals("1", params.get("gdpr"));
        assertEquals("1YNN", params.get("ccpa_privacy_string"));
        assertTrue(params.containsKey("carrier"));
        for (String suppressed : new String[] {"adid", "ua", "lat", "long"}) {
            assertFalse(suppressed, params.containsKey(suppressed));
        }

        // The reading given, and no location entries while lat/long are suppressed.
        JSONArray data = new JSONArray(new String(Base64.decode(params.get("user_engagement_data"), Base64.DEFAULT), "UTF-8"));
        JSONObject first = data.getJSONObject(0);
        assertEquals("accelerometer", first.getString("id"));
        assertEquals("[\"0.5\",\"9.75\",\"-1.25\"]", first.getJSONArray("values").toString());
        for (int i = 0; i < data.length(); i++) {
            assertFalse(data.getJSONObject(i).getString("id").startsWith("location_"));
        }
    }
}
