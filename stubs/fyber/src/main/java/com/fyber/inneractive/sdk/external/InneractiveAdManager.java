/*
 * Stand-in for the Fyber Marketplace SDK (Inneractive), which no registry serves.
 * initialize succeeds (SUCCESSFULLY) with a context and a non-empty app id, else reports FAILED; ad requests
 * fail until it has succeeded. The listener is called on the main thread.
 */
package com.fyber.inneractive.sdk.external;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

public final class InneractiveAdManager {
    private static final String LOG_TAG = "FyberMarketplaceStandIn";

    static volatile boolean initialized = false;

    private InneractiveAdManager() {}

    public static void initialize(Context context, String appId, final OnFyberMarketplaceInitializedListener listener) {
        // Success needs only a context and an app id, while the SDK's initialization contacts its
        // servers and can fail.
        final boolean ok = context != null && !TextUtils.isEmpty(appId);
        if (ok) {
            initialized = true;
            Log.i(LOG_TAG, "Fyber Marketplace initialized with app id " + appId);
        } else {
            Log.w(LOG_TAG, "Fyber Marketplace not initialized: a context and an app id are required");
        }
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(() -> listener.onFyberMarketplaceInitialized(ok
                    ? OnFyberMarketplaceInitializedListener.FyberInitStatus.SUCCESSFULLY
                    : OnFyberMarketplaceInitializedListener.FyberInitStatus.FAILED));
        }
    }
}
