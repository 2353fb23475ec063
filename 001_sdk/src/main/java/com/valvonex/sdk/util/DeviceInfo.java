/*
 * Collects device and app identity: build fields read once at class load, the package name and
 * version code, the carrier name, and the advertising ID with its limit-ad-tracking flag. init()
 * takes effect once per process. It reads the package data inline, then runs a BackgroundTask that
 * fetches advertising info, reads the carrier and schedules a repeating refresh on a shared static
 * Timer, and then waits on that task. The refresh limits its own rate through
 * lastAdvertisingInfoAttemptTime and cancels the timer for good on its first failure. setAdid is a
 * second way to set the ID, and it only works when the call stack holds a particular bridge class.
 */
package com.valvonex.sdk.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import androidx.core.app.ActivityCompat;

import com.valvonex.sdk.exception.ValvonexException;
import com.valvonex.sdk.task.BackgroundTask;
import com.valvonex.sdk.task.TaskResult;

import java.lang.reflect.Method;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

public class DeviceInfo {

    private static final String LOG_TAG = "DeviceInfo";
    /**
     * This is both the refresh timer's period and the minimum gap refreshAdvertisingInfo enforces
     * between attempts.
     */
    private static final long ADVERTISING_INFO_RETRIEVAL_INTERVAL = 60000L;

    private static String manufacturer        = Build.MANUFACTURER;
    private static String model               = Build.MODEL;
    private static String os                  = "Android";
    private static String osVersion           = Build.VERSION.RELEASE;
    private static String carrier             = null;
    private static String adid                = null;
    /**
     * Stays null until advertising info is read or set; getIsLimitAdTrackingEnabled reports null
     * as true.
     */
    private static Boolean isLimitAdTrackingEnabled = null;
    /**
     * Created at class load; refreshAdvertisingInfo nulls it after cancelling it, which is why the
     * code checks for null before scheduling or cancelling.
     */
    private static Timer timer                = new Timer();

    /**
     * Starts at zero, so the first refresh always passes the rate check, because the current time
     * is far past the interval.
     */
    private static AtomicLong lastAdvertisingInfoAttemptTime = new AtomicLong(0L);
    private static AtomicBoolean hasInitialized = new AtomicBoolean(false);

    private static String packageName = null;
    private static Long appVersionCode = null;

    public static void init(final Context context) {

        // getAndSet checks and marks in one atomic step, so of repeated or concurrent calls only
        // the first goes on; the flag stays set even if later steps fail, so init never retries.
        if (hasInitialized.getAndSet(true)) {
            // If hasInitialized was true, we're already initialized, so just return.
            Vlog.v(LOG_TAG, "DeviceInfo was previously initialized.  Skip re-initialization.");
            return;
        }

        try {
            // Get the package name of the application.
            packageName = context.getApplicationContext().getPackageName();
            // Get the version code of the application.
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
            // getLongVersionCode exists only from API level P; older devices fall back to the int
            // versionCode widened to long.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                appVersionCode = packageInfo.getLongVersionCode();
            } else {
                appVersionCode = (long) packageInfo.versionCode;
            }
        } catch (Exception e) {
            // Ignore if there's a problem getting the package name
            Vlog.i(LOG_TAG, "Exception getting package name or version: " + e.toString());
        }

