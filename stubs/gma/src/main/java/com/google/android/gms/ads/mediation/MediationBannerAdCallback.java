/*
 * Stand-in for Google Mobile Ads, which no registry serves.
 * The events an adapter reports to the host for a loaded banner.
 */
package com.google.android.gms.ads.mediation;

public interface MediationBannerAdCallback extends MediationAdCallback {
    void onAdLeftApplication();
}
