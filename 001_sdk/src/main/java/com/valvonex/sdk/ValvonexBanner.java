/*
 * Provides a layout view that shows one banner ad and reloads it periodically. loadAd validates
 * state and hands the zone, extras and token to a BannerAdController, wrapping the app's listener
 * so that loads and some failures schedule the next refresh. A Timer fires after the refresh
 * interval; the task tears down the current controller, re-runs init for a new requestId and then
 * calls loadAd again. Activity lifecycle callbacks and MRAID events pause, resume or destroy the
 * cycle. destroy sets a flag that every later load and refresh checks, then posts the view
 * teardown to the main thread.
 */
package com.valvonex.sdk;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.valvonex.sdk.ad.BannerAdController;
import com.valvonex.sdk.ad.mraid.MraidEventListener;
import com.valvonex.sdk.ad.mraid.MraidEventManager;
import com.valvonex.sdk.task.UiTask;
import com.valvonex.sdk.util.Config;
import com.valvonex.sdk.util.SdkEventHandler;
import com.valvonex.sdk.util.Util;
import com.valvonex.sdk.util.Vlog;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

/** Represents a single banner ad slot */
public class ValvonexBanner extends RelativeLayout {

    private static final String LOG_TAG = "ValvonexBanner";

    private String requestId = null;
    private int zoneId = 0;
    /**
     * Refresh period in milliseconds. It can be replaced via updateRefreshIntervalFromServer and
     * is clamped to at least 15000 each time a refresh is scheduled.
     */
    private long refreshInterval = 30000L;
    private ValvonexBannerListener adListener = null;
    private BannerAdController adController;
    private Timer refreshTimer = null;
    private final Object refreshTimerLock = new Object();
    private final Object adControllerLock = new Object();
    /**
     * Set by the first loadAd that passes its checks; scheduleNextRefresh does nothing before
     * then, so resume or lifecycle events cannot start refreshes on an unloaded banner.
     */
    private final AtomicBoolean hasLoaded = new AtomicBoolean(false);
    private final AtomicBoolean isDestroyed = new AtomicBoolean(false);
    private Map<String, Object> localExtras = new HashMap<>();
    /**
     * Set by pause and cleared by resume; both scheduling and a firing refresh task check it.
     */
    private final AtomicBoolean isPaused = new AtomicBoolean(false);
    private Application.ActivityLifecycleCallbacks activityLifecycleCallbacks = null;
    private Rect lastVisibleRect = new Rect();
    /**
     * Passed to the controller on every load, including loads triggered by refresh.
     */
    private String requestToken = null;

    /**
     * Reports an empty rect when the banner is hidden, so listeners keyed by requestId see no
     * exposure instead of a stale area.
     */
    private void detectVisibility() {
        Rect visibleRect = new Rect();
        if (isShown() && getVisibility() == View.VISIBLE)
            getGlobalVisibleRect(visibleRect);
        this.lastVisibleRect = visibleRect;
        Vlog.v(LOG_TAG, "Exposure change detected: " + visibleRect);
        MraidEventManager.fireAdViewVisibilityUpdatedEvent(requestId, visibleRect);
    }

    public ValvonexBanner(@NonNull Context context) {
        super(context);
        init();
    }

