/*
 * Stand-in for the AppLovin SDK (AppLovin MAX), which the build takes from no registry.
 * An interstitial: loadAd() loads with a non-empty ad unit id (onAdLoaded) and fails with an
 * empty or null one (onAdLoadFailed). showAd() puts a full-screen panel over the given Activity's
 * content and reports onAdDisplayed; a click on the panel reports onAdClicked (and opens nothing),
 * its "Close" button removes it and reports onAdHidden. showAd() with no loaded ad, or while another
 * interstitial is on screen (MAX shows one full-screen ad at a time), reports onAdDisplayFailed.
 * Callbacks come on the main thread.
 */
package com.applovin.mediation.ads;

import android.app.Activity;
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

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;

import java.util.HashMap;
import java.util.Map;

public class MaxInterstitialAd {
    private static final String LOG_TAG = "AppLovinStandIn";

    /** The interstitial on screen, if any; touched on the main thread only. */
    private static MaxInterstitialAd onScreen;

    private final String adUnitId;
    private final Activity activity;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Map<String, Object> localExtraParameters = new HashMap<>();
    private volatile MaxAdListener listener;
    private volatile boolean destroyed;
    private volatile MaxAd loadedAd;
    private ViewGroup shownView;

    public MaxInterstitialAd(String adUnitId, Activity activity) {
        this.adUnitId = adUnitId;
        this.activity = activity;
    }

    public void setLocalExtraParameter(String key, Object value) {
        localExtraParameters.put(key, value);
    }

    public void setListener(MaxAdListener listener) {
        this.listener = listener;
    }

    /**
     * No network request is made: the ad counts as loaded on the next main-loop turn from the ad
     * unit id alone, whereas the SDK fetches an ad from its servers and can fail for reasons such
     * as no fill.
     */
    public void loadAd() {
        Log.i(LOG_TAG, "interstitial load: ad unit " + adUnitId + ", local extras " + localExtraParameters);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                MaxAdListener l = listener;
                if (destroyed) {
                    return;
                }
                if (TextUtils.isEmpty(adUnitId)) {
                    Log.i(LOG_TAG, "interstitial load failed: no ad unit id");
                    if (l != null) {
                        l.onAdLoadFailed(adUnitId, new StandInError("No ad unit id"));
                    }
                    return;
                }
                loadedAd = new StandInAd(adUnitId, "INTER");
                Log.i(LOG_TAG, "interstitial loaded: " + loadedAd);
                if (l != null) {
                    l.onAdLoaded(loadedAd);
                }
            }
        });
    }

    public boolean isReady() {
        return loadedAd != null && !destroyed;
    }

    public void showAd() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                MaxAdListener l = listener;
                final MaxAd ad = loadedAd;
                View root = activity == null ? null : activity.findViewById(android.R.id.content);
                if (ad == null || destroyed || !(root instanceof ViewGroup) || onScreen != null) {
                    String message = !(root instanceof ViewGroup) ? "No content view to show in"
                            : onScreen != null ? "Another full-screen ad is showing" : "Ad not ready";
                    Log.i(LOG_TAG, "interstitial show failed: " + message);
                    if (l != null) {
                        l.onAdDisplayFailed(ad != null ? ad : new StandInAd(adUnitId, "INTER"), new StandInError(message));
                    }
                    return;
                }
                loadedAd = null;
                // The ad is a view laid over the Activity's own content, not the separate
                // full-screen Activity that the SDK launches for an interstitial.
                shownView = buildView(ad);
                onScreen = MaxInterstitialAd.this;
                ((ViewGroup) root).addView(shownView, new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                Log.i(LOG_TAG, "interstitial displayed: " + ad);
                if (l != null) {
                    l.onAdDisplayed(ad);
                }
            }
        });
    }

    public void destroy() {
        destroyed = true;
        listener = null;
        loadedAd = null;
        Log.i(LOG_TAG, "interstitial destroyed: " + adUnitId);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                removeShownView();
            }
        });
    }

    private ViewGroup buildView(final MaxAd ad) {
        FrameLayout view = new FrameLayout(activity);
        view.setBackgroundColor(Color.rgb(20, 40, 90));
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MaxAdListener l = listener;
                Log.i(LOG_TAG, "interstitial clicked: " + ad);
                if (l != null) {
                    l.onAdClicked(ad);
                }
            }
        });

        TextView text = new TextView(activity);
        text.setText("AppLovin MAX interstitial\n" + adUnitId);
        text.setTextColor(Color.WHITE);
        text.setGravity(Gravity.CENTER);
        view.addView(text, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        Button close = new Button(activity);
        close.setText("Close");
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!removeShownView()) {
                    return;
                }
                MaxAdListener l = listener;
                Log.i(LOG_TAG, "interstitial hidden: " + ad);
                if (l != null) {
                    l.onAdHidden(ad);
                }
            }
        });
        view.addView(close, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
        return view;
    }

    private boolean removeShownView() {
        if (shownView == null) {
            return false;
        }
        if (shownView.getParent() instanceof ViewGroup) {
            ((ViewGroup) shownView.getParent()).removeView(shownView);
        }
        shownView = null;
        onScreen = null;
        return true;
    }
}
