/*
 * Loads a native ad for one zone on a background task. The task checks the lifecycle and the
 * throttler, fetches custom event configs from the server, then runs mediation to pick a winning
 * CustomEventNative. A listener then takes the shared lock and records the winner. It moves the
 * lifecycle to loaded or failed, lets the custom event fill the ValvonexNativeAd, fires ad-used
 * tracking and reports to the load listener. destroy takes the same lock to release the custom
 * event and drop references, so it never interleaves with result handling.
 */
package com.valvonex.sdk.ad;

import android.content.Context;

import com.valvonex.sdk.Reason;
import com.valvonex.sdk.ValvonexNativeAd;
import com.valvonex.sdk.ValvonexNativeLoadListener;
import com.valvonex.sdk.customevent.CustomEventConfig;
import com.valvonex.sdk.customevent.CustomEventNative;
import com.valvonex.sdk.customevent.CustomEventReservationManager;
import com.valvonex.sdk.exception.AdLifeCycleException;
import com.valvonex.sdk.task.AdFetcherTask;
import com.valvonex.sdk.task.AdFetcherTaskResultValue;
import com.valvonex.sdk.task.AdMediationTaskResultValue;
import com.valvonex.sdk.task.NativeAdMediatorTask;
import com.valvonex.sdk.task.TaskFailureException;
import com.valvonex.sdk.task.TaskListener;
import com.valvonex.sdk.task.TaskResult;
import com.valvonex.sdk.task.ValvonexTask;
import com.valvonex.sdk.util.AdRequestThrottler;
import com.valvonex.sdk.util.Config;
import com.valvonex.sdk.util.SdkEventHandler;
import com.valvonex.sdk.util.TrackingEventUtil;
import com.valvonex.sdk.util.Vlog;

import java.util.List;
import java.util.Map;

/**
 * Loads one native ad through fetch and mediation on a task. The winning custom event fills the
 * ValvonexNativeAd directly, and there is no separate show step.
 */
public class NativeAdController {

    private static final String LOG_TAG = "NativeAdController";

    private Context context;
    private ValvonexNativeAd valvonexNativeAd;
    private String requestId;
    private AdLifeCycle adLifeCycle;
    private CustomEventNative customEvent = null;
    /**
     * Guards customEvent, loadListener and the lifecycle transitions made in result handling,
     * setLoadListener and destroy.
     */
    private final Object lock = new Object();
    private ValvonexNativeLoadListener loadListener = null;
    private CustomEventConfig customEventConfig = null;

    public NativeAdController(Context context, ValvonexNativeAd valvonexNativeAd, String requestId) {
        this.context = context;
        this.valvonexNativeAd = valvonexNativeAd;
        this.requestId = requestId;
        this.adLifeCycle = new AdLifeCycle();
    }

