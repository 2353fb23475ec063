/*
 * Stand-in for the Fyber FairBid SDK, which no registry serves.
 * request makes the placement available (onAvailable) when FairBid has started and the placement id is
 * non-empty, else reports onUnavailable. show on an available placement attaches a plain full-screen view to
 * the Activity's content and reports onShow; a click on it reports onClick, its "Close" button removes it and
 * reports onHide. show on a placement that is not available reports onShowFailure. An ad shows once.
 * Callbacks come on the main thread.
 */
package com.fyber.fairbid.ads;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.fyber.FairBid;
import com.fyber.fairbid.ads.interstitial.InterstitialListener;

import java.util.HashSet;
import java.util.Set;

public final class Interstitial {
    private static volatile InterstitialListener interstitialListener;

    /** Placement ids with a loaded ad that has not been shown yet. */
    private static final Set<String> available = new HashSet<>();

    private Interstitial() {}

    public static void setInterstitialListener(InterstitialListener listener) {
        interstitialListener = listener;
    }

    public static void request(final String placementId) {
        // Availability depends only on the start flag and the id; no ad is fetched as the SDK
        // would, so a valid request never comes back unavailable here.
        final boolean ok = FairBid.hasStarted() && !TextUtils.isEmpty(placementId);
        AdViews.post(() -> {
            InterstitialListener listener = interstitialListener;
            if (listener != null) {
                listener.onRequestStart(placementId);
            }
            if (ok) {
                synchronized (available) {
                    available.add(placementId);
                }
            }
            if (listener != null) {
                if (ok) {
                    listener.onAvailable(placementId);
                } else {
                    listener.onUnavailable(placementId);
                }
            }
        });
    }

    public static boolean isAvailable(String placementId) {
        synchronized (available) {
            return available.contains(placementId);
        }
    }

    public static void show(final String placementId, final Activity activity) {
        final boolean wasAvailable;
        synchronized (available) {
            wasAvailable = available.remove(placementId);
        }
        AdViews.post(() -> {
            InterstitialListener listener = interstitialListener;
            ViewGroup content = (wasAvailable && activity != null)
                    ? (ViewGroup) activity.findViewById(android.R.id.content) : null;
            if (content == null) {
                if (listener != null) {
                    listener.onShowFailure(placementId, new ImpressionData());
                }
                return;
            }
            View view = AdViews.fullScreen(activity, "Fyber FairBid interstitial " + placementId,
                    v -> {
                        InterstitialListener clickListener = interstitialListener;
                        if (clickListener != null) {
                            clickListener.onClick(placementId);
                        }
                    },
                    v -> {
                        View adView = (View) v.getParent();
                        if (adView.getParent() instanceof ViewGroup) {
                            ((ViewGroup) adView.getParent()).removeView(adView);
                        }
                        InterstitialListener hideListener = interstitialListener;
                        if (hideListener != null) {
                            hideListener.onHide(placementId);
                        }
                    });
            content.addView(view, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            if (listener != null) {
                listener.onShow(placementId, new ImpressionData());
            }
        });
    }
}
