/*
 * Stand-in for the Fyber Marketplace SDK (Inneractive), which no registry serves.
 * show, for the spot's loaded ad, attaches a plain full-screen view to the Activity's content and reports
 * onAdImpression; a click on it reports onAdClicked, its "Close" button removes it and reports onAdDismissed.
 * Without a loaded ad (or without an Activity content view) it reports onAdEnteredErrorState. An ad shows
 * once. Events come on the main thread.
 */
package com.fyber.inneractive.sdk.external;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

public class InneractiveFullscreenUnitController extends InneractiveUnitController {
    private volatile InneractiveFullscreenAdEventsListener eventsListener;
    private volatile InneractiveFullscreenVideoContentController videoContentController;

    public InneractiveFullscreenUnitController() {}

    public void addContentController(InneractiveFullscreenVideoContentController contentController) {
        this.videoContentController = contentController;
    }

    public void setEventsListener(InneractiveFullscreenAdEventsListener eventsListener) {
        this.eventsListener = eventsListener;
    }

    public void show(final Activity activity) {
        final InneractiveAdSpot adSpot = spot;
        final boolean loaded = activity != null && adSpot != null && adSpot.take(this);
        post(() -> {
            ViewGroup content = loaded ? (ViewGroup) activity.findViewById(android.R.id.content) : null;
            if (content == null) {
                InneractiveFullscreenAdEventsListener listener = eventsListener;
                if (listener != null) {
                    listener.onAdEnteredErrorState(adSpot, new AdDisplayError(
                            loaded ? "The Activity has no content view" : "No loaded ad or Activity to show"));
                }
                return;
            }
            // Adds the view to the Activity's content, where the library opens its own full-screen
            // Activity.
            removeShownView();
            String kind = videoContentController != null ? "video interstitial " : "interstitial ";
            View view = AdViews.fullScreen(activity, "Fyber Marketplace " + kind + adSpot.spotId,
                    v -> {
                        InneractiveFullscreenAdEventsListener listener = eventsListener;
                        if (listener != null) {
                            listener.onAdClicked(adSpot);
                        }
                    },
                    v -> {
                        removeShownView();
                        InneractiveFullscreenAdEventsListener listener = eventsListener;
                        if (listener != null) {
                            listener.onAdDismissed(adSpot);
                        }
                    });
            content.addView(view, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            shownView = view;
            InneractiveFullscreenAdEventsListener listener = eventsListener;
            if (listener != null) {
                listener.onAdImpression(adSpot);
            }
        });
    }
}
