/*
 * Adapts a ValvonexInterstitial to AdMob's rewarded mediation API. loadAd builds the VALVONEX ad
 * under the lock and attaches a listener, and handleValvonexEvent posts every listener event to
 * the main thread. There each event becomes a call on either the load callback or the rewarded
 * callback that onSuccess returned. showAd depends on an earlier loadAd. destroy is the shared
 * teardown for load failure, show failure and dismissal, and it clears both the ad and the
 * callback. The reward amount and type are read from the ad params only when the video completes.
 */
package com.valvonex.sdk.customevent;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.android.gms.ads.mediation.MediationAdLoadCallback;
import com.google.android.gms.ads.mediation.MediationRewardedAd;
import com.google.android.gms.ads.mediation.MediationRewardedAdCallback;
import com.google.android.gms.ads.mediation.MediationRewardedAdConfiguration;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.valvonex.sdk.Reason;
import com.valvonex.sdk.ValvonexInterstitial;
import com.valvonex.sdk.ValvonexInterstitialListener;

/**
 * Serves an AdMob rewarded ad from a ValvonexInterstitial, adding video start and completion events.
 * Each instance serves a single load; after a load failure, show failure or dismissal it is torn
 * down and nothing here loads it again. The lock guards valvonexInterstitial and rewardedAdCallback,
 * which are touched from the calling thread and from the main thread.
 */
public class AdMobValvonexCustomEventRewarded implements MediationRewardedAd {

    private static final String LOG_TAG = "AdMobValvonexCustomEvent";

    private final MediationRewardedAdConfiguration mediationRewardedAdConfiguration;
    private final MediationAdLoadCallback<MediationRewardedAd, MediationRewardedAdCallback> mediationAdLoadCallback;
    /**
     * Set only when the LOADED event calls onSuccess, and null before that and after destroy,
     * which is why every later event case checks it before use.
     */
    private MediationRewardedAdCallback rewardedAdCallback = null;

    /**
     * Non-null from loadAd until destroy, and showAd decides from this field alone whether there
     * is an ad to show.
     */
    private ValvonexInterstitial valvonexInterstitial = null;
    private final Object lock = new Object();

    // Types of events from the VALVONEX interstitial listener
    private enum ValvonexInterstitialEventType {
        LOADED,             // Ad loaded
        FAILED_TO_LOAD,     // Ad failed to load
        SHOWN,              // Ad shown
        FAILED_TO_SHOW,     // Ad failed to show
        CLICKED,            // Ad clicked
        VIDEO_STARTED,      // Ad video started playing
        /**
         * Completion is the one event that grants a reward; VIDEO_STARTED only forwards
         * onVideoStart.
         */
        VIDEO_COMPLETED,    // Ad video completed playing
        DISMISSED           // Ad dismissed
    }

    /**
     * Only stores the configuration and callback; no VALVONEX request is made until loadAd is
     * called.
     */
    public AdMobValvonexCustomEventRewarded(@NonNull MediationRewardedAdConfiguration mediationRewardedAdConfiguration,
                                              @NonNull MediationAdLoadCallback<MediationRewardedAd,
                                                      MediationRewardedAdCallback> mediationAdLoadCallback) {
        this.mediationRewardedAdConfiguration = mediationRewardedAdConfiguration;
        this.mediationAdLoadCallback = mediationAdLoadCallback;
    }

