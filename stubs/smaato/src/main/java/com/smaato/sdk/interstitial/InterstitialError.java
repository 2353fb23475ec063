/*
 * Stand-in for the Smaato SDK, which no registry serves.
 * The reasons a stand-in interstitial load or show fails.
 */
package com.smaato.sdk.interstitial;

public enum InterstitialError {
    SDK_NOT_INITIALIZED,
    INVALID_REQUEST,
    AD_UNAVAILABLE
}
