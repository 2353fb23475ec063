package com.valvonex.sdk.customevent;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;

import androidx.annotation.NonNull;

import com.google.android.gms.ads.mediation.MediationAdLoadCallback;
import com.google.android.gms.ads.mediation.MediationBannerAd;
import com.google.android.gms.ads.mediation.MediationBannerAdCallback;
import com.google.android.gms.ads.mediation.MediationBannerAdConfiguration;
import com.valvonex.sdk.Reason;
import com.valvonex.sdk.ValvonexBanner;
import com.valvonex.sdk.ValvonexBannerListener;
import com.valvonex.sdk.util.DefaultActivityLifecycleCallbacks;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Wraps one ValvonexBanner for one AdMob banner request. Every VALVONEX event goes through
 * handleValvonexEvent onto the main thread, and destroy() tears down the listener, timer and banner.
 */
public class AdMobValvonexCustomEventBanner implements MediationBannerAd {
    private enum ValvonexBannerEventType {
        LOADED,
        FAILED_TO_LOAD,
        CLICKED,
        RESUMED,
        EXPANDED,
        COLLAPSED,
    };

    private static final String LOG_TAG = "AdMobValvonexCustomEvent";
    private final MediationAdLoadCallback<MediationBannerAd, MediationBannerAdCallback> mediationAdLoadCallback;
    private final MediationBannerAdConfiguration mediationBannerAdConfiguration;
    /**
     * May be an application context, in which case click and resume tracking is skipped. destroy()
     * sets it to null, which also stops onActivityResumed from matching any activity.
     */
    private Context context;

    private ValvonexBanner valvonexBanner = null;
    private MediationBannerAdCallback mediationBannerAdCallback = null;

    // Guards the banner, the AdMob callback and the rest of the mutable adapter state
    private final Object lock = new Object();

    // Watches for the banner's activity resuming after a click so we can report the ad closed
    private Application.ActivityLifecycleCallbacks activityLifecycleCallbacks = new DefaultActivityLifecycleCallbacks() {
        @Override
        public void onActivityResumed(@NonNull Activity activity) {
            // Check whether this is the activity that the banner was created in
            if (context == activity) {
                handleValvonexEvent(ValvonexBannerEventType.RESUMED, null);
            }
        }
    };

    /**
     * java.util.Timer starts its own thread when constructed, so each instance owns one from
     * creation until destroy() cancels it.
     */
    private Timer bannerStatusPollingTimer = new Timer();


    public AdMobValvonexCustomEventBanner(@NonNull MediationBannerAdConfiguration mediationBannerAdConfiguration, @NonNull MediationAdLoadCallback<MediationBannerAd, MediationBannerAdCallback> mediationAdLoadCallback) {
        this.mediationBannerAdConfiguration = mediationBannerAdConfiguration;
        this.mediationAdLoadCallback = mediationAdLoadCallback;

        // Get the context from the banner ad configuration. This could turn out to be an
        // application context rather than an activity.
        context = mediationBannerAdConfiguration.getContext();
    }

