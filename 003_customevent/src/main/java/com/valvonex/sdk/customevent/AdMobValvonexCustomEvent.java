/*
 * Bridges the Google Mobile Ads mediation layer to the VALVONEX SDK. initialize starts the SDK
 * only if no init has been attempted, then reports success, failure or timeout to AdMob. Each load
 * method hands its request to a new banner, interstitial or rewarded wrapper. Every entry point
 * that waits does so on a new background thread, since waitForInitStatusOutcome blocks for up to 5
 * or 3 seconds. Loads wait for an in-flight init rather than needing initialize to finish first.
 * Server parameters arrive as one JSON string, which parseServerParam decodes into typed values
 * for init and for the wrappers.
 */
package com.valvonex.sdk.customevent;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.mediation.Adapter;
import com.google.android.gms.ads.mediation.InitializationCompleteCallback;
import com.google.android.gms.ads.mediation.MediationAdConfiguration;
import com.google.android.gms.ads.mediation.MediationAdLoadCallback;
import com.google.android.gms.ads.mediation.MediationBannerAd;
import com.google.android.gms.ads.mediation.MediationBannerAdCallback;
import com.google.android.gms.ads.mediation.MediationBannerAdConfiguration;
import com.google.android.gms.ads.mediation.MediationConfiguration;
import com.google.android.gms.ads.mediation.MediationInterstitialAd;
import com.google.android.gms.ads.mediation.MediationInterstitialAdCallback;
import com.google.android.gms.ads.mediation.MediationInterstitialAdConfiguration;
import com.google.android.gms.ads.mediation.MediationRewardedAd;
import com.google.android.gms.ads.mediation.MediationRewardedAdCallback;
import com.google.android.gms.ads.mediation.MediationRewardedAdConfiguration;
import com.google.android.gms.ads.mediation.VersionInfo;
import com.valvonex.sdk.Reason;
import com.valvonex.sdk.ValvonexSdk;
import com.valvonex.sdk.ValvonexSdkListener;
import com.valvonex.sdk.util.Vlog;

import java.util.List;

import org.json.JSONObject;

/**
 * Class is instantiated and called by AdMob.  Once VALVONEX SDK has been initialized, class routes
 * to an AdMobValvonexCustomEventBanner, AdMobValvonexCustomEventInterstitial, or
 * AdMobValvonexCustomEventRewarded instance.
 */
public class AdMobValvonexCustomEvent extends Adapter {
   private static final String LOG_TAG = "AdMobValvonexCustomEvent";

   /**
    * These are keys inside the JSON parameter string, not bundle keys; parseServerParam reads
    * appId, zoneId and rewardAmount as Integer and rewardType as String.
    */
   public static final String PARAM_APP_ID = "appId";
   public static final String PARAM_ZONE_ID = "zoneId";
   public static final String PARAM_REWARD_TYPE = "rewardType";
   public static final String PARAM_REWARD_AMOUNT = "rewardAmount";

