/*
 * Stand-in for Google Mobile Ads, which no registry serves.
 * Marks an adapter class that takes a network extras bundle from an AdRequest.
 */
package com.google.android.gms.ads.mediation;

public interface MediationExtrasReceiver {
}
