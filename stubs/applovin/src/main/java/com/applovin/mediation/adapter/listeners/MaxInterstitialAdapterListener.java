/*
 * Stand-in for the AppLovin SDK (AppLovin MAX), which the build takes from no registry.
 * Implemented by MAX, as host, to hear an adapter's interstitial events.
 */
package com.applovin.mediation.adapter.listeners;

import com.applovin.mediation.adapter.MaxAdapterError;

/**
 * The AppLovin SDK's listener also has overloads that take a Bundle.
 */
public interface MaxInterstitialAdapterListener {
    void onInterstitialAdLoaded();

    void onInterstitialAdLoadFailed(MaxAdapterError error);

    void onInterstitialAdDisplayed();

    void onInterstitialAdDisplayFailed(MaxAdapterError error);

    void onInterstitialAdClicked();

    void onInterstitialAdHidden();
}
