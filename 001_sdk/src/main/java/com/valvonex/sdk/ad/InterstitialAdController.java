/*
 * Loads and shows one interstitial ad for the controller's requestId. loadAd runs a background
 * task that rejects a zone and token pair already in flight, checks throttling, takes one cached
 * house config for the zone, fetches fresh configs and mediates through them with the cached one
 * last. House configs left untried go back into a per-zone cache; that cache and the in-flight
 * token set are static, shared by every controller and each guarded by its own monitor. The load
 * listener stores the winning custom event and reports the result through SdkEventHandler. showAd
 * starts a task that asks that custom event to show, and the custom event's callbacks complete the
 * task, while destroy unreserves and destroys the custom event under the instance lock.
 */
package com.valvonex.sdk.ad;

import android.content.Context;

import com.valvonex.sdk.Reason;
import com.valvonex.sdk.ValvonexInterstitial;
import com.valvonex.sdk.ValvonexInterstitialListener;
import com.valvonex.sdk.customevent.CustomEventConfig;
import com.valvonex.sdk.customevent.CustomEventInterstitial;
import com.valvonex.sdk.customevent.CustomEventReservationManager;
import com.valvonex.sdk.customevent.CustomEventShowListener;
import com.valvonex.sdk.exception.AdLifeCycleException;
import com.valvonex.sdk.exception.ValvonexException;
import com.valvonex.sdk.model.RequestToken;
import com.valvonex.sdk.task.AdFetcherTask;
import com.valvonex.sdk.task.AdFetcherTaskResultValue;
import com.valvonex.sdk.task.AdMediationTaskResultValue;
import com.valvonex.sdk.task.BackgroundTask;
import com.valvonex.sdk.task.InterstitialAdMediatorTask;
import com.valvonex.sdk.task.TaskFailureException;
import com.valvonex.sdk.task.TaskListener;
import com.valvonex.sdk.task.TaskResult;
import com.valvonex.sdk.util.AdRequestThrottler;
import com.valvonex.sdk.util.Config;
import com.valvonex.sdk.util.FixedSizeQueue;
import com.valvonex.sdk.util.SdkEventHandler;
import com.valvonex.sdk.util.TrackingEventUtil;
import com.valvonex.sdk.util.Vlog;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This class owns the logic for loading and showing an interstitial ad for a single requestId.
 */
public class InterstitialAdController {
    private static final String LOG_TAG = "InterstitialAdController";

    /** Only interact to this set with the requestTokenSet lock */
    private static final Set<RequestToken> requestTokenSet = new HashSet<RequestToken>();

    /** Only add/remove things from this map with the cachedAdMap lock */
    private static Map<Integer, FixedSizeQueue<CustomEventConfig>> cachedAdMap =
            new HashMap<Integer, FixedSizeQueue<CustomEventConfig>>();

    private Context context;
    private ValvonexInterstitial valvonexInterstitial;
    /**
     * Set by the load listener on success and read by the show task; it is nulled after a failed
     * load, when the lifecycle refuses the loaded state, and by destroy, which is how the show
     * task detects that no ad can be shown.
     */
    private CustomEventInterstitial customEvent = null;
    /**
     * Replaced on each showAd call; the show callbacks complete whichever task is current, and
     * once destroy clears it those callbacks do nothing.
     */
    private BackgroundTask<Void> showAdTask = null;
    /**
     * Guards customEvent during show and destroy and the showAdTask reference inside the
     * callbacks; loadAd and its listener do not take it.
     */
    private final Object lock = new Object();
    /**
     * Its transitions can throw AdLifeCycleException, which every caller here catches and turns
     * into a log line or a failure event instead of letting it escape.
     */
    private AdLifeCycle adLifeCycle;
    private ValvonexInterstitialListener adListener = null;
    private String requestId;
    /**
     * Written by the load task from the mediation result; its ad-used tracking URLs fire once a
     * show succeeds.
     */
    private CustomEventConfig customEventConfig = null;

    /**
     * Kept in a field rather than a local so the load listener can destroy a mediation that is
     * still running when the load fails.
     */
    private InterstitialAdMediatorTask adMediatorTask = null;

