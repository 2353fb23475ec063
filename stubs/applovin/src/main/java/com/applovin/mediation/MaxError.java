/*
 * Stand-in for the AppLovin SDK (AppLovin MAX), which the build takes from no registry.
 * The error that a failed load or show of MaxAdView / MaxInterstitialAd reports.
 */
package com.applovin.mediation;

/**
 * Only getMessage() here; the AppLovin SDK's MaxError also has getCode().
 */
public interface MaxError {
    String getMessage();
}
