/*
 * Stand-in for Google Mobile Ads, which no registry serves.
 * A banner ad an adapter loaded: the host shows its view.
 */
package com.google.android.gms.ads.mediation;

import android.view.View;

public interface MediationBannerAd {
    View getView();
}
