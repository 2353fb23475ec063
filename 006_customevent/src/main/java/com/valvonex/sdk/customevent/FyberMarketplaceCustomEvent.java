/*
 * Connects the Inneractive ad SDK to the host's banner and interstitial custom-event interfaces.
 * The static initSdk runs only once: it reads an app ID from the first JSON entry of a data list
 * and starts the SDK, and both load methods refuse to work until the SDK's callback reports
 * success. Each instance keeps one ad spot, plus the Activity for interstitials, and a single lock
 * guards them. A load creates a spot with the unit controller for its ad kind, requests an ad and
 * reports the result to the load listener. A show checks that a ready spot of that kind exists and
 * forwards the SDK's display events to the show listener. destroy releases the spot and clears the
 * activity.
 */
package com.valvonex.sdk.customevent;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.ViewGroup;

import com.fyber.inneractive.sdk.external.InneractiveAdManager;
import com.fyber.inneractive.sdk.external.InneractiveAdRequest;
import com.fyber.inneractive.sdk.external.InneractiveAdSpot;
import com.fyber.inneractive.sdk.external.InneractiveAdSpotManager;
import com.fyber.inneractive.sdk.external.InneractiveAdViewEventsListener;
import com.fyber.inneractive.sdk.external.InneractiveAdViewUnitController;
import com.fyber.inneractive.sdk.external.InneractiveErrorCode;
import com.fyber.inneractive.sdk.external.InneractiveFullscreenAdEventsListener;
import com.fyber.inneractive.sdk.external.InneractiveFullscreenUnitController;
import com.fyber.inneractive.sdk.external.InneractiveFullscreenVideoContentController;
import com.fyber.inneractive.sdk.external.InneractiveUnitController;
import com.fyber.inneractive.sdk.external.OnFyberMarketplaceInitializedListener;
import com.valvonex.sdk.Reason;

import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Both interfaces share the one adSpot field, so loading either kind of ad on an instance replaces
 * whatever spot it held before. For example, a banner load followed by an interstitial load leaves
 * only the interstitial spot, and a later showBannerAd then fails its controller-type check.
 */
public class FyberMarketplaceCustomEvent implements CustomEventBanner, CustomEventInterstitial {

    private static final String LOG_TAG = "FyberMktplcCustomEvent";

    private static final String VERSION = "8.2.0";

    /**
     * Returns the fixed VERSION constant and does not depend on any SDK state.
     */
    public static String getVersion() {
        return VERSION;
    }

    /**
     * This flag is set on the first initSdk call before any input is checked. Every later call
     * therefore returns at once, even if the first call found an empty list, hit bad JSON or
     * threw.
     */
    private static AtomicBoolean sdkInitAttempted = new AtomicBoolean(false);
    /**
     * Becomes true only when the initialization callback reports SUCCESSFULLY, and nothing resets
     * it. Both load methods read it and fail at once while it is false.
     */
    private static AtomicBoolean sdkInitCompleted = new AtomicBoolean(false);

    @SuppressWarnings({"UnusedParameters"})
    public static FyberMarketplaceCustomEvent getInstance(String data) {
        return new FyberMarketplaceCustomEvent();
    }

    private FyberMarketplaceCustomEvent() {}

    public static void initSdk(Context context, List<String> dataList) {
        // The list is logged before the try block, so a null dataList throws out of this method
        // instead of being caught and logged.
        Log.v(LOG_TAG, "initSdk() called with dataList=" + dataList.toString());
        try {
            // getAndSet checks and sets the flag in one atomic step. If several threads call at
            // once, only one of them goes on to initialize the SDK.
            if (sdkInitAttempted.getAndSet(true)) {
                Log.d(LOG_TAG, "Will not initialize Fyber Marketplace SDK because it has already been initialized");
                return;
            }

            if (dataList.size() < 1) {
                Log.d(LOG_TAG, "Did not initialize Fyber Marketplace SDK because custom event data list is empty");
                return;
            }

            // Only the first list entry is read and any others are ignored. Malformed JSON throws
            // a JSONException, which the catch below logs; initialization is not retried
            // afterwards because the attempted flag is already set.
            final JSONObject dataJson = new JSONObject(dataList.get(0));
            // optString does not throw when the appId key is missing, so the SDK is still called
            // in that case.
            final String appId = dataJson.optString("appId");

            Log.i(LOG_TAG, "Initializing Fyber Marketplace SDK with app ID " + appId);

            // Initialization finishes asynchronously. Loads requested before the callback arrives
            // fail with CUSTOM_EVENT_ERROR instead of waiting for it.
            InneractiveAdManager.initialize(context, appId, new OnFyberMarketplaceInitializedListener() {
                @Override
                public void onFyberMarketplaceInitialized(FyberInitStatus fyberInitStatus) {
                    Log.i(LOG_TAG, "Fyber Marketplace onFyberMarketplaceInitialized() called with status=" + fyberInitStatus.name());
                    // Any status other than SUCCESSFULLY leaves sdkInitCompleted false for good,
                    // so every later load on any instance fails.
                    if (fyberInitStatus == FyberInitStatus.SUCCESSFULLY) {
                        sdkInitCompleted.set(true);
                    }
                }
            });
        } catch (Exception e) {
            Log.w(LOG_TAG, "Exception initializing Fyber SDK: " + e.toString());
        }
    }

