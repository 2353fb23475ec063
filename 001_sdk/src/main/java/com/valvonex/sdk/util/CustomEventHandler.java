/*
 * Forwards ad display events to a CustomEventShowListener, and does nothing when the listener is
 * null, so callers need not check for it. Each static method maps one event to the matching
 * listener callback and keeps no state between calls, so they may be called in any order.
 */
package com.valvonex.sdk.util;

import com.valvonex.sdk.Reason;
import com.valvonex.sdk.customevent.CustomEventShowListener;

public class CustomEventHandler {

    /**
     * With a null listener the call returns quietly and raises no exception; the other methods
     * below follow the same rule.
     */
    public static void onAdShown(CustomEventShowListener customEventShowListener) {
        if (customEventShowListener != null) {
            customEventShowListener.onAdShown();
        }
    }

    /**
     * The reason is passed through unchanged, so a null reason reaches the listener as null.
     */
    public static void onAdFailedToShow(CustomEventShowListener customEventShowListener, Reason reason) {
        if (customEventShowListener != null) {
            customEventShowListener.onAdFailedToShow(reason);
        }
    }

    public static void onAdClicked(CustomEventShowListener customEventShowListener) {
        if (customEventShowListener != null) {
            customEventShowListener.onAdClicked();
        }
    }

    public static void onAdExpanded(CustomEventShowListener customEventShowListener) {
        if (customEventShowListener != null) {
            customEventShowListener.onAdExpanded();
        }
    }

    public static void onAdCollapsed(CustomEventShowListener customEventShowListener) {
        if (customEventShowListener != null) {
            customEventShowListener.onAdCollapsed();
        }
    }

    public static void onAdVideoStarted(CustomEventShowListener customEventShowListener) {
        if (customEventShowListener != null) {
            customEventShowListener.onAdVideoStarted();
        }
    }

    public static void onAdVideoCompleted(CustomEventShowListener customEventShowListener) {
        if (customEventShowListener != null) {
            customEventShowListener.onAdVideoCompleted();
        }
    }

    /**
     * The dismissed callback has no extra arguments.
     */
    public static void onAdDismissed(CustomEventShowListener customEventShowListener) {
        if (customEventShowListener != null) {
            customEventShowListener.onAdDismissed();
        }
    }
}
