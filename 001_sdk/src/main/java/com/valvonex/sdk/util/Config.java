package com.valvonex.sdk.util;

import android.text.TextUtils;

import org.json.JSONObject;

/**
 * Holds process-wide settings in static fields. Defaults apply until parse() runs, and parse()
 * keeps the current value of any key that is absent.
 */
public class Config {

    private static final String LOG_TAG = "Config";

    public static final long FAIL_FAST_CALLBACK_DELAY = 2000;

    // The default set of http parameters suppressed if no other value was retrieved remotely.
    private static final String DEFAULT_SUPPRESSED_HTTP_PARAMS_CSV = "adid,ua,lat,long,carrier,user_engagement_data";

    private static String serverProtocol        = "https";
    private static String serverHost            = "adplatform.valvonex.com";
    /**
     * Built once from protocol and host. setServerHost() must rebuild it, because changing
     * serverHost alone would not affect the URLs.
     */
    private static String server                = serverProtocol+"://"+serverHost;

    /**
     * initSdkTimeout, httpRequestTimeout, adCacheSize and sensorSamplingInterval are never changed
     * by parse().
     */
    private static long initSdkTimeout          = 10000;
    private static int  httpRequestTimeout      = 3000;   // How long to wait for http connect to succeed
    private static boolean sdkDisabled          = false;
    private static long loadAdTimeout           = 10000;  // How long to wait for an ad to load
    private static long showAdTimeout           = 5000;   // How long to wait for an ad to show
    private static long fetchAdTimeout          = 3000;   // How long to wait for the ad server to response
    private static long mediateAdTimeout        = 8000;   // How long to wait for a mediated ad to load
    private static int logLevel                 = 3;      // Determines the logging level
    private static double maxRequestsPerSec     = 2;      // The maximum number of ad requests to be sent in a single second
    private static long requestThrottleTimeout  = 2000;   // Controls the timeout for the request throttler to either send a request, or to block
    private static long mediationSdkInitTimeAllowance = 3000; // How much time (in millis) allowed during the loadAd() timeout for external sdk's to initialize.
    private static boolean coppaApplies         = true;   // Indicates whether we're running in a COPPA environment or not
    private static long maxAdCacheTime          = 900000; // Indicates the max time an ad is allowed to be cached (15min)
    private static String suppressedHttpParamsCsv= DEFAULT_SUPPRESSED_HTTP_PARAMS_CSV; // By default, suppress advertising info, user agent, location, carrier and user engagement data.
    private static String userAgent             = "";
    private static int adCacheSize              = 20;
    private static boolean userEngagementEnabled = false;           // Disabled until the config says otherwise.
    private static long sensorSamplingInterval  = 1000;           // The interval in milliseconds that we capture the mobile device's sensor data.

    private static String sessionId             = "";
    /**
     * 100*1024 = 102400 KB.
     */
    private static long lowMemoryThresholdKb   = 100*1024; // Low memory threshold in kilobytes

    // Parses the config information found in the json retrieved from the config server.
    public static void parse(JSONObject configJson) throws Exception {

        Vlog.v(LOG_TAG, "Config response: " + configJson.toString());

        // Only the value 1 disables the SDK. When it is disabled, parse() returns before touching
        // any other field, so they keep their previous values.
        sdkDisabled = (1 == configJson.optInt("sdk_disabled", 0));

        if (sdkDisabled) {
            Vlog.i(LOG_TAG, "SDK disabled.  Will not initialize rest of config values.");
            return;
        }

        loadAdTimeout     = configJson.optLong("load_ad_timeout_milliseconds", loadAdTimeout);
        showAdTimeout     = configJson.optLong("show_ad_timeout_milliseconds", showAdTimeout);
        fetchAdTimeout    = configJson.optLong("fetch_ad_timeout_milliseconds", fetchAdTimeout);

        // This is derived, not read from the config: 500 ms below the load timeout, so 10000 gives
        // 9500. It must follow the loadAdTimeout read, or it would use the old value.
        mediateAdTimeout  = loadAdTimeout - 500;

        logLevel          = configJson.optInt("debug_level", logLevel);

        maxRequestsPerSec = configJson.optDouble("max_requests_per_second", maxRequestsPerSec);
        // This is also derived from loadAdTimeout: 10000 gives 8000. Every parse that is not
        // disabled replaces the 2000 default this way.
        requestThrottleTimeout = Math.round(loadAdTimeout * 0.8);

        mediationSdkInitTimeAllowance = configJson.optLong("external_sdk_init_timeout_milliseconds", mediationSdkInitTimeAllowance);

        // An absent key means 1, so COPPA applies. Any non-zero value counts as true.
        coppaApplies      = configJson.optInt("coppa_applies", 1) != 0;
        // The config value is in seconds. The default passed is the current value converted back,
        // so 900000 ms gives 900.
        long maxAdCacheTimeSec = configJson.optLong("max_ad_cache_time_seconds", maxAdCacheTime/1000);
        maxAdCacheTime    = maxAdCacheTimeSec * 1000; // maxAdCacheTime is stored locally in millis

        // An empty or missing host leaves the current server unchanged.
        String newServerHost = configJson.optString("activity_region_ad_server_dns_name", "");
        if (!TextUtils.isEmpty(newServerHost)) {
            Vlog.v(LOG_TAG, "Updating ad server host name to "+newServerHost);
            setServerHost(newServerHost);
        }

        suppressedHttpParamsCsv = configJson.optString("suppressed_data", suppressedHttpParamsCsv);
        // This is a substring match: engagement data is enabled only when "user_engagement_data"
        // appears nowhere in the list. The whole list is replaced by suppressed_data, not merged
        // with it.
        userEngagementEnabled = -1 == suppressedHttpParamsCsv.indexOf("user_engagement_data");
        lowMemoryThresholdKb = configJson.optLong("low_memory_threshold_kb_android", lowMemoryThresholdKb);

        Vlog.v(LOG_TAG, "loadAdTimeout="+loadAdTimeout);
        Vlog.v(LOG_TAG, "showAdTimeout="+showAdTimeout);
        Vlog.v(LOG_TAG, "fetchAdTimeout="+fetchAdTimeout);
        Vlog.v(LOG_TAG, "mediateAdTimeout="+mediateAdTimeout);
        Vlog.v(LOG_TAG, "logLevel="+logLevel);
        Vlog.v(LOG_TAG, "maxRequestsPerSec="+maxRequestsPerSec);
        Vlog.v(LOG_TAG, "requestThrottleTimeout="+requestThrottleTimeout);
        Vlog.v(LOG_TAG, "mediationSdkInitTimeAllowance="+mediationSdkInitTimeAllowance);
        Vlog.v(LOG_TAG, "coppaApplies="+coppaApplies);
        Vlog.v(LOG_TAG, "maxAdCacheTime="+maxAdCacheTime);
        Vlog.v(LOG_TAG, "suppressedHttpParamsCsv="+suppressedHttpParamsCsv);
        Vlog.v(LOG_TAG, "userEngagementEnabled="+userEngagementEnabled);
        Vlog.v(LOG_TAG, "lowMemoryThreshold="+lowMemoryThresholdKb);
    }


