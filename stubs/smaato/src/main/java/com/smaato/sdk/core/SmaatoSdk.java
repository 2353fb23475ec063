/*
 * Stand-in for the Smaato SDK, which no registry serves.
 * Init records the publisher id: it succeeds for a non-empty one, and loads fail until it has.
 */
package com.smaato.sdk.core;

import android.app.Application;
import android.text.TextUtils;
import android.util.Log;

public final class SmaatoSdk {
    private static final String LOG_TAG = "SmaatoStandIn";

    private static volatile String publisherId = null;
    private static volatile boolean gpsEnabled = false;

    private SmaatoSdk() {}

    public static void init(Application application, Config config, String publisherId) {
        if (application == null || config == null || TextUtils.isEmpty(publisherId)) {
            Log.w(LOG_TAG, "init failed: application, config and a non-empty publisher id are required");
            return;
        }
        SmaatoSdk.publisherId = publisherId;
        Log.i(LOG_TAG, "initialized with publisher id " + publisherId + ", log level " + config.logLevel);
    }

    public static void setGPSEnabled(boolean enabled) {
        gpsEnabled = enabled;
    }

    /** Not part of the network API: lets the stand-in ad classes check that init succeeded. */
    public static boolean isInitialized() {
        return publisherId != null;
    }
}
