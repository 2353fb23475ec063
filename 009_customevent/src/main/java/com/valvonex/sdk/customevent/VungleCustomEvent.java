package com.valvonex.sdk.customevent;

import static com.valvonex.sdk.Reason.CUSTOM_EVENT_ERROR;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.ViewGroup;

import com.valvonex.sdk.ad.AdType;
import com.vungle.warren.AdConfig;
import com.vungle.warren.BannerAdConfig;
import com.vungle.warren.Banners;
import com.vungle.warren.InitCallback;
import com.vungle.warren.LoadAdCallback;
import com.vungle.warren.PlayAdCallback;
import com.vungle.warren.Vungle;
import com.vungle.warren.VungleBanner;
import com.vungle.warren.error.VungleException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 * This is the Vungle Adapter for ValvonexSDK. This adapter supports both Banner and Interstitial Ads.
 */
public class VungleCustomEvent implements CustomEventBanner, CustomEventInterstitial {

    private static final String LOG_TAG = "VungleCustomEvent";
    private static AtomicBoolean sdkInitAttempted = new AtomicBoolean(false);
    /**
     * Set only by onSuccess below. Both load methods refuse to load until it is true, so an init
     * error leaves it false and every later load fails at once.
     */
    private static AtomicBoolean sdkInitCompleted = new AtomicBoolean(false);
    /**
     * Holds one instance per adUnitId, shared by banner and interstitial use of that placement.
     * Entries are never removed. All access is synchronized on the map itself.
     */
    private static Map<String, VungleCustomEvent> instanceMap = new HashMap<>();
    private final String placementId;
    private final BannerAdConfig bannerAdConfig;
    private VungleBanner banner = null;
    private final AtomicBoolean isDestroyed = new AtomicBoolean(false);
    private final Object lock = new Object(); // synchronization lock to serialize calls

    /**
     * Returns the version number of this adapter
     *
     */
    public static String getVersion() {
        return "6.12.1";
    }

    /**
     * Method called to get the Custom Event instance.  Valvonex will reuse the
     * existing instance for a given adUnitId if it already exists
     *
     * @param adType              AdType enum representing the ad type the result of this method will be used
     *                            to load.  In this case, it will either be AdType.BANNER or AdType.INTERSTITIAL
     * @param rawCustomEventData  RTB data json will be in this field.  This contains the ad unit ID needed
     *                            to instantiate the Vungle Custom Event instance.
     *
     * @return  Vungle custom event object initialized with appropriate ad unit ID, or null if the
     *          data could not be parsed
     */
    public static VungleCustomEvent getInstance(AdType adType, String rawCustomEventData) {
        String requestPlacementId = "";
        try {
            JSONObject customEventData = new JSONObject(rawCustomEventData);
            // optString does not throw when adUnitId is absent, so such data still gets an
            // instance instead of null.
            requestPlacementId = customEventData.optString("adUnitId");
        } catch (Exception e) {
            Log.i(LOG_TAG, "Exception getting Vungle custom event instance");
            return null;
        }
        synchronized (instanceMap) {
            if (instanceMap.get(requestPlacementId) == null) {
                instanceMap.put(requestPlacementId, new VungleCustomEvent(requestPlacementId));
            }
            return instanceMap.get(requestPlacementId);
        }
    }

    /**
     * Private constructor.  Use getInstance method to get the instance.
     *
     */
    private VungleCustomEvent(String requestPlacementId) {
        placementId = requestPlacementId;
        bannerAdConfig = new BannerAdConfig();
    }

    /**
     * Initialize the Vungle SDK
     *
     * @param context  Android application context
     * @param dataList Custom event data json strings.  Only the first entry is used; its appId is
     *                 used to initialize the SDK.
     *
     */
    public static void initSdk(final Context context, final List<String> dataList) {

        // getAndSet marks the single init attempt before anything else is checked. An empty list,
        // a parse failure or a failed Vungle.init still uses up that attempt, and later calls
        // return here without retrying.
        if (sdkInitAttempted.getAndSet(true)) {
            Log.d(LOG_TAG, "Vungle SDK initialized.  Will not init again.");
            return;
        }
        // Returning here still counts as the one init attempt, since the flag was already set
        // above.
        if (dataList.size() == 0) {
            Log.i(LOG_TAG, "No Vungle custom event data found.  Skipping Vungle init.");
            return;
        }
        try {
            JSONObject customEventData = new JSONObject(dataList.get(0)); // only the first entry is used
            String appId = customEventData.optString("appId");
            Log.v(LOG_TAG, "Initializing Vungle SDK with app ID " + appId);
            // Passing the application context keeps the SDK from holding a reference to an
            // Activity.
            Vungle.init(appId, context.getApplicationContext(), new InitCallback() {
                @Override
                public void onSuccess() {
                    Log.v(LOG_TAG, "Vungle onSuccess() called");
                    sdkInitCompleted.set(true);
                }

                @Override
                public void onError(VungleException throwable) {
                    Log.v(LOG_TAG, "Vungle onError() called: " + throwable);
                }

                @Override
                public void onAutoCacheAdAvailable(String placementReferenceId) {
                    Log.v(LOG_TAG, "Vungle onAutoCacheAdAvailable() called");
                }
            });
        } catch (Exception e) {
            Log.w(LOG_TAG, "Exception initializing Vungle SDK: " + e.toString());
        }
    }

