/*
 * Stand-in for the Fyber FairBid SDK, which no registry serves.
 * start records that FairBid has started when it is given a non-empty app id and an Activity.
 */
package com.fyber;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;

public final class FairBid {
    private static final String LOG_TAG = "FairBidStandIn";

    private static volatile boolean started = false;

    private FairBid() {}

    public static void start(String appId, Activity activity) {
        if (TextUtils.isEmpty(appId) || activity == null) {
            Log.w(LOG_TAG, "FairBid not started: an app id and an Activity are required");
            return;
        }
        // Only a flag is set; the SDK also starts its mediated ad networks here.
        started = true;
        Log.i(LOG_TAG, "FairBid started with app id " + appId);
    }

    public static boolean hasStarted() {
        return started;
    }
}
