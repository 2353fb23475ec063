package com.valvonex.sdk;

import android.content.Context;

import com.valvonex.sdk.ad.InterstitialAdController;
import com.valvonex.sdk.ad.mraid.MraidEventManager;
import com.valvonex.sdk.util.Config;
import com.valvonex.sdk.util.SdkEventHandler;
import com.valvonex.sdk.util.Util;
import com.valvonex.sdk.util.Vlog;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * One ad load and show per instance. After destroy(), or after a load failure, show failure or
 * dismissal, the controller is gone and further calls report INVALID_STATE.
 */
public class ValvonexInterstitial {

  private static final String LOG_TAG = "ValvonexInterstitial";

  /**
   * Guards adController and adListener between app calls and cleanup().
   */
  private final Object lock = new Object();

  private ValvonexInterstitialListener adListener = null;
  private InterstitialAdController adController;
  private Map<String, Object> localExtras = new HashMap<>();

  /**
   * Fixed for the instance's lifetime. The controller and the MRAID event routing key on it.
   */
  private String requestId = UUID.randomUUID().toString();

  private String requestToken = null;

  public ValvonexInterstitial(Context context) {
    adController = new InterstitialAdController(context, this, requestId);
  }

  public ValvonexInterstitial setAdListener(ValvonexInterstitialListener aAdListener) {
    /**
     * We want to make sure after destroy() has been called, we do not notify listeners of state
     * changes on the ad. So create an intermediate  listener, which will forward events to
     * the listener passed here.
     */
    adListener = new ValvonexInterstitialListener() {
      @Override
      public void onAdLoaded(ValvonexInterstitial interstitialAd) {
        SdkEventHandler.adLoaded(aAdListener, interstitialAd);
      }

      @Override
      public void onAdFailedToLoad(ValvonexInterstitial interstitialAd, Reason reason) {
        SdkEventHandler.adFailedToLoad(aAdListener, interstitialAd, reason, 0L);
        cleanup();
      }

      @Override
      public void onAdShown(ValvonexInterstitial interstitialAd) {
        SdkEventHandler.adShown(aAdListener, interstitialAd);
      }

      @Override
      public void onAdFailedToShow(ValvonexInterstitial interstitialAd, Reason reason) {
        SdkEventHandler.adFailedToShow(aAdListener, interstitialAd, reason);
        cleanup();
      }

      @Override
      public void onAdClicked(ValvonexInterstitial interstitialAd) {
        SdkEventHandler.adClicked(aAdListener, interstitialAd);
      }

      @Override
      public void onAdVideoStarted(ValvonexInterstitial valvonexInterstitial) {
        SdkEventHandler.adVideoStarted(aAdListener, valvonexInterstitial);
      }

      @Override
      public void onAdVideoCompleted(ValvonexInterstitial valvonexInterstitial) {
        SdkEventHandler.adVideoCompleted(aAdListener, valvonexInterstitial);
      }

      @Override
      public void onAdDismissed(ValvonexInterstitial interstitialAd) {
        SdkEventHandler.adDismissed(aAdListener, interstitialAd);
        cleanup();
      }
    };

    if (adController != null) {
      // Pass the listener on to the ad controller
      adController.setAdListener(adListener);
    }

    // Return this object for method chaining
    return this;
  }

  public ValvonexInterstitial setLocalExtras(Map<String, Object> localExtras) {
    // Do not replace the extras with a null value
    if (localExtras != null) {
      // The map is stored by reference, so later changes by the caller are seen on the next load.
      this.localExtras = localExtras;
    }

    // Return this object for method chaining
    return this;
  }

  public void setRequestToken(String requestToken) {
    this.requestToken = requestToken;
  }

  public void loadAd(int zoneId) {
    Vlog.v(LOG_TAG, "Loading interstitial with zone ID " + zoneId);

    // If the SDK is disabled, report the failure to the app developer and prevent
    // further execution
    if (Config.getSdkDisabled()) {
      Vlog.w(LOG_TAG, "Cannot load interstitial because SDK is disabled");
      SdkEventHandler.adFailedToLoad(adListener, this, Reason.SDK_DISABLED);
      // Failure is reported before destroy(), because cleanup() clears adListener.
      destroy();
      return;
    }

    // If the app is low on resources, report the failure to the app developer and prevent
    // further execution
    if (Util.lowResources()) {
      Vlog.w(LOG_TAG, "Cannot load interstitial because app is low on resources");
      SdkEventHandler.adFailedToLoad(adListener, this, Reason.LOW_RESOURCES);
      destroy();
      return;
    }

    synchronized (lock) {
      if (adController != null) {
        adController.loadAd(zoneId, localExtras, requestToken);
      } else {
        Vlog.w(LOG_TAG, "Cannot load ad because it is already destroyed");
        SdkEventHandler.adFailedToLoad(adListener, this, Reason.INVALID_STATE);
      }
    }
  }

  public void showAd() {
    // If the app is low on resources, report the failure to the app developer and prevent
    // further execution
    if (Util.lowResources()) {
      Vlog.w(LOG_TAG, "Cannot show interstitial because app is low on resources");
      SdkEventHandler.adFailedToShow(adListener, this, Reason.LOW_RESOURCES);
      destroy();
      return;
    }

    synchronized (lock) {
      if (adController != null) {
        adController.showAd();
      } else {
        Vlog.w(LOG_TAG, "Cannot show ad because it has already been destroyed");
        SdkEventHandler.adFailedToShow(adListener, this, Reason.INVALID_STATE);
      }
    }
  }

  public void destroy() {
    // Fire an event to all mraid ads to notify them we are closing
    MraidEventManager.fireAdDismissedByAppEvent(requestId);

    // Finish the object cleanup
    cleanup();
  }

  private void cleanup() {
    Vlog.v(LOG_TAG, "Destroying ad");

    synchronized (lock) {
      // Set the listener to null to prevent event notifications from going out
      // after destroy
      adListener = null;

      // Destroy the ad controller
      if (adController != null) {
        adController.destroy();
        adController = null;
      }
    }
  }

}
