/*
 * Stand-in for Google Mobile Ads, which no registry serves.
 * Receives the outcome of an adapter load; onSuccess returns the callback the adapter reports the ad's events to.
 */
package com.google.android.gms.ads.mediation;

import com.google.android.gms.ads.AdError;

public interface MediationAdLoadCallback<A, C> {
    C onSuccess(A ad);

    void onFailure(AdError adError);
}
