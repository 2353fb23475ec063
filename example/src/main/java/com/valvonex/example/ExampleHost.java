package com.valvonex.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.valvonex.sdk.util.Config;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The host's part, run by Robolectric: it points the SDK at the stand-in server, starts the example
 * Activity as the system would, keeps the main looper going while the app waits for events, and
 * builds each Activity that is started by Intent. It stops after the job's last event or the time
 * limit. Settings come from system properties set by Launcher: example.iab (KEY=VALUE,... written
 * to the app's default SharedPreferences before start, as a consent tool would; whole numbers as
 * ints) and example.sensor (X,Y,Z: the device has an accelerometer that gives this reading while the
 * app runs) set up the device; example.pii goes to the app. Conscrypt stays off: the stand-in
 * server runs in this JVM on the JDK's TLS, which Conscrypt as first provider breaks.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class ExampleHost {

    private final List<Activity> activities = new ArrayList<>();

    @Test
    public void run() throws Exception {
        if (Boolean.getBoolean("example.log")) {
            ShadowLog.stream = System.out;
        }
        Config.setServerHost("localhost:" + System.getProperty("example.port"));

        SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
        for (String entry : System.getProperty("example.iab", "").split(",")) {
            String[] keyValue = entry.split("=", 2);
            if (keyValue.length == 2 && keyValue[1].matches("-?\\d+")) {
                prefs.putInt(keyValue[0], Integer.parseInt(keyValue[1]));
            } else if (keyValue.length == 2) {
                prefs.putString(keyValue[0], keyValue[1]);
            }
        }
        prefs.commit();

        ShadowSensorManager sensors = shadowOf((SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE));
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        float[] reading = null;
        if (System.getProperty("example.sensor") != null) {
            String[] xyz = System.getProperty("example.sensor").split(",");
            reading = new float[xyz.length];
            for (int i = 0; i < xyz.length; i++) {
                reading[i] = Float.parseFloat(xyz[i]);
            }
            sensors.addSensor(accelerometer);
        }

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ExampleActivity.class)
                .putExtra("appId", Integer.getInteger("example.appId", 0))
                .putExtra("job", System.getProperty("example.job", "init"))
                .putExtra("zoneId", Integer.getInteger("example.zoneId", 0))
                .putExtra("pii", System.getProperty("example.pii"));
        activities.add(Robolectric.buildActivity(ExampleActivity.class, intent).setup().get());

        long seconds = Long.getLong("example.seconds", 0);
        long deadline = System.currentTimeMillis() + 1000 * (seconds > 0 ? seconds : 30);
        while (System.currentTimeMillis() < deadline && (seconds > 0 || !ExampleActivity.done)) {
            if (reading != null) {
                // Delivered to the listeners registered so far, as the device's sensor would.
                sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, reading).build());
            }
            shadowOf(Looper.getMainLooper()).idle();
            startRequestedActivities();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("[host] " + (ExampleActivity.done ? "job ended" : "time limit reached"));
    }

    /** Builds the Activity of each Intent an Activity started, as the system would. */
    @SuppressWarnings("unchecked")
    private void startRequestedActivities() throws Exception {
        for (Activity activity : new ArrayList<>(activities)) {
            Intent started;
            while ((started = shadowOf(activity).getNextStartedActivity()) != null) {
                if (started.getComponent() == null) {
                    System.out.println("[host] not opened: " + started);
                    continue;
                }
                System.out.println("[host] starting " + started.getComponent().getClassName());
                Class<? extends Activity> type =
                        (Class<? extends Activity>) Class.forName(started.getComponent().getClassName());
                activities.add(Robolectric.buildActivity(type, started).setup().get());
            }
        }
    }
}