    /**
     * Must be called once before showAd, otherwise showAd finds no VALVONEX ad and only logs.
     */
    public void loadAd() {
        Log.i(LOG_TAG, "AdMobValvonexCustomEventRewarded loadAd() called");

        // Get the zone ID
        final Integer zoneId = AdMobValvonexCustomEvent.parseAdParam(mediationRewardedAdConfiguration, AdMobValvonexCustomEvent.PARAM_ZONE_ID);
        // Without a zone ID no VALVONEX request is made, so the load fails at once and there is
        // nothing to destroy.
        if (zoneId == null) {
            Log.w(LOG_TAG, "Cannot load VALVONEX interstitial (for rewarded ad) because zone ID cannot be parsed");
            // Reported directly rather than through handleValvonexEvent, so this one failure
            // arrives on the calling thread, while every other load outcome arrives on the main
            // thread.
            mediationAdLoadCallback.onFailure(AdMobValvonexCustomEvent.generateError(Reason.INVALID_PARAM, "Unable to parse zone ID"));
            return;
        }
        Log.d(LOG_TAG, "Attempting to load VALVONEX interstitial (for rewarded ad) with zone ID " + zoneId);

        // Get the app context
        final Context context = mediationRewardedAdConfiguration.getContext();

        // Get the request token from the mediation extras
        final Bundle bundle = mediationRewardedAdConfiguration.getMediationExtras();
        // A missing extras bundle and a missing key both give null, and in that case no token is
        // set on the VALVONEX ad.
        final String requestToken = (bundle == null) ? null : bundle.getString("VALVONEX_REQUEST_TOKEN", null);

        // Every listener event goes through handleValvonexEvent, so AdMob is called back only on the
        // main thread, whatever thread VALVONEX reports on.
        final ValvonexInterstitialListener valvonexInterstitialListener = new ValvonexInterstitialListener() {
            @Override
            public void onAdLoaded(ValvonexInterstitial interstitial) {
                Log.v(LOG_TAG, "VALVONEX interstitial (for rewarded ad) loaded");
                handleValvonexEvent(context, ValvonexInterstitialEventType.LOADED, null);
            }

            @Override
            public void onAdFailedToLoad(ValvonexInterstitial interstitial, Reason reason) {
                Log.v(LOG_TAG, "VALVONEX interstitial (for rewarded ad) failed to load: " + reason);
                handleValvonexEvent(context, ValvonexInterstitialEventType.FAILED_TO_LOAD, reason);
            }

            @Override
            public void onAdShown(ValvonexInterstitial interstitial) {
                Log.v(LOG_TAG, "VALVONEX interstitial (for rewarded ad) shown");
                handleValvonexEvent(context, ValvonexInterstitialEventType.SHOWN, null);
            }

            @Override
            public void onAdFailedToShow(ValvonexInterstitial interstitial, Reason reason) {
                Log.v(LOG_TAG, "VALVONEX interstitial (for rewarded ad) failed to show: " + reason);
                handleValvonexEvent(context, ValvonexInterstitialEventType.FAILED_TO_SHOW, reason);
            }

            @Override
            public void onAdClicked(ValvonexInterstitial interstitial) {
                Log.v(LOG_TAG, "VALVONEX interstitial (for rewarded ad) clicked");
                handleValvonexEvent(context, ValvonexInterstitialEventType.CLICKED, null);
            }

            @Override
            public void onAdVideoStarted(ValvonexInterstitial interstitial) {
                Log.v(LOG_TAG, "VALVONEX interstitial (for rewarded ad) video started");
                handleValvonexEvent(context, ValvonexInterstitialEventType.VIDEO_STARTED, null);
            }

            @Override
            public void onAdVideoCompleted(ValvonexInterstitial interstitial) {
                Log.v(LOG_TAG, "VALVONEX interstitial (for rewarded ad) video completed");
                handleValvonexEvent(context, ValvonexInterstitialEventType.VIDEO_COMPLETED, null);
            }

            @Override
            public void onAdDismissed(ValvonexInterstitial interstitial) {
                Log.v(LOG_TAG, "VALVONEX interstitial (for rewarded ad) dismissed");
                handleValvonexEvent(context, ValvonexInterstitialEventType.DISMISSED, null);
            }
        };

        // Request interstitial ad
        synchronized (lock) {
            // The whole setup runs under the lock, so a showAd on another thread sees either no ad
            // or one that already has its token and listener. The listener is attached before
            // loadAd so a load event cannot be missed.
            valvonexInterstitial = new ValvonexInterstitial(context);
            if (requestToken != null) {
                valvonexInterstitial.setRequestToken(requestToken);
            }
            valvonexInterstitial.setAdListener(valvonexInterstitialListener);
            valvonexInterstitial.loadAd(zoneId);
        }
    }

    @Override
    public void showAd(@NonNull Context context) {
        Log.v(LOG_TAG, "AdMobValvonexCustomEventRewarded showAd() called");
        synchronized (lock) {
            // With the ad present, the result of showing comes back later as a SHOWN or
            // FAILED_TO_SHOW event, not from this call.
            if (valvonexInterstitial != null) {
                valvonexInterstitial.showAd();
            } else {
                Log.i(LOG_TAG, "Cannot show VALVONEX interstitial (for rewarded ad) because it has not been loaded");
                if (rewardedAdCallback != null) {
                    rewardedAdCallback.onAdFailedToShow(AdMobValvonexCustomEvent.generateError(Reason.INVALID_STATE, "VALVONEX interstitial (for rewarded ad) has not been loaded"));
                }
            }
        }
    }

