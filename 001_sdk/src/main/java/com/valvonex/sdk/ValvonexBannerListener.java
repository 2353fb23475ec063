/*
 * Provides empty default callbacks for banner events, so a subclass overrides only what it needs.
 */
package com.valvonex.sdk;

/**
 * The callbacks for a ValvonexBanner.
 */
public abstract class ValvonexBannerListener {

    public void onAdLoaded(ValvonexBanner banner) {}

    public void onAdFailed(ValvonexBanner banner, Reason reason) {}

    public void onAdClicked(ValvonexBanner banner) {}

    public void onAdExpanded(ValvonexBanner banner) {}

    public void onAdCollapsed(ValvonexBanner banner) {}

    public void onAdVideoStarted(ValvonexBanner banner) {}

    public void onAdVideoCompleted(ValvonexBanner banner) {}

}
