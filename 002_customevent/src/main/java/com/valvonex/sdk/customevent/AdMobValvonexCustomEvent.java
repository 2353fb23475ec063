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
import com.valvonex.sdk.util.Config;
import com.valvonex.sdk.util.Vlog;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 * Mediation adapter entry point. initialize() runs the VALVONEX SDK init once per process. Each load
 * method hands off to a per-format adapter only after that init has succeeded.
 */
public class AdMobValvonexCustomEvent extends Adapter {
    /**
     * Keys looked up in the JSON held under the "parameter" server bundle entry. parseServerParam
     * knows only these four names and returns null for any other.
     */
    public static final String PARAM_APP_ID = "appId" ;
    public static final String PARAM_ZONE_ID = "zoneId" ;
    public static final String PARAM_REWARD_TYPE = "rewardType" ;
    public static final String PARAM_REWARD_AMOUNT = "rewardAmount" ;

    private static final String LOG_TAG = "AdMobValvonexCustomEvent";
    /**
     * These flags are static, so the init outcome is shared by every adapter instance in the
     * process. initializationAttempted flips once and is never reset, so a failed init is never
     * retried; later initialize() calls just report the stored outcome.
     */
    private static final AtomicBoolean initializationAttempted = new AtomicBoolean(false);
    private static final AtomicBoolean initializationSucceeded = new AtomicBoolean(false);
    /**
     * Stays UNKNOWN when init fails before the SDK gives a reason, for example when no app ID
     * parses. That name is what onInitializationFailed then receives.
     */
    private static Reason initializationFailureReason = Reason.UNKNOWN;


    @Override
    public void initialize(@NonNull final Context context, @NonNull final InitializationCompleteCallback initializationCompleteCallback, @NonNull final List<MediationConfiguration> mediationConfigurationList) {
        Log.v(LOG_TAG, "AdMobValvonexCustomEvent.initialize() called");

        // Holding this monitor for the whole wait makes concurrent initialize() callers block
        // until the first attempt finishes, so none of them reports before the outcome is known.
        synchronized (initializationAttempted) {
            boolean attemptInitialization = !initializationAttempted.getAndSet(true);

            if (attemptInitialization) {
                Integer appId = parseAppId(mediationConfigurationList);
                if (appId == null) {
                    Log.w(LOG_TAG, "Cannot initialize VALVONEX SDK because app ID cannot be parsed");
                    initializationSucceeded.set(false);
                } else {
                    Log.v(LOG_TAG, "Initializing VALVONEX SDK with app ID " + appId);

                    // Now init the VALVONEX SDK. We'll use a countdown latch and the ValvonexSdkListener to implement a
                    // synchronous wait for success/failure or timeout
                    final CountDownLatch countDownLatch = new CountDownLatch(1);
                    ValvonexSdk.init(context, appId, new ValvonexSdkListener() {
                        @Override
                        public void onSdkInitialized() {
                            Log.v(LOG_TAG, "VALVONEX SDK successfully initialized");
                            initializationSucceeded.set(true);
                            countDownLatch.countDown();
                        }

                        @Override
                        public void onSdkFailedToInitialize(Reason reason) {
                            Log.v(LOG_TAG, "VALVONEX SDK failed to initialize: " + reason);
                            initializationSucceeded.set(false);
                            initializationFailureReason = reason;
                            countDownLatch.countDown();
                        }
                    });
                    try {
                        // await returns false on timeout without throwing, so
                        // initializationSucceeded stays false and failure is reported. The
                        // listener still writes the static flags, so a late onSdkInitialized sets
                        // success for later load calls even though this call already reported
                        // failure.
                        countDownLatch.await(Config.getInitSdkTimeout(), TimeUnit.MILLISECONDS);
                    } catch (InterruptedException e) {
                        Log.i(LOG_TAG, "Timed out initializing VALVONEX SDK");
                        initializationSucceeded.set(false);
                    }
                }
            }

            // Runs for every caller, including those that skipped the attempt, so each
            // InitializationCompleteCallback gets exactly one result.
            if (initializationSucceeded.get()) {
                Log.v(LOG_TAG, "Invoking InitializationCompleteCallback.onInitializationSucceeded()");
                initializationCompleteCallback.onInitializationSucceeded();
            } else {
                Log.v(LOG_TAG, "Invoking InitializationCompleteCallback.onInitializationFailed(" + initializationFailureReason.name() + ")");
                initializationCompleteCallback.onInitializationFailed(initializationFailureReason.name());
            }
        }
    }

