/*
 * Builds a video banner ad from a JSON string whose "customEventData" value is itself a JSON
 * string of video fields. The zone type must be VAST or DAAST. loadBannerAd turns the nested
 * fields into a Vast object with a required video URL, a sound flag, up to five progress trackers
 * and optional click-through and end card URIs, then creates a VideoViewVastAdRenderer directly
 * rather than through the factory. showBannerAd stores the target view and show listener, starts
 * the renderer and posts the view insertion to the main thread. destroy posts teardown to the same
 * looper, so it runs after any insertion already posted.
 */
package com.valvonex.sdk.customevent;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;

import com.valvonex.sdk.Reason;
import com.valvonex.sdk.ad.AdRenderer;
import com.valvonex.sdk.ad.AdRendererEvent;
import com.valvonex.sdk.ad.AdRendererListener;
import com.valvonex.sdk.ad.AdType;
import com.valvonex.sdk.ad.VideoViewVastAdRenderer;
import com.valvonex.sdk.ad.ZoneType;
import com.valvonex.sdk.model.Vast;
import com.valvonex.sdk.model.VastTrackerEvent;
import com.valvonex.sdk.util.Vlog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The renderer is built without a request ID, and the extras and requestToken passed to
 * loadBannerAd are never read.
 */
@SuppressWarnings("unused")
public class ValvonexVideoViewVastCustomEventBanner implements CustomEventBanner {
    private final static String LOG_TAG = "ValvonexVideoViewVastCustomEventBanner";

    // Ad-specific
    private AdRenderer adRenderer = null; // Creative renderer

    // Caller-specific
    private ViewGroup bannerView = null;                            // The ViewGroup where the ad view will be inserted
    /**
     * Set only by showBannerAd, so show events fired before then are dropped by the null checks.
     */
    private CustomEventShowListener customEventShowListener = null; // Listener for ad lifecycle events

    @SuppressWarnings("UnusedParameters")
    public static ValvonexVideoViewVastCustomEventBanner getInstance(String data) {
        return new ValvonexVideoViewVastCustomEventBanner();
    }

    // Instantiate via static getInstance() call
    private ValvonexVideoViewVastCustomEventBanner() {
    }

