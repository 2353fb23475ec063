/*
 * Loads a digital audio ad from JSON custom event data by building an AdRenderer through
 * AdRendererFactory, then forwards the renderer's events to the caller's listeners. LOADED and
 * FAILED_TO_LOAD go to the load listener passed to loadDigitalAudioAd. Show events go to the
 * listener set later by startDigitalAudioAd, so loading must succeed before start is called. The
 * renderer, the target ViewGroup and the show listener are fields shared by the renderer callbacks
 * and by runnables posted to the main looper, which is where views are added and the teardown in
 * destroy runs.
 */
package com.valvonex.sdk.customevent;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;

import com.valvonex.sdk.Reason;
import com.valvonex.sdk.ad.AdRenderer;
import com.valvonex.sdk.ad.AdRendererEvent;
import com.valvonex.sdk.ad.AdRendererFactory;
import com.valvonex.sdk.ad.AdRendererListener;
import com.valvonex.sdk.ad.AdType;
import com.valvonex.sdk.ad.ZoneType;
import com.valvonex.sdk.util.Vlog;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ValvonexCustomEventDigitalAudio implements CustomEventDigitalAudio {
    private final static String LOG_TAG = "ValvonexCustomEventDigitalAudio";

    // Ad-specific
    private String requestId = null;      // Valvonex request ID
    /**
     * Set by loadDigitalAudioAd. It stays null when the factory returns null, and destroy sets it
     * back to null.
     */
    private AdRenderer adRenderer = null; // Creative renderer

    // Caller-specific
    private ViewGroup adView = null;                                  // The ViewGroup where the Ad View will be inserted
    /**
     * Stays null until startDigitalAudioAd runs, so any show event fired before then is dropped by
     * the null checks in the renderer listener.
     */
    private CustomEventShowListener customEventShowListener = null;   // Listener for Ad lifecycle events

    /**
     * The data string is ignored. Every call returns a new instance, so no ad state is shared
     * between loads.
     */
    @SuppressWarnings("UnusedParameters")
    public static ValvonexCustomEventDigitalAudio getInstance(String data) {
        return new ValvonexCustomEventDigitalAudio();
    }

    // Instantiate via static getInstance() call
    private ValvonexCustomEventDigitalAudio () {
    }

    /**
     * Any failure before the renderer exists is reported straight to the load listener.
     * Unparseable data or an unknown zone type gives INTERNAL_SDK, and a null renderer gives
     * INVALID_AD_CONTENT. Otherwise the result arrives later as the renderer's LOADED or
     * FAILED_TO_LOAD event.
     */
    @Override
    public void loadDigitalAudioAd(final Context context, final CustomEventLoadListener customEventLoadListener, String customEventData, Map<String, Object> customEventExtras, String requestToken) {
        // Grab needed values from passed-in information
        requestId = (String)customEventExtras.get("valvonexRequestId");

        JSONObject customEventDataObj = null;
        try {
            customEventDataObj = new JSONObject(customEventData);
        }
        catch (JSONException e) {
            Vlog.w(LOG_TAG, "Cannot parse custom event data " + customEventData);
            customEventLoadListener.onAdFailedToLoad(Reason.INTERNAL_SDK);
            return;
        }

        // optString never returns null, so getByValue always receives a string. A null result from
        // getByValue ends the load.
        ZoneType zoneType = ZoneType.getByValue(customEventDataObj.optString("zoneType"));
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
                    case RENDERED:
                        // The view is added on the main thread, where Android requires view
                        // changes. The runnable reads the fields when it runs, not when it is
                        // posted. If destroy's runnable has already run, adView is null, so
                        // getView is never called on the cleared renderer.
                        Handler handler = new Handler(Looper.getMainLooper());
                        handler.post(new Runnable() {
                            public void run() {
                                if (adView != null) {
                                    adView.addView(adRenderer.getView());
                                }
                                if (customEventShowListener != null) {
                                    customEventShowListener.onAdShown();
                                }
                            }
                        });
                        break;
                    // Unlike RENDERED, this and the remaining events are forwarded on whatever
                    // thread the renderer uses to deliver them.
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
                    case EXPANDED: {
                        if (customEventShowListener != null) {
                            customEventShowListener.onAdExpanded();
                        }
                        break;
                    }
                    case COLLAPSED: {
                        if (customEventShowListener != null) {
                            customEventShowListener.onAdCollapsed();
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
        // optDouble returns the default when the key is missing or not numeric, so an empty data
        // object yields a 320 by 50 ad. The double is then narrowed to float.
        float adWidth = (float)customEventDataObj.optDouble("adWidth", 320.0);
        float adHeight = (float)customEventDataObj.optDouble("adHeight", 50.0);
        boolean isOmEnabled = customEventDataObj.optBoolean("isOmEnabled", false);
        String omPartnerName = customEventDataObj.optString("omPartnerName", "");
        String omJsUrl = customEventDataObj.optString("omSdkUrl", "");
        // A missing value gives 0. The renderer decides what a zero timeout means.
        long customJsPassbackTimeout = customEventDataObj.optLong("customJsPassbackTimeout", 0);
        adRenderer = AdRendererFactory.getAdRenderer(
                context,
                requestId,
                zoneType,
                AdType.DIGITAL_AUDIO,
                creative,
                adWidth,
                adHeight,
                isOmEnabled,
                omPartnerName,
                omJsUrl,
                adRendererListener,
                customJsPassbackTimeout);
        // A null renderer means the factory cannot handle this zone type and ad type combination.
        if (adRenderer == null) {
            Vlog.w(LOG_TAG, "AdRendererFactory returned null for zone type " + zoneType);
            customEventLoadListener.onAdFailedToLoad(Reason.INVALID_AD_CONTENT);
            return;
        }

        adRenderer.load();
    }

    /**
     * Requires a successful loadDigitalAudioAd, since adRenderer is used without a null check. The
     * view and listener are stored before start() so that a RENDERED event raised during start
     * already finds them.
     */
    @Override
    public void startDigitalAudioAd(ViewGroup viewGroup, CustomEventShowListener customEventShowListener) {
        adView = viewGroup;
        this.customEventShowListener = customEventShowListener;
        adRenderer.start();
    }

    @Override
    public void destroy() {
        Vlog.v(LOG_TAG, "Destroying ValvonexCustomEventDigitalAudio");

        // Teardown is posted to the same main looper as the RENDERED runnable. A view-adding
        // runnable posted earlier therefore runs first, and removeAllViews then clears it.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            public void run() {
                if (adView != null) {
                    adView.removeAllViews();
                    adView = null;
                }
                if (adRenderer != null) {
                    adRenderer.destroyRenderer();
                    adRenderer = null;
                }
                customEventShowListener = null;
            }
        });
    }
}