    public static boolean getSdkDisabled() {
        return sdkDisabled;
    }

    public static long getInitSdkTimeout() {
        return initSdkTimeout;
    }

    public static long getLoadAdTimeout() {
        return loadAdTimeout;
    }

    public static long getShowAdTimeout() {
        return showAdTimeout;
    }

    public static long getFetchAdTimeout() {
        return fetchAdTimeout;
    }

    public static int getHttpRequestTimeout(){
        return httpRequestTimeout;
    }

    public static long getMediateAdTimeout() {
        return mediateAdTimeout;
    }

    public static String getConfigServerUrl() {
        return server+"/vrts/config.vap";
    }


    public static String getAdServerUrl() {
        return server+"/vrts/request.vap";
    }


    public static int getLogLevel() {
        return logLevel;
    }

    public static double getMaxRequestsPerSec() {
        return maxRequestsPerSec;
    }

    public static long getRequestThrottleTimeout() {
        return requestThrottleTimeout;
    }

    public static long getMediationSdkInitTimeAllowance() {
        return mediationSdkInitTimeAllowance;
    }


    /**
     * The protocol stays https; only the host part changes.
     */
    public static void setServerHost(String serverHost) {
        Config.serverHost = serverHost;
        server = serverProtocol+"://"+serverHost;
    }

    public static boolean getCoppaApplies() {
        return coppaApplies;
    }

    public static long getMaxAdCacheTime() {
        return maxAdCacheTime;
    }

    public static String getSuppressedHttpParamsCsv() {
        // The setter may store null, so null falls back to the default list.
        return suppressedHttpParamsCsv == null ? DEFAULT_SUPPRESSED_HTTP_PARAMS_CSV : suppressedHttpParamsCsv;
    }

    public static void setSuppressedHttpParamsCsv(String suppressedHttpParamsCsv) {
        Config.suppressedHttpParamsCsv = suppressedHttpParamsCsv;
    }

    public static String getUserAgent() {
        return userAgent;
    }

    public static void setUserAgent(String userAgent) {
        Config.userAgent = userAgent;
    }

    public static int getAdCacheSize() {
        return adCacheSize;
    }

    public static boolean getUserEngagementEnabled() {
        return userEngagementEnabled;
    }

    public static long getSensorSamplingInterval() {
        return sensorSamplingInterval;
    }

    public static boolean isLocationParamSuppressed() {

        // Tokens must match exactly after splitting on commas, so "adid, lat" does not suppress
        // location because of the space. A null or empty list suppresses nothing.
        if (!TextUtils.isEmpty(suppressedHttpParamsCsv)) {
            for (String param : suppressedHttpParamsCsv.split(",")) {
                if ("lat".equals(param) || "long".equals(param)) {
                    return true;
                }
            }
        }
        return false;
    }

    public static String getSessionId() {
        return sessionId;
    }

    public static void setSessionId(String sessionId) {
        Config.sessionId = sessionId;
    }

    public static long getLowMemoryThresholdKb() {
        return lowMemoryThresholdKb;
    }

}
