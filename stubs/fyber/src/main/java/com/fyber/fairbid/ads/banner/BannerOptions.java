/*
 * Stand-in for the Fyber FairBid SDK, which no registry serves.
 * Holds the container the banner is placed in.
 */
package com.fyber.fairbid.ads.banner;

import android.view.ViewGroup;

public final class BannerOptions {
    private ViewGroup container;

    public BannerOptions placeInContainer(ViewGroup container) {
        this.container = container;
        return this;
    }

    /** Read by the stand-in's Banner (another package). */
    public ViewGroup getContainer() {
        return container;
    }
}
