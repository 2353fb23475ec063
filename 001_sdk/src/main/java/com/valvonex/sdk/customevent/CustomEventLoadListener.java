/*
 * Callbacks a custom event uses to report whether its ad loaded.
 */
package com.valvonex.sdk.customevent;

import com.valvonex.sdk.Reason;

public interface CustomEventLoadListener {
    void onAdLoaded();
    void onAdFailedToLoad(Reason reason);
}