    /**
     * Every parse failure reports INVALID_AD_CONTENT, while a wrong zone type reports
     * INTERNAL_SDK. Missing optional fields are only logged. Once the renderer exists, the result
     * arrives through its LOADED or FAILED_TO_LOAD event.
     */
    @Override
    public void loadBannerAd(final Context context, final CustomEventLoadListener customEventLoadListener, String data, Map<String, Object> extras, String requestToken) {
        JSONObject dataObj = null;
        try {
            dataObj = new JSONObject(data);
        }
        catch (JSONException e) {
            Vlog.i(LOG_TAG, "Cannot load ad because data string cannot be parsed: " + data);
            customEventLoadListener.onAdFailedToLoad(Reason.INVALID_AD_CONTENT);
            return;
        }

        ZoneType zoneType = ZoneType.getByValue(dataObj.optString("zoneType"));
        // A null zone type fails this check too, since null equals neither constant.
        if (zoneType != ZoneType.VAST && zoneType != ZoneType.DAAST) {
            Vlog.w(LOG_TAG, "Cannot load custom event because zone type is not VAST");
            customEventLoadListener.onAdFailedToLoad(Reason.INTERNAL_SDK);
            return;
        }

        // Listener that relays renderer events to the load and show listeners
        final AdRendererListener adRendererListener = new AdRendererListener() {
            public void onEvent(AdRendererEvent adRendererEvent) {
                Vlog.v(LOG_TAG, "Renderer onEvent() called, with event " + adRendererEvent.getType());
                switch (adRendererEvent.getType()) {
                    case LOADED: {
                        customEventLoadListener.onAdLoaded();
                        break;
                    }
                    case FAILED_TO_LOAD: {
                        // Video ad failed to load; notify the load listener
                        customEventLoadListener.onAdFailedToLoad(adRendererEvent.getReason());
                        break;
                    }
                    case RENDERED: {
                        // The view is added to the banner view in showBannerAd()
                        if (customEventShowListener != null) {
                            customEventShowListener.onAdShown();
                        }
                        break;
                    }
                    // The banner is emptied here so that a view added by showBannerAd does not
                    // stay on screen after a failed render.
                    case FAILED_TO_RENDER: {
                        // Video ad failed to render; remove the view and notify the show listener
                        if (bannerView != null) {
                            bannerView.removeAllViews();
                        }
                        if (customEventShowListener != null) {
                            customEventShowListener.onAdFailedToShow(adRendererEvent.getReason());
                        }
                        break;
                    }
                    case CLICKED: {
                        if (customEventShowListener != null) {
                            customEventShowListener.onAdClicked();
                        }
                        break;
                    }
                    case EXPANDED: {
                        if (customEventShowListener != null) {
                            customEventShowListener.onAdExpanded();
                        }
                        break;
                    }
                    case COLLAPSED: {
                        if (customEventShowListener != null) {
                            customEventShowListener.onAdCollapsed();
                        }
                        break;
                    }
                    case VIDEO_STARTED: {
                        if (customEventShowListener != null) {
                            customEventShowListener.onAdVideoStarted();
                        }
                        break;
                    }
                    case VIDEO_COMPLETED: {
                        if (customEventShowListener != null) {
                            customEventShowListener.onAdVideoCompleted();
                        }
                        break;
                    }
                    default: {
                        // Other events are ignored
                        break;
                    }
                }
            }
        };

        // Missing size keys give a 320 by 320 banner.
        float adWidth = (float)dataObj.optDouble("adWidth", 320.0);
        float adHeight = (float)dataObj.optDouble("adHeight", 320.0);

        // The VAST fields are a JSON string nested inside the outer object, so they are parsed a
        // second time. A missing key yields an empty string, which fails to parse as an object and
        // ends the load.
        String vastTagContent = dataObj.optString("customEventData", "");
        JSONObject vastTagObj = null;
        try {
            vastTagObj = new JSONObject(vastTagContent);
        }
        catch (JSONException e) {
            Vlog.i(LOG_TAG, "Cannot load ad because custom event data '" + vastTagContent + "' cannot be parsed: " + e.toString());
            customEventLoadListener.onAdFailedToLoad(Reason.INVALID_AD_CONTENT);
            return;
        }

        Vast vast = new Vast();

        try {
            // getString throws when "video_url" is absent. The broad catch turns that into a load
            // failure, which makes this the only required field.
            vast.setVideoUrl(Uri.parse(vastTagObj.getString("video_url")));
        }
        catch (Exception e) {
            Vlog.i(LOG_TAG, "Cannot load VAST ad because a required attribute cannot be parsed: " + e.toString());
            customEventLoadListener.onAdFailedToLoad(Reason.INVALID_AD_CONTENT);
            return;
        }
        // Sound is on only when the value is exactly 1. A missing key or any other number, such as
        // 2, leaves it off.
        vast.setIsSoundOn(vastTagObj.optInt("sound_on", 0) == 1);

        // Each entry pairs a fraction of playback with a tracker array, for example 0.25 for
        // "trackers_q1". optJSONArray passes null when a key is missing or not an array. Each add
        // has its own try, so a failing constructor drops only that one entry.
        List<VastTrackerEvent> vastTrackerEventList = new ArrayList<>();
        try {
            vastTrackerEventList.add(new VastTrackerEvent(0.0f, vastTagObj.optJSONArray("trackers_start")));
        }
        catch (Exception e) {
            Vlog.d(LOG_TAG, "Ignoring VAST trackers_start event due to parse error: " + e.toString());
        }
        try {
            vastTrackerEventList.add(new VastTrackerEvent(0.25f, vastTagObj.optJSONArray("trackers_q1")));
        }
        catch (Exception e) {
            Vlog.d(LOG_TAG, "Ignoring VAST trackers_q1 event due to parse error: " + e.toString());
        }
        try {
            vastTrackerEventList.add(new VastTrackerEvent(0.50f, vastTagObj.optJSONArray("trackers_q2")));
        }
        catch (Exception e) {
            Vlog.d(LOG_TAG, "Ignoring VAST trackers_q2 event due to parse error: " + e.toString());
        }
        try {
            vastTrackerEventList.add(new VastTrackerEvent(0.75f, vastTagObj.optJSONArray("trackers_q3")));
        }
        catch (Exception e) {
            Vlog.d(LOG_TAG, "Ignoring VAST trackers_q3 event due to parse error: " + e.toString());
        }
        try {
            vastTrackerEventList.add(new VastTrackerEvent(1.0f, vastTagObj.optJSONArray("trackers_complete")));
        }
        catch (Exception e) {
            Vlog.d(LOG_TAG, "Ignoring VAST trackers_complete event due to parse error: " + e.toString());
        }
        vast.setTrackerEventList(vastTrackerEventList);

        // The same click URL is used as the click-through for both the video and the end card.
        if (vastTagObj.has("click_url")) {
            try {
                vast.setVideoClickthroughUrl(Uri.parse(vastTagObj.optString("click_url")));
                vast.setEndCardClickthroughUrl(Uri.parse(vastTagObj.optString("click_url")));
            }
            catch (Exception e) {
                Vlog.d(LOG_TAG, "Cannot parse video click-through URI: " + e.toString());
            }
        }

        if (vastTagObj.has("endcard_url")) {
            try {
                vast.setEndCardUrl(Uri.parse(vastTagObj.optString("endcard_url")));
            }
            catch (Exception e) {
                Vlog.d(LOG_TAG, "Cannot parse VAST endcard_url URI: " + e.toString());
            }
        }

        // Pass the Vast object to a VideoViewVastAdRenderer
        adRenderer = new VideoViewVastAdRenderer(context, vast, adWidth, adHeight, AdType.BANNER, adRendererListener);
        adRenderer.load();
    }

    /**
     * Requires a successful loadBannerAd, since adRenderer is used without a null check. start()
     * is called before the view is attached, because the attach is only posted to the main thread.
     */
    @Override
    public void showBannerAd(final ViewGroup bannerView, final CustomEventShowListener customEventShowListener) {
        this.bannerView = bannerView;
        this.customEventShowListener = customEventShowListener;
        adRenderer.start();
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            public void run() {
                // Reads the adRenderer field when the runnable runs. If destroy is called
                // afterwards, its own runnable is queued behind this one on the same looper.
                bannerView.addView(adRenderer.getView());
            }
        });
    }

    @Override
    public void destroy() {
        Vlog.v(LOG_TAG, "Destroying ValvonexVideoViewVastCustomEventBanner");

        // Posting keeps removeAllViews on the main thread and orders it after any addView posted
        // by showBannerAd.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            public void run() {
                if (bannerView != null) {
                    bannerView.removeAllViews();
                    bannerView = null;
                }
                if (adRenderer != null) {
                    adRenderer.destroyRenderer();
                    adRenderer = null;
                }
                customEventShowListener = null;
            }
        });
    }
}
