/*
 * Loads an interstitial ad from JSON custom event data and shows it in a separate full-screen
 * activity. loadInterstitialAd builds the renderer and keeps the context, zone type and
 * close-button setting in fields. showInterstitialAd stores the renderer in LocalCache under a
 * fresh key and launches ValvonexFullScreenActivity with that key, the request ID and this
 * instance's own activity key as intent extras. LocalCache is the only state shared with the
 * activity. destroy tears down the renderer and cancels whatever activity object it finds under
 * the instance key, so the expected order of calls is load, show, destroy.
 */
package com.valvonex.sdk.customevent;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.valvonex.sdk.Reason;
import com.valvonex.sdk.ValvonexFullScreenActivity;
import com.valvonex.sdk.ad.AdRenderer;
import com.valvonex.sdk.ad.AdRendererEvent;
import com.valvonex.sdk.ad.AdRendererFactory;
import com.valvonex.sdk.ad.AdRendererListener;
import com.valvonex.sdk.ad.AdType;
import com.valvonex.sdk.ad.ZoneType;
import com.valvonex.sdk.util.LocalCache;
import com.valvonex.sdk.util.Vlog;

import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Custom event that shows an interstitial in ValvonexFullScreenActivity, handing the renderer to
 * that activity through LocalCache.
 */
@SuppressWarnings("unused")
public class ValvonexCustomEventInterstitial implements CustomEventInterstitial {
    private final static String LOG_TAG = "ValvonexCustomEventInterstitial";

    // Ad-specific
    private String requestId = null;                // Valvonex request ID
    /**
     * Built in loadInterstitialAd and handed by reference to the activity through LocalCache in
     * showInterstitialAd. destroy calls destroyRenderer on it even if the activity still holds it.
     */
    private AdRenderer adRenderer = null;           // Creative renderer
    /**
     * Set only by showInterstitialAd, so render and click events raised earlier are dropped.
     */
    private CustomEventShowListener customEventShowListener = null;

    // State-specific
    private Context context = null;   // Inflating/executing context
    /**
     * One random key per instance. It is sent to the activity in the launch intent, and destroy()
     * looks under it for a ValvonexFullScreenActivity to cancel.
     */
    private String fullScreenActivityCacheKey = UUID.randomUUID().toString(); // LocalCache key for ValvonexFullScreenActivity
    /**
     * Read during load and passed to the activity as an intent extra. A missing key means the
     * close button is shown.
     */
    private boolean suppressCloseButton = false;
    /**
     * Kept as a field because showInterstitialAd sends zoneType.name() in the intent. That call
     * needs a load that got past the null check below.
     */
    private ZoneType zoneType = null;

    @SuppressWarnings("UnusedParameters")
    public static ValvonexCustomEventInterstitial getInstance(String data) {
        return new ValvonexCustomEventInterstitial();
    }

    // Instantiate via static getInstance() call
    private ValvonexCustomEventInterstitial () {
    }

