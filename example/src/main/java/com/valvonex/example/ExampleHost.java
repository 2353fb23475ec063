/*
 * Drives the example app under Robolectric as a scripted device and user. run prepares the device
 * from system properties, starts ExampleActivity through the Host, then loops about every 20 ms:
 * it feeds the accelerometer reading, steps the Host and lets playActions play the next scripted
 * action. Actions run one at a time on actionThread, as user taps, as MRAID bridge calls through
 * playCreative, or as VAST player page calls through playPlayerPage. A new action starts only
 * after the previous thread ends. mraidState and defaultPosition rebuild mraid.js's view of a page
 * from the scripts recorded for it.
 */
package com.valvonex.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.webkit.WebView;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.valvonex.host.Host;
import com.valvonex.host.LoadedWebViews;
import com.valvonex.sdk.ad.WebViewVastAdRenderer;
import com.valvonex.sdk.ad.mraid.MraidFacade;
import com.valvonex.sdk.util.Config;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.lang.reflect.Field;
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

    /**
     * Owns the started activities and their pages. Every step, tap, touch and page lookup goes
     * through it.
     */
    private final Host host = new Host();
    /** What the user and the creative do once the ad shows, in order (-Dexample.actions). */
    private final List<String> actions = new ArrayList<>();
    /**
     * Thread of the action in progress. While it is alive no other action starts, except a tap
     * that answers storePicture's dialog.
     */
    private Thread actionThread;
    /** Set once the player page has been told startAd(). */
    private boolean playerStarted;
    /** The creative's call played last. */
    private String creativeCall = "";
    /** The creative's orientation properties, as mraid.js keeps them. */
    private boolean allowOrientationChange = true;
    /**
     * Both start at mraid.js's defaults and change only through an orientation action. Every later
     * expand passes them on.
     */
    private String forceOrientation = "none";

    @Test
    public void run() throws Exception {
        // Robolectric's log output is dropped unless example.log is true.
        if (Boolean.getBoolean("example.log")) {
            ShadowLog.stream = System.out;
        }
        // Points the SDK at the loopback server whose port Launcher published.
        Config.setServerHost("localhost:" + System.getProperty("example.port"));
        // Empty items are skipped, so an empty property or a trailing comma adds no action.
        for (String action : System.getProperty("example.actions", "").split(",")) {
            if (!action.isEmpty()) {
                actions.add(action);
            }
        }

        if (actions.stream().anyMatch(action -> action.startsWith("store:"))) {
            // The app holds the storage permission that storePicture needs, as an app that saves pictures
            // declares it and its user grants it.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }

        SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
        for (String entry : System.getProperty("example.iab", "").split(",")) {
            String[] keyValue = entry.split("=", 2);
            // For example, A=1,B=x stores A as the int 1 and B as the string x. An entry without =
            // is skipped, and the split limit of 2 keeps any further = inside the value.
            if (keyValue.length == 2 && keyValue[1].matches("-?\\d+")) {
                prefs.putInt(keyValue[0], Integer.parseInt(keyValue[1]));
            } else if (keyValue.length == 2) {
                prefs.putString(keyValue[0], keyValue[1]);
            }
        }
        // commit writes synchronously, so the values are in place before the app starts.
        prefs.commit();

        ShadowSensorManager sensors = shadowOf((SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE));
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        float[] reading = null;
        // Without example.sensor the device has no accelerometer at all. reading then stays null,
        // so no sensor events are sent.
        if (System.getProperty("example.sensor") != null) {
            String[] xyz = System.getProperty("example.sensor").split(",");
            reading = new float[xyz.length];
            for (int i = 0; i < xyz.length; i++) {
                reading[i] = Float.parseFloat(xyz[i]);
            }
            sensors.addSensor(accelerometer);
        }

        // The zone id goes in twice: as an int for the SDK jobs, where non-numeric text falls back
        // to 0, and as the raw text under zone for the mediation jobs.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ExampleActivity.class)
                .putExtra("appId", Integer.getInteger("example.appId", 0))
                .putExtra("job", System.getProperty("example.job", "init"))
                .putExtra("zoneId", Integer.getInteger("example.zoneId", 0))
                .putExtra("zone", System.getProperty("example.zoneId"))
                .putExtra("pii", System.getProperty("example.pii"));
        host.start(ExampleActivity.class, intent);

        // With example.seconds unset or 0, the run waits up to 30 s (deadline now + 30000 ms) for
        // the job to end. With N > 0 it runs until now + N*1000 ms and ignores done.
        long seconds = Long.getLong("example.seconds", 0);
        long deadline = System.currentTimeMillis() + 1000 * (seconds > 0 ? seconds : 30);
        // Without a fixed duration, the loop goes on while the job has not ended, actions are
        // still queued or running, or the host reports playback.
        while (System.currentTimeMillis() < deadline
                && (seconds > 0 || !ExampleActivity.done || !actions.isEmpty() || (actionThread != null && actionThread.isAlive())
                    || host.playing())) {
            if (reading != null) {
                // Delivered to the listeners registered so far, as the device's sensor would.
                sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, reading).build());
            }
            // Each pass feeds the sensor, steps the host, then gives playActions a chance. The 20
            // ms sleep paces the loop and leaves time for action threads to run.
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
     * playPlayerPage); the others are the creative's MRAID calls (see playCreative), played on their own
     * thread as the page's script would call the bridge (on the WebView's bridge thread). While a
     * creative's storePicture waits for the user's answer to the SDK's dialog, a tap: action answers it.
     */
    private void playActions() throws Exception {
        String job = System.getProperty("example.job");
        // This is the event that counts as the ad being on screen: onAdShown for interstitials,
        // onAdStarted for audio, onAdLoaded otherwise. Events are matched by suffix, so "banner
        // onAdLoaded" qualifies.
        String shown = "interstitial".equals(job) ? "onAdShown" : "audio".equals(job) ? "onAdStarted" : "onAdLoaded";
        // Player page actions are tried ahead of the shown check, since vast:loaded and
        // vast:failed may play before the ad shows.
        if (!actions.isEmpty() && actions.get(0).startsWith("vast:") && (actionThread == null || !actionThread.isAlive())) {
            playPlayerPage(actions.get(0));
        }
        if (actions.isEmpty() || ExampleActivity.events.stream().noneMatch(e -> e.endsWith(shown))) {
            return;
        }
        final String action = actions.get(0);
        boolean busy = actionThread != null && actionThread.isAlive();
        // A tap may cut in while a store: call's thread is still alive, because that thread is
        // waiting on the permission dialog the tap answers.
        boolean answer = busy && creativeCall.startsWith("store:") && action.startsWith("tap:");
        if (busy && !answer) {
            return;
        }
        if (action.equals("video:click") || action.startsWith("tap:")) {
            // tap:Close taps the view showing Close, with substring(4) dropping the tap: prefix.
            // If nothing matched, the action stays queued and is tried again on the next pass.
            if (action.equals("video:click") ? host.touch(VideoView.class) != null : host.tap(action.substring(4))) {
                actions.remove(0);
                System.out.println("[host] user: " + action);
                // An answering tap starts no pause thread, so actionThread keeps pointing at the
                // store call that is still running.
                if (!answer) {
                    // This 500 ms thread does nothing but hold off the next action while the tap
                    // takes effect.
                    actionThread = new Thread(() -> sleep(500));
                    actionThread.start();
                }
            }
            return;
        }
        // Creative calls wait until a page exposing the MRAID bridge exists. The action is removed
        // only once it does.
        final WebView page = host.page("ValvonexMraidJsBridge");
        if (page == null) {
            return;
        }
        actions.remove(0);
        creativeCall = action;
        System.out.println("[host] creative: " + action);
        // The call runs off the loop's thread, as mraid.js calls the bridge from the WebView's
        // bridge thread. The 500 ms waits before and after give the SDK time to react.
        actionThread = new Thread(() -> {
            sleep(500);
            try {
                playCreative(action, page, (MraidFacade) shadowOf(page).getJavascriptInterface("ValvonexMraidJsBridge"));
            } catch (Exception e) {
                System.out.println("[host] creative's call failed: " + e);
            }
            sleep(500);
            // As mraid.js does on the SDK's size changes, the page asks the bridge for the ad's current position.
            WebView now = host.page("ValvonexMraidJsBridge");
            // The page is looked up again after the call, and if none is left the log says so.
            System.out.println("[host] creative's state: " + (now == null ? "no page" : mraidState(now) + ", getCurrentPosition returned "
                    + ((MraidFacade) shadowOf(now).getJavascriptInterface("ValvonexMraidJsBridge")).getCurrentPosition()));
        });
        actionThread.start();
    }

    /**
     * Calls the bridge as mraid.js would for the creative's call, in the page's current state: click
     * (mraid.open of /landing), expand (mraid.expand()), expand:PATH (mraid.expand of that path on the
     * server), collapse (mraid.close while expanded), close (mraid.close), resize (mraid.resize after
     * setResizeProperties({width: 300, height: 250, customClosePosition: 'top-right'})), unload
     * (mraid.unload), orientation:VALUE (setOrientationProperties({allowOrientationChange: false,
     * forceOrientation: VALUE})), store:PATH (mraid.storePicture of that path on the server).
     */
    private void playCreative(String action, WebView page, MraidFacade mraid) throws Exception {
        String server = "https://localhost:" + System.getProperty("example.port") + "/";
        String state = mraidState(page);
        // The ad counts as inline unless one of its page's scripts contains init("INTERSTITIAL".
        boolean inline = LoadedWebViews.scripts(page).stream().noneMatch(script -> script.contains("init(\"INTERSTITIAL\""));
        String[] call = action.split(":", 2);
        // Mirrors mraid.js's rule: expand and resize are refused for interstitials and in any
        // state other than default or resized. In those cases the bridge is never called.
        if ((call[0].equals("expand") || call[0].equals("resize")) && (!inline || !(state.equals("default") || state.equals("resized")))) {
            System.out.println("[host] creative's error: " + call[0] + "() is not allowed in state " + state);
            return;
        }
        switch (call[0]) {
            case "click":
                mraid.openUrl(server + "landing");
                break;
            case "expand":
                String maxSizeJson = mraid.getMaxSize();
                System.out.println("[host] getMaxSize returned " + maxSizeJson);
                JSONObject maxSize = new JSONObject(maxSizeJson);
                // Expands to the full size getMaxSize reports, so {"width": 320, "height": 480}
                // gives 320 x 480. A plain expand passes an empty URL, and the current orientation
                // properties go along.
                mraid.expandAd(call.length > 1 ? server + call[1] : "", maxSize.getInt("width"), maxSize.getInt("height"),
                        false, allowOrientationChange, forceOrientation);
                break;
            case "collapse":
                mraid.collapseExpandedAd();
                break;
            case "close":
                // close depends on the state: expanded collapses, resized undoes the resize,
                // default dismisses. In loading or hidden it does nothing.
                if (state.equals("expanded")) {
                    mraid.collapseExpandedAd();
                } else if (state.equals("resized")) {
                    mraid.collapseResizedAd();
                } else if (state.equals("default")) {
                    mraid.dismissAd();
                }
                break;
            case "resize":
                // Keeps the ad's default x and y and applies the fixed 300 x 250 size. The close
                // area is aligned right and top to match customClosePosition top-right.
                JSONObject position = defaultPosition(page);
                mraid.resizeAd(position.getInt("x"), position.getInt("y"), 300, 250,
                        RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.ALIGN_PARENT_TOP);
                break;
            case "unload":
                // In loading the ad fails; in expanded the expanded view is dismissed; in any
                // other state the ad is dismissed.
                if (state.equals("loading")) {
                    mraid.failAd();
                } else if (state.equals("expanded")) {
                    mraid.dismissExpandedAd();
                } else {
                    mraid.dismissAd();
                }
                break;
            case "orientation":
                // Remembered so that a later expand carries the same properties.
                allowOrientationChange = false;
                forceOrientation = call[1];
                mraid.setOrientationRules(allowOrientationChange, forceOrientation);
                sleep(500);
                // After 500 ms, the last activity in the host's list shows the orientation it now
                // requests.
                List<Activity> activities = host.activities();
                Activity activity = activities.get(activities.size() - 1);
                System.out.println("[host] " + activity.getClass().getSimpleName() + " requested orientation: "
                        + orientationName(activity.getRequestedOrientation()));
                break;
            case "store":
                boolean supported = mraid.supports("storePicture");
                System.out.println("[host] supports(storePicture) returned " + supported);
                if (!supported) {
                    break;
                }
                // Blocks this action thread until the user answers the SDK's dialog, which a later
                // tap: action does from playActions.
                boolean allowed = mraid.requestUserPermission("Save picture", "Save this picture to your photos?");
                System.out.println("[host] requestUserPermission returned " + allowed);
                if (allowed) {
                    System.out.println("[host] storePicture returned " + mraid.storePicture(server + call[1]));
                    // Counts the content resolver's inserts into external images, that is, the
                    // pictures saved so far in this run.
                    System.out.println("[host] pictures in the device's photos: " + shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
                            .getInsertStatements().stream().filter(insert -> MediaStore.Images.Media.EXTERNAL_CONTENT_URI.equals(insert.getUri())).count());
                }
                break;
            default:
                System.out.println("[host] unknown action " + action);
        }
    }

    /** The creative's MRAID state as mraid.js keeps it in that page, following the SDK's valvonex.sdk calls. */
    private static String mraidState(WebView page) {
        // Replays the scripts in order, starting from loading. onHostReady moves only loading to
        // default, so a later one never resets an expanded ad. For example, onHostReady,
        // onAdExpanded, onAdCollapsed gives default, and a following onAdDismissed gives hidden.
        String state = "loading";
        for (String script : LoadedWebViews.scripts(page)) {
            if (script.contains("valvonex.sdk.onHostReady(") && state.equals("loading")) {
                state = "default";
            } else if (script.contains("valvonex.sdk.onAdExpanded(")) {
                state = "expanded";
            } else if (script.contains("valvonex.sdk.onAdCollapsed(")) {
                state = "default";
            } else if (script.contains("valvonex.sdk.onAdResized(")) {
                state = "resized";
            } else if (script.contains("valvonex.sdk.onAdDismissed(")) {
                state = "hidden";
            }
        }
        return state;
    }

    /** The default position that mraid.js keeps in that page: the last one the SDK's onHostReady gave. */
    private static JSONObject defaultPosition(WebView page) throws Exception {
        String position = "{\"x\": 0, \"y\": 0}";
        for (String script : LoadedWebViews.scripts(page)) {
            if (script.contains("valvonex.sdk.onHostReady(")) {
                // Takes the text between onHostReady( (12 characters) and the next ), so
                // onHostReady({"x": 0, "y": 50}) gives {"x": 0, "y": 50}. The last call wins, and
                // {"x": 0, "y": 0} stands if there was none.
                position = script.substring(script.indexOf("onHostReady(") + 12, script.indexOf(')', script.indexOf("onHostReady(")));
            }
        }
        return new JSONObject(position);
    }

    /** The name of ActivityInfo's SCREEN_ORIENTATION_ constant with that value. */
    private static String orientationName(int orientation) throws Exception {
        // Scans ActivityInfo's public int constants by reflection, so 1 gives
        // SCREEN_ORIENTATION_PORTRAIT. A value with no matching constant comes back as its number.
        for (Field field : ActivityInfo.class.getFields()) {
            if (field.getName().startsWith("SCREEN_ORIENTATION_") && field.getType() == int.class && field.getInt(null) == orientation) {
                return field.getName();
            }
        }
        return String.valueOf(orientation);
    }

    /**
     * Plays a VAST player page's script, which calls its ValvonexVASTJS bridge: vast:loaded
     * (onVastAdLoaded) and vast:failed (onVastAdFailedToLoad) once the page has loaded; after the page
     * is told startAd(): vast:started (onVastAdStarted), vast:finished (didFinishVideo), vast:dismissed
     * (onVastAdDismissed) and vast:click (a user's tap on the page, whose link then opens the landing URL).
     */
    private void playPlayerPage(final String action) throws Exception {
        WebView page = null;
        // The last WebView exposing the ValvonexVASTJS bridge is taken as the player page. With
        // none loaded, the action stays queued.
        for (WebView webView : LoadedWebViews.all()) {
            if (shadowOf(webView).getJavascriptInterface("ValvonexVASTJS") != null) {
                page = webView;
            }
        }
        if (page == null) {
            return;
        }
        // Only the most recently evaluated script is visible, so the |= keeps startAd() counted
        // once it has been seen, even after later scripts.
        playerStarted |= String.valueOf(shadowOf(page).getLastEvaluatedJavascript()).contains("startAd()");
        // Before startAd only vast:loaded and vast:failed may play. The others stay queued.
        if (!playerStarted && !action.equals("vast:loaded") && !action.equals("vast:failed")) {
            return;
        }
        actions.remove(0);
        System.out.println("[host] player page: " + action);
        if (action.equals("vast:click")) {
            // Both the touch and the link's URL loading are simulated, as a real tap on the page
            // would produce them.
            host.touch(WebView.class);
            shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "https://localhost:" + System.getProperty("example.port") + "/landing");
            actionThread = new Thread(() -> sleep(500));
            actionThread.start();
            return;
        }
        final WebViewVastAdRenderer player = (WebViewVastAdRenderer) shadowOf(page).getJavascriptInterface("ValvonexVASTJS");
        // The bridge call goes through host.script, with 500 ms waits before and after. It
        // occupies actionThread, so no other action overlaps it.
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
            // Restores the interrupt flag rather than swallowing it, so the thread's owner can
            // still see it.
            Thread.currentThread().interrupt();
        }
    }
}
