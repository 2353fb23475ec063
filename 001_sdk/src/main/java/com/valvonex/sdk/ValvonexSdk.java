/*
 * Starts the SDK and reports the outcome to a ValvonexSdkListener. init stores the context and app
 * id in static fields, which the config fetch later reads, and then runs a background task. That
 * task fetches the remote config and gathers device data, a stored session id and the WebView user
 * agent. fetchConfigValuesAndInitAdapters posts device, consent and version parameters, parses the
 * reply into Config, starts the request throttler and, on full success, starts OM and every
 * mediated custom event by reflection. The shared adaptersInitialized flag makes later fetches and
 * the retry timer stop once start-up has succeeded.
 */
package com.valvonex.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.webkit.WebView;

import com.valvonex.sdk.ad.AdLifeCycle;
import com.valvonex.sdk.ad.DefaultWebView;
import com.valvonex.sdk.dataprivacy.IabCcpaFacade;
import com.valvonex.sdk.dataprivacy.IabGdprFacade;
import com.valvonex.sdk.exception.AdLifeCycleException;
import com.valvonex.sdk.exception.ValvonexException;
import com.valvonex.sdk.om.OmFacade;
import com.valvonex.sdk.task.BackgroundTask;
import com.valvonex.sdk.task.HttpTask;
import com.valvonex.sdk.task.TaskListener;
import com.valvonex.sdk.task.TaskResult;
import com.valvonex.sdk.util.AdRequestThrottler;
import com.valvonex.sdk.util.Config;
import com.valvonex.sdk.util.DeviceInfo;
import com.valvonex.sdk.util.LocationManager;
import com.valvonex.sdk.util.SdkEventHandler;
import com.valvonex.sdk.util.UserEngagementManager;
import com.valvonex.sdk.util.Util;
import com.valvonex.sdk.util.Vlog;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

public class ValvonexSdk {
  public static final String VERSION = "2.1.5";

  public static final String REQUEST_TOKEN_KEY = "VALVONEX_REQUEST_TOKEN";

  private static final String LOG_TAG = ValvonexSdk.class.getSimpleName();

  /**
   * Used both as the first delay and as the period of the retry timer, and printed in the failure
   * log.
   */
  public static final long initRetryInterval = 60000; // retry to get config 1 minute later
  private static Context context = null;
  /**
   * Set only after a config fetch fully succeeds and the mediated SDKs were started; read by every
   * fetch and by each retry tick.
   */
  private static AtomicBoolean adaptersInitialized = new AtomicBoolean(false);
  /**
   * getAndSet lets OM start-up run once even though the fetch can succeed only after several
   * retries.
   */
  private static AtomicBoolean omInitialized = new AtomicBoolean(false);
  private static int appId = 0;

  private static Timer initRetryTimer = new Timer();

  private static String piiDataValue = null;
  private static PiiDataType piiDataType = null;

