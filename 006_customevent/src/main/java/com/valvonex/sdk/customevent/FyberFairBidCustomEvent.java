/*
 * Bridges FairBid banner and interstitial ads to the CustomEventBanner and CustomEventInterstitial
 * callbacks, keeping one shared instance per placement id in a static map. initSdk starts FairBid
 * once and registers one global banner listener and one global interstitial listener; each
 * callback looks up the instance for its placement id and forwards to that instance's stored
 * listener, or to a no-op listener when none exists. Calls must come in order: getInstance, then
 * initSdk, then a load (which fails until FairBid has started), then the matching show. A banner
 * load only records the Activity and size; showBannerAd asks FairBid to render into a new
 * container, and the onShow callback then moves that container into the host view. destroy clears
 * the instance's state and removes the banner on the main thread, but leaves the instance in the
 * map for reuse.
 */
package com.valvonex.sdk.customevent;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

import com.fyber.FairBid;
import com.fyber.fairbid.ads.Banner;
import com.fyber.fairbid.ads.ImpressionData;
import com.fyber.fairbid.ads.Interstitial;
import com.fyber.fairbid.ads.banner.BannerError;
import com.fyber.fairbid.ads.banner.BannerListener;
import com.fyber.fairbid.ads.banner.BannerOptions;
import com.fyber.fairbid.ads.interstitial.InterstitialListener;
import com.valvonex.sdk.Reason;
import com.valvonex.sdk.util.Util;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

public class FyberFairBidCustomEvent implements CustomEventBanner, CustomEventInterstitial {
    private final static String LOG_TAG = "FyberFairBidCustomEvent";

    public static String getVersion() {
        return "3.32.0";
    }

    // BEGIN static members
    private static AtomicBoolean isSdkInitialized = new AtomicBoolean(false);

    /**
     * Keyed by the adUnitId from the custom event data and guarded by synchronizing on the map
     * itself; the static FairBid listeners read it to find the instance for a callback's placement
     * id, and entries are never removed.
     */
    private static final Map<String, FyberFairBidCustomEvent>instanceMap = new HashMap<>();

    // BEGIN instance members
    private Activity activity = null;
    /**
     * Set only by the constructor; it is both the instanceMap key and the id passed to every
     * FairBid call.
     */
    private String placementId = null;
    /**
     * Stored only by loadInterstitialAd, so FairBid's onAvailable and onUnavailable only reach
     * interstitial loads; banner loads report straight to the listener they are given.
     */
    private CustomEventLoadListener customEventLoadListener = null;
    /**
     * Set by both show methods, so banner and interstitial callbacks for this placement share it
     * and the most recent show call wins.
     */
    private CustomEventShowListener customEventShowListener = null;
    /**
     * Host view passed to showBannerAd; addBannerToUi replaces its children with bannerContainer.
     */
    private ViewGroup valvonexBannerView = null;
    /**
     * Created on the main thread in showBannerAd and handed to FairBid as the place to render the
     * banner.
     */
    private ViewGroup bannerContainer = null;
    /**
     * Banner size in dp, 320 by 50 until loadBannerAd reads the requested size; addBannerToUi
     * converts both to pixels.
     */
    private float bannerWidth = 320f;
    private float bannerHeight = 50f;

    /*
     * Prevent multiple threads from operating on the mutable instance member variables
     * at the same time.
     */
    private final Object lock = new Object();

    /**
     * Parses data as JSON and returns the shared instance for its adUnitId, creating it on first
     * use; a missing adUnitId yields optString's default, so all such data share one entry, and
     * invalid JSON returns null.
     */
    public static FyberFairBidCustomEvent getInstance(String data) {
        try {
            JSONObject jsonObject = new JSONObject(data);
            String placementId = jsonObject.optString("adUnitId");
            synchronized (instanceMap) {
                // The check and the put run under the map's lock, so two threads asking for the
                // same new id get one instance.
                if(instanceMap.get(placementId) == null) {
                    // Need to initialize
                    instanceMap.put(placementId, new FyberFairBidCustomEvent(placementId));
                }
                return instanceMap.get(placementId);
            }
        } catch (JSONException e) {
            Log.w(LOG_TAG, "Exception converting custom event data '" + data + "' to JSON: " + e);
            return null;
        }
    }

