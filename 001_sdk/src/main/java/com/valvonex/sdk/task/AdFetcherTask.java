package com.valvonex.sdk.task;

import android.content.Context;
import android.location.Location;
import android.text.TextUtils;

import com.valvonex.sdk.Reason;
import com.valvonex.sdk.ValvonexSdk;
import com.valvonex.sdk.ad.AdEngine;
import com.valvonex.sdk.ad.AdType;
import com.valvonex.sdk.customevent.CustomEventConfig;
import com.valvonex.sdk.customevent.CustomEventConfigFactory;
import com.valvonex.sdk.dataprivacy.IabCcpaFacade;
import com.valvonex.sdk.dataprivacy.IabGdprFacade;
import com.valvonex.sdk.model.Platform;
import com.valvonex.sdk.model.SensorData;
import com.valvonex.sdk.util.Config;
import com.valvonex.sdk.util.DeviceInfo;
import com.valvonex.sdk.util.LocationManager;
import com.valvonex.sdk.util.UserEngagementManager;
import com.valvonex.sdk.util.Util;
import com.valvonex.sdk.util.Vlog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the ad request from device, privacy, location and app data, POSTs it to the ad server,
 * and turns the response's adList into CustomEventConfig objects. The objects keep the server's
 * order, and the mediator later tries them in that order.
 */
public class AdFetcherTask extends BackgroundTask<AdFetcherTaskResultValue> {

    private static final String LOG_TAG = "AdFetcherTask";

    private boolean hasCachedAd = false;
    private Context context;
    private AdType adType;
    private int zoneId;

    public AdFetcherTask(Context context, AdType adType, int zoneId, boolean hasCachedAd) {
        super("AdFetcherTask");

        this.context = context;
        this.adType = adType;
        this.zoneId = zoneId;
        this.hasCachedAd = hasCachedAd;

        // This timeout covers the whole task. The HTTP sub-task below gets the same value, so
        // either timer can end the fetch; whichever result is set first is the one that counts.
        withTimeout(Config.getFetchAdTimeout());
    }

