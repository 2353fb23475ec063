/*
 * Adapts the AppLovin MAX SDK to the host SDK's custom-event banner and interstitial interfaces. A
 * static, one-time initSdk gates everything: both load methods fail with CUSTOM_EVENT_ERROR until
 * the SDK's init callback has fired. A banner is only configured in loadBannerAd, which reports
 * success at once, and is actually requested in showBannerAd. Its listener then attaches the view
 * to the host container on the UI thread when MAX reports it displayed. An interstitial is
 * requested in loadInterstitialAd and shown in showInterstitialAd, which stores the show listener
 * that the MAX callbacks read later. A shared lock guards the ad objects, container, context and
 * listener, and destroy releases them on the main thread.
 */
package com.valvonex.sdk.customevent;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxAdView;
import com.applovin.mediation.ads.MaxInterstitialAd;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkConfiguration;
import com.valvonex.sdk.Reason;
import com.valvonex.sdk.util.Util;
import com.valvonex.sdk.util.Vlog;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public class AppLovinCustomEvent implements CustomEventBanner, CustomEventInterstitial {
    public static final String LOG_TAG = "AppLovinCustomEvent";

    /**
     * Static, so the guard spans every instance: once the attempted flag is set, later initSdk
     * calls return early, even if the first attempt threw. The completed flag is set only by the
     * SDK callback.
     */
    private static final AtomicBoolean sdkInitAttempted = new AtomicBoolean(false);
    private static final AtomicBoolean sdkInitCompleted = new AtomicBoolean(false);

    /**
     * Set by loadBannerAd; showBannerAd treats a null context or adView as "not loaded".
     */
    private Context context = null;
    private final Object lock = new Object();
    private MaxAdView adView = null;
    private ViewGroup valvonexBannerView = null;
    private MaxInterstitialAd interstitialAd = null;
    private CustomEventShowListener customEventShowListener = null;
    /**
     * Values are in dp and are overwritten from localExtras on each banner load.
     */
    private float bannerWidth = 320.0f, bannerHeight = 50.0f;
    /**
     * Time of the previous banner click callback, used to drop repeated clicks.
     */
    private long lastAdClickedEventTime = 0;

    public static String getVersion() {
        return "11.5.3";
    }

    /**
     * The argument is ignored. Each call yields a new instance, so the ad state is per instance
     * while the SDK init flags are shared.
     */
    public static AppLovinCustomEvent getInstance(String data) {
        return new AppLovinCustomEvent();
    }

    protected AppLovinCustomEvent() {
    }

    public static void initSdk(Context context, List<String> data) {

        // getAndSet returns the previous value atomically, so two concurrent callers cannot both
        // reach initializeSdk.
        if (sdkInitAttempted.getAndSet(true)) {
            Log.d(LOG_TAG, "Will not initialize AppLovin SDK because it has already been initialized");
            return;
        }

        try {
            // Add the MAX mediation provider
            AppLovinSdk.getInstance(context).setMediationProvider( "max" );

            // Call `initializeSdk()`
            Vlog.v(LOG_TAG, "Initializing AppLovin SDK");
            // Initialization completes asynchronously. Loads made before the callback fires are
            // rejected by the sdkInitCompleted checks.
            AppLovinSdk.initializeSdk(context, new AppLovinSdk.SdkInitializationListener() {
                @Override
                public void onSdkInitialized(final AppLovinSdkConfiguration configuration)
                {
                    // AppLovin SDK is initialized
                    Log.v(LOG_TAG, "AppLovin onSdkInitialized()");
                    sdkInitCompleted.set(true);
                }
            });
        } catch (Exception e) {
            Log.w(LOG_TAG, "Exception initializing AppLovin SDK: " + e);
        }
    }

    @Override
    public void loadBannerAd(Context context, final CustomEventLoadListener customEventLoadListener, String data, Map<String, Object> localExtras, String requestToken) {
        Log.v(LOG_TAG, "loadBannerAd() called with data='" + data + "'");

        // Fails fast instead of queuing the request, so the caller must retry after initialization
        // finishes.
        if (!sdkInitCompleted.get()) {
            Log.i(LOG_TAG, "Cannot load AppLovin banner because it is still initializing");
            customEventLoadListener.onAdFailedToLoad(Reason.CUSTOM_EVENT_ERROR);
            return;
        }

        try {
            synchronized (lock) {
                this.context = context;

                // localExtras must hold Double values under both keys. A missing key unboxes null
                // and a wrong type fails the cast; both exceptions land in the catch and report
                // CUSTOM_EVENT_ERROR.
                bannerWidth = ((Double)localExtras.get("valvonexAdWidth")).floatValue();
                bannerHeight = ((Double)localExtras.get("valvonexAdHeight")).floatValue();

                // data must parse as a JSON object, otherwise the constructor throws into the
                // catch. optString yields an empty string for a missing key, which the next check
                // turns into INVALID_PARAM.
                JSONObject dataJson = new JSONObject(data);
                final String adUnitId = dataJson.optString("adUnitId");
                if (TextUtils.isEmpty(adUnitId)) {
                    Log.i(LOG_TAG, "Cannot load AppLovin banner because adUnitId is empty");
                    customEventLoadListener.onAdFailedToLoad(Reason.INVALID_PARAM);
                    return;
                }

                // Sizes are rounded before comparing: 300x250 or 299.6x250.2 selects MREC, while
                // 320x50 or 728x90 stays BANNER.
                MaxAdFormat adFormat = MaxAdFormat.BANNER;
                if (Math.round(bannerWidth) == 300 && Math.round(bannerHeight) == 250)
                    adFormat = MaxAdFormat.MREC;

                adView = new MaxAdView(adUnitId, adFormat, context);
                // Layout params take pixels, so the dp sizes are converted for the current display
                // density.
                final int bannerWidthPx = Util.dipToPx(context, bannerWidth);
                final int bannerHeightPx = Util.dipToPx(context, bannerHeight);
                adView.setLayoutParams(new FrameLayout.LayoutParams(bannerWidthPx, bannerHeightPx));
                adView.setBackgroundColor(Color.TRANSPARENT);

                // Passes the caller's request token to MAX with the request.
                adView.setLocalExtraParameter("VALVONEX_REQUEST_TOKEN", requestToken);

                // Success is reported before any network request, because the real fetch happens
                // in showBannerAd. MAX load errors therefore surface later, as show failures.
                customEventLoadListener.onAdLoaded();
            }
        } catch (Exception e) {
            Log.w(LOG_TAG, "Exception loading AppLovin banner: " + e);
            customEventLoadListener.onAdFailedToLoad(Reason.CUSTOM_EVENT_ERROR);
        }

    }

    @Override
    public void showBannerAd(ViewGroup bannerView, final CustomEventShowListener customEventShowListener) {
        synchronized (lock) {
            if (context == null || adView == null) {
                Log.v(LOG_TAG, "Cannot show AppLovin banner because it has not been loaded");
                customEventShowListener.onAdFailedToShow(Reason.CUSTOM_EVENT_ERROR);
                return;
            }
            // Kept so that addBannerToUi can attach the ad and destroy can empty the container.
            this.valvonexBannerView = bannerView;

            try {
                // The listener is set before loadAd so that no callback from this request is
                // missed.
                adView.setListener(new MaxAdViewAdListener() {
                    @Override
                    public void onAdLoaded(MaxAd maxAd) {
                        Log.v(LOG_TAG, "AppLovin onAdLoaded() called");

                        try {
                            // Auto-refresh is stopped after the first fill, so each show keeps the
                            // single creative it loaded.
                            adView.stopAutoRefresh();
                        } catch (Exception e) {
                            Log.w(LOG_TAG, "Exception disabling AppLovin banner refresh: " + e);
                        }
                    }

                    @Override
                    public void onAdDisplayed(MaxAd maxAd) {
                        Log.v(LOG_TAG, "AppLovin onAdDisplayed() called");

                        // The show outcome depends on whether the view could be attached on the UI
                        // thread, not just on MAX displaying it.
                        boolean success = addBannerToUi();
                        if (success)
                            customEventShowListener.onAdShown();
                        else
                            customEventShowListener.onAdFailedToShow(Reason.CUSTOM_EVENT_ERROR);
                    }

                    @Override
                    public void onAdExpanded(MaxAd maxAd) {
                        Log.v(LOG_TAG, "AppLovin onAdExpanded() called");
                        customEventShowListener.onAdExpanded();
                    }

                    @Override
                    public void onAdCollapsed(MaxAd maxAd) {
                        Log.v(LOG_TAG, "AppLovin onAdCollapsed() called");
                        customEventShowListener.onAdCollapsed();
                    }

                    @Override
                    public void onAdHidden(MaxAd maxAd) {
                        Log.v(LOG_TAG, "AppLovin onAdHidden() called");
                    }

                    @Override
                    public void onAdClicked(MaxAd maxAd) {
                        Log.v(LOG_TAG, "AppLovin onAdClicked() called");

                        // Ignore click events that follow a previous one within 500 ms
                        if (System.currentTimeMillis() - lastAdClickedEventTime > 500)
                            customEventShowListener.onAdClicked();
                        // The timestamp is updated even for an ignored click. Clicks at 0, 400 and
                        // 800 ms forward only the first, because each later gap is 400 ms.
                        lastAdClickedEventTime = System.currentTimeMillis();
                    }

                    @Override
                    public void onAdLoadFailed(String adUnitId, MaxError maxError) {
                        Log.v(LOG_TAG, "AppLovin onAdLoadFailed() called: " + maxError.getMessage());
                        // Banner loading happens inside show, so a load failure is reported to the
                        // show listener.
                        customEventShowListener.onAdFailedToShow(Reason.CUSTOM_EVENT_ERROR);
                    }

                    @Override
                    public void onAdDisplayFailed(MaxAd maxAd, MaxError maxError) {
                        Log.v(LOG_TAG, "AppLovin onAdDisplayFailed() called: " + maxError.getMessage());
                        customEventShowListener.onAdFailedToShow(Reason.CUSTOM_EVENT_ERROR);
                    }
                });
                adView.loadAd();

            } catch (Exception e) {
                Log.w(LOG_TAG, "Exception showing AppLovin banner: " + e);
                customEventShowListener.onAdFailedToShow(Reason.CUSTOM_EVENT_ERROR);
            }
        }
    }

    @Override
    public void loadInterstitialAd(Context context, final CustomEventLoadListener customEventLoadListener, String data, Map<String, Object> localExtras, String requestToken) {
        Log.v(LOG_TAG, "loadInterstitialAd() called with data='" + data + "'");

        if (!sdkInitCompleted.get()) {
            Log.i(LOG_TAG, "Cannot load AppLovin interstitial because it is still initializing");
            customEventLoadListener.onAdFailedToLoad(Reason.CUSTOM_EVENT_ERROR);
            return;
        }

        // MaxInterstitialAd is built from an Activity, so any other Context is rejected before
        // parsing data.
        if (!(context instanceof Activity)) {
            Log.v(LOG_TAG, "Cannot load AppLovin interstitial because context is not of type Activity");
            customEventLoadListener.onAdFailedToLoad(Reason.CUSTOM_EVENT_ERROR);
            return;
        }

        try {
            JSONObject dataJson = new JSONObject(data);
            final String adUnitId = dataJson.optString("adUnitId");
            if (TextUtils.isEmpty(adUnitId)) {
                Log.i(LOG_TAG, "Cannot load AppLovin interstitial because adUnitId is empty");
                customEventLoadListener.onAdFailedToLoad(Reason.INVALID_PARAM);
                return;
            }

            // Replaces any earlier interstitial on this instance without destroying it first.
            synchronized (lock) {
                interstitialAd = new MaxInterstitialAd(adUnitId, (Activity) context);

                interstitialAd.setLocalExtraParameter("VALVONEX_REQUEST_TOKEN", requestToken);

                interstitialAd.setListener(new MaxAdListener() {
                    @Override
                    public void onAdLoaded(MaxAd ad) {
                        Log.v(LOG_TAG, "AppLovin onAdLoaded()");
                        // Load results go to the listener captured from this call. Display events
                        // go to the field set in showInterstitialAd.
                        if (customEventLoadListener != null) {
                            customEventLoadListener.onAdLoaded();
                        }
                    }

                    @Override
                    public void onAdDisplayed(MaxAd ad) {
                        Log.v(LOG_TAG, "AppLovin onAdDisplayed()");
                        // The field is null until showInterstitialAd runs and again after destroy.
                        // Events arriving at those times are dropped.
                        if (customEventShowListener != null)
                            customEventShowListener.onAdShown();
                    }

                    @Override
                    public void onAdHidden(MaxAd ad) {
                        Log.v(LOG_TAG, "AppLovin onAdHidden()");
                        if (customEventShowListener != null)
                            customEventShowListener.onAdDismissed();
                    }

                    @Override
                    public void onAdClicked(MaxAd maxAd) {
                        Log.v(LOG_TAG, "AppLovin onAdClicked()");
                        if (customEventShowListener != null)
                            customEventShowListener.onAdClicked();
                    }

                    @Override
                    public void onAdLoadFailed(String adUnitId, MaxError maxError) {
                        Log.v(LOG_TAG, "AppLovin onAdLoadFailed(): " + maxError);
                        if (customEventLoadListener != null) {
                            customEventLoadListener.onAdFailedToLoad(Reason.CUSTOM_EVENT_ERROR);
                        }
                    }

                    @Override
                    public void onAdDisplayFailed(MaxAd ad, MaxError maxError) {
                        Log.v(LOG_TAG, "AppLovin onAdDisplayFailed(): " + maxError);
                        if (customEventShowListener != null)
                            customEventShowListener.onAdFailedToShow(Reason.CUSTOM_EVENT_ERROR);
                    }
                });

                interstitialAd.loadAd();
            }

        } catch (Exception e) {
            Log.w(LOG_TAG, "Exception loading AppLovin interstitial: " + e);
            customEventLoadListener.onAdFailedToLoad(Reason.CUSTOM_EVENT_ERROR);
        }
    }

    @Override
    public void showInterstitialAd(final CustomEventShowListener customEventShowListener) {
        synchronized (lock) {
            // Stored before showAd so that the display, click and hide callbacks can find it.
            this.customEventShowListener = customEventShowListener;
            try {
                // If there is no interstitial, or MAX reports it not ready, failure is reported at
                // once and nothing is shown.
                if (interstitialAd == null || !interstitialAd.isReady()) {
                    if (customEventShowListener != null)
                        customEventShowListener.onAdFailedToShow(Reason.CUSTOM_EVENT_ERROR);
                } else {
                    interstitialAd.showAd();
                }
            } catch (Exception e) {
                Log.w(LOG_TAG, "Exception showing AppLovin interstitial: " + e);
                customEventShowListener.onAdFailedToShow(Reason.CUSTOM_EVENT_ERROR);
            }
        }
    }

    @Override
    public void destroy() {
        // Teardown is posted to the main thread, so views are removed on the UI thread. destroy
        // returns before anything is actually released.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try
                {
                    synchronized (lock) {
                        if (adView != null) {
                            adView.destroy();
                            adView = null;
                        }
                        if (valvonexBannerView != null) {
                            // Detaches the MAX view that addBannerToUi placed in the host
                            // container.
                            valvonexBannerView.removeAllViews();
                            valvonexBannerView = null;
                        }
                        if (interstitialAd != null) {
                            interstitialAd.destroy();
                            interstitialAd = null;
                        }
                        // Clearing the listener stops any late interstitial callbacks from
                        // reaching the host.
                        customEventShowListener = null;
                        context = null;
                    }
                } catch (Exception e) {
                    Log.w(LOG_TAG, "Exception destroying AppLovin ad: " + e);
                }
            }
        });
    }

    // Add adView to valvonexBannerView on UI thread
    private boolean addBannerToUi() {
        // Runs the attach step through Util.runOnUiThread as a FutureTask and returns its Boolean
        // result. Inside, it rechecks for null under the lock, because destroy may have cleared
        // the fields after display was reported. Clearing the container before addView ensures
        // that only this ad is shown.
        return Util.runOnUiThread(new FutureTask<>(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                synchronized (lock) {
                    if (adView == null || valvonexBannerView == null) {
                        Log.w(LOG_TAG, "Cannot show AppLovin banner because adView or valvonexBannerView is null");
                        return false;
                    }
                    valvonexBannerView.removeAllViews();
                    valvonexBannerView.addView(adView);
                    return true;
                }
            }
        }), 2000, false);

    }
}
