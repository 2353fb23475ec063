/*
 * Stand-in for the Tapjoy SDK, which no registry serves.
 * connect succeeds for a non-empty sdk key; it keeps the Activity it is given (setActivity, onActivityStart) for showing content.
 */
package com.tapjoy;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.Hashtable;

public final class Tapjoy {
    private static final String LOG_TAG = "TapjoyStandIn";

    private static volatile boolean connected = false;
    private static volatile WeakReference<Activity> activity = new WeakReference<>(null);

    private Tapjoy() {}

    /**
     * The flags table is ignored in this stub, unlike Tapjoy, which reads its connect options from
     * it.
     */
    public static void connect(Context context, String sdkKey, Hashtable<String, String> flags, TJConnectListener listener) {
        boolean ok = context != null && !TextUtils.isEmpty(sdkKey);
        if (ok) {
            connected = true;
            Log.i(LOG_TAG, "connected with sdk key " + sdkKey);
        } else {
            Log.w(LOG_TAG, "connect failed: a context and a non-empty sdk key are required");
        }
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(() -> {
                if (ok) {
                    listener.onConnectSuccess();
                } else {
                    listener.onConnectFailure();
                }
            });
        }
    }

    public static void setActivity(Activity activity) {
        Tapjoy.activity = new WeakReference<>(activity);
    }

    public static void onActivityStart(Activity activity) {
        setActivity(activity);
    }

    public static void onActivityStop(Activity activity) {
        if (Tapjoy.activity.get() == activity) {
            Tapjoy.activity = new WeakReference<>(null);
        }
    }

    public static TJPlacement getPlacement(String placementName, TJPlacementListener listener) {
        return new TJPlacement(placementName, listener);
    }

    static boolean isConnected() {
        return connected;
    }

    static Activity currentActivity() {
        return activity.get();
    }
}
