/*
 * Defines the callbacks for ad lifecycle, orientation, visibility and banner-refresh events. Every
 * method is an empty no-op, so subclasses override only the events they need.
 */
package com.valvonex.sdk.ad.mraid;

import android.app.Activity;
import android.graphics.Rect;

/**
 * Instances are registered per request id with MraidEventManager, and its fire methods call these
 * hooks.
 */
public abstract class MraidEventListener {
    public void onActivityStackPush(Activity activity) {};
    public void onActivityStackPop(Activity activity) {};
    public void onAdDismissedByAd() {};
    public void onAdDismissedByApp() {};
    public void onOrientationRulesChanged(boolean allowOrientationChange, String forceOrientation) {};
    public void onExpandedAdCollapsedByAd() {};
    public void onExpandedAdCollapsedByUser() {};

    public void onAdViewVisibilityUpdated(Rect rect) {};
    public void onHelperActivityFinished() {};

    public void onShouldPauseBannerRefresh() {};
    public void onShouldResumeBannerRefresh() {};

}