    public InterstitialAdController(final Context context,
                                    final ValvonexInterstitial valvonexInterstitial,
                                    final String requestId) {
        this.context = context;
        this.valvonexInterstitial = valvonexInterstitial;
        this.requestId = requestId;
        adLifeCycle = new AdLifeCycle();
    }

    /**
     * Returns at once; the work runs on a BackgroundTask limited by Config.getLoadAdTimeout(), and
     * the outcome reaches adListener only through the listener built below.
     */
    public void loadAd(int zoneId,
                       Map<String, Object> localExtras,
                       String requestTokenId) {
        final BackgroundTask<CustomEventInterstitial> task = new BackgroundTask<CustomEventInterstitial>
                ("InterstitialAdController_loadAd") {
            @Override
            protected void doWork() throws ValvonexException {
                adLifeCycle.loadAttempted();
                RequestToken requestToken = new RequestToken(zoneId, requestTokenId);
                synchronized(requestTokenSet) {
                    // Check and see if we are already performing a request for this zoneId and
                    // requestTokenId pair. If so, fail the request.
                    if (requestTokenSet.contains(requestToken)) {
                        throw new TaskFailureException(Reason.CIRCULAR_REQUEST,
                                "Request failed because circular request was detected");
                    }

                    requestTokenSet.add(requestToken);
                    // This runs while requestTokenSet is still held. The nested synchronized in
                    // cleanupRequestTokenSet re-enters the same monitor, so the check, the add and
                    // the pruning happen as one step.
                    cleanupRequestTokenSet();
                }

                // The throttle check comes after the token is registered, so a throttled request
                // still leaves its token in the set until it is pruned as expired.
                if (!AdRequestThrottler.canProceed()) {
                    throw new TaskFailureException(Reason.THROTTLED,
                            "Request failed due to throttling");
                }

                // Taking a cached ad removes it from the zone's queue, and whether one was taken
                // is passed to fetchAd as hasCachedAd.
                CustomEventConfig cachedAd = getCachedAdForZone(zoneId);
                List<CustomEventConfig> customEventConfigList = fetchAd(zoneId, cachedAd != null);
                for (CustomEventConfig customEventConfig : customEventConfigList) {
                    customEventConfig.setRequestToken(requestToken.getId());
                    // Expiry is fetch time plus the max cache time; with a cache time of 3,600,000
                    // ms, a config fetched at t is dropped by removeExpiredCachedAds once the
                    // clock passes t + 3,600,000.
                    customEventConfig.setExpirationTime(System.currentTimeMillis() + Config.getMaxAdCacheTime());
                }

                // If we got a cached ad, append it to the end of the list. We will then go
                // through zones/ads in order that allows us to eventually try to use this cached
                // ad if the other options fails.
                // (cachedAd can be null)
                if (cachedAd != null) {
                    Vlog.v(LOG_TAG, "Appending cached house ad to the end of ad list");
                    // The cached config keeps the expiry set when it was first fetched but takes
                    // this request's token id.
                    cachedAd.setRequestToken(requestToken.getId());
                    customEventConfigList.add(cachedAd);
                }

                // mediateAd blocks this background thread on the mediator task; a failed result is
                // rethrown as TaskFailureException and ends the load as a failure.
                AdMediationTaskResultValue adMediationTaskResultValue = mediateAd(customEventConfigList, localExtras);
                customEventConfig = adMediationTaskResultValue.getCustomEventConfig();

                // Remove any ads we tried before placing the remaining ones in the cache
                List<CustomEventConfig> attemptedCustomEventConfigs =
                        adMediationTaskResultValue.getAttemptedCustomEventConfigs();
                // Example: with list [A, B, C, D] where D is the cached ad, if A and B were
                // attempted then [C, D] go to cacheUnusedAdForZone, which stores only the first
                // VALVONEX config among them.
                for (CustomEventConfig attemptedCustomEventConfig : attemptedCustomEventConfigs) {
                    customEventConfigList.remove(attemptedCustomEventConfig);
                }
                cacheUnusedAdForZone(zoneId, customEventConfigList);

                CustomEventInterstitial customEventInterstitial =
                        (CustomEventInterstitial) adMediationTaskResultValue.getCustomEvent();
                // The loaded custom event travels to the listener through this result rather than
                // through the field.
                setResult(TaskResult.ok(customEventInterstitial));
            }
        };

        TaskListener<CustomEventInterstitial> taskListener = new TaskListener<CustomEventInterstitial>() {
            @Override
            public void onTaskResult(TaskResult<CustomEventInterstitial> taskResult) {
                // The result is already held in taskResult, so the task can be destroyed before it
                // is inspected.
                task.destroy();

                if (taskResult.isOk()) {
                    // If the lifecycle goes to loaded here, then we know we have a loaded ad.

                    try {
                        // Assigned before loaded() so that, if the transition throws, the catch
                        // block can still unreserve and destroy this same event.
                        customEvent = taskResult.getValue();
                        adLifeCycle.loaded();

                        SdkEventHandler.adLoaded(adListener, valvonexInterstitial);
                    } catch (AdLifeCycleException e) {
                        // We have reached a state where we are a zombie that cannot go anywhere.
                        // Treat this as a failure. Trust that the life cycle calls happen when they
                        // are supposed to.

                        // If the lifecycle is dead, then it is illegal to keep the custom event
                        // reserved as this breaks forward progress for the app.
                        Vlog.v(LOG_TAG, "Unreserving custom event for " + requestId +
                                " because ad controller cannot go into loaded state");
                        CustomEventReservationManager.unreserve(customEvent);

                        // After unreserving, destroy the custom event too
                        if (customEvent != null) {
                            customEvent.destroy();
                            customEvent = null;
                        }

                        Vlog.w(LOG_TAG, "Cannot fire ad loaded event: " + e.getMessage());
                        SdkEventHandler.adFailedToLoad(adListener,
                                valvonexInterstitial,
                                e.getReason());
                    }
                } else {
                    // There was a timeout or other failure.
                    try {
                        // A refused transition is only logged; the app is still told below that
                        // the load failed.
                        adLifeCycle.failed();
                    } catch (AdLifeCycleException e) {
                        Vlog.w(LOG_TAG, "Ad controller cannot go into failed state");
                    }

                    if (customEvent != null) {
                        customEvent.destroy();
                        customEvent = null;
                    }

                    // Covers a failure or timeout while mediateAd is still waiting; on the normal
                    // path mediateAd has already destroyed the task and this field points at a
                    // destroyed task.
                    if (adMediatorTask != null) {
                        adMediatorTask.destroy();
                        adMediatorTask = null;
                    }

                    SdkEventHandler.adFailedToLoad(adListener,
                            valvonexInterstitial,
                            taskResult.getReason());
                }
            }
        };

        // Don't hold lock for this request
        task.withTimeout(Config.getLoadAdTimeout())
            .withListener(taskListener)
            .run();
    }

