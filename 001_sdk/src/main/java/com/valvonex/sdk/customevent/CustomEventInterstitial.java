/*
 * Interstitial custom event. loadInterstitialAd reports through a CustomEventLoadListener, and
 * unlike the banner and audio kinds, showInterstitialAd takes no container.
 */
package com.valvonex.sdk.customevent;

import android.content.Context;

import java.util.Map;

public interface CustomEventInterstitial extends CustomEvent {
    void loadInterstitialAd(Context context, CustomEventLoadListener customEventLoadListener, String customEventData,
            Map<String, Object> localExtras, String requestToken);

    void showInterstitialAd(CustomEventShowListener customEventShowListener);
}
