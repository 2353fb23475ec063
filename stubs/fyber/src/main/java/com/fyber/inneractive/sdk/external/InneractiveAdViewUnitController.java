/*
 * Stand-in for the Fyber Marketplace SDK (Inneractive), which no registry serves.
 * bindView, for the spot's loaded ad, adds a plain clickable banner view to the given ViewGroup and reports
 * onAdImpression; a click reports onAdClicked. Without a loaded ad (or with no ViewGroup) it reports
 * onAdEnteredErrorState. Events come on the main thread; call bindView on the main thread.
 */
package com.fyber.inneractive.sdk.external;

import android.view.View;
import android.view.ViewGroup;

public class InneractiveAdViewUnitController extends InneractiveUnitController {
    private volatile InneractiveAdViewEventsListener eventsListener;

    public InneractiveAdViewUnitController() {}

    public void setEventsListener(InneractiveAdViewEventsListener eventsListener) {
        this.eventsListener = eventsListener;
    }

    public void bindView(ViewGroup viewGroup) {
        final InneractiveAdSpot adSpot = spot;
        if (viewGroup == null || adSpot == null || !adSpot.take(this)) {
            post(() -> {
                InneractiveAdViewEventsListener listener = eventsListener;
                if (listener != null) {
                    listener.onAdEnteredErrorState(adSpot, new AdDisplayError(
                            viewGroup == null ? "No view to bind the ad to" : "No loaded ad to show"));
                }
            });
            return;
        }
        removeShownView();
        View view = AdViews.banner(viewGroup.getContext(), "Fyber Marketplace banner " + adSpot.spotId, v -> {
            InneractiveAdViewEventsListener listener = eventsListener;
            if (listener != null) {
                listener.onAdClicked(adSpot);
            }
        });
        viewGroup.addView(view, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        shownView = view;
        post(() -> {
            InneractiveAdViewEventsListener listener = eventsListener;
            if (listener != null) {
                listener.onAdImpression(adSpot);
            }
        });
    }
}
