/*
 * Stand-in for the Vungle SDK, which no registry serves.
 * A banner load succeeds for a non-empty placement and a size after Vungle.init (onAdLoad on a new thread); getBanner hands out the loaded banner once.
 */
package com.vungle.warren;

import com.vungle.warren.error.VungleException;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class Banners {
    private static final Map<String, AdConfig.AdSize> loadedBanners = new ConcurrentHashMap<>();

    private Banners() {}

    public static void loadBanner(String placementId, BannerAdConfig bannerAdConfig, LoadAdCallback callback) {
        AdConfig.AdSize adSize = bannerAdConfig == null ? null : bannerAdConfig.getAdSize();
        String problem = adSize == null ? "no banner size" : Vungle.loadProblem(placementId);
        if (problem != null) {
            Vungle.mainHandler.post(() -> callback.onError(placementId, new VungleException(problem)));
            return;
        }
        // The load completes at once with no download in this stub, whereas the real SDK fetches
        // the ad over the network before calling onAdLoad.
        new Thread(() -> {
            loadedBanners.put(placementId, adSize);
            callback.onAdLoad(placementId);
        }).start();
    }

    public static boolean canPlayAd(String placementId, AdConfig.AdSize adSize) {
        return placementId != null && adSize != null && adSize == loadedBanners.get(placementId);
    }

    public static VungleBanner getBanner(String placementId, BannerAdConfig bannerAdConfig, PlayAdCallback callback) {
        AdConfig.AdSize adSize = bannerAdConfig == null ? null : bannerAdConfig.getAdSize();
        if (!canPlayAd(placementId, adSize) || !loadedBanners.remove(placementId, adSize)) {
            Vungle.mainHandler.post(() -> callback.onError(placementId, new VungleException("no banner loaded for placement " + placementId)));
            return null;
        }
        VungleBanner banner = new VungleBanner(Vungle.appContext, placementId, adSize, callback);
        Vungle.mainHandler.post(banner::reportShown);
        return banner;
    }
}