  /**
   * Runs the init task under Config.getInitSdkTimeout(). The listener is told of success only when
   * the task result is ok and AdLifeCycle accepts the transition; otherwise it gets
   * onSdkFailedToInitialize with a reason.
   */
  public static void init(final Context context, int appId, final ValvonexSdkListener valvonexSdkListener) {
    ValvonexSdk.context = context;
    ValvonexSdk.appId = appId;

    BackgroundTask<Void> task = new BackgroundTask<Void>("ValvonexSdk_init") {
      @Override
      protected void doWork() throws ValvonexException {
        AdLifeCycle.initializationAttempted();

        // DeviceInfo must be filled before the fetch, which reads model, OS, package and
        // ad-tracking values from it.
        DeviceInfo.init(context);

        // Fetch config from the server and init mediated SDKs.  Retried below if it does not succeed.
        fetchConfigValuesAndInitAdapters();

        // Checked after the fetch, so a disabled flag in the server reply ends init as failed,
        // before any session, UA or location setup.
        if (Config.getSdkDisabled()) {
          Vlog.i(LOG_TAG, "SDK disabled.  Will not initialize.");
          setResult(TaskResult.failed(Reason.SDK_DISABLED, "SDK disabled.  Will not initialize"));
          return;
        }

        // The session id persists in default shared preferences, so the same id is reused across
        // app launches.
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        String sessionId = pref.getString("VALVONEX_session_id", "");
        if (TextUtils.isEmpty(sessionId)) {
          // A 20-character random alphanumeric string followed by the current Unix time in whole
          // seconds, with no separator.
          sessionId = Util.getRandomAlphanumericString(20) + System.currentTimeMillis() / 1000;
          pref.edit().putString("VALVONEX_session_id", sessionId).commit();
        }
        Config.setSessionId(sessionId);

        // A WebView must be created on the main thread, so the UA lookup is wrapped in a
        // FutureTask and posted to the main looper while this thread goes on.
        FutureTask<Void> forMainLooper = new FutureTask<Void>(new Callable<Void>() {
          @Override
          public Void call() throws Exception {
            try {
              WebView wv = DefaultWebView.create(context);
              String uaString = wv.getSettings().getUserAgentString();
              // The WebView is destroyed at once; only its user agent string is kept.
              wv.destroy();
              Config.setUserAgent(uaString);
            } catch (Exception e) {
              Vlog.i(LOG_TAG, "Exception retrieving UA in init");
            }
            return null;
          }
        });
        new Handler(context.getMainLooper()).post(forMainLooper);


        // Runs on the background thread while the posted UA lookup may still be pending.
        LocationManager.init(context);

        if (Config.getUserEngagementEnabled()) {
          UserEngagementManager.getInstance().init(context);
        }
        try {
          // Waits at most 1000 ms for the UA lookup; a timeout or error is only printed.
          forMainLooper.get(1000L, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
          e.printStackTrace();
        }
        // Init counts as ok even when the config fetch failed; the timer below retries that fetch.
        setResult(TaskResult.ok(null));

        // Keep retrying config fetch on background thread until it succeeds.  Adapters will be initialized the next
        // time fetchConfigValuesAndInitAdapters is called successfully.
        if (!adaptersInitialized.get()) {
          // The first retry comes 60000 ms after scheduling, then one every 60000 ms; each tick
          // either cancels the timer once adapters are up or fetches again.
          initRetryTimer.schedule(new TimerTask() {
            @Override
            public void run() {
              if (adaptersInitialized.get()) {
                if (initRetryTimer != null) {
                  initRetryTimer.cancel();
                  initRetryTimer = null;
                }
              } else {
                Vlog.v(LOG_TAG,
                    "Retrying fetching config values from server and initializing adapters");
                fetchConfigValuesAndInitAdapters();
              }
            }
          }, initRetryInterval, initRetryInterval);
        }
      }
    };
    task.withTimeout(Config.getInitSdkTimeout());
    task.withListener(new TaskListener() {
      @Override
      public void onTaskResult(TaskResult taskResult) {
        if (taskResult.isOk()) {
          try {
            // If AdLifeCycle rejects the transition, the listener gets INVALID_STATE instead of
            // success.
            AdLifeCycle.initialized();
          } catch (AdLifeCycleException e) {
            SdkEventHandler.sdkFailedToInitialize(valvonexSdkListener, Reason.INVALID_STATE);
            return;
          }
          SdkEventHandler.sdkInitialized(valvonexSdkListener);
        } else {
          SdkEventHandler.sdkFailedToInitialize(valvonexSdkListener, taskResult.getReason());
        }
      }
    });
    task.run();
  }

  public static String getPiiDataValue() {
    return piiDataValue;
  }

  public static PiiDataType getPiiDataType() {
    return piiDataType;
  }

  /**
   * The type is stored as given, but the value is stored as transformed by a Util helper, and
   * getPiiDataValue returns that stored form.
   */
  public static void setPiiData(PiiDataType piiDataType, String piiDataValue) {
    ValvonexSdk.piiDataType = piiDataType;
    ValvonexSdk.piiDataValue = Util.obfuscatePiiData(piiDataValue);
  }

  /**
   * Groups mediated_ad_sources entries by custom_event_class, then starts one thread per class
   * that calls its static initSdk(Context, List) with all of that class's data strings. Example:
   * entries (A, d1), (B, d3), (A, d2) give A → [d1, d2] and B → [d3], so two threads start.
   */
  private static void initMediatedSdks(Context context, JSONObject jsonConfig) {
    JSONArray jsonMediatedAdSources = jsonConfig.optJSONArray("mediated_ad_sources");
    if (jsonMediatedAdSources == null) {
      Vlog.e(LOG_TAG, "No mediatedAdSources in config response.  " +
          "Skipping init of custom events.");
      return;
    }
    Map<String, List<String>> customEventConfigMap = new HashMap<String, List<String>>();
    for (int i = 0; i < jsonMediatedAdSources.length(); i++) {
      JSONObject jsonMediatedSdk = jsonMediatedAdSources.optJSONObject(i);
      final String customEventClassName = jsonMediatedSdk.optString(
          "custom_event_class");
      String customEventData = jsonMediatedSdk.optString(
          "custom_event_data");
      // Several entries may share a class; their custom_event_data strings are collected in config
      // order into one list.
      if (customEventConfigMap.get(customEventClassName) == null) {
        customEventConfigMap.put(customEventClassName, new ArrayList<String>());
      }
      customEventConfigMap.get(customEventClassName).add(customEventData);
    }

    for (final String customEventClassName : customEventConfigMap.keySet()) {
      // Init each custom event on its own thread.
      Thread t = new Thread(new Runnable() {
        @Override
        public void run() {
          try {
            // A missing class, a missing initSdk or any throwable is logged and ends only that
            // thread, so the other sources still start.
            Class customEventClass = Class.forName(customEventClassName);
            Method initSdkMethod = customEventClass.getMethod("initSdk", Context.class, List.class);
            initSdkMethod.invoke(null, context, customEventConfigMap.get(customEventClassName));
          } catch (ClassNotFoundException e) {
            Vlog.w(LOG_TAG, "Cannot init custom event because custom event class " + customEventClassName +
              " cannot be found.  Continuing to next mediated SDK.");
          } catch (NoSuchMethodException e) {
            Vlog.w(LOG_TAG, "Cannot init custom event because initSdk method cannot be found " +
            "in custom event.  Continuing to next mediated SDK.");
          } catch (Throwable t){
            Vlog.w(LOG_TAG, "Exception calling initSdk() on custom event: " + t.toString() +
            ".  Continuing to next mediated SDK.");
          }
        }
      });
      t.start();
    }

    // The caller sleeps for the allowance to give the threads time but never joins them; with no
    // sources it does not sleep.
    if (customEventConfigMap.size() > 0) {
      try {
        Thread.sleep(Config.getMediationSdkInitTimeAllowance());
      } catch (InterruptedException e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Returns at once when adapters are already up. Otherwise it posts the request and waits for the
   * reply, and on an ok reply it parses Config and starts the throttler, OM and mediated SDKs. All
   * paths but the disabled and already-initialized ones call AdRequestThrottler.init(), so
   * requests can proceed with defaults even when the fetch fails.
   */
  private static void fetchConfigValuesAndInitAdapters() {
    if (adaptersInitialized.get()) {
      Vlog.d(LOG_TAG, "Adapters were already initialized.  Skipping" +
          " fetching config values and initializing adapters.");
      return;
    }
    Map<String, Object> params = new HashMap<String, Object>();
    params.put("appid", appId);
    params.put("model", DeviceInfo.getModel());
    params.put("make", DeviceInfo.getManufacturer());
    params.put("os", DeviceInfo.getOs());
    params.put("osv", DeviceInfo.getOsVersion());
    params.put("sdk_versions", getSdkVersions());

    boolean dnt = DeviceInfo.getIsLimitAdTrackingEnabled();
    // Limit-ad-tracking is sent as 1 when enabled and 0 otherwise.
    params.put("dnt", (dnt ? 1 : 0));

    params.put("gdpr_cmp_present", IabGdprFacade.getCmpPresent(context));
    params.put("gdpr_cmp_version", IabGdprFacade.getTcfPolicyVersion(context));
    params.put("gdpr", IabGdprFacade.getSubjectToGdpr(context));
    params.put("gdpr_consent_string", IabGdprFacade.getConsentString(context));
    params.put("ccpa_privacy_string", IabCcpaFacade.getPrivacyString(context));
    params.put("app_identifier", DeviceInfo.getPackageName());
    params.put("app_version", DeviceInfo.getAppVersionCode());

    HttpTask task = new HttpTask(Config.getConfigServerUrl(), HttpTask.RequestMethod.POST, null,
        params);
    task.run();
    // Blocks this thread until the HTTP task finishes; the result object is kept, so its value is
    // still read after destroy.
    TaskResult<String> taskResult = task.waitForResult();
    task.destroy();
    if (taskResult.isOk()) {
      try {
        JSONObject configJson = new JSONObject(taskResult.getValue());
        // Config is updated before the disabled check, so init's own getSdkDisabled call sees the
        // server's value.
        Config.parse(configJson);

        Vlog.h(LOG_TAG, "Config request params=" + params);
        Vlog.h(LOG_TAG, "Config response=" + taskResult.getValue());

        if (Config.getSdkDisabled()) {
          Vlog.i(LOG_TAG, "SDK disabled.  Will not continue to adapter" +
            " adapter initialization");
          return;
        }

        // Initialize request throttler to begin accepting requests.
        AdRequestThrottler.init();

        if (!omInitialized.getAndSet(true)) {
          OmFacade.initOmSdk(context);
        }

        initMediatedSdks(context, configJson);

        // Set only here, after the mediated SDK threads were started; this stops the retry timer
        // and any later fetch.
        adaptersInitialized.set(true);
        return;
      } catch (Exception e) {
        Vlog.w(LOG_TAG, "Exception parsing config values from server: " + e.toString());
        // Initialize request throttler to begin accepting requests with default parameters.
        AdRequestThrottler.init();
        return;
      }
    } else {
      Vlog.i(LOG_TAG, "Failed to get config from server.  Will retry in " + initRetryInterval +
          " millis");
    }

    // Initialize request throttler to begin accepting requests with default parameters.
    AdRequestThrottler.init();
  }

  public static boolean getAdaptersInitialized() {
    return adaptersInitialized.get();
  }

  /**
   * Format is "valvonex:VERSION" followed by ";key:version" for each custom event found, e.g. only
   * AdMob reporting 9.0 gives "valvonex:2.1.5;admob:9.0".
   */
  public static String getSdkVersions () {
    StringBuilder builder = new StringBuilder();
    builder.append("valvonex").append(":").append(VERSION);

    // Custom event versions are looked up by reflection; custom events that are not present are skipped.
    String[][] customEvents = {
        {"AdMob", "admob", "com.valvonex.sdk.customevent.AdMobCustomEvent"},
        {"IronSource", "ironsource", "com.valvonex.sdk.customevent.IronSourceCustomEvent"},
        {"FyberFairBid", "fyberfairbid", "com.valvonex.sdk.customevent.FyberFairBidCustomEvent"},
        {"FyberMarketplace", "fybermarketplace", "com.valvonex.sdk.customevent.FyberMarketplaceCustomEvent"},
        {"AppLovin", "applovin", "com.valvonex.sdk.customevent.AppLovinCustomEvent"},
        {"Tapjoy", "tapjoy", "com.valvonex.sdk.customevent.TapjoyCustomEvent"},
        {"Smaato", "smaato", "com.valvonex.sdk.customevent.SmaatoCustomEvent"},
        {"Vungle", "vungle", "com.valvonex.sdk.customevent.VungleCustomEvent"}
      };

    // Each row holds a log name, the key used in the output and the class to look up.
    for (String[] customEventInfo : customEvents) {
      String customEventName = customEventInfo[0];
      String customEventKey = customEventInfo[1];
      String customEventClassName = customEventInfo[2];
      String customEventVersion = null;

      try {
        Class<?> customEventClazz = Class.forName(customEventClassName);
        Method getVersionMethod = customEventClazz.getMethod("getVersion");
        // getVersion is invoked as a static method; a null or empty result adds no entry.
        customEventVersion = (String)getVersionMethod.invoke(null);
      } catch (ClassNotFoundException e) {
        Vlog.v(LOG_TAG, customEventName + " custom event class not present.  " +
            "Will not append version number in request.");
      }
      catch (NoSuchMethodException e) {
        Vlog.w(LOG_TAG, "getVersion() not implemented in " + customEventName +
            " custom event.  Will not append version number in request.");
      } catch (Exception e) {
        Vlog.w(LOG_TAG, "Unable to determine " + customEventName + " SDK version: " + e.toString());
      }

      if (!TextUtils.isEmpty(customEventVersion)) {
        builder.append(";").append(customEventKey).append(":").append(customEventVersion);
      }
    }

    return builder.toString();
  }
}