   /**
    * Returns at once and delivers the outcome from a background thread. If init was already
    * attempted, by an earlier call or elsewhere, only the wait-and-report steps run, so a repeated
    * call reports the stored outcome again.
    */
   @Override
   public void initialize(@NonNull Context context,
                          @NonNull InitializationCompleteCallback initializationCompleteCallback,
                          @NonNull List<MediationConfiguration> mediationConfigurationList) {
      Log.v(LOG_TAG, "AdMobValvonexCustomEvent.initialize() called");

      // VALVONEX SDK initialization steps
      // 2. If VALVONEX SDK has not attempted to initialize, attempt to init VALVONEX SDK
      // 3. Wait 5s for VALVONEX SDK to initialize before timing out
      // 4. Report outcome to initializationCompleteCallback
      new Thread(new Runnable() {
         @Override
         public void run() {
            // 1. If VALVONEX SDK has already initialized, we already know the outcome
            if (ValvonexSdk.getInitStatus() == ValvonexSdk.InitStatus.NOT_ATTEMPTED) {
               // Takes the first configuration whose parameters yield an appId; if none does, the
               // callback fails with INVALID_PARAM and the SDK is not started.
               Integer appId = parseAppId(mediationConfigurationList);
               if (appId == null) {
                  Vlog.w(LOG_TAG, "Cannot initialize VALVONEX SDK because app ID cannot be parsed");
                  initializationCompleteCallback.onInitializationFailed(Reason.INVALID_PARAM.name());
                  return;
               }
               Vlog.v(LOG_TAG, "Initializing VALVONEX SDK with app ID " + appId);
               // The listener only logs; the result reaches AdMob through the status wait below,
               // not through these callbacks.
               ValvonexSdk.init(context, appId, new ValvonexSdkListener() {
                  @Override
                  public void onSdkInitialized() {
                     Vlog.v(LOG_TAG, "VALVONEX SDK successfully initialized");
                  }

                  @Override
                  public void onSdkFailedToInitialize(Reason reason) {
                     Vlog.v(LOG_TAG, "VALVONEX SDK failed to initialize: " + reason);
                  }
               });
            }

            // The wait also runs right after init was started above, so the callback fires once:
            // SUCCEEDED, FAILED with the SDK's stored failure reason name, or TIMED_OUT if neither
            // is reached within 5000 ms.
            long timeoutMs = 5000L;
            ValvonexSdk.InitStatus initStatus = ValvonexSdk.waitForInitStatusOutcome(timeoutMs);
            if (initStatus == ValvonexSdk.InitStatus.SUCCEEDED) {
               Vlog.v(LOG_TAG, "Invoking InitializationCompleteCallback.onInitializationSucceeded()");
               initializationCompleteCallback.onInitializationSucceeded();
            } else if (initStatus == ValvonexSdk.InitStatus.FAILED) {
               Vlog.v(LOG_TAG, "Invoking InitializationCompleteCallback.onInitializationFailed(" +
                      ValvonexSdk.getFailureReason().name() + ")");
               initializationCompleteCallback.onInitializationFailed(ValvonexSdk.getFailureReason().name());
            } else {
               Vlog.i(LOG_TAG, "Timed out initializing VALVONEX SDK");
               initializationCompleteCallback.onInitializationFailed(Reason.TIMED_OUT.name());
            }
         }
      }).start();
   }

   /**
    * Derives the version from a fixed string: "2.1.6-6" is cut at the first '-' to "2.1.6", split
    * on dots into "2", "1", "6", and returned as 2.1.6. Fewer than three parts, or a non-numeric
    * part, falls back to 0.0.0.
    */
   @NonNull
   @Override
   public VersionInfo getSDKVersionInfo() {
      String versionStr = "2.1.6-6";
      // Remove everything after '-' character
      versionStr = versionStr.substring(0, versionStr.indexOf("-"));

      String[] versionComponents = versionStr.split("\\.");
      if (versionComponents.length >= 3) {
         try {
            return new VersionInfo(Integer.parseInt(versionComponents[0]),
                                   Integer.parseInt(versionComponents[1]),
                                   Integer.parseInt(versionComponents[2]));
         } catch (NumberFormatException e) {
            Log.w(LOG_TAG, "Unable to parse VALVONEX SDK version string 2.1.6-6: " + e);
         }
      }
      return new VersionInfo(0,0,0);
   }

   @NonNull
   @Override
   public VersionInfo getVersionInfo() {
      // In general, we treat the sdk and mediation versions as one and the same
      return getSDKVersionInfo();
   }