    /**
     * Parse failure reports INVALID_AD_CONTENT, and an unknown zone reports INTERNAL_SDK. Both are
     * reported directly, as is a null renderer. Otherwise the outcome comes back through the
     * renderer's LOADED or FAILED_TO_LOAD event.
     */
    @Override
    public void loadInterstitialAd(final Context context, final CustomEventLoadListener customEventLoadListener, String customEventData, Map<String, Object> customEventExtras, String requestToken) {
        // Kept for startActivity in showInterstitialAd and cleared in destroy.
        this.context = context;

        // Grab needed values from passed-in information
        requestId = (String)customEventExtras.get("valvonexRequestId");

        JSONObject customEventDataObj = null;
        try {
            customEventDataObj = new JSONObject(customEventData);
        }
        catch (JSONException e) {
            Vlog.w(LOG_TAG, "Cannot parse custom event data " + customEventData);
            e.printStackTrace();
            customEventLoadListener.onAdFailedToLoad(Reason.INVALID_AD_CONTENT);
            return;
        }

        zoneType = ZoneType.getByValue(customEventDataObj.optString("zoneType"));
        if (zoneType == null) {
            Vlog.w(LOG_TAG, "Cannot load custom event because zone type cannot be determined");
            customEventLoadListener.onAdFailedToLoad(Reason.INTERNAL_SDK);
            return;
        }

        // Listener that relays renderer events to the load and show listeners
        final AdRendererListener adRendererListener = new AdRendererListener() {
            public void onEvent(AdRendererEvent adRendererEvent) {
                Vlog.v(LOG_TAG, "Renderer onEvent() called, with event " + adRendererEvent.getType());
                switch (adRendererEvent.getType()) {
                    case LOADED: {
                        customEventLoadListener.onAdLoaded();
                        break;
                    }
                    case FAILED_TO_LOAD: {
                        customEventLoadListener.onAdFailedToLoad(adRendererEvent.getReason());
                        break;
                    }
                    // No view is inserted here, because the full-screen activity hosts the
                    // renderer's view.
                    case RENDERED: {
                        if (customEventShowListener != null) {
                            customEventShowListener.onAdShown();
                        }
                        break;
                    }
                    case FAILED_TO_RENDER: {
                        if (customEventShowListener != null) {
                            customEventShowListener.onAdFailedToShow(adRendererEvent.getReason());
                        }
                        break;
                    }
                    case CLICKED: {
                        if (customEventShowListener != null) {
                            customEventShowListener.onAdClicked();
                        }
                        break;
                    }
                    case VIDEO_STARTED: {
                        if (customEventShowListener != null) {
                            customEventShowListener.onAdVideoStarted();
                        }
                        break;
                    }
                    case VIDEO_COMPLETED: {
                        if (customEventShowListener != null) {
                            customEventShowListener.onAdVideoCompleted();
                        }
                        break;
                    }
                    case DISMISSED: {
                        if (customEventShowListener != null) {
                            customEventShowListener.onAdDismissed();
                        }
                        break;
                    }
                    default: {
                        // Other events are ignored
                        break;
                    }
                }
            }
        };

        // Create creative renderer for the given ad content

        String creative = customEventDataObj.optString("creative", "");
        float adWidth = (float)customEventDataObj.optDouble("adWidth", 320.0);
        // Missing size keys give a 320 by 320 ad.
        float adHeight = (float)customEventDataObj.optDouble("adHeight", 320.0);
        boolean isOmEnabled = customEventDataObj.optBoolean("isOmEnabled", false);
        String omPartnerName = customEventDataObj.optString("omPartnerName", "");
        String omJsUrl = customEventDataObj.optString("omSdkUrl", "");
        long customJsPassbackTimeout = customEventDataObj.optLong(
                        "customJsPassbackTimeout",
                        0);
        suppressCloseButton = customEventDataObj.optBoolean("suppressCloseButton", false);
        adRenderer = AdRendererFactory.getAdRenderer(
                context,
                requestId,
                zoneType,
                AdType.INTERSTITIAL,
                creative,
                adWidth,
                adHeight,
                isOmEnabled,
                omPartnerName,
                omJsUrl,
                adRendererListener,
                customJsPassbackTimeout);
        if (adRenderer == null) {
            Vlog.w(LOG_TAG, "AdRendererFactory returned null for zone type " + zoneType);
            customEventLoadListener.onAdFailedToLoad(Reason.INVALID_AD_CONTENT);
            return;
        }

        adRenderer.load();
    }

    /**
     * Needs a prior successful load, since context, zoneType and adRenderer are used without null
     * checks.
     */
    @Override
    public void showInterstitialAd(CustomEventShowListener customEventShowListener) {
        this.customEventShowListener = customEventShowListener;

        // Hand the renderer to the full-screen activity through LocalCache
        String rendererCacheKey = UUID.randomUUID().toString();
        LocalCache.put(rendererCacheKey, adRenderer);

        Intent fullScreenIntent = new Intent(context, ValvonexFullScreenActivity.class);
        fullScreenIntent.putExtra("requestId", requestId);
        // The activity receives only keys, not the renderer, and looks the renderer up in
        // LocalCache.
        fullScreenIntent.putExtra("rendererCacheKey", rendererCacheKey);
        fullScreenIntent.putExtra("fullScreenActivityCacheKey", fullScreenActivityCacheKey);
        fullScreenIntent.putExtra("suppressCloseButton", suppressCloseButton);
        fullScreenIntent.putExtra("zoneType", zoneType.name());
        // Starting an activity from a non-Activity context, such as the application context,
        // requires FLAG_ACTIVITY_NEW_TASK on Android.
        if (!(context instanceof Activity)) {
            fullScreenIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(fullScreenIntent);
    }

    /**
     * Runs synchronously on the calling thread. The renderer is destroyed first, then any activity
     * found under the key is cancelled, and then the key is removed from the cache.
     */
    @Override
    public void destroy() {
        Vlog.v(LOG_TAG, "Destroying ValvonexCustomEventInterstitial");
        if (adRenderer != null) {
            adRenderer.destroyRenderer();
            adRenderer = null;
        }

        // Only a ValvonexFullScreenActivity stored under the key is cancelled. Any other value is
        // just removed below.
        if (LocalCache.get(fullScreenActivityCacheKey) != null && LocalCache.get(fullScreenActivityCacheKey) instanceof ValvonexFullScreenActivity) {
            ValvonexFullScreenActivity fullScreenActivity = (ValvonexFullScreenActivity) LocalCache.get(fullScreenActivityCacheKey);
            fullScreenActivity.cancelActivity();
        }
        // The key is removed whether or not an activity was found under it.
        LocalCache.remove(fullScreenActivityCacheKey);
        customEventShowListener = null;
        context = null;
    }
}