    /**
     * Starts FairBid with the appId from the first dataList entry and registers the global
     * listeners. getAndSet runs before the other checks, so only the first call gets past it, even
     * when that call then returns early.
     */
    public static void initSdk(Context context, List<String> dataList) {
        Log.v(LOG_TAG, "initSdk() called with dataList=" + dataList.toString());
        try {
            if(isSdkInitialized.getAndSet(true)) {
                Log.d(
                        LOG_TAG,
                        "Will not initialize Fyber SDK because it has already been initialized"
                );
                return;
            }
            if(!(context instanceof Activity)) {
                Log.d(LOG_TAG, "Cannot initialize Fyber SDK because context is not of type Activity");
                return;
            }
            if(dataList.size() == 0) {
                Log.d(
                        LOG_TAG,
                        "Did not initialize Fyber SDK because custom event data list is empty"
                );
                return;
            }
            // Only the first entry is read; any later entries in dataList are ignored.
            JSONObject dataJson = new JSONObject(dataList.get(0));
            String appId = dataJson.optString("appId");
            if(TextUtils.isEmpty(appId)) {
                Log.w(LOG_TAG, "Unable to initialize Fyber FairBid because appId is empty");
                return;
            }

            Log.i(LOG_TAG, "Initializing Fyber SDK with app ID " + appId);

            // FairBid.start needs an Activity, which is why a plain Context is turned away above.
            FairBid.start(appId, ((Activity)context));

            // One listener serves every banner placement, routing each callback by its placement
            // id.
            Banner.setBannerListener(new BannerListener() {
                @Override
                public void onLoad(@NonNull String placementId) {
                    Log.v(LOG_TAG, "Fyber onLoad() called for placementId " + placementId);
                }

                @Override
                public void onError(@NonNull String placementId, BannerError bannerError) {
                    Log.v(
                            LOG_TAG,
                            "Fyber onError() called for placementId " + placementId + ": " +
                                    bannerError.getErrorMessage()
                    );
                    // Banner errors come from Banner.show, so they go to the instance's show
                    // listener, or to a no-op one when none is stored.
                    getCustomEventShowListener(placementId).onAdFailedToShow(Reason.CUSTOM_EVENT_ERROR);
                }

                @Override
                public void onShow(@NonNull String placementId, @NonNull ImpressionData impressionData) {
                    Log.v(LOG_TAG, "Fyber onShow() called for placementId " + placementId);

                    // FairBid has rendered into the container made in showBannerAd; if no instance
                    // exists for the id, nothing is reported.
                    FyberFairBidCustomEvent customEvent = getCustomEvent(placementId);
                    if(customEvent != null) {
                        // Runs on the UI thread and waits for its Boolean result before reporting
                        // shown or failed.
                        boolean isBannerAddedToUi = customEvent.addBannerToUi();
                        if(isBannerAddedToUi) {
                            getCustomEventShowListener(placementId).onAdShown();
                        } else {
                            Log.v(
                                    LOG_TAG,
                                    "Cannot show Fyber banner because one of the banner containers is null"
                            );
                            getCustomEventShowListener(placementId).onAdFailedToShow(Reason.CUSTOM_EVENT_ERROR);
                        }
                    }
                }

                @Override
                public void onClick(@NonNull String placementId) {
                    Log.v(LOG_TAG, "Fyber onClick() called for placementId " + placementId);
                    getCustomEventShowListener(placementId).onAdClicked();
                }

                @Override
                public void onRequestStart(@NonNull String placementId) {
                    Log.v(LOG_TAG, "Fyber onRequestStart() called for placementId" + placementId);
                }
            });

            // onAvailable and onUnavailable answer Interstitial.request from loadInterstitialAd;
            // show, click and hide events go to the stored show listener.
            Interstitial.setInterstitialListener(new InterstitialListener() {
                @Override
                public void onShow(@NonNull String placementId, @NonNull ImpressionData impressionData) {
                    Log.v(LOG_TAG, "Fyber onShow() called for placementId " + placementId);

                    getCustomEventShowListener(placementId).onAdShown();
                }

                @Override
                public void onClick(@NonNull String placementId) {
                    Log.v(LOG_TAG, "Fyber onClick() called for placementId " + placementId);

                    getCustomEventShowListener(placementId).onAdClicked();
                }

                @Override
                public void onHide(@NonNull String placementId) {
                    Log.v(LOG_TAG, "Fyber onHide() called for placementId " + placementId);

                    getCustomEventShowListener(placementId).onAdDismissed();
                }

                @Override
                public void onShowFailure(@NonNull String placementId, @NonNull ImpressionData impressionData) {
                    Log.v(
                            LOG_TAG,
                            "Fyber onShowFailure() called for placementId " + placementId
                    );

                    getCustomEventShowListener(placementId).onAdFailedToShow(Reason.CUSTOM_EVENT_ERROR);
                }

                @Override
                public void onAvailable(@NonNull String placementId) {
                    Log.v(LOG_TAG, "Fyber onAvailable() called for placementId " + placementId);

                    getCustomEventLoadListener(placementId).onAdLoaded();
                }

                @Override
                public void onUnavailable(@NonNull String placementId) {
                    Log.v(LOG_TAG, "Fyber onUnavailable() called for placementId " + placementId);

                    getCustomEventLoadListener(placementId).onAdFailedToLoad(Reason.CUSTOM_EVENT_ERROR);
                }

                @Override
                public void onRequestStart(@NonNull String placementId) {
                    Log.v(LOG_TAG, "Fyber onRequestStart() called for placementId " + placementId);
                }
            });
        } catch (Exception e) {
            // Any exception, including a JSONException from parsing the first entry, is logged and
            // ends initialization without reporting to a listener.
            Log.w(LOG_TAG, "Exception initializing Fyber SDK: " + e.toString());
        }
    }