   /**
    * The wait of up to 3000 ms and the banner creation run on a new thread, so
    * AdMobValvonexCustomEventBanner.loadAd runs off the main thread; its events are reposted to
    * the main looper.
    */
   @Override
   public void loadBannerAd(@NonNull final MediationBannerAdConfiguration mediationBannerAdConfiguration,
                            @NonNull final MediationAdLoadCallback<MediationBannerAd, MediationBannerAdCallback> mediationAdLoadCallback) {
      Log.v(LOG_TAG, "AdMobValvonexCustomEvent loadBannerAd() called");

      // 1.  Wait up to 3 seconds (in case there is an init in flight)
      // 2a. If VALVONEX SDK has initialized, attempt to load VALVONEX banner
      // 2b. If VALVONEX SDK fails to initialize, fail banner load
      new Thread(new Runnable() {
         @Override
         public void run() {
            // Any status other than SUCCEEDED, including a wait that runs out, fails the load with
            // INVALID_STATE, which generateError maps to code 9.
            if (ValvonexSdk.waitForInitStatusOutcome(3000L) != ValvonexSdk.InitStatus.SUCCEEDED) {
               Vlog.i(LOG_TAG, "Cannot load VALVONEX banner because VALVONEX SDK has not initialized successfully");
               mediationAdLoadCallback.onFailure(generateError(Reason.INVALID_STATE,
                     "Cannot load VALVONEX banner because VALVONEX SDK has not initialized successfully"));
               return;
            }

            // A fresh wrapper per request; it reports its own success or failure to
            // mediationAdLoadCallback.
            new AdMobValvonexCustomEventBanner(mediationBannerAdConfiguration, mediationAdLoadCallback).loadAd();
         }
      }).start();
   }

   /**
    * Same wait-then-delegate pattern as loadBannerAd, handing a successful init to
    * AdMobValvonexCustomEventInterstitial.
    */
   @Override
   public void loadInterstitialAd(@NonNull final MediationInterstitialAdConfiguration mediationInterstitialAdConfiguration,
                                  @NonNull final MediationAdLoadCallback<MediationInterstitialAd, MediationInterstitialAdCallback> mediationAdLoadCallback) {
      Log.v(LOG_TAG, "AdMobValvonexCustomEvent loadInterstitialAd() called");

      // 1.  Wait up to 3 seconds (in case there is an init in flight)
      // 2a. If VALVONEX SDK has initialized, attempt to load VALVONEX interstitial
      // 2b. If VALVONEX SDK fails to initialize, fail interstitial load
      new Thread(new Runnable() {
         @Override
         public void run() {
            if (ValvonexSdk.waitForInitStatusOutcome(3000L) != ValvonexSdk.InitStatus.SUCCEEDED) {
               Vlog.i(LOG_TAG, "Cannot load VALVONEX interstitial because VALVONEX SDK has not initialized successfully");
               mediationAdLoadCallback.onFailure(generateError(Reason.INVALID_STATE,
                     "Cannot load VALVONEX interstitial because VALVONEX SDK has not initialized successfully"));
               return;
            }

            new AdMobValvonexCustomEventInterstitial(mediationInterstitialAdConfiguration, mediationAdLoadCallback).loadAd();
         }
      }).start();
   }

   /**
    * Same pattern again, delegating to AdMobValvonexCustomEventRewarded; only the failure message
    * differs, and the INVALID_STATE code is the same.
    */
   @Override
   public void loadRewardedAd(@NonNull final MediationRewardedAdConfiguration mediationRewardedAdConfiguration,
                              @NonNull final MediationAdLoadCallback<MediationRewardedAd, MediationRewardedAdCallback> mediationAdLoadCallback) {
      Log.v(LOG_TAG, "AdMobValvonexCustomEvent loadRewardedAd() called");

      // 1.  Wait up to 3 seconds (in case there is an init in flight)
      // 2a. If VALVONEX SDK has initialized, attempt to load VALVONEX interstitial
      // 2b. If VALVONEX SDK fails to initialize, fail interstitial load
      new Thread(new Runnable() {
         @Override
         public void run() {
            if (ValvonexSdk.waitForInitStatusOutcome(3000L) != ValvonexSdk.InitStatus.SUCCEEDED) {
               String message = "Cannot load VALVONEX interstitial (for rewarded ad) because VALVONEX SDK has not initialized " +
                                  "successfully";
               Vlog.i(LOG_TAG, message);
               mediationAdLoadCallback.onFailure(generateError(Reason.INVALID_STATE, message));
               return;
            }

            new AdMobValvonexCustomEventRewarded(mediationRewardedAdConfiguration, mediationAdLoadCallback).loadAd();
         }
      }).start();
   }