    /**
     * Guards activity and adSpot. The loader's thread and the main-thread runnable in showBannerAd
     * both touch these fields.
     */
    private final Object lock = new Object();
    /**
     * Only loadInterstitialAd sets this field, and only showInterstitialAd reads it. destroy
     * clears it.
     */
    private Activity activity = null;
    private InneractiveAdSpot adSpot = null;

    @Override
    public void loadBannerAd(Context context, final CustomEventLoadListener customEventLoadListener,
                             String data, Map<String, Object> localExtras, String requestToken) {
        Log.v(LOG_TAG, "loadBannerAd() called with data=" + data);
        // A banner requested before SDK initialization has finished is reported as failed right
        // away.
        if (!sdkInitCompleted.get()) {
            Log.i(LOG_TAG, "Cannot load Fyber Marketplace banner because it is still initializing");
            customEventLoadListener.onAdFailedToLoad(Reason.CUSTOM_EVENT_ERROR);
            return;
        }
        try {
            final JSONObject dataJson = new JSONObject(data);
            // The spot ID comes from the adUnitId key of this per-request data. The app ID that
            // initSdk used is a separate value.
            final String spotId = dataJson.optString("adUnitId");

            synchronized (lock) {
                // A spot from an earlier load on this instance is released first.
                if (adSpot != null) {
                    adSpot.destroy();
                }
                adSpot = InneractiveAdSpotManager.get().createSpot();
                // Both SDK outcomes are passed on to the load listener. On failure the SDK's error
                // code is only logged, and every failure becomes CUSTOM_EVENT_ERROR.
                adSpot.setRequestListener(new InneractiveAdSpot.RequestListener() {
                    @Override
                    public void onInneractiveSuccessfulAdRequest(InneractiveAdSpot inneractiveAdSpot) {
                        Log.v(LOG_TAG, "Fyber Marketplace onInneractiveSuccessfulAdRequest() called");
                        customEventLoadListener.onAdLoaded();
                    }

                    @Override
                    public void onInneractiveFailedAdRequest(InneractiveAdSpot inneractiveAdSpot, InneractiveErrorCode inneractiveErrorCode) {
                        Log.v(LOG_TAG, "Fyber Marketplace onInneractiveFailedAdRequest() called: " + inneractiveErrorCode.name());
                        customEventLoadListener.onAdFailedToLoad(Reason.CUSTOM_EVENT_ERROR);
                    }
                });

                // An ad-view controller marks this spot as a banner. showBannerAd later requires
                // the selected controller to be of this type.
                InneractiveAdViewUnitController adViewUnitController = new InneractiveAdViewUnitController();
                adSpot.addUnitController(adViewUnitController);
                // The request is asynchronous: this method returns once it is sent, and the
                // listener above reports the outcome later.
                adSpot.requestAd(new InneractiveAdRequest(spotId));
            }
        } catch (JSONException e) {
            Log.w(LOG_TAG, "Exception loading Fyber Marketplace banner: " + e.toString());
            customEventLoadListener.onAdFailedToLoad(Reason.CUSTOM_EVENT_ERROR);
        }
    }

