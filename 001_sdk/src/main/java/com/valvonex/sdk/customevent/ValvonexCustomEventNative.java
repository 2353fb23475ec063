/*
 * Turns a creative JSON payload into stored native-ad fields and hands them to a ValvonexNativeAd
 * on request. loadNativeAd parses the creative, fills only the field group for its ad type, checks
 * the required values and reports either success or INVALID_AD_CONTENT to the listener.
 * buildNativeAd then copies every field onto the ad, whatever the type, so it is useful only after
 * onAdLoaded. destroy nulls all fields, lists included. The fields are the only state the three
 * methods share, and all access to them goes through one lock.
 */
package com.valvonex.sdk.customevent;

import android.content.Context;

import com.valvonex.sdk.Reason;
import com.valvonex.sdk.ValvonexNativeAd;
import com.valvonex.sdk.model.NativeAdType;
import com.valvonex.sdk.util.Vlog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Parses a native ad from the creative JSON and later copies the parsed fields onto a
 * ValvonexNativeAd. Load, build and destroy all hold the same lock, so a build never sees a
 * half-parsed ad.
 */
public class ValvonexCustomEventNative implements CustomEventNative {

    private static final String LOG_TAG = "ValvonexCustomEventNative";

    /**
     * Each call returns a new instance, so parsed fields are never shared between two ads.
     */
    public static ValvonexCustomEventNative getInstance(String adTag) {
        return new ValvonexCustomEventNative();
    }

    /**
     * Each field stays null until a load sets it, and a load fills only the group that matches its
     * ad type.
     */
    private String title = null;

    private String iconImageUrl = null;
    private Integer iconImageWidth = null;
    private Integer iconImageHeight = null;

    private String mainImageUrl = null;
    private Integer mainImageWidth = null;
    private Integer mainImageHeight = null;

    private String videoUrl = null;
    private String videoMime = null;
    private Integer videoWidth = null;
    private Integer videoHeight = null;
    /**
     * Tracker lists are filled by splitting pipe-separated strings during load; they start empty
     * rather than null.
     */
    private List<String> videoImpressionTrackerUrlList = new ArrayList<>();
    private List<String> videoQ1TrackerUrlList = new ArrayList<>();
    private List<String> videoQ2TrackerUrlList = new ArrayList<>();
    private List<String> videoQ3TrackerUrlList = new ArrayList<>();
    private List<String> videoCompleteTrackerUrlList = new ArrayList<>();

    private String brand = null;
    private String description = null;
    private List<String> impressionUrlList = new ArrayList<>();
    private String clickLandingUrl = null;

    /**
     * Guards every field below; load, build and destroy each take it for their whole body.
     */
    private final Object lock = new Object();

    private ValvonexCustomEventNative() {
    }

