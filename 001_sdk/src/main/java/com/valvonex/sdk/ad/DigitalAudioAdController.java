/*
 * Drives one digital audio ad for a single request id through load, start and teardown. loadAd
 * runs a timed background task that checks throttling, fetches the zone's custom event configs,
 * mediates them down to one loaded CustomEventDigitalAudio and keeps it. startAd runs a second
 * timed task that hands the ValvonexDigitalAudio view to that custom event; the task settles when
 * the custom event reports the ad shown or failed. Each task's listener moves the AdLifeCycle and
 * sends SdkEventHandler events to the app's listener. The lock keeps the start hand-off, the show
 * callbacks and destroy() from interleaving over customEvent and startAdTask.
 */
package com.valvonex.sdk.ad;

import android.content.Context;

import com.valvonex.sdk.Reason;
import com.valvonex.sdk.ValvonexDigitalAudio;
import com.valvonex.sdk.ValvonexDigitalAudioListener;
import com.valvonex.sdk.customevent.CustomEventConfig;
import com.valvonex.sdk.customevent.CustomEventDigitalAudio;
import com.valvonex.sdk.customevent.CustomEventReservationManager;
import com.valvonex.sdk.customevent.CustomEventShowListener;
import com.valvonex.sdk.exception.AdLifeCycleException;
import com.valvonex.sdk.exception.ValvonexException;
import com.valvonex.sdk.task.AdFetcherTask;
import com.valvonex.sdk.task.AdFetcherTaskResultValue;
import com.valvonex.sdk.task.AdMediationTaskResultValue;
import com.valvonex.sdk.task.BackgroundTask;
import com.valvonex.sdk.task.DigitalAudioAdMediatorTask;
import com.valvonex.sdk.task.TaskFailureException;
import com.valvonex.sdk.task.TaskListener;
import com.valvonex.sdk.task.TaskResult;
import com.valvonex.sdk.util.AdRequestThrottler;
import com.valvonex.sdk.util.Config;
import com.valvonex.sdk.util.SdkEventHandler;
import com.valvonex.sdk.util.TrackingEventUtil;
import com.valvonex.sdk.util.Vlog;

import java.util.List;
import java.util.Map;

/**
 * This class owns the logic for loading and starting a digital audio ad for a single requestId.
 * The ad plays inside the ValvonexDigitalAudio view that the app placed.
 */
public class DigitalAudioAdController {
    private static final String LOG_TAG = "DigitalAudioAdController";

    private Context context;
    private ValvonexDigitalAudio valvonexDigitalAudio;
    /**
     * The loaded custom event. It is set when the load task succeeds, cleared on any failure or by
     * destroy(), and checked under lock before starting.
     */
    private CustomEventDigitalAudio customEvent = null;
    /**
     * The pending start task. The show listener completes it from the custom event's callbacks, so
     * it is read and written under lock.
     */
    private BackgroundTask<Void> startAdTask = null;
    /**
     * Guards customEvent and startAdTask between startAd, the custom event's show callbacks and
     * destroy().
     */
    private final Object lock = new Object();
    /**
     * Tracks the ad's stage. Its transition methods can throw AdLifeCycleException, for instance
     * when the controller cannot go into the loaded state, and the listeners turn that into a
     * failure event.
     */
    private AdLifeCycle adLifeCycle;
    private ValvonexDigitalAudioListener adListener = null;
    private String requestId;
    private CustomEventConfig customEventConfig = null;

    /**
     * Held in a field rather than a local so that the load task's listener can reach the mediator
     * and destroy it.
     */
    private DigitalAudioAdMediatorTask adMediatorTask = null;

    /**
     * Takes the context from the view. The view and the request id stay fixed until destroy()
     * clears the view and context.
     */
    public DigitalAudioAdController(final ValvonexDigitalAudio valvonexDigitalAudio,
                                    final String requestId) {
        this.context = valvonexDigitalAudio.getContext();
        this.valvonexDigitalAudio = valvonexDigitalAudio;
        this.requestId = requestId;
        adLifeCycle = new AdLifeCycle();
    }

