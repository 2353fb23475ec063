/*
 * Adapts Smaato banner and interstitial ads to the Valvonex custom event interfaces, with one
 * instance serving a single placement. initSdk starts the Smaato SDK once per process from the
 * first init entry. For banners, loadBannerAd only parses the data, picks a size and builds the
 * BannerView, then reports success at once; the Smaato request is made in showBannerAd, and its
 * callbacks put the view into the host container and report show events. For interstitials,
 * loadInterstitialAd requests the ad and reports success only when Smaato delivers it, and
 * showInterstitialAd shows it on the Activity kept from loading. Most shared fields are written
 * under lock, and destroy clears them and posts removal of the banner view to the main thread.
 */
package com.valvonex.sdk.customevent;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import com.smaato.sdk.banner.ad.AutoReloadInterval;
import com.smaato.sdk.banner.ad.BannerAdSize;
import com.smaato.sdk.banner.widget.BannerError;
import com.smaato.sdk.banner.widget.BannerView;
import com.smaato.sdk.core.Config;
import com.smaato.sdk.core.SmaatoSdk;
import com.smaato.sdk.core.log.LogLevel;
import com.smaato.sdk.interstitial.EventListener;
import com.smaato.sdk.interstitial.Interstitial;
import com.smaato.sdk.interstitial.InterstitialAd;
import com.smaato.sdk.interstitial.InterstitialError;
import com.smaato.sdk.interstitial.InterstitialRequestError;
import com.valvonex.sdk.Reason;

import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 * Custom event for loading and showing Smaato Ads.
 *
 * SDK init parameters in the custom event data:
 *
 * Smaato app ID
 *   appId: "YOUR_SMAATO_APP_ID"
 *
 * Banner parameters in the custom event data:
 *
 * Smaato ad space ID
 *   adUnitId: "YOUR_SMAATO_AD_SPACE_ID"
 *
 * Interstitial parameters in the custom event data:
 *
 * Smaato ad space ID
 *   adUnitId: "YOUR_SMAATO_AD_SPACE_ID"
 *
 * Example custom event data with SDK init and banner parameters:
 * {
 *   "VALVONEX_SDK_INIT": [
 *          {
 *              "appId": "YOUR_SMAATO_APP_ID"
 *          }
 *      ],
 *   "BANNER_PLACEMENT_ID_0": [
 *      {
 *          "adUnitId": "YOUR_SMAATO_AD_SPACE_ID"
 *      }
 *   ]
 * }
 *
 * Example custom event data with SDK init and interstitial parameters:
 * {
 *   "VALVONEX_SDK_INIT": [
 *          {
 *              "appId": "YOUR_SMAATO_APP_ID"
 *         }
 *       ],
 *   "INTERSTITIAL_PLACEMENT_ID_0": [
 *      {
 *          "adUnitId": "YOUR_SMAATO_AD_SPACE_ID"
 *      }
 *   ]
 * }
 */
@SuppressWarnings("unused")
public class SmaatoCustomEvent implements CustomEventBanner, CustomEventInterstitial {
    private static final String LOG_TAG = "SmaatoCustomEvent";

    // Return the version of this custom event
    public static String getVersion() {
        return "21.8.5";
    }

    /**
     * data is not used; every call returns a new, independent instance.
     */
    public static SmaatoCustomEvent getInstance(String data) {
        return new SmaatoCustomEvent();
    }

    /**
     * Protected, so instances come only from getInstance or from subclasses.
     */
    protected SmaatoCustomEvent() {}

    /**
     * Process-wide flag, set before the parameters are checked, so a call with no entries or a
     * failed init still uses up the single attempt and later calls return at once.
     */
    private static final AtomicBoolean sdkInitAttempted = new AtomicBoolean(false);