    public void loadAd() {
        Log.v(LOG_TAG, "AdMobValvonexCustomEventBanner loadAd() called");

        // Parse out the zone ID so we can create and initialize the VALVONEX ad view
        Integer zoneId = AdMobValvonexCustomEvent.<Integer>parseAdParam(mediationBannerAdConfiguration, AdMobValvonexCustomEvent.PARAM_ZONE_ID);
        // A missing zone ID fails synchronously with INVALID_PARAM, which generateError maps to
        // code 1, before any banner or listener is created. destroy() cancels the polling timer
        // made at construction.
        if (zoneId == null) {
            Log.w(LOG_TAG, "Cannot load VALVONEX banner because zone ID cannot be parsed");
            mediationAdLoadCallback.onFailure(AdMobValvonexCustomEvent.generateError(Reason.INVALID_PARAM, "Unable to parse zone ID"));
            destroy();
            return;
        }
        Log.d(LOG_TAG, "Attempting to load VALVONEX banner with zone ID " + zoneId);

        // Extract the request token if applicable
        Bundle bundle = mediationBannerAdConfiguration.getMediationExtras();
        String requestToken = bundle == null ? null : bundle.getString("VALVONEX_REQUEST_TOKEN", null);

        // Create a listener to receive notifications of VALVONEX ad view events
        ValvonexBannerListener valvonexBannerListener = new ValvonexBannerListener() {
            public void onAdLoaded(ValvonexBanner valvonexBanner) {
                Log.v(LOG_TAG, "VALVONEX banner loaded");
                handleValvonexEvent(ValvonexBannerEventType.LOADED, null);
            }

            public void onAdFailed(ValvonexBanner valvonexBanner, Reason reason) {
                Log.v(LOG_TAG, "VALVONEX banner failed to load: " + reason);
                handleValvonexEvent(ValvonexBannerEventType.FAILED_TO_LOAD, reason);
            }

            public void onAdClicked(ValvonexBanner valvonexBanner) {
                Log.v(LOG_TAG, "VALVONEX banner clicked");
                handleValvonexEvent(ValvonexBannerEventType.CLICKED, null);
            }

            public void onAdExpanded(ValvonexBanner valvonexBanner) {
                Log.v(LOG_TAG, "VALVONEX banner expanded");
                handleValvonexEvent(ValvonexBannerEventType.EXPANDED, null);
            }

            public void onAdCollapsed(ValvonexBanner valvonexBanner) {
                Log.v(LOG_TAG, "VALVONEX banner collapsed");
                handleValvonexEvent(ValvonexBannerEventType.COLLAPSED, null);
            }
        };

        // Create the VALVONEX banner and tell it to load
        synchronized (lock) {
            // Built under the lock so the posted event handler and the polling task, which take
            // the same lock, never see a half-configured banner.
            valvonexBanner = new ValvonexBanner(context) {
                @Override
                protected void onDetachedFromWindow() {
                    super.onDetachedFromWindow();
                    // Inside this anonymous subclass, destroy() resolves to ValvonexBanner's own
                    // method, not the adapter's. The adapter's cleanup after a detach comes from
                    // the polling task.
                    destroy();
                }
            };
            if (requestToken != null) {
                valvonexBanner.setRequestToken(requestToken);
            }
            // Set refresh interval to 0 so the banner won't refresh itself
            valvonexBanner.updateRefreshIntervalFromServer(0);
            valvonexBanner.setAdListener(valvonexBannerListener);
            // The banner will report a .loadAd() success or failure through the MediationAdLoadCallback
            // interface and we'll stash the MediationBannerAdCallback we get back from success.
            valvonexBanner.loadAd(zoneId);
        }
    }

    @Override
    public @NonNull View getView() {
        // Return the VALVONEX banner view. It is destroyed when it is detached from the window.
        return valvonexBanner;
    }

