/*
 * Stand-in for Google Mobile Ads, which no registry serves.
 * The events an adapter reports to the host for a loaded interstitial.
 */
package com.google.android.gms.ads.mediation;

import com.google.android.gms.ads.AdError;

public interface MediationInterstitialAdCallback extends MediationAdCallback {
    void onAdFailedToShow(AdError adError);

    void onAdLeftApplication();
}
