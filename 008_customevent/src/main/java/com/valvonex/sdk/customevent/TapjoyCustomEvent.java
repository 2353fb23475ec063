/*
 * Adapts the Tapjoy SDK to the custom-event banner and interstitial interfaces. Each placement
 * name, read from the data JSON's "adUnitId", gets one shared instance. initSdk connects the SDK
 * once per process, and interstitial loads are refused until that connect reports success. A load
 * binds the given Activity, registers lifecycle callbacks that forward start and stop to the SDK,
 * and requests the placement's content. showInterstitialAd then shows it, and the placement
 * listener relays show, dismiss and click to the latest show listener. Banners always fail, and
 * destroy clears the per-load state under the same lock.
 */
package com.valvonex.sdk.customevent;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import com.tapjoy.TJActionRequest;
import com.tapjoy.TJConnectListener;
import com.tapjoy.TJError;
import com.tapjoy.TJPlacement;
import com.tapjoy.TJPlacementListener;
import com.tapjoy.Tapjoy;
import com.valvonex.sdk.Reason;
import com.valvonex.sdk.util.DefaultActivityLifecycleCallbacks;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

public class TapjoyCustomEvent implements CustomEventBanner, CustomEventInterstitial {

    private static final String LOG_TAG = "TapjoyCustomEvent";
    /**
     * sdkInitAttempted becomes true on the first initSdk call even when that call then returns
     * early, so later calls never retry. sdkInitCompleted becomes true only from the connect
     * success callback.
     */
    private static AtomicBoolean sdkInitAttempted = new AtomicBoolean(false);
    private static AtomicBoolean sdkInitCompleted = new AtomicBoolean(false);

    public static String getVersion() {
        return "12.11.0";
    }

    /**
     * Keyed by placement name. Entries are never removed here, so a placement keeps one instance,
     * and with it one lock, for the life of the process.
     */
    private static final Map<String, TapjoyCustomEvent> instanceMap = new HashMap<>();

