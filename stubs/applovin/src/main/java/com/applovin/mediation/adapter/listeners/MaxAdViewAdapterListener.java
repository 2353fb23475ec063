/*
 * Stand-in for the AppLovin SDK (AppLovin MAX), which the build takes from no registry.
 * Implemented by MAX, as host, to hear an adapter's banner / MREC events.
 */
package com.applovin.mediation.adapter.listeners;

import android.view.View;

import com.applovin.mediation.adapter.MaxAdapterError;

/**
 * The AppLovin SDK's listener also has overloads that take a Bundle.
 */
public interface MaxAdViewAdapterListener {
    void onAdViewAdLoaded(View adView);

    void onAdViewAdLoadFailed(MaxAdapterError error);

    void onAdViewAdDisplayed();

    void onAdViewAdClicked();

    void onAdViewAdExpanded();

    void onAdViewAdCollapsed();
}
