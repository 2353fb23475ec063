/*
 * Tries a list of custom event configurations in order and returns the first native ad that loads.
 * Each entry is skipped on an uninitialized adapter, a failed or empty factory lookup, or an
 * instance that cannot be reserved. Otherwise it is loaded inside a nested task bounded by that
 * entry's own timeout, while the whole mediation runs under a global timeout. On success the task
 * yields the loaded event, its config and every config reached so far; if no entry loads, it fails
 * with NO_FILL.
 */
package com.valvonex.sdk.task;

import android.content.Context;

import com.valvonex.sdk.Reason;
import com.valvonex.sdk.ValvonexSdk;
import com.valvonex.sdk.customevent.CustomEventConfig;
import com.valvonex.sdk.customevent.CustomEventFactory;
import com.valvonex.sdk.customevent.CustomEventLoadListener;
import com.valvonex.sdk.customevent.CustomEventNative;
import com.valvonex.sdk.customevent.CustomEventReservationManager;
import com.valvonex.sdk.util.Config;
import com.valvonex.sdk.util.TrackingEventUtil;
import com.valvonex.sdk.util.Vlog;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NativeAdMediatorTask extends ValvonexTask<AdMediationTaskResultValue> {
    private static final String LOG_TAG = "NativeAdLoaderTask";

    private Context context;
    private String requestId;
    private List<CustomEventConfig> customEventConfigList = new ArrayList<>();
    /**
     * Copied from the caller's map so later edits here do not touch the caller's map; one instance
     * is shared by every attempt, so the timeout key is overwritten on each pass.
     */
    private final Map<String, Object> localExtras = new HashMap<>();

    public NativeAdMediatorTask(Context context, String requestId,
                                List<CustomEventConfig> customEventConfigList,
                                Map<String, Object> localExtras) {
        super("NativeAdMediatorTask");
        this.context = context;
        this.requestId = requestId;
        this.customEventConfigList = customEventConfigList;
        // HashMap.putAll throws NullPointerException on a null map, so callers must pass a map,
        // even an empty one.
        this.localExtras.putAll(localExtras);

        // Bounds the whole mediation loop, while each attempt gets its own shorter timeout.
        withTimeout(Config.getMediateAdTimeout());
    }

    @Override
    protected void doWork() throws TaskFailureException {
        // Every config the loop reaches is recorded before any checks, so skipped and failed
        // entries appear in the result as well as the one that loads.
        List<CustomEventConfig> attemptedCustomEventConfigs = new ArrayList<>();
        for (final CustomEventConfig customEventConfig : this.customEventConfigList) {
            attemptedCustomEventConfigs.add(customEventConfig);

            // A config with no ad engine is treated as a third-party mediated ad.
            boolean isMediatedAd = customEventConfig.getAdEngine() == null;

            if (isMediatedAd && !ValvonexSdk.getAdaptersInitialized()) {
                // This is a third-party ad that requires adapters to load.
                // However, the adapters have not been initialized so this customEventConfig cannot be used
                Vlog.d(LOG_TAG, "Cannot load mediated ad because adapters have not been initialized.  Trying next ad.");
                continue;
            }

            CustomEventNative customEvent = null;
            try {
                customEvent = CustomEventFactory.getCustomEventNative(customEventConfig);
            } catch (ClassNotFoundException e) {
                Vlog.w(LOG_TAG, "Cannot load ad because custom event class " + customEventConfig.getClassName() + " cannot be found");
                continue;
            } catch (NoSuchMethodException e) {
                Vlog.w(LOG_TAG, "Cannot load ad because custom event does not implement getInstance()");
                continue;
            } catch (InvocationTargetException e) {
                Vlog.w(LOG_TAG, "Cannot load ad because getInstance() in custom event threw exception");
                continue;
            } catch (IllegalAccessException e) {
                Vlog.w(LOG_TAG, "Cannot load ad because getInstance() threw IllegalAccessException");
                continue;
            } catch (ClassCastException e) {
                Vlog.w(LOG_TAG, "Cannot load ad because custom event class does not implement CustomEventNative");
                continue;
            }

            if (null == customEvent) {
                Vlog.w(LOG_TAG, "Cannot load ad because custom event did not return an instance.  Trying next ad.");
                continue;
            }

            Vlog.v(LOG_TAG, "Found custom event class " + customEvent.getClass().getName());

            try {
                // An instance that is already reserved is not loaded again here; the loop moves on
                // to the next config.
                if (!CustomEventReservationManager.reserve(customEvent)) {
                    Vlog.d(LOG_TAG, "Custom event already reserved.  Trying next ad.");
                    continue;
                }

                Vlog.v(LOG_TAG, "Reserved custom event for " + this.requestId + " in preparation to load custom event");

                final CustomEventNative finalCustomEvent = customEvent;
                // The nested task completes only when the listener calls succeeded or failed, so
                // load callbacks can arrive asynchronously while await blocks.
                ValvonexTask<Void> customEventLoaderTask = new ValvonexTask<Void>("NativeAdMediatorTask_customEventLoaderTask") {
                    @Override
                    protected void doWork() throws TaskFailureException {
                        // For custom events, the loadNativeAd() method will either call onAdLoaded() or onAdFailedToLoad().
                        CustomEventLoadListener customEventLoadListener = new CustomEventLoadListener() {
                            @Override
                            public void onAdLoaded() {
                                Vlog.v(NativeAdMediatorTask.LOG_TAG, "Custom event onAdLoaded() called");
                                // Resolves to the nested task's succeeded, not the mediator's,
                                // because the listener is nested inside the anonymous task.
                                succeeded(null);
                            }

                            @Override
                            public void onAdFailedToLoad(Reason reason) {
                                Vlog.v(NativeAdMediatorTask.LOG_TAG, "Custom event onAdFailedToLoad() called with reason: " + reason);
                                failed(reason, "Custom event onAdFailedToLoad() called with reason: " + reason);
                            }
                        };

                        // Push loadCustomEventTimeout into localExtras so the custom event can use it if it wants
                        localExtras.put("valvonexLoadCustomEventTimeout", customEventConfig.getLoadCustomEventTimeout());
                        // The request tracking URLs are fired once per attempt, before the load
                        // starts.
                        TrackingEventUtil.fireTrackingEvent(customEventConfig.getAdRequestedTrackingUrlList());

                        try {
                            finalCustomEvent.loadNativeAd(context, customEventLoadListener, customEventConfig.getData(), localExtras, customEventConfig.getRequestToken());
                        } catch (Exception e) {
                            // A synchronous throw from loadNativeAd is turned into
                            // CUSTOM_EVENT_ERROR instead of escaping the nested task.
                            failed(Reason.CUSTOM_EVENT_ERROR, "Exception calling loadNativeAd() on custom event: " + e.toString());
                        }
                    }
                };
                // Each config carries its own timeout, so one slow network cannot use up the whole
                // mediation budget.
                customEventLoaderTask.withTimeout(customEventConfig.getLoadCustomEventTimeout());

                // Blocks until the listener fires, the load throws, or the per-attempt timeout
                // ends the nested task.
                TaskResult<Void> customEventLoaderTaskResult = customEventLoaderTask.await();
                // The nested task is destroyed before its result is examined; only the stored
                // result is read afterwards.
                customEventLoaderTask.destroy();

                if (!customEventLoaderTaskResult.isOk()) {
                    // Since the load failed, destroy the custom event anyway (just in case it did some work before it failed).
                    // On the other hand, the ad was never returned for use, so do not fire any tracking events.
                    Vlog.v(LOG_TAG, "Destroying custom event for " + this.requestId + " because it failed to load");
                    if (null != customEvent) {
                        customEvent.destroy();
                    }
                    Vlog.v(LOG_TAG, "Unreserving custom event for " + this.requestId + " because it failed to load");
                    CustomEventReservationManager.unreserve(customEvent);

                    throw new TaskFailureException(customEventLoaderTaskResult.getReason(), customEventLoaderTaskResult.getMessage());
                }

                // Received tracking fires only for the single ad that actually loads.
                TrackingEventUtil.fireTrackingEvent(customEventConfig.getAdReceivedTrackingUrlList());

                AdMediationTaskResultValue adMediationTaskResultValue = new AdMediationTaskResultValue(customEvent, customEventConfig, attemptedCustomEventConfigs);
                succeeded(adMediationTaskResultValue);
                // Returning here stops the loop and leaves the event reserved, since it is handed
                // to the caller through the result.
                return;

            } catch (Exception e) {
                // Loading this ad failed; release it and try the next one
                Vlog.w(LOG_TAG, "Cannot load ad because an exception occurred: " + e.toString() + ".  Trying next ad.");
                // Releasing the reservation lets another request use this custom event instance.
                CustomEventReservationManager.unreserve(customEvent);
            }
        } // for next customEventConfig

        // At this point, no ad could be loaded.
        failed(Reason.NO_FILL, "None of the ads in ad list was able to load");
    }

    @Override
    protected void doDestroy() {
        // Drops the references to the context and the list once the task ends.
        this.customEventConfigList = null;
        this.context = null;
        this.localExtras.clear();
    }
}
