/*
 * Stand-in for Google Mobile Ads, which no registry serves.
 * The events an adapter reports to the host for a loaded ad.
 */
package com.google.android.gms.ads.mediation;

public interface MediationAdCallback {
    void onAdOpened();

    void onAdClosed();

    void reportAdClicked();

    void reportAdImpression();
}
