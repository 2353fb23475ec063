package com.valvonex.sdk.customevent;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.mediation.MediationExtrasReceiver;
import com.valvonex.sdk.Reason;
import com.valvonex.sdk.ad.AdType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 * This class loads and shows AdMob banner and interstitial ads for the VALVONEX SDK. If present, the
 * AdMob adapter com.valvonex.sdk.customevent.AdMobValvonexCustomEvent receives the VALVONEX request token
 * as a network extras bundle.
 */
public class AdMobCustomEvent implements CustomEventBanner, CustomEventInterstitial {
    private static final String LOG_TAG = AdMobCustomEvent.class.getName();

    /**
     * These statics are shared by every instance. The queue and the callback map are read and
     * written only while holding interstitialLock.
     */
    private static AtomicBoolean sdkInitialized = new AtomicBoolean(false);
    private static List<AdMobCustomEvent> interstitialQueue = new ArrayList<>();
    private static Map<String, InterstitialAdLoadCallback> interstitialAdLoadCallbackMap = new HashMap<>();
    private static Object interstitialLock = new Object();

    private Activity activity = null;

    private CustomEventLoadListener customEventLoadListener = null;
    private CustomEventShowListener customEventShowListener = null;

    // banner
    private AdView adView = null;
    private ViewGroup valvonexBannerView = null;
    private String bannerRequestToken = null;

    // interstitial
    private InterstitialAd interstitialAd = null;
    private String interstitialAdUnitId = null;

    /**
     * Returns the version of the third-party SDK.
     *
     * @return A version string.
     */
    public static String getVersion() {
        return "21.3.0";
    }

    /**
     * Creates an instance of this custom event for the given ad type.
     *
     * @param adType  The type of ad for which an instance is required.
     * @param data    The opaque data transmitted in the third-party networks object on the VALVONEX platform.
     *                For interstitials it must contain an "adUnitId" value.
     *
     * @return An instance of this class.  Returns null if the ad type is not supported or the data
     *         cannot be parsed.
     */
    public static AdMobCustomEvent getInstance(AdType adType, String data) {
        if (adType == AdType.BANNER) {
            return new AdMobCustomEvent();
        } else if (adType == AdType.INTERSTITIAL) {
            try {
                JSONObject dataJson = new JSONObject(data);
                // getString throws when adUnitId is missing, so getInstance then returns null
                // instead of an instance.
                return new AdMobCustomEvent(dataJson.getString("adUnitId"));
            } catch (Exception e) {
                Log.w(LOG_TAG, "Exception parsing custom event data '" + data + "': " + e);
                return null;
            }
        }

        return null;
    }

    public static AdMobCustomEvent getInstance(String data) {
        return null;
    }

    private AdMobCustomEvent() {
    }

    private AdMobCustomEvent(String interstitialAdUnitId) {
        this.interstitialAdUnitId = interstitialAdUnitId;
    }

    /**
     * Initializes the AdMob SDK once; later calls do nothing.
     *
     * @param context The application context
     * @param dataList A list of data elements; not used by this custom event
     */
    public static void initSdk(Context context, List<String> dataList) {
        try {
            // getAndSet lets only the first caller start initialization, even under concurrent
            // calls. The flag is set before initialize runs, so a call that throws is never
            // retried.
            if (sdkInitialized.getAndSet(true)) {
                Log.d(LOG_TAG, "AdMob SDK initialized.  Will not init again.");
                return;
            }

            MobileAds.initialize(context, new OnInitializationCompleteListener() {
                @Override
                public void onInitializationComplete(@NonNull InitializationStatus initializationStatus) {
                    Log.v(LOG_TAG, "AdMob onInitializationComplete() called with status="
                        + initializationStatus);
                }
            });
        } catch (Exception e) {
            Log.w(LOG_TAG, "Exception initializing AdMob SDK: " + e.toString());
        }
    }

