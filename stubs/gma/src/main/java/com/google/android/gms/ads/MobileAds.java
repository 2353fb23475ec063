/*
 * Stand-in for Google Mobile Ads, which no registry serves.
 * initialize needs a Context and reports, on the main thread, an InitializationStatus for the
 * context's app.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public final class MobileAds {
    private MobileAds() {
    }

    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        if (context == null) {
            throw new IllegalArgumentException("Context cannot be null");
        }
        // This status names only the package; the library reports a status for each adapter.
        InitializationStatus status = new InitializationStatus(context.getPackageName());
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(() -> listener.onInitializationComplete(status));
        }
    }
}