    @NonNull
    @Override
    public VersionInfo getSDKVersionInfo() {
        // Needs at least three numeric dot-separated parts. "2.1.5" becomes VersionInfo(2, 1, 5),
        // and "2.1.5-foo" is first cut to "2.1.5". A two-part "2.1" falls through to 0.0.0.
        String versionStr = ValvonexSdk.VERSION;

        // Strip '-[branchname]' if present, so version will be in form x.y.z or x.y
        int dashIndex = versionStr.indexOf("-");
        if (dashIndex >= 0) {
            versionStr = versionStr.substring(0, dashIndex);
        }

        // Quick n dirty parsing
        String[] versionComponents = versionStr.split("\\.");
        if (versionComponents.length >= 3) {
            try {
                return new VersionInfo(Integer.parseInt(versionComponents[0]), Integer.parseInt(versionComponents[1]), Integer.parseInt(versionComponents[2]));
            } catch (NumberFormatException e) {
                Log.w(LOG_TAG, "Unable to parse VALVONEX SDK version string " + ValvonexSdk.VERSION + ": " + e);
            }
        }

        // If we can't parse the version return dummy 0.0.0
        return new VersionInfo(0, 0, 0);
    }

    @NonNull
    @Override
    public VersionInfo getVersionInfo() {
        // Just wrap getSDKVersion; we really don't support our own versions
        return getSDKVersionInfo();
    }

