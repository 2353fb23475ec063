/*
 * Stand-in for Google Mobile Ads, which no registry serves.
 * An interstitial ad an adapter loaded: the host asks it to show.
 */
package com.google.android.gms.ads.mediation;

import android.content.Context;

public interface MediationInterstitialAd {
    void showAd(Context context);
}