    /**
     * Returns at once; the outcome reaches the app later as adLoaded, or as adFailedToLoad with a
     * Reason. zoneId goes to the fetch and localExtras go unchanged to the mediator.
     */
    public void loadAd(final int zoneId, final Map<String, Object> localExtras) {
        final BackgroundTask<CustomEventDigitalAudio> task = new BackgroundTask<CustomEventDigitalAudio>
                ("DigitalAudioAdController_loadAd") {
            @Override
            protected void doWork() throws ValvonexException {
                // Marked before the throttle check, so the life cycle sees the attempt even when
                // the request is refused.
                adLifeCycle.loadAttempted();

                // A refused request ends the task with Reason.THROTTLED before anything is
                // fetched.
                if (!AdRequestThrottler.canProceed()) {
                    throw new TaskFailureException(Reason.THROTTLED,
                            "Request failed due to throttling");
                }

                // fetchAd and mediateAd block this background thread until their own tasks finish.
                // A failure in either is rethrown as a TaskFailureException built from that task's
                // result, which ends the load task.
                List<CustomEventConfig> customEventConfigList = fetchAd(zoneId);
                AdMediationTaskResultValue adMediationTaskResultValue = mediateAd(customEventConfigList, localExtras);
                // startAd reads this config later for its ad-used tracking URLs.
                customEventConfig = adMediationTaskResultValue.getCustomEventConfig();

                // The mediated custom event is cast to CustomEventDigitalAudio, the kind this
                // controller later starts.
                setResult(TaskResult.ok((CustomEventDigitalAudio) adMediationTaskResultValue.getCustomEvent()));
            }
        };

        TaskListener<CustomEventDigitalAudio> taskListener = new TaskListener<CustomEventDigitalAudio>() {
            @Override
            public void onTaskResult(TaskResult<CustomEventDigitalAudio> taskResult) {
                // The task is spent once its result arrives, so it is released before anything
                // else.
                task.destroy();

                if (taskResult.isOk()) {
                    try {
                        // Stored before loaded() so that the catch branch can unreserve and
                        // destroy this same custom event if the state change is refused.
                        customEvent = taskResult.getValue();
                        adLifeCycle.loaded();

                        SdkEventHandler.adLoaded(adListener, valvonexDigitalAudio);
                    } catch (AdLifeCycleException e) {
                        Vlog.v(LOG_TAG, "Unreserving custom event for " + requestId +
                                " because ad controller cannot go into loaded state");
                        // The reservation is released first, then the instance itself is destroyed
                        // and forgotten.
                        CustomEventReservationManager.unreserve(customEvent);

                        if (customEvent != null) {
                            customEvent.destroy();
                            customEvent = null;
                        }

                        Vlog.w(LOG_TAG, "Cannot fire ad loaded event: " + e.getMessage());
                        // The app hears a load failure carrying the life cycle's reason rather
                        // than a success, since the controller cannot use the ad.
                        SdkEventHandler.adFailedToLoad(adListener, valvonexDigitalAudio, e.getReason());
                    }
                } else {
                    try {
                        // A refused failed() transition is only logged; the cleanup and the
                        // failure event below still follow.
                        adLifeCycle.failed();
                    } catch (AdLifeCycleException e) {
                        Vlog.w(LOG_TAG, "Ad controller cannot go into failed state");
                    }

                    if (customEvent != null) {
                        customEvent.destroy();
                        customEvent = null;
                    }

                    // Covers a load timeout that fired while mediation was still running.
                    if (adMediatorTask != null) {
                        adMediatorTask.destroy();
                        adMediatorTask = null;
                    }

                    // The reason comes from the task result, for example THROTTLED from the check
                    // above, or the reason of a failed fetch or mediation.
                    SdkEventHandler.adFailedToLoad(adListener, valvonexDigitalAudio, taskResult.getReason());
                }
            }
        };

        // If the load timeout from Config elapses first, the listener receives a non-OK result and
        // takes the failure branch.
        task.withTimeout(Config.getLoadAdTimeout())
            .withListener(taskListener)
            .run();
    }