    // Perform the necessary initialization of the Smaato SDK (only attempted once)
    public static void initSdk(Context context, List<String> sdkInitParams) {
        // getAndSet reads and sets in one atomic step, so when calls race only the first one gets
        // past this check.
        if (sdkInitAttempted.getAndSet(true)) {
            Log.d(LOG_TAG, "Will not initialize Smaato SDK because it has already been initialized");
            return;
        }

        // The list must not be null: a null list throws here, outside the try, and the exception
        // reaches the caller.
        if (sdkInitParams.size() < 1) {
            Log.i(LOG_TAG, "No Smaato custom event data found.  Skipping Smaato init.");
            return;
        }

        try {
            // Only the first init entry is used; any further entries are ignored.
            JSONObject sdkInitJson = new JSONObject(sdkInitParams.get(0));
            String publisherId = sdkInitJson.optString("appId");

            Log.v(LOG_TAG, "Initializing Smaato SDK with publisher ID " + publisherId);

            // Init the SDK here
            Config config = Config.builder().setLogLevel(LogLevel.DEBUG).build();
            // The application context must be an Application; if it is not, the cast throws and
            // the catch below only logs it, with debug logging and GPS settings left unapplied.
            SmaatoSdk.init((Application)context.getApplicationContext(), config, publisherId);
            SmaatoSdk.setGPSEnabled(true);
        }
        catch (Exception e) {
            // Failures are only logged, and because the flag is already set, init is not tried
            // again.
            Log.w(LOG_TAG, "Exception initializing Smaato SDK: " + e.toString());
        }
    }

    /**
     * Kept by loadInterstitialAd for use in showInterstitialAd, and cleared by destroy.
     */
    private Activity activity = null;

    // Banner
    private BannerView banner = null;
    /**
     * Read from the banner data at load time and sent with the request in showBannerAd.
     */
    private String bannerAdSpaceId = null;
    private BannerView.EventListener bannerEventListener = null;
    /**
     * A single field shared by the banner and interstitial paths; each show call overwrites it,
     * and callbacks from either ad type report to whichever listener was stored last.
     */
    private CustomEventShowListener customEventShowListener = null;
    private ViewGroup valvonexBannerView = null;
    /**
     * Makes onAdShown fire at most once for this instance's banner; it is never reset, not even by
     * destroy.
     */
    private final AtomicBoolean bannerShown = new AtomicBoolean(false);

    // Interstitial
    private InterstitialAd interstitial = null;
    private EventListener interstitialEventListener = null;

    /**
     * Guards the fields that the load, show, destroy and interstitial callback paths write.
     */
    private final Object lock = new Object();

    /**
     * Kept when the extras match none of the four sizes below; being a field, a size picked by an
     * earlier load stays in place if a later load matches nothing.
     */
    private BannerAdSize bannerAdSize = BannerAdSize.XX_LARGE_320x50;  // Default for mobile

