/*
 * Stand-in for the AppLovin SDK (AppLovin MAX), which the build takes from no registry.
 * Listener of a MaxAdView / MaxInterstitialAd; its methods are called on the main thread.
 */
package com.applovin.mediation;

public interface MaxAdListener {
    void onAdLoaded(MaxAd ad);

    void onAdDisplayed(MaxAd ad);

    void onAdHidden(MaxAd ad);

    void onAdClicked(MaxAd ad);

    void onAdLoadFailed(String adUnitId, MaxError error);

    void onAdDisplayFailed(MaxAd ad, MaxError error);
}
