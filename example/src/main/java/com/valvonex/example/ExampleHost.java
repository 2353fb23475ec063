package com.valvonex.example;

import android.content.Intent;

import com.valvonex.host.Host;
import com.valvonex.host.LoadedWebViews;
import com.valvonex.sdk.ad.mraid.MraidFacade;
import com.valvonex.sdk.util.Config;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

/**
 * The host's part, run by Robolectric: it points the SDK at the stand-in server, starts the example
 * Activity as the system would and keeps stepping the Host while the app waits for events. It stops
 * after the job's last event or the time limit. Settings come from system properties set by Launcher.
 * Conscrypt stays off: the stand-in server runs in this JVM on the JDK's TLS, which Conscrypt as first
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

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ExampleActivity.class)
                .putExtra("appId", Integer.getInteger("example.appId", 0))
                .putExtra("job", System.getProperty("example.job", "init"))
                .putExtra("zoneId", Integer.getInteger("example.zoneId", 0));
        host.start(ExampleActivity.class, intent);

        long seconds = Long.getLong("example.seconds", 0);
        long deadline = System.currentTimeMillis() + 1000 * (seconds > 0 ? seconds : 30);
        while (System.currentTimeMillis() < deadline
                && (seconds > 0 || !ExampleActivity.done || !actions.isEmpty() || (actionThread != null && actionThread.isAlive()))) {
            host.step();
            playActions();
            Thread.sleep(20);
        }
        host.step();
        System.out.println("[host] " + (ExampleActivity.done ? "job ended" : "time limit reached"));
    }

    /**
     * Once the ad has shown, plays the next action on its own thread, as the page's script would call
     * the bridge (on the WebView's bridge thread): click (mraid.open), expand (mraid.expand),
     * collapse (mraid.close while expanded), close (mraid.close).
     */
    private void playActions() {
        if (actions.isEmpty() || (actionThread != null && actionThread.isAlive())
                || ExampleActivity.events.stream().noneMatch(e -> e.endsWith("onAdLoaded") || e.endsWith("onAdShown"))) {
            return;
        }
        final MraidFacade mraid = (MraidFacade) host.bridge("ValvonexMraidJsBridge");
        if (mraid == null) {
            return;
        }
        final String action = actions.remove(0);
        System.out.println("[host] creative: " + action);
        actionThread = new Thread(() -> {
            try {
                Thread.sleep(500);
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
                Thread.sleep(500);
            } catch (Exception e) {
                System.out.println("[host] action " + action + " failed: " + e);
            }
        });
        actionThread.start();
    }
}