    /**
     * Returns at once, and the outcome arrives only through the load listener. localExtras must be
     * a mutable map because the zone id is written into it.
     */
    public void loadAd(final int zoneId, final Map<String, Object> localExtras) {

        final ValvonexTask<CustomEventNative> loadAdTask = new ValvonexTask<CustomEventNative>("NativeAdControler_loadAd") {
            @Override
            protected void doWork() throws TaskFailureException {
                try {
                    // Runs before any network work. If loadAttempted throws, as on a second loadAd
                    // call for this controller, the task fails with INVALID_STATE.
                    adLifeCycle.loadAttempted();
                } catch (AdLifeCycleException e){
                    throw new TaskFailureException(Reason.INVALID_STATE, "Cannot load ad because load has already been attempted");
                }

                if (!AdRequestThrottler.canProceed()) {
                    throw new TaskFailureException(Reason.THROTTLED, "Request due to throttling");
                }

                AdFetcherTask adFetcherTask = new AdFetcherTask(context, AdType.NATIVE, zoneId, false);
                // Blocks this task's thread until the fetch finishes. The fetcher is destroyed
                // straight away because only its result is needed.
                TaskResult<AdFetcherTaskResultValue> adFetcherTaskResult = adFetcherTask.run().waitForResult();
                adFetcherTask.destroy();
                if (!adFetcherTaskResult.isOk()) {
                    throw new TaskFailureException(adFetcherTaskResult.getReason(), adFetcherTaskResult.getMessage());
                }

                List<CustomEventConfig> customEventConfigList = adFetcherTaskResult.getValue().getCustomEventConfigList();
                // An empty config list means the server had nothing to offer, so mediation is
                // skipped and the load fails with NO_FILL.
                if (customEventConfigList.size() == 0) {
                    throw new TaskFailureException(Reason.NO_FILL, "Request to ad server returned no ads");
                }

                // Puts the zone id into the extras handed to mediation, so custom events receive
                // it alongside the caller's own extras.
                localExtras.put("valvonexZoneId", zoneId);
                NativeAdMediatorTask adMediatorTask = new NativeAdMediatorTask(context, requestId, customEventConfigList, localExtras);
                TaskResult<AdMediationTaskResultValue> adMediatorTaskResult = adMediatorTask.await();
                adMediatorTask.destroy();
                if (!adMediatorTaskResult.isOk()) {
                    throw new TaskFailureException(adMediatorTaskResult);
                } else {
                    AdMediationTaskResultValue adMediationTaskResultValue = adMediatorTaskResult.getValue();
                    // Stored outside the lock here and read later by the listener to fire the
                    // winner's ad-used tracking URLs.
                    customEventConfig = adMediationTaskResultValue.getCustomEventConfig();
                    CustomEventNative customEventNative = (CustomEventNative) adMediationTaskResultValue.getCustomEvent();
                    // Completes the task with the winning custom event as its value, which the
                    // listener receives as taskResult.getValue().
                    succeeded(customEventNative);
                }
            }
        };

        TaskListener<CustomEventNative> loadAdTaskListener = new TaskListener<CustomEventNative>() {
            @Override
            public void onTaskResult(TaskResult<CustomEventNative> taskResult) {
                // The task is destroyed before the result is handled, because the result is
                // already held in taskResult.
                loadAdTask.destroy();
                synchronized (lock) {
                    if (taskResult.isOk()) {
                        customEvent = taskResult.getValue();
                        try {
                            // If the controller cannot enter the loaded state, the winning event
                            // is unreserved and destroyed. The failure is then reported with the
                            // exception's reason, and the ad is never built.
                            adLifeCycle.loaded();
                        } catch (AdLifeCycleException e) {
                            Vlog.v(LOG_TAG, "Unreserving custom event for " + requestId + " because ad controller cannot go into loaded state");
                            CustomEventReservationManager.unreserve(customEvent);
                            customEvent.destroy();
                            SdkEventHandler.adFailedToLoad(loadListener, valvonexNativeAd, e.getReason());
                            return;
                        }

                        // Fills the ad before adLoaded fires, so the listener receives an already
                        // populated ValvonexNativeAd.
                        customEvent.buildNativeAd(valvonexNativeAd);

                        if (customEventConfig != null) {
                            TrackingEventUtil.fireTrackingEvent(customEventConfig.getAdUsedTrackingUrlList());
                        }
                        SdkEventHandler.adLoaded(loadListener, valvonexNativeAd);
                    } else {
                        try {
                            // A failed transition is only logged, and the listener is still told
                            // that loading failed, with the task's reason.
                            adLifeCycle.failed();
                        } catch (AdLifeCycleException e) {
                            Vlog.w(LOG_TAG, "Ad controller cannot go into failed state");
                        }
                        SdkEventHandler.adFailedToLoad(loadListener, valvonexNativeAd, taskResult.getReason());
                    }
                }
            }
        };

        // The task is bounded by Config's load timeout and runs asynchronously, with the result
        // handled by loadAdTaskListener.
        loadAdTask.withTimeout(Config.getLoadAdTimeout()).async(loadAdTaskListener);
    }

    /**
     * Takes the lock so a listener swap cannot race with a callback being delivered.
     */
    public void setLoadListener(ValvonexNativeLoadListener loadListener) {
        synchronized (lock) {
            this.loadListener = loadListener;
        }
    }

    public void destroy() {
        synchronized (lock) {
            adLifeCycle.destroyed();
            if (customEvent != null) {
                Vlog.v(LOG_TAG, "Unreserving and destroying custom event for " + requestId + " because ad controller is being destroyed");
                CustomEventReservationManager.unreserve(customEvent);
                customEvent.destroy();
                // Cleared after release so a second destroy does not unreserve or destroy the same
                // event again.
                customEvent = null;
            }

            customEventConfig = null;
            loadListener = null;
            valvonexNativeAd = null;
            context = null;
        }
    }
}