   /**
    * Lets the ad wrappers read typed values from their own request's server parameters. A null
    * configuration yields null. The caller picks T, which has to match the type parseServerParam
    * returns for that key, such as Integer for zoneId.
    */
   @SuppressWarnings("unchecked")
   protected static <T> T parseAdParam(MediationAdConfiguration mediationAdConfiguration, @NonNull String paramName) {
      return mediationAdConfiguration == null ? null : (T)parseServerParam(mediationAdConfiguration.getServerParameters(), paramName);
   }

   /**
    * Only INVALID_PARAM maps to code 1. Every other Reason, including TIMED_OUT and
    * CIRCULAR_REQUEST, maps to 9. The error domain is always "com.valvonex.sdk".
    */
   protected static AdError generateError(Reason reason, String message) {
      int errorCode;
      switch (reason) {
         case INVALID_PARAM:
            errorCode = 1;
            break;
         default:
            errorCode = 9;
            break;
      }

      return new AdError(errorCode, message, "com.valvonex.sdk");
   }

   /**
    * Scans configurations in list order and returns the first appId found. A null list, an empty
    * list, or no configuration with a readable appId gives null, which initialize turns into
    * INVALID_PARAM.
    */
   private Integer parseAppId(List<MediationConfiguration> mediationConfigurationList) {
      if (mediationConfigurationList == null) return null;

      for (MediationConfiguration mediationConfiguration : mediationConfigurationList) {
         Bundle serverParameters = mediationConfiguration.getServerParameters();
         Integer appId = parseServerParam(serverParameters, PARAM_APP_ID);
         if (appId != null) return appId;
      }
      return null;
   }

   /**
    * Each failure path logs and returns null instead of throwing, so callers need only a null
    * check. Example: a "parameter" value of {"appId":123,"zoneId":456} gives Integer 123 for
    * appId, Integer 456 for zoneId, and null for rewardType, which is absent.
    */
   @SuppressWarnings("unchecked")
   private static <T> T parseServerParam(Bundle serverParameters, @NonNull String paramName) {
      if (serverParameters == null) {
         Vlog.w(LOG_TAG, "Cannot parse server param because serverParameters bundle is null");
         return null;
      }

      // All parameters share this one JSON string under the bundle key "parameter"; a missing or
      // empty value returns null before any JSON parsing.
      String paramStr = serverParameters.getString("parameter", null);
      if (TextUtils.isEmpty(paramStr)) {
         Vlog.w(LOG_TAG, "Cannot parse server param because param string is empty");
         return null;
      }

      JSONObject json = null;

      try {
         json = new JSONObject(paramStr);
      } catch (Exception e) {
         Log.e(LOG_TAG, "Error parsing server param " + paramName + " from param string '" + paramStr + "'");
         e.printStackTrace();
         return null;
      }

      //noinspection ConstantConditions
      if (!json.has(paramName)) {
         Vlog.w(LOG_TAG, "Unable to parse server param because " + paramName + " is not present");
         return null;
      }

      try {
         // getInt throws when the value cannot be read as an int, and the catch below turns that
         // into null. A key outside the four known names falls out of the switch to the null
         // return.
         switch (paramName) {
            case PARAM_APP_ID:
            case PARAM_ZONE_ID:
            case PARAM_REWARD_AMOUNT:
               return (T)Integer.valueOf(json.getInt(paramName));
            case PARAM_REWARD_TYPE:
               return (T)json.getString(paramName);
            default:
               Vlog.w(LOG_TAG, "Unable to parse server param because " + paramName + " is unknown");
         }
      } catch (Exception e) {
         Log.e(LOG_TAG, "Error parsing server param " + paramName + " from param string '" + paramStr + "'");
         e.printStackTrace();
      }
      return null;
   }
}
