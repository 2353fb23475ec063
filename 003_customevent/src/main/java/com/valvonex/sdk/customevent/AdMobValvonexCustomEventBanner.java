/*
 * Adapts one VALVONEX banner view to AdMob's MediationBannerAd contract for a single request.
 * loadAd checks the zone ID and rejects circular requests using a request token and a one-minute
 * LocalCache entry. It then builds a banner with auto-refresh off and starts its load.
 * handleValvonexEvent reposts each listener event to the main looper and turns it, under the
 * shared lock, into AdMob load, impression, click, open and close reports. destroy() runs on a
 * failed or invalid load, when the banner detaches from its window, or when a once-per-second
 * timer finds it unattached.
 */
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
import com.valvonex.sdk.util.LocalCache;
import com.valvonex.sdk.util.Util;
import com.valvonex.sdk.util.Vlog;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

/**
 * Wraps one ValvonexBanner for one AdMob banner request. It is single-use: destroy() nulls the
 * context, timer, banner and callback, and nothing recreates them.
 */
public class AdMobValvonexCustomEventBanner implements MediationBannerAd {
   private static final String LOG_TAG = "AdMobValvonexCustomEvent";

   /**
    * Events funnelled through handleValvonexEvent; RESUMED comes from the activity lifecycle, the
    * rest from the banner listener.
    */
   private enum ValvonexBannerEventType {
      LOADED,
      FAILED_TO_LOAD,
      CLICKED,
      RESUMED,
      EXPANDED,
      COLLAPSED
   }

   /**
    * Not final because destroy() nulls it; also compared with each resumed activity to spot the
    * user returning after a click.
    */
   private Context context;
   private ValvonexBanner valvonexBanner = null;
   private final MediationBannerAdConfiguration mediationBannerAdConfiguration;
   private final MediationAdLoadCallback<MediationBannerAd, MediationBannerAdCallback> mediationAdLoadCallback;
   /**
    * Null until the LOADED event stores the value returned by onSuccess, and again after
    * destroy(); click, open and close reports are skipped while it is null.
    */
   private MediationBannerAdCallback mediationBannerAdCallback = null;
   /**
    * Guards banner setup, event handling, the attachment poll and destroy(), which can run on the
    * loading thread, the main thread and the timer's thread.
    */
   private final Object lock = new Object();

   // Timer to poll whether the banner is still attached to a window
   private Timer bannerStatusPollingTimer = new Timer();

   /**
    * Registered only after a click; the identity check ignores resumes of any activity other than
    * the banner's own context.
    */
   private Application.ActivityLifecycleCallbacks activityLifecycleCallbacks = new DefaultActivityLifecycleCallbacks() {
      @Override
      public void onActivityResumed(@NonNull Activity activity) {
         if (context == activity) {
            handleValvonexEvent(ValvonexBannerEventType.RESUMED, null);
         }
      }
   };

   public AdMobValvonexCustomEventBanner(@NonNull MediationBannerAdConfiguration mediationBannerAdConfiguration,
                                       @NonNull MediationAdLoadCallback<MediationBannerAd, MediationBannerAdCallback> mediationAdLoadCallback) {
      this.mediationBannerAdConfiguration = mediationBannerAdConfiguration;
      this.mediationAdLoadCallback = mediationAdLoadCallback;
      this.context = mediationBannerAdConfiguration.getContext();
   }

