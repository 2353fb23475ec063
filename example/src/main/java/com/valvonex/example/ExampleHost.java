package com.valvonex.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.valvonex.sdk.util.Config;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

/**
 * The host's part, run by Robolectric: it points the SDK at the stand-in server, starts the example
 * Activity as the system would, keeps the main looper going while the app waits for events, and
 * builds each Activity that is started by Intent. It stops after the job's last event or the time
 * limit. Settings come from system properties set by Launcher. Conscrypt stays off: the stand-in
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

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ExampleActivity.class)
                .putExtra("appId", Integer.getInteger("example.appId", 0))
                .putExtra("job", System.getProperty("example.job", "init"))
                .putExtra("zoneId", Integer.getInteger("example.zoneId", 0));
        activities.add(Robolectric.buildActivity(ExampleActivity.class, intent).setup().get());

        long seconds = Long.getLong("example.seconds", 0);
        long deadline = System.currentTimeMillis() + 1000 * (seconds > 0 ? seconds : 30);
        while (System.currentTimeMillis() < deadline && (seconds > 0 || !ExampleActivity.done)) {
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
