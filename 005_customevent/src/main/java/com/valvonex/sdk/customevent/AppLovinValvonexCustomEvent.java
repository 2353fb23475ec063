/*
 * Connects AppLovin MAX mediation to the VALVONEX SDK for the banner, interstitial and rewarded
 * formats. MAX calls initialize, then the load and show methods. Each load runs on a new thread
 * that waits for the SDK's init outcome and parses the placement ID as an integer zone. It then
 * derives a request token, rejects circular requests, stores the token in LocalCache and builds a
 * VALVONEX ad whose listener forwards events to the MAX listener. The banner and interstitial
 * fields hold the latest ads, and interstitial and rewarded loads share the interstitial field.
 */
package com.valvonex.sdk.customevent;

import android.app.Activity;

import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.adapter.MaxAdViewAdapter;
import com.applovin.mediation.adapter.MaxAdapter;
import com.applovin.mediation.adapter.MaxAdapterError;
import com.applovin.mediation.adapter.MaxInterstitialAdapter;
import com.applovin.mediation.adapter.MaxRewardedAdapter;
import com.applovin.mediation.adapter.listeners.MaxAdViewAdapterListener;
import com.applovin.mediation.adapter.listeners.MaxInterstitialAdapterListener;
import com.applovin.mediation.adapter.listeners.MaxRewardedAdapterListener;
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
import com.valvonex.sdk.util.LocalCache;
import com.valvonex.sdk.util.Util;
import com.valvonex.sdk.util.Vlog;

import java.util.concurrent.TimeUnit;

/**
 *    +--------------------------------------------------+
 *    | Implementation of AppLovin Custom Event          |
 *    +--------------------------------------------------+
 */
