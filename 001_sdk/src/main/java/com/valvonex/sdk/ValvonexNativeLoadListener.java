/*
 * Load callbacks with empty defaults; subclasses override only what they need.
 */
package com.valvonex.sdk;

public abstract class ValvonexNativeLoadListener {

    public void onAdLoaded(ValvonexNativeAd valvonexNativeAd) {

    }

    public void onAdFailedToLoad(ValvonexNativeAd valvonexNativeAd, Reason reason) {

    }

}
