/*
 * Stand-in for the Vungle SDK, which no registry serves.
 * Result of a load: onAdLoad comes on a thread of its own (not the main thread), onError on the main thread.
 */
package com.vungle.warren;

import com.vungle.warren.error.VungleException;

public interface LoadAdCallback {
    void onAdLoad(String placementId);

    void onError(String placementId, VungleException exception);
}
