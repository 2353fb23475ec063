/*
 * Stand-in for Google Mobile Ads, which no registry serves.
 * The outcome of MobileAds.initialize: the app it was initialized for.
 */
package com.google.android.gms.ads.initialization;

/**
 * The library's status is an interface offering getAdapterStatusMap.
 */
public final class InitializationStatus {
    private final String packageName;

    public InitializationStatus(String packageName) {
        this.packageName = packageName;
    }

    @Override
    public String toString() {
        return "InitializationStatus(initialized for " + packageName + ")";
    }
}
