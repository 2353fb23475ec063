package com.valvonex.sdk.customevent;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.adapter.MaxAdViewAdapter;
import com.applovin.mediation.adapter.MaxAdapter;
import com.applovin.mediation.adapter.MaxAdapterError;
import com.applovin.mediation.adapter.MaxInterstitialAdapter;
import com.applovin.mediation.adapter.listeners.MaxAdViewAdapterListener;
import com.applovin.mediation.adapter.listeners.MaxInterstitialAdapterListener;
import com.applovin.mediation.adapter.parameters.MaxAdapterInitializationParameters;
import com.applovin.mediation.adapter.parameters.MaxAdapterResponseParameters;
import com.applovin.mediation.adapters.MediationAdapterBase;
import com.applovin.sdk.AppLovinSdk;
import com.valvonex.sdk.Reason;
import com.valvonex.sdk.ValvonexBanner;
import com.valvonex.sdk.ValvonexBannerListener;
import com.valvonex.sdk.ValvonexInterstitial;
import com.valvonex.sdk.ValvonexInterstitialListener;
import com.valvonex.sdk.ValvonexSdk;
import com.valvonex.sdk.ValvonexSdkListener;
import com.valvonex.sdk.util.Config;

/**
 * CustomEvent for AppLovin that integrates with the VALVONEX SDK.
 */