   /**
    * Each early failure reports to mediationAdLoadCallback and then calls destroy(), so no banner
    * is created on those paths.
    */
   public void loadAd() {
      Log.v(LOG_TAG, "AdMobValvonexCustomEventBanner loadAd() called");

      Integer zoneId = AdMobValvonexCustomEvent.parseAdParam(mediationBannerAdConfiguration, AdMobValvonexCustomEvent.PARAM_ZONE_ID);
      if (zoneId == null) {
         Log.w(LOG_TAG, "Cannot load VALVONEX banner because zone ID cannot be parsed");
         mediationAdLoadCallback.onFailure(AdMobValvonexCustomEvent.generateError(Reason.INVALID_PARAM, "Unable to parse zone ID"));
         destroy();
         return;
      }

      Log.d(LOG_TAG, "Attempting to load VALVONEX banner with zone ID " + zoneId);

      // Extract request token from mediation extras
      Bundle bundle = mediationBannerAdConfiguration.getMediationExtras();
      // A missing extras bundle or token passes null to Util.generateRequestToken, whose result is
      // used both for the circular check and as the cache key.
      String requestToken = bundle == null ? null : bundle.getString("VALVONEX_REQUEST_TOKEN", null);
      requestToken = Util.generateRequestToken(requestToken);
      // Fails with CIRCULAR_REQUEST, which generateError maps to code 9.
      if (Util.isCircularCustomEventRequest(requestToken, zoneId)) {
         Vlog.i(LOG_TAG, "Cannot load VALVONEX banner because circular request is requested");
         mediationAdLoadCallback.onFailure(AdMobValvonexCustomEvent.generateError(Reason.CIRCULAR_REQUEST, "Circular request"));
         destroy();
         return;
      }

      // Add zone ID to circular request cache
      LocalCache.put(requestToken, zoneId, TimeUnit.MINUTES.toMillis(1));

      // Each listener method only logs and forwards to handleValvonexEvent, so AdMob callbacks all
      // happen on the main thread.
      ValvonexBannerListener valvonexBannerListener = new ValvonexBannerListener() {
         @Override
         public void onAdLoaded(ValvonexBanner valvonexBanner) {
            Log.v(LOG_TAG, "VALVONEX banner loaded");
            handleValvonexEvent(ValvonexBannerEventType.LOADED, null);
         }

         @Override
         public void onAdFailed(ValvonexBanner valvonexBanner, Reason reason) {
            Log.v(LOG_TAG, "VALVONEX banner failed to load: " + reason);
            handleValvonexEvent(ValvonexBannerEventType.FAILED_TO_LOAD, reason);
         }

         @Override
         public void onAdClicked(ValvonexBanner valvonexBanner) {
            Log.v(LOG_TAG, "VALVONEX banner clicked");
            handleValvonexEvent(ValvonexBannerEventType.CLICKED, null);
         }

         @Override
         public void onAdExpanded(ValvonexBanner valvonexBanner) {
            Log.v(LOG_TAG, "VALVONEX banner expanded");
            handleValvonexEvent(ValvonexBannerEventType.EXPANDED, null);
         }

         @Override
         public void onAdCollapsed(ValvonexBanner valvonexBanner) {
            Log.v(LOG_TAG, "VALVONEX banner collapsed");
            handleValvonexEvent(ValvonexBannerEventType.COLLAPSED, null);
         }
      };

      // Held while the banner is built and wired, so the poll and destroy() cannot see a
      // half-set-up banner.
      synchronized (lock) {
         // The subclass ties teardown to the view itself: once it is detached from its window,
         // destroy() releases the timer, lifecycle callback and banner.
         valvonexBanner = new ValvonexBanner(context) {
            @Override
            protected void onDetachedFromWindow() {
               super.onDetachedFromWindow();
               destroy();
            }
         };

         if (requestToken != null) {
            this.valvonexBanner.setRequestToken(requestToken);
         }

         // Disable auto-refresh
         this.valvonexBanner.updateRefreshIntervalFromServer(0);
         this.valvonexBanner.setAdListener(valvonexBannerListener);
         // The listener is set before loadAd, so the first load result reaches handleValvonexEvent.
         this.valvonexBanner.loadAd(zoneId);
      }
   }

   /**
    * Returns null once destroy() has run, since destroy() clears valvonexBanner.
    */
   @NonNull
   @Override
   public View getView() {
      return valvonexBanner;
   }