    /**
     * Builds a show listener and a show task, then starts the task while holding lock; the task
     * ends when onAdShown or onAdFailedToShow sets its result, or by the show timeout set below.
     */
    public void showAd() {
        synchronized (lock) {
            CustomEventShowListener customEventShowListener = new CustomEventShowListener() {
                @Override
                public void onAdDismissed() {
                    Vlog.v(LOG_TAG, "Custom event onAdDismissed() called");

                    try {
                        // The dismissed event is fired only if the lifecycle accepts the
                        // transition; otherwise it is dropped with a warning.
                        adLifeCycle.dismissed();

                        SdkEventHandler.adDismissed(adListener, valvonexInterstitial);
                    } catch (AdLifeCycleException e) {
                        // Ad has either not shown or has been destroyed
                        Vlog.w(LOG_TAG, "Cannot fire ad dismissed event because ad is already destroyed.");
                    }
                }

                @Override
                public void onAdShown() {
                    Vlog.v(LOG_TAG, "Custom event onAdShown() called");

                    // Taking lock keeps this callback from racing with showAd replacing showAdTask
                    // or destroy clearing it.
                    synchronized (lock) {
                        if (showAdTask != null) {
                            showAdTask.setResult(TaskResult.ok(null));
                        }
                    }
                }

                @Override
                public void onAdFailedToShow(Reason reason) {
                    Vlog.v(LOG_TAG, "Custom event onAdFailedToShow() called with reason: " + reason);

                    synchronized (lock) {
                        if (showAdTask != null) {
                            showAdTask.setResult(TaskResult.failed(reason,
                                    "Custom event failed to show ad"));
                        }
                    }
                }

                @Override
                public void onAdClicked() {
                    Vlog.v(LOG_TAG, "Custom event onAdClicked() called");

                    // Click, video-start and video-complete events go straight to the app without
                    // any lifecycle check.
                    SdkEventHandler.adClicked(adListener, valvonexInterstitial);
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

                    SdkEventHandler.adVideoStarted(adListener, valvonexInterstitial);
                }

                @Override
                public void onAdVideoCompleted() {
                    Vlog.v(LOG_TAG, "Custom event onAdVideoCompleted() called");

                    SdkEventHandler.adVideoCompleted(adListener, valvonexInterstitial);
                }
            };

            showAdTask = new BackgroundTask<Void>("InterstitialAdController_showAdTask") {
                @Override
                protected void doWork() throws ValvonexException {
                    // Runs outside lock; if the lifecycle refuses the show attempt, the exception
                    // ends this task as a failure.
                    adLifeCycle.showAttempted();

                    synchronized (lock) {
                        // Null when no load has succeeded, the load failed, or destroy already
                        // ran.
                        if (customEvent == null) {
                            throw new TaskFailureException(Reason.INVALID_STATE,
                                    "Cannot show ad because it is already destroyed");
                        }

                        try {
                            // Returning normally does not complete the task; success or failure
                            // arrives later through customEventShowListener, and only an exception
                            // thrown here becomes CUSTOM_EVENT_ERROR.
                            customEvent.showInterstitialAd(customEventShowListener);
                        } catch (Exception e) {
                            throw new TaskFailureException(Reason.CUSTOM_EVENT_ERROR,
                                    "Exception calling showAd() on custom event: " + e.toString());
                        }
                    }
                }
            };

            showAdTask.withListener(new TaskListener<Void>() {
                @Override
                public void onTaskResult(final TaskResult<Void> taskResult) {
                    if (showAdTask != null) {
                        showAdTask.destroy();
                    }

                    try {
                        // showing() runs for both outcomes, so a failed show passes through
                        // showing and then failed; if either transition throws, the app gets
                        // adFailedToShow with the lifecycle's reason instead.
                        adLifeCycle.showing();

                        if (taskResult.isOk()) {
                            // Tracking URLs fire only when the show task succeeded.
                            TrackingEventUtil.fireTrackingEvent(customEventConfig.getAdUsedTrackingUrlList());

                            SdkEventHandler.adShown(adListener, valvonexInterstitial);
                        } else {
                            adLifeCycle.failed();

                            SdkEventHandler.adFailedToShow(adListener, valvonexInterstitial,
                                    taskResult.getReason());
                        }
                    } catch (AdLifeCycleException e) {
                        Vlog.w(LOG_TAG, "Cannot show ad: " + e.getMessage());
                        SdkEventHandler.adFailedToShow(adListener, valvonexInterstitial, e.getReason());
                    }
                }
            });

            showAdTask.withTimeout(Config.getShowAdTimeout());

            // Inside of lock
            showAdTask.run();
        }
    }

