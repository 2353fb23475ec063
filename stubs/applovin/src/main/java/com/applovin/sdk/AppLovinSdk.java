/*
 * Stand-in for the AppLovin SDK (AppLovin MAX), which the build takes from no registry.
 * Only the members the custom events call: it keeps the mediation provider it is given and
 * reports initialization on the main thread; it fetches nothing.
 */
package com.applovin.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public final class AppLovinSdk {
    private static final String LOG_TAG = "AppLovinStandIn";
    private static AppLovinSdk instance;

    private String mediationProvider;

    private AppLovinSdk() {
    }

    public static synchronized AppLovinSdk getInstance(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("No context specified");
        }
        if (instance == null) {
            instance = new AppLovinSdk();
        }
        return instance;
    }

    public void setMediationProvider(String mediationProvider) {
        this.mediationProvider = mediationProvider;
        Log.i(LOG_TAG, "mediation provider: " + mediationProvider);
    }

    public static void initializeSdk(Context context, final SdkInitializationListener listener) {
        final AppLovinSdk sdk = getInstance(context);
        Log.i(LOG_TAG, "initializing, mediation provider " + sdk.mediationProvider);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Log.i(LOG_TAG, "initialized");
                if (listener != null) {
                    // The configuration holds only the mediation provider, while the SDK's
                    // configuration carries values from its servers, such as the country code.
                    listener.onSdkInitialized(new AppLovinSdkConfiguration(sdk.mediationProvider));
                }
            }
        });
    }

    public interface SdkInitializationListener {
        void onSdkInitialized(AppLovinSdkConfiguration configuration);
    }
}
