/*
 * Stand-in for the Smaato SDK, which no registry serves.
 * A plain clickable banner view: it may be built off the main thread, a load with a non-empty ad space id (after SmaatoSdk.init) shows a coloured text naming the ad space, and events come on the main thread.
 */
package com.smaato.sdk.banner.widget;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.TextView;

import com.smaato.sdk.banner.ad.AutoReloadInterval;
import com.smaato.sdk.banner.ad.BannerAdSize;
import com.smaato.sdk.core.SmaatoSdk;

/**
 * Extends TextView and puts text on itself, fetching no creative over the network as the real
 * banner does, so a load fails only for a missing init, an empty ad space id or a null size.
 */
public class BannerView extends TextView {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile EventListener eventListener = null;
    /**
     * Stored but never read, so no reload timer runs, whereas the real banner reloads on a set
     * interval unless it is DISABLED.
     */
    private volatile AutoReloadInterval autoReloadInterval = null;
    private volatile boolean destroyed = false;

    public BannerView(Context context) {
        super(context);
    }

    public void setEventListener(EventListener eventListener) {
        this.eventListener = eventListener;
    }

    public void setAutoReloadInterval(AutoReloadInterval autoReloadInterval) {
        this.autoReloadInterval = autoReloadInterval;
    }

    public void loadAd(String adSpaceId, BannerAdSize bannerAdSize) {
        mainHandler.post(() -> {
            EventListener listener = eventListener;
            if (destroyed || listener == null) {
                return;
            }
            if (!SmaatoSdk.isInitialized()) {
                listener.onAdFailedToLoad(this, BannerError.SDK_NOT_INITIALIZED);
                return;
            }
            if (TextUtils.isEmpty(adSpaceId) || bannerAdSize == null) {
                listener.onAdFailedToLoad(this, BannerError.INVALID_REQUEST);
                return;
            }
            setText("Smaato banner " + bannerAdSize + ", ad space " + adSpaceId);
            setGravity(Gravity.CENTER);
            setTextColor(Color.WHITE);
            setBackgroundColor(Color.rgb(0x1e, 0x6f, 0xd9));
            setOnClickListener(v -> {
                EventListener l = eventListener;
                if (!destroyed && l != null) {
                    l.onAdClicked(this);
                }
            });
            listener.onAdLoaded(this);
            listener.onAdImpression(this);
        });
    }

    public void destroy() {
        destroyed = true;
        eventListener = null;
    }

    public interface EventListener {
        void onAdLoaded(BannerView bannerView);

        void onAdFailedToLoad(BannerView bannerView, BannerError bannerError);

        void onAdImpression(BannerView bannerView);

        void onAdClicked(BannerView bannerView);

        /**
         * Never called by this stub; the real SDK calls it when a loaded ad expires.
         */
        void onAdTTLExpired(BannerView bannerView);
    }
}
