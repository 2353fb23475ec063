/*
 * Holds one native ad. The app sets a load listener and optional extras, then calls loadAd. loadAd
 * checks SDK state and resources before handing the zone and extras to a per-instance
 * NativeAdController. That controller is given this object, and the ad's text, image, video and
 * tracker fields are exposed through getters and setters. A shared lock guards the listener,
 * controller and extras, which are the three pieces destroy tears down. After destroy, later loads
 * and listener changes do nothing, and the list setters must not be called.
 */
package com.valvonex.sdk;

import android.content.Context;

import com.valvonex.sdk.ad.NativeAdController;
import com.valvonex.sdk.util.Config;
import com.valvonex.sdk.util.SdkEventHandler;
import com.valvonex.sdk.util.Util;
import com.valvonex.sdk.util.Vlog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class ValvonexNativeAd {

    private static final String LOG_TAG = "ValvonexNativeAd";

    /**
     * Holds the wrapper built in setLoadListener, not the caller's own listener. It is null until
     * set and again after destroy.
     */
    private ValvonexNativeLoadListener loadListener = null;
    private NativeAdController adController = null;
    /**
     * Extras merged by setLocalExtras and passed to the controller on load. destroy nulls this
     * map, after which merges are skipped.
     */
    private Map<String, Object> localExtras = new HashMap<>();

    /**
     * Ad content, null until a setter fills it and reset to null by destroy.
     */
    private String title = null, iconImageUrl = null, mainImageUrl = null, videoUrl = null, videoMime = null,
            brand = null, description = null, clickLandingUrl = null;
    private Integer iconImageWidth = null, iconImageHeight = null, mainImageWidth = null, mainImageHeight = null,
            videoWidth = null, videoHeight = null;

    /**
     * Tracker URL lists start empty and their setters append. Setting ["a"] twice therefore leaves
     * ["a","a"].
     */
    private List<String> videoImpressionTrackerUrlList = new ArrayList<>(), videoQ1TrackerUrlList = new ArrayList<>(),
            videoQ2TrackerUrlList = new ArrayList<>(), videoQ3TrackerUrlList = new ArrayList<>(),
            videoCompleteTrackerUrlList = new ArrayList<>(), impressionUrlList = new ArrayList<>();

    /**
     * Guards loadListener, adController and localExtras. The content fields and lists are read and
     * written without it.
     */
    private final Object lock = new Object();

    /**
     * Each instance gets its own controller, keyed by a fresh random UUID and given this object.
     */
    public ValvonexNativeAd(final Context context) {
        adController = new NativeAdController(context, this, UUID.randomUUID().toString());
    }

    public ValvonexNativeAd setLoadListener(ValvonexNativeLoadListener aLoadListener) {
        synchronized (lock) {
            // Captured in a final local so the anonymous wrapper calls the caller's listener, not
            // the field it is about to replace.
            final ValvonexNativeLoadListener loadListener = aLoadListener;
            // Routes both callbacks through SdkEventHandler. A failed load also destroys this ad,
            // so callers need not clean up after a failure.
            this.loadListener = new ValvonexNativeLoadListener() {
                @Override
                public void onAdLoaded(ValvonexNativeAd valvonexNativeAd) {
                    SdkEventHandler.adLoaded(loadListener, valvonexNativeAd);
                }

                @Override
                public void onAdFailedToLoad(ValvonexNativeAd valvonexNativeAd, Reason reason) {
                    // Uses the handler's four-argument failure overload with 0L as the last value.
                    SdkEventHandler.adFailedToLoad(loadListener, valvonexNativeAd, reason, 0L);
                    ValvonexNativeAd.this.destroy();
                }
            };
            // adController is null once destroy has run; the wrapper is then stored but never
            // reaches a controller.
            if (adController != null) {
                adController.setLoadListener(this.loadListener);
            }
        }
        // Returns this so setup calls can be chained before loadAd.
        return this;
    }

    public ValvonexNativeAd setLocalExtras(Map<String, Object> localExtras) {
        synchronized (lock) {
            // A null argument is ignored, and after destroy the stored map is null, so nothing is
            // merged. Keys already present are overwritten by the new values.
            if (localExtras != null && this.localExtras != null) {
                this.localExtras.putAll(localExtras);
            }
        }
        return this;
    }

    /**
     * Fails fast when the SDK is disabled or the app is low on resources, reporting the reason and
     * destroying the ad. Otherwise it forwards the zone and extras to the controller.
     */
    public void loadAd(int zoneId) {
        Vlog.v(LOG_TAG, "Loading native ad with zone ID " + zoneId);
        if (Config.getSdkDisabled()) {
            Vlog.w(LOG_TAG, "Cannot load interstitial because SDK is disabled");
            // Passes the current loadListener, which is null if setLoadListener was never called.
            SdkEventHandler.adFailedToLoad(loadListener, this, Reason.SDK_DISABLED);
            destroy();
            return;
        }
        if (Util.lowResources()) {
            Vlog.w(LOG_TAG, "Cannot load interstitial because app is low on resources");
            SdkEventHandler.adFailedToLoad(loadListener, this, Reason.LOW_RESOURCES);
            destroy();
            return;
        }
        synchronized (lock) {
            // Skipped silently after destroy, so loading a destroyed ad produces no callback.
            if (adController != null) {
                adController.loadAd(zoneId, localExtras);
            }
        }
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getIconImageUrl() {
        return iconImageUrl;
    }

    public void setIconImageUrl(String iconImageUrl) {
        this.iconImageUrl = iconImageUrl;
    }

    public Integer getIconImageWidth() {
        return iconImageWidth;
    }

    public void setIconImageWidth(Integer iconImageWidth) {
        this.iconImageWidth = iconImageWidth;
    }

    public Integer getIconImageHeight() {
        return iconImageHeight;
    }

    public void setIconImageHeight(Integer iconImageHeight) {
        this.iconImageHeight = iconImageHeight;
    }

    public String getMainImageUrl() {
        return mainImageUrl;
    }

    public void setMainImageUrl(String mainImageUrl) {
        this.mainImageUrl = mainImageUrl;
    }

    public Integer getMainImageWidth() {
        return mainImageWidth;
    }

    public void setMainImageWidth(Integer mainImageWidth) {
        this.mainImageWidth = mainImageWidth;
    }

    public Integer getMainImageHeight() {
        return mainImageHeight;
    }

    public void setMainImageHeight(Integer mainImageHeight) {
        this.mainImageHeight = mainImageHeight;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    public void setVideoUrl(String videoUrl) {
        this.videoUrl = videoUrl;
    }

    public String getVideoMime() {
        return videoMime;
    }

    public void setVideoMime(String videoMime) {
        this.videoMime = videoMime;
    }

    public Integer getVideoWidth() {
        return videoWidth;
    }

    public void setVideoWidth(Integer videoWidth) {
        this.videoWidth = videoWidth;
    }

    public Integer getVideoHeight() {
        return videoHeight;
    }

    public void setVideoHeight(Integer videoHeight) {
        this.videoHeight = videoHeight;
    }

    /**
     * Returns the live list, so caller changes alter the stored trackers. Returns null after
     * destroy.
     */
    public List<String> getVideoImpressionTrackerUrlList() {
        return videoImpressionTrackerUrlList;
    }

    public void setVideoImpressionTrackerUrlList(List<String> videoImpressionTrackerUrlList) {
        // Appends rather than replaces. addAll throws NullPointerException if the argument is null
        // or destroy has already nulled the field.
        this.videoImpressionTrackerUrlList.addAll(videoImpressionTrackerUrlList);
    }

    public List<String> getVideoQ1TrackerUrlList() {
        return videoQ1TrackerUrlList;
    }

    public void setVideoQ1TrackerUrlList(List<String> videoQ1TrackerUrlList) {
        this.videoQ1TrackerUrlList.addAll(videoQ1TrackerUrlList);
    }

    public List<String> getVideoQ2TrackerUrlList() {
        return videoQ2TrackerUrlList;
    }

    public void setVideoQ2TrackerUrlList(List<String> videoQ2TrackerUrlList) {
        this.videoQ2TrackerUrlList.addAll(videoQ2TrackerUrlList);
    }

    public List<String> getVideoQ3TrackerUrlList() {
        return videoQ3TrackerUrlList;
    }

    public void setVideoQ3TrackerUrlList(List<String> videoQ3TrackerUrlList) {
        this.videoQ3TrackerUrlList.addAll(videoQ3TrackerUrlList);
    }

    public List<String> getVideoCompleteTrackerUrlList() {
        return videoCompleteTrackerUrlList;
    }

    public void setVideoCompleteTrackerUrlList(List<String> videoCompleteTrackerUrlList) {
        this.videoCompleteTrackerUrlList.addAll(videoCompleteTrackerUrlList);
    }

    public String getBrand() {
        return brand;
    }

    public void setBrand(String brand) {
        this.brand = brand;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Follows the same live-list and null-after-destroy rules as the video tracker getters.
     */
    public List<String> getImpressionUrlList() {
        return impressionUrlList;
    }

    public void setImpressionUrlList(List<String> impressionUrlList) {
        // Appends like the video tracker setters, with the same non-null requirements.
        this.impressionUrlList.addAll(impressionUrlList);
    }

    public String getClickLandingUrl() {
        return clickLandingUrl;
    }

    public void setClickLandingUrl(String clickLandingUrl) {
        this.clickLandingUrl = clickLandingUrl;
    }

    /**
     * Tears down listener, controller and extras under the lock, then clears every content field
     * and list outside it. Getters return null afterwards and the instance cannot load again.
     */
    public void destroy() {
        synchronized (lock) {
            loadListener = null;
            if (adController != null) {
                adController.destroy();
                // Dropping the reference makes later loadAd and setLoadListener calls skip the
                // controller, and makes a second destroy skip this step.
                adController = null;
            }
            localExtras = null;
        }
        title = null;
        iconImageUrl = null;
        iconImageWidth = null;
        iconImageHeight = null;
        mainImageUrl = null;
        mainImageWidth = null;
        mainImageHeight = null;
        videoUrl = null;
        videoMime = null;
        videoWidth = null;
        videoHeight = null;
        videoImpressionTrackerUrlList = null;
        videoQ1TrackerUrlList = null;
        videoQ2TrackerUrlList = null;
        videoQ3TrackerUrlList = null;
        videoCompleteTrackerUrlList = null;
        brand = null;
        description = null;
        impressionUrlList = null;
        clickLandingUrl = null;
    }
}
