/*
 * Stand-in for Google Mobile Ads, which no registry serves.
 * The events of an AdView; every method does nothing unless overridden.
 */
package com.google.android.gms.ads;

/**
 * Lacks the library's onAdImpression callback.
 */
public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(LoadAdError loadAdError) {
    }

    public void onAdClicked() {
    }

    public void onAdOpened() {
    }

    public void onAdClosed() {
    }
}
