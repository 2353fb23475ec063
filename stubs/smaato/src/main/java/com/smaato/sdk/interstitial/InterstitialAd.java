/*
 * Stand-in for the Smaato SDK, which no registry serves.
 * A loaded ad shows once: a full-screen view over the Activity's content, with a "Close" button.
 */
package com.smaato.sdk.interstitial;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * The ad is drawn as an overlay inside the calling Activity's content view, whereas the real SDK
 * shows an interstitial in its own full-screen Activity, so anything that depends on a second
 * Activity starting will not see one here.
 */
public final class InterstitialAd {
    private final String adSpaceId;
    private final EventListener listener;
    private boolean shown = false;

    InterstitialAd(String adSpaceId, EventListener listener) {
        this.adSpaceId = adSpaceId;
        this.listener = listener;
    }

    public void showAd(Activity activity) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (activity == null) {
                listener.onAdError(this, InterstitialError.INVALID_REQUEST);
                return;
            }
            if (shown) {
                listener.onAdError(this, InterstitialError.AD_UNAVAILABLE);
                return;
            }
            shown = true;

            ViewGroup content = activity.findViewById(android.R.id.content);
            FrameLayout overlay = new FrameLayout(activity);

            TextView ad = new TextView(activity);
            ad.setText("Smaato interstitial, ad space " + adSpaceId);
            ad.setGravity(Gravity.CENTER);
            ad.setTextColor(Color.WHITE);
            ad.setBackgroundColor(Color.rgb(0x1e, 0x6f, 0xd9));
            ad.setOnClickListener(v -> listener.onAdClicked(this));
            overlay.addView(ad, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            Button close = new Button(activity);
            close.setText("Close");
            close.setOnClickListener(v -> {
                content.removeView(overlay);
                listener.onAdClosed(this);
            });
            overlay.addView(close, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));

            content.addView(overlay, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            listener.onAdOpened(this);
            listener.onAdImpression(this);
        });
    }
}
