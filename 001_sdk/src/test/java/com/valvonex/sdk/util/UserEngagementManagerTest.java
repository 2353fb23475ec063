/*
 * Checks, under Robolectric, that UserEngagementManager samples a device's sensors and location,
 * and can leave location out on request. The test registers a shadow accelerometer, initializes
 * the singleton manager, delivers one reading and sets a location. It then reads the latest data
 * twice, once with location and once without. Finally it formats the location-free list as JSON
 * and checks that the accelerometer entry carries the reading's three values and a positive
 * timestamp.
 */
package com.valvonex.sdk.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;

import com.valvonex.sdk.model.SensorData;
import com.valvonex.sdk.model.SensorType;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class UserEngagementManagerTest {

    @Test
    public void samplesSensorsAndLeavesOutLocationWhenAsked() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        ShadowSensorManager shadowSensorManager = shadowOf(sensorManager);
        // The sensor is added before init, so it is already on the device when the manager starts.
        // ShadowSensor builds a Sensor that the real API gives no way to construct.
        Sensor accelerometerSensor = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowSensorManager.addSensor(accelerometerSensor);

        UserEngagementManager manager = UserEngagementManager.getInstance();
        manager.init(context);

        SensorEvent event = SensorEventBuilder.newBuilder(accelerometerSensor, new float[] {0.5f, 9.75f, -1.25f}).build();
        // Sent after init, so only listeners registered by then receive this reading.
        shadowSensorManager.sendSensorEventToListeners(event);

        LocationManager.setLocation(48.5f, 2.25f, 10f, 5f, 30f, System.currentTimeMillis());

        // false keeps location in. The values come back as strings, so 48.5f reads as "48.5".
        Map<SensorType, SensorData> withLocation = byType(manager.getLatestData(false));
        assertEquals("48.5", withLocation.get(SensorType.LOCATION_LATITUDE).getValues().get(0));
        assertEquals("2.25", withLocation.get(SensorType.LOCATION_LONGITUDE).getValues().get(0));

        // true must drop every entry whose type id starts with location_, whatever else was
        // sampled.
        List<SensorData> withoutLocation = manager.getLatestData(true);
        for (SensorData data : withoutLocation) {
            assertFalse(data.getSensorType().getId().startsWith("location_"));
        }

        // The request carries what was sampled: the accelerometer reading, as formatted.
        JSONArray formatted = new JSONArray(UserEngagementManager.format(withoutLocation));
        // The entry is picked by its exact id; if several match, the last one wins.
        JSONObject accelerometer = null;
        for (int i = 0; i < formatted.length(); i++) {
            if ("accelerometer".equals(formatted.getJSONObject(i).getString("id"))) {
                accelerometer = formatted.getJSONObject(i);
            }
        }
        JSONArray values = accelerometer.getJSONArray("values");
        assertEquals("0.5", values.getString(0));
        assertEquals("9.75", values.getString(1));
        assertEquals("-1.25", values.getString(2));
        assertTrue(accelerometer.getLong("ts") > 0);
    }

    /**
     * Indexes the list by sensor type. If a type repeats, the later entry replaces the earlier
     * one.
     */
    private static Map<SensorType, SensorData> byType(List<SensorData> list) {
        Map<SensorType, SensorData> map = new HashMap<>();
        for (SensorData data : list) {
            map.put(data.getSensorType(), data);
        }
        return map;
    }
}