    public void setAdListener(ValvonexInterstitialListener listener) {
        // Not locked; each event reads adListener when it fires, so a change applies to later
        // events only.
        adListener = listener;
    }

    /**
     * Holding lock means destroy cannot run between the show task's null check and its
     * showInterstitialAd call.
     */
    public void destroy() {
        synchronized (lock) {
            adLifeCycle.destroyed();

            if (customEvent != null) {
                try {
                    // Unreserve before destroying custom event
                    Vlog.v(LOG_TAG, "Unreserving custom event for " + requestId +
                            " because ad controller is being destroyed");
                    CustomEventReservationManager.unreserve(customEvent);

                    customEvent.destroy();
                } catch(Exception e) {
                    Vlog.w(LOG_TAG, "Exception calling destroy() on custom event: " + e.toString());
                }
                // Cleared even when unreserve or destroy threw, so no later show can reach the
                // event.
                customEvent = null;
            }

            // With showAdTask gone, later onAdShown and onAdFailedToShow callbacks find null and
            // do nothing.
            showAdTask = null;
            valvonexInterstitial = null;
            context = null;
        }
    }

    /**
     * Must be called synchronously
     */
    private List<CustomEventConfig> fetchAd(int zoneId, boolean hasCachedAd)
            throws TaskFailureException {
        // Blocks the calling thread on waitForResult, so it is called only from inside the load
        // task's doWork.
        AdFetcherTask adFetcherTask = new AdFetcherTask(context, AdType.INTERSTITIAL,
                zoneId, hasCachedAd);
        adFetcherTask.run();

        TaskResult<AdFetcherTaskResultValue> adFetcherTaskResult = adFetcherTask.waitForResult();
        adFetcherTask.destroy();

        if (!adFetcherTaskResult.isOk()) {
            // Wrapping the failed result carries its reason up to the load listener's
            // adFailedToLoad call.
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
        // Stored in the field before running so the load listener can destroy it if the load times
        // out during mediation.
        adMediatorTask = new InterstitialAdMediatorTask(context,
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

    /**
     * Expired tokens are gathered first and removed after the loop, because calling
     * requestTokenSet.remove while iterating would make the iterator throw
     * ConcurrentModificationException.
     */
    private void cleanupRequestTokenSet() {
        // Grab lock outside of loop
        synchronized(requestTokenSet) {
            Set<RequestToken> tokensToRemove = new HashSet<RequestToken>();
            Iterator<RequestToken> iter = requestTokenSet.iterator();
            // Tokens are measured against the load timeout, so they are pruned only when
            // hasExpired reports them past that timeout; nothing in this class removes a token
            // when its load finishes.
            long timeout = Config.getLoadAdTimeout();

            while (iter.hasNext()) {
                RequestToken requestToken = iter.next();
                if (requestToken.hasExpired(timeout)) {
                    tokensToRemove.add(requestToken);
                }
            }

            requestTokenSet.removeAll(tokensToRemove);
        }
    }

    private void cacheUnusedAdForZone(Integer zoneId, List<CustomEventConfig> unusedAdList) {
        // Only the first VALVONEX config in the list is cached, because of the break. Configs from
        // other engines are skipped.
        for (CustomEventConfig customEventConfig : unusedAdList) {

            // NOTE: We are only caching specifically VALVONEX ads, not ads from other agencies
            if (AdEngine.VALVONEX.equals(customEventConfig.getAdEngine())) {
                synchronized (cachedAdMap) {
                    Vlog.v(LOG_TAG, "Caching unused house ad");

                    // The queue is created on the first cached ad for a zone, with its capacity
                    // read from Config.getAdCacheSize() at that moment.
                    if (cachedAdMap.get(zoneId) == null) {
                        cachedAdMap.put(zoneId, new FixedSizeQueue<CustomEventConfig>(
                                Config.getAdCacheSize()));
                    }

                    cachedAdMap.get(zoneId).add(customEventConfig);

                    Vlog.v(LOG_TAG, "Number of cached ads: " + cachedAdMap.get(zoneId).size());
                }
                break;
            }
        }
    }

    private void removeExpiredCachedAds() {
        synchronized(cachedAdMap) {
            long currentTime = System.currentTimeMillis();

            // Only the head of each queue is checked, and removal stops at the first unexpired
            // entry, so an expired entry behind a live one stays until everything ahead of it is
            // gone.
            for (FixedSizeQueue<CustomEventConfig> cachedAdsForZone : cachedAdMap.values()) {
                while (cachedAdsForZone.getFromHead(0) != null &&
                        cachedAdsForZone.getFromHead(0).getExpirationTime() < currentTime) {
                    cachedAdsForZone.remove();
                }
            }
        }
    }

    /**
     * Purges expired entries from every zone, then takes the head of this zone's queue; the nested
     * synchronized in removeExpiredCachedAds re-enters the monitor already held here.
     */
    private CustomEventConfig getCachedAdForZone(Integer zoneId) {
        synchronized(cachedAdMap) {
            removeExpiredCachedAds();

            if (cachedAdMap.get(zoneId) != null && cachedAdMap.get(zoneId).getFromHead(0) != null) {
                Vlog.v(LOG_TAG, "Cached house ad available");

                CustomEventConfig customEventConfig = cachedAdMap.get(zoneId).remove();
                Vlog.v(LOG_TAG, "Number of cached ads: " + cachedAdMap.get(zoneId).size());
                return customEventConfig;
            }
        }
        // Reached when the zone has no queue yet or its queue is empty after the purge.
        return null;
    }
}