    @Override
    public void showBannerAd(final ViewGroup bannerView, final CustomEventShowListener customEventShowListener) {
        // Show the banner on the main thread
        Handler mainThreadHandler = new Handler(Looper.getMainLooper());
        // Posting to the main looper means showBannerAd returns before the view is bound. Both the
        // success and the failure of the show are reported later from the main thread.
        mainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    synchronized (lock) {
                        // The show goes ahead only if the spot exists, is ready and has an ad-view
                        // controller selected. This rejects shows after destroy, before a load
                        // succeeds, and after an interstitial load replaced the banner spot.
                        if (adSpot == null
                                || !adSpot.isReady()
                                || adSpot.getSelectedUnitController() == null
                                || !(adSpot.getSelectedUnitController() instanceof InneractiveAdViewUnitController)) {
                            Log.v(LOG_TAG, "Cannot show Fyber Marketplace banner because it has not been loaded");
                            customEventShowListener.onAdFailedToShow(Reason.CUSTOM_EVENT_ERROR);
                            return;
                        }

                        InneractiveAdViewUnitController adViewUnitController = (InneractiveAdViewUnitController) adSpot.getSelectedUnitController();
                        // Impression, click, expand, collapse and error-state events reach the
                        // show listener. Internal-browser, external-app and resize events are only
                        // logged.
                        adViewUnitController.setEventsListener(new InneractiveAdViewEventsListener() {
                            @Override
                            public void onAdImpression(InneractiveAdSpot inneractiveAdSpot) {
                                Log.v(LOG_TAG, "Fyber Marketplace onAdImpression() called");
                                customEventShowListener.onAdShown();
                            }

                            @Override
                            public void onAdClicked(InneractiveAdSpot inneractiveAdSpot) {
                                Log.v(LOG_TAG, "Fyber Marketplace onAdClicked() called");
                                customEventShowListener.onAdClicked();
                            }

                            @Override
                            public void onAdWillCloseInternalBrowser(InneractiveAdSpot inneractiveAdSpot) {
                                Log.v(LOG_TAG, "Fyber Marketplace onAdWillCloseInternalBrowser() called");
                            }

                            @Override
                            public void onAdWillOpenExternalApp(InneractiveAdSpot inneractiveAdSpot) {
                                Log.v(LOG_TAG, "Fyber Marketplace onAdWillOpenExternalApp() called");
                            }

                            @Override
                            public void onAdEnteredErrorState(InneractiveAdSpot inneractiveAdSpot, InneractiveUnitController.AdDisplayError adDisplayError) {
                                Log.v(LOG_TAG, "Fyber Marketplace onAdEnteredErrorState() called: " + adDisplayError.getMessage());
                                customEventShowListener.onAdFailedToShow(Reason.CUSTOM_EVENT_ERROR);
                            }

                            @Override
                            public void onAdExpanded(InneractiveAdSpot inneractiveAdSpot) {
                                Log.v(LOG_TAG, "Fyber Marketplace onAdExpanded() called");
                                customEventShowListener.onAdExpanded();
                            }

                            @Override
                            public void onAdResized(InneractiveAdSpot inneractiveAdSpot) {
                                Log.v(LOG_TAG, "Fyber Marketplace onAdResized() called");
                            }

                            @Override
                            public void onAdCollapsed(InneractiveAdSpot inneractiveAdSpot) {
                                Log.v(LOG_TAG, "Fyber Marketplace onAdCollapsed() called");
                                customEventShowListener.onAdCollapsed();
                            }
                        });

                        // The ad is bound to the container the caller passed in, while the lock is
                        // still held, so destroy cannot release the spot in the middle of binding.
                        adViewUnitController.bindView(bannerView);
                    }
                } catch (Exception e) {
                    Log.w(LOG_TAG, "Exception showing Fyber Marketplace banner: " + e.toString());
                    customEventShowListener.onAdFailedToShow(Reason.CUSTOM_EVENT_ERROR);
                }
            }
        });
    }

    @Override
    public void loadInterstitialAd(Context context, final CustomEventLoadListener customEventLoadListener,
                                   String data, Map<String, Object> localExtras, String requestToken) {
        Log.v(LOG_TAG, "loadInterstitialAd() called with data=" + data);
        if (!sdkInitCompleted.get()) {
            Log.i(LOG_TAG, "Cannot load Fyber Marketplace interstitial because it is still initializing");
            customEventLoadListener.onAdFailedToLoad(Reason.CUSTOM_EVENT_ERROR);
            return;
        }
        try {
            synchronized (lock) {
                // An interstitial is shown from an Activity, so any other context type is rejected
                // before the data is parsed. A null context fails here as well.
                if (context == null || !(context instanceof Activity)) {
                    Log.v(LOG_TAG, "Cannot load Fyber Marketplace interstitial because context is either null or is not an Activity");
                    customEventLoadListener.onAdFailedToLoad(Reason.CUSTOM_EVENT_ERROR);
                    return;
                }
                // The activity is stored before the data is parsed, so it stays set even if
                // parsing then throws.
                activity = (Activity) context;

                final JSONObject dataJson = new JSONObject(data);
                final String spotId = dataJson.optString("adUnitId");

                // A spot from an earlier load on this instance is released first.
                if (adSpot != null) {
                    adSpot.destroy();
                }
                adSpot = InneractiveAdSpotManager.get().createSpot();
                adSpot.setRequestListener(new InneractiveAdSpot.RequestListener() {
                    @Override
                    public void onInneractiveSuccessfulAdRequest(InneractiveAdSpot inneractiveAdSpot) {
                        Log.v(LOG_TAG, "Fyber Marketplace onInneractiveSuccessfulAdRequest() called");
                        customEventLoadListener.onAdLoaded();
                    }

                    @Override
                    public void onInneractiveFailedAdRequest(InneractiveAdSpot inneractiveAdSpot, InneractiveErrorCode inneractiveErrorCode) {
                        Log.v(LOG_TAG, "Fyber Marketplace onInneractiveFailedAdRequest() called: " + inneractiveErrorCode.name());
                        customEventLoadListener.onAdFailedToLoad(Reason.CUSTOM_EVENT_ERROR);
                    }
                });

                // The fullscreen controller gets a video content controller before it is added to
                // the spot. showInterstitialAd looks for this controller type.
                InneractiveFullscreenUnitController fullscreenUnitController = new InneractiveFullscreenUnitController();
                fullscreenUnitController.addContentController(new InneractiveFullscreenVideoContentController());
                adSpot.addUnitController(fullscreenUnitController);
                adSpot.requestAd(new InneractiveAdRequest(spotId));
            }
        } catch (JSONException e) {
            Log.w(LOG_TAG, "Exception loading Fyber Marketplace interstitial: " + e.toString());
            customEventLoadListener.onAdFailedToLoad(Reason.CUSTOM_EVENT_ERROR);
        }
    }

    @Override
    public void showInterstitialAd(final CustomEventShowListener customEventShowListener) {
        try {
            synchronized (lock) {

                // A null activity means that no interstitial load got past the context check, or
                // that destroy has run since.
                if (activity == null
                        || adSpot == null
                        || !adSpot.isReady()
                        || adSpot.getSelectedUnitController() == null
                        || !(adSpot.getSelectedUnitController() instanceof InneractiveFullscreenUnitController)) {
                    Log.v(LOG_TAG, "Cannot show Fyber Marketplace interstitial because it has not been loaded");
                    customEventShowListener.onAdFailedToShow(Reason.CUSTOM_EVENT_ERROR);
                    return;
                }

                InneractiveFullscreenUnitController fullscreenUnitController = (InneractiveFullscreenUnitController) adSpot.getSelectedUnitController();
                // Impression, click, error-state and dismiss events reach the show listener.
                // Internal-browser and external-app events are only logged.
                fullscreenUnitController.setEventsListener(new InneractiveFullscreenAdEventsListener() {
                    @Override
                    public void onAdImpression(InneractiveAdSpot inneractiveAdSpot) {
                        Log.v(LOG_TAG, "Fyber Marketplace onAdImpression() called");
                        customEventShowListener.onAdShown();
                    }

                    @Override
                    public void onAdClicked(InneractiveAdSpot inneractiveAdSpot) {
                        Log.v(LOG_TAG, "Fyber Marketplace onAdClicked() called");
                        customEventShowListener.onAdClicked();
                    }

                    @Override
                    public void onAdWillCloseInternalBrowser(InneractiveAdSpot inneractiveAdSpot) {
                        Log.v(LOG_TAG, "Fyber Marketplace onAdWillCloseInternalBrowser() called");
                    }

                    @Override
                    public void onAdWillOpenExternalApp(InneractiveAdSpot inneractiveAdSpot) {
                        Log.v(LOG_TAG, "Fyber Marketplace onAdWillOpenExternalApp() called");
                    }

                    @Override
                    public void onAdEnteredErrorState(InneractiveAdSpot inneractiveAdSpot, InneractiveUnitController.AdDisplayError adDisplayError) {
                        Log.v(LOG_TAG, "Fyber Marketplace onAdEnteredErrorState() called: " + adDisplayError.getMessage());
                        customEventShowListener.onAdFailedToShow(Reason.CUSTOM_EVENT_ERROR);
                    }

                    @Override
                    public void onAdDismissed(InneractiveAdSpot inneractiveAdSpot) {
                        Log.v(LOG_TAG, "Fyber Marketplace onAdDismissed() called");
                        customEventShowListener.onAdDismissed();
                    }
                });

                // The ad is shown from the Activity saved by the last interstitial load, not from
                // any context passed in at show time.
                fullscreenUnitController.show(activity);
            }
        } catch (Exception e) {
            Log.w(LOG_TAG, "Exception showing Fyber Marketplace interstitial: " + e.toString());
            customEventShowListener.onAdFailedToShow(Reason.CUSTOM_EVENT_ERROR);
        }
    }

    @Override
    public void destroy() {
        Log.v(LOG_TAG, "Destroying Fyber Marketplace custom event");
        synchronized (lock) {
            activity = null;
            if (adSpot != null) {
                try {
                    adSpot.destroy();
                } catch (Exception e) {
                    Log.w(LOG_TAG, "Exception destroying Fyber Marketplace adSpot: " + e);
                }
                // The field is cleared even if the SDK's destroy threw. Later shows then fail
                // their null check instead of reusing the old spot.
                adSpot = null;
            }
        }
    }
}
