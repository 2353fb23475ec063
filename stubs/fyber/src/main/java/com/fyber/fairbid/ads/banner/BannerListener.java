/*
 * Stand-in for the Fyber FairBid SDK, which no registry serves.
 * The banner events the stand-in reports, on the main thread.
 */
package com.fyber.fairbid.ads.banner;

import com.fyber.fairbid.ads.ImpressionData;

public interface BannerListener {
    void onLoad(String placementId);

    void onError(String placementId, BannerError bannerError);

    void onShow(String placementId, ImpressionData impressionData);

    void onClick(String placementId);

    void onRequestStart(String placementId);
}