    /**
     * Private, so instances come only from getInstance and stay one per placement id.
     */
    private FyberFairBidCustomEvent(String placementId) {
        this.placementId = placementId;
    }

    @Override
    public void loadBannerAd(
            Context context,
            CustomEventLoadListener customEventLoadListener,
            String data,
            Map<String, Object> localExtras,
            String requestToken
    ) {
        Log.v(LOG_TAG, "loadBannerAd() called with data=" + data);
        // Loads fail fast until FairBid.start has run, so the caller gets onAdFailedToLoad rather
        // than waiting.
        if(!FairBid.hasStarted()) {
            Log.i(
                    LOG_TAG,
                    "Cannot load Fyber Marketplace banner because it is still initializing"
            );
            customEventLoadListener.onAdFailedToLoad(Reason.CUSTOM_EVENT_ERROR);
            return;
        }
        if((context == null) || !(context instanceof Activity)) {
            Log.v(
                    LOG_TAG,
                    "Cannot load Fyber banner because context is either or is not an Activity"
            );
            customEventLoadListener.onAdFailedToLoad(Reason.CUSTOM_EVENT_ERROR);
            return;
        }

        // Held because showBannerAd's posted runnable and addBannerToUi read activity and the
        // sizes on the main thread.
        synchronized (lock) {
            this.activity = ((Activity)context);
            // localExtras must map both keys to Double values; a missing key or another number
            // type makes the unboxing or cast throw out of this method.
            bannerWidth = ((Double)localExtras.get("valvonexAdWidth")).floatValue();
            bannerHeight = ((Double)localExtras.get("valvonexAdHeight")).floatValue();
            // No ad is fetched here: the request happens inside Banner.show, so the load succeeds
            // once the size is recorded and a fill failure surfaces later through onError as a
            // show failure.
            customEventLoadListener.onAdLoaded();
        }
    }