    /**
     * Meant to follow a successful load; otherwise the start task fails with INVALID_STATE because
     * customEvent is null. The outcome reaches the app as adStarted or adFailedToStart.
     */
    public void startAd() {
        synchronized (lock) {
            // Built fresh for each start. onAdShown and onAdFailedToShow settle startAdTask, while
            // the click, audio and dismiss callbacks pass straight on to the app's listener.
            CustomEventShowListener customEventShowListener = new CustomEventShowListener() {
                @Override
                public void onAdShown() {
                    Vlog.v(LOG_TAG, "Custom event onAdShown() called");

                    synchronized (lock) {
                        // startAdTask is null after destroy(), so a late callback from the custom
                        // event completes nothing.
                        if (startAdTask != null) {
                            startAdTask.setResult(TaskResult.ok(null));
                        }
                    }
                }

                @Override
                public void onAdFailedToShow(Reason reason) {
                    Vlog.v(LOG_TAG, "Custom event onAdFailedToShow() called with reason: " + reason);

                    synchronized (lock) {
                        if (startAdTask != null) {
                            startAdTask.setResult(TaskResult.failed(reason,
                                    "Custom event failed to start ad"));
                        }
                    }
                }

                @Override
                public void onAdClicked() {
                    Vlog.v(LOG_TAG, "Custom event onAdClicked() called");
                    SdkEventHandler.adClicked(adListener, valvonexDigitalAudio);
                }

                @Override
                public void onAdExpanded() {
                    Vlog.v(LOG_TAG, "Custom event onAdExpanded() called");
                }

                @Override
                public void onAdCollapsed() {
                    Vlog.v(LOG_TAG, "Custom event onAdCollapsed() called");
                }

                @Override
                public void onAdVideoStarted() {
                    Vlog.v(LOG_TAG, "Custom event onAdVideoStarted() called");
                    // The custom event's video callbacks are reported to the app as audio start
                    // and audio completion.
                    SdkEventHandler.adAudioStarted(adListener, valvonexDigitalAudio);
                }

                @Override
                public void onAdVideoCompleted() {
                    Vlog.v(LOG_TAG, "Custom event onAdVideoCompleted() called");
                    SdkEventHandler.adAudioCompleted(adListener, valvonexDigitalAudio);
                }

                @Override
                public void onAdDismissed() {
                    Vlog.v(LOG_TAG, "Custom event onAdDismissed() called");

                    try {
                        // dismissed() throws once the ad is destroyed; in that case the app gets
                        // no dismissed event.
                        adLifeCycle.dismissed();

                        SdkEventHandler.adDismissed(adListener, valvonexDigitalAudio);
                    } catch (AdLifeCycleException e) {
                        Vlog.w(LOG_TAG, "Cannot fire ad dismissed event because ad is already destroyed.");
                    }
                }
            };

            startAdTask = new BackgroundTask<Void>("DigitalAudioAdController_startAdTask") {
                @Override
                protected void doWork() throws ValvonexException {
                    // showAttempted runs outside the lock. Only the customEvent check and the
                    // hand-off to the custom event are synchronized.
                    adLifeCycle.showAttempted();

                    synchronized (lock) {
                        // customEvent is null if the load never succeeded, or if destroy() has
                        // already run.
                        if (customEvent == null) {
                            throw new TaskFailureException(Reason.INVALID_STATE,
                                    "Cannot start ad because it is already destroyed");
                        }

                        try {
                            // No result is set here. The task is settled later by the listener's
                            // onAdShown or onAdFailedToShow, or by the show timeout.
                            customEvent.startDigitalAudioAd(valvonexDigitalAudio, customEventShowListener);
                        } catch (Exception e) {
                            throw new TaskFailureException(Reason.CUSTOM_EVENT_ERROR,
                                    "Exception calling startAd() on custom event: " + e.toString());
                        }
                    }
                }
            };

            startAdTask.withListener(new TaskListener<Void>() {
                @Override
                public void onTaskResult(final TaskResult<Void> taskResult) {
                    // startAdTask can already be null here when destroy() ran first.
                    if (startAdTask != null) {
                        startAdTask.destroy();
                    }

                    try {
                        // showing() is attempted on failure too. If it is refused, the catch
                        // branch reports the life cycle's reason instead of the task's reason.
                        adLifeCycle.showing();

                        if (taskResult.isOk()) {
                            // Tracking fires only on success, and before the app hears adStarted.
                            TrackingEventUtil.fireTrackingEvent(customEventConfig.getAdUsedTrackingUrlList());

                            SdkEventHandler.adStarted(adListener, valvonexDigitalAudio);
                        } else {
                            // A failed start moves through showing into failed.
                            adLifeCycle.failed();

                            SdkEventHandler.adFailedToStart(adListener, valvonexDigitalAudio,
                                    taskResult.getReason());
                        }
                    } catch (AdLifeCycleException e) {
                        Vlog.w(LOG_TAG, "Cannot start ad: " + e.getMessage());
                        SdkEventHandler.adFailedToStart(adListener, valvonexDigitalAudio, e.getReason());
                    }
                }
            });

            // The show timeout from Config bounds how long the custom event has to call back.
            startAdTask.withTimeout(Config.getShowAdTimeout());

            // Inside of lock
            startAdTask.run();
        }
    }

