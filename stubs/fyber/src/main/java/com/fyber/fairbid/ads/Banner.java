/*
 * Stand-in for the Fyber FairBid SDK, which no registry serves.
 * Banner.show places a plain clickable banner view for the placement in the options' container and reports
 * onLoad then onShow; a click reports onClick. It reports onError when FairBid has not started, the placement
 * id is empty, or there is no container or Activity. Callbacks come on the main thread.
 */
package com.fyber.fairbid.ads;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.fyber.FairBid;
import com.fyber.fairbid.ads.banner.BannerError;
import com.fyber.fairbid.ads.banner.BannerListener;
import com.fyber.fairbid.ads.banner.BannerOptions;

import java.util.HashMap;
import java.util.Map;

public final class Banner {
    private static volatile BannerListener bannerListener;

    /** The banner view shown for each placement id; touched on the main thread only. */
    private static final Map<String, View> shownViews = new HashMap<>();

    private Banner() {}

    public static void setBannerListener(BannerListener listener) {
        bannerListener = listener;
    }

    public static void show(final String placementId, BannerOptions options, final Activity activity) {
        final ViewGroup container = options == null ? null : options.getContainer();
        // No ad is fetched before the banner is added, whereas the SDK requests one over the
        // network before it reports onLoad.
        AdViews.post(() -> {
            BannerListener listener = bannerListener;
            if (listener != null) {
                listener.onRequestStart(placementId);
            }
            String error = null;
            if (!FairBid.hasStarted()) {
                error = "FairBid has not started";
            } else if (TextUtils.isEmpty(placementId)) {
                error = "Empty placement id";
            } else if (container == null || activity == null) {
                error = "No container or Activity to show the banner in";
            }
            if (error != null) {
                if (listener != null) {
                    listener.onError(placementId, new BannerError(error));
                }
                return;
            }

            removeView(placementId);
            View view = AdViews.banner(activity, "Fyber FairBid banner " + placementId, v -> {
                BannerListener clickListener = bannerListener;
                if (clickListener != null) {
                    clickListener.onClick(placementId);
                }
            });
            container.addView(view, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            shownViews.put(placementId, view);
            if (listener != null) {
                listener.onLoad(placementId);
                listener.onShow(placementId, new ImpressionData());
            }
        });
    }

    public static void destroy(final String placementId) {
        AdViews.post(() -> removeView(placementId));
    }

    private static void removeView(String placementId) {
        View view = shownViews.remove(placementId);
        if (view != null && view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }
}
