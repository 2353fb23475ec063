/*
 * Stand-in for the Smaato SDK, which no registry serves.
 * A load succeeds for a non-empty ad space id once SmaatoSdk.init has succeeded, and fails otherwise.
 */
package com.smaato.sdk.interstitial;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.smaato.sdk.core.SmaatoSdk;

public final class Interstitial {
    private Interstitial() {}

    public static void loadAd(String adSpaceId, EventListener listener) {
        if (listener == null) {
            throw new IllegalArgumentException("listener is required");
        }
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!SmaatoSdk.isInitialized()) {
                listener.onAdFailedToLoad(new InterstitialRequestError(InterstitialError.SDK_NOT_INITIALIZED));
            } else if (TextUtils.isEmpty(adSpaceId)) {
                listener.onAdFailedToLoad(new InterstitialRequestError(InterstitialError.INVALID_REQUEST));
            } else {
                listener.onAdLoaded(new InterstitialAd(adSpaceId, listener));
            }
        });
    }
}
