/*
 * Mediates a digital audio ad. doWork walks the config list in order, builds a custom event for
 * each config through CustomEventFactory, and reserves it. It then runs a nested BackgroundTask
 * that starts the load, and the load listener sets that task's result. The mediator waits on this
 * result: success fires the received-tracking URLs and ends the loop, while failure destroys and
 * unreserves the event and moves on to the next config. The caller's localExtras map is passed to
 * every custom event and written on each attempt.
 */
package com.valvonex.sdk.task;

import android.content.Context;

import com.valvonex.sdk.Reason;
import com.valvonex.sdk.customevent.CustomEventConfig;
import com.valvonex.sdk.customevent.CustomEventDigitalAudio;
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
 * DigitalAudioAdMediatorTask task tries to mediate an ad by looping through a list of CustomEventConfig's and trying to
 * load an ad for each.  Each custom event load is bounded by the load timeout of its CustomEventConfig.  A custom event
 * that fails to load is destroyed and unreserved and the next ad in the list is tried.  The task ends as soon as either
 * the timeout occurs, mediation is successful, or all of the ads in the list have been tried.
 *
 * If successful, the result is an AdMediationTaskResultValue which contains the custom event object, the
 * CustomEventConfig object from which the custom event was instantiated, and the list of CustomEventConfig's attempted.
 */
public class DigitalAudioAdMediatorTask extends BackgroundTask<AdMediationTaskResultValue> {
   private static final String LOG_TAG = "DigitalAudioAdMediatorTask";
   /**
    * Configs in the order they are tried; doWork reads this list once and doDestroy clears it.
    */
   private List<CustomEventConfig> customEventConfigList = new ArrayList<>();
   /**
    * The constructor replaces this empty map with the caller's own map reference, so keys the
    * loader adds are visible to the caller.
    */
   private Map<String, Object> localExtras = new HashMap<>();
   private Context context;
   private String requestId;

   public DigitalAudioAdMediatorTask(Context context, String requestId, List<CustomEventConfig> customEventConfigList,
                                     Map<String, Object> localExtras) {
      super("DigitalAudioAdMediatorTask");
      this.context = context;
      this.requestId = requestId;
      this.customEventConfigList = customEventConfigList;
      this.localExtras = localExtras;
      // Bounds the whole mediation; each config's own load timeout is applied separately to the
      // nested loader task.
      withTimeout(Config.getMediateAdTimeout());
   }

