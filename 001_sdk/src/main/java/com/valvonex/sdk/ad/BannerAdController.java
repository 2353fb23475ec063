/*
 * Loads one banner ad for a banner view on a background task with a timeout. The task records the
 * lifecycle step, rejects repeated request tokens and throttled requests, and fetches ad configs.
 * It then runs mediation and show attempts one config at a time until one shows or none remain. A
 * task listener updates the banner's refresh interval and reports loaded or failed. A static token
 * set and a static per-zone cache of unused house ads are shared by all controllers, each guarded
 * by its own monitor.
 */
package com.valvonex.sdk.ad;

import android.content.Context;

import com.valvonex.sdk.Reason;
import com.valvonex.sdk.ValvonexBanner;
import com.valvonex.sdk.ValvonexBannerListener;
import com.valvonex.sdk.customevent.CustomEventBanner;
import com.valvonex.sdk.customevent.CustomEventConfig;
import com.valvonex.sdk.customevent.CustomEventReservationManager;
import com.valvonex.sdk.exception.AdLifeCycleException;
import com.valvonex.sdk.exception.ValvonexException;
import com.valvonex.sdk.model.RequestToken;
import com.valvonex.sdk.task.AdFetcherTask;
import com.valvonex.sdk.task.AdFetcherTaskResultValue;
import com.valvonex.sdk.task.AdMediationTaskResultValue;
import com.valvonex.sdk.task.BackgroundTask;
import com.valvonex.sdk.task.BannerAdMediatorTask;
import com.valvonex.sdk.task.ShowBannerAdTask;
import com.valvonex.sdk.task.TaskFailureException;
import com.valvonex.sdk.task.TaskListener;
import com.valvonex.sdk.task.TaskResult;
import com.valvonex.sdk.util.AdRequestThrottler;
import com.valvonex.sdk.util.Config;
import com.valvonex.sdk.util.FixedSizeQueue;
import com.valvonex.sdk.util.SdkEventHandler;
import com.valvonex.sdk.util.TrackingEventUtil;
import com.valvonex.sdk.util.Util;
import com.valvonex.sdk.util.Vlog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class BannerAdController {
	
	private static final String LOG_TAG = "BannerAdController";

	/**
	 * Tokens of recent requests across all controllers. A zone and token pair seen again before
	 * its entry expires counts as a circular request.
	 */
	private static Set<RequestToken> requestTokenSet = new HashSet<RequestToken>();

	/**
	 * Per-zone queues of house-ad configs left unused after a successful show, sized by
	 * Config.getAdCacheSize and reused on the next request for that zone.
	 */
	private static Map<Integer, FixedSizeQueue<CustomEventConfig>> cachedAdMap =
			new HashMap<Integer, FixedSizeQueue<CustomEventConfig>>();

	private ValvonexBanner valvonexBanner = null;
	private Context context = null;
	private String requestId = null;
	private AdLifeCycle adLifeCycle;
	private ShowBannerAdTask showAdTask = null;
	private CustomEventBanner customEvent = null;
	/**
	 * Stays null unless the fetch succeeds. The listener passes it to the banner even when every
	 * show attempt fails.
	 */
	private Long bannerRefreshInterval = null;
	private BackgroundTask<Void> task = null;

	public BannerAdController(ValvonexBanner valvonexBanner, String requestId) {
		this.context = valvonexBanner.getContext();
		this.requestId = requestId;
		this.valvonexBanner = valvonexBanner;
		this.adLifeCycle = new AdLifeCycle();
	}
	
	/**
	 * Returns immediately, and results arrive through adListener via SdkEventHandler. Under low
	 * resources it fails at once without starting a task, so the lifecycle records no load
	 * attempt.
	 */
	public void loadAd(final int zoneId, final ValvonexBannerListener adListener, final Map<String, Object> localExtras, String requestTokenId) {
		if (Util.lowResources()) {
			Vlog.w(LOG_TAG, "Cannot load banner because app is low on resources");
			SdkEventHandler.adFailed(adListener, valvonexBanner, Reason.LOW_RESOURCES);
			return;
		}

		task =
			new BackgroundTask<Void>("BannerAdController_loadAd") {

				List<CustomEventConfig> customEventConfigList = new ArrayList<CustomEventConfig>();
				CustomEventConfig customEventConfig = null;
				BannerAdMediatorTask adMediatorTask = null;

				@Override
				protected void doWork() throws ValvonexException {

					// Throws when the SDK is not initialized or this controller already attempted
					// a load, failing the task before any network work.
					adLifeCycle.loadAttempted();

					// check circular request
					RequestToken requestToken = new RequestToken(zoneId, requestTokenId);
					synchronized (requestTokenSet) {
						if (requestTokenSet.contains(requestToken)) {
							throw new TaskFailureException(Reason.CIRCULAR_REQUEST, "Request failed because circular request was detected");
						}
						requestTokenSet.add(requestToken);
						// Entries leave the set only by age, checked here on each new request with
						// the load timeout. A finished request's token keeps blocking the same
						// pair until it expires.
						cleanupRequestTokenSet();
					}

					// check request throttling
					if (!AdRequestThrottler.canProceed()) {
						throw new TaskFailureException(Reason.THROTTLED, "Request failed due to throttling");
					}

					// fetch ad configs
					CustomEventConfig cachedAd = getCachedAdForZone(zoneId);

					// The last argument tells the fetcher whether a cached house ad already exists
					// for this zone.
					AdFetcherTask adFetcherTask =
							new AdFetcherTask(context, AdType.BANNER, zoneId, cachedAd != null);

					adFetcherTask.run();
					TaskResult<AdFetcherTaskResultValue> adFetcherTaskResult =
							adFetcherTask.waitForResult();

					adFetcherTask.destroy();

					if (adFetcherTaskResult.isOk()) {
						customEventConfigList.addAll(
								adFetcherTaskResult.getValue().getCustomEventConfigList());

						bannerRefreshInterval =
								adFetcherTaskResult.getValue().getBannerRefreshInterval();

						// Each fetched config is tagged with this request's token and given an
						// expiry of now plus the max cache time. For example, a 60000 ms cache
						// time set at time T expires the config at T + 60000, after which
						// removeExpiredCachedAds drops it.
						for (CustomEventConfig customEventConfig : customEventConfigList) {
							customEventConfig.setRequestToken(requestToken.getId());
							customEventConfig.setExpirationTime(
									System.currentTimeMillis() + Config.getMaxAdCacheTime());
						}

						// The cached ad keeps its original expiry but takes the new token. It is
						// added last, so fresh configs are tried before it.
						if (cachedAd != null) {
							Vlog.v(LOG_TAG, "Appending cached house ad to the end of ad list");
							cachedAd.setRequestToken(requestToken.getId());
							customEventConfigList.add(cachedAd);
						}
					} else {
						throw new TaskFailureException(adFetcherTaskResult);
					}

					// Execute each custom event until one of them returns with an indication to stop,
					// or there are no more ads left.
					adLifeCycle.loaded();
					// Loaded and show-attempted are recorded together before any show, since
					// showAttempted requires LOADED to be present.
					adLifeCycle.showAttempted();

					TaskResult<Void> showAdTaskResult = null;

					// The loop ends when the task already has a result, such as after its timeout,
					// or when no configs remain. The list shrinks only by the configs the mediator
					// reports as attempted.
					while ((!hasResult()) && (customEventConfigList.size() > 0)) {

						// execute ad mediator task, which picks one custom event
						adMediatorTask = new BannerAdMediatorTask(context, requestId, customEventConfigList, localExtras);
						adMediatorTask.run();
						TaskResult<AdMediationTaskResultValue> adMediatorTaskResult =
								adMediatorTask.waitForResult();
						adMediatorTask.destroy();
						adMediatorTask = null;

						// A mediation failure ends the whole task instead of trying the remaining
						// configs.
						if (!adMediatorTaskResult.isOk()) {
							throw new TaskFailureException(adMediatorTaskResult);
						}

						customEvent =
								(CustomEventBanner)
								adMediatorTaskResult.getValue().getCustomEvent();
						customEventConfig =
								adMediatorTaskResult.getValue().getCustomEventConfig();

						// remove all custom event configs that have already been tried
						List<CustomEventConfig> attemptedCustomEventConfigs =
								adMediatorTaskResult.getValue().getAttemptedCustomEventConfigs();

						for (CustomEventConfig attemptedCustomEventConfig : attemptedCustomEventConfigs) {
							customEventConfigList.remove(attemptedCustomEventConfig);
						}

						// try to show the ad
						showAdTask =
								new ShowBannerAdTask(customEvent, valvonexBanner, adListener);
						showAdTask.run();
						showAdTaskResult = showAdTask.waitForResult();

						if (showAdTaskResult.isOk()) {
							// Of the untried configs, only the first VALVONEX-engine one is
							// cached. Then the received and used tracking URLs of the shown config
							// fire.
							cacheUnusedAdForZone(zoneId, customEventConfigList);

							TrackingEventUtil.fireTrackingEvent(
									customEventConfig.getAdReceivedTrackingUrlList());

							TrackingEventUtil.fireTrackingEvent(
									customEventConfig.getAdUsedTrackingUrlList());
							break;
						}

						// A failed show releases the custom event's reservation and destroys it
						// before the next config is mediated, so only a successful event stays
						// held by this controller.
						if (showAdTask != null) {
							showAdTask.destroy();
							showAdTask = null;
						}
						if (customEvent != null) {
							Vlog.v(LOG_TAG, "Unreserving custom event for " + requestId + " because ShowAdTask failed");
							CustomEventReservationManager.unreserve(customEvent);
							customEvent.destroy();
							customEvent = null;
						}
					}

					// Report the outcome of the show attempts
					if ((showAdTaskResult == null) || (!showAdTaskResult.isOk())) {
						setResult(TaskResult.failed(Reason.NO_FILL, "No ads left to try"));
					} else {
						setResult(TaskResult.ok(null));
					}
				}

				@Override
				protected void doDestroy() {

					// Stops any mediation in flight and drops the configs. showAdTask and
					// customEvent are left for the listener or the controller's destroy to
					// release.
					super.doDestroy();

					if (adMediatorTask != null) {
						adMediatorTask.destroy();
						adMediatorTask = null;
					}

					customEventConfig = null;
					customEventConfigList.clear();
				}
			};

		TaskListener<Void> taskListener =
			new TaskListener<Void>() {
				@Override
				public void onTaskResult(TaskResult<Void> taskResult) {

					// On success the lifecycle moves to showing. On failure it moves to failed,
					// and the held custom event and show task are released before adFailed fires.
					task.destroy();

					try {
						if (bannerRefreshInterval != null) {
							valvonexBanner.updateRefreshIntervalFromServer(bannerRefreshInterval);
						}
						if (taskResult.isOk()) {
							adLifeCycle.showing();
							SdkEventHandler.adLoaded(adListener, valvonexBanner);
						} else {
							adLifeCycle.failed();
							if (customEvent != null) {
								Vlog.v(LOG_TAG, "Unreserving custom event for " + requestId + " because BannerAdController_loadAd task failed");
								CustomEventReservationManager.unreserve(customEvent);
								customEvent.destroy();
								customEvent = null;
							}
							if (showAdTask != null) {
								showAdTask.destroy();
								showAdTask = null;
							}
							SdkEventHandler.adFailed(adListener, valvonexBanner, taskResult.getReason());
						}
					} catch (AdLifeCycleException e) {
						// If the lifecycle rejects the transition, for example because the ad was
						// destroyed in the meantime, adFailed fires with the task's reason even
						// when the task succeeded.
						Vlog.w(LOG_TAG, "Cannot fire ad loded event: "+e.getMessage());
						SdkEventHandler.adFailed(adListener, valvonexBanner, taskResult.getReason());
					}
				}
			};

		task.withTimeout(Config.getLoadAdTimeout());
		task.withListener(taskListener);
		task.run();
	}
	
	/**
	 * Releases the custom event reservation, destroys the show and load tasks, and drops the
	 * banner and context references. Each step checks for null, so a second call releases nothing
	 * further.
	 */
	public void destroy() {
		context = null;
		valvonexBanner = null;

		if (customEvent != null) {
			Vlog.v(LOG_TAG, "Unreserving custom event for " + requestId + " because ad controller is being destroyed");
			CustomEventReservationManager.unreserve(customEvent);
			customEvent.destroy();
			customEvent = null;
		}

		if (showAdTask != null) {
			showAdTask.destroy();
			showAdTask = null;
		}
		
		if (task != null) {
			task.destroy();
			task = null;
		}
	}

	/**
	 * Callers already hold the requestTokenSet lock, and the nested synchronized re-enters it.
	 * Expired tokens are collected first and removed in one removeAll after iteration.
	 */
	private void cleanupRequestTokenSet() {
		synchronized (requestTokenSet) {
			Set<RequestToken> tokensToRemove = new HashSet<RequestToken>();
			Iterator<RequestToken> iter = requestTokenSet.iterator();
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

	/**
	 * At most one house ad is cached per successful show, namely the first VALVONEX-engine config.
	 * The zone's queue is created on first use with capacity from Config.getAdCacheSize.
	 */
	private void cacheUnusedAdForZone(Integer zoneId, List<CustomEventConfig> unusedAdList) {
		for (CustomEventConfig customEventConfig : unusedAdList) {
			if (AdEngine.VALVONEX.equals(customEventConfig.getAdEngine())) {
				synchronized (cachedAdMap) {
					Vlog.v(LOG_TAG, "Caching unused house ad");
					if (cachedAdMap.get(zoneId) == null) {
						cachedAdMap.put(zoneId, new FixedSizeQueue<CustomEventConfig>(Config.getAdCacheSize()));
					}
					cachedAdMap.get(zoneId).add(customEventConfig);
					Vlog.v(LOG_TAG, "Number of cached ads: " + cachedAdMap.get(zoneId).size());
				}
				break;
			}
		}
	}

	/**
	 * Removes expired entries from the head of each zone's queue and stops at the first unexpired
	 * one. An expired entry behind a fresh one therefore stays until it reaches the head.
	 */
	private void removeExpiredCachedAds() {
		synchronized (cachedAdMap) {
			long currentTime = System.currentTimeMillis();
			for (FixedSizeQueue<CustomEventConfig> cachedAdsForZone : cachedAdMap.values()) {
				while ((cachedAdsForZone.getFromHead(0) != null) && (cachedAdsForZone.getFromHead(0).getExpirationTime() < currentTime)) {
					cachedAdsForZone.remove();
				}
			}
		}
	}

	/**
	 * Purges expired entries in all zones, then removes and returns the head entry for this zone,
	 * or null if none is left. The entry is taken out of the queue, so two requests never get the
	 * same cached ad.
	 */
	private CustomEventConfig getCachedAdForZone(Integer zoneId) {
		synchronized (cachedAdMap) {
			removeExpiredCachedAds();
			if ((cachedAdMap.get(zoneId) != null) && cachedAdMap.get(zoneId).getFromHead(0) != null) {
				Vlog.v(LOG_TAG, "Cached house ad available");
				CustomEventConfig customEventConfig = cachedAdMap.get(zoneId).remove();
				Vlog.v(LOG_TAG, "Number of cached ads: " + cachedAdMap.get(zoneId).size());
				return customEventConfig;
			}
		}
		return null;
	}
}