    @Override
    protected void doWork() throws TaskFailureException {
        Map<String, Object> params = new HashMap<>();

        params.put("zid", zoneId);
        params.put("make", DeviceInfo.getManufacturer());
        params.put("model", DeviceInfo.getModel());
        params.put("os", DeviceInfo.getOs());
        params.put("osv", DeviceInfo.getOsVersion());
        params.put("sdk_versions", ValvonexSdk.getSdkVersions());
        // Flags go to the server as 1 or 0, not as JSON booleans.
        params.put("valvonex_ad_cached", hasCachedAd ? 1 : 0);
        boolean dnt = DeviceInfo.getIsLimitAdTrackingEnabled();
        params.put("dnt", dnt ? 1 : 0);

        // Add IAB GDPR/CCPA compliance fields
        params.put("gdpr_cmp_present", IabGdprFacade.getCmpPresent(context));
        params.put("gdpr_cmp_version", IabGdprFacade.getTcfPolicyVersion(context));
        params.put("gdpr", IabGdprFacade.getSubjectToGdpr(context));
        params.put("gdpr_consent_string", IabGdprFacade.getConsentString(context));
        params.put("ccpa_privacy_string", IabCcpaFacade.getPrivacyString(context));

        params.put("adid", DeviceInfo.getAdid());

        // Location coordinates
        Location location = LocationManager.getLastLocation(context);
        // With no known last location, lat and long are left out entirely rather than sent as
        // zero.
        if (location != null) {
            params.put("lat", location.getLatitude());
            params.put("long", location.getLongitude());
        }

        params.put("carrier", DeviceInfo.getCarrier());
        params.put("ua", Config.getUserAgent());
        // secure_ads_only is 1 when the app does not permit cleartext traffic.
        boolean secureAdsOnly = !Util.isCleartextTrafficPermitted();
        params.put("secure_ads_only", secureAdsOnly ? 1 : 0);

        // Engagement data is collected and sent only when enabled in Config. It is passed through
        // Util before it goes into the request.
        if (Config.getUserEngagementEnabled()) {
            List<SensorData> userEngagementDataList = UserEngagementManager.getInstance().getLatestData(Config.isLocationParamSuppressed());
            String data = UserEngagementManager.format(userEngagementDataList);
            params.put("user_engagement_data", Util.obfuscateUserEngagementData(data));
        }

        params.put("device_placement", adType.getValue());

        // The valvonex session ID
        params.put("valvonex_session_id", Config.getSessionId());

        // extras is always sent. It is an empty string unless this is a banner request on the
        // Unity platform.
        StringBuilder extras = new StringBuilder();

        if (adType == AdType.BANNER && Util.getPlatform() == Platform.UNITY) {
            extras.append("UNITY-INLINE");
        }

        params.put("extras", extras.toString());

        // These data points help server map the SDK request to the source app
        params.put("app_identifier", DeviceInfo.getPackageName());
        params.put("app_version", DeviceInfo.getAppVersionCode());

        // PII is optional
        if (ValvonexSdk.getPiiDataType() != null && !TextUtils.isEmpty(ValvonexSdk.getPiiDataValue())) {
            params.put("pii_data", ValvonexSdk.getPiiDataValue());
            params.put("pii_data_types", ValvonexSdk.getPiiDataType().getParamName());
        }

        // Remove suppressed params before sending out request
        String suppressedHttpParamsCsv = Config.getSuppressedHttpParamsCsv();
        String[] suppressedHttpParams = suppressedHttpParamsCsv.split(",");

        // Tokens are matched exactly, without trimming, so "lat, long" would try to remove "
        // long". Empty tokens, from an empty CSV or from ",,", are skipped.
        for (String param : suppressedHttpParams) {
            if (!TextUtils.isEmpty(param)) {
                Vlog.v(LOG_TAG, "Removing suppressed param " + param);
                params.remove(param);
            }
        }

        HttpTask httpTask = new HttpTask(Config.getAdServerUrl(),
                HttpTask.RequestMethod.POST, null, params);

        // Set the timeout for the sub-task to be the same
        httpTask.withTimeout(Config.getFetchAdTimeout());
        httpTask.run();

        // Wait for the HTTP request to complete
        TaskResult<String> httpTaskResult = httpTask.waitForResult();
        // Destroying the sub-task after waiting only releases its timer. Its canceled result is
        // ignored because a result already exists.
        httpTask.destroy();

        if (!httpTaskResult.isOk()) {
            throw new TaskFailureException(httpTaskResult.getReason(),
                    "Cannot load ad.  Cannot request ad from ad server.");
        }

        JSONObject responseJson = new JSONObject();

        // Create a new ArrayList here to contain the list of CustomEventConfig objects.
        // If parsing fails anywhere, the task fails and no partial list is returned.
        List<CustomEventConfig> customEventConfigList = new ArrayList<>();
        // Stays null unless this is a banner request and the response has a readable
        // banner_ad_refresh_milliseconds.
        Long bannerRefreshInterval = null;

        try {
            String responseBody = httpTaskResult.getValue();
            responseJson = new JSONObject(responseBody);

            // Zone type.  Used for VALVONEX engine ads only.
            String zoneTypeStr = responseJson.optString("zone_type");

            // Width of the ad
            double adWidth = responseJson.optDouble("ad_width", 320);

            // Height of the ad
            double adHeight = responseJson.optDouble("ad_height", 50);

            // Determine the max time allowed for the custom event to load before returning fail.
            long loadCustomEventTimeout = responseJson.optLong(
                    "load_custom_event_timeout_milliseconds", 6000);

            // Host and suppressed-param updates happen before adList is checked. A response with
            // no adList still changes Config for later requests.
            String serverHost = responseJson.optString("activity_region_ad_server_dns_name", "");

            if (!TextUtils.isEmpty(serverHost)) {
                Vlog.v(LOG_TAG, "Updating ad server host name to " + serverHost);
                Config.setServerHost(serverHost);
            }

            // Use the last list in case the server doesn't return us a new one.
            // This will ensure that the user always has a list stored
            Config.setSuppressedHttpParamsCsv(responseJson.optString(
                    "suppressed_data", Config.getSuppressedHttpParamsCsv()));

            // Get a reference to the adList node
            JSONArray adJsonArray = responseJson.optJSONArray("adList");

            // If adList cannot be found, we have nothing to do.  Abort.
            if (adJsonArray == null) {
                // Only a missing adList fails the task. An empty adList, or one where every entry
                // is skipped, still gives an OK result with an empty list.
                throw new TaskFailureException(Reason.INVALID_PARAM,
                        "adList not found in ad response");
            }

            // Loop through the adList and create CustomEventConfig objects for each node
            for (int i = 0; i < adJsonArray.length(); i++) {

                // Get each ad data node in the list
                JSONObject adJson = adJsonArray.optJSONObject(i);

                // Is it null?
                if (adJson == null) {
                    // Entries that are not JSON objects are skipped; they do not fail the request.
                    Vlog.i(LOG_TAG, "Cannot retrieve ad JSON.  Moving on to next ad in list.");
                    continue;
                }

                // Ad engine allows us to distinguish between ads that will be rendered
                // by our SDK ("valvonex" or "customjs") and ones that will be mediated.
                String adEngine = adJson.optString("ad_engine");

                // Ad contents of the creative
                String adTag = adJson.optString("ad_content");

                // These parameters manage OMID functionality
                boolean isOmEnabled = adJson.optInt("omid_enabled", 0) == 1;
                // OMID is off unless omid_enabled is exactly 1. The partner name and script URL
                // default to empty strings.
                String omPartnerName = adJson.optString("omid_partner_name", "");
                String omSdkUrl = adJson.optString("omid_js_url", "");

                // Used to determine what class of custom event to instantiate.
                String customEventClass = adJson.optString("custom_event_class");

                // Arbitrary information for use by the custom event.
                String customEventData = adJson.optString("custom_event_data");

                // Max passback time for customjs ads
                long customJsPassbackTimeout = adJson.optLong("custom_js_max_passback_ms", 0);

                // Suppress mobile SDK close button if creative contains one
                boolean suppressCloseButton = adJson.optInt("suppress_close_button", 0) == 1;

                // Build the ad requested tracking URL list
                List<String> adRequestedTrackingUrlList = new ArrayList<>();
                // A missing tracker array gives an empty list, and empty entries are dropped. The
                // same rules apply to the received and used lists below.
                JSONArray adRequestedTrackingUrlJsonArray = adJson.optJSONArray("tracker_ad_requested_urls");

                if (adRequestedTrackingUrlJsonArray != null) {
                    for (int trackingIndex = 0;
                         trackingIndex < adRequestedTrackingUrlJsonArray.length();
                         trackingIndex++) {

                        String trackingUrl = adRequestedTrackingUrlJsonArray.optString(
                                trackingIndex, "");

                        if (!TextUtils.isEmpty(trackingUrl)) {
                            adRequestedTrackingUrlList.add(trackingUrl);
                        }
                    }
                }

                // Build the ad received tracking URL list
                List<String> adReceivedTrackingUrlList = new ArrayList<>();
                JSONArray adReceivedTrackingUrlJsonArray = adJson.optJSONArray("tracker_ad_received_urls");

                if (adReceivedTrackingUrlJsonArray != null) {
                    for (int trackingIndex = 0;
                         trackingIndex < adReceivedTrackingUrlJsonArray.length();
                         trackingIndex++) {

                        String trackingUrl = adReceivedTrackingUrlJsonArray.optString(
                                trackingIndex, "");

                        if (!TextUtils.isEmpty(trackingUrl)) {
                            adReceivedTrackingUrlList.add(trackingUrl);
                        }
                    }
                }

                // Build the ad used tracking URL list
                List<String> adUsedTrackingUrlList = new ArrayList<>();
                JSONArray adUsedTrackingUrlJsonArray = adJson.optJSONArray("tracker_ad_used_urls");

                if (adUsedTrackingUrlJsonArray != null) {
                    for (int trackingIndex = 0;
                         trackingIndex < adUsedTrackingUrlJsonArray.length();
                         trackingIndex++) {

                        String trackingUrl = adUsedTrackingUrlJsonArray.optString(
                                trackingIndex, "");

                        if (!TextUtils.isEmpty(trackingUrl)) {
                            adUsedTrackingUrlList.add(trackingUrl);
                        }
                    }
                }

                CustomEventConfig customEventConfig = null;

                // "valvonex" and "customjs" ads are rendered by the SDK; everything else is mediated.
                if ("valvonex".equals(adEngine) || "customjs".equals(adEngine)) {

                    // Width and height are shared by every ad in the list. Without ad_width and
                    // ad_height in the response they are 320 and 50.
                    customEventConfig = CustomEventConfigFactory.getValvonexCustomEventConfig(adType,
                            zoneTypeStr,
                            isOmEnabled,
                            omPartnerName,
                            omSdkUrl,
                            adTag,
                            adWidth,
                            adHeight,
                            adRequestedTrackingUrlList,
                            adReceivedTrackingUrlList,
                            adUsedTrackingUrlList,
                            customJsPassbackTimeout,
                            AdEngine.getByValue(adEngine),
                            loadCustomEventTimeout,
                            suppressCloseButton,
                            customEventClass,
                            customEventData);

                } else {
                    // If there is no specified ad engine param, or if the param is something other
                    // than "valvonex" or "customjs", the ad is mediated via a mediation partner's SDK.
                    customEventConfig = CustomEventConfigFactory.getMediatedCustomEventConfig(
                            customEventClass,
                            customEventData,
                            adRequestedTrackingUrlList,
                            adReceivedTrackingUrlList,
                            adUsedTrackingUrlList,
                            loadCustomEventTimeout,
                            adWidth,
                            adHeight);
                }

                // If no configuration could be created, move on to the next ad.
                if (customEventConfig == null) {
                    Vlog.i(LOG_TAG, "CustomEventConfigFactory returned null.  Moving on to next ad in list.");
                    continue;
                }

                // Only configs the factory could build are added. Order matches the adList, minus
                // skipped entries.
                customEventConfigList.add(customEventConfig);
            }

            // The refresh interval is read only for banners. A value that cannot be read as a long
            // is logged and leaves the interval null instead of failing the task.
            if (adType == AdType.BANNER && responseJson.has("banner_ad_refresh_milliseconds")) {
                try {
                    bannerRefreshInterval = responseJson.getLong("banner_ad_refresh_milliseconds");
                } catch (JSONException jsonException) {
                    Vlog.w(LOG_TAG, "Unable to read banner refresh interval from ad response");
                }
            }

            // Build the result value and return it.
            AdFetcherTaskResultValue adFetcherTaskResultValue = new AdFetcherTaskResultValue(
                    customEventConfigList, bannerRefreshInterval);

            // If this task has already timed out or been canceled, this OK result is ignored.
            setResult(TaskResult.ok(adFetcherTaskResultValue));

        } catch (JSONException e) {
            // Malformed or non-JSON bodies end up here and fail with INVALID_AD_CONTENT.
            throw new TaskFailureException(Reason.INVALID_AD_CONTENT,
                    "An exception occurred when parsing ad server response: " + e.toString());
        }
    }
}
