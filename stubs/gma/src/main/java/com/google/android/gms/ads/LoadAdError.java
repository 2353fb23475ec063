/*
 * Stand-in for Google Mobile Ads, which no registry serves.
 * The error a failed banner or interstitial load reports.
 */
package com.google.android.gms.ads;

/**
 * Lacks the library's getResponseInfo.
 */
public class LoadAdError extends AdError {
    public LoadAdError(int code, String message, String domain) {
        super(code, message, domain);
    }
}