    // Posts a VALVONEX listener event to the main thread and performs the matching
    //  callback back to AdMob there.
    private void handleValvonexEvent(Context context, final ValvonexInterstitialEventType valvonexInterstitialEventType, final Reason reason) {
        // Every Handler posts to the same main looper queue, so events are handled in the order
        // VALVONEX delivered them.
        new Handler(context.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    // Holding the lock makes each AdMob callback, together with any destroy that
                    // follows it, one step relative to showAd running on another thread.
                    synchronized (lock) {
                        switch (valvonexInterstitialEventType) {
                            case LOADED:
                                // The returned callback receives every later show, click, video
                                // and close event; events that arrive while it is still null are
                                // dropped by the checks below.
                                rewardedAdCallback = mediationAdLoadCallback.onSuccess(AdMobValvonexCustomEventRewarded.this);
                                break;
                            case FAILED_TO_LOAD:
                                mediationAdLoadCallback.onFailure(AdMobValvonexCustomEvent.generateError(reason, "Interstitial (for rewarded ad) failed to load: " + reason.name()));
                                // destroy takes the lock that this runnable already holds; Java
                                // monitors are reentrant, so this does not deadlock.
                                destroy();
                                break;
                            case SHOWN:
                                if (rewardedAdCallback != null) {
                                    rewardedAdCallback.onAdOpened();
                                    // A single SHOWN event reports both the open and the
                                    // impression.
                                    rewardedAdCallback.reportAdImpression();
                                }
                                break;
                            case FAILED_TO_SHOW:
                                if (rewardedAdCallback != null) {
                                    rewardedAdCallback.onAdFailedToShow(AdMobValvonexCustomEvent.generateError(reason, "Interstitial (for rewarded ad) ad failed to show: " + reason.name()));
                                }
                                destroy();
                                break;
                            case CLICKED:
                                if (rewardedAdCallback != null) {
                                    // Only the click is reported for this ad type; nothing else is
                                    // signalled to AdMob.
                                    rewardedAdCallback.reportAdClicked();
                                }
                                break;
                            case VIDEO_STARTED:
                                if (rewardedAdCallback != null) {
                                    rewardedAdCallback.onVideoStart();
                                }
                                break;
                            case VIDEO_COMPLETED:
                                if (rewardedAdCallback != null) {
                                    // The reward is granted on completion itself, before and
                                    // independent of dismissal.
                                    rewardedAdCallback.onVideoComplete();

                                    // The item reads its params lazily, parsing the ad
                                    // configuration again on every getAmount or getType call
                                    // instead of caching a value.
                                    RewardItem reward = new RewardItem() {
                                        @Override
                                        public int getAmount() {
                                            Integer rewardAmount = AdMobValvonexCustomEvent.parseAdParam(mediationRewardedAdConfiguration, AdMobValvonexCustomEvent.PARAM_REWARD_AMOUNT);
                                            // An amount param that cannot be parsed gives a reward
                                            // of 0, not an error.
                                            return (rewardAmount == null) ? 0 : rewardAmount;
                                        }

                                        @NonNull
                                        @Override
                                        public String getType() {
                                            String rewardType = AdMobValvonexCustomEvent.parseAdParam(mediationRewardedAdConfiguration, AdMobValvonexCustomEvent.PARAM_REWARD_TYPE);
                                            // A missing or unparsable type becomes an empty
                                            // string, so getType never returns null.
                                            return (rewardType == null) ? "" : rewardType;
                                        }
                                    };
                                    rewardedAdCallback.onUserEarnedReward(reward);
                                }
                                break;
                            case DISMISSED:
                                if (rewardedAdCallback != null) {
                                    rewardedAdCallback.onAdClosed();
                                }
                                // Dismissal ends this instance: afterwards showAd finds no ad and
                                // any further event finds no callback.
                                destroy();
                                break;
                        }
                    }
                } catch (Exception e) {
                    // Any exception from an AdMob callback is logged and swallowed so it does not
                    // escape the main looper. Because the exception stops its case, a destroy
                    // placed after the throwing call does not run.
                    Log.w(LOG_TAG, "Exception invoking AdMob callback while handling VALVONEX interstitial (for rewarded ad) event "
                            + valvonexInterstitialEventType.name() + ": " + e.getMessage());
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Runs on the main thread from the event runnable; a second call finds both fields null and
     * only logs.
     */
    private void destroy() {
        synchronized (lock) {
            Log.v(LOG_TAG, "Destroying AdMobValvonexCustomEventRewarded");
            if (valvonexInterstitial != null) {
                valvonexInterstitial.destroy();
                valvonexInterstitial = null;
            }
            // Clearing the callback turns every later event into a no-op, since each case checks
            // it for null.
            rewardedAdCallback = null;
        }
    }
}
