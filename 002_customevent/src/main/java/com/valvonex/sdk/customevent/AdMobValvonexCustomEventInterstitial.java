package com.valvonex.sdk.customevent;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.android.gms.ads.mediation.MediationAdLoadCallback;
import com.google.android.gms.ads.mediation.MediationInterstitialAd;
import com.google.android.gms.ads.mediation.MediationInterstitialAdCallback;
import com.google.android.gms.ads.mediation.MediationInterstitialAdConfiguration;
import com.valvonex.sdk.Reason;
import com.valvonex.sdk.ValvonexInterstitial;
import com.valvonex.sdk.ValvonexInterstitialListener;

/**
 * Bridges one ValvonexInterstitial to AdMob's interstitial mediation API. Each instance serves a
 * single load; after a load failure, show failure or dismissal it is torn down and nothing here
 * loads it again. The lock guards valvonexInterstitial and interstitialAdCallback, which are touched
 * from the calling thread and from the main thread.
 */
public class AdMobValvonexCustomEventInterstitial implements MediationInterstitialAd {

    private static final String LOG_TAG = "AdMobValvonexCustomEvent";

    private final MediationInterstitialAdConfiguration mediationInterstitialAdConfiguration;
    private final MediationAdLoadCallback<MediationInterstitialAd, MediationInterstitialAdCallback> mediationAdLoadCallback;
    /**
     * Stays null until AdMob accepts the loaded ad and is cleared again by destroy(); every event
     * that reports to AdMob checks it first.
     */
    private MediationInterstitialAdCallback interstitialAdCallback = null;

    private ValvonexInterstitial valvonexInterstitial = null;
    private final Object lock = new Object();

    // Types of events from the VALVONEX interstitial listener
    private enum ValvonexInterstitialEventType {
        LOADED,             // Ad loaded
        FAILED_TO_LOAD,     // Ad failed to load
        SHOWN,              // Ad shown
        FAILED_TO_SHOW,     // Ad failed to show
        CLICKED,            // Ad clicked
        DISMISSED           // Ad dismissed
    }

    public AdMobValvonexCustomEventInterstitial(@NonNull MediationInterstitialAdConfiguration mediationInterstitialAdConfiguration,
                                              @NonNull MediationAdLoadCallback<MediationInterstitialAd,
                                                      MediationInterstitialAdCallback> mediationAdLoadCallback) {
        this.mediationInterstitialAdConfiguration = mediationInterstitialAdConfiguration;
        this.mediationAdLoadCallback = mediationAdLoadCallback;
    }

