/*
 * Stand-in for the Fyber Marketplace SDK (Inneractive), which no registry serves.
 * The base of the unit controllers that show a spot's ad.
 */
package com.fyber.inneractive.sdk.external;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

public abstract class InneractiveUnitController {
    public static class AdDisplayError extends Exception {
        AdDisplayError(String message) {
            super(message);
        }
    }

    /** The spot this controller was added to. */
    volatile InneractiveAdSpot spot;

    /** The view this controller shows; touched on the main thread only. */
    View shownView;

    InneractiveUnitController() {}

    /** Removes the shown view, if any, without reporting an event. */
    void unbind() {
        post(() -> removeShownView());
    }

    void removeShownView() {
        if (shownView != null && shownView.getParent() instanceof ViewGroup) {
            ((ViewGroup) shownView.getParent()).removeView(shownView);
        }
        shownView = null;
    }

    static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