    /**
     * Load a banner ad
     *
     * @param context                  Android application context.  This adapter does not use this context.
     * @param customEventLoadListener  Valvonex listener that must be called after this method is called.  In
     *                                 the callbacks provided by this listener, the onAdLoaded() method must
     *                                 be called if an ad was loaded successfully.  onAdFailedToLoad() must
     *                                 be called if no ad was loaded successfully.
     * @param serverData               Raw RTB server data json string.  This adapter does not use this.
     * @param localData                Some data about the requesting ad.  This adapter uses the ad
     *                                 request width and height and the load timeout.
     * @param requestToken             This adapter does not use this.
     */
    public void loadBannerAd(Context context,
                             final CustomEventLoadListener customEventLoadListener,
                             String serverData,
                             Map<String, Object> localData,
                             String requestToken) {
        Log.v(LOG_TAG, "Loading Vungle banner with placement ID " + placementId);

        // make sure the initialization was successful
        if (!sdkInitCompleted.get()) {
            Log.i(LOG_TAG, "Cannot load Vungle banner because it is still initializing");
            customEventLoadListener.onAdFailedToLoad(CUSTOM_EVENT_ERROR);
            return;
        }
        // Clears a previous destroy, so an instance that getInstance hands out again can load
        // after destroy() was called.
        isDestroyed.set(false);
        try {
            // Both values must be Doubles. A missing or differently typed value throws, and the
            // catch below reports a failed load.
            float adWidth = ((Double) localData.get("valvonexAdWidth")).floatValue();
            float adHeight = ((Double) localData.get("valvonexAdHeight")).floatValue();

            AdConfig.AdSize preferredAdSize = null;
            // Sizes are matched after rounding. For example, 320.4 x 49.6 rounds to 320 x 50 and
            // picks BANNER, while 320.6 rounds to 321 and falls through to VUNGLE_DEFAULT.
            if ((Math.round(adWidth) == 320) && (Math.round(adHeight) == 50)) {
                preferredAdSize = AdConfig.AdSize.BANNER;
            } else if ((Math.round(adWidth) == 300) && (Math.round(adHeight) == 50)) {
                preferredAdSize = AdConfig.AdSize.BANNER_SHORT;
            } else if ((Math.round(adWidth) == 300) && (Math.round(adHeight) == 250)) {
                preferredAdSize = AdConfig.AdSize.VUNGLE_MREC;
            } else if ((Math.round(adWidth) == 728) && (Math.round(adHeight) == 90)) {
                preferredAdSize = AdConfig.AdSize.BANNER_LEADERBOARD;
            } else {
                preferredAdSize = AdConfig.AdSize.VUNGLE_DEFAULT;
            }

            // This config belongs to the instance and is reused by showBannerAd. The show checks
            // canPlayAd with whatever size the most recent load set.
            bannerAdConfig.setAdSize(preferredAdSize);

            // The value must be a Long. A missing entry throws NullPointerException on unboxing,
            // and a wrong type throws ClassCastException. Both are caught below and reported as a
            // failed load.
            final Long loadCustomEventTimeout = (Long) localData.get("valvonexLoadCustomEventTimeout");
            // The deadline counts from when the load starts, not from when onAdLoad arrives. For
            // example, with a timeout of 5000 ms and a start at time t, polling stops at t+5000,
            // which allows about 20 checks 250 ms apart. If the callback arrives after the
            // deadline, the loop is skipped and the load fails at once.
            final long endLoadAttemptTime = (System.currentTimeMillis() + loadCustomEventTimeout);
            Banners.loadBanner(placementId, bannerAdConfig, new LoadAdCallback() {
                @Override
                public void onAdLoad(String placementReferenceId) {
                    // This loop runs on whatever thread delivers this callback and blocks that
                    // thread with sleeps until the ad is playable, the instance is destroyed, or
                    // the deadline passes.
                    Log.v(LOG_TAG, "Vungle onAdLoad() called");
                    // wait until Banners.canPlayAd returns true before calling onAdLoaded()
                    while (System.currentTimeMillis() < endLoadAttemptTime) {
                        // A destroyed instance leaves the loop with no onAdLoaded or
                        // onAdFailedToLoad call, so the load listener never hears back.
                        if (isDestroyed.get()) {
                            return;
                        }
                        if (Banners.canPlayAd(placementId, bannerAdConfig.getAdSize())) {
                            customEventLoadListener.onAdLoaded();
                            return;
                        }
                        try {
                            // An interrupt only ends this sleep. The loop keeps polling until the
                            // deadline.
                            Thread.sleep(250);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    Log.i(LOG_TAG, "Cannot load Vungle banner because load timed out waiting for Banners.canPlayAd() to return true");
                    customEventLoadListener.onAdFailedToLoad(CUSTOM_EVENT_ERROR);
                }

                @Override
                public void onError(String placementReferenceId, VungleException throwable) {
                    Log.v(LOG_TAG, "Vungle onError() called: " + throwable);
                    customEventLoadListener.onAdFailedToLoad(CUSTOM_EVENT_ERROR);
                }
            });
        } catch (Exception e) {
            Log.i(LOG_TAG, "Exception loading Vungle banner: " + e);
            customEventLoadListener.onAdFailedToLoad(CUSTOM_EVENT_ERROR);
        }
    }


    /**
     * Show a banner ad
     *
     * @param valvonexBannerView         Valvonex SDK will pass this view in the call to this method to show
     *                                 the ad.  The onAdShown() method must be called when this ad is
     *                                 shown.  If this view has more than 0 children, the ad show has
     *                                 failed and onAdFailedToShow() must be called.
     * @param customEventShowListener  Valvonex listener that must be called after this method is called.  In
     *                                 the callbacks provided by this listener, the onAdShown() method must
     *                                 be called if an ad was successfully shown.  onAdFailedToShow() must
     *                                 be called if no ad was shown successfully.
     */
    public void showBannerAd(final ViewGroup valvonexBannerView, final CustomEventShowListener customEventShowListener) {
        Log.v(LOG_TAG, "Showing Vungle banner with placement ID " + placementId);
        // View work is posted to the main thread. The destroyed flag is read when the runnable
        // runs, so a destroy() between the post and the run drops the show without any listener
        // call.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (isDestroyed.get()) {
                    return;
                }
                try {
                    if (bannerAdConfig == null) {
                        Log.i(LOG_TAG, "Cannot show Vungle banner because bannerAdConfig is null");
                        customEventShowListener.onAdFailedToShow(CUSTOM_EVENT_ERROR);
                        return;
                    }
                    // A container can hold only one banner. Any existing child makes the show
                    // fail, and nothing is removed from the container.
                    if (valvonexBannerView.getChildCount() > 0) {
                        Log.i(LOG_TAG, "Cannot show Vungle banner because valvonexBannerView already has a child");
                        customEventShowListener.onAdFailedToShow(CUSTOM_EVENT_ERROR);
                        return;
                    }
                    // make sure a banner is ready to play
                    if (!Banners.canPlayAd(placementId, bannerAdConfig.getAdSize())) {
                        Log.i(LOG_TAG, "Cannot show Vungle banner because Banners.canPlayAd() returned false");
                        customEventShowListener.onAdFailedToShow(CUSTOM_EVENT_ERROR);
                        return;
                    }

                    // acquire lock to serialize VungleBanner handling
                    synchronized (lock) {
                        // The banner field is assigned and added to the view under the same lock
                        // that destroy's cleanup takes. Cleanup therefore sees either no banner or
                        // one that is already attached.
                        banner = Banners.getBanner(placementId, bannerAdConfig, new PlayAdCallback() {
                            @Override
                            public void creativeId(String creativeId) {
                                Log.v(LOG_TAG, "Vungle creativeId() called");
                            }

                            @Override
                            public void onAdStart(String placementReferenceId) {
                                Log.v(LOG_TAG, "Vungle onAdStart() called");
                                // The show is reported when playback starts, not when the banner
                                // is added to the view.
                                customEventShowListener.onAdShown();
                            }

                            @Override
                            public void onAdEnd(String placementReferenceId, boolean completed, boolean isCTAClicked) {
                                Log.v(LOG_TAG, "Vungle onAdEnd() called with placementReferenceId="
                                        + placementReferenceId + ", completed=" + completed
                                        + ", isCTAClicked=" + isCTAClicked);
                            }

                            @Override
                            public void onAdEnd(String placementReferenceId) {
                                // For banners, the end of the ad does not report a dismissal. The
                                // listener only hears about the show, clicks and errors.
                                Log.v(LOG_TAG, "Vungle onAdEnd() called");

                            }

                            @Override
                            public void onAdClick(String placementReferenceId) {
                                Log.v(LOG_TAG, "Vungle onAdClick() called");
                                customEventShowListener.onAdClicked();
                            }

                            @Override
                            public void onAdRewarded(String placementReferenceId) {
                                Log.v(LOG_TAG, "Vungle onAdRewarded() called");

                            }

                            @Override
                            public void onAdLeftApplication(String placementReferenceId) {
                                Log.v(LOG_TAG, "Vungle onAdLeftApplication() called");
                            }

                            @Override
                            public void onError(String placementReferenceId, VungleException throwable) {
                                Log.v(LOG_TAG, "Vungle onError() called: " + throwable);
                                // This error can also arrive after addView has already run.
                                customEventShowListener.onAdFailedToShow(CUSTOM_EVENT_ERROR);

                            }

                            @Override
                            public void onAdViewed(String placementReferenceId) {
                                Log.v(LOG_TAG, "Vungle onAdViewed() called");
                            }
                        });
                        valvonexBannerView.addView(banner);
                    }
                } catch (Exception e) {
                    Log.i(LOG_TAG, "Exception showing Vungle banner: " + e);
                    customEventShowListener.onAdFailedToShow(CUSTOM_EVENT_ERROR);
                }
            }
        });
    }

    /**
     * Load an interstitial ad
     *
     * @param context                  Android application context.  This adapter does not use this context.
     * @param customEventLoadListener  Valvonex listener that must be called after this method is called.  In
     *                                 the callbacks provided by this listener, the onAdLoaded() method must
     *                                 be called if an ad was loaded successfully.  onAdFailedToLoad() must
     *                                 be called if no ad was loaded successfully.
     * @param serverData               Raw RTB server data json string.  This adapter does not use this.
     * @param localData                Some data about the requesting ad.  This adapter uses the load
     *                                 timeout.
     * @param requestToken             This adapter does not use this.
     */
    public void loadInterstitialAd(Context context,
                                   final CustomEventLoadListener customEventLoadListener,
                                   String serverData,
                                   Map<String, Object> localData,
                                   String requestToken) {
        Log.v(LOG_TAG, "Loading Vungle interstitial with placement ID " + placementId);

        // make sure the initialization was successful
        if (!sdkInitCompleted.get()) {
            Log.i(LOG_TAG, "Cannot load Vungle interstitial because it is still initializing");
            customEventLoadListener.onAdFailedToLoad(CUSTOM_EVENT_ERROR);
            return;
        }
        isDestroyed.set(false);
        try {
            AdConfig vungleAdConfig = new AdConfig();
            // Lets the interstitial follow the device orientation.
            vungleAdConfig.setAdOrientation(AdConfig.AUTO_ROTATE);

            final Long loadCustomEventTimeout = (Long) localData.get("valvonexLoadCustomEventTimeout");
            // The timing follows the banner load: the deadline is set before the request, and the
            // callback's loop polls every 250 ms until that point.
            final long endLoadAttemptTime = (System.currentTimeMillis() + loadCustomEventTimeout);
            Vungle.loadAd(placementId, vungleAdConfig, new LoadAdCallback() {
                @Override
                public void onAdLoad(String placementReferenceId) {
                    Log.v(LOG_TAG, "Vungle onAdLoad() called");
                    // wait until Vungle.canPlayAd returns true before calling onAdLoaded()
                    while (System.currentTimeMillis() < endLoadAttemptTime) {
                        // As with the banner, a destroy during the wait ends the load with no
                        // listener call.
                        if (isDestroyed.get()) {
                            return;
                        }
                        if (Vungle.canPlayAd(placementId)) {
                            customEventLoadListener.onAdLoaded();
                            return;
                        }
                        try {
                            Thread.sleep(250);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    Log.i(LOG_TAG, "Cannot load Vungle interstitial because load timed out waiting for Vungle.canPlayAd() to return true");
                    // This is reached when the deadline passes, including when it has already
                    // passed before onAdLoad arrives.
                    customEventLoadListener.onAdFailedToLoad(CUSTOM_EVENT_ERROR);
                }

                @Override
                public void onError(String placementReferenceId, VungleException throwable) {
                    Log.v(LOG_TAG, "Vungle onError() called: " + throwable);
                    customEventLoadListener.onAdFailedToLoad(CUSTOM_EVENT_ERROR);
                }
            });
        } catch (Exception e) {
            Log.i(LOG_TAG, "Exception loading Vungle interstitial: " + e);
            customEventLoadListener.onAdFailedToLoad(CUSTOM_EVENT_ERROR);
        }
    }

    /**
     * Show an interstitial ad
     *
     * @param customEventShowListener  Valvonex listener that must be called after this method is called.  In
     *                                 the callbacks provided by this listener, the onAdShown() method must
     *                                 be called if an ad was successfully shown.  onAdFailedToShow() must
     *                                 be called if no ad was shown successfully.
     */
    public void showInterstitialAd(final CustomEventShowListener customEventShowListener) {
        Log.v(LOG_TAG, "Showing Vungle interstitial with placement ID " + placementId);
        // Unlike the banner, the interstitial show runs on the calling thread with no post. A
        // destroyed instance returns here with no listener call.
        if (isDestroyed.get()) {
            return;
        }
        try {
            // make sure an ad is ready to play
            if (!Vungle.canPlayAd(placementId)) {
                Log.i(LOG_TAG, "Cannot show Vungle interstitial because Vungle.canPlayAd() returned false");
                customEventShowListener.onAdFailedToShow(CUSTOM_EVENT_ERROR);
                return;
            }
            Vungle.playAd(placementId, null, new PlayAdCallback() {
                @Override
                public void creativeId(String creativeId) {
                    Log.v(LOG_TAG, "Vungle creativeId() called");
                }

                @Override
                public void onAdStart(String placementReferenceId) {
                    Log.v(LOG_TAG, "Vungle onAdStart() called");
                    customEventShowListener.onAdShown();
                }

                @Override
                public void onAdEnd(String placementReferenceId, boolean completed, boolean isCTAClicked) {
                    Log.v(LOG_TAG, "Vungle onAdEnd() called with placementReferenceId="
                            + placementReferenceId + ", completed=" + completed
                            + ", isCTAClicked=" + isCTAClicked);
                }

                @Override
                public void onAdEnd(String placementReferenceId) {
                    Log.v(LOG_TAG, "Vungle onAdEnd() called");
                    // Only the single-argument onAdEnd reports a dismissal. The three-argument
                    // variant above only logs.
                    customEventShowListener.onAdDismissed();
                }

                @Override
                public void onAdClick(String placementReferenceId) {
                    Log.v(LOG_TAG, "Vungle onAdClick() called");
                    customEventShowListener.onAdClicked();

                }

                @Override
                public void onAdRewarded(String placementReferenceId) {
                    Log.v(LOG_TAG, "Vungle onAdRewarded() called");

                }

                @Override
                public void onAdLeftApplication(String placementReferenceId) {
                    Log.v(LOG_TAG, "Vungle onAdLeftApplication() called");
                }

                @Override
                public void onError(String placementReferenceId, VungleException throwable) {
                    Log.v(LOG_TAG, "Vungle onError() called: " + throwable);
                    customEventShowListener.onAdFailedToShow(CUSTOM_EVENT_ERROR);
                }

                @Override
                public void onAdViewed(String placementReferenceId) {
                    Log.v(LOG_TAG, "Vungle onAdViewed() called");
                }
            });
        } catch (Exception e) {
            Log.i(LOG_TAG, "Exception showing Vungle interstitial: " + e);
            customEventShowListener.onAdFailedToShow(CUSTOM_EVENT_ERROR);
        }
    }

    /**
     * Called to indicate that this instance is no longer relevant.
     *
     * Marks this instance as destroyed, which stops pending loads and shows, and releases the
     * banner on the main thread.
     */
    public void destroy() {
        // The flag is set on the calling thread right away, so a load's polling loop stops at its
        // next check, at most 250 ms later, without calling either listener method. Banner release
        // is posted to the main looper, so it runs after any show that was posted earlier. That
        // show then sees the flag and returns.
        isDestroyed.set(true);
        // acquire lock so there is no other VungleBanner being handled during cleanup
        new Handler(Looper.getMainLooper()).post(new Runnable() {

            @Override
            public void run() {
                // Holding the lock keeps a show that is running from setting the banner field
                // while it is being destroyed and cleared.
                synchronized (lock) {
                    if (banner != null) {
                        banner.destroyAd();
                        banner = null;
                    }
                }
            }
        });
    }
}
