/*
 * Stand-in for the Vungle SDK, which no registry serves.
 * Result of Vungle.init, delivered on the main thread.
 */
package com.vungle.warren;

import com.vungle.warren.error.VungleException;

public interface InitCallback {
    void onSuccess();

    void onError(VungleException exception);

    /**
     * Never called by this stub, unlike Vungle, which calls it when an auto-cached placement has
     * an ad ready.
     */
    void onAutoCacheAdAvailable(String placementId);
}