    @Override
    public void loadBannerAd(Context context, CustomEventLoadListener customEventLoadListener, String customEventBannerDataJson, Map<String, Object> localExtras, String requestToken) {
        JSONObject bannerJson = null;

        // Pick the banner ad size from the Valvonex ad width and height in the extras
        try {
            bannerJson = new JSONObject(customEventBannerDataJson);
            // Both extras must be Doubles; a missing key throws a NullPointerException and another
            // type throws a ClassCastException, and the catch below turns either into a failed
            // load.
            float valvonexBannerWidth = ((Double) localExtras.get("valvonexAdWidth")).floatValue();
            float valvonexBannerHeight = ((Double) localExtras.get("valvonexAdHeight")).floatValue();

            // Rounding accepts fractional sizes: for example 319.6 by 50.4 rounds to 320 by 50 and
            // selects the 320x50 size.
            if (Math.round(valvonexBannerWidth) == 320 && Math.round(valvonexBannerHeight) == 50) {
                bannerAdSize = BannerAdSize.XX_LARGE_320x50;
            }
            else if (Math.round(valvonexBannerWidth) == 728 && Math.round(valvonexBannerHeight) == 90) {
                bannerAdSize = BannerAdSize.LEADERBOARD_728x90;
            }
            else if (Math.round(valvonexBannerWidth) == 300 && Math.round(valvonexBannerHeight) == 250) {
                bannerAdSize = BannerAdSize.MEDIUM_RECTANGLE_300x250;
            }
            else if (Math.round(valvonexBannerWidth) == 120 && Math.round(valvonexBannerHeight) == 600) {
                bannerAdSize = BannerAdSize.SKYSCRAPER_120x600;
            }

            synchronized (lock) {
                // Extract necessary parameters from <customEventDataJson> here and keep references to them
                bannerAdSpaceId = bannerJson.optString("adUnitId");

                // These callbacks read valvonexBannerView and customEventShowListener without
                // taking the lock.
                bannerEventListener = new BannerView.EventListener() {
                    @Override
                    public void onAdLoaded(@NonNull BannerView bannerView) {
                        Log.v(LOG_TAG, "Smaato onAdLoaded() called");

                        // Add the banner to the valvonex banner view unless it already holds a view

                        if (valvonexBannerView != null) {
                            // A container that already holds a child is left unchanged; the show
                            // is still reported below, even though the banner was not added.
                            if (valvonexBannerView.getChildCount() == 0) {
                                valvonexBannerView.addView(banner);
                            }
                            else {
                                Log.i(LOG_TAG, "Smaato banner not added to valvonexBannerView because valvonexBannerView already has a child view");
                            }

                            // The show is reported once, here or from onAdImpression, whichever
                            // comes first.
                            if (customEventShowListener != null && !bannerShown.getAndSet(true)) {
                                customEventShowListener.onAdShown();
                            }
                        }
                        else if (customEventShowListener != null) {
                            // With no host container to place the banner in, the ad is reported as
                            // failed to show.
                            Log.w(LOG_TAG, "Cannot show Smaato banner because banner view is null");
                            customEventShowListener.onAdFailedToShow(Reason.INVALID_STATE);
                        }
                    }

                    @Override
                    public void onAdFailedToLoad(@NonNull BannerView bannerView, @NonNull BannerError bannerError) {
                        Log.v(LOG_TAG, "Smaato onAdFailedToLoad() called: " + bannerError.toString());
                        // The banner ad is requested in showBannerAd, so its failure is a failed show.
                        if (customEventShowListener != null) {
                            customEventShowListener.onAdFailedToShow(Reason.CUSTOM_EVENT_ERROR);
                        }
                    }

                    @Override
                    public void onAdImpression(@NonNull BannerView bannerView) {
                        Log.v(LOG_TAG, "Smaato onAdImpression() called");
                        if (customEventShowListener != null && !bannerShown.getAndSet(true)) {
                            customEventShowListener.onAdShown();
                        }
                    }

                    @Override
                    public void onAdClicked(@NonNull BannerView bannerView) {
                        Log.v(LOG_TAG, "Smaato onAdClicked() called");
                        if (customEventShowListener != null) {
                            customEventShowListener.onAdClicked();
                        }
                    }

                    @Override
                    public void onAdTTLExpired(@NonNull BannerView bannerView) {
                        Log.v(LOG_TAG, "Smaato onAdTTLExpired() called");
                        // Reported as a failed show whether or not the banner has already been
                        // reported as shown.
                        if (customEventShowListener != null)
                            customEventShowListener.onAdFailedToShow(Reason.CUSTOM_EVENT_ERROR);
                    }

                };

                // Built with the context passed to this load, so the view belongs to that context.
                banner = new BannerView(context);
                banner.setEventListener(bannerEventListener);
                // Auto reload is turned off, so a new banner ad comes only from a loadAd call made
                // in showBannerAd.
                banner.setAutoReloadInterval(AutoReloadInterval.DISABLED);
            }

            // The banner ad itself is requested in showBannerAd()
            customEventLoadListener.onAdLoaded();
        }
        catch (Exception e) {
            // Any failure here, including bad JSON, missing extras or view creation, is reported
            // as a failed load.
            Log.w(LOG_TAG, "Exception loading Smaato banner: " + e.toString());
            customEventLoadListener.onAdFailedToLoad(Reason.CUSTOM_EVENT_ERROR);
        }
    }

