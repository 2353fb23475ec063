/*
 * Stand-in for Google Mobile Ads, which no registry serves.
 * Receives the outcome of MobileAds.initialize.
 */
package com.google.android.gms.ads.initialization;

public interface OnInitializationCompleteListener {
    void onInitializationComplete(InitializationStatus initializationStatus);
}