    @Override
    public void loadBannerAd(@NonNull final MediationBannerAdConfiguration mediationBannerAdConfiguration, @NonNull final MediationAdLoadCallback<MediationBannerAd, MediationBannerAdCallback> mediationAdLoadCallback) {
        Log.v(LOG_TAG, "AdMobValvonexCustomEvent loadBannerAd() called");


        // The static flag is read at call time, so a load that arrives while initialize() is still
        // waiting sees false and fails. The failure comes from the new background thread after the
        // 2000 ms sleep, not from the calling thread. An interrupt only cuts the sleep short; the
        // failure is still reported.
        if (!initializationSucceeded.get()) {
            // VALVONEX SDK has not initialized but we're being asked to load a banner ad. Wait a bit and then
            // fail with error code INVALID_STATE
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(2000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    Vlog.i(LOG_TAG, "Cannot load VALVONEX banner because VALVONEX SDK has not initialized successfully");
                    mediationAdLoadCallback.onFailure(generateError(Reason.INVALID_STATE, "Cannot load VALVONEX banner because VALVONEX SDK has not initialized successfully"));
                }
            }).start();
            return;
        }

        // VALVONEX SDK has initialized. Construct and initialize the banner adapter
        new AdMobValvonexCustomEventBanner(mediationBannerAdConfiguration, mediationAdLoadCallback).loadAd();
    }

    @Override
    public void loadInterstitialAd(@NonNull final MediationInterstitialAdConfiguration mediationInterstitialAdConfiguration, @NonNull final MediationAdLoadCallback<MediationInterstitialAd, MediationInterstitialAdCallback> mediationAdLoadCallback) {
        Log.v(LOG_TAG, "AdMobValvonexCustomEvent loadInterstitialAd() called");
        // Same rule as loadBannerAd: fail from a background thread after 2000 ms with
        // INVALID_STATE, which generateError maps to code 9.
        if (!initializationSucceeded.get()) {
            // VALVONEX SDK has not initialized but we're being asked to load an interstitial ad. So we do the same as is done for
            // banners: wait a bit then fail
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(2000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    Vlog.i(LOG_TAG, "Cannot load VALVONEX interstitial because VALVONEX SDK has not initialized successfully");
                    mediationAdLoadCallback.onFailure(generateError(Reason.INVALID_STATE, "Cannot load VALVONEX interstitial because VALVONEX SDK has not initialized successfully"));
                }
            }).start();
            return;
        }

        // VALVONEX SDK has initialized. Construct and initialize the interstitial adapter
        new AdMobValvonexCustomEventInterstitial(mediationInterstitialAdConfiguration, mediationAdLoadCallback).loadAd();
    }

    @Override
    public void loadRewardedAd(@NonNull final MediationRewardedAdConfiguration mediationRewardedAdConfiguration, @NonNull final MediationAdLoadCallback<MediationRewardedAd, MediationRewardedAdCallback> mediationAdLoadCallback) {
        Log.v(LOG_TAG, "AdMobValvonexCustomEvent loadRewardedAd() called");

        // Same rule as loadBannerAd, with the rewarded load callback receiving the failure.
        if (!initializationSucceeded.get()) {
            // VALVONEX SDK has not initialized but we're being asked to load a rewarded ad. So we do the same as is done for
            // banners: wait a bit then fail
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(2000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    String message = "Cannot load VALVONEX interstitial (for rewarded ad) because VALVONEX SDK has not initialized successfully";
                    Vlog.i(LOG_TAG, message);
                    mediationAdLoadCallback.onFailure(generateError(Reason.INVALID_STATE, message));
                }
            }).start();
            return;
        }

        // VALVONEX SDK has initialized. Construct and initialize the rewarded ad adapter
        new AdMobValvonexCustomEventRewarded(mediationRewardedAdConfiguration, mediationAdLoadCallback).loadAd();
    }

    /**
     * Parses the specified parameter from the server paramaters in the specified {@link MediationAdConfiguration}.
     *
     * @param mediationAdConfiguration {@link MediationAdConfiguration} to parse server param from
     * @param paramName Name of param to parse
     * @param <T> Type of parameter to be parsed, as called for at the callsite.
     * @return Parameter value or null if not found or error
     */
    protected static <T> T parseAdParam(MediationAdConfiguration mediationAdConfiguration, String paramName) {
        // Get the server parameters bundle from mediationAdConfiguration (returning null if it is not available)
        // and parse the param from it. parseServerParam returns generic type T.
        return mediationAdConfiguration == null ? null : AdMobValvonexCustomEvent.<T>parseServerParam(mediationAdConfiguration.getServerParameters(), paramName);
    }

    /**
     * Generate an {@link AdError} from a {@link Reason}. {@link Reason#INVALID_PARAM} maps to error code 1;
     * everything else maps to error code 9
     * @param reason Reason to generate {@link AdError} from
     * @param message Error message
     * @return Corresponding {@link AdError}
     */
    static protected AdError generateError(final Reason reason, String message) {
        int admobErrorCode;
        switch (reason) {
            case INVALID_PARAM:
                // An invalid param is reported as an invalid request
                admobErrorCode = 1;
                break;

            default:
                admobErrorCode = 9;
        }
        // The domain is "com.valvonex.sdk" for every error; only the code varies with the reason.
        return new AdError(admobErrorCode, message, "com.valvonex.sdk");
    }

    /**
     * Parse the VALVONEX app ID out of the {@link MediationConfiguration} objects in the supplied {@link List}
     * and return it. If not found returns null
     * @param mediationConfigurationList {@link List} of {@link MediationConfiguration} objects to parse VALVONEX app ID from
     * @return VALVONEX app ID parsed from {@link MediationConfiguration} objects or null if not present or parsing error
     */
    private Integer parseAppId(final List<MediationConfiguration> mediationConfigurationList) {
        if (mediationConfigurationList == null) {
            return null;
        }

        // Configurations are scanned in list order and the first one with a parseable app ID wins.
        // An empty list, or one where none has it, yields null, and init then fails with UNKNOWN.
        for (MediationConfiguration mediationConfiguration : mediationConfigurationList) {
            Bundle serverParameters = mediationConfiguration.getServerParameters();
            Integer appId = AdMobValvonexCustomEvent.<Integer>parseServerParam(serverParameters, AdMobValvonexCustomEvent.PARAM_APP_ID);
            if (appId != null) {
                // Return first one found
                return appId;
            }
        }
        return null;
    }

    /**
     * Parses the specified parameter from the {@link Bundle} server parameters. This parses
     * out the {@link JSONObject} from the {@link Bundle} and then pulls the specified parameter out of that.
     * If it exists, return it, otherwise return null
     *
     * @param serverParameters AdMob {@link Bundle} parameter from {@link MediationConfiguration} object to parse server param from
     * @param paramName Name of param to parse
     * @param <T> Type of param desired to be returned. See explanation in {@link #parseAdParam(MediationAdConfiguration, String)}
     * @return Parameter value or null if not found
     */
    private static <T> T parseServerParam(final Bundle serverParameters, final String paramName) {
        if (serverParameters == null) {
            Vlog.w(LOG_TAG, "Cannot parse server param because serverParameters bundle is null");
            return null;
        }

        String paramStr;

        // We expect to find a bundle item with key "parameter" whose String value is in json format.
        paramStr = serverParameters.getString("parameter", null);
        // A missing "parameter" entry and an empty one both return null here.
        if (TextUtils.isEmpty(paramStr)) {
            Vlog.w(LOG_TAG, "Cannot parse server param because param string is empty");
            return null;
        }

        // The param string is in JSON format, so parse it, extract the desired value and return it.
        JSONObject json = null;
        try {
            json = new JSONObject(paramStr);

            // Don't bother to parse the item if it's not present
            if (!json.has(paramName)) {
                Vlog.w(LOG_TAG, "Unable to parse server param because " + paramName + " is not present");
                return null;
            }

            // Example: with parameter {"appId":12,"zoneId":34}, asking for PARAM_ZONE_ID returns
            // 34. org.json's getInt also accepts a numeric string such as "34" and truncates 34.9
            // to 34. A non-numeric value throws and ends as null below.
            switch (paramName) {
                case AdMobValvonexCustomEvent.PARAM_ZONE_ID:
                case AdMobValvonexCustomEvent.PARAM_APP_ID:
                case AdMobValvonexCustomEvent.PARAM_REWARD_AMOUNT:
                    // The cast to T is unchecked. If the caller asks for a type other than Integer
                    // here (or other than String for rewardType), the ClassCastException arises at
                    // the caller's assignment, outside this try.
                    Integer integer = json.getInt(paramName);
                    return (T) integer;

                case AdMobValvonexCustomEvent.PARAM_REWARD_TYPE:
                    return (T) json.getString(paramName);

                default:
                    // There is no return here: an unrecognised name falls out of the switch to the
                    // final null.
                    Vlog.w(LOG_TAG, "Unable to parse server param because " + paramName + " is unknown");
            }

        } catch (Exception e) {
            // Any JSON syntax or type error lands here. The method never throws for bad input; it
            // returns null.
            Log.e(LOG_TAG, "Error parsing server param " + paramName + " from param string '" + paramStr + "'");
            e.printStackTrace();
        }

        return null;
    }
}
