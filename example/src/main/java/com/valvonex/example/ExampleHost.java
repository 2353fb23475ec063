package com.valvonex.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.preference.PreferenceManager;
import android.webkit.WebView;
import android.widget.VideoView;

import com.valvonex.host.Host;
import com.valvonex.host.LoadedWebViews;
import com.valvonex.sdk.ad.WebViewVastAdRenderer;
import com.valvonex.sdk.ad.mraid.MraidFacade;
import com.valvonex.sdk.util.Config;

import org.junit.Test;
import org.junit.runner.RunWith;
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
 * Activity as the system would and keeps stepping the Host while the app waits for events. It stops
 * after the job's last event or the time limit. Settings come from system properties set by Launcher:
 * example.iab (KEY=VALUE,... written to the app's default SharedPreferences before start, as a consent
 * tool would; whole numbers as ints) and example.sensor (X,Y,Z: the device has an accelerometer that
 * gives this reading while the app runs) set up the device; example.pii goes to the app. Conscrypt stays off: the stand-in server runs in this JVM on the JDK's TLS, which Conscrypt as first
 * provider breaks.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@org.robolectric.annotation.Config(shadows = LoadedWebViews.class)
public class ExampleHost {

    private final Host host = new Host();
    /** What the user and the creative do once the ad shows, in order (-Dexample.actions). */
    private final List<String> actions = new ArrayList<>();
    private Thread actionThread;
    /** Set once the player page has been told startAd(). */
    private boolean playerStarted;

    @Test
    public void run() throws Exception {
        if (Boolean.getBoolean("example.log")) {
            ShadowLog.stream = System.out;
        }
        Config.setServerHost("localhost:" + System.getProperty("example.port"));
        for (String action : System.getProperty("example.actions", "").split(",")) {
            if (!action.isEmpty()) {
                actions.add(action);
            }
        }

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
                .putExtra("zone", System.getProperty("example.zoneId"))
                .putExtra("pii", System.getProperty("example.pii"));
        host.start(ExampleActivity.class, intent);

        long seconds = Long.getLong("example.seconds", 0);
        long deadline = System.currentTimeMillis() + 1000 * (seconds > 0 ? seconds : 30);
        while (System.currentTimeMillis() < deadline
                && (seconds > 0 || !ExampleActivity.done || !actions.isEmpty() || (actionThread != null && actionThread.isAlive())
                    || host.playing())) {
            if (reading != null) {
                // Delivered to the listeners registered so far, as the device's sensor would.
                sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, reading).build());
            }
            host.step();
            playActions();
            Thread.sleep(20);
        }
        host.step();
        System.out.println("[host] " + (ExampleActivity.done ? "job ended" : "time limit reached"));
    }

    /**
     * Once the ad has shown, plays the next action: tap:TEXT is a user's tap on the view showing TEXT
     * (e.g. tap:Close), video:click a user's tap on the video; vast: actions are a player page's (see
     * playPlayerPage); the others are the creative's calls, played on their own thread as the page's
     * script would call the bridge (on the WebView's bridge thread): click (mraid.open), expand
     * (mraid.expand), collapse (mraid.close while expanded), close (mraid.close).
     */
    private void playActions() throws Exception {
        String job = System.getProperty("example.job");
        String shown = "interstitial".equals(job) ? "onAdShown" : "audio".equals(job) ? "onAdStarted" : "onAdLoaded";
        if (!actions.isEmpty() && actions.get(0).startsWith("vast:") && (actionThread == null || !actionThread.isAlive())) {
            playPlayerPage(actions.get(0));
        }
        if (actions.isEmpty() || (actionThread != null && actionThread.isAlive())
                || ExampleActivity.events.stream().noneMatch(e -> e.endsWith(shown))) {
            return;
        }
        final String action = actions.get(0);
        if (action.equals("video:click") || action.startsWith("tap:")) {
            if (action.equals("video:click") ? host.touch(VideoView.class) != null : host.tap(action.substring(4))) {
                actions.remove(0);
                System.out.println("[host] user: " + action);
                actionThread = new Thread(() -> sleep(500));
                actionThread.start();
            }
            return;
        }
        final MraidFacade mraid = (MraidFacade) host.bridge("ValvonexMraidJsBridge");
        if (mraid == null) {
            return;
        }
        actions.remove(0);
        System.out.println("[host] creative: " + action);
        actionThread = new Thread(() -> {
            sleep(500);
            switch (action) {
                case "click":
                    mraid.openUrl("https://localhost:" + System.getProperty("example.port") + "/landing");
                    break;
                case "expand":
                    mraid.expandAd("", 320, 480, false, true, "none");
                    break;
                case "collapse":
                    mraid.collapseExpandedAd();
                    break;
                case "close":
                    mraid.dismissAd();
                    break;
                default:
                    System.out.println("[host] unknown action " + action);
            }
            sleep(500);
        });
        actionThread.start();
    }

    /**
     * Plays a VAST player page's script, which calls its ValvonexVASTJS bridge: vast:loaded
     * (onVastAdLoaded) and vast:failed (onVastAdFailedToLoad) once the page has loaded; after the page
     * is told startAd(): vast:started (onVastAdStarted), vast:finished (didFinishVideo), vast:dismissed
     * (onVastAdDismissed) and vast:click (a user's tap on the page, whose link then opens the landing URL).
     */
    private void playPlayerPage(final String action) throws Exception {
        WebView page = null;
        for (WebView webView : LoadedWebViews.all()) {
            if (shadowOf(webView).getJavascriptInterface("ValvonexVASTJS") != null) {
                page = webView;
            }
        }
        if (page == null) {
            return;
        }
        playerStarted |= String.valueOf(shadowOf(page).getLastEvaluatedJavascript()).contains("startAd()");
        if (!playerStarted && !action.equals("vast:loaded") && !action.equals("vast:failed")) {
            return;
        }
        actions.remove(0);
        System.out.println("[host] player page: " + action);
        if (action.equals("vast:click")) {
            host.touch(WebView.class);
            shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "https://localhost:" + System.getProperty("example.port") + "/landing");
            actionThread = new Thread(() -> sleep(500));
            actionThread.start();
            return;
        }
        final WebViewVastAdRenderer player = (WebViewVastAdRenderer) shadowOf(page).getJavascriptInterface("ValvonexVASTJS");
        actionThread = new Thread(() -> {
            sleep(500);
            host.script(() -> {
                switch (action) {
                    case "vast:loaded":
                        player.onVastAdLoaded();
                        break;
                    case "vast:failed":
                        player.onVastAdFailedToLoad();
                        break;
                    case "vast:started":
                        player.onVastAdStarted();
                        break;
                    case "vast:finished":
                        player.didFinishVideo();
                        break;
                    case "vast:dismissed":
                        player.onVastAdDismissed();
                        break;
                    default:
                        System.out.println("[host] unknown action " + action);
                }
            });
            sleep(500);
        });
        actionThread.start();
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