    public void loadAd() {
        Log.i(LOG_TAG, "AdMobValvonexCustomEventInterstitial loadAd() called");

        // Get the zone ID
        final Integer zoneId = AdMobValvonexCustomEvent.parseAdParam(mediationInterstitialAdConfiguration, AdMobValvonexCustomEvent.PARAM_ZONE_ID);
        // Without a zone ID no VALVONEX request is made, so the load fails at once and there is
        // nothing to destroy.
        if (zoneId == null) {
            Log.w(LOG_TAG, "Cannot load VALVONEX interstitial because zone ID cannot be parsed");
            mediationAdLoadCallback.onFailure(AdMobValvonexCustomEvent.generateError(Reason.INVALID_PARAM, "Unable to parse zone ID"));
            return;
        }
        Log.d(LOG_TAG, "Attempting to load VALVONEX interstitial with zone ID " + zoneId);

        // Get the app context
        final Context context = mediationInterstitialAdConfiguration.getContext();

        // Get the request token from the mediation extras
        final Bundle bundle = mediationInterstitialAdConfiguration.getMediationExtras();
        // The token is optional; a missing extras bundle or a missing key leaves the request
        // without one.
        final String requestToken = (bundle == null) ? null : bundle.getString("VALVONEX_REQUEST_TOKEN", null);

        // Every listener event goes through handleValvonexEvent, so AdMob is called back only on the
        // main thread, whatever thread VALVONEX reports on.
        final ValvonexInterstitialListener valvonexInterstitialListener = new ValvonexInterstitialListener() {
            @Override
            public void onAdLoaded(ValvonexInterstitial interstitial) {
                Log.v(LOG_TAG, "VALVONEX interstitial loaded");
                handleValvonexEvent(context, ValvonexInterstitialEventType.LOADED, null);
            }

            @Override
            public void onAdFailedToLoad(ValvonexInterstitial interstitial, Reason reason) {
                Log.v(LOG_TAG, "VALVONEX interstitial failed to load: " + reason);
                handleValvonexEvent(context, ValvonexInterstitialEventType.FAILED_TO_LOAD, reason);
            }

            @Override
            public void onAdShown(ValvonexInterstitial interstitial) {
                Log.v(LOG_TAG, "VALVONEX interstitial shown");
                handleValvonexEvent(context, ValvonexInterstitialEventType.SHOWN, null);
            }

            @Override
            public void onAdFailedToShow(ValvonexInterstitial interstitial, Reason reason) {
                Log.v(LOG_TAG, "VALVONEX interstitial failed to show: " + reason);
                handleValvonexEvent(context, ValvonexInterstitialEventType.FAILED_TO_SHOW, reason);
            }

            @Override
            public void onAdClicked(ValvonexInterstitial interstitial) {
                Log.v(LOG_TAG, "VALVONEX interstitial clicked");
                handleValvonexEvent(context, ValvonexInterstitialEventType.CLICKED, null);
            }

            @Override
            public void onAdDismissed(ValvonexInterstitial interstitial) {
                Log.v(LOG_TAG, "VALVONEX interstitial dismissed");
                handleValvonexEvent(context, ValvonexInterstitialEventType.DISMISSED, null);
            }
        };

        // Request interstitial ad
        synchronized (lock) {
            // The listener is attached before loadAd() so no load result is missed. Posted events
            // take the same lock, so none can run until this block has finished setting the field.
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
        Log.v(LOG_TAG, "AdMobValvonexCustomEventInterstitial showAd() called");
        synchronized (lock) {
            // Null before loadAd(), after a zone ID failure, or after destroy(). Those same paths
            // also leave interstitialAdCallback null, so then only the log records the attempt.
            if (valvonexInterstitial != null) {
                valvonexInterstitial.showAd();
            } else {
                Log.i(LOG_TAG, "Cannot show VALVONEX interstitial because it has not been loaded");
                if (interstitialAdCallback != null) {
                    interstitialAdCallback.onAdFailedToShow(AdMobValvonexCustomEvent.generateError(Reason.INVALID_STATE, "VALVONEX interstitial has not been loaded"));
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
                    // destroy() takes this lock again from inside the switch; Java monitors are
                    // reentrant, so that does not block.
                    synchronized (lock) {
                        switch (valvonexInterstitialEventType) {
                            case LOADED:
                                // Only from here on can show, click and dismiss events reach
                                // AdMob.
                                interstitialAdCallback = mediationAdLoadCallback.onSuccess(AdMobValvonexCustomEventInterstitial.this);
                                break;
                            case FAILED_TO_LOAD:
                                mediationAdLoadCallback.onFailure(AdMobValvonexCustomEvent.generateError(reason, "Interstitial failed to load: " + reason.name()));
                                // Releases the VALVONEX ad, so a later showAd() finds it null.
                                destroy();
                                break;
                            case SHOWN:
                                if (interstitialAdCallback != null) {
                                    interstitialAdCallback.onAdOpened();
                                    interstitialAdCallback.reportAdImpression();
                                }
                                break;
                            case FAILED_TO_SHOW:
                                if (interstitialAdCallback != null) {
                                    interstitialAdCallback.onAdFailedToShow(AdMobValvonexCustomEvent.generateError(reason, "Interstitial ad failed to show: " + reason.name()));
                                }
                                destroy();
                                break;
                            case CLICKED:
                                if (interstitialAdCallback != null) {
                                    interstitialAdCallback.reportAdClicked();
                                    // A click is also reported to AdMob as leaving the
                                    // application.
                                    interstitialAdCallback.onAdLeftApplication();
                                }
                                break;
                            case DISMISSED:
                                if (interstitialAdCallback != null) {
                                    interstitialAdCallback.onAdClosed();
                                }
                                // Closing is reported before destroy() clears the callback; later
                                // events from the released ad reach no AdMob callback.
                                destroy();
                                break;
                        }
                    }
                } catch (Exception e) {
                    // Any exception from a callback ends here instead of escaping the main looper,
                    // where it would crash the app.
                    Log.w(LOG_TAG, "Exception invoking AdMob callback while handling VALVONEX interstitial event "
                            + valvonexInterstitialEventType.name() + ": " + e.getMessage());
                    e.printStackTrace();
                }
            }
        });
    }

    private void destroy() {
        // Calling this again only logs, because both fields are already null.
        synchronized (lock) {
            Log.v(LOG_TAG, "Destroying AdMobValvonexCustomEventInterstitial");
            if (valvonexInterstitial != null) {
                valvonexInterstitial.destroy();
                valvonexInterstitial = null;
            }
            interstitialAdCallback = null;
        }
    }
}
