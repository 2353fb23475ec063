/*
 * Loads and shows a banner by handing the JSON config data to an ad renderer chosen by zone type.
 * loadBannerAd parses the data, creates the renderer with a listener and starts loading. The
 * listener reports load results to the load listener and later display events to the show
 * listener. showBannerAd must come after a successful load: it stores the target container and
 * listener and starts the renderer, whose RENDERED event moves the renderer's view into that
 * container on the main thread. destroy clears the container, renderer and listener, also on the
 * main thread.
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

/**
 * Renders a Valvonex banner from the JSON data built by CustomEventConfigFactory.
 */
public class ValvonexCustomEventBanner implements CustomEventBanner {

    private static final String LOG_TAG = "ValvonexCustomEventBanner";

    private AdRenderer adRenderer = null;
    private ViewGroup bannerView = null;
    private CustomEventShowListener customEventShowListener = null;
    /**
     * Read from localExtras under valvonexRequestId and passed to the renderer; a missing entry
     * leaves it null.
     */
    private String requestId;

    public static ValvonexCustomEventBanner getInstance(String data) {
        // returns a new instance each time; data is not used here
        return new ValvonexCustomEventBanner();
    }

    private ValvonexCustomEventBanner() {}  // instances are created through getInstance()

    @Override
    public void loadBannerAd(Context context,
                             final CustomEventLoadListener customEventLoadListener,
                             String data,
                             Map<String, Object> localExtras,
                             String requestToken) {

        requestId = (String) localExtras.get("valvonexRequestId");

        JSONObject dataJson = null;
        try {
            dataJson = new JSONObject(data);
        }
        catch (JSONException e) {
            Vlog.w(LOG_TAG, "Cannot parse custom event data " + data);
            customEventLoadListener.onAdFailedToLoad(Reason.INTERNAL_SDK);
            return;
        }

        // The zone type selects the renderer, so without a recognized value loading stops here
        // with INTERNAL_SDK.
        ZoneType zoneType = ZoneType.getByValue(dataJson.optString("zoneType"));
        if (zoneType == null) {
            Vlog.w(LOG_TAG, "Cannot load custom event because zone type cannot be determined");
            customEventLoadListener.onAdFailedToLoad(Reason.INTERNAL_SDK);
            return;
        }

        AdRendererListener adRendererListener = new AdRendererListener() {
            @Override
            public void onEvent(AdRendererEvent event) {

                Vlog.v(LOG_TAG, "Renderer onEvent() called, with event " + event.getType());

                // Load results go to the load listener captured from this call. Display events go
                // through the customEventShowListener field, which stays null until showBannerAd,
                // so display events that arrive before then are dropped.
                switch (event.getType()) {
                    case LOADED:
                        customEventLoadListener.onAdLoaded();
                        break;

                    case FAILED_TO_LOAD:
                        customEventLoadListener.onAdFailedToLoad(event.getReason());
                        break;

                    case RENDERED:
                        // addView must run on the UI thread, so the view transfer and onAdShown
                        // are posted to the main looper instead of running on whatever thread
                        // delivered the event.
                        Handler handler = new Handler(Looper.getMainLooper());
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // transfer renderer's view to app
                                if (bannerView != null) {
                                    bannerView.addView(adRenderer.getView());
                                }

                                if (customEventShowListener != null) {
                                    customEventShowListener.onAdShown();
                                }
                            }
                        });
                        break;

                    case FAILED_TO_RENDER:
                        if (customEventShowListener != null) {
                            customEventShowListener.onAdFailedToShow(event.getReason());
                        }
                        break;

                    case CLICKED:
                        if (customEventShowListener != null) {
                            customEventShowListener.onAdClicked();
                        }
                        break;

                    case EXPANDED:
                        if (customEventShowListener != null) {
                            customEventShowListener.onAdExpanded();
                        }
                        break;

                    case COLLAPSED:
                        if (customEventShowListener != null) {
                            customEventShowListener.onAdCollapsed();
                        }
                        break;

                    case VIDEO_STARTED:
                        if (customEventShowListener != null) {
                            customEventShowListener.onAdVideoStarted();
                        }
                        break;

                    case VIDEO_COMPLETED:
                        if (customEventShowListener != null) {
                            customEventShowListener.onAdVideoCompleted();
                        }
                        break;

                    default:
                        break;

                }
            }
        };

        // Missing keys fall back to the defaults given here; creative becomes an empty string
        // rather than null.
        String creative = dataJson.optString("creative", "");
        // The size defaults to 320 x 50 when absent. The double is narrowed to float.
        float adWidth = (float) dataJson.optDouble("adWidth", 320.0);
        float adHeight = (float) dataJson.optDouble("adHeight", 50.0);
        boolean isOmEnabled = dataJson.optBoolean("isOmEnabled", false);
        String omPartnerName = dataJson.optString("omPartnerName", "");
        String omSdkUrl = dataJson.optString("omSdkUrl", "");
        long customJsPassbackTimeout = dataJson.optLong("customJsPassbackTimeout", 0);

        adRenderer = AdRendererFactory.getAdRenderer(
                context,
                requestId,
                zoneType,
                AdType.BANNER,
                creative,
                adWidth,
                adHeight,
                isOmEnabled,
                omPartnerName,
                omSdkUrl,
                adRendererListener,
                customJsPassbackTimeout
                );

        // A null renderer is reported as INVALID_AD_CONTENT, unlike the parse and zone-type
        // failures above.
        if (adRenderer == null)  {
            Vlog.w(LOG_TAG, "AdRendererFactory returned null for zone type " + zoneType);
            customEventLoadListener.onAdFailedToLoad(Reason.INVALID_AD_CONTENT);
            return;
        }

        adRenderer.load();

        // success and failure callbacks are handled in adRendererListener callback
    }

    @Override
    public void showBannerAd(ViewGroup bannerView, CustomEventShowListener customEventShowListener) {
        // The container and listener are stored before start() so the RENDERED handler and the
        // other events can find them.
        this.bannerView = bannerView;
        this.customEventShowListener = customEventShowListener;
        // adRenderer is set only by a successful loadBannerAd and cleared by destroy, so this call
        // requires a load first and no destroy before it.
        adRenderer.start();
    }

    @Override
    public void destroy() {
        Vlog.v(LOG_TAG, "Destroying ValvonexCustomEventBanner");

        // Cleanup is posted to the main looper, so it runs later on the UI thread, after any
        // RENDERED runnable already queued there. The fields stay set until then.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (bannerView != null) {
                    // Removing all views detaches the renderer's view from the app's container
                    // before the renderer itself is destroyed.
                    bannerView.removeAllViews();
                    bannerView = null;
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