public class AppLovinValvonexCustomEvent extends MediationAdapterBase
        implements MaxAdViewAdapter, MaxInterstitialAdapter, MaxRewardedAdapter {

    /**
     * Tag passed to every Vlog call in this class, so all adapter log lines can be filtered
     * together.
     */
    private final static String LOG_TAG = "AppLovinVrtCustomEvent";
    /**
     * Latest banner created by loadAdViewAd; it is package-private, unlike interstitial. Each
     * banner load destroys the previous one before replacing it, and onDestroy clears it.
     */
    ValvonexBanner banner = null;
    /**
     * Latest instance created by either loadInterstitialAd or loadRewardedAd. Both show methods
     * present whatever this holds, so a rewarded load after an interstitial load replaces the ad
     * that showInterstitialAd would show. It stays null until a load reaches the creation step.
     */
    private ValvonexInterstitial interstitial = null;

    /**
     * MAX supplies the AppLovinSdk instance, which is passed straight to MediationAdapterBase.
     */
    public AppLovinValvonexCustomEvent(AppLovinSdk sdk) {
        super(sdk);
    }

    /**
     * Starts the VALVONEX SDK using the app_id server parameter, then reports success or failure to
     * MAX on a background thread.
     */
    @Override
    public void initialize(
            MaxAdapterInitializationParameters maxAdapterInitializationParameters,
            Activity activity,
            OnCompletionListener onCompletionListener
    ) {
        Vlog.v(LOG_TAG, "initialize() called with maxAdapterInitializationParameters=" + maxAdapterInitializationParameters.toString());

        // The work moves to a new thread because the wait below can block for up to 5000 ms, and
        // the caller returns at once.
        new Thread(
                new Runnable() {
                    @Override
                    public void run() {
                        // Init starts only when no attempt has been made yet. If an earlier call
                        // already started it, this run skips to waiting on that attempt's outcome
                        // and never reads app_id.
                        if (ValvonexSdk.getInitStatus() == ValvonexSdk.InitStatus.NOT_ATTEMPTED) {
                            // Stays null when the server parameter is missing or not an integer,
                            // because any exception from the lookup or parse is caught and logged.
                            // For example, "12345" gives 12345, while null or "abc" make parseInt
                            // throw.
                            Integer appId = null;
                            try {
                                appId = Integer.parseInt(
                                        maxAdapterInitializationParameters
                                                .getServerParameters()
                                                .getString("app_id")
                                );
                            } catch (Exception e) {
                                Vlog.w(LOG_TAG, "Exception parsing app_id: " + e);
                            }
                            if (appId == null) {
                                Vlog.w(LOG_TAG, "Cannot initialize VALVONEX SDK because app ID cannot be parsed");
                                // MAX hears the failure here and the method returns, so the wait
                                // below is skipped and the listener is called only once.
                                onCompletionListener.onCompletion(MaxAdapter.InitializationStatus.INITIALIZED_FAILURE, "app_id cannot be parsed");
                                return;
                            }
                            Vlog.v(LOG_TAG, "Initializing VALVONEX SDK with app ID " + appId);
                            // The listener passed here only logs. The result reported to MAX comes
                            // from the wait below, not from these callbacks.
                            ValvonexSdk.init(
                                    activity,
                                    appId,
                                    new ValvonexSdkListener() {
                                        @Override
                                        public void onSdkInitialized() {
                                            Vlog.v(LOG_TAG, "VALVONEX SDK successfully initialized");
                                        }

                                        @Override
                                        public void onSdkFailedToInitialize(Reason reason) {
                                            Vlog.v(LOG_TAG, "VALVONEX SDK failed to initialize: " + reason);
                                        }
                                    }
                            );
                        }
                        // The wait covers both a fresh init started above and one started by an
                        // earlier call. Any status other than SUCCEEDED or FAILED falls to the
                        // timeout branch.
                        ValvonexSdk.InitStatus initStatus = ValvonexSdk.waitForInitStatusOutcome(5000);
                        if (initStatus == ValvonexSdk.InitStatus.SUCCEEDED) {
                            Vlog.v(LOG_TAG, "Invoking InitializationCompleteCallback.onInitializationSucceeded()");
                            // Success is reported with an empty message string.
                            onCompletionListener.onCompletion(MaxAdapter.InitializationStatus.INITIALIZED_SUCCESS, "");
                        } else if  (initStatus == ValvonexSdk.InitStatus.FAILED) {
                            // getFailureReason is read twice, once for the log and once for MAX.
                            // Both use the enum constant's name as text.
                            Vlog.v(LOG_TAG, "Invoking InitializationCompleteCallback.onInitializationFailed(" + ValvonexSdk.getFailureReason().name() + ")");
                            onCompletionListener.onCompletion(MaxAdapter.InitializationStatus.INITIALIZED_FAILURE, ValvonexSdk.getFailureReason().name());
                        } else {
                            Vlog.i(LOG_TAG, "Timed out initializing VALVONEX SDK");
                            // A wait that ends without an outcome is reported to MAX as
                            // INITIALIZED_FAILURE, with the TIMED_OUT constant's name as the
                            // message.
                            onCompletionListener.onCompletion(MaxAdapter.InitializationStatus.INITIALIZED_FAILURE, Reason.TIMED_OUT.name());
                        }
                    }
                }
        ).start();
    }

    /**
     * Returns the same fixed string as getAdapterVersion; neither value is read from the VALVONEX
     * SDK.
     */
    public String getSdkVersion() {
        return "2.1.6-6";
    }

    public String getAdapterVersion() {
        return "2.1.6-6";
    }

    /**
     * Loads a VALVONEX banner on a background thread. The placement ID must parse as an integer zone
     * ID. The SDK must reach SUCCEEDED within 3000 ms, or the load fails before any network
     * request.
     */
    @Override
    public void loadAdViewAd(
            MaxAdapterResponseParameters maxAdapterResponseParameters,
            MaxAdFormat maxAdFormat,
            Activity activity,
            MaxAdViewAdapterListener maxAdViewAdapterListener
    ) {
        // Server parameters are read here only for logging. The zone comes from the third-party
        // placement ID below.
        Vlog.v(LOG_TAG, "loadAdViewAd() called with maxAdapterResponseParameters=" + maxAdapterResponseParameters.getServerParameters().toString());
        new Thread(
                new Runnable() {
                    @Override
                    public void run() {
                        // A FAILED init and one still pending when the wait ends are both reported
                        // as NOT_INITIALIZED. The load then ends before any zone parsing.
                        if (ValvonexSdk.InitStatus.SUCCEEDED != ValvonexSdk.waitForInitStatusOutcome(3000)) {
                            Vlog.i(LOG_TAG, "Cannot load VALVONEX banner because VALVONEX SDK has not initialized successfully");
                            maxAdViewAdapterListener.onAdViewAdLoadFailed(MaxAdapterError.NOT_INITIALIZED);
                            return;
                        }
                        // A placement ID like "42" parses to 42. Null, empty or non-numeric values
                        // throw and end the load with INVALID_CONFIGURATION, so the initial 0 is
                        // never used for a request.
                        int zoneId = 0;
                        try {
                            zoneId = Integer.parseInt(
                                    maxAdapterResponseParameters.getThirdPartyAdPlacementId()
                            );
                        } catch (Exception e) {
                            Vlog.w(LOG_TAG, "Exception parsing zoneId: " + e);
                            maxAdViewAdapterListener.onAdViewAdLoadFailed(MaxAdapterError.INVALID_CONFIGURATION);
                            return;
                        }
                        Vlog.v(LOG_TAG, "Loading VALVONEX banner");
                        // An existing token may arrive in MAX local extras under
                        // VALVONEX_REQUEST_TOKEN. Map.get gives null when the key is absent, and
                        // that null is passed on to generateRequestToken unchanged.
                        String requestToken = (String) maxAdapterResponseParameters.getLocalExtraParameters().get("VALVONEX_REQUEST_TOKEN");
                        requestToken = Util.generateRequestToken(requestToken);
                        // The check runs with the derived token and zone before the LocalCache.put
                        // below, so this request's own entry cannot be what trips it.
                        if (Util.isCircularCustomEventRequest(requestToken, zoneId)) {
                            Vlog.i(LOG_TAG, "Cannot load VALVONEX banner because circular request is requested");
                            maxAdViewAdapterListener.onAdViewAdLoadFailed(MaxAdapterError.INVALID_CONFIGURATION);
                            return;
                        }
                        // Stored only after the circular check passes. The third argument is one
                        // minute in milliseconds, 60000.
                        LocalCache.put(requestToken, zoneId, TimeUnit.MINUTES.toMillis(1));
                        // A banner from an earlier load on this adapter is released first.
                        if (banner != null) {
                            // Destroying before reassigning means only one banner from this
                            // adapter exists after each load.
                            banner.destroy();
                        }
                        // The banner is created on this background thread with the MAX-supplied
                        // activity. The token and listener are set before loadAd, so they are in
                        // place when the request starts.
                        banner = new ValvonexBanner(activity);
                        banner.setRequestToken(requestToken);
                        banner.setAdListener(new ValvonexBannerListener() {
                                                  @Override
                                                  public void onAdLoaded(ValvonexBanner valvonexBanner) {
                                                      Vlog.v(LOG_TAG,"VALVONEX onAdLoaded() called");
                                                      // A VALVONEX banner load is reported to MAX as both
                                                      // loaded and displayed, one right after the other.
                                                      // No other callback reports a banner display.
                                                      maxAdViewAdapterListener.onAdViewAdLoaded(valvonexBanner);
                                                      maxAdViewAdapterListener.onAdViewAdDisplayed();
                                                  }
                                                  @Override
                                                  public void onAdFailed(ValvonexBanner valvonexBanner, Reason reason) {
                                                      Vlog.v(LOG_TAG,"VALVONEX onAdFailed() called: " + reason);
                                                      // Every VALVONEX failure reason is reported to MAX
                                                      // as NO_FILL, and the reason appears only in the
                                                      // log.
                                                      maxAdViewAdapterListener.onAdViewAdLoadFailed(MaxAdapterError.NO_FILL);
                                                  }

                                                  @Override
                                                  public void onAdClicked(ValvonexBanner valvonexBanner) {
                                                      Vlog.v(LOG_TAG,"VALVONEX onAdClicked() called");
                                                      // Clicks, expansion and collapse are passed
                                                      // one-to-one to the matching MAX ad view callbacks.
                                                      maxAdViewAdapterListener.onAdViewAdClicked();
                                                  }

                                                  @Override
                                                  public void onAdExpanded(ValvonexBanner valvonexBanner) {
                                                      Vlog.v(LOG_TAG,"VALVONEX onAdExpanded() called");
                                                      maxAdViewAdapterListener.onAdViewAdExpanded();
                                                  }

                                                  @Override
                                                  public void onAdCollapsed(ValvonexBanner valvonexBanner) {
                                                      Vlog.v(LOG_TAG,"VALVONEX onAdCollapsed() called");
                                                      maxAdViewAdapterListener.onAdViewAdCollapsed();
                                                  }

                                                  // Video start and completion on a banner are only
                                                  // logged; MAX is not told of either.
                                                  @Override
                                                  public void onAdVideoStarted(ValvonexBanner valvonexBanner) {
                                                      Vlog.v(LOG_TAG,"VALVONEX onAdVideoStarted() called");
                                                  }

                                                  @Override
                                                  public void onAdVideoCompleted(ValvonexBanner valvonexBanner) {
                                                      Vlog.v(LOG_TAG,"VALVONEX onAdVideoCompleted() called");
                                                  }
                                              }
                        );
                        // The request starts last, after the token and listener are attached.
                        banner.loadAd(zoneId);
                    }
                }
        ).start();
    }

    /**
     * Loads a VALVONEX interstitial using the same init wait, zone parsing, token and circular
     * checks as the banner path.
     */
    @Override
    public void loadInterstitialAd(
            MaxAdapterResponseParameters maxAdapterResponseParameters,
            Activity activity,
            MaxInterstitialAdapterListener maxInterstitialAdapterListener
    ) {
        // The flow mirrors loadAdViewAd step for step. The differences are the MAX interstitial
        // listener and that no earlier instance is destroyed before the field is reassigned.
        Vlog.v(LOG_TAG, "loadInterstitialAd() called with maxAdapterResponseParameters=" + maxAdapterResponseParameters.getServerParameters().toString());
        new Thread(
                new Runnable() {
                    @Override
                    public void run() {
                        if (ValvonexSdk.InitStatus.SUCCEEDED != ValvonexSdk.waitForInitStatusOutcome(3000)) {
                            Vlog.i(LOG_TAG, "Cannot load VALVONEX interstitial because VALVONEX SDK has not initialized successfully");
                            maxInterstitialAdapterListener.onInterstitialAdLoadFailed(MaxAdapterError.NOT_INITIALIZED);
                            return;
                        }
                        int zoneId = 0;
                        try {
                            zoneId = Integer.parseInt(
                                    maxAdapterResponseParameters.getThirdPartyAdPlacementId()
                            );
                        } catch (Exception e) {
                            // Only the zone is parsed here; any parse exception ends the load with
                            // INVALID_CONFIGURATION.
                            Vlog.w(LOG_TAG, "Exception parsing appId or zoneId: " + e);
                            maxInterstitialAdapterListener.onInterstitialAdLoadFailed(MaxAdapterError.INVALID_CONFIGURATION);
                            return;
                        }
                        Vlog.v(LOG_TAG, "Loading VALVONEX interstitial");
                        String requestToken = (String) maxAdapterResponseParameters.getLocalExtraParameters().get("VALVONEX_REQUEST_TOKEN");
                        requestToken = Util.generateRequestToken(requestToken);
                        if (Util.isCircularCustomEventRequest(requestToken, zoneId)) {
                            Vlog.i(LOG_TAG, "Cannot load VALVONEX banner because circular request is requested");
                            maxInterstitialAdapterListener.onInterstitialAdLoadFailed(MaxAdapterError.INVALID_CONFIGURATION);
                            return;
                        }
                        LocalCache.put(requestToken, zoneId, TimeUnit.MINUTES.toMillis(1));
                        // Overwrites the shared field, so a later showInterstitialAd or
                        // showRewardedAd call presents this instance.
                        interstitial = new ValvonexInterstitial(activity);
                        interstitial.setRequestToken(requestToken);
                        interstitial.setAdListener(
                                new ValvonexInterstitialListener() {

                                    @Override
                                    public void onAdLoaded(ValvonexInterstitial valvonexInterstitial) {
                                        Vlog.v(LOG_TAG, "VALVONEX onAdLoaded() called");
                                        // MAX is told only that an ad loaded; the instance itself
                                        // stays in the field for showInterstitialAd.
                                        maxInterstitialAdapterListener.onInterstitialAdLoaded();
                                    }

                                    @Override
                                    public void onAdFailedToLoad(ValvonexInterstitial valvonexInterstitial, Reason reason) {
                                        Vlog.v(LOG_TAG, "VALVONEX onAdFailedToLoad() called: " + reason);
                                        maxInterstitialAdapterListener.onInterstitialAdLoadFailed(MaxAdapterError.NO_FILL);

                                    }

                                    @Override
                                    public void onAdShown(ValvonexInterstitial valvonexInterstitial) {
                                        Vlog.v(LOG_TAG, "VALVONEX onAdShown() called");
                                        // Shown maps to MAX's displayed event, which for
                                        // interstitials comes from VALVONEX rather than being sent
                                        // at load time as for banners.
                                        maxInterstitialAdapterListener.onInterstitialAdDisplayed();
                                    }

                                    @Override
                                    public void onAdFailedToShow(ValvonexInterstitial valvonexInterstitial, Reason reason) {
                                        Vlog.v(LOG_TAG, "VALVONEX onAdFailedToShow() called: " + reason);
                                        // Show failures, like load failures, map to NO_FILL
                                        // whatever the reason.
                                        maxInterstitialAdapterListener.onInterstitialAdDisplayFailed(MaxAdapterError.NO_FILL);
                                    }

                                    @Override
                                    public void onAdClicked(ValvonexInterstitial valvonexInterstitial) {
                                        Vlog.v(LOG_TAG, "VALVONEX onAdClicked() called");
                                        maxInterstitialAdapterListener.onInterstitialAdClicked();
                                    }

                                    @Override
                                    public void onAdDismissed(ValvonexInterstitial valvonexInterstitial) {
                                        Vlog.v(LOG_TAG, "VALVONEX onAdDismissed() called");
                                        // Dismissal maps to MAX's hidden event, closing the ad's
                                        // display cycle.
                                        maxInterstitialAdapterListener.onInterstitialAdHidden();
                                    }
                                }
                        );
                        interstitial.loadAd(zoneId);
                    }
                }
        ).start();

    }

    /**
     * Runs on the caller's thread and reads the shared field. The field is null only before any
     * interstitial or rewarded load reached creation, or after onDestroy. A non-null field does
     * not mean loading finished, since showAd is called on whatever instance was last created.
     * Display events then go to the listener attached at load time, not to the one passed here.
     */
    @Override
    public void showInterstitialAd(
            MaxAdapterResponseParameters maxAdapterResponseParameters,
            Activity activity,
            MaxInterstitialAdapterListener maxInterstitialAdapterListener
    ) {
        Vlog.v(LOG_TAG, "showInterstitialAd() called");
        if (interstitial == null) {
            Vlog.w(LOG_TAG, "Unable to show VALVONEX interstitial because it has not been loaded");
            maxInterstitialAdapterListener.onInterstitialAdDisplayFailed(MaxAdapterError.AD_NOT_READY);
        } else {
            // Display success or failure arrives later through the listener set during the load.
            interstitial.showAd();
        }
    }

    /**
     * Loads a rewarded ad as a VALVONEX interstitial, adding reward and video callbacks to the
     * interstitial flow.
     */
    @Override
    public void loadRewardedAd(
            MaxAdapterResponseParameters maxAdapterResponseParameters,
            Activity activity,
            MaxRewardedAdapterListener maxRewardedAdapterListener
    ) {
        Vlog.v(LOG_TAG, "loadRewardedAd() called with maxAdapterResponseParameters=" + maxAdapterResponseParameters.getServerParameters().toString());
        new Thread(
                new Runnable() {
                    @Override
                    public void run() {
                        // Init wait, zone parsing, token and circular checks match the
                        // interstitial path. Only the MAX listener and its rewarded error
                        // callbacks differ.
                        if (ValvonexSdk.InitStatus.SUCCEEDED != ValvonexSdk.waitForInitStatusOutcome(3000)) {
                            Vlog.i(LOG_TAG, "Cannot load VALVONEX interstitial (for rewarded ad) because VALVONEX SDK has not initialized successfully");
                            maxRewardedAdapterListener.onRewardedAdLoadFailed(MaxAdapterError.NOT_INITIALIZED);
                            return;
                        }
                        int zoneId = 0;
                        try {
                            zoneId = Integer.parseInt(
                                    maxAdapterResponseParameters.getThirdPartyAdPlacementId()
                            );
                        } catch (Exception e) {
                            Vlog.w(LOG_TAG, "Exception parsing appId or zoneId: " + e);
                            maxRewardedAdapterListener.onRewardedAdLoadFailed(MaxAdapterError.INVALID_CONFIGURATION);
                            return;
                        }
                        Vlog.v(LOG_TAG, "Loading VALVONEX interstitial (for rewarded)");
                        String requestToken = (String) maxAdapterResponseParameters.getLocalExtraParameters().get("VALVONEX_REQUEST_TOKEN");
                        requestToken = Util.generateRequestToken(requestToken);
                        if (Util.isCircularCustomEventRequest(requestToken, zoneId)) {
                            Vlog.i(LOG_TAG, "Cannot load VALVONEX banner because circular request is requested");
                            maxRewardedAdapterListener.onRewardedAdLoadFailed(MaxAdapterError.INVALID_CONFIGURATION);
                            return;
                        }
                        LocalCache.put(requestToken, zoneId, TimeUnit.MINUTES.toMillis(1));
                        // Shares the interstitial field with loadInterstitialAd, so this replaces
                        // any instance created for the other format.
                        interstitial = new ValvonexInterstitial(activity);
                        interstitial.setRequestToken(requestToken);
                        interstitial.setAdListener(
                                new ValvonexInterstitialListener() {

                                    @Override
                                    public void onAdLoaded(ValvonexInterstitial valvonexInterstitial) {
                                        Vlog.v(LOG_TAG, "VALVONEX onAdLoaded() called");
                                        maxRewardedAdapterListener.onRewardedAdLoaded();
                                    }

                                    @Override
                                    public void onAdFailedToLoad(ValvonexInterstitial valvonexInterstitial, Reason reason) {
                                        Vlog.v(LOG_TAG, "VALVONEX onAdFailedToLoad() called: " + reason);
                                        maxRewardedAdapterListener.onRewardedAdLoadFailed(MaxAdapterError.NO_FILL);

                                    }

                                    @Override
                                    public void onAdShown(ValvonexInterstitial valvonexInterstitial) {
                                        Vlog.v(LOG_TAG, "VALVONEX onAdShown() called");
                                        // Display, click and dismissal map to the rewarded
                                        // counterparts of the interstitial callbacks.
                                        maxRewardedAdapterListener.onRewardedAdDisplayed();
                                    }

                                    @Override
                                    public void onAdFailedToShow(ValvonexInterstitial valvonexInterstitial, Reason reason) {
                                        Vlog.v(LOG_TAG, "VALVONEX onAdFailedToShow() called: " + reason);
                                        maxRewardedAdapterListener.onRewardedAdDisplayFailed(MaxAdapterError.NO_FILL);
                                    }

                                    @Override
                                    public void onAdClicked(ValvonexInterstitial valvonexInterstitial) {
                                        Vlog.v(LOG_TAG, "VALVONEX onAdClicked() called");
                                        maxRewardedAdapterListener.onRewardedAdClicked();
                                    }

                                    // Video start and completion are forwarded to MAX here, unlike
                                    // in the interstitial listener, which does not override them.
                                    @Override
                                    public void onAdVideoStarted(ValvonexInterstitial valvonexInterstitial) {
                                        Vlog.v(LOG_TAG, "VALVONEX onAdVideoStarted() called");
                                        maxRewardedAdapterListener.onRewardedAdVideoStarted();
                                    }

                                    @Override
                                    public void onAdVideoCompleted(ValvonexInterstitial valvonexInterstitial) {
                                        Vlog.v(LOG_TAG, "VALVONEX onAdVideoCompleted() called");
                                        maxRewardedAdapterListener.onRewardedAdVideoCompleted();
                                        // Reward values are read from MAX custom parameters when
                                        // the video completes. Missing keys give an empty label
                                        // and amount 0. For rewardLabel "coins" and rewardAmount
                                        // 10, MAX receives a reward of 10 "coins".
                                        final String rewardLabel = maxAdapterResponseParameters.getCustomParameters().getString("rewardLabel", "");
                                        final int rewardAmount = maxAdapterResponseParameters.getCustomParameters().getInt("rewardAmount", 0);
                                        // The anonymous MaxReward captures the two final locals
                                        // and is built anew on each completion.
                                        MaxReward maxReward = new MaxReward() {

                                            @Override
                                            public String getLabel() {
                                                return rewardLabel;
                                            }

                                            @Override
                                            public int getAmount() {
                                                return rewardAmount;
                                            }
                                        };
                                        // This is the only place a reward is granted. It follows
                                        // onRewardedAdVideoCompleted and does not wait for
                                        // dismissal, so a video that never completes gives no
                                        // reward.
                                        maxRewardedAdapterListener.onUserRewarded(maxReward);
                                    }

                                    @Override
                                    public void onAdDismissed(ValvonexInterstitial valvonexInterstitial) {
                                        Vlog.v(LOG_TAG, "VALVONEX onAdDismissed() called");
                                        // Hidden is sent on dismissal whether or not the reward
                                        // was granted.
                                        maxRewardedAdapterListener.onRewardedAdHidden();
                                    }
                                }
                        );
                        interstitial.loadAd(zoneId);
                    }
                }
        ).start();
    }

    /**
     * Uses the same shared field as showInterstitialAd. If the last created instance came from an
     * interstitial load, its listener is the interstitial one, and no reward or video callbacks
     * reach the rewarded listener.
     */
    @Override
    public void showRewardedAd(
            MaxAdapterResponseParameters maxAdapterResponseParameters,
            Activity activity,
            MaxRewardedAdapterListener maxRewardedAdapterListener
    ) {
        Vlog.v(LOG_TAG, "showRewardedAd() called");
        if (interstitial == null) {
            Vlog.w(LOG_TAG, "Unable to show VALVONEX interstitial (for rewarded) because it has not been loaded");
            maxRewardedAdapterListener.onRewardedAdDisplayFailed(MaxAdapterError.AD_NOT_READY);
        } else {
            interstitial.showAd();
        }
    }

    /**
     * Destroys and nulls both fields, so later show calls report AD_NOT_READY until a new load
     * creates an instance.
     */
    @Override
    public void onDestroy() {
        Vlog.v(LOG_TAG, "onDestroy() called");
        if (banner != null) {
            banner.destroy();
            banner = null;
        }
        if (interstitial != null) {
            interstitial.destroy();
            interstitial = null;
        }
    }
}
