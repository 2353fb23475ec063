/*
 * Stand-in for the AppLovin SDK (AppLovin MAX), which the build takes from no registry.
 * An ad that MaxAdView / MaxInterstitialAd loaded; the custom events only receive it.
 */
package com.applovin.mediation;

/**
 * Empty here; the AppLovin SDK's MaxAd has getters such as getAdUnitId().
 */
public interface MaxAd {
}