    /**
     * Called when the valvonex SDK requests that an instance of this class load a banner ad.  The AdMob
     * request itself is sent when the banner is shown.
     *
     * @param context The context used to create the AdMob banner view
     * @param customEventLoadListener A reference to an instance that implements the CustomEventLoadListener
     *                                interface
     * @param data A data object set up via the VALVONEX platform administration.  It consists of a JSON
     *             string.
     * @param localExtras A map of any objects that are supplied by the application
     * @param requestToken A token that is passed to the third party SDK when requesting the ad.
     */
    @Override
    public void loadBannerAd(Context context, CustomEventLoadListener customEventLoadListener, String data,
        Map<String, Object> localExtras, String requestToken) {

        bannerRequestToken = requestToken;

        try {
            JSONObject dataJson = new JSONObject(data);
            String adUnitId = dataJson.optString("adUnitId");
            // Both extras must be Double values. A missing key or an Integer throws here, and the
            // catch below reports a load failure.
            float bannerWidth = ((Double) localExtras.get("valvonexAdWidth")).floatValue();
            float bannerHeight = ((Double) localExtras.get("valvonexAdHeight")).floatValue();
            AdSize adSize = null;

            // Rounding lets nearly whole sizes match a standard AdMob size, so 319.6 x 49.7
            // becomes 320 x 50 and maps to BANNER. Any other pair, such as 320 x 480, gets a
            // custom AdSize.
            if (Math.round(bannerWidth) == 320 && Math.round(bannerHeight) == 50) {
                adSize = AdSize.BANNER;
            } else if (Math.round(bannerWidth) == 320 && Math.round(bannerHeight) == 100) {
                adSize = AdSize.LARGE_BANNER;
            } else if (Math.round(bannerWidth) == 300 && Math.round(bannerHeight) == 250) {
                adSize = AdSize.MEDIUM_RECTANGLE;
            } else if (Math.round(bannerWidth) == 468 && Math.round(bannerHeight) == 60) {
                adSize = AdSize.FULL_BANNER;
            } else if (Math.round(bannerWidth) == 728 && Math.round(bannerHeight) == 90) {
                adSize = AdSize.LEADERBOARD;
            } else {
                adSize = new AdSize(Math.round(bannerWidth), Math.round(bannerHeight));
            }

            adView = new AdView(context);
            adView.setAdSize(adSize);
            adView.setAdUnitId(adUnitId);
            adView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    Log.v(LOG_TAG, "AdMob onAdLoaded");

                    // valvonexBannerView is set in showBannerAd before loadAd is called. It is null
                    // here only after destroy has run.
                    if (valvonexBannerView != null) {
                        // Adding a view that already has a parent throws IllegalStateException.
                        // This check covers onAdLoaded firing more than once for the same adView.
                        if (adView.getParent() == null) {
                            valvonexBannerView.addView(adView);
                        } else {
                            Log.i(LOG_TAG, "AdMob adView not added to valvonexBannerView because it already has a parent");
                        }

                        if (customEventShowListener != null) {
                            customEventShowListener.onAdShown();
                        }
                    } else if (customEventShowListener != null) {
                        Log.w(LOG_TAG, "Cannot show AdMob banner because banner view is null");
                        customEventShowListener.onAdFailedToShow(Reason.INVALID_STATE);
                    }
                }

                @Override
                public void onAdFailedToLoad(LoadAdError loadAdError) {
                    Log.v(LOG_TAG, "AdMob onAdFailedToLoad: " + loadAdError + " (" + loadAdError.getMessage()
                        + ")");

                    if (customEventShowListener != null) {
                        customEventShowListener.onAdFailedToShow(Reason.CUSTOM_EVENT_ERROR);
                    }
                }

                @Override
                public void onAdClicked() {
                    Log.v(LOG_TAG, "AdMob onAdClicked");
                }

                @Override
                public void onAdOpened() {
                    Log.v(LOG_TAG, "AdMob onAdOpened");

                    // The VALVONEX click is reported from onAdOpened, while AdMob's onAdClicked is
                    // only logged. This way each click is reported once.
                    if (customEventShowListener != null) {
                        customEventShowListener.onAdClicked();
                    }
                }

                @Override
                public void onAdClosed() {
                    Log.v(LOG_TAG, "AdMob onAdClosed");
                }
            });

            // The banner is reported as loaded before any AdMob request is made. A real load
            // failure reaches the VALVONEX SDK later, through onAdFailedToShow in the show listener.
            customEventLoadListener.onAdLoaded();

        } catch (Exception e) {
            Log.w(LOG_TAG, "Exception reading AdMob data and creating AdMob banner: " + e.toString());

            customEventLoadListener.onAdFailedToLoad(Reason.CUSTOM_EVENT_ERROR);
        }
    }

    @Override
    public void showBannerAd(ViewGroup bannerView, CustomEventShowListener customEventShowListener) {
        valvonexBannerView = bannerView;
        this.customEventShowListener = customEventShowListener;

        // AdMob views must be used on the main thread. Posting lets showBannerAd be called from
        // any thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (adView == null) {
                    Log.w(LOG_TAG, "Cannot show AdMob banner because adView is null");

                    // This uses the listener passed to showBannerAd, which is not null-checked
                    // here.
                    customEventShowListener.onAdFailedToShow(Reason.INVALID_STATE);

                    return;
                }

                AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
                Bundle bundle = new Bundle();
                bundle.putString("VALVONEX_REQUEST_TOKEN", bannerRequestToken);

                setCustomEventExtrasBundle(adRequestBuilder, bundle);

                adView.loadAd(adRequestBuilder.build());
            }
        });
    }

    /**
     * Called when the valvonex SDK requests that an instance of this class load an interstitial ad.
     *
     * @param context The context, which must be an Activity
     * @param customEventLoadListener A reference to an instance that implements the CustomEventLoadListener
     *                                interface
     * @param data A data object set up via the VALVONEX platform administration.  It consists of a JSON
     *             string.
     * @param localExtras A map of any objects that are supplied by the application
     * @param requestToken A token that is passed to the third party SDK when requesting the ad.
     */
    @Override
    public void loadInterstitialAd(Context context, CustomEventLoadListener customEventLoadListener,
        String data, Map<String, Object> localExtras, String requestToken) {

        // Showing an interstitial needs an Activity. This failure is reported synchronously, but a
        // parse or load exception below is reported later from the main thread.
        if (!(context instanceof Activity)) {
            Log.w(LOG_TAG, "Cannot load AdMob interstitial because context is not an Activity");
            customEventLoadListener.onAdFailedToLoad(Reason.CUSTOM_EVENT_ERROR);
            return;
        }

        activity = (Activity) context;
        this.customEventLoadListener = customEventLoadListener;

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject dataJson = new JSONObject(data);

                    String adUnitId = dataJson.optString("adUnitId");
                    AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
                    Bundle bundle = new Bundle();
                    bundle.putString("VALVONEX_REQUEST_TOKEN", requestToken);

                    setCustomEventExtrasBundle(adRequestBuilder, bundle);

                    synchronized (interstitialLock) {
                        // one shared load callback per ad unit; it hands the result to a queued instance
                        if (interstitialAdLoadCallbackMap.get(adUnitId) == null) {
                            interstitialAdLoadCallbackMap.put(adUnitId, createInterstitialAdLoadCallback(adUnitId));
                        }

                        InterstitialAd.load(context, adUnitId, adRequestBuilder.build(),
                            interstitialAdLoadCallbackMap.get(adUnitId));

                        // The instance is queued under the same lock that dequeueInterstitial
                        // takes. A load result that takes the lock after this block always finds
                        // this instance queued.
                        interstitialQueue.add(AdMobCustomEvent.this);
                    }
                } catch (Exception e) {
                    Log.w(LOG_TAG, "Exception reading AdMob data and creating AdMob interstitial: " + e.toString());

                    customEventLoadListener.onAdFailedToLoad(Reason.CUSTOM_EVENT_ERROR);
                }
            }
        });
    }

    @Override
    public void showInterstitialAd(CustomEventShowListener customEventShowListener) {
        this.customEventShowListener = customEventShowListener;

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // activity is cleared by destroy, so a show request after destroy fails here and
                // does not reach AdMob.
                if (interstitialAd == null || activity == null) {
                    Log.v(LOG_TAG, "Cannot show AdMob interstitial because it has not been loaded");

                    if (customEventShowListener != null) {
                        customEventShowListener.onAdFailedToShow(Reason.INVALID_STATE);
                    }

                    return;
                }

                // The callback is set before show so that no full-screen event is missed.
                interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                    @Override
                    public void onAdClicked() {
                        Log.v(LOG_TAG, "AdMob onAdClicked");

                        if (customEventShowListener != null) {
                            customEventShowListener.onAdClicked();
                        }
                    }

                    @Override
                    public void onAdDismissedFullScreenContent() {
                        Log.v(LOG_TAG, "AdMob onAdDismissedFullScreenContent");

                        if (customEventShowListener != null) {
                            customEventShowListener.onAdDismissed();
                        }
                    }

                    @Override
                    public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {
                        Log.v(LOG_TAG, "AdMob onAdFailedToShowFullScreenContent");

                        if (customEventShowListener != null) {
                            customEventShowListener.onAdFailedToShow(Reason.CUSTOM_EVENT_ERROR);
                        }
                    }

                    @Override
                    public void onAdImpression() {
                        // The impression is only logged. onAdShown is reported from
                        // onAdShowedFullScreenContent.
                        Log.v(LOG_TAG, "AdMob onAdOpened");
                    }

                    @Override
                    public void onAdShowedFullScreenContent() {
                        Log.v(LOG_TAG, "AdMob onAdShowedFullScreenContent");

                        if (customEventShowListener != null) {
                            customEventShowListener.onAdShown();
                        }
                    }
                });
                interstitialAd.show(activity);
            }
        });
    }

    /**
     * Releases the ad views, the loaded interstitial and the listeners of this instance.
     */
    @Override
    public void destroy() {
        Log.v(LOG_TAG, "Destroying AdMob custom event");

        // View and ad teardown runs on the main thread. The listeners below are cleared at once,
        // so any AdMob callback arriving after destroy finds null listeners and reports nothing.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (adView != null) {
                    adView.destroy();

                    adView = null;
                }

                if (valvonexBannerView != null) {
                    valvonexBannerView.removeAllViews();

                    valvonexBannerView = null;
                }

                if (interstitialAd != null) {
                    interstitialAd.setFullScreenContentCallback(null);

                    interstitialAd = null;
                }

                activity = null;
            }
        });

        customEventLoadListener = null;
        customEventShowListener = null;
    }

    private void setCustomEventExtrasBundle(AdRequest.Builder adRequestBuilder, Bundle bundle) {
        try {
            // The adapter class is looked up by name, so this class works whether or not that
            // adapter is in the app. addNetworkExtrasBundle accepts only MediationExtrasReceiver
            // classes, so the adapter gets the token only when it implements that interface.
            Class customEventClass = Class.forName("com.valvonex.sdk.customevent.AdMobValvonexCustomEvent");

            if (MediationExtrasReceiver.class.isAssignableFrom(customEventClass)) {
                // add extras bundle for the AdMob VALVONEX custom event
                adRequestBuilder.addNetworkExtrasBundle(customEventClass, bundle);
            }
        } catch (ClassNotFoundException e) {
            // there is no AdMob VALVONEX custom event
        } catch (Exception e) {
            Log.w(LOG_TAG, "Exception setting AdMob custom event extras bundle: " + e.getMessage());
        }
    }

    private static InterstitialAdLoadCallback createInterstitialAdLoadCallback(final String adUnitId) {
        return new InterstitialAdLoadCallback() {
            @Override
            public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                Log.v(LOG_TAG, "AdMob onAdFailedToLoad: " + loadAdError + " (" + loadAdError.getMessage() + ")");

                AdMobCustomEvent customEvent = dequeueInterstitial(adUnitId);

                // If the dequeued instance was already destroyed, its load listener is null. The
                // result is dropped and is not handed to another queued instance.
                if (customEvent != null && customEvent.customEventLoadListener != null) {
                    customEvent.customEventLoadListener.onAdFailedToLoad(Reason.CUSTOM_EVENT_ERROR);
                }
            }

            @Override
            public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                Log.v(LOG_TAG, "AdMob onAdLoaded");

                AdMobCustomEvent customEvent = dequeueInterstitial(adUnitId);

                if (customEvent != null && customEvent.customEventLoadListener != null) {
                    customEvent.interstitialAd = interstitialAd;
                    customEvent.customEventLoadListener.onAdLoaded();
                }
            }
        };
    }

    private static AdMobCustomEvent dequeueInterstitial(String adUnitId) {
        // A null or empty ad unit id matches no instance, so that load result reaches no listener.
        if (TextUtils.isEmpty(adUnitId)) {
            return null;
        }

        synchronized (interstitialLock) {
            int index = -1;

            // picks the most recently queued instance for this ad unit
            for (int i = 0; i < interstitialQueue.size(); i++) {
                // Matching uses the ad unit id passed to getInstance, not the one read from the
                // data in loadInterstitialAd. An instance built with the no-arg constructor has a
                // null id and is never matched.
                if (adUnitId.equals(interstitialQueue.get(i).interstitialAdUnitId)) {
                    index = i;
                }
            }

            if (index >= 0) {
                return interstitialQueue.remove(index);
            } else {
                return null;
            }
        }
    }
}
