/*
 * Stand-in for the Fyber Marketplace SDK (Inneractive), which no registry serves.
 * Told the outcome of InneractiveAdManager.initialize, on the main thread.
 */
package com.fyber.inneractive.sdk.external;

public interface OnFyberMarketplaceInitializedListener {
    /**
     * The library also has FAILED_NO_KPIS_RETRIEVED and INVALID_APP_ID.
     */
    enum FyberInitStatus {
        SUCCESSFULLY,
        FAILED
    }

    void onFyberMarketplaceInitialized(FyberInitStatus fyberInitStatus);
}