    /**
     * Returns null when data isn't valid JSON or has no non-empty "adUnitId", because a parse
     * error is printed and leaves the name empty. For example, passing {"adUnitId":"p1"} twice
     * returns the same instance both times.
     */
    public static TapjoyCustomEvent getInstance(String data) {
        String placementName = "";
        try {
            JSONObject dataJson = new JSONObject(data);
            placementName = dataJson.optString("adUnitId");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (TextUtils.isEmpty(placementName)) {
            return null;
        }
        // The lookup and the insert happen under the map's monitor, so two threads asking for a
        // new name can't create two instances.
        synchronized (instanceMap) {
            if (instanceMap.get(placementName) == null) {
                instanceMap.put(placementName, new TapjoyCustomEvent(placementName));
            }
            return instanceMap.get(placementName);
        }
    }

    private final String placementName;
    private Activity activity = null;
    private Application.ActivityLifecycleCallbacks activityLifecycleCallbacks = null;
    private TJPlacement placement = null;
    private TJPlacementListener placementListener = null;
    private CustomEventShowListener customEventShowListener = null;
    /**
     * Guards the activity, callbacks, placement and show listener, which load, show, destroy and
     * the SDK's placement callbacks all touch.
     */
    private final Object lock = new Object();

    private TapjoyCustomEvent(String placementName) {
        this.placementName = placementName;
    }

    /**
     * A null list throws inside the try and is only logged. By then the attempted flag is already
     * set.
     */
    public static void initSdk(Context context, List<String> dataList) {
        try {
            if (sdkInitAttempted.getAndSet(true)) {
                Log.d(LOG_TAG, "Tapjoy SDK already initialized.  Will not init again.");
                return;
            }
            if (dataList.size() == 0) {
                Log.d(LOG_TAG, "Did not initialize Tapjoy SDK because custom event data list is empty");
                return;
            }
            // Only the first entry supplies the app key; any later entries are ignored.
            JSONObject dataJson = new JSONObject(dataList.get(0));
            String sdkKey = dataJson.optString("appId");
            if (TextUtils.isEmpty(sdkKey)) {
                Log.w(LOG_TAG, "Unable to initialize Tapjoy because sdkKey is empty");
                return;
            }
            Log.i(LOG_TAG, "Initializing Tapjoy SDK with sdk key " + sdkKey);
            Tapjoy.connect(context.getApplicationContext(), sdkKey, new Hashtable<String, String>(), new TJConnectListener() {
                @Override
                public void onConnectSuccess() {
                    Log.i(LOG_TAG, "Tapjoy onConnectSuccess() called");
                    sdkInitCompleted.set(true);
                }
                @Override
                public void onConnectFailure() {
                    Log.i(LOG_TAG, "Tapjoy onConnectFailure() called");
                }
            });
        } catch (Exception e) {
            Log.w(LOG_TAG, "Exception initializing Tapjoy SDK: " + e.toString());
        }
    }

    @Override
    public void loadBannerAd(
        Context context,
        CustomEventLoadListener customEventLoadListener,
        String data,
        Map<String, Object> localExtras,
        String requestToken
    ) {
        // Banners aren't supported, so the load listener always gets CUSTOM_EVENT_ERROR at once.
        Log.i(LOG_TAG, "Cannot load Tapjoy banner because it is not supported");
        customEventLoadListener.onAdFailedToLoad(Reason.CUSTOM_EVENT_ERROR);
    }

    @Override
    public void showBannerAd(ViewGroup bannerView, CustomEventShowListener customEventShowListener) {
        Log.i(LOG_TAG, "Cannot show Tapjoy banner because it is not supported");
        customEventShowListener.onAdFailedToShow(Reason.CUSTOM_EVENT_ERROR);
    }

    @Override
    public void loadInterstitialAd(
        Context context,
        CustomEventLoadListener customEventLoadListener,
        String data,
        Map<String, Object> localExtras,
        String requestToken
    ) {
        // Loads made before the connect succeeds fail at once rather than waiting for it.
        if (!sdkInitCompleted.get()) {
            Log.i(LOG_TAG, "Cannot load Tapjoy interstitial because it is still initializing");
            customEventLoadListener.onAdFailedToLoad(Reason.CUSTOM_EVENT_ERROR);
            return;
        }
        // An Activity is required because its Application registers the lifecycle callbacks and
        // the SDK is given it as the current activity.
        if (context == null || !(context instanceof Activity)) {
            Log.i(LOG_TAG, "Cannot load Tapjoy interstitial because context is either null or is not of type Activity");
            customEventLoadListener.onAdFailedToLoad(Reason.INVALID_PARAM);
            return;
        }

        synchronized (lock) {

            // A load with no destroy since the last one replaces the callbacks below, so the
            // earlier ones are unregistered first.
            if (activity != null) {
                activity.getApplication().unregisterActivityLifecycleCallbacks(activityLifecycleCallbacks);
            }
            activity = (Activity) context;

            // The field keeps this exact object so that a later load or destroy can unregister it.
            // The application calls it for every one of its activities, not only the bound one.
            activityLifecycleCallbacks = new DefaultActivityLifecycleCallbacks() {
                @Override
                public void onActivityStarted(@NonNull Activity activity) {
                    try {
                        Tapjoy.onActivityStart(activity);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                @Override
                public void onActivityStopped(@NonNull Activity activity) {
                    try {
                        Tapjoy.onActivityStop(activity);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };
            activity.getApplication().registerActivityLifecycleCallbacks(activityLifecycleCallbacks);

            try {
                Tapjoy.setActivity(activity);

                // The listener captures this load's customEventLoadListener, so this request's
                // results go to that caller. Show-time events instead read the field under the
                // lock, because showInterstitialAd sets the show listener later.
                placementListener = new TJPlacementListener() {
                    @Override
                    public void onRequestSuccess(TJPlacement tjPlacement) {
                        // A successful request alone isn't reported as loaded. The load listener
                        // waits for onContentReady.
                        Log.v(LOG_TAG, "Tapjoy onRequestSuccess() called");
                    }

                    @Override
                    public void onRequestFailure(TJPlacement tjPlacement, TJError tjError) {
                        Log.v(LOG_TAG, "Tapjoy onRequestFailure() called");
                        customEventLoadListener.onAdFailedToLoad(Reason.CUSTOM_EVENT_ERROR);
                    }

                    @Override
                    public void onContentReady(TJPlacement tjPlacement) {
                        Log.v(LOG_TAG, "Tapjoy onContentReady() called");
                        customEventLoadListener.onAdLoaded();
                    }

                    @Override
                    public void onContentShow(TJPlacement tjPlacement) {
                        Log.v(LOG_TAG, "Tapjoy onContentShow() called");
                        synchronized (lock) {
                            if (customEventShowListener != null) {
                                customEventShowListener.onAdShown();
                            }
                        }
                    }

                    @Override
                    public void onContentDismiss(TJPlacement tjPlacement) {
                        Log.v(LOG_TAG, "Tapjoy onContentDismiss() called");
                        synchronized (lock) {
                            if (customEventShowListener != null) {
                                customEventShowListener.onAdDismissed();
                            }
                        }
                    }

                    // Purchase and reward requests are only logged and nothing is forwarded.
                    @Override
                    public void onPurchaseRequest(TJPlacement tjPlacement, TJActionRequest tjActionRequest, String productId) {
                        Log.v(LOG_TAG, "Tapjoy onPurchaseRequest() called");
                    }

                    @Override
                    public void onRewardRequest(TJPlacement tjPlacement, TJActionRequest tjActionRequest, String itemId, int quantity) {
                        Log.v(LOG_TAG, "Tapjoy onRewardRequest() called");
                    }

                    @Override
                    public void onClick(TJPlacement tjPlacement) {
                        Log.v(LOG_TAG, "Tapjoy onClick() called");
                        synchronized (lock) {
                            if (customEventShowListener != null) {
                                customEventShowListener.onAdClicked();
                            }
                        }
                    }
                };

                // This replaces any earlier placement. An exception from getting or requesting it
                // is reported as a load failure, while the lifecycle callbacks stay registered
                // until the next load or destroy.
                placement = Tapjoy.getPlacement(placementName, placementListener);
                placement.requestContent();

            } catch (Exception e) {
                Log.w(LOG_TAG, "Exception loading Tapjoy interstitial: " + e);
                customEventLoadListener.onAdFailedToLoad(Reason.CUSTOM_EVENT_ERROR);
            }
        }
    }

    @Override
    public void showInterstitialAd(CustomEventShowListener customEventShowListener) {
        synchronized (lock) {
            // The listener is stored before anything else, so placement callbacks made during or
            // after showContent reach it. The lock is reentrant, so callbacks made on this thread
            // during showContent still get through, while callbacks on other threads wait until
            // this method returns.
            this.customEventShowListener = customEventShowListener;
            // placement is null until a load gets as far as getPlacement, and again after destroy.
            if (placement == null) {
                Log.i(LOG_TAG, "Cannot show Tapjoy interstitial because placement is null");
                customEventShowListener.onAdFailedToShow(Reason.CUSTOM_EVENT_ERROR);
                return;
            }
            try {
                placement.showContent();
            } catch (Exception e) {
                Log.w(LOG_TAG, "Exception showing Tapjoy interstitial: " + e);
                customEventShowListener.onAdFailedToShow(Reason.CUSTOM_EVENT_ERROR);
            }
        }
    }

    @Override
    public void destroy() {
        Log.v(LOG_TAG, "Destroying Tapjoy custom event");
        // After this, a show fails until the next load, and late SDK show, dismiss or click
        // callbacks are dropped because the show listener is null. The instance stays in
        // instanceMap and can be loaded again.
        synchronized (lock) {
            if (activity != null) {
                activity.getApplication().unregisterActivityLifecycleCallbacks(activityLifecycleCallbacks);
                activity = null;
            }
            activityLifecycleCallbacks = null;
            customEventShowListener = null;
            placementListener = null;
            placement = null;
        }
    }
}
