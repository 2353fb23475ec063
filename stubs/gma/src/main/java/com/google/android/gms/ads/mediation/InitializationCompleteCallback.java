/*
 * Stand-in for Google Mobile Ads, which no registry serves.
 * Receives the outcome of Adapter.initialize.
 */
package com.google.android.gms.ads.mediation;

public interface InitializationCompleteCallback {
    void onInitializationSucceeded();

    void onInitializationFailed(String error);
}
