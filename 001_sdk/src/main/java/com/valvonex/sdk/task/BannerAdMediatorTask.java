package com.valvonex.sdk.task;

import android.content.Context;

import com.valvonex.sdk.Reason;
import com.valvonex.sdk.ValvonexSdk;
import com.valvonex.sdk.customevent.CustomEventBanner;
import com.valvonex.sdk.customevent.CustomEventConfig;
import com.valvonex.sdk.customevent.CustomEventFactory;
import com.valvonex.sdk.customevent.CustomEventLoadListener;
import com.valvonex.sdk.customevent.CustomEventReservationManager;
import com.valvonex.sdk.util.Config;
import com.valvonex.sdk.util.TrackingEventUtil;
import com.valvonex.sdk.util.Vlog;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Tries each config in list order, reserving and loading its custom event, until one loads. A
 * failure at any step moves on to the next config.
 */
public class BannerAdMediatorTask extends BackgroundTask<AdMediationTaskResultValue> {

    private static final String LOG_TAG = "BannerAdMediatorTask";

    private List<CustomEventConfig> customEventConfigList = new ArrayList<>();
    private Map<String, Object> localExtras = new HashMap<>();
    private Context context;
    private String requestId;

    public BannerAdMediatorTask(Context context, String requestId, List<CustomEventConfig>
            customEventConfigList, Map<String, Object> localExtras) {

        super("BannerAdMediatorTask");

        this.context = context;
        this.requestId = requestId;
        this.customEventConfigList = customEventConfigList;
        // The caller's map is stored as is. Request ID, size and timeout keys are written into it
        // before each load attempt.
        this.localExtras = localExtras;

        // This timeout bounds the whole loop over all configs. Each load attempt also has its own,
        // separate per-config timeout.
        withTimeout(Config.getMediateAdTimeout());
    }

