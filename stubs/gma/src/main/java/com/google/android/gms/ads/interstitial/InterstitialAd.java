/*
 * Stand-in for Google Mobile Ads, which no registry serves.
 * A load with a non-empty ad unit id gives a loaded ad (onAdLoaded), any other load fails
 * (onAdFailedToLoad). A loaded ad shows once: a full-screen view over the Activity's content
 * (onAdShowedFullScreenContent, onAdImpression); a click on it reports onAdClicked, its "Close"
 * button removes it and reports onAdDismissedFullScreenContent. Events come on the main thread.
 */
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;

/**
 * Only load, setFullScreenContentCallback and show exist; the library's class also has
 * getAdUnitId, getResponseInfo and setImmersiveMode, among others.
 */
public abstract class InterstitialAd {
    private static final String LOG_TAG = "GmaStandIn";
    private static final String ERROR_DOMAIN = "com.google.android.gms.ads";

    public static void load(Context context, String adUnitId, AdRequest adRequest, InterstitialAdLoadCallback loadCallback) {
        Log.i(LOG_TAG, "interstitial request, ad unit " + adUnitId + ": " + adRequest);
        new Handler(Looper.getMainLooper()).post(() -> {
            if (context == null || TextUtils.isEmpty(adUnitId) || adRequest == null) {
                loadCallback.onAdFailedToLoad(new LoadAdError(1, "Invalid request: context, ad unit id and request are required", ERROR_DOMAIN));
                return;
            }
            loadCallback.onAdLoaded(new StandInInterstitialAd(adUnitId));
        });
    }

    public abstract void setFullScreenContentCallback(FullScreenContentCallback fullScreenContentCallback);

    public abstract void show(Activity activity);

    private static final class StandInInterstitialAd extends InterstitialAd {
        private final String adUnitId;
        private FullScreenContentCallback callback = null;
        private boolean shown = false;

        StandInInterstitialAd(String adUnitId) {
            this.adUnitId = adUnitId;
        }

        @Override
        public void setFullScreenContentCallback(FullScreenContentCallback fullScreenContentCallback) {
            callback = fullScreenContentCallback;
        }

        @Override
        public void show(Activity activity) {
            // Draws an overlay inside the caller's Activity, where the library opens its own ad
            // Activity.
            new Handler(Looper.getMainLooper()).post(() -> {
                View found = (activity == null) ? null : activity.findViewById(android.R.id.content);
                if (shown || !(found instanceof ViewGroup)) {
                    FullScreenContentCallback c = callback;
                    if (c != null) {
                        c.onAdFailedToShowFullScreenContent(new AdError(3, shown ? "The ad has already been shown"
                                : "No Activity content to show the ad in", ERROR_DOMAIN));
                    }
                    return;
                }
                shown = true;
                ViewGroup content = (ViewGroup) found;
                FrameLayout overlay = new FrameLayout(activity);

                TextView ad = new TextView(activity);
                ad.setText("AdMob interstitial, ad unit " + adUnitId);
                ad.setGravity(Gravity.CENTER);
                ad.setTextColor(Color.WHITE);
                ad.setBackgroundColor(Color.rgb(0x34, 0xa8, 0x53));
                ad.setOnClickListener(v -> {
                    FullScreenContentCallback c = callback;
                    if (c != null) {
                        c.onAdClicked();
                    }
                });
                overlay.addView(ad, new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

                Button close = new Button(activity);
                close.setText("Close");
                close.setOnClickListener(v -> {
                    if (overlay.getParent() == null) {
                        return;
                    }
                    content.removeView(overlay);
                    FullScreenContentCallback c = callback;
                    if (c != null) {
                        c.onAdDismissedFullScreenContent();
                    }
                });
                overlay.addView(close, new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));

                content.addView(overlay, new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                FullScreenContentCallback c = callback;
                if (c != null) {
                    c.onAdShowedFullScreenContent();
                    c.onAdImpression();
                }
            });
        }
    }
}