    /**
     * May be set at any time; each event goes to whichever listener is current when that event
     * fires.
     */
    public void setAdListener(ValvonexDigitalAudioListener listener) {
        adListener = listener;
    }

    /**
     * Runs under lock so it cannot interleave with the start task's hand-off or with a show
     * callback settling startAdTask.
     */
    public void destroy() {
        synchronized (lock) {
            // Marked first, so later life-cycle steps such as dismissed() see the ad as destroyed.
            adLifeCycle.destroyed();

            if (customEvent != null) {
                try {
                    Vlog.v(LOG_TAG, "Unreserving custom event for " + requestId +
                            " because ad controller is being destroyed");
                    CustomEventReservationManager.unreserve(customEvent);

                    customEvent.destroy();
                } catch(Exception e) {
                    Vlog.w(LOG_TAG, "Exception calling destroy() on custom event: " + e.toString());
                }
                customEvent = null;
            }

            // Clearing startAdTask makes the show callbacks' null checks skip setResult.
            startAdTask = null;
            valvonexDigitalAudio = null;
            context = null;
        }
    }

    /**
     * Must be called synchronously
     */
    private List<CustomEventConfig> fetchAd(int zoneId) throws TaskFailureException {
        // waitForResult below blocks the calling thread, which is why this runs only inside the
        // load task's background work.
        AdFetcherTask adFetcherTask = new AdFetcherTask(context, AdType.DIGITAL_AUDIO, zoneId, false);
        adFetcherTask.run();

        TaskResult<AdFetcherTaskResultValue> adFetcherTaskResult = adFetcherTask.waitForResult();
        // The fetch task is released before its result is checked, on success and on failure
        // alike.
        adFetcherTask.destroy();

        if (!adFetcherTaskResult.isOk()) {
            throw new TaskFailureException(adFetcherTaskResult);
        }

        return adFetcherTaskResult.getValue().getCustomEventConfigList();
    }

    /**
     * Must be called synchronously
     */
    private AdMediationTaskResultValue mediateAd(List<CustomEventConfig> customEventConfigList,
                                                 Map<String, Object> localExtras)
            throws TaskFailureException {
        // Assigned to the field before run(), so the load listener can destroy it if the load task
        // fails while this thread is still blocked in waitForResult.
        adMediatorTask = new DigitalAudioAdMediatorTask(context,
                requestId,
                customEventConfigList,
                localExtras);
        adMediatorTask.run();

        TaskResult<AdMediationTaskResultValue> adMediatorTaskResult = adMediatorTask.waitForResult();
        adMediatorTask.destroy();

        if (!adMediatorTaskResult.isOk()) {
            throw new TaskFailureException(adMediatorTaskResult);
        }

        return adMediatorTaskResult.getValue();
    }
}