    @Override
    protected void doWork() throws TaskFailureException {

        // Loop through each custom event in the ad list and attempt to have them load an ad.
        // Either one will load successfully and the loop will be exited early, or they will all
        // fail and a NO_FILL result will be set.
        //
        // If an ad fails at any step in this process, we just move on to the next ad in the list.
        List<CustomEventConfig> attemptedCustomEventConfigs = new ArrayList<>();

        for (final CustomEventConfig customEventConfig : customEventConfigList) {

            // Configs are recorded before any skip, so the attempted list also holds configs that
            // were skipped or failed.
            attemptedCustomEventConfigs.add(customEventConfig);

            // Is this a mediated ad?
            boolean isMediatedAd = (customEventConfig.getAdEngine() == null);

            // If adapters have not been initialized, and this is a mediated ad, skip over it
            // as it is never going to load successfully.  Move onto the next ad in the list.
            if (isMediatedAd && !ValvonexSdk.getAdaptersInitialized()) {
                Vlog.d(LOG_TAG, "Cannot load mediated ad because adapters have not been initialized.  Trying next ad.");
                continue;
            }

            CustomEventBanner customEvent = null;

            try {
                // Find and create the appropriate custom event for this ad config.
                customEvent = CustomEventFactory.getCustomEventBanner(customEventConfig);

                if (customEvent == null) {
                    Vlog.w(LOG_TAG, "Cannot load ad because custom event did not return an instance.  Trying next ad.");
                    continue;
                }

                Vlog.v(LOG_TAG, "Found custom event class " + customEvent.getClass().getName());

                // Was it able to be reserved?
                if (!CustomEventReservationManager.reserve(customEvent)) {
                    Vlog.d(LOG_TAG, "Custom event already reserved.  Trying next ad.");
                    continue;
                }

                // Reserved!  Try running the custom event loader.
                Vlog.v(LOG_TAG, "Reserved custom event for " + requestId + " in preparation to load custom event");

                final CustomEventBanner finalCustomEvent = customEvent;

                // Turns the custom event's callbacks into a blocking result. The first of
                // onAdLoaded(), onAdFailedToLoad(), an exception from loadBannerAd() or the
                // per-config timeout decides the outcome.
                BackgroundTask<Void> customEventLoaderTask = new BackgroundTask<Void>("BannerAdMediatorTask_customEventLoaderTask") {

                    private CustomEventLoadListener customEventLoadListener = null;

                    @Override
                    protected void doWork() throws TaskFailureException {

                        // Create a custom event load listener that sets the result of the
                        // custom event loader task when the custom event either calls
                        // onAdLoaded() or onAdFailedToLoad().
                        customEventLoadListener = new CustomEventLoadListener() {

                            @Override
                            public void onAdLoaded() {
                                Vlog.v(LOG_TAG, "Custom event onAdLoaded() called");
                                setResult(TaskResult.ok(null));
                            }

                            @Override
                            public void onAdFailedToLoad(Reason reason) {
                                Vlog.v(LOG_TAG, "Custom event onAdFailedToLoad() called with reason: " + reason);
                                setResult(TaskResult.failed(reason, "Custom event failed to load ad"));
                            }
                        };

                        // Pass the request ID to the custom event.
                        localExtras.put("valvonexRequestId", requestId);

                        // Pass requested ad width and height to custom event classes for use when
                        // rendering ads in webviews for example.
                        localExtras.put("valvonexAdWidth", customEventConfig.getAdWidth());
                        localExtras.put("valvonexAdHeight", customEventConfig.getAdHeight());
                        localExtras.put("valvonexLoadCustomEventTimeout", customEventConfig.getLoadCustomEventTimeout());

                        // Track that we are requesting the ad
                        TrackingEventUtil.fireTrackingEvent(customEventConfig.getAdRequestedTrackingUrlList());

                        try {
                            // The custom event reports back through customEventLoadListener,
                            // which sets the result of this task.
                            finalCustomEvent.loadBannerAd(context, customEventLoadListener,
                                    customEventConfig.getData(), localExtras, customEventConfig
                                            .getRequestToken());
                        } catch (Exception e) {
                            setResult(TaskResult.failed(Reason.CUSTOM_EVENT_ERROR,
                                    "Exception calling loadAd() on custom event: " + e.toString()));
                        }
                    }

                    @Override
                    protected void doDestroy() {
                        super.doDestroy();
                        customEventLoadListener = null;
                    }
                };

                customEventLoaderTask.withTimeout(customEventConfig.getLoadCustomEventTimeout());
                customEventLoaderTask.run();

                // Block this thread until the customEventLoaderTask has a result.
                TaskResult<Void> customEventLoaderTaskResult = customEventLoaderTask.waitForResult();
                // Once destroyed, a late onAdLoaded() or onAdFailedToLoad() after a timeout no
                // longer changes the result.
                customEventLoaderTask.destroy();

                // If it failed, destroy and unreserve the custom event, throw an error, and move
                // onto the next ad in the list.
                if (!customEventLoaderTaskResult.isOk()) {
                    // The exception thrown below is caught by the Exception handler at the end of
                    // this loop body. A failed load therefore moves on to the next config instead
                    // of ending the task.
                    Vlog.v(LOG_TAG, "Destroying custom event for " + requestId + " because it failed to load");

                    if (customEvent != null) {
                        customEvent.destroy();
                    }

                    Vlog.v(LOG_TAG, "Unreserving custom event for " + requestId + " because it failed to load");
                    CustomEventReservationManager.unreserve(customEvent);

                    throw new TaskFailureException(customEventLoaderTaskResult.getReason(),
                            customEventLoaderTaskResult.getMessage());
                }

                // The attempted list is passed by reference and includes the config that
                // succeeded.
                AdMediationTaskResultValue adMediationTaskResultValue = new AdMediationTaskResultValue(customEvent,
                        customEventConfig, attemptedCustomEventConfigs);

                // If we got this far...this ad can be displayed!
                setResult(TaskResult.ok(adMediationTaskResultValue));

                // Return so that we do not continue looping through the ad list
                return;

            } catch (ClassNotFoundException e) {
                Vlog.w(LOG_TAG, "Cannot load ad because custom event class " +
                        customEventConfig.getClassName() + " cannot be found.  Trying next ad.");
            } catch (NoSuchMethodException e) {
                Vlog.w(LOG_TAG, "Cannot load ad because custom event does not implement getInstance().  Trying next ad.");
            } catch (InvocationTargetException e) {
                Vlog.w(LOG_TAG, "Cannot load ad because getInstance() in custom event threw exception.  Trying next ad.");
            } catch (IllegalAccessException e) {
                Vlog.w(LOG_TAG, "Cannot load ad because getInstance() threw IllegalAccessException.  Trying next ad.");
            } catch (ClassCastException e) {
                Vlog.w(LOG_TAG, "Cannot load ad because custom event class does not implement CustomEventBanner.  Trying next ad.");
            } catch (Exception e) {
                Vlog.w(LOG_TAG, "Cannot load ad because an exception occurred: " + e.toString() +
                        ".  Trying next ad.");
                // Unreserving happens only in this handler. customEvent is still null here if the
                // factory itself threw.
                CustomEventReservationManager.unreserve(customEvent);
            }
        }

        // If we get this far, it means that an ad was not able to be successfully loaded.
        setResult(TaskResult.<AdMediationTaskResultValue>failed(Reason.NO_FILL,
                "None of the ads in ad list was able to load"));
    }

    @Override
    public void doDestroy() {
        // Only references are released here. Any custom event handed out in a result is not
        // destroyed by this task.
        context = null;
        customEventConfigList = null;
    }
}
