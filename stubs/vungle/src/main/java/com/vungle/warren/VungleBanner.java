/*
 * Stand-in for the Vungle SDK, which no registry serves.
 * A plain clickable banner view naming the placement; destroyAd removes it and stops its events.
 */
package com.vungle.warren;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

public class VungleBanner extends TextView {
    private final String placementId;
    private PlayAdCallback callback;

    VungleBanner(Context context, String placementId, AdConfig.AdSize adSize, PlayAdCallback callback) {
        super(context);
        this.placementId = placementId;
        this.callback = callback;
        // This stub shows only a text label naming size and placement, unlike the real SDK banner,
        // which renders the ad's creative.
        setText("Vungle banner " + adSize + ", placement " + placementId);
        setGravity(Gravity.CENTER);
        setTextColor(Color.WHITE);
        setBackgroundColor(Color.rgb(0x6a, 0x3d, 0x9a));
        setOnClickListener(v -> {
            if (this.callback != null) {
                this.callback.onAdClick(placementId);
            }
        });
    }

    void reportShown() {
        if (callback != null) {
            callback.onAdStart(placementId);
            callback.onAdViewed(placementId);
        }
    }

    public void destroyAd() {
        callback = null;
        if (getParent() instanceof ViewGroup) {
            ((ViewGroup) getParent()).removeView(this);
        }
    }
}