    private void handleValvonexEvent(final ValvonexBannerEventType valvonexBannerEventType, final Reason reason) {
        // Handle every event on the main thread
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    synchronized (lock) {
                        switch (valvonexBannerEventType) {
                            case LOADED:
                                // The banner has loaded. Store the returned mediationBannerAdCallback
                                // for reporting clicks, impressions, etc.
                                mediationBannerAdCallback = mediationAdLoadCallback.onSuccess(AdMobValvonexCustomEventBanner.this);

                                // Report an impression as soon as the banner has loaded.
                                mediationBannerAdCallback.reportAdImpression();

                                // There is no callback when the adapter is disassociated from the view,
                                // so we have to poll for that.
                                if (bannerStatusPollingTimer != null) {
                                    // The first check runs after 1000 ms, then every 1000 ms, on
                                    // the Timer's thread rather than the main thread, hence the
                                    // lock. After destroy() the timer is null, so a late LOADED
                                    // schedules nothing.
                                    bannerStatusPollingTimer.schedule(new TimerTask() {
                                        @Override
                                        public void run() {
                                            synchronized (lock) {
                                                // A banner that was never attached also reads as
                                                // detached, so if it is not in a window by the first
                                                // tick the adapter is destroyed.
                                                if (valvonexBanner != null && !valvonexBanner.isAttachedToWindow()) {
                                                    Log.v(LOG_TAG, "VALVONEX banner is no longer attached to window and will be destroyed");
                                                    // destroy() re-enters the same monitor, which Java
                                                    // allows, and cancels the timer from inside its own
                                                    // task. Timer permits that, and this run becomes the
                                                    // last.
                                                    AdMobValvonexCustomEventBanner.this.destroy();
                                                }
                                            }
                                        }
                                    }, 1000, 1000);
                                }
                                break;

                            case FAILED_TO_LOAD:
                                // The banner has failed to load. Report this to AdMob and destroy the banner.
                                mediationAdLoadCallback.onFailure(AdMobValvonexCustomEvent.generateError(reason, "Banner failed to load :" + reason.name()));
                                // Safe to call while holding the lock because destroy() takes the
                                // same reentrant monitor.
                                destroy();
                                break;

                            case CLICKED:
                                // If the context is an activity, listen for it resuming so we can report
                                // the ad closed when the user returns
                                if (context != null && context instanceof Activity) {
                                    Activity activity = (Activity) context;
                                    // Each click registers the same callbacks object. RESUMED or
                                    // destroy() removes it.
                                    activity.getApplication().registerActivityLifecycleCallbacks(activityLifecycleCallbacks);
                                }

                                // Report a click, that the ad was opened and that the user left the application
                                if (mediationBannerAdCallback != null) {
                                    mediationBannerAdCallback.reportAdClicked();
                                    mediationBannerAdCallback.onAdOpened();
                                    mediationBannerAdCallback.onAdLeftApplication();
                                }
                                break;

                            case RESUMED:
                                // The activity has resumed, so we're probably returning from whatever the
                                // click opened. Stop listening and report that the ad closed.
                                if (context != null && context instanceof Activity) {
                                    Activity activity = (Activity) context;
                                    // RESUMED only arrives while the callbacks are registered,
                                    // that is after a click with an Activity context. The
                                    // onAdClosed below therefore pairs with the onAdOpened from
                                    // CLICKED.
                                    activity.getApplication().unregisterActivityLifecycleCallbacks(activityLifecycleCallbacks);
                                }
                                if (mediationBannerAdCallback != null) {
                                    mediationBannerAdCallback.onAdClosed();
                                }
                                break;

                            case EXPANDED:
                                // Report the banner expanded
                                if (mediationBannerAdCallback != null) {
                                    mediationBannerAdCallback.onAdOpened();
                                }
                                break;

                            case COLLAPSED:
                                // Report the banner closed
                                if (mediationBannerAdCallback != null) {
                                    mediationBannerAdCallback.onAdClosed();
                                }
                                break;

                            default:
                                break;
                        }
                    }
                } catch (Exception e) {
                    // Catching here stops a throwing AdMob callback, or a null reason on
                    // FAILED_TO_LOAD, from crashing the main thread. The event is logged and
                    // dropped.
                    Log.w(LOG_TAG, "Exception invoking AdMob callback while handling VALVONEX banner event " +
                            valvonexBannerEventType.name() + ": " + e.getMessage());
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Each step nulls what it released, so a second call, such as from the polling task after a
     * failed load, finds nothing left to do.
     */
    private void destroy() {
        synchronized (lock) {
            Log.v(LOG_TAG, "Destroying AdMobValvonexCustomEventBanner");

            // Get rid of the activity lifecycle listener
            if (context != null) {
                if (context instanceof Activity && activityLifecycleCallbacks != null) {
                    Activity activity = (Activity) context;
                    activity.getApplication().unregisterActivityLifecycleCallbacks(activityLifecycleCallbacks);
                    // Nulling it keeps a second destroy() from unregistering again.
                    activityLifecycleCallbacks = null;
                }
                context = null;
            }
            // Stop polling for the banner being detached from the window
            if (bannerStatusPollingTimer != null) {
                bannerStatusPollingTimer.cancel();
                bannerStatusPollingTimer = null;
            }

            // Finally get rid of the banner
            if (valvonexBanner != null) {
                valvonexBanner.destroy();
                valvonexBanner = null;
            }

            // Clear the banner ad callback
            mediationBannerAdCallback = null;
        }
    }

}
