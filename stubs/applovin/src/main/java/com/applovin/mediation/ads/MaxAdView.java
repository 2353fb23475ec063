/*
 * Stand-in for the AppLovin SDK (AppLovin MAX), which the build takes from no registry.
 * A banner / MREC view: loadAd() loads with a non-empty ad unit id (onAdLoaded, then
 * onAdDisplayed) and fails with an empty or null one (onAdLoadFailed). Once loaded it shows a
 * solid panel naming the network and ad unit; a click on the view reports onAdClicked and opens
 * nothing. Callbacks come on the main thread. It never refreshes by itself.
 */
package com.applovin.mediation.ads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdViewAdListener;

import java.util.HashMap;
import java.util.Map;

public class MaxAdView extends FrameLayout {
    private static final String LOG_TAG = "AppLovinStandIn";

    private final String adUnitId;
    private final MaxAdFormat adFormat;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Map<String, Object> localExtraParameters = new HashMap<>();
    private final TextView content;
    private volatile MaxAdViewAdListener listener;
    private volatile boolean destroyed;
    private MaxAd loadedAd;

    public MaxAdView(String adUnitId, MaxAdFormat adFormat, Context context) {
        super(context);
        this.adUnitId = adUnitId;
        this.adFormat = adFormat;
        content = new TextView(context);
        content.setBackgroundColor(Color.rgb(0, 96, 200));
        content.setTextColor(Color.WHITE);
        content.setGravity(Gravity.CENTER);
        content.setVisibility(View.INVISIBLE);
        addView(content, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                MaxAdViewAdListener l = listener;
                if (loadedAd != null && !destroyed && l != null) {
                    Log.i(LOG_TAG, "banner clicked: " + loadedAd);
                    l.onAdClicked(loadedAd);
                }
            }
        });
    }

    /**
     * Extras are only logged at load here; the AppLovin SDK passes them on to network adapters.
     */
    public void setLocalExtraParameter(String key, Object value) {
        localExtraParameters.put(key, value);
    }

    public void setListener(MaxAdViewAdListener listener) {
        this.listener = listener;
    }

    /**
     * Only logs here; in the AppLovin SDK this stops the view's automatic refresh.
     */
    public void stopAutoRefresh() {
        Log.i(LOG_TAG, "banner auto refresh stopped: " + adUnitId);
    }

    /**
     * No ad is fetched: the posted task decides from adUnitId alone, unlike the AppLovin SDK,
     * which loads over the network.
     */
    public void loadAd() {
        Log.i(LOG_TAG, "banner load: ad unit " + adUnitId + ", " + adFormat + ", local extras " + localExtraParameters);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                MaxAdViewAdListener l = listener;
                if (destroyed) {
                    return;
                }
                if (TextUtils.isEmpty(adUnitId)) {
                    Log.i(LOG_TAG, "banner load failed: no ad unit id");
                    if (l != null) {
                        l.onAdLoadFailed(adUnitId, new StandInError("No ad unit id"));
                    }
                    return;
                }
                loadedAd = new StandInAd(adUnitId, String.valueOf(adFormat));
                content.setText("AppLovin MAX " + adFormat + "\n" + adUnitId);
                content.setVisibility(View.VISIBLE);
                Log.i(LOG_TAG, "banner loaded: " + loadedAd);
                if (l != null) {
                    l.onAdLoaded(loadedAd);
                    l.onAdDisplayed(loadedAd);
                }
            }
        });
    }

    /**
     * Only sets flags, leaving the panel shown and making a pending load do nothing; the AppLovin
     * SDK's destroy also releases the ad.
     */
    public void destroy() {
        destroyed = true;
        listener = null;
        Log.i(LOG_TAG, "banner destroyed: " + adUnitId);
    }
}
