/*
 * Callbacks a custom event uses to report display, interaction, video and dismissal events after
 * showing.
 */
package com.valvonex.sdk.customevent;

import com.valvonex.sdk.Reason;

public interface CustomEventShowListener {
    void onAdShown();
    void onAdFailedToShow(Reason reason);
    void onAdClicked();
    void onAdExpanded();
    void onAdCollapsed();
    void onAdVideoStarted();
    void onAdVideoCompleted();
    void onAdDismissed();
}