    /**
     * data is the outer JSON; a missing creative field falls back to an empty string, which makes
     * the inner JSONObject constructor throw, so the ad fails with INVALID_AD_CONTENT instead of
     * loading empty.
     */
    @Override
    public void loadNativeAd(
            final Context context,
            final CustomEventLoadListener customEventLoadListener,
            final String data,
            final Map<String, Object> localExtras,
            final String requestToken) {

        synchronized(lock) {
            try {
                JSONObject dataJson = new JSONObject(data);
                String creative = dataJson.optString("creative", "");

                JSONObject adJson = new JSONObject(creative);

                // getString throws when a key is missing, so ad_type and ad_click_landing_url are
                // required for every type.
                NativeAdType adType = NativeAdType.findByValue(adJson.getString("ad_type"));
                clickLandingUrl = adJson.getString("ad_click_landing_url");

                switch (adType) {
                    case IMAGE_LISTING_BASED:
                        mainImageUrl = adJson.optString("ad_image_url", null);
                        // optInt falls back to 0, so a missing or non-numeric size fails the check
                        // below; for example width 300 with no height gives 300 and 0, and the
                        // load throws.
                        mainImageWidth = adJson.optInt("ad_image_width", 0);
                        mainImageHeight = adJson.optInt("ad_image_height", 0);
                        title = adJson.optString("ad_title", null);
                        brand = adJson.optString("ad_brand", null);
                        description = adJson.optString("ad_description", null);
                        // The pipe is escaped because split takes a regex; "a|b" yields [a, b],
                        // while an absent field yields a single empty-string entry.
                        impressionUrlList.addAll(Arrays.asList(adJson.optString("ad_impression_urls", "").split("\\|")));
                        // Title, brand and description may stay null; only the image URL and two
                        // positive sizes are required.
                        if (mainImageUrl == null || mainImageWidth <= 0 || mainImageHeight <= 0) {
                            throw new Exception("Required value for image listing based native ad type missing or invalid");
                        }
                        break;

                    case ICON_LISTING_BASED:
                        // Same keys as the image type, but stored in the icon fields, so the two
                        // types differ only in which fields buildNativeAd fills.
                        iconImageUrl = adJson.optString("ad_image_url", null);
                        iconImageWidth = adJson.optInt("ad_image_width", 0);
                        iconImageHeight = adJson.optInt("ad_image_height", 0);
                        title = adJson.optString("ad_title", null);
                        brand = adJson.optString("ad_brand", null);
                        description = adJson.optString("ad_description", null);
                        impressionUrlList.addAll(Arrays.asList(adJson.optString("ad_impression_urls", "").split("\\|")));
                        if (iconImageUrl == null || iconImageWidth <= 0 || iconImageHeight <= 0) {
                            throw new Exception("Required value for icon listing based native ad type missing or invalid");
                        }
                        break;

                    case VIDEO:
                        videoUrl = adJson.optString("ad_video_url", null);
                        videoMime = adJson.optString("ad_video_mime", null);
                        videoWidth = adJson.optInt("ad_video_width", 0);
                        videoHeight = adJson.optInt("ad_video_height", 0);
                        videoImpressionTrackerUrlList.addAll(Arrays.asList(adJson.optString("ad_video_tracker_impression", "").split("\\|")));
                        videoQ1TrackerUrlList.addAll(Arrays.asList(adJson.optString("ad_video_tracker_q1", "").split("\\|")));
                        videoQ2TrackerUrlList.addAll(Arrays.asList(adJson.optString("ad_video_tracker_q2", "").split("\\|")));
                        videoQ3TrackerUrlList.addAll(Arrays.asList(adJson.optString("ad_video_tracker_q3", "").split("\\|")));
                        videoCompleteTrackerUrlList.addAll(Arrays.asList(adJson.optString("ad_video_tracker_complete", "").split("\\|")));
                        // URL, MIME type and positive sizes are required; the five tracker lists
                        // are optional and may hold only an empty string.
                        if (videoUrl == null ||
                                videoMime == null ||
                                videoWidth <= 0 ||
                                videoHeight <= 0) {
                            throw new Exception("Required value for video native ad type missing or invalid");
                        }
                        break;
                }

                // The listener runs while the lock is held, so a build from another thread waits
                // until this callback returns.
                customEventLoadListener.onAdLoaded();
            } catch (Exception e) {
                // If either getString() or the NativeAdType creation above throw exceptions we will treat this as invalid ad content.
                Vlog.i(LOG_TAG, "Exception loading native ad", e);
                // Every exception, including the ones thrown above for bad values, ends in this
                // one reason; fields set before the failure stay set.
                customEventLoadListener.onAdFailedToLoad(Reason.INVALID_AD_CONTENT);
            }
        }
    }

    @Override
    public void buildNativeAd(ValvonexNativeAd nativeAd) {
        // Copies all fields regardless of ad type, so fields of the other types are passed as null
        // on an instance that has loaded once.
        synchronized(lock) {
            nativeAd.setTitle(title);
            nativeAd.setIconImageUrl(iconImageUrl);
            nativeAd.setIconImageWidth(iconImageWidth);
            nativeAd.setIconImageHeight(iconImageHeight);
            nativeAd.setMainImageUrl(mainImageUrl);
            nativeAd.setMainImageWidth(mainImageWidth);
            nativeAd.setMainImageHeight(mainImageHeight);
            nativeAd.setVideoUrl(videoUrl);
            nativeAd.setVideoMime(videoMime);
            nativeAd.setVideoWidth(videoWidth);
            nativeAd.setVideoHeight(videoHeight);
            nativeAd.setVideoImpressionTrackerUrlList(videoImpressionTrackerUrlList);
            nativeAd.setVideoQ1TrackerUrlList(videoQ1TrackerUrlList);
            nativeAd.setVideoQ2TrackerUrlList(videoQ2TrackerUrlList);
            nativeAd.setVideoQ3TrackerUrlList(videoQ3TrackerUrlList);
            nativeAd.setVideoCompleteTrackerUrlList(videoCompleteTrackerUrlList);
            nativeAd.setBrand(brand);
            nativeAd.setDescription(description);
            nativeAd.setImpressionUrlList(impressionUrlList);
            nativeAd.setClickLandingUrl(clickLandingUrl);
        }
    }

    @Override
    public void destroy() {
        // Clears every field, lists included, so a build after destroy passes only nulls to the
        // ad.
        synchronized(lock) {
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
}