    @Override
    public void showBannerAd(ViewGroup valvonexBannerView, CustomEventShowListener customEventShowListener) {
        synchronized (lock) {
            // Both are stored before the request is made, so the banner callbacks that loadAd
            // triggers can find the container and the listener.
            this.valvonexBannerView = valvonexBannerView;
            this.customEventShowListener = customEventShowListener;

            if (banner == null) {
                Log.w(LOG_TAG, "Cannot show Smaato banner because banner is null");
                // banner is null when loadBannerAd failed or was never called, or after destroy.
                customEventShowListener.onAdFailedToShow(Reason.CUSTOM_EVENT_ERROR);
                return;
            }

            try {
                // Uses the ad space ID and size from the latest loadBannerAd call; the outcome
                // comes back through bannerEventListener.
                banner.loadAd(bannerAdSpaceId, bannerAdSize);  // Will invoke onAdLoaded() if successful
            }
            catch (Exception e) {
                Log.i(LOG_TAG, "Exception showing Smaato banner: " + e);
                customEventShowListener.onAdFailedToShow(Reason.CUSTOM_EVENT_ERROR);
            }
        }
    }

    @Override
    public void loadInterstitialAd(Context context, CustomEventLoadListener customEventLoadListener, String customEventDataJson, Map<String, Object> localExtras, String requestToken) {

        // Interstitials require an Activity context
        if (!(context instanceof Activity)) {
            // For example, an application context fails here, before any JSON is parsed or state
            // is stored.
            Log.w(LOG_TAG, "Cannot load Smaato interstitial because context is not an Activity");
            customEventLoadListener.onAdFailedToLoad(Reason.CUSTOM_EVENT_ERROR);
            return;
        }

        synchronized (lock) {
            activity = (Activity)context;
        }

        // Extract necessary parameters from <customEventDataJson> here and keep references to them
        try {
            JSONObject interstitialJson = new JSONObject(customEventDataJson);
            String interstitialAdSpaceId = interstitialJson.optString("adUnitId");

            // The listener captures customEventLoadListener, so later load callbacks report to the
            // caller of this load.
            interstitialEventListener = new EventListener() {
                @Override
                public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                    Log.v(LOG_TAG, "Smaato onAdLoaded() called");
                    // The ad is stored so showInterstitialAd can find it, and only then is the
                    // load reported as successful, unlike the banner path, which reports at once.
                    interstitial = interstitialAd;
                    customEventLoadListener.onAdLoaded();
                }

                @Override
                public void onAdFailedToLoad(@NonNull InterstitialRequestError interstitialRequestError) {
                    Log.v(LOG_TAG, "Smaato onAdFailedToLoad() called: " + interstitialRequestError.getInterstitialError().toString());
                    customEventLoadListener.onAdFailedToLoad(Reason.CUSTOM_EVENT_ERROR);
                }

                @Override
                public void onAdError(@NonNull InterstitialAd interstitialAd, @NonNull InterstitialError interstitialError) {
                    Log.v(LOG_TAG, "Smaato onAdError() called: " + interstitialError.toString());

                    // Errors raised after show are reported as failed shows; nothing is reported
                    // if show has not been called yet.
                    synchronized (lock)
                    {
                        if (customEventShowListener != null) {
                            customEventShowListener.onAdFailedToShow(Reason.CUSTOM_EVENT_ERROR);
                        }
                    }
                }

                @Override
                public void onAdOpened(@NonNull InterstitialAd interstitialAd) {
                    Log.v(LOG_TAG, "Smaato onAdOpened() called");

                    synchronized (lock)
                    {
                        if (customEventShowListener != null) {
                            customEventShowListener.onAdShown();
                        }
                    }
                }

                @Override
                public void onAdClosed(@NonNull InterstitialAd interstitialAd) {
                    Log.v(LOG_TAG, "Smaato onAdClosed() called");

                    synchronized (lock)
                    {
                        if (customEventShowListener != null) {
                            customEventShowListener.onAdDismissed();
                        }
                    }
                }

                @Override
                public void onAdClicked(@NonNull InterstitialAd interstitialAd) {
                    Log.v(LOG_TAG, "Smaato onAdClicked() called");

                    synchronized (lock) {
                        if (customEventShowListener != null) {
                            customEventShowListener.onAdClicked();
                        }
                    }
                }

                @Override
                public void onAdImpression(@NonNull InterstitialAd interstitialAd) {
                    // Impressions are only logged; for interstitials the show is reported from
                    // onAdOpened.
                    Log.v(LOG_TAG, "Smaato onAdImpression() called");

                }

                @Override
                public void onAdTTLExpired(@NonNull InterstitialAd interstitialAd) {
                    Log.v(LOG_TAG, "Smaato onAdTTLExpired() called");

                    synchronized (lock) {
                        if (customEventShowListener != null) {
                            customEventShowListener.onAdFailedToShow(Reason.CUSTOM_EVENT_ERROR);
                        }
                    }
                }
            };

            // The request runs asynchronously; its result arrives through the listener, so this
            // method returns before the load completes.
            Interstitial.loadAd(interstitialAdSpaceId, interstitialEventListener);

            // onAdLoaded() should be called upon successful load
        }
        catch (Exception e) {
            Log.i(LOG_TAG, "Exception loading Smaato interstitial: " + e);
            customEventLoadListener.onAdFailedToLoad(Reason.CUSTOM_EVENT_ERROR);
        }
    }

    @Override
    public void showInterstitialAd(CustomEventShowListener customEventShowListener) {
        synchronized (lock) {
            this.customEventShowListener = customEventShowListener;

            // interstitial stays null until Smaato calls onAdLoaded, and it is null again after
            // destroy.
            if (interstitial == null) {
                Log.i(LOG_TAG, "Cannot show Smaato interstitial because interstitialAd is null");
                customEventShowListener.onAdFailedToShow(Reason.CUSTOM_EVENT_ERROR);
            } else {
                try {
                    // Shows on the Activity captured in loadInterstitialAd.
                    interstitial.showAd(activity);  // Will cause onAdOpened() to be called upon success
                }
                catch (Exception e) {
                    Log.i(LOG_TAG, "Exception showing Smaato interstitial ad: " + e);
                    customEventShowListener.onAdFailedToShow(Reason.CUSTOM_EVENT_ERROR);
                }
            }
        }
    }

    // Safely destroy the banner and interstitial elements
    @Override
    public void destroy() {
        synchronized (lock) {
            if (banner != null) {
                try {
                    // Exceptions are logged and swallowed so that the rest of the cleanup still
                    // runs.
                    banner.destroy();
                }
                catch (Exception e) {
                    Log.v(LOG_TAG, "Exception destroying Smaato banner: " + e);
                }
                banner = null;
            }
            bannerEventListener = null;

            // Dropping these references means a later showInterstitialAd reports a failed show.
            interstitial = null;
            interstitialEventListener = null;

            // View removal is posted to the main looper because destroy may run on another thread.
            // The runnable reads valvonexBannerView when it runs, after this lock is released.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (valvonexBannerView != null) {
                        valvonexBannerView.removeAllViews();
                        valvonexBannerView = null;
                    }
                }
            });

            // From here on, banner or interstitial callbacks that still arrive find no listener
            // and report nothing.
            customEventShowListener = null;
            activity = null;
        }
    }

}
