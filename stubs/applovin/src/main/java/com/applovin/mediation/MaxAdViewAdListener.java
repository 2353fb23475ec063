/*
 * Stand-in for the AppLovin SDK (AppLovin MAX), which the build takes from no registry.
 * Listener of a MaxAdView; the stand-in's view never expands, so it never calls the two below.
 */
package com.applovin.mediation;

public interface MaxAdViewAdListener extends MaxAdListener {
    void onAdExpanded(MaxAd ad);

    void onAdCollapsed(MaxAd ad);
}