    @Override
    public void showBannerAd(final ViewGroup bannerView, final CustomEventShowListener customEventShowListener) {
        // Stored before posting so the onShow or onError callback that Banner.show triggers can
        // find the listener and host view.
        synchronized (lock) {
            this.customEventShowListener = customEventShowListener;
            this.valvonexBannerView = bannerView;
        }
        // Posted to the main thread because FairBid gets a new FrameLayout and the Activity here.
        // The container is only attached to valvonexBannerView later, when FairBid calls onShow.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    synchronized (lock) {
                        // Uses the activity from the most recent load on this instance.
                        bannerContainer = new FrameLayout(activity);

                        Banner.show(
                                placementId,
                                new BannerOptions().placeInContainer(bannerContainer),
                                activity
                        );
                    }
                } catch (Exception e) {
                    Log.w(LOG_TAG, "Exception showing Fyber banner: " + e.toString());
                    // Reports to the listener passed in, which is the same one just stored unless
                    // another show replaced it.
                    customEventShowListener.onAdFailedToShow(Reason.CUSTOM_EVENT_ERROR);
                }
            }
        });
    }

    @Override
    public void loadInterstitialAd(
            Context context,
            CustomEventLoadListener customEventLoadListener,
            String data,
            Map<String, Object> localExtras,
            String requestToken
    ) {
        Log.v(LOG_TAG, "loadInterstitialAd() called with data=" + data);

        if(!FairBid.hasStarted()) {
            Log.i(
                    LOG_TAG,
                    "Cannot load Fyber Marketplace interstitial because it is still initializing"
            );
            customEventLoadListener.onAdFailedToLoad(Reason.CUSTOM_EVENT_ERROR);
            return;
        }
        if((context == null) || !(context instanceof Activity)) {
            Log.v(
                    LOG_TAG,
                    "Cannot load Fyber interstitial because context is either or is not an Activity"
            );
            customEventLoadListener.onAdFailedToLoad(Reason.CUSTOM_EVENT_ERROR);
            return;
        }

        synchronized (lock) {
            this.activity = ((Activity)context);
            // Stored before the request so the asynchronous onAvailable or onUnavailable callback
            // reaches this load's listener.
            this.customEventLoadListener = customEventLoadListener;
            try {
                // Returns before the result; the outcome arrives later through the global
                // interstitial listener.
                Interstitial.request(placementId);
            } catch (Exception e) {
                Log.w(LOG_TAG, "Exception loading Fyber interstitial: " + e);
                customEventLoadListener.onAdFailedToLoad(Reason.CUSTOM_EVENT_ERROR);
            }
        }
    }

    @Override
    public void showInterstitialAd(CustomEventShowListener customEventShowListener) {
        synchronized (lock) {
            // Stored first so onShow, onHide, onClick and onShowFailure route to this caller even
            // when showing then fails.
            this.customEventShowListener = customEventShowListener;
            // activity is null when no interstitial load has run on this instance or destroy has
            // cleared it.
            if(this.activity == null) {
                Log.v(LOG_TAG, "Cannot show Fyber interstitial because activity is null");
                customEventShowListener.onAdFailedToShow(Reason.INVALID_PARAM);
                return;
            }

            try {
                // Asking for availability first lets an unloaded placement fail right away through
                // the listener instead of calling show.
                if(Interstitial.isAvailable(this.placementId)) {
                    Interstitial.show(this.placementId, this.activity);
                } else {
                    Log.v(
                            LOG_TAG,
                            "Cannot show Fyber interstitial because it is not available"
                    );
                    customEventShowListener.onAdFailedToShow(Reason.CUSTOM_EVENT_ERROR);
                }
            } catch (Exception e) {
                Log.w(LOG_TAG, "Exception showing Fyber FairBid interstitial: " + e);
                customEventShowListener.onAdFailedToShow(Reason.CUSTOM_EVENT_ERROR);
            }
        }
    }

    @Override
    public void destroy() {
        Log.v(LOG_TAG, "Destroying Fyber custom event");
        // The instance is shared by placement id, so its fields are cleared now: a load or show of
        // a new ad for the placement that comes before the runnable below keeps its own.
        final ViewGroup bannerView;
        synchronized (lock) {
            activity = null;
            customEventLoadListener = null;
            customEventShowListener = null;
            bannerView = valvonexBannerView;
            valvonexBannerView = null;
            bannerContainer = null;
        }
        // View removal and Banner.destroy run on the main thread; the runnable uses the host view
        // captured above because the field is already null.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if(bannerView != null) {
                    bannerView.removeAllViews();
                }
                Banner.destroy(placementId);
            }
        });
    }

    /**
     * Called from FairBid's banner onShow; sizes the container from bannerWidth and bannerHeight
     * and makes it the host view's only child, returning false when activity, host view or
     * container has been cleared, for example by destroy.
     */
    private boolean addBannerToUi() {
        // View changes must happen on the UI thread. Util.runOnUiThread returns
        // the task's Boolean result.
        return Util.runOnUiThread(new FutureTask<>(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                synchronized (lock) {
                    if(
                            (activity == null) ||
                                    (valvonexBannerView == null) ||
                                    (bannerContainer == null)
                            ) {
                        return false;
                    }

                    ViewGroup.LayoutParams layoutParams =
                            new ViewGroup.LayoutParams(
                                    Util.dipToPx(activity, bannerWidth),
                                    Util.dipToPx(activity, bannerHeight)
                            );
                    bannerContainer.setLayoutParams(layoutParams);
                    // Clearing first means a repeated show replaces the previous banner rather
                    // than stacking a second container.
                    valvonexBannerView.removeAllViews();
                    valvonexBannerView.addView(bannerContainer);
                }
                return true;
            }
        }), 2000L, false);
    }

    /**
     * Reads under the same map lock that getInstance uses for creation.
     */
    private static FyberFairBidCustomEvent getCustomEvent(String placementId) {
        synchronized (instanceMap) {
            return instanceMap.get(placementId);
        }
    }

    /**
     * Returns the instance's stored load listener or a do-nothing one, so callbacks for an unknown
     * or destroyed placement are dropped instead of throwing.
     */
    private static CustomEventLoadListener getCustomEventLoadListener(String placementId) {
        FyberFairBidCustomEvent customEvent = getCustomEvent(placementId);
        CustomEventLoadListener listener =
                customEvent == null ? null : customEvent.customEventLoadListener;
        if(listener == null) {
            // To avoid null pointer issues
            listener = new CustomEventLoadListener() {
                @Override
                public void onAdLoaded() {
                    // Do nothing
                }

                @Override
                public void onAdFailedToLoad(Reason reason) {
                    // Do nothing
                }
            };
        }
        return listener;
    }

    /**
     * Same fallback as getCustomEventLoadListener, for show events; a no-op is returned when no
     * instance or no stored show listener exists.
     */
    private static CustomEventShowListener getCustomEventShowListener(String placementId) {
        FyberFairBidCustomEvent customEvent = getCustomEvent(placementId);
        CustomEventShowListener listener =
                customEvent == null ? null : customEvent.customEventShowListener;
        if(listener == null) {
            // To avoid null pointer issues
            listener = new CustomEventShowListener() {
                @Override
                public void onAdShown() {
                    // Do nothing
                }

                @Override
                public void onAdFailedToShow(Reason reason) {
                    // Do nothing
                }

                @Override
                public void onAdClicked() {
                    // Do nothing
                }

                @Override
                public void onAdExpanded() {
                    // Do nothing
                }

                @Override
                public void onAdCollapsed() {
                 // Do nothing
                }

                public void onAdVideoStarted() {
                    // Do nothing
                }

                public void onAdVideoCompleted() {
                    // Do nothing
                }

                @Override
                public void onAdDismissed() {
                    // Do nothing
                }
            };
        }
        return listener;
    }
}