   @Override
   protected void doWork() throws TaskFailureException {
      // Records every config reached, including ones skipped for a missing instance or a refused
      // reservation. For a list [A, B, C] where A's class cannot be found and B loads, the result
      // carries [A, B] and C is never tried.
      List<CustomEventConfig> attemptedCustomEventConfigs = new ArrayList<>();
      for (CustomEventConfig customEventConfig : customEventConfigList) {
         attemptedCustomEventConfigs.add(customEventConfig);
         CustomEventDigitalAudio customEvent = null;
         try {
            // Reflection failures raised while building the instance land in the typed catch
            // blocks below; each one logs and falls through to the next config.
            customEvent = CustomEventFactory.getCustomEventDigitalAudio(customEventConfig);
            if (customEvent == null) {
               Vlog.w(LOG_TAG, "Cannot load ad because custom event did not return an instance.  Trying next ad.");
               continue;
            }
            Vlog.v(LOG_TAG, "Found custom event class " + customEvent.getClass().getName());
            // An instance that reserve refuses is skipped without being destroyed or unreserved,
            // since this attempt never took it.
            if (!CustomEventReservationManager.reserve(customEvent)) {
               Vlog.d(LOG_TAG, "Custom event already reserved.  Trying next ad.");
               continue;
            }
            Vlog.v(LOG_TAG,
                  "Reserved custom event for " + requestId + " in preparation to load custom event");
            // customEvent is assigned more than once, so the anonymous loader needs this final
            // copy to capture it.
            final CustomEventDigitalAudio finalCustomEvent = customEvent;
            BackgroundTask<Void> customEventLoaderTask =
                  new BackgroundTask<Void>("DigitalAudioAdMediatorTask_customEventLoaderTask") {
                     @Override
                     protected void doWork() throws TaskFailureException {
                        // The load is asynchronous. doWork returns right after calling
                        // loadDigitalAudioAd, and the result is set later by one of these
                        // callbacks, or at once by the catch if the call throws.
                        CustomEventLoadListener customEventLoadListener = new CustomEventLoadListener() {
                           @Override
                           public void onAdLoaded() {
                              Vlog.v(LOG_TAG, "Custom event onAdLoaded() called");
                              setResult(TaskResult.<Void>ok(null));
                           }

                           @Override
                           public void onAdFailedToLoad(Reason error) {
                              Vlog.v(LOG_TAG, "Custom event onAdFailedToLoad() called with reason: " + error);
                              setResult(TaskResult.<Void>failed(error, "Custom event failed to load ad"));
                           }
                        };
                        // Adds the request id to the shared extras before each load so the custom
                        // event can read it under valvonexRequestId.
                        localExtras.put("valvonexRequestId", requestId);
                        // Requested tracking fires for every config that gets this far, before the
                        // load outcome is known.
                        TrackingEventUtil.fireTrackingEvent(customEventConfig.getAdRequestedTrackingUrlList());
                        try {
                           finalCustomEvent.loadDigitalAudioAd(context, customEventLoadListener, customEventConfig.getData(), localExtras,
                                 customEventConfig.getRequestToken());
                        } catch (Exception e) {
                           setResult(TaskResult.<Void>failed(Reason.CUSTOM_EVENT_ERROR,
                                 "Exception calling loadAd() on custom event: " + e.toString()));
                        }
                     }
                  };
            // The timeout is set before run() so this attempt is bounded by its own config's load
            // timeout.
            customEventLoaderTask.withTimeout(customEventConfig.getLoadCustomEventTimeout());
            customEventLoaderTask.run();
            // Only the returned TaskResult is used after this point, which is why the loader can
            // be destroyed before its outcome is checked.
            TaskResult<Void> customEventLoaderTaskResult = customEventLoaderTask.waitForResult();
            customEventLoaderTask.destroy();
            if (!customEventLoaderTaskResult.isOk()) {
               Vlog.v(LOG_TAG, "Destroying custom event for " + requestId + " because it failed to load");
               if (customEvent != null) {
                  customEvent.destroy();
               }
               Vlog.v(LOG_TAG, "Unreserving custom event for " + requestId + " because it failed to load");
               CustomEventReservationManager.unreserve(customEvent);
               // This TaskFailureException is caught by the general Exception handler below, which
               // logs it and lets the loop continue with the next config instead of ending the
               // task.
               throw new TaskFailureException(customEventLoaderTaskResult.getReason(),
                     customEventLoaderTaskResult.getMessage());
            }

            // Received tracking fires only after a successful load. The event stays reserved and
            // is handed to the caller inside the result.
            TrackingEventUtil.fireTrackingEvent(customEventConfig.getAdReceivedTrackingUrlList());
            AdMediationTaskResultValue adMediationTaskResultValue = new AdMediationTaskResultValue(
                           customEvent, customEventConfig, attemptedCustomEventConfigs);
            setResult(TaskResult.ok(adMediationTaskResultValue));

            // Returning here skips the NO_FILL result set after the loop.
            return;
         } catch (ClassNotFoundException e) {
            Vlog.w(LOG_TAG,
                  "Cannot load ad because custom event class " + customEventConfig.getClassName() + " cannot be found.  Trying next ad.");
         } catch (NoSuchMethodException e) {
            Vlog.w(LOG_TAG,
                  "Cannot load ad because custom event does not implement getInstance().  Trying next ad.");
         } catch (InvocationTargetException e) {
            Vlog.w(LOG_TAG,
                  "Cannot load ad because getInstance() in custom event threw exception.  Trying next ad.");
         } catch (IllegalAccessException e) {
            Vlog.w(LOG_TAG,
                  "Cannot load ad because getInstance() threw IllegalAccessException.  Trying next ad.");
         } catch (ClassCastException e) {
            Vlog.w(LOG_TAG,
                  "Cannot load ad because custom event class does not implement CustomEventDigitalAudio.  Trying next ad.");
         } catch (Exception e) {
            Vlog.w(LOG_TAG,
                  "Cannot load ad because an exception occurred: " + e.toString() + ".  Trying next ad.");
            // Also reached for a failed load thrown above, so the reservation taken for this
            // attempt is released before the next config is tried.
            CustomEventReservationManager.unreserve(customEvent);
         }
      }

      // Reached when the list is empty or when every config was skipped or failed to load.
      setResult(TaskResult.<AdMediationTaskResultValue>failed(Reason.NO_FILL,
            "None of the ads in ad list was able to load"));
   }

   @Override
   public void doDestroy() {
      // Drops the config list and context; localExtras and requestId keep their references.
      customEventConfigList = null;
      context = null;
   }
}