    public ValvonexBanner(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Runs from the constructors and again before every refresh load. Each refreshed ad therefore
     * gets a new random requestId, a new controller, and lifecycle and MRAID registrations tied to
     * that id.
     */
    private void init() {
        this.requestId = UUID.randomUUID().toString();
        this.adController = new BannerAdController(this, this.requestId);
        setVerticalScrollBarEnabled(false);
        // Lifecycle tracking needs an Activity context; each callback compares the activity with
        // getContext() so events from other activities in the app are ignored.
        if (getContext() instanceof Activity) {
            activityLifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {

                @Override
                public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

                }

                @Override
                public void onActivityStarted(Activity activity) {
                }

                @Override
                public void onActivityResumed(Activity activity) {
                    if (activity == getContext()) {
                        Vlog.v(LOG_TAG, "Activity resumed.  Resuming banner refresh.");
                        // Scheduling still returns early if the banner is paused or never loaded,
                        // so resuming the activity alone does not start refreshes.
                        scheduleNextRefresh();
                    }
                }

                @Override
                public void onActivityPaused(Activity activity) {
                    if (activity == getContext()) {
                        Vlog.v(LOG_TAG, "Activity paused.  Pausing banner refresh.");
                        destroyRefreshTimer();
                    }
                }

                @Override
                public void onActivityStopped(Activity activity) {

                }

                @Override
                public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

                }

                @Override
                public void onActivityDestroyed(Activity activity) {
                    if (activity == getContext()) {
                        Vlog.v(LOG_TAG, "Activity destroyed.  Destroying banner.");
                        destroy();
                    }
                }
            };
            ((Activity)getContext()).getApplication().registerActivityLifecycleCallbacks(activityLifecycleCallbacks);
        }
        MraidEventManager.addListener(requestId, mraidEventListener);
    }

    /**
     * Lets the ad content itself close the banner or suspend and restart the refresh cycle.
     */
    private MraidEventListener mraidEventListener = new MraidEventListener() {
        @Override
        public void onAdDismissedByAd() {
            destroy();
        }

        @Override
        public void onShouldPauseBannerRefresh() {
            pause();
        }

        @Override
        public void onShouldResumeBannerRefresh() {
            resume();
        }
    };

    /**
     * Takes effect at the next scheduling. Values of zero or less stop refreshes; positive values
     * below 15000 are raised to 15000.
     */
    public void updateRefreshIntervalFromServer(long refreshInterval) {
        this.refreshInterval = refreshInterval;
    }

    /**
     * This is where you sign up for callbacks, if you're interested in them.
     */
    public ValvonexBanner setAdListener(ValvonexBannerListener adListener) {
        this.adListener = adListener;
        return this;
    }

    /**
     * You pass in local targeting info here.
     */
    public ValvonexBanner setLocalExtras(Map<String, Object> localExtras) {
        // A null map keeps the current extras; a non-null map is stored by reference and reused
        // for every refresh load.
        if (localExtras != null) {
            this.localExtras = localExtras;
        }
        return this;
    }

    public void setRequestToken(String requestToken) {
        this.requestToken = requestToken;
    }

    /**
     * This loads an ad for the banner and starts the refresh cycle
     */
    public void loadAd(int zoneId) {
        // Checks run in order: Activity context, not destroyed, SDK enabled, enough resources. The
        // last two also destroy the banner, while the first two only report failure.
        Vlog.v(LOG_TAG, "Loading banner with zone ID " + zoneId + " and refresh interval " + refreshInterval);

        if (!(getContext() instanceof Activity)) {
            Vlog.w(LOG_TAG, "Cannot load because context is not of type Activity");
            SdkEventHandler.adFailed(adListener, this, Reason.INVALID_PARAM);
            return;
        }

        if (isDestroyed.get()) {
            Vlog.w(LOG_TAG, "Cannot load because it has already been destroyed");
            SdkEventHandler.adFailed(adListener, this, Reason.INVALID_STATE);
            return;
        }

        if (Config.getSdkDisabled()) {
            Vlog.w(LOG_TAG, "Cannot load banner because SDK is disabled");
            SdkEventHandler.adFailed(adListener, this, Reason.SDK_DISABLED);
            destroy();
            return;
        }

        if (Util.lowResources()) {
            Vlog.w(LOG_TAG, "Cannot load banner because app is low on resources");
            SdkEventHandler.adFailed(adListener, this, Reason.LOW_RESOURCES);
            destroy();
            return;
        }

        // Saved so that the refresh task can call loadAd with the same zone.
        this.zoneId = zoneId;
        hasLoaded.set(true);
        synchronized (adControllerLock) {
            // The wrapper forwards each event to the app's listener and drives the refresh cycle.
            // A successful load always schedules the next refresh, but only the four listed
            // failure reasons do; any other reason ends the cycle until resume is called.
            ValvonexBannerListener wrapperAdListener = new ValvonexBannerListener() {

                @Override
                public void onAdLoaded(ValvonexBanner bannerAd) {
                    SdkEventHandler.adLoaded(adListener, bannerAd);
                    scheduleNextRefresh();
                }

                @Override
                public void onAdFailed(ValvonexBanner bannerAd, Reason reason) {
                    SdkEventHandler.adFailed(adListener, bannerAd, reason, 0);
                    if (reason == Reason.NO_FILL ||
                            reason == Reason.UNABLE_TO_CONNECT_TO_SERVER ||
                            reason == Reason.TIMED_OUT ||
                            reason == Reason.THROTTLED) {
                        scheduleNextRefresh();
                    }
                }

                @Override
                public void onAdClicked(ValvonexBanner bannerAd) {
                    SdkEventHandler.adClicked(adListener, bannerAd);
                }

                @Override
                public void onAdExpanded(ValvonexBanner bannerAd) {
                    SdkEventHandler.adExpanded(adListener, bannerAd);
                }

                @Override
                public void onAdCollapsed(ValvonexBanner bannerAd) {
                    SdkEventHandler.adCollapsed(adListener, bannerAd);
                }

                @Override
                public void onAdVideoStarted(ValvonexBanner bannerAd) {
                    SdkEventHandler.adVideoStarted(adListener, bannerAd);
                }

                @Override
                public void onAdVideoCompleted(ValvonexBanner bannerAd) {
                    SdkEventHandler.adVideoCompleted(adListener, bannerAd);
                }

            };
            // The controller is null once destroy's posted teardown has run, which is reported as
            // an internal failure.
            if (adController != null) {
                adController.loadAd(zoneId, wrapperAdListener, localExtras, requestToken);
            } else {
                Vlog.w(LOG_TAG, "Cannot load ad because ad controller is null");
                SdkEventHandler.adFailed(adListener, this, Reason.INTERNAL_SDK);
            }
        }
    }

    public void pause() {
        this.isPaused.set(true);
        // Cancelling the timer drops any pending refresh; nothing else is torn down, so resume can
        // restart the cycle.
        destroyRefreshTimer();
    }

    public void resume() {
        this.isPaused.set(false);
        // The refresh is scheduled a full interval from now, not from the time of the previous
        // load.
        scheduleNextRefresh();
    }

    /** Once you call this, this banner will no longer be functional or track refreshes */
    public void destroy() {
        // The flag is set before anything else so that a refresh task already queued sees it and
        // returns false.
        isDestroyed.set(true);
        Vlog.v(LOG_TAG, "Destroying banner");
        // The dismissal event goes out while the listener is still registered under requestId.
        MraidEventManager.fireAdDismissedByAppEvent(requestId);
        MraidEventManager.removeListener(requestId, mraidEventListener);
        mraidEventListener = null;
        destroyRefreshTimer();
        if (getContext() instanceof Activity) {
            ((Activity)getContext()).getApplication().unregisterActivityLifecycleCallbacks(activityLifecycleCallbacks);
        }
        activityLifecycleCallbacks = null;
        // View removal and controller teardown are posted to the main looper, because Android
        // views must be changed on the main thread and destroy can be called from other threads.
        new Handler(getContext().getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                removeAllViews();
                adListener = null;
                synchronized (adControllerLock) {
                    if (adController != null) {
                        adController.destroy();
                        adController = null;
                    }
                }
                if (getParent() != null && getParent() instanceof ViewGroup) {
                    ((ViewGroup)getParent()).removeView(ValvonexBanner.this);
                }
            }
        });
    }

    /**
     * Returns the ID of the current ad request.
     */
    public String getRequestId() {
        return requestId;
    }

    // Private methods below here

    private void scheduleNextRefresh() {
        // Cancelling any earlier timer first keeps at most one refresh pending.
        destroyRefreshTimer();
        // Nothing to refresh until the app has loaded an ad
        if (refreshInterval <= 0 || !hasLoaded.get()) {
            return;
        }
        if (isPaused.get()) {
            return;
        }
        int minRefreshIntervalMillis = 15 * 1000;
        // For example, an interval of 5000 becomes 15000, while 30000 stays 30000.
        long adjustedRefreshInterval = Math.max(refreshInterval, minRefreshIntervalMillis);
        Vlog.v(LOG_TAG, "Scheduling next banner refresh, in " + adjustedRefreshInterval + " millis");
        synchronized (refreshTimerLock) {
            refreshTimer = new Timer();
            refreshTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // The ad is loaded unless this task skips the refresh
                    Boolean refresh = new UiTask<Boolean>("ValvonexBanner_scheduleNextRefresh") {

                        @Override
                        protected Boolean run() {
                            // The timer has done its job once the task runs; clearing it lets a
                            // reschedule below start a new one.
                            destroyRefreshTimer();
                            if (isPaused.get()) {
                                return false;
                            }
                            if (isDestroyed.get()) {
                                Vlog.v(LOG_TAG, "Will not refresh ad because it has already been destroyed.");
                                return false;
                            }
                            // With no parent or no visibility, the refresh is skipped but the
                            // cycle keeps going, so the banner reloads only after it is on screen
                            // again.
                            if (getParent() == null) {
                                Vlog.i(LOG_TAG, "Banner has not been added to a parent view.  Will skip current " +
                                        "refresh and attempt again at next interval.");
                                scheduleNextRefresh();
                                return false;
                            } else if (getVisibility() != View.VISIBLE || !isShown()) {
                                Vlog.i(LOG_TAG, "Banner is not visible on screen.  Will skip current refresh and " +
                                        "attempt again at next interval.");
                                scheduleNextRefresh();
                                return false;
                            }
                            // The old ad, its MRAID listener and its lifecycle callbacks are
                            // removed before init registers new ones, so events for the old
                            // requestId no longer reach this banner.
                            removeAllViews();
                            MraidEventManager.removeListener(requestId, mraidEventListener);
                            if (getContext() instanceof Activity) {
                                ((Activity)getContext()).getApplication().unregisterActivityLifecycleCallbacks(activityLifecycleCallbacks);
                            }
                            activityLifecycleCallbacks = null;
                            synchronized (adControllerLock) {
                                if (adController != null) {
                                    adController.destroy();
                                    adController = null;
                                }
                            }
                            init();
                            return true;
                        }

                    }.await(2000, true);
                    // loadAd runs on the timer thread only after the task has finished its
                    // teardown and init, so the load uses the new requestId and controller.
                    if (refresh) {
                        loadAd(zoneId);
                    }
                }

            }, adjustedRefreshInterval);
        }
    }

    /**
     * Timer.cancel discards scheduled tasks, but a task that is already running still finishes;
     * the refresh task's own flag checks cover that case.
     */
    private void destroyRefreshTimer() {
        synchronized (refreshTimerLock) {
            if (refreshTimer != null) {
                refreshTimer.cancel();
                refreshTimer = null;
            }
        }
    }

}
