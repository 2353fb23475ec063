/*
 * Stand-in for the Vungle SDK, which no registry serves.
 * Banner settings: the size asked for.
 */
package com.vungle.warren;

public class BannerAdConfig {
    private AdConfig.AdSize adSize = null;

    public void setAdSize(AdConfig.AdSize adSize) {
        this.adSize = adSize;
    }

    public AdConfig.AdSize getAdSize() {
        return adSize;
    }
}
