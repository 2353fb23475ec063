/*
 * Stand-in for Google Mobile Ads, which no registry serves.
 * A plain clickable banner view: a load with a non-empty ad unit id and a size shows a coloured text
 * naming the ad unit (onAdLoaded), any other load fails (onAdFailedToLoad); a click reports
 * onAdClicked and onAdOpened and opens nothing. Events come on the main thread.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Extends TextView here; the library's AdView is a ViewGroup.
 */
public class AdView extends TextView {
    static final String LOG_TAG = "GmaStandIn";
    static final String ERROR_DOMAIN = "com.google.android.gms.ads";

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private AdSize adSize = null;
    private String adUnitId = null;
    private AdListener adListener = null;
    private boolean loaded = false;
    private boolean destroyed = false;

    public AdView(Context context) {
        super(context);
        setOnClickListener(v -> {
            AdListener listener = adListener;
            // Nothing here calls onAdClosed, which the library reports when the user returns after
            // a click.
            if (loaded && !destroyed && listener != null) {
                listener.onAdClicked();
                listener.onAdOpened();
            }
        });
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest adRequest) {
        Log.i(LOG_TAG, "banner request, ad unit " + adUnitId + ", size " + adSize + ": " + adRequest);
        mainHandler.post(() -> {
            AdListener listener = adListener;
            if (destroyed || listener == null) {
                return;
            }
            // The library throws IllegalStateException when the size or ad unit id is unset; this
            // stub reports onAdFailedToLoad instead.
            if (TextUtils.isEmpty(adUnitId) || adSize == null || adRequest == null) {
                listener.onAdFailedToLoad(new LoadAdError(1, "Invalid request: ad unit id, ad size and request are required", ERROR_DOMAIN));
                return;
            }
            float density = getResources().getDisplayMetrics().density;
            setLayoutParams(new ViewGroup.LayoutParams(Math.round(adSize.width * density), Math.round(adSize.height * density)));
            setText("AdMob banner " + adSize + ", ad unit " + adUnitId);
            setGravity(Gravity.CENTER);
            setTextColor(Color.WHITE);
            setBackgroundColor(Color.rgb(0x34, 0xa8, 0x53));
            loaded = true;
            listener.onAdLoaded();
        });
    }

    public void destroy() {
        destroyed = true;
        adListener = null;
    }
}
