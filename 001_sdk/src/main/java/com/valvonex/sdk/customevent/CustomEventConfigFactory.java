/*
 * Builds CustomEventConfig objects along two paths. For SDK-rendered ads, it packs the creative
 * tag, size, zone type, measurement settings, passback timeout, close-button flag and any custom
 * data into one JSON string. It then picks a built-in class name by ad type, unless a custom class
 * name overrides it. For mediated ads, it passes the caller's class name and data through
 * unchanged. Both return null, usually after a logged warning, when a config cannot be built, so
 * callers must check for null.
 */
package com.valvonex.sdk.customevent;

import android.text.TextUtils;

import com.valvonex.sdk.ad.AdEngine;
import com.valvonex.sdk.ad.AdType;
import com.valvonex.sdk.util.Vlog;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CustomEventConfigFactory {

    private static final String LOG_TAG = "CustomEventConfigFactory";

    public static CustomEventConfig getValvonexCustomEventConfig(
            AdType adType,
            String zoneTypeStr,
            boolean isOmEnabled,
            String omPartnerName,
            String omSdkUrl,
            String adTag,
            double adWidth,
            double adHeight,
            List<String> adRequestedTrackingUrlList,
            List<String> adReceivedTrackingUrlList,
            List<String> adUsedTrackingUrlList,
            long customJsPassbackTimeout,
            AdEngine adEngine,
            long loadCustomEventTimeout,
            boolean suppressCloseButton,
            String customEventClass,
            String customEventData) {

        JSONObject dataJson = new JSONObject();

        // JSONObject.put throws JSONException for a NaN or infinite double, so an adWidth of
        // Double.NaN ends up here and the method returns null. A null string value just leaves its
        // key out of the JSON.
        try {
            dataJson.put("creative", adTag);
            dataJson.put("adWidth", adWidth);
            dataJson.put("adHeight", adHeight);
            dataJson.put("zoneType", zoneTypeStr);
            dataJson.put("isOmEnabled", isOmEnabled);
            dataJson.put("omPartnerName", omPartnerName);
            dataJson.put("omSdkUrl", omSdkUrl);
            dataJson.put("customJsPassbackTimeout", customJsPassbackTimeout);
            dataJson.put("suppressCloseButton", suppressCloseButton);
            dataJson.put("customEventData", customEventData);
        }
        catch (JSONException e) {
            Vlog.w(LOG_TAG, "Exception putting values into ad data JSON: " + e.toString());
            return null;
        }
        String data = dataJson.toString();

        // if a custom event class was given, use that; otherwise, pick the
        // Valvonex custom event class based on the ad type
        if (!TextUtils.isEmpty(customEventClass)) {
            // With an explicit class, the engine is dropped (null) and the ad tag is not required.
            // The class still receives the full JSON, with the caller's data nested under
            // customEventData.
            return new CustomEventConfig(customEventClass,
                    data,
                    adRequestedTrackingUrlList,
                    adReceivedTrackingUrlList,
                    adUsedTrackingUrlList,
                    null,
                    loadCustomEventTimeout,
                    adWidth,
                    adHeight);

        }

        // Only the built-in classes need the creative, so this empty check runs after the override
        // branch.
        if (TextUtils.isEmpty(adTag)) {
            Vlog.w(LOG_TAG, "Cannot build custom event config because ad tag parameter is empty");
            return null;
        }

        // These class-name strings must match real classes in this package, because
        // CustomEventFactory loads them with Class.forName.
        if (adType == AdType.BANNER) {
            return new CustomEventConfig("com.valvonex.sdk.customevent.ValvonexCustomEventBanner",
                    data,
                    adRequestedTrackingUrlList,
                    adReceivedTrackingUrlList,
                    adUsedTrackingUrlList,
                    adEngine,
                    loadCustomEventTimeout,
                    adWidth,
                    adHeight);
        }
        else if (adType == AdType.INTERSTITIAL) {
            return new CustomEventConfig("com.valvonex.sdk.customevent.ValvonexCustomEventInterstitial",
                    data,
                    adRequestedTrackingUrlList,
                    adReceivedTrackingUrlList,
                    adUsedTrackingUrlList,
                    adEngine,
                    loadCustomEventTimeout,
                    adWidth,
                    adHeight);
        }
        else if (adType == AdType.DIGITAL_AUDIO) {
            return new CustomEventConfig("com.valvonex.sdk.customevent.ValvonexCustomEventDigitalAudio",
                    data,
                    adRequestedTrackingUrlList,
                    adReceivedTrackingUrlList,
                    adUsedTrackingUrlList,
                    adEngine,
                    loadCustomEventTimeout,
                    adWidth,
                    adHeight);
        }
        else {
            // Other ad types, such as NATIVE, have no built-in class here and get null without any
            // log message.
            return null;
        }
    }

    public static CustomEventConfig getMediatedCustomEventConfig(
            String customEventClass,
            String customEventData,
            List<String> adRequestedTrackingUrlList,
            List<String> adReceivedTrackingUrlList,
            List<String> adUsedTrackingUrlList,
            long loadCustomEventTimeout,
            double adWidth,
            double adHeight) {

        // Unlike the other builder, the data is stored as given with no JSON wrapping, and the
        // engine is always null.
        if (TextUtils.isEmpty(customEventClass)) {
            Vlog.w(LOG_TAG, "Cannot build custom event config because custom event class parameter is empty");
            return null;
        }

        return new CustomEventConfig(customEventClass,
                customEventData,
                adRequestedTrackingUrlList,
                adReceivedTrackingUrlList,
                adUsedTrackingUrlList,
                null,
                loadCustomEventTimeout,
                adWidth,
                adHeight);
    }
}