   /**
    * Posts to the main looper so AdMob callbacks and lifecycle registration run on the UI thread,
    * then handles the event under the lock. An exception thrown by a callback is logged and
    * swallowed, so it does not crash the main thread.
    */
   private void handleValvonexEvent(final ValvonexBannerEventType valvonexBannerEventType, final Reason reason) {
      new Handler(Looper.getMainLooper()).post(new Runnable() {
         @Override
         public void run() {
            try {
               synchronized (lock) {
                  switch (valvonexBannerEventType) {
                     case LOADED:
                        // onSuccess hands this wrapper to AdMob and returns the callback used for
                        // all later reports; the impression is reported as soon as the ad loads.
                        mediationBannerAdCallback = mediationAdLoadCallback.onSuccess(AdMobValvonexCustomEventBanner.this);
                        mediationBannerAdCallback.reportAdImpression();

                        // The timer is null after destroy(), so a late LOADED event skips
                        // scheduling. The poll first runs 1000 ms after load and repeats every
                        // 1000 ms until destroy() cancels it.
                        if (bannerStatusPollingTimer != null) {
                           bannerStatusPollingTimer.schedule(new TimerTask() {
                              @Override
                              public void run() {
                                 synchronized (lock) {
                                    // Check if banner is attached to window
                                    if (valvonexBanner != null && !valvonexBanner.isAttachedToWindow()) {
                                       Log.v(LOG_TAG, "VALVONEX banner is no longer attached to window and will be destroyed");
                                       destroy();
                                    }
                                 }
                              }
                           }, 1000, 1000);
                        }
                        break;
                     // Only onAdFailed sends this event; its reason sets both the error code and
                     // the message, and the wrapper is then torn down.
                     case FAILED_TO_LOAD:
                        mediationAdLoadCallback.onFailure(AdMobValvonexCustomEvent.generateError(reason,
                               "Banner failed to load :" + reason.name()));
                        destroy();
                        break;
                     case CLICKED:
                        // When click occurs, will open browser.  We want to know when user returns to app.
                        if (context != null && context instanceof Activity) {
                           ((Activity)context).getApplication().registerActivityLifecycleCallbacks(activityLifecycleCallbacks);
                        }

                        // One click reports clicked, opened and left-application together; the
                        // matching close arrives later as RESUMED.
                        if (mediationBannerAdCallback != null) {
                           // Report click as well as left app event
                           mediationBannerAdCallback.reportAdClicked();
                           mediationBannerAdCallback.onAdOpened();
                           mediationBannerAdCallback.onAdLeftApplication();
                        }
                        break;
                     // Unregisters at once, so only the first resume after a click reports a
                     // close.
                     case RESUMED:
                        // Anticipate having only one click
                        if (context != null && context instanceof Activity) {
                           ((Activity)context).getApplication().unregisterActivityLifecycleCallbacks(activityLifecycleCallbacks);
                        }

                        if (mediationBannerAdCallback != null) {
                           mediationBannerAdCallback.onAdClosed();
                        }
                        break;
                     // Expand and collapse map onto open and close, separately from the open and
                     // close pair around a click.
                     case EXPANDED:
                        if (mediationBannerAdCallback != null) {
                           mediationBannerAdCallback.onAdOpened();
                        }
                        break;
                     case COLLAPSED:
                        if (mediationBannerAdCallback != null) {
                           mediationBannerAdCallback.onAdClosed();
                        }
                        break;
                  }
               }
            } catch (Exception e) {
               Log.w(LOG_TAG, "Exception invoking AdMob callback while handling VALVONEX banner event " +
                     valvonexBannerEventType.name() + ": " + e.getMessage());
               e.printStackTrace();
            }
         }
      });
   }

   /**
    * Each resource is released only if still non-null and is then nulled, so a later call skips
    * whatever an earlier call already cleared.
    */
   private void destroy() {
      synchronized (lock) {
         Log.v(LOG_TAG, "Destroying AdMobValvonexCustomEventBanner");

         if (context != null) {
            // Covers a click that registered the callback with no resume before teardown.
            if (context instanceof Activity && activityLifecycleCallbacks != null) {
               ((Activity)context).getApplication().unregisterActivityLifecycleCallbacks(activityLifecycleCallbacks);
               activityLifecycleCallbacks = null;
            }
            context = null;
         }

         if (bannerStatusPollingTimer != null) {
            // cancel() stops further polls; nulling the field also keeps a late LOADED event from
            // scheduling new ones.
            bannerStatusPollingTimer.cancel();
            bannerStatusPollingTimer = null;
         }

         if (valvonexBanner != null) {
            valvonexBanner.destroy();
            valvonexBanner = null;
         }
         mediationBannerAdCallback = null;
      }
   }
}