        BackgroundTask<Void> task = new BackgroundTask<Void>("DeviceInfo_init") {
            @Override
            protected void doWork() throws ValvonexException {

                // Runs before the scheduling below, so a failed first fetch cancels and nulls the
                // timer and the null check then skips scheduling.
                refreshAdvertisingInfo(context);

                TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                carrier = telephonyManager.getNetworkOperatorName();

                if (timer != null) {
                    // The first timed refresh runs one interval after scheduling, not immediately,
                    // because the fetch above already covered the start.
                    timer.schedule(
                            new TimerTask() {
                                @Override
                                public void run() {
                                    refreshAdvertisingInfo(context);
                                }
                            },
                            ADVERTISING_INFO_RETRIEVAL_INTERVAL,
                            ADVERTISING_INFO_RETRIEVAL_INTERVAL
                    );
                }

                // Reached only when doWork throws nothing; an OK result with no value marks the
                // task done for the waitForResult call below.
                setResult(TaskResult.ok(null));
            }
        };
        task.run();
        task.waitForResult();
    }


    public static String getManufacturer() {
        return manufacturer;
    }

    public static String getModel() {
        return model;
    }

    public static String getOs() {
        return os;
    }

    public static String getOsVersion() {
        return osVersion;
    }

    public static String getCarrier() {
        return carrier;
    }

    public static String getAdid() {
        return adid;
    }

    // Accepts a well-formed ADID only when called through the platform plugin bridge.
    public static void setAdid(String adid) {

        // Proceed only if a value is being set.
        if (TextUtils.isEmpty(adid)) return;

        // Dashes are stripped only for the checks, so both dashed and bare forms with 32 hex
        // digits pass, and the stored value keeps the caller's dashes.
        String testAdid = adid.replaceAll("-", "");
        if (testAdid.length() != 32) return;
        if (!testAdid.matches("[0-9A-Fa-f]+")) return;

        // Check the call stack for the platform plugin bridge class
        StackTraceElement[] stackTraceElements = Thread.currentThread().getStackTrace();
        // The value is stored only if some frame on the current thread's stack belongs to the
        // bridge class; otherwise the call does nothing and logs nothing.
        for (StackTraceElement stackTraceElement : stackTraceElements) {
            if (stackTraceElement.getClassName().equals("com.valvonex.sdk.platformplugin.ValvonexSdkBridge")) {
                Vlog.v(LOG_TAG, "Setting device ADID from platform plugin");
                DeviceInfo.adid = adid;
                break;
            }
        }
    }

    public static boolean getIsLimitAdTrackingEnabled() {
        // An unknown value, never read or set, counts as limited tracking.
        return isLimitAdTrackingEnabled == null ? true : isLimitAdTrackingEnabled;
    }

    public static void setIsLimitAdTrackingEnabled(Boolean isLimitAdTrackingEnabled) {
        DeviceInfo.isLimitAdTrackingEnabled = isLimitAdTrackingEnabled;
    }

    public static boolean supportsSendSms(Context context) {
        int checkSelfPermission = ActivityCompat.checkSelfPermission(context,
                Manifest.permission.SEND_SMS);
        return checkSelfPermission == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean supportsCallPhone(Context context) {
        int checkSelfPermission = ActivityCompat.checkSelfPermission(context,
                Manifest.permission.CALL_PHONE);
        return checkSelfPermission == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean supportsReadAndWriteCalendar(Context context) {
        int checkSelfPermissionRead = ActivityCompat.checkSelfPermission(context,
                Manifest.permission.READ_CALENDAR);
        int checkSelfPermissionWrite = ActivityCompat.checkSelfPermission(context,
                Manifest.permission.WRITE_CALENDAR);
        // Both read and write calendar permissions must be granted; either one missing gives
        // false.
        return checkSelfPermissionRead == PackageManager.PERMISSION_GRANTED
                && checkSelfPermissionWrite == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean supportsWriteExternalStorage(Context context) {
        int checkSelfPermission = ActivityCompat.checkSelfPermission(context,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return checkSelfPermission == PackageManager.PERMISSION_GRANTED;
    }

    public static String getPackageName() {
        return packageName;
    }

    public static Long getAppVersionCode() {
        return appVersionCode;
    }

    private static void refreshAdvertisingInfo(Context context) {

        long duration = System.currentTimeMillis() - lastAdvertisingInfoAttemptTime.get();
        // Attempts less than the interval minus 1 ms after the last one are skipped. For example,
        // a timer tick arriving 59,999 ms after the previous attempt still proceeds, while an
        // init-time call right after a tick does not.
        if (duration < (ADVERTISING_INFO_RETRIEVAL_INTERVAL - 1)) {
            Vlog.v(LOG_TAG, "Advertising info retrieved too frequently.  Skipping current attempt.");
            return;
        }
        // The timestamp is recorded before the lookup, so a failed attempt also counts toward the
        // rate limit.
        lastAdvertisingInfoAttemptTime.set(System.currentTimeMillis());

        try {

            // Reflection lets this run without the advertising ID library on the classpath; a
            // missing class throws here and lands in the catch.
            Class advertisingIdClientClass = Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");
            Method  getAdvertisingIdInfoMethod = advertisingIdClientClass.getMethod("getAdvertisingIdInfo", Context.class);
            Object  advertisingIdInfo = getAdvertisingIdInfoMethod.invoke(null, context);
            Class   infoClass = Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient$Info");
            Method  getIdMethod = infoClass.getMethod("getId");
            Method  isLimitAdTrackingEnabledMethod = infoClass.getMethod("isLimitAdTrackingEnabled");

            // Each successful refresh overwrites both values, which replaces any ADID that setAdid
            // stored earlier.
            adid = (String) getIdMethod.invoke(advertisingIdInfo);
            Vlog.h(LOG_TAG, "Retrieved adid is "+adid);

            isLimitAdTrackingEnabled = (Boolean) isLimitAdTrackingEnabledMethod.invoke(advertisingIdInfo);
            Vlog.h(LOG_TAG, "Retrieved isLimitAdTrackingEnabled is "+isLimitAdTrackingEnabled);

        } catch (Exception e) {
            // External 3P sdk not installed or other error.  Stop further attempts.
            Vlog.i(LOG_TAG, "Unable to get advertising info: "+e.toString()+".  Stopping further attempts.");
            // Any exception, even a one-off, stops the periodic refresh for good, because the
            // timer is never recreated; the null check covers a timer that was already cancelled.
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
        }
    }


}