public class AppLovinValvonexCustomEvent extends MediationAdapterBase
        implements MaxAdViewAdapter, MaxInterstitialAdapter {

    /**
     * The tag is kept within 23 characters, the tag length limit that older Android versions
     * enforce.
     */
    private static final String LOG_TAG = "AppLovinVrtCustomEvent";

    /**
     * Object used for synchronizing access to init vars
     */
    private static final Object lock = new Object();

    /**
     * Keeps track of whether initialization to the VALVONEX SDK has been attempted
     */
    private static boolean initAttempted = false;

    /**
     * Indicates whether the VALVONEX SDK has been successfully initialized.
     * Null while initialization is in progress.
     */
    private static Boolean initResult = null;

    /**
     * The VALVONEX banner
     */
    ValvonexBanner banner = null;

    /**
     * The VALVONEX interstitial
     */
    private ValvonexInterstitial interstitial = null;

    public AppLovinValvonexCustomEvent(final AppLovinSdk sdk) {
        super(sdk);
    }

    @Override
    public void initialize(final MaxAdapterInitializationParameters maxAdapterInitializationParameters,
                           final Activity activity,
                           final OnCompletionListener onCompletionListener) {
        // Initialization of the VALVONEX SDK will occur in loadAdViewAd and loadInterstitialAd.
        onCompletionListener.onCompletion(InitializationStatus.DOES_NOT_APPLY, "");
    }

    @Override
    public String getSdkVersion() {
        return "2.1.5";
    }

    @Override
    public String getAdapterVersion() {
        return "2.1.5";
    }

    @Override
    public void loadAdViewAd(final MaxAdapterResponseParameters maxAdapterResponseParameters,
                             final MaxAdFormat maxAdFormat,
                             final Activity activity,
                             final MaxAdViewAdapterListener maxAdViewAdapterListener) {
        Log.v(LOG_TAG, "loadAdViewAd() called with maxAdapterResponseParameters=" +
                maxAdapterResponseParameters.getServerParameters().toString());

        // Obtain the app and zone IDs from the server parameters
        int appId = 0;
        int zoneId = 0;
        // A missing "app_id" gives null, and parseInt throws NumberFormatException for null or
        // non-numeric text. Either case ends as INVALID_CONFIGURATION before the SDK is touched.
        try {
            appId = Integer.parseInt(maxAdapterResponseParameters.getServerParameters().getString("app_id"));
            zoneId = Integer.parseInt(maxAdapterResponseParameters.getThirdPartyAdPlacementId());
        } catch (Exception ex) {
            Log.w(LOG_TAG, "Exception parsing appId or zoneId: " + ex);
            maxAdViewAdapterListener.onAdViewAdLoadFailed(MaxAdapterError.INVALID_CONFIGURATION);
            return;
        }

        initSdkIfNeeded(activity, appId);

        Log.v(LOG_TAG, "Loading VALVONEX banner");
        // Create the banner. A banner from an earlier load on this adapter is released first.
        if (banner != null) {
            banner.destroy();
        }
        banner = new ValvonexBanner(activity);

        // Pass along the request token from the local extra parameters
        final String requestToken = (String) maxAdapterResponseParameters.getLocalExtraParameters()
                .get("VALVONEX_REQUEST_TOKEN");
        // The token is null when the local extras have no "VALVONEX_REQUEST_TOKEN" entry.
        banner.setRequestToken(requestToken);

        // Set an ad listener
        banner.setAdListener(new ValvonexBannerListener() {
            @Override
            public void onAdLoaded(final ValvonexBanner banner) {
                Log.v(LOG_TAG, "VALVONEX onAdLoaded() called");
                // Display is reported right after load, in the same callback.
                maxAdViewAdapterListener.onAdViewAdLoaded(banner);
                maxAdViewAdapterListener.onAdViewAdDisplayed();
            }

            @Override
            public void onAdFailed(final ValvonexBanner banner, final Reason reason) {
                Log.v(LOG_TAG, "VALVONEX onAdFailed() called: " + reason);
                // Every VALVONEX failure reason maps to NO_FILL, and the reason is only logged.
                maxAdViewAdapterListener.onAdViewAdLoadFailed(MaxAdapterError.NO_FILL);
            }

            @Override
            public void onAdClicked(final ValvonexBanner banner) {
                Log.v(LOG_TAG, "VALVONEX onAdClicked() called");
                maxAdViewAdapterListener.onAdViewAdClicked();
            }

            @Override
            public void onAdExpanded(final ValvonexBanner banner) {
                Log.v(LOG_TAG, "VALVONEX onAdExpanded() called");
                maxAdViewAdapterListener.onAdViewAdExpanded();
            }

            @Override
            public void onAdCollapsed(final ValvonexBanner banner) {
                Log.v(LOG_TAG, "VALVONEX onAdCollapsed() called");
                maxAdViewAdapterListener.onAdViewAdCollapsed();
            }

            @Override
            public void onAdVideoStarted(final ValvonexBanner valvonexBanner) {
                // Video events are only logged and are not forwarded to MAX.
                Log.v(LOG_TAG, "VALVONEX onAdVideoStarted() called");
            }

            @Override
            public void onAdVideoCompleted(final ValvonexBanner valvonexBanner) {
                Log.v(LOG_TAG, "VALVONEX onAdVideoCompleted() called");
            }
        });

        // Load the ad
        banner.loadAd(zoneId);
    }

    @Override
    public void loadInterstitialAd(final MaxAdapterResponseParameters maxAdapterResponseParameters,
                                   final Activity activity,
                                   final MaxInterstitialAdapterListener maxInterstitialAdapterListener) {
        Log.v(LOG_TAG, "loadInterstitialAd() called with maxAdapterResponseParameters=" +
                maxAdapterResponseParameters.getServerParameters().toString());

        // Obtain the app and zone IDs from the server parameters
        int appId = 0;
        int zoneId = 0;
        // As with banners, a missing or non-numeric ID fails the load here, before any init
        // attempt.
        try {
            appId = Integer.parseInt(maxAdapterResponseParameters.getServerParameters().getString("app_id"));
            zoneId = Integer.parseInt(maxAdapterResponseParameters.getThirdPartyAdPlacementId());
        } catch (Exception ex) {
            Log.w(LOG_TAG, "Exception parsing appId or zoneId: " + ex);
            maxInterstitialAdapterListener.onInterstitialAdLoadFailed(MaxAdapterError.INVALID_CONFIGURATION);
            return;
        }

        initSdkIfNeeded(activity, appId);

        Log.v(LOG_TAG, "Loading VALVONEX interstitial");
        // Create the interstitial
        interstitial = new ValvonexInterstitial(activity);

        // Pass along the request token from the local extra parameters
        final String requestToken = (String) maxAdapterResponseParameters.getLocalExtraParameters()
                .get("VALVONEX_REQUEST_TOKEN");
        interstitial.setRequestToken(requestToken);

        // Set an ad listener
        interstitial.setAdListener(new ValvonexInterstitialListener() {
            @Override
            public void onAdLoaded(final ValvonexInterstitial interstitial) {
                Log.v(LOG_TAG, "VALVONEX onAdLoaded() called");
                maxInterstitialAdapterListener.onInterstitialAdLoaded();
            }

            @Override
            public void onAdFailedToLoad(final ValvonexInterstitial interstitial, final Reason reason) {
                Log.v(LOG_TAG, "VALVONEX onAdFailedToLoad() called: " + reason);
                maxInterstitialAdapterListener.onInterstitialAdLoadFailed(MaxAdapterError.NO_FILL);
            }

            @Override
            public void onAdShown(final ValvonexInterstitial interstitial) {
                Log.v(LOG_TAG, "VALVONEX onAdShown() called");
                maxInterstitialAdapterListener.onInterstitialAdDisplayed();
            }

            @Override
            public void onAdFailedToShow(final ValvonexInterstitial interstitial,
                                         final Reason reason) {
                Log.v(LOG_TAG, "VALVONEX onAdFailedToShow() called: " + reason);
                // Show failures are also reported as NO_FILL, whatever the reason.
                maxInterstitialAdapterListener.onInterstitialAdDisplayFailed(MaxAdapterError.NO_FILL);
            }

            @Override
            public void onAdClicked(final ValvonexInterstitial interstitial) {
                Log.v(LOG_TAG, "VALVONEX onAdClicked() called");
                maxInterstitialAdapterListener.onInterstitialAdClicked();
            }

            @Override
            public void onAdDismissed(final ValvonexInterstitial interstitial) {
                Log.v(LOG_TAG, "VALVONEX onAdDismissed() called");
                maxInterstitialAdapterListener.onInterstitialAdHidden();
            }
        });
        // Load the ad
        interstitial.loadAd(zoneId);
    }

    @Override
    public void showInterstitialAd(final MaxAdapterResponseParameters maxAdapterResponseParameters,
                                   final Activity activity,
                                   final MaxInterstitialAdapterListener maxInterstitialAdapterListener) {
        Log.v(LOG_TAG, "showInterstitialAd() called");

        // interstitial is null before any load and after onDestroy. It is assigned when loading
        // starts, so a non-null value does not by itself mean the load succeeded.
        if (interstitial == null) {
            Log.w(LOG_TAG, "Unable to show VALVONEX interstitial because interstitial it has not been loaded");
            maxInterstitialAdapterListener.onInterstitialAdDisplayFailed(MaxAdapterError.NO_FILL);
        } else {
            interstitial.showAd();
        }
    }

    @Override
    public void onDestroy() {
        Log.v(LOG_TAG, "onDestroy() called");

        if (banner != null) {
            banner.destroy();
            // The field is cleared after destroy so nothing keeps using a destroyed banner.
            banner = null;
        }

        if (interstitial != null) {
            interstitial.destroy();
            // With the field cleared, a later showInterstitialAd reports a display failure instead
            // of calling a destroyed ad.
            interstitial = null;
        }
    }

    /**
     * Initializes the VALVONEX SDK if initialization has not been attempted already.
     * If initialization is already in progress, the method will block until it completes
     * or a predetermined timeout has transpired.
     */
    public void initSdkIfNeeded(final Context context, final int appId) {
        Log.v(LOG_TAG, "initSdk() called with appId=" + appId);

        // Determine when to abort wait for initialization
        final long endWaitTime = System.currentTimeMillis() + Config.getInitSdkTimeout();

        synchronized (lock) {
            if (initAttempted) {
                // Wait until the init result is available or the wait timeout has transpired
                while (initResult == null && System.currentTimeMillis() < endWaitTime) {
                    try {
                        lock.wait(Math.max(1, endWaitTime - System.currentTimeMillis()));
                    } catch (InterruptedException ex) {
                        ex.printStackTrace();
                    }
                }
                // Regardless of the outcome here, continue.
                return;
            }

            Log.v(LOG_TAG, "Initialization has not been attempted.  Initializing VALVONEX SDK.");
            // Attempt to initialize the VALVONEX SDK
            initAttempted = true;
            // Only the first caller ever reaches this call, so the SDK is initialized with the app
            // ID of the first ad request. Later requests carrying other app IDs do not initialize
            // it again.
            ValvonexSdk.init(context, appId, new ValvonexSdkListener() {
                @Override
                public void onSdkInitialized() {
                    Log.v(LOG_TAG, "VALVONEX SDK successfully initialized");
                    // Java monitors are reentrant, so this still works if the SDK runs the
                    // callback synchronously on the calling thread while the outer block holds the
                    // lock.
                    synchronized (lock) {
                        initResult = true;
                        // This wakes every thread blocked in either wait loop, and each one
                        // re-checks initResult.
                        lock.notifyAll();
                    }
                }

                @Override
                public void onSdkFailedToInitialize(final Reason reason) {
                    Log.v(LOG_TAG, "VALVONEX SDK failed to initialize: " + reason);
                    synchronized (lock) {
                        initResult = false;
                        lock.notifyAll();
                    }
                }
            });
        }

        // Wait until the init result is available or the wait timeout has transpired
        synchronized (lock) {
            // The loop re-checks the condition after spurious wakeups and after an interrupt,
            // which is only printed. It ends once either callback has stored a result or the wait
            // time is up, whether or not a callback ever comes.
            while (initResult == null && System.currentTimeMillis() < endWaitTime) {
                try {
                    lock.wait(Math.max(1, endWaitTime - System.currentTimeMillis()));
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
            }
        }
        // Regardless of the outcome here, continue.
    }
}
